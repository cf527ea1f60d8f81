/*
 * Finishes a deferred PDF signature by building the CMS container from values gathered earlier,
 * not from the stream it is given. sign reads a ReservedPdfPKCS7 that holds the certificate chain,
 * the precomputed document hash, the raw signature value and optional timestamp, OCSP and CRL
 * data. From the ExternalSignature it takes only the hash and encryption algorithm names. For RSA
 * it rebuilds the X.509 chain and has PdfPKCS7 embed the external signature. For SM2 it turns the
 * DER signature into fixed-width r||s and packages it with the SADK PKCS7 builder.
 */
package cfca.seal.sadk.security.deferred;

import cfca.com.itextpdf.text.pdf.PdfDate;
import cfca.com.itextpdf.text.pdf.PdfDictionary;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import cfca.com.itextpdf.text.pdf.security.ExternalDigest;
import cfca.com.itextpdf.text.pdf.security.ExternalSignature;
import cfca.com.itextpdf.text.pdf.security.MakeSignature;
import cfca.com.itextpdf.text.pdf.security.PdfPKCS7;
import cfca.com.itextpdf.text.pdf.security.TSAClient;
import cfca.com.itextpdf.text.pdf.security.TSAClientBouncyCastle;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7SignedData;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.seal.sadk.security.deferred.ReservedPdfPKCS7.Type;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class ExternalReservedSignatureContainer extends ExternalBlankSignatureContainer {

	private ExternalSignature externalSignature;
	private ExternalDigest externalDigest;

	private ReservedPdfPKCS7 reservedPdfPKCS7;

	/**
	 * Leaves externalDigest, externalSignature and reservedPdfPKCS7 null, so sign on such an
	 * instance throws NullPointerException at its first line; only the five-argument constructor
	 * sets what sign needs.
	 */
	public ExternalReservedSignatureContainer(PdfDictionary sigDic) {
		super(sigDic);
	}

	public ExternalReservedSignatureContainer(PdfName filter, PdfName subFilter) {
		super(filter,subFilter);
	}

	public ExternalReservedSignatureContainer(PdfName filter, PdfName subFilter, ExternalDigest externalDigest, ExternalSignature externalSignature, ReservedPdfPKCS7 reservedPdfPKCS7) {
		super(filter,subFilter);
		this.externalDigest = externalDigest;
		this.externalSignature = externalSignature;
		this.reservedPdfPKCS7 = reservedPdfPKCS7;
	}

	/* (non-Javadoc)
	 * @see ExternalBlankSignatureContainer#sign(java.io.InputStream)
	 */
	@Override
	public byte[] sign(InputStream data) throws GeneralSecurityException {
		// The data stream is never read; the hash that gets signed comes from
		// reservedPdfPKCS7.hashPdf.
		String hashAlgorithm = externalSignature.getHashAlgorithm();
		String encryptionAlgorithm = externalSignature.getEncryptionAlgorithm();
		byte[][] tmpChainBytes = reservedPdfPKCS7.chainBytes;
		int lenOfChain = tmpChainBytes.length;
		// One slot per encoded certificate, filled in the same order, so chainBytes[0] must hold
		// the signer certificate.
		Certificate[] chain = new X509Certificate[lenOfChain];
		// Stays empty and is returned as is when the encryption algorithm is neither RSA nor SM2.
		byte[] encodedSig = new byte[0];

		if("RSA".equals(encryptionAlgorithm)){
			int type = reservedPdfPKCS7.type;
			// Only the SHA1/Base64 PKCS#1 type goes to the else branch, which leaves out OCSP,
			// CRLs and the signing time; every other type, including the default
			// EXTERNAL_RSA_PKCS1, takes this branch.
			if(Type.EXTERNAL_SHA1_BASE64_RSA_PKCS1 != type){

				//// Step 1. Build the certificate chain from its binary form
				for(int i=0, len=tmpChainBytes.length; i < len; i++){
					ByteArrayInputStream bais = new ByteArrayInputStream(
							tmpChainBytes[i]);
					CertificateFactory fact = CertificateFactory.getInstance("X.509"); 
					X509Certificate cert = (X509Certificate) fact.generateCertificate(bais);
					chain[i] = cert;
				}

				// No private key is given, because the finished signature value is supplied
				// afterwards through setExternalDigest.
				PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, externalDigest, false);

				//// Step 2. Calculate signature/PKCS7/CMS signature over pdf
				byte[] hash = reservedPdfPKCS7.hashPdf;
				byte[] ocsp = reservedPdfPKCS7.ocspBytes;
				// Use the externally computed signature value
				byte[] extSignature = reservedPdfPKCS7.signaturePKCS1;
				// Puts the precomputed signature value into the signer info instead of signing
				// here, so it must have been computed over the same attribute data that
				// getEncodedPKCS7 assembles below from these inputs, or verification fails.
				sgn.setExternalDigest(extSignature, null, externalSignature.getEncryptionAlgorithm());

				//// Step 3. Generate encode signature data with time stamp over pdf's digest(if tsaUrl is not null)
				TSAClient tsaClient = null;
				// A timestamp is requested only when a TSA URL is set; the other tsa fields are
				// then passed straight to the client.
				if(reservedPdfPKCS7.tsaUrl != null){
					tsaClient = new TSAClientBouncyCastle(reservedPdfPKCS7.tsaUrl, reservedPdfPKCS7.tsaUserName,
			                reservedPdfPKCS7.tsaPassword, reservedPdfPKCS7.tsaEstimatedTokenSize, reservedPdfPKCS7.tsaDigestAlgorithm);
				}

				Collection<byte[]> crlBytes = null;
				byte[][] tmpCrlBytes = reservedPdfPKCS7.crlBytes;
				// When no CRLs were stored the collection stays null, not empty.
				if(tmpCrlBytes != null){
					crlBytes = new ArrayList<byte[]>();
					int lenOfCrls = tmpCrlBytes.length;
					int i = 0;
					while(i < lenOfCrls){
						crlBytes.add(tmpCrlBytes[i++]);
					}
				}

				MakeSignature.CryptoStandard sigtype ;
				// cryptostandard holds an enum ordinal: only the CADES ordinal selects CAdES, and
				// any other value falls back to CMS.
				if(MakeSignature.CryptoStandard.CADES.ordinal() == reservedPdfPKCS7.cryptostandard){
					sigtype = MakeSignature.CryptoStandard.CADES;
				}else{
					sigtype = MakeSignature.CryptoStandard.CMS;
				}
				Calendar cal = null;
				// The signing time is decoded from the stored PDF date string only for
				// EXTERNAL_RSA_PKCS1; other types pass a null calendar.
				if(Type.EXTERNAL_RSA_PKCS1 == reservedPdfPKCS7.type){
					cal = PdfDate.decode(reservedPdfPKCS7.calendarLocalString);
				}
				encodedSig = sgn.getEncodedPKCS7(hash, cal, tsaClient, ocsp, crlBytes, sigtype);

			}else{
				//// Step 1. Build the certificate chain from its binary form
				for(int i=0, len=tmpChainBytes.length; i < len; i++){
					ByteArrayInputStream bais = new ByteArrayInputStream(
							tmpChainBytes[i]);
					CertificateFactory fact = CertificateFactory.getInstance("X.509"); 
					X509Certificate cert = (X509Certificate) fact.generateCertificate(bais);
					chain[i] = cert;
				}

				PdfPKCS7 sgn = new PdfPKCS7(null, chain,
						hashAlgorithm, null, externalDigest, false);

				//// Step 2. Calculate signature/PKCS7/CMS signature over pdf
				byte[] hash = reservedPdfPKCS7.hashPdf;
				// Use the externally computed signature value
				byte[] extSignature = reservedPdfPKCS7.signaturePKCS1;
				sgn.setExternalDigest(extSignature, null, externalSignature.getEncryptionAlgorithm());

				//// Step 3. Generate encode signature data with time stamp over pdf's digest(if tsaUrl is not null)

				TSAClient tsaClient = null;
				if(reservedPdfPKCS7.tsaUrl != null){
					tsaClient = new TSAClientBouncyCastle(reservedPdfPKCS7.tsaUrl,
							reservedPdfPKCS7.tsaUserName,
							reservedPdfPKCS7.tsaPassword,
							reservedPdfPKCS7.tsaEstimatedTokenSize,
							reservedPdfPKCS7.tsaDigestAlgorithm);
				}

				MakeSignature.CryptoStandard sigtype ;
				if(MakeSignature.CryptoStandard.CADES.ordinal() == reservedPdfPKCS7.cryptostandard){
					sigtype = MakeSignature.CryptoStandard.CADES;
				}else{
					sigtype = MakeSignature.CryptoStandard.CMS;
				}

				// Here no signing time, OCSP response or CRLs are passed, only the hash, the
				// optional TSA client and the standard.
				encodedSig = sgn.getEncodedPKCS7(hash, null, tsaClient, null, null, sigtype);
			}

		}else if("SM2".equals(encryptionAlgorithm)){
			try{
				tmpChainBytes = reservedPdfPKCS7.chainBytes;
				Mechanism mechanism = new Mechanism("sm3WithSM2Encryption");
				PKCS7SignedData p7 = new PKCS7SignedData(new BCSoftLib());
				// Expected as a DER SEQUENCE of two INTEGERs r and s; any other encoding fails at
				// the read or the casts below.
				byte[] signture = reservedPdfPKCS7.signaturePKCS1;

				// 格式为ASN.1编码，转换为r||s格式
				ASN1InputStream  in = new ASN1InputStream(signture);
				ASN1Sequence seq = (ASN1Sequence) in.readObject();
				ASN1Integer r = (ASN1Integer) seq.getObjectAt(0);
				ASN1Integer s = (ASN1Integer) seq.getObjectAt(1);

				byte[] rBytes = r.getValue().toByteArray();
				byte[] sBytes = s.getValue().toByteArray();
				// SM2 on its 256-bit curve gives 32-byte r and s, laid out big-endian as r
				// followed by s.
				byte[] rsBytes = new byte[64];
				int len = rBytes.length;
				// Copies from the low end so the value is right-aligned. A 33-byte BigInteger with
				// a leading 0x00 sign byte loses that byte, and a 31-byte value leaves rsBytes[0]
				// zero as padding.
				for (int i = 0; i < len && i < 32; i++) {
					rsBytes[31 - i] = rBytes[len - 1 - i];
				}
				int len1 = sBytes.length;
				for (int i = 0; i < len1 && i < 32; i++) {
					rsBytes[63 - i] = sBytes[len1 - 1 - i];
				}

				// Only the first certificate is embedded, so chainBytes[0] must be the signer's.
				X509Cert x509Cert = new X509Cert(tmpChainBytes[0]);

				encodedSig = p7.packageSignedData(false, null, null, rsBytes, mechanism, new X509Cert[] { x509Cert });
			}catch(IOException e){
				throw new GeneralSecurityException("read asn1 object failed!");
			}catch(PKIException e){
				throw new GeneralSecurityException("create pkcs7 failed!");
			}
		}
		return encodedSig;
	}
}
