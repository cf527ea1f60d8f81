// Stand-in for the vendor toolkit class cfca.sadk.util.Signature,
// written for this project with BouncyCastle.
package cfca.sadk.util;

import java.security.PrivateKey;
import java.security.Security;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * Makes and verifies detached PKCS#7 (CMS) signatures.
 */
public class Signature {

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private X509Cert signerCert;

    /**
     * Creates a signer/verifier.
     */
    public Signature() {
    }

    /**
     * Signs data into a detached CMS SignedData (with the usual signed attributes) that carries
     * the signer certificate.
     *
     * @param alg     "sha1WithRSAEncryption", "sha256WithRSAEncryption",
     *                "sha512WithRSAEncryption" or "sm3WithSM2Encryption"
     * @param data    the content to sign
     * @param key     the signer's private key
     * @param cert    the signer's certificate
     * @param session the crypto library session; the stand-in signs with BouncyCastle directly
     * @return the Base64 text (as ASCII bytes) of the DER SignedData
     * @throws PKIException for an unknown algorithm or a signing failure
     */
    public byte[] p7SignMessageDetach(String alg, byte[] data, PrivateKey key, X509Cert cert, Session session)
            throws PKIException {
        if (data == null || key == null || cert == null) {
            throw new PKIException("data, key and certificate are required");
        }
        String jcaName = jcaSignatureName(alg);
        try {
            X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
            ContentSigner signer = new JcaContentSignerBuilder(jcaName)
                    .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(key);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build())
                    .build(signer, holder));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(holder)));
            CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(data), false);
            return Base64.encode(signedData.getEncoded());
        } catch (Exception e) {
            throw new PKIException("signing failed: " + e.getMessage());
        }
    }

    /**
     * Verifies a detached CMS SignedData over data with the certificate it carries, and
     * remembers that certificate for {@link #getSignerCert()}.
     *
     * @param data    the signed content
     * @param p7Der   the SignedData, DER (Base64 text is accepted too)
     * @param session the crypto library session; unused by the stand-in
     * @return true if the signature is valid for data, false if it does not match
     * @throws PKIException if the SignedData cannot be read or carries no signer certificate
     */
    public boolean p7VerifyMessageDetach(byte[] data, byte[] p7Der, Session session) throws PKIException {
        if (data == null || p7Der == null || p7Der.length == 0) {
            throw new PKIException("data and signature are required");
        }
        signerCert = null;
        try {
            byte[] der = p7Der[0] == 0x30 ? p7Der : Base64.decode(p7Der);
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(data), der);
            Store<X509CertificateHolder> certificates = signedData.getCertificates();
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                throw new PKIException("no signer in the SignedData");
            }
            boolean valid = true;
            for (SignerInformation signer : signers) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
                Iterator<X509CertificateHolder> it = matches.iterator();
                if (!it.hasNext()) {
                    throw new PKIException("the signer certificate is not in the SignedData");
                }
                X509CertificateHolder holder = it.next();
                if (signerCert == null) {
                    signerCert = new X509Cert(holder.getEncoded());
                }
                valid &= verifySigner(signer, holder);
            }
            return valid;
        } catch (PKIException e) {
            throw e;
        } catch (CMSException e) {
            throw new PKIException("cannot read the SignedData: " + e.getMessage());
        } catch (Exception e) {
            throw new PKIException("verification failed: " + e.getMessage());
        }
    }

    /**
     * @return the signer certificate of the last verification, or null
     */
    public X509Cert getSignerCert() {
        return signerCert;
    }

    private static boolean verifySigner(SignerInformation signer, X509CertificateHolder holder) throws Exception {
        SignerInformationVerifier verifier = new SignerInformationVerifier(
                new SM2AwareNameGenerator(),
                new DefaultSignatureAlgorithmIdentifierFinder(),
                new JcaContentVerifierProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(holder),
                new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build());
        try {
            return signer.verify(verifier);
        } catch (CMSException e) {
            // a content digest that does not match the signed attributes
            return false;
        }
    }

    private static String jcaSignatureName(String alg) throws PKIException {
        if ("sha1WithRSAEncryption".equalsIgnoreCase(alg)) {
            return "SHA1withRSA";
        } else if ("sha256WithRSAEncryption".equalsIgnoreCase(alg)) {
            return "SHA256withRSA";
        } else if ("sha512WithRSAEncryption".equalsIgnoreCase(alg)) {
            return "SHA512withRSA";
        } else if ("sm3WithSM2Encryption".equalsIgnoreCase(alg)) {
            return "SM3withSM2";
        }
        throw new PKIException("unsupported signature algorithm: " + alg);
    }

    /**
     * BouncyCastle's names plus the bare SM2 signature OID (1.2.156.10197.1.301.1), which
     * SignedData made by the toolkit uses as digestEncryptionAlgorithm.
     */
    private static final class SM2AwareNameGenerator extends DefaultCMSSignatureAlgorithmNameGenerator {
        SM2AwareNameGenerator() {
            setSigningEncryptionAlgorithmMapping(GMObjectIdentifiers.sm2sign, "SM2");
        }
    }
}
