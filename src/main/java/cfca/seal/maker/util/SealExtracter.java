package cfca.seal.maker.util;

import cfca.com.itextpdf.text.io.StreamUtil;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;

/**
 * Parses a seal file built by SealMaker and exposes its key, certificate, image and names.
 */
public class SealExtracter {
	private String version;//Seal version number
	private PrivateKey priKey;//Private key
	private X509Cert cert;//Signing certificate
	private byte[] imageData;//Binary data of seal image
	private byte[] pkcs12Data;//Key store data (PKCS#12 for RSA, SM2 file for SM2)
	private byte[] hash;//RSA pkcs12 hash ：sha-1;sm2pkcs12 hash：sm3
	private String signerName;// Sealer name
	private String unitName;// unit name
	private String sealName;// Seal Name
	private String subjectName;//USBKey certificate subject，for RSA and SM2
	private int keyType = 0;//keyStoreType,1-rsa,2-sm2

	/**
	 * @param sealData
	 *            seal file
	 * @param sealPWD
	 *            password of the seal file
	 * @throws PKIException
	 * @throws IOException
	 */
	public SealExtracter(byte[] sealData, String sealPWD) throws PKIException, IOException {
		init(sealData, sealPWD);
	}

	/**
	 * Reads the layout written by SealMaker.createSeal, with all integers little-endian. Truncated
	 * data or inconsistent lengths make the array copies throw.
	 */
	private void init(byte[] sealData, String sealPWD) throws PKIException, IOException {
		// Seal version number
		byte[] versionData = new byte[4];
		// Offsets follow createSeal: 10 identifier bytes, 4 version bytes, 4 for the total length
		// and 4 for the PKCS#12 length, then the key store at offset 22.
		System.arraycopy(sealData, 10, versionData, 0, 4);
		version = new String(versionData, "UTF-8");

		byte[] totalLenData = new byte[4];
		System.arraycopy(sealData, 14, totalLenData, 0, 4);
		int totalLen = EndianUtil.bytesToInt(totalLenData);

		byte[] pfxLenData = new byte[4];
		System.arraycopy(sealData, 18, pfxLenData, 0, 4);
		int pfxSize = EndianUtil.bytesToInt(pfxLenData);

		// get the PKCS#12 data
		pkcs12Data = new byte[pfxSize];
		System.arraycopy(sealData, 22, pkcs12Data, 0, pfxSize);

		keyType = WebSealUtil.getKeyStoreType(pkcs12Data);
		// Hash length follows the key type: 20 bytes of SHA-1 for RSA, 32 bytes of SM3 for SM2.
		// With any other type cert stays null and the subject lookup below throws
		// NullPointerException.
		if (keyType == 1) {//rsa
			priKey = KeyUtil.getPrivateKeyFromPFX(pkcs12Data, sealPWD);
			cert = CertUtil.getCertFromPFX(pkcs12Data, sealPWD);
			hash = new byte[20];
		} else if (keyType == 2) {//sm2
			priKey = KeyUtil.getPrivateKeyFromSM2(pkcs12Data, sealPWD);
			cert = CertUtil.getCertFromSM2(pkcs12Data);
			hash = new byte[32];
		}
		// The subject is taken from the certificate. The subject and validity times stored in the
		// USBKey block are never read.
		this.subjectName = this.cert.getSubject();

		// get USBKey data
		int usbKeyDataLen = totalLen - 4 - pfxSize;
		byte[] usbKeyData = new byte[usbKeyDataLen];
		System.arraycopy(sealData, 22 + pfxSize, usbKeyData, 0, usbKeyDataLen);

		// get image data
		byte[] picLenData = new byte[4];
		// The USBKey block begins with its own 4-byte length, so the image length sits at offset 4
		// and the image at offset 8.
		System.arraycopy(usbKeyData, 4, picLenData, 0, 4);
		int picLen = EndianUtil.bytesToInt(picLenData);
		imageData = new byte[picLen];
		System.arraycopy(usbKeyData, 8, imageData, 0, picLen);

		// Get signer information
		byte[] signerLenData = new byte[4];
		// Each text field is a 4-byte length followed by that many UTF-8 bytes, in signer, unit,
		// seal name order.
		System.arraycopy(usbKeyData, 8 + picLen, signerLenData, 0, 4);
		int signerLen = EndianUtil.bytesToInt(signerLenData);

		byte[] signerData = new byte[signerLen];
		System.arraycopy(usbKeyData, 8 + picLen + 4, signerData, 0, signerLen);
		signerName = new String(signerData,"UTF-8");

		// obtain unitName
		byte[] unitDataLen = new byte[4];
		System.arraycopy(usbKeyData, 8 + picLen + 4 + signerLen, unitDataLen, 0, 4);
		int unitLen = EndianUtil.bytesToInt(unitDataLen);

		byte[] unitData = new byte[unitLen];
		System.arraycopy(usbKeyData, 8 + picLen + 4 + signerLen + 4, unitData, 0, unitLen);
		unitName = new String(unitData,"UTF-8");

		// obtain sealName
		byte[] sealNameDataLen = new byte[4];
		System.arraycopy(usbKeyData, 8 + picLen + 4 + signerLen + 4 + unitLen, sealNameDataLen, 0, 4);
		int sealNameLen = EndianUtil.bytesToInt(sealNameDataLen);

		byte[] sealNameData = new byte[sealNameLen];
		System.arraycopy(usbKeyData, 8 + picLen + 4 + signerLen + 4 + unitLen + 4, sealNameData, 0, sealNameLen);
		sealName = new String(sealNameData,"UTF-8");

		// get Hash data
		System.arraycopy(sealData, 22 + pfxSize + usbKeyDataLen, hash, 0, hash.length);
	}

