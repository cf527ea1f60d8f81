/*
 * Builds and checks web seal signatures over a caller's document bytes. Signing serializes the
 * seal (image, signer, unit, seal name, subject, validity) and the sign info (version, time,
 * location, reason) ahead of the document. It signs that buffer as detached PKCS#7 with RSA/SHA-1
 * or SM2/SM3, chosen by WebSealUtil.getKeyStoreType, then wraps seal, info and signature with a
 * trailing digest and Base64-encodes the whole. Verification hands that Base64 text to
 * WebSealExtracter, which rebuilds the signed buffer, checks the detached signature against it and
 * keeps the signer certificate in the single instance field. generateSignedSource and
 * WebSealExtracter.getSignedSource must stay byte-identical, or verification fails.
 */
package cfca.seal.maker.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;
import cfca.sadk.util.Base64;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.HashUtil;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.seal.maker.bean.SignInfo;
import cfca.seal.maker.bean.SignResult;
import cfca.seal.maker.bean.SignSource;
import cfca.seal.maker.bean.SoftSeal;
import cfca.seal.maker.bean.UsbKeySeal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;

/**
 * 此类为web 签名服务
 */
public class WebSeal {
	/**
	 * 每天的秒数
	 */
	private static final long SECONDSPERDAY = 86400;

	/**
	 * Set only by verifyWebSeal, so getSignerCert returns the certificate from this instance's
	 * latest verification, or null before any verification.
	 */
	private X509Cert signerCert;

	/**
	 * Signs in-process: builds the SignSource from the seal and version, signs it with the PFX
	 * password through signResult, then assembles the result with the digest picked from the
	 * keystore type.
	 */
	public byte[] signWebSeal(final SignResult signResult, final byte[] source, final String pfxPassword) throws Exception {
		// 开始签名
		final SignInfo signInfo = signResult.getSignInfo();
		final SoftSeal softSeal = new SoftSeal(signResult.getUsbKeySeal(), signInfo.getVersion());
		final SignSource signSource = new SignSource(softSeal, signInfo, source);
		// Holds the decoded detached signature over generateSignedSource's buffer, not over the
		// document alone.
		final byte[] signData = signResult(signSource, pfxPassword);

		final byte[] signedResult = generateSignedResult(signSource, signData);
		return signedResult;
	}

	/**
	 * Demo that loads a seal file and an image, builds a SignResult with fixed location and
	 * reason, and signs a short byte string.
	 */
	public static void main(String[] args) throws Exception {
		byte[] sealSource = FileHelper.read("TestData/sm2-test.seal");
		byte[] pngData = FileHelper.read("TestData/1.png");
		final SignResult signResult = WebSealUtil.getSignResultFromSeal(sealSource, "123123", "123123", pngData, "beijing",
				"signreason");

		WebSeal webSeal = new WebSeal();
		webSeal.signWebSeal(signResult, "cfca".getBytes(), "123123");
	}

	/**
	 * 此方法用在实时的业务系统形成电子签名用
	 * @param signResult   SignResult
	 * @param source       待签名的原文
	 * @param signData     签名的结果
	 * @param isRSA        true RSA 算法，false 国密算法
	 * @return             
	 * @throws Exception
	 */
	public byte[] signWebSeal(final SignResult signResult, final byte[] source,
			final byte[] signData, final boolean isRSA) throws Exception {
		// 开始签名
		final SignInfo signInfo = signResult.getSignInfo();
		// For signatures made elsewhere: signData is embedded unchanged, and the other overload
		// passes the decoded bytes from signResult here; isRSA only selects the trailing digest.
		final SoftSeal softSeal = new SoftSeal(signResult.getUsbKeySeal(), signInfo.getVersion());
		final SignSource signSource = new SignSource(softSeal, signInfo, source);
		final byte[] signedResult = generateSignedResult(signSource, signData, isRSA);
		return signedResult;
	}

