// Stand-in for the vendor toolkit class cfca.sadk.algorithm.common.PKCS7SignedData,
// written for this project with BouncyCastle.
package cfca.sadk.algorithm.common;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * Packages a signature value made elsewhere into a PKCS#7 (CMS) SignedData.
 */
public class PKCS7SignedData {

    /**
     * @param session the crypto library session; packaging needs no library, so it is not kept
     */
    public PKCS7SignedData(Session session) {
    }

    /**
     * Builds a ContentInfo (signedData) holding one SignerInfo without signed attributes, so the
     * signature is over the content itself. The SignerInfo names the first certificate by issuer
     * and serial number; all certificates are carried.
     * <ul>
     * <li>sha1/sha256/sha512WithRSAEncryption: digestAlgorithm SHA-1/SHA-256/SHA-512 and
     * digestEncryptionAlgorithm rsaEncryption, both with NULL parameters; the signature is stored
     * as given.</li>
     * <li>sm3WithSM2Encryption: digestAlgorithm SM3 (1.2.156.10197.1.401) and
     * digestEncryptionAlgorithm SM2 (1.2.156.10197.1.301.1); the signature must be 64 raw bytes
     * r || s and is stored as DER SEQUENCE { INTEGER r, INTEGER s }.</li>
     * </ul>
     *
     * @param attached   true to carry sourceData inside; false for a detached SignedData
     * @param sourceData the signed content, used only when attached is true
     * @param reserved   not used by the stand-in; must be null
     * @param signature  the signature value
     * @param mechanism  the signature algorithm
     * @param certs      the certificates, signer first
     * @return the DER encoding of the ContentInfo
     * @throws PKIException for a missing or unknown mechanism, a missing signature or
     *                      certificate, a malformed SM2 signature or an encoding failure
     */
    public byte[] packageSignedData(boolean attached, byte[] sourceData, byte[] reserved, byte[] signature,
            Mechanism mechanism, X509Cert[] certs) throws PKIException {
        if (mechanism == null || mechanism.getMechanismType() == null) {
            throw new PKIException("no signature mechanism given");
        }
        if (signature == null) {
            throw new PKIException("no signature given");
        }
        if (certs == null || certs.length == 0 || certs[0] == null) {
            throw new PKIException("no signer certificate given");
        }
        if (attached && sourceData == null) {
            throw new PKIException("no content given for an attached SignedData");
        }
        if (reserved != null) {
            throw new PKIException("unsupported argument: the third parameter must be null");
        }

        String name = mechanism.getMechanismType();
        AlgorithmIdentifier digestAlg;
        AlgorithmIdentifier encryptionAlg;
        byte[] signatureValue;
        if ("sha1WithRSAEncryption".equalsIgnoreCase(name)) {
            digestAlg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
            encryptionAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            signatureValue = signature;
        } else if ("sha256WithRSAEncryption".equalsIgnoreCase(name)) {
            digestAlg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
            encryptionAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            signatureValue = signature;
        } else if ("sha512WithRSAEncryption".equalsIgnoreCase(name)) {
            digestAlg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE);
            encryptionAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            signatureValue = signature;
        } else if ("sm3WithSM2Encryption".equalsIgnoreCase(name)) {
            digestAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
            encryptionAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign);
            signatureValue = rawToDer(signature);
        } else {
            throw new PKIException("unsupported signature mechanism: " + name);
        }

        try {
            Certificate signerCert = Certificate.getInstance(certs[0].getEncoded());
            ASN1EncodableVector certVector = new ASN1EncodableVector();
            for (X509Cert cert : certs) {
                if (cert == null) {
                    throw new PKIException("null certificate in the chain");
                }
                certVector.add(Certificate.getInstance(cert.getEncoded()));
            }

            SignerInfo signerInfo = new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(signerCert)),
                    digestAlg, (ASN1Set) null, encryptionAlg,
                    new DEROctetString(signatureValue), (ASN1Set) null);

            ContentInfo encapContent = attached
                    ? new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(sourceData))
                    : new ContentInfo(CMSObjectIdentifiers.data, null);

            SignedData signedData = new SignedData(
                    new DERSet(digestAlg),
                    encapContent,
                    new DERSet(certVector),
                    null,
                    new DERSet(signerInfo));
            return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKIException("encoding the PKCS#7 SignedData failed: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new PKIException("bad certificate for the PKCS#7 SignedData: " + e.getMessage());
        }
    }

    /**
     * Turns a raw SM2 signature r || s (32 bytes each) into DER SEQUENCE { INTEGER r, INTEGER s }.
     */
    private static byte[] rawToDer(byte[] rs) throws PKIException {
        if (rs.length != 64) {
            throw new PKIException("an SM2 signature must be 64 bytes r || s, got " + rs.length);
        }
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(rs, 0, r, 0, 32);
        System.arraycopy(rs, 32, s, 0, 32);
        ASN1Encodable[] values = {
            new ASN1Integer(new BigInteger(1, r)),
            new ASN1Integer(new BigInteger(1, s))
        };
        try {
            return new DERSequence(values).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKIException("encoding the SM2 signature failed: " + e.getMessage());
        }
    }
}