	/**
	 * @param sealPath
	 *            Sealing file path
	 * @param sealPWD
	 *            Password of sealing file
	 * @throws PKIException
	 */
	public SealExtracter(String sealPath, String sealPWD) throws PKIException {
		// Any failure, including I/O and parsing errors, surfaces as PKIException carrying only
		// the message.
		try (InputStream is = new FileInputStream(sealPath)) {
			byte[] sealData = StreamUtil.inputStreamToArray(is);
			init(sealData, sealPWD);
		} catch (Exception e) {
 			e.printStackTrace();
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * getKeyStore type.
	 * @return 
	 */
	public int getKeyType() {
 		return keyType;
	}

	/**
	 * @param is
	 *            Sealing file InputStream
	 * @param sealPWD
	 *            Password of sealing file
	 * @throws PKIException
	 */
	public SealExtracter(InputStream is, String sealPWD) throws PKIException {
		try {
			byte[] sealData = StreamUtil.inputStreamToArray(is);
			init(sealData, sealPWD);
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	/**
	 * get version
	 * @return
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * get signer name
	 * @return
	 */
	public String getSignerName() {
		return signerName;
	}

	/**
	 * get unit name
	 * @return
	 */
	public String getUnitName() {
		return unitName;
	}

	/**
	 * get seal name
	 * @return
	 */
	public String getSealName() {
		return sealName;
	}

	/**
	 * get PrivateKey
	 * @return PrivateKey
	 */
	public PrivateKey getPrivateKey() {
		return priKey;
	}

	/**
	 * get X509Cert
	 * @return X509Cert
	 */
	public X509Cert getX509Cert() {
		return cert;
	}

	public String getSubject() {
		return subjectName;
	}

	/**
	 * get hash data
	 * @return hash data
	 */
	public byte[] getHash() {
		return hash;
	}

	/**
	 * getPic()
	 * @return image data
	 */
	public byte[] getPic() {
		return imageData;
	}

	/**
	 * get ImageData()
	 * @return image data
	 */
	public byte[] getImageData() {
		return this.imageData;
	}

	/**
	 * get PFX data
	 * @return PFX data
	 */
	public byte[] getPfxData() {
		return this.pkcs12Data;
	}

	/**
	 * get pkcs12Data
	 * @return pkcs12Data
	 */
	public byte[] getPKCS12Data() {
		return this.pkcs12Data;
	}

}
