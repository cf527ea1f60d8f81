/*
 * Helpers for the web seal flow. One builds a SignResult for WebSeal.signWebSeal from a stored
 * seal plus caller image, location and reason, stamped with the current time. The other classifies
 * keystore bytes as RSA (1) or SM2 (2) by reading an OID at a fixed position after the PFX
 * version, and WebSeal uses that to pick signature and digest algorithms.
 */
package cfca.seal.maker.util;

import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.util.Arrays;
import cfca.seal.maker.bean.SignInfo;
import cfca.seal.maker.bean.SignResult;
import cfca.seal.maker.bean.UsbKeySeal;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WebSealUtil {

	/**
	 * 当后端想形成web电子签名时调用此方法，从elseal的印章结果中提取数据形成SignResult 
	 * @param sealSource     elseal 印章结果
	 * @param sealPassword   eleseal 拿来做保护口令的密码
	 * @param pfxPassword    生产elseal印章的密码
	 * @param pngData        印章的图片
	 * @param signLocation   签名地点
	 * @param signReason     签名原因
	 * @return 
	 * @throws Exception
	 */
	public static SignResult getSignResultFromSeal(final byte[] sealSource,
			final String sealPassword, final String pfxPassword, final byte[] pngData,
			final String signLocation, final String signReason) throws Exception {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		/////SignInfo\\\\\
		// 1 版本号
		final byte[] version = { 0X02, 0X00, 0X01, 0X00 };
		// 2签名时间
		final long time = System.currentTimeMillis();
		final Date date = new Date(time);
		final Date date1899 = simpleDateFormat.parse("1899-12-30 00:00:00");
		// Whole seconds since the base date, which is parsed in the default time zone;
		// generateSignedInfo later divides by 86400 to store days.
		final long currentTime = (date.getTime() - date1899.getTime()) / 1000;

		/////UsbKeySeal\\\\\
		// 1证书
		// 2签章人
		// 3单位
		// 4印章名称
		// 5 pngData
		final SealExtracter sealExtracter = new SealExtracter(sealSource, pfxPassword);
		// Certificate data, signer, unit and seal name come from the stored seal; only the image
		// is supplied by the caller.
		final UsbKeySeal usbKeySeal = new UsbKeySeal(sealExtracter.getPfxData(), pfxPassword,
				pngData, sealExtracter.getSignerName(), sealExtracter.getUnitName(),
				sealExtracter.getSealName());

		// The version is fixed at 4 bytes, which the length count in generateSignedInfo relies on.
		final SignInfo signInfo = new SignInfo(version, signLocation, signReason, currentTime);
		// 生成了签名之后的数据
		final SignResult signResult = new SignResult(usbKeySeal, signInfo);
		return signResult;
	}

	/**
	 * 获取p12证书类型，按p12的格式直接解析数据判断证书类型
	 * @param keyStoreData
	 * @return 返回1 表示为rsa p12，2 表示为sm2 p12
	 * @throws PKIException
	 */
	public static int getKeyStoreType(final byte[] keyStoreData) throws PKIException {
		if (keyStoreData == null || keyStoreData.length == 0) {
			throw new PKIException("keyStoreData is null!!!");
		}
		//sm2证书算法代码
		final byte[] sm2Oid = { 1 * 40 + 2, -127, 28, -49, 85, 6, 1, 4, 2, 1 };
		final byte[] rsaOid = { 1 * 40 + 2, -122, 72, -122, -9, 13, 1, 7, 1 };

		//暂不考虑多字节表示的长度
		final int rootLength = keyStoreData[1] & 0xF;
		int seqLength = keyStoreData[6 + rootLength];
		int seqLengthLength = 1;
		if (seqLength < 0) {
			// Evaluates as (seqLengthLength + seqLength) & 0XF, since + binds tighter; for a
			// length byte 0x82 (-126) that is -125 & 0xF = 3, one byte plus two length bytes.
			seqLengthLength = seqLengthLength + seqLength & 0XF; //暂不考虑多字节
		}

		// Expects the OID tag 6 right after the inner length; in the 0x82 example with rootLength
		// 2 it sits at index 3 + 6 + 2 = 11.
		if (keyStoreData[seqLengthLength + 6 + rootLength] != 6) {
			throw new PKIException("keystore not p12 type!!!");
		}
		int oidLength = keyStoreData[seqLengthLength + 7 + rootLength];
		final int start = seqLengthLength + 8 + rootLength;

		//暂不考虑多字节表示的长度
		final byte[] oidData = new byte[oidLength];
		System.arraycopy(keyStoreData, start, oidData, 0, oidLength);
		// The tables are 10 and 9 bytes long, so the length test rules one out before areEqual
		// compares contents.
		if (oidLength == sm2Oid.length && Arrays.areEqual(oidData, sm2Oid)) {
			return 2;
		}
		if (oidLength == rsaOid.length && Arrays.areEqual(oidData, rsaOid)) {
			return 1;
		}
		throw new PKIException("unkown oid !!!");
	}

}
