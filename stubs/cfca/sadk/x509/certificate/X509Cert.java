// Stand-in for the vendor toolkit class cfca.sadk.x509.certificate.X509Cert,
// written for this project with BouncyCastle.
package cfca.sadk.x509.certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;

/**
 * An X.509 certificate, parsed once from its DER encoding.
 */
public class X509Cert {

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final byte[] encoded;
    private final Certificate certificate;
    private final PublicKey publicKey;

    /**
     * @param der the DER encoding of the certificate
     * @throws PKIException if it is not a certificate or its public key cannot be read
     */
    public X509Cert(byte[] der) throws PKIException {
        if (der == null) {
            throw new PKIException("no certificate data");
        }
        try {
            this.certificate = Certificate.getInstance(der);
            this.encoded = certificate.getEncoded(ASN1Encoding.DER);
            this.publicKey = readPublicKey(certificate, encoded);
        } catch (IOException e) {
            throw new PKIException("bad certificate: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new PKIException("bad certificate: " + e.getMessage());
        }
    }

    /**
     * @return the subject DN in RFC 2253 order (last RDN first, as the JDK prints it), e.g.
     *         "CN=SM2 Signer,O=Test,C=CN" for a subject encoded C, O, CN
     */
    public String getSubject() {
        RDN[] rdns = certificate.getSubject().getRDNs();
        RDN[] reversed = new RDN[rdns.length];
        for (int i = 0; i < rdns.length; i++) {
            reversed[i] = rdns[rdns.length - 1 - i];
        }
        return new X500Name(BCStyle.INSTANCE, reversed).toString();
    }

    /**
     * @return the start of the validity period
     */
    public Date getNotBefore() {
        return certificate.getStartDate().getDate();
    }

    /**
     * @return the end of the validity period
     */
    public Date getNotAfter() {
        return certificate.getEndDate().getDate();
    }

    /**
     * @return an {@link SM2PublicKey} when the key is EC on sm2p256v1, otherwise the JCA public key
     *         (from the BouncyCastle provider)
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the DER encoding of the certificate
     */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    private static PublicKey readPublicKey(Certificate certificate, byte[] encoded) throws PKIException {
        SubjectPublicKeyInfo keyInfo = certificate.getSubjectPublicKeyInfo();
        if (isSM2Key(keyInfo)) {
            ECPoint point = GMNamedCurves.getByName("sm2p256v1").getCurve()
                    .decodePoint(keyInfo.getPublicKeyData().getOctets()).normalize();
            return new SM2PublicKey(point.getAffineXCoord().toBigInteger(),
                    point.getAffineYCoord().toBigInteger());
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509",
                    BouncyCastleProvider.PROVIDER_NAME);
            X509Certificate x509 = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(encoded));
            return x509.getPublicKey();
        } catch (CertificateException e) {
            throw new PKIException("cannot read the certificate's public key: " + e.getMessage());
        } catch (java.security.NoSuchProviderException e) {
            throw new PKIException("BouncyCastle provider missing: " + e.getMessage());
        }
    }

    /**
     * An SM2 key is either id-ecPublicKey with the sm2p256v1 curve OID as parameter, or the
     * sm2p256v1 OID used as the algorithm itself.
     */
    private static boolean isSM2Key(SubjectPublicKeyInfo keyInfo) {
        ASN1ObjectIdentifier algorithm = keyInfo.getAlgorithm().getAlgorithm();
        if (GMObjectIdentifiers.sm2p256v1.equals(algorithm)) {
            return true;
        }
        ASN1Encodable parameters = keyInfo.getAlgorithm().getParameters();
        return X9ObjectIdentifiers.id_ecPublicKey.equals(algorithm)
                && GMObjectIdentifiers.sm2p256v1.equals(parameters);
    }
}
