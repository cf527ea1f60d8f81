/*
 * Signs bytes locally with a private key, behind iText's external-signature interface. RSA goes
 * through a JCA Signature named from the hash and algorithm, optionally from a named provider. SM2
 * hashes the Z value of the first certificate's public key followed by the data, then signs that
 * digest with the SADK software library. The constructor normalises the hash name once, and sign
 * reads it with the key and chain on each call.
 */
package cfca.seal.sadk.security.external;

import cfca.com.itextpdf.text.pdf.security.BouncyCastleDigest;
import cfca.com.itextpdf.text.pdf.security.DigestAlgorithms;
import cfca.com.itextpdf.text.pdf.security.ExternalSignature;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2HashZValue;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.seal.sadk.cert.PdfX509Certificate;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

public class DoneExternalSessionSignature implements ExternalSignature {
	private Signature sig;
	private PrivateKey privateKey;
	private String hashAlgorithm;
	private String provider;
	private String encryptionAlgorithm;
	private Certificate[] chain;

	/**
	 * @param encryptionAlgorithm "SM2" or "RSA"
	 */
	public DoneExternalSessionSignature(PrivateKey privateKey, Certificate[] chain, String encryptionAlgorithm,
                                        String hashAlgorithm, String provider) {
		this.privateKey = privateKey;
		this.chain = chain;
		this.provider = provider;
		this.encryptionAlgorithm = encryptionAlgorithm;
		// getAllowedDigests maps the given name to an OID and getDigest maps it back, so aliases
		// collapse to one canonical name.
		this.hashAlgorithm = DigestAlgorithms.getDigest(DigestAlgorithms
				.getAllowedDigests(hashAlgorithm));
	}

	/* (non-Javadoc)
	 * @see ExternalSignature#getHashAlgorithm()
	 */
	@Override
	public String getHashAlgorithm() {
		return this.hashAlgorithm;
	}

	/* (non-Javadoc)
	 * @see ExternalSignature#getEncryptionAlgorithm()
	 */
	@Override
	public String getEncryptionAlgorithm() {
		return this.encryptionAlgorithm;
	}

	/* (non-Javadoc)
	 * @see ExternalSignature#sign(byte[])
	 */
	@Override
	public byte[] sign(byte[] b) throws GeneralSecurityException {
		// For example, hash SHA256 with RSA gives sha256WithRSAEncryption; the SM2 branch builds
		// its own mechanism and does not use this name.
		String signAlg = hashAlgorithm.toLowerCase()
				+ "With" + encryptionAlgorithm + "Encryption";

		// Checked before either branch, so both fail the same way when the key is missing.
		if (privateKey == null) {
			throw new GeneralSecurityException(
					"private key not initialized correctly!");
		}
		byte[] signBytes = null;
		if ("RSA".equals(encryptionAlgorithm)) {
			// A null provider lets the JCA pick any installed provider that supports signAlg.
			if (provider == null) {
				sig = Signature.getInstance(signAlg);
			} else {
				sig = Signature.getInstance(signAlg, provider);
			}
			sig.initSign(privateKey);
			sig.update(b);
			signBytes = sig.sign();
		} else if ("SM2".equals(encryptionAlgorithm)) {
			try {
				MessageDigest messageDigest = new BouncyCastleDigest()
						.getMessageDigest(hashAlgorithm);
				// SM2 folds a user ID into Z, so a verifier must compute Z from these same bytes
				// or the signature will not check.
				byte[] userId = "1234567812345678".getBytes("UTF8");
				// Needs a non-empty chain whose first entry is a PdfX509Certificate holding an SM2
				// public key; otherwise these casts throw ClassCastException.
				PdfX509Certificate pdfX509Certificate = (PdfX509Certificate) chain[0];
				X509Cert x509Cert = pdfX509Certificate.getX509Cert();
				SM2PublicKey sm2PublicKey = (SM2PublicKey) x509Cert.getPublicKey();
				BigInteger pubX = sm2PublicKey.getPubXByInt();
				BigInteger pubY = sm2PublicKey.getPubYByInt();
				byte[] z = SM2HashZValue.getZa(pubX, pubY, userId);
				messageDigest.update(z, 0, z.length);
				messageDigest.update(b);
				// digest is H(Z || b), so the value passed to signByHash already includes Z.
				byte[] digest = messageDigest.digest();
				Mechanism mechanism = new Mechanism(
						"sm3WithSM2Encryption");
				BCSoftLib bclib = new BCSoftLib();
				signBytes = bclib.signByHash(mechanism, privateKey, digest);
			} catch (PKIException e) {
				throw new GeneralSecurityException(e.getMessage());
			} catch (UnsupportedEncodingException e) {
				throw new GeneralSecurityException("Unsupported encoding!");
			}
		}
		// Stays null when the encryption algorithm is neither RSA nor SM2.
		return signBytes;
	}

	/**
	 * @return the privateKey
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * @return the chain
	 */
	public Certificate[] getCertificateChain() {
		return chain;
	}
}