	/**
	 * 验证签名结果
	 * @param base64SignedData  将要验证的签名结果
	 * @param source            将要验证的签名结果对应的原文	  
	 * @return                  
	 * @throws Exception
	 */
	public boolean verifyWebSeal(final String base64SignedData, final byte[] source)
			throws Exception {
		final Signature signature = new Signature();
		// The library is initialized and a session is opened on every call, the same steps
		// signResult takes before signing.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		final Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		// 从签章结果中提取正文及签名原文
		final WebSealExtracter webSealExtracter = new WebSealExtracter(base64SignedData, source);

		final boolean ret = signature.p7VerifyMessageDetach(webSealExtracter.getSourceData(),
				webSealExtracter.getP7SourceData(), session);
		// Assigned whether or not verification passed, so the returned flag decides whether this
		// certificate belongs to a valid signature.
		signerCert = signature.getSignerCert();
		return ret;
	}

	public X509Cert getSignerCert() {
		return signerCert;
	}

	/**
	 * 生成签章结果
	 * @param signSource SignSource
	 * @param signData   签名的结果
	 * @param isRSA      true rsa 算法，false 国密算法
	 * @return
	 * @throws Exception
	 */
	public byte[] generateSignedResult(final SignSource signSource, final byte[] signData,
			final boolean isRSA) throws Exception {
		// 构造签章结果
		final SoftSeal softSeal = signSource.getSoftSeal();
		final UsbKeySeal usbKeySeal = softSeal.getUsbKeySeal();
		final SignInfo signInfo = signSource.getSignInfo();
		final byte[] usbKeyData = generateUSBKeyData(usbKeySeal);
		final byte[] signMessage = generateSignedInfo(signInfo);
		final byte[] signLenData = EndianUtil.intToBytes(signData.length);

		// Counts seal block, info block, the 4-byte signature length and the signature, but not
		// the ID or this field itself; e.g. 104 + 44 + 4 + 500 = 652.
		final int totalLength = usbKeyData.length + signMessage.length + signData.length + 4;

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Output layout: signID bytes, totalLength, seal block, info block, signature length,
		// signature, digest. WebSealExtracter reads totalLength at offset 10, so it depends on the
		// ID encoding to 10 bytes.
		baos.write(signSource.getSignID().getBytes("UTF-8"));
		baos.write(EndianUtil.intToBytes(totalLength));
		baos.write(usbKeyData);
		baos.write(signMessage);
		baos.write(EndianUtil.intToBytes(signData.length));
		baos.write(signData);

		// totalData repeats the bytes written after totalLength and is the digest input; in the
		// example above the info block starts at 104, the length field at 148 and the signature at
		// 152.
		final byte[] totalData = new byte[totalLength];
		System.arraycopy(usbKeyData, 0, totalData, 0, usbKeyData.length);
		System.arraycopy(signMessage, 0, totalData, usbKeyData.length, signMessage.length);
		System.arraycopy(signLenData, 0, totalData, signMessage.length + usbKeyData.length,
				signLenData.length);
		System.arraycopy(signData, 0, totalData, 4 + signMessage.length + usbKeyData.length,
				signData.length);
		byte[] hash = null;

		// SHA-1 gives 20 bytes and SM3 32; the digest is appended without a length prefix, and
		// WebSealExtracter stops reading before it.
		if (isRSA) {
			hash = HashUtil.RSAHashMessageByBC(totalData, new Mechanism("SHA-1"), false);
		} else {
			hash = new byte[32];
			final SM3Digest digest = new SM3Digest();
			digest.update(totalData, 0, totalData.length);
			digest.doFinal(hash, 0);
		}

		baos.write(hash);

		return Base64.encode(baos.toByteArray());
	}

	public byte[] generateSignedResult(final SignSource signSource, final byte[] signData)
			throws Exception {

		// 构造签章结果
		final SoftSeal softSeal = signSource.getSoftSeal();
		final UsbKeySeal usbKeySeal = softSeal.getUsbKeySeal();

		final int keyType = WebSealUtil.getKeyStoreType(usbKeySeal.getPfxData());

		// Type 1 selects SHA-1; anything else falls to SM3, and getKeyStoreType throws for values
		// other than 1 or 2.
		return generateSignedResult(signSource, signData, keyType == 1);
	}

