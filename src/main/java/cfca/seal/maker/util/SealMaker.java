package cfca.seal.maker.util;

import cfca.com.itextpdf.text.io.RandomAccessSourceFactory;
import cfca.com.itextpdf.text.io.StreamUtil;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.system.FileHelper;
import cfca.sadk.util.Base64;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.HashUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Builds a seal file laid out as identifier, version, total length, PKCS#12 length, key store,
 * USBKey block and hash, with SealExtracter reading the same layout.
 */
public class SealMaker {
	private String ID = "CFCASEALID";// Data identification
	private byte[] version = new byte[] { 0x02, 0x00, 0x01, 0x00 };// Data version number
	private byte[] pfxFileData;// pfx data
	private byte[] imageFileData;// image data
	private String signerName;// signer name
	private String unitName;// unit name
	private String sealName;// seal name

	private String subjectName;// PFX Certificate subject
	private long startValidTime = 0;// The start time of PFX Certificate validity
	private long endValidTime = 0;// The end time of PFX Certificate validity
	private int keyType = 0;//keyStoreType,1-rsa,2-sm2

	/**
	 * SealMaker Construction
	 * 
	 */
	public SealMaker(byte[] pfxFileData, String pfxPWD, byte[] imageFileData, String signerName, String unitName,
			String sealName) throws PKIException {
		initSealMaker(pfxFileData, pfxPWD, imageFileData, signerName, unitName, sealName);
	}

	private void initSealMaker(byte[] pfxFileData, String pfxPWD, byte[] imageFileData, String signerName,
			String unitName, String sealName) throws PKIException {
		// Input not starting with 0x30 is Base64-decoded first. This runs outside the try, so an
		// empty array throws ArrayIndexOutOfBoundsException rather than PKIException.
		if (pfxFileData[0] != 0x30) {
			pfxFileData = Base64.decode(pfxFileData);
		}
		this.pfxFileData = pfxFileData;
		this.imageFileData = imageFileData;
		this.signerName = signerName;
		this.unitName = unitName;
		this.sealName = sealName;

		try {
			keyType = WebSealUtil.getKeyStoreType(pfxFileData);
			X509Cert cert = null;
			if (keyType == 1) { // rsa
				cert = CertUtil.getCertFromPFX(pfxFileData, pfxPWD);
			} else if (keyType == 2) { // sm2
				cert = CertUtil.getCertFromSM2(pfxFileData);
			} else {
				throw new PKIException("unknow key type,rsa or sm2?");
			}
			this.subjectName = cert.getSubject();
			this.startValidTime = cert.getNotBefore().getTime() / 1000;
			this.endValidTime = cert.getNotAfter().getTime() / 1000;
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
 	}

	/**
	 * createSeal
	 */
	public byte[] createSeal() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The identifier is 10 ASCII bytes, which is why SealExtracter reads the version at offset
		// 10.
		baos.write(ID.getBytes("UTF-8"));
		baos.write(version);

		// Process USBKey data
		byte[] usbKeyData = generateUSBKeyData();

		// the PFX data
		int pfxLen = pfxFileData.length;
		// Counts the PKCS#12 length field, the key store and the USBKey block. It leaves out the
		// identifier, the version, this field and the hash, matching the subtraction in
		// SealExtracter.
		int totalLen = 4 + pfxLen + usbKeyData.length;
		baos.write(EndianUtil.intToBytes(totalLen));

		byte[] pfxLenData = EndianUtil.intToBytes(pfxLen);
		baos.write(pfxLenData);

		baos.write(pfxFileData);

		// Write USBKey data into baos
		baos.write(usbKeyData);

		//The parameter of the HASH signature，4 bytes / USBKey certificate / image/ signer/ unit name / seal Name / start validity / end validity
		byte[] sourceData = new byte[4 + pfxLen + usbKeyData.length];
		System.arraycopy(pfxLenData, 0, sourceData, 0, pfxLenData.length);
		System.arraycopy(pfxFileData, 0, sourceData, 4, pfxFileData.length);
		System.arraycopy(usbKeyData, 0, sourceData, 4 + pfxFileData.length, usbKeyData.length);
		byte[] hash = null;
		// The digest length must match what SealExtracter copies back: 20 bytes for SHA-1 under
		// RSA, 32 bytes for SM3 under SM2.
		if (keyType == 1) { // rsa
			hash = HashUtil.RSAHashMessageByBC(sourceData, new Mechanism("SHA-1"), true);
		} else if (keyType == 2) { // sm2
			hash = new byte[32];
			SM3Digest digest = new SM3Digest();
			digest.update(sourceData, 0, sourceData.length);
			digest.doFinal(hash, 0);
		} else {
			throw new PKIException("unknow key type,rsa or sm2?");
		}

		// write hash(sourceData)
		baos.write(hash);

		return baos.toByteArray();

	}

