/*
 * A placeholder ExternalSignature that reports its algorithms, key and chain but cannot sign: sign
 * always throws GeneralSecurityException. The provider argument is accepted and not stored.
 */
package cfca.seal.sadk.security.external;

import cfca.com.itextpdf.text.pdf.security.DigestAlgorithms;
import cfca.com.itextpdf.text.pdf.security.ExternalSignature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * 这是一个空的外部签名
 */
public class ExternalBlankPrivateSignature implements ExternalSignature {


	/**
	 * 签名哈希算法
	 */
	private String hashAlgorithm;

	/**
	 * 签名加密算法
	 */
	private String encryptionAlgorithm;


	/**
	 * 私钥
	 */
	private PrivateKey privateKey;

	/**
	 * 证书链
	 */
	private Certificate[] chain;


	public ExternalBlankPrivateSignature(
			PrivateKey privateKey,
			Certificate[] chain,
			String encryptionAlgorithm,
			String hashAlgorithm,
			String provider) {

		this.privateKey = privateKey;
		this.chain = chain;
		// Converts the hash name to its OID and back, so that different spellings of a digest name
		// are stored as the single name DigestAlgorithms uses.
		this.hashAlgorithm = DigestAlgorithms.getDigest(DigestAlgorithms.getAllowedDigests(hashAlgorithm));
		this.encryptionAlgorithm = encryptionAlgorithm;
	}


	public String getHashAlgorithm() {
		return this.hashAlgorithm;
	}


	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}


	/**
	 * Any caller that reaches sign on this object fails, whatever the message.
	 */
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		throw new GeneralSecurityException("Not support sign operation!");
	}


	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}


	public Certificate[] getCertificateChain() {
		return this.chain;
	}


}