	/**
	 * 此方法用在实时的业务系统形成电子签名用
	 * @param signSource SignSource
	 * @param pfxPWD     签名证书的密码
	 * @return
	 * @throws Exception
	 */
	public byte[] signResult(final SignSource signSource, final String pfxPWD) throws Exception {

		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		final Session jsoft_session = JCrypto.getInstance().openSession("JSOFT_LIB");

		final Signature util = new Signature();

		final SoftSeal softSeal = signSource.getSoftSeal();
		final UsbKeySeal usbKeySeal = softSeal.getUsbKeySeal();

		// The signed content is the serialized seal, info and document, the same buffer
		// WebSealExtracter rebuilds for verification.
		final byte[] sourceData = generateSignedSource(signSource);

		byte[] signData = null;
		final int keyType = WebSealUtil.getKeyStoreType(usbKeySeal.getPfxData());
		// getKeyStoreType returns 1 or 2 or throws, so one branch always runs and signData is set.
		if (keyType == 1) {
			final X509Cert cert = CertUtil.getCertFromPFX(usbKeySeal.getPfxData(), pfxPWD);
			final PrivateKey key = KeyUtil.getPrivateKeyFromPFX(usbKeySeal.getPfxData(), pfxPWD);
			signData = util.p7SignMessageDetach("sha1WithRSAEncryption", sourceData, key, cert,
					jsoft_session);
		} else if (keyType == 2) {
			// For SM2 the certificate is read without the password and only the private key needs
			// it.
			final X509Cert cert = CertUtil.getCertFromSM2(usbKeySeal.getPfxData());
			final PrivateKey key = KeyUtil.getPrivateKeyFromSM2(usbKeySeal.getPfxData(), pfxPWD);

			signData = util.p7SignMessageDetach("sm3WithSM2Encryption", sourceData, key, cert,
					jsoft_session);
		}
		// The library returns the signature Base64-encoded; decoding gives the raw bytes that
		// generateSignedResult embeds.
		signData = Base64.decode(signData);
		return signData;
	}

	/**
	 * 生成签名的原文
	 * @param signSource      SignSource
	 * @return
	 * @throws IOException
	 */
	public byte[] generateSignedSource(final SignSource signSource) throws IOException {

		final UsbKeySeal usbKeySeal = signSource.getSoftSeal().getUsbKeySeal();
		final SignInfo signInfo = signSource.getSignInfo();

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		final byte[] usbKeyData = generateUSBKeyData(usbKeySeal);

		final byte[] signMessage = generateSignedInfo(signInfo);

		final byte[] sourceData = signSource.getSource();

		final int sourceLength = sourceData.length;

		// Excludes its own 4-byte prefix; with a 104-byte seal block, a 44-byte info block and a
		// 10-byte document it is 104 + 44 + 4 + 10 = 162, and the result is 166 bytes.
		final int totalLength = usbKeyData.length + signMessage.length + 4 + sourceLength;

		os.write(EndianUtil.intToBytes(totalLength));

		os.write(usbKeyData);

		os.write(signMessage);

		os.write(EndianUtil.intToBytes(sourceLength));

		os.write(sourceData);

		byte[] temp = os.toByteArray();
		final byte[] signSealSource = new byte[totalLength + 4];
		System.arraycopy(temp, 0, signSealSource, 0, totalLength + 4);
		return signSealSource;
	}

	/**
	 * 签名信息
	 * @param signInfo          SignInfo
	 * @return
	 * @throws IOException
	 */
	public byte[] generateSignedInfo(final SignInfo signInfo) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Location and reason are stored as UTF-8 byte counts, so a multi-byte character counts
		// more than once; the sign time in seconds is written as a double number of days, 129600
		// seconds giving 1.5.
		final byte[] signReasonData = signInfo.getSignReason().getBytes("UTF-8");
		final byte[] signLocationData = signInfo.getSignLocation().getBytes("UTF-8");

