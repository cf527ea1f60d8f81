/*
 * A plain public-field holder that carries the state of a deferred signature from the preparing
 * step to ExternalReservedSignatureContainer.sign; main only prints the Type constants.
 */
package cfca.seal.sadk.security.deferred;

public class ReservedPdfPKCS7 {
	public static void main(String[] args){
		System.out.println(Type.EXTERNAL_SHA1_BASE64_RSA_PKCS1);
		System.out.println(Type.EXTERNAL_RSA_PKCS1);
		System.out.println(Type.EXTERNAL_RSA_PKCS7);
		System.out.println(Type.EXTERNAL_SM2_PKCS1);
		System.out.println(Type.EXTERNAL_SM2_PKCS7);
		System.out.println(Type.SOURCE_CONTENTS_FULL);
		System.out.println(Type.SOURCE_CONTENTS_ENCODED);
		System.out.println(Type.SOURCE_CONTENTS_FULL | Type.SOURCE_CONTENTS_ENCODED);
		System.out.println(Type.SOURCE_CONTENTS_ENCODED);
	}
	
	/**
	 * NOTE: 提前签名时，用来指定签名的算法和数据类型
	 * EXTERNAL_SHA1_BASE64_RSA_PKCS1|EXTERNAL_SM2_PKCS1|EXTERNAL_RSA_PKCS1|EXTERNAL_RSA_PKCS7
	 */
	public static interface Type {
		/**
		 * Each value is a separate bit, so flags can be OR-ed: main prints SOURCE_CONTENTS_FULL |
		 * SOURCE_CONTENTS_ENCODED as 96 (0x20 + 0x40).
		 */
		int EXTERNAL_SHA1_BASE64_RSA_PKCS1 = 0x0001;
		int EXTERNAL_RSA_PKCS1 = 0x02;
		int EXTERNAL_RSA_PKCS7 = 0x04;
		int EXTERNAL_SM2_PKCS1 = 0x08;
		int EXTERNAL_SM2_PKCS7 = 0x10;
		int SOURCE_CONTENTS_FULL = 0x20;
		int SOURCE_CONTENTS_ENCODED = 0x40;
	}

	public byte[] pdfBytes;
	public byte[] hashPdf;
	public byte[] signatureAttr;
	/**
	 * The raw signature from the external signer; for SM2 the container expects a DER sequence of
	 * r and s.
	 */
	public byte[] signaturePKCS1;
	public String calendarLocalString;
	public String encryptionAlgorithm;
	public String hashAlgorithm;

	public String tsaUrl;
	public String tsaUserName;
	public String tsaPassword;
	public int tsaEstimatedTokenSize;
	public String tsaDigestAlgorithm;

	public byte[] ocspBytes;
	public byte[][] crlBytes;
	public byte[][] chainBytes;
	public String fieldName;
	public int cryptostandard;
	/**
	 * Defaults to EXTERNAL_RSA_PKCS1, the only type for which the container decodes
	 * calendarLocalString as the signing time.
	 */
	public int type = Type.EXTERNAL_RSA_PKCS1;
}
