/*
 * Splits a Base64 web seal result into the two inputs of detached signature verification. The
 * constructor decodes it, walks its length-prefixed blocks while checking each length against the
 * decoded size, rebuilds the signed buffer from seal block, info block and the caller's document,
 * and cuts out the PKCS#7 bytes. WebSeal.verifyWebSeal reads both through the getters right after
 * construction.
 */
package cfca.seal.maker.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 用于web 服务器进行验证签名结果时进行数据的提取
 */
public class WebSealExtracter {
	/**
	 * 签名的原文数据
	 */
	private byte[] sourceData;
	/**
	 * 签名结果中的p7签名数据
	 */
	private byte[] p7sourceData;

	/**
	 * 构造方法
	 * @param base64SignedData  将要验证的签名结果
	 * @param source            将要验证的签名结果对应的原文  
	 * @throws PKIException
	 */
	public WebSealExtracter(final String base64SignedData, final byte[] source)
			throws PKIException {
		init(base64SignedData, source);
	}

	/**
	 * 初始化方法，给属性字段进行赋值
	 * @param base64SignedData
	 * @param source
	 * @throws PKIException
	 */
	private void init(final String base64SignedData, final byte[] source) throws PKIException {

		// The first 10 bytes are skipped, the total length sits at 10 and the seal block length at
		// 14, so fewer than 18 bytes cannot hold both fields.
		final byte[] sealedData = Base64.decode(base64SignedData);
		// 每个长度都先与签章结果的实际长度比较，截断或错误的数据抛出PKIException
		if (sealedData.length < 18) {
			throw new PKIException("the length of signed data error!");
		}
		// 从原文中提取 10 到 14 个字节总的长度
		final byte[] totalLenData = new byte[4];
		System.arraycopy(sealedData, 10, totalLenData, 0, 4);
		final int totalLen = EndianUtil.bytesToInt(totalLenData);

		// 从原文中提取 14 到 18 个字节表示的是usbKey数据的长度
		final byte[] usbLenData = new byte[4];
		System.arraycopy(sealedData, 14, usbLenData, 0, 4);
		final int usbSize = EndianUtil.bytesToInt(usbLenData);
		// Seal block and the following 4-byte info length must fit: 18 + usbSize + 4 must not
		// exceed the decoded length.
		if (usbSize < 0 || usbSize > sealedData.length - 22) {
			throw new PKIException("the length of usbKey data error!");
		}

		// 从原文中提取usbKey 数据
		final byte[] usbKeyData = new byte[usbSize + 4];
		// Copied with its length prefix, exactly as generateUSBKeyData wrote it, so the rebuilt
		// buffer matches the signed one.
		System.arraycopy(sealedData, 14, usbKeyData, 0, usbSize + 4);

		// 从原文中提取 18 + usbSize 到 18 + usbSize + 4 个字节用于表示签名信息的长度
		final byte[] signMessageLen = new byte[4];
		System.arraycopy(sealedData, 18 + usbSize, signMessageLen, 0, 4);
		final int signMessageLength = EndianUtil.bytesToInt(signMessageLen);
		// The info block plus the 4-byte p7 length after it must fit, 26 + usbSize +
		// signMessageLength at most the decoded length.
		if (signMessageLength < 0 || signMessageLength > sealedData.length - 26 - usbSize) {
			throw new PKIException("the length of sign message error!");
		}

		// 从原文中提取签名信息
		final byte[] signMessage = new byte[signMessageLength + 4];
		System.arraycopy(sealedData, 18 + usbSize, signMessage, 0, signMessageLength + 4);
		try {
			// 验证时用的原文
			sourceData = getSignedSource(usbKeyData, signMessage, source);
		} catch (final IOException e) {
			throw new PKIException(e.getMessage());
		}

		// 从原文中提取带 22 + usbSize + signMessageLength 到 22 + usbSize +
		// signMessageLength + 4个字节用于表示p7数据的长度
		final byte[] p7LenData = new byte[4];
		System.arraycopy(sealedData, 22 + usbSize + signMessageLength, p7LenData, 0, 4);

		// Derived from the header total and required to equal the stored field; e.g. totalLen 652,
		// usbSize 100, signMessageLength 40 gives 652 - 4 - 100 - 4 - 40 - 4 = 500, read from
		// offset 166.
		final int p7Len = totalLen - 4 - usbSize - 4 - signMessageLength - 4;
		final int p7Length = EndianUtil.bytesToInt(p7LenData);
		if (p7Len != p7Length || p7Len < 0 || p7Len > sealedData.length - 26 - usbSize - signMessageLength) {
			throw new PKIException("the length of p7 error!");
		}
		// 从原文中提取P7结果
		p7sourceData = new byte[p7Len];
		System.arraycopy(sealedData, 26 + usbSize + signMessageLength, p7sourceData, 0, p7Len);

	}

	/**
	 * Must produce WebSeal.generateSignedSource's layout: total length without its own prefix,
	 * seal block, info block, document length, document; any difference makes verification fail.
	 */
	private byte[] getSignedSource(final byte[] usbKeyData, final byte[] signMessage,
			final byte[] source) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		final int sourceLength = source.length;

		final int totalLength = usbKeyData.length + signMessage.length + 4 + sourceLength;

		baos.write(EndianUtil.intToBytes(totalLength));

		baos.write(usbKeyData);
		
		baos.write(signMessage);

		baos.write(EndianUtil.intToBytes(sourceLength));

		baos.write(source);

		byte[] temp = baos.toByteArray();
		final byte[] signSource = new byte[totalLength + 4];
		System.arraycopy(temp, 0, signSource, 0, totalLength + 4);
		return signSource;

	}

	public byte[] getSourceData() {
		return sourceData;
	}

	public void setSourceData(final byte[] sourceData) {
		this.sourceData = sourceData;
	}

	public byte[] getP7SourceData() {
		return p7sourceData;
	}

	public void setP7SourceData(final byte[] p7sourceData) {
		this.p7sourceData = p7sourceData;
	}
}
