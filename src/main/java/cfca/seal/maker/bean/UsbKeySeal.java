package cfca.seal.maker.bean;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.Base64;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.seal.maker.util.WebSealUtil;

public class UsbKeySeal {
	private String signerName;// Sealer's name
	private String unitName;// Unit name
	private String sealName;// Seal Name

	private String subjectName;// Certificate subject
	/**
	 * Both times stay zero until they are set from a certificate or through the setters.
	 */
	private long startValidTime = 0;// The start time of certificate validity
	private long endValidTime = 0;// The endtime of certificate validity

	private byte[] pfxData;// USBKey signature certificate file
	private byte[] pngData;// USBKey seal graphics file
	private X509Cert x509Cert;

	public X509Cert getX509Cert() {
		return x509Cert;
	}

	public void setX509Cert(X509Cert x509Cert) {
		this.x509Cert = x509Cert;
	}

	/**
	 * Construction method of UsbKey seal object
	 */
	public UsbKeySeal() {
	}

	/**
	 * UsbKey Seal Construction method
	 * 
	 */
	public UsbKeySeal(X509Cert x509Cert, byte[] pngData, String signerName,
			String unitName, String sealName) throws PKIException {
		// Any failure, including a null certificate, is rethrown as PKIException with only the
		// message kept; pfxData stays null with this constructor.
		try {
			this.x509Cert = x509Cert;
			this.pngData = pngData;
			this.signerName = signerName;
			this.unitName = unitName;
			this.sealName = sealName;
			// Validity is stored in whole seconds since the epoch, so 1500000000999 ms becomes
			// 1500000000.
			this.startValidTime = x509Cert.getNotBefore().getTime() / 1000;
			this.endValidTime = x509Cert.getNotAfter().getTime() / 1000; 
			this.subjectName = x509Cert.getSubject();
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * UsbKey Seal Construction method
	 * 
	 */
	public UsbKeySeal(byte[] signPfxData, String pfxPWD, byte[] pngData,
			String signerName, String unitName, String sealName)
			throws PKIException {
		try {
 			// Data not starting with 0x30, the DER SEQUENCE tag, is treated as Base64 text and
 			// decoded first. An empty array throws here and surfaces as PKIException.
 			if (signPfxData[0] != 0x30) {
				signPfxData = Base64.decode(signPfxData);
 			}
			// pfxData keeps the decoded bytes, not the caller's array.
			pfxData = signPfxData;

			// 1 loads a PKCS#12 store with the password, 2 loads an SM2 file without it, and any
			// other value fails.
			int keyType = WebSealUtil.getKeyStoreType(pfxData);
			X509Cert cert = null;
			if (keyType == 1) { // rsa
				cert = CertUtil.getCertFromPFX(pfxData, pfxPWD);
			} else if (keyType == 2) { // sm2
				cert = CertUtil.getCertFromSM2(pfxData);
			} else {
				throw new PKIException("unknow key type,rsa or sm2?");
			}
 			this.pngData = pngData;
			this.signerName = signerName;
			this.unitName = unitName;
			this.sealName = sealName;
			this.startValidTime = cert.getNotBefore().getTime() / 1000;
			this.endValidTime = cert.getNotAfter().getTime() / 1000; 
			this.subjectName = cert.getSubject();
			this.x509Cert = cert;
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * get certificate subject
	 * 
	 */
	public String getSubjectName() {
		return subjectName;
	}

	/**
	 * Setting certificate subject
	 * 
	 */
	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	/**
	 * get the name of the signer
	 * 
	 */
	public String getSignerName() {
		return signerName;
	}

	/**
	 * Setting the name of the signature
	 * 
	 */
	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	/**
	 * Get unit Name
	 * 
	 */
	public String getUnitName() {
		return unitName;
	}

	/**
	 * Setting unit name
	 * 
	 */
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	/**
	 * get seal name
	 * 
	 */
	public String getSealName() {
		return sealName;
	}

	/**
	 * Setting seal name
	 * 
	 */
	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	/**
	 * Get the start time of certificate validity
	 * 
	 */
	public long getStartValidTime() {
		return startValidTime;
	}

	/**
	 * Setting the start time of certificate validity
	 * 
	 */
	public void setStartValidTime(long startValidTime) {
		this.startValidTime = startValidTime;
	}

	/**
	 * get the end time of certificate validity
	 * 
	 */
	public long getEndValidTime() {
		return endValidTime;
	}

	/**
	 * Setting the end time of certificate validity
	 * 
	 */
	public void setEndValidTime(long endValidTime) {
		this.endValidTime = endValidTime;
	}

	/**
	 * get certificate signature file
	 * 
	 */
	public byte[] getPfxData() {
		return pfxData;
	}

	/**
	 * get signed image file
	 * 
	 */
	public byte[] getPngData() {
		return pngData;
	}

	public void setPfxData(byte[] pfxData) {
		this.pfxData = pfxData;
	}

	public void setPngData(byte[] pngData) {
		this.pngData = pngData;
	}

}