		final int signLocationLength = signLocationData.length;
		final int signReasonLength = signReasonData.length;

		// 计算长度
		final int totalLength = 4 + 8 + 4 + 4 + signLocationLength + signReasonLength;

		// 写总长度 4
		baos.write(EndianUtil.intToBytes(totalLength));
		// 版本 4 个字节
		baos.write(signInfo.getVersion());
		// 签名时间 8 个字节
		baos.write(EndianUtil.doubleToByte((double) signInfo.getSignTime() / SECONDSPERDAY));
		// 写签名地点 长度 4个字节
		baos.write(EndianUtil.intToBytes(signLocationLength));
		// 写签名地点
		baos.write(signLocationData);

		// 写签名原因 长度 4个字节
		baos.write(EndianUtil.intToBytes(signReasonLength));
		// 写签名原因
		baos.write(signReasonData);
		// 转字节
		byte[] temp = baos.toByteArray();
		// The copy of totalLength + 4 bytes matches what was written only for a 4-byte version: a
		// 6-byte location and 6-byte reason give 4 + 8 + 4 + 4 + 6 + 6 = 32 and a 36-byte block.
		final byte[] signMessage = new byte[totalLength + 4];
		System.arraycopy(temp, 0, signMessage, 0, totalLength + 4);
		return signMessage;
	}

	/**
	 * usbKey 印章数据
	 * @param usbKeySeal       UsbKeySeal
	 * @return
	 * @throws IOException
	 */
	public byte[] generateUSBKeyData(final UsbKeySeal usbKeySeal) throws IOException {

		// Each string goes out as a 4-byte UTF-8 byte count followed by its bytes, and both
		// validity times become fractional days, like the sign time.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// pngData 长度 4 个字节
		int len = usbKeySeal.getPngData().length;
		baos.write(EndianUtil.intToBytes(len));
		// pngData 数据
		baos.write(usbKeySeal.getPngData());

		// 签名人 长度 4个字节
		final byte[] signerData = usbKeySeal.getSignerName().getBytes("UTF-8");
		baos.write(EndianUtil.intToBytes(signerData.length));
		// 签名人
		baos.write(signerData);
		// 单位名字 长度 4个字节
		final byte[] unitData = usbKeySeal.getUnitName().getBytes("UTF-8");
		baos.write(EndianUtil.intToBytes(unitData.length));
		// 单位名字
		baos.write(unitData);
		// 印章名字 长度 4个字节
		final byte[] sealNameData = usbKeySeal.getSealName().getBytes("UTF-8");
		baos.write(EndianUtil.intToBytes(sealNameData.length));
		// 印章名字
		baos.write(sealNameData);
		// 主题 长度 4个字节
		final byte[] subjectData = usbKeySeal.getSubjectName().getBytes("UTF-8");
		baos.write(EndianUtil.intToBytes(subjectData.length));
		// 主题
		baos.write(subjectData);
		//起始时间
		baos.write(EndianUtil.doubleToByte((double) usbKeySeal.getStartValidTime() / SECONDSPERDAY));
		//结束时间
		baos.write(EndianUtil.doubleToByte((double) usbKeySeal.getEndValidTime() / SECONDSPERDAY));
		// 转字节
		final byte[] before_temp = baos.toByteArray();
		// The block gets a 4-byte prefix counting only its content, which WebSealExtracter reads
		// as usbSize at offset 14 to find the info block.
		len = before_temp.length;
		final byte[] after_temp = new byte[len + 4];
		// 写长度
		byte[] len_data = EndianUtil.intToBytes(len);
		System.arraycopy(len_data, 0, after_temp, 0, len_data.length);
		System.arraycopy(before_temp, 0, after_temp, 4, len);
		return after_temp;
	}

}
