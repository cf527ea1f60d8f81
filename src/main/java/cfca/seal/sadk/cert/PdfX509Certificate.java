/*
 * Parses a toolkit X509Cert's DER encoding once, in the constructor, through the BouncyCastle
 * provider, which it registers JVM-wide if it is absent. It keeps both the parsed JCA certificate
 * and the original object in final fields. Each JCA method then forwards to the parsed
 * certificate, while getX509Cert returns the original, so one object serves both APIs. A null or
 * unparseable certificate stops construction with PKIException, so no instance exists without both
 * fields set.
 */
package cfca.seal.sadk.cert;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A JCA X509Certificate over a toolkit X509Cert, so the same certificate can go into a signature
 * chain and still be handed back as an X509Cert (the SM2 signing paths need that). Every method
 * answers from the certificate as parsed once by the BouncyCastle provider; getPublicKey() is
 * therefore the provider's JCA key (RSA or SM2 EC), which JCA signatures verify with.
 */
public class PdfX509Certificate extends X509Certificate {

    /**
     * Fixed id for Java serialization, which this type takes on through
     * java.security.cert.Certificate.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The object given to the constructor, handed back unchanged by getX509Cert.
     */
    private final X509Cert x509Cert;
    /**
     * Set once in the constructor and never replaced; it answers every JCA query below.
     */
    private final X509Certificate certificate;

    /**
     * @param x509Cert the certificate
     * @throws PKIException if its encoding cannot be parsed as an X.509 certificate
     */
    public PdfX509Certificate(X509Cert x509Cert) throws PKIException {
        // Null is refused before any provider work, with PKIException rather than a
        // NullPointerException from getEncoded.
        if (x509Cert == null) {
            throw new PKIException("certificate is null");
        }
        // Registration is skipped when BouncyCastle is already installed, so repeated construction
        // adds no duplicates; the registration is global and outlives this object.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        try {
            // Naming the provider makes BouncyCastle do the parse, so the key, names and
            // extensions returned below are its objects and not the default provider's.
            CertificateFactory factory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
            // The cast holds because an X.509 CertificateFactory yields X509Certificate objects.
            this.certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(x509Cert.getEncoded()));
        } catch (CertificateException e) {
            // Bytes that are not a valid certificate end here; only the cause's message is kept,
            // not the exception itself.
            throw new PKIException("cannot parse certificate: " + e.getMessage());
        } catch (NoSuchProviderException e) {
            // Reached if BouncyCastle is not registered at the moment of lookup; reported the same
            // way as a parse failure.
            throw new PKIException("cannot parse certificate: " + e.getMessage());
        }
        this.x509Cert = x509Cert;
    }

    /**
     * @return the certificate this one was made from
     */
    public X509Cert getX509Cert() {
        // Returns the stored reference, not a copy, so callers share the same object.
        return x509Cert;
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // Compares the validity period with the current time, throwing CertificateExpiredException
        // or CertificateNotYetValidException when outside it.
        certificate.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return certificate.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return certificate.getIssuerDN();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return certificate.getIssuerX500Principal();
    }

    @Override
    public Principal getSubjectDN() {
        return certificate.getSubjectDN();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return certificate.getSubjectX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return certificate.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return certificate.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return certificate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return certificate.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return certificate.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return certificate.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return certificate.getKeyUsage();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return certificate.getExtendedKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        // By the JCA contract this is -1 for a non-CA certificate, otherwise the path length
        // limit.
        return certificate.getBasicConstraints();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return certificate.getSubjectAlternativeNames();
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return certificate.getIssuerAlternativeNames();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return certificate.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return certificate.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return certificate.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        // By the JCA contract the value is the DER-encoded OCTET STRING of the extension, or null
        // when the OID is absent.
        return certificate.getExtensionValue(oid);
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        // The DER bytes of the parsed certificate, which came from x509Cert.getEncoded in the
        // constructor.
        return certificate.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        // Succeeds only if the certificate's signature checks against key, using the signature
        // algorithm named in the certificate.
        certificate.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        certificate.verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    @Override
    public String toString() {
        // The text is the parsing provider's description, not X509Cert's.
        return certificate.toString();
    }
}