	/**
	 * create Seal
	 * @param sealSaveOutputStream Seal OutputStream
	 */

	public void createSeal(OutputStream sealSaveOutputStream) throws Exception {
		byte[] data = createSeal();
		StreamUtil.CopyBytes(new RandomAccessSourceFactory().createSource(data), 0, data.length, sealSaveOutputStream);
 	}

	/**
	 * 合成设备相关数据（图片、印章名称、用户名、机构名、有效期等）
	 * @return
	 * @throws Exception
	 */
	private byte[] generateUSBKeyData() throws Exception {
		// Writes image, signer, unit, seal name and subject, each as a 4-byte length plus bytes.
		// Start and end times follow as 8-byte seconds, and the whole block is then prefixed with
		// its own length.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Image Data
		int len = imageFileData.length;
		bos.write(EndianUtil.intToBytes(len));
		bos.write(imageFileData);

		// Name of signature
		byte[] signerData = signerName.getBytes("UTF-8");
		bos.write(EndianUtil.intToBytes(signerData.length));
		bos.write(signerData);

		// Unit name
		byte[] unitData = unitName.getBytes("UTF-8");
		bos.write(EndianUtil.intToBytes(unitData.length));
		bos.write(unitData);

		// Seal name
		byte[] sealNameData = sealName.getBytes("UTF-8");
		bos.write(EndianUtil.intToBytes(sealNameData.length));
		bos.write(sealNameData);

		// Subject
		byte[] subjectData = subjectName.getBytes("UTF-8");
		bos.write(EndianUtil.intToBytes(subjectData.length));
		bos.write(subjectData);

		// Start time of certificate validity
		bos.write(EndianUtil.longToBytes(startValidTime));

		// End time of certificate validity
		bos.write(EndianUtil.longToBytes(endValidTime));

		byte[] before_temp = bos.toByteArray();
		len = before_temp.length;

		// For example, 60 content bytes give a 64-byte block that starts with the length 60.
		byte[] after_temp = new byte[len + 4];
		// Byte length of writing data to the User dataThe first four bytes Write into before_temp byte length 
		byte[] len_data = EndianUtil.intToBytes(len);

		System.arraycopy(len_data, 0, after_temp, 0, len_data.length);
		System.arraycopy(before_temp, 0, after_temp, 4, len);

		return after_temp;
	}

	/**
	 * test
	 * @param args
	 */
	public static void main(String[] args) throws Exception {

		// Test entry point; paths are relative to the working directory, and the output stream is
		// left open.
		byte[] sm2Bytes = FileHelper.read("TestData/sm2/sm2_123123.sm2");
		byte[] imageBytes = FileHelper.read("TestData/1.png");
		SealMaker maker = new SealMaker(sm2Bytes, "123123", imageBytes, "signername", "unitname", "sealname");
		OutputStream sealSaveOutputStream = new FileOutputStream("TestData/sm2-test.seal");
		maker.createSeal(sealSaveOutputStream);
 	}
}
