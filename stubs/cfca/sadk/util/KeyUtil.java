// Stand-in for the vendor toolkit class cfca.sadk.util.KeyUtil,
// written for this project with BouncyCastle.
package cfca.sadk.util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.math.ec.ECPoint;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * Reads private keys from PKCS#12 files and from SM2 key files.
 * <p>
 * An SM2 key file is Base64 text (or the raw DER) of
 * <pre>
 * SEQUENCE {
 *   INTEGER 1,
 *   SEQUENCE { OID 1.2.156.10197.6.1.4.2.1, OID 1.2.156.10197.1.104 (SM4), OCTET STRING encryptedKey },
 *   SEQUENCE { OID 1.2.156.10197.6.1.4.2.1, OCTET STRING certificate }
 * }
 * </pre>
 * where encryptedKey is the 32-byte private scalar, SM4/CBC/PKCS7Padding encrypted with key =
 * first 16 bytes and IV = last 16 bytes of SM3(password as UTF-8).
 */
public final class KeyUtil {

    private static final String SM2_CURVE = "sm2p256v1";
    private static final ASN1ObjectIdentifier SM4_OID = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private KeyUtil() {
    }

    /**
     * @param pfx PKCS#12 file bytes
     * @param pwd the file's password
     * @return the private key of the first key entry
     * @throws PKIException if the file cannot be read (e.g. a wrong password) or holds no key
     */
    public static PrivateKey getPrivateKeyFromPFX(byte[] pfx, String pwd) throws PKIException {
        if (pfx == null || pwd == null) {
            throw new PKIException("PKCS#12 data and password are required");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(pfx), pwd.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Key key = keyStore.getKey(alias, pwd.toCharArray());
                    if (key instanceof PrivateKey) {
                        return (PrivateKey) key;
                    }
                }
            }
        } catch (Exception e) {
            throw new PKIException("cannot read the private key from the PKCS#12 file: " + e.getMessage());
        }
        throw new PKIException("no private key in the PKCS#12 file");
    }

    /**
     * @param sm2File SM2 key file bytes (Base64 text or DER)
     * @param pwd     the file's password
     * @return the private key, a BouncyCastle EC key on sm2p256v1
     * @throws PKIException for a wrong password, a key that does not match the file's certificate,
     *                      or a malformed file
     */
    public static PrivateKey getPrivateKeyFromSM2(byte[] sm2File, String pwd) throws PKIException {
        if (pwd == null) {
            throw new PKIException("password is required");
        }
        ASN1Sequence root = readSM2File(sm2File);
        ASN1Sequence keyPart = ASN1Sequence.getInstance(root.getObjectAt(1));
        if (keyPart.size() != 3 || !SM4_OID.equals(keyPart.getObjectAt(1))) {
            throw new PKIException("unsupported SM2 key encryption");
        }
        byte[] encryptedKey = ASN1OctetString.getInstance(keyPart.getObjectAt(2)).getOctets();

        byte[] plain = decryptSM4(encryptedKey, pwd);
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(SM2_CURVE);
        BigInteger d = new BigInteger(1, plain);
        if (plain.length > 33 || d.signum() == 0 || d.compareTo(spec.getN()) >= 0) {
            throw new PKIException("wrong password or bad SM2 key file");
        }

        // The key must belong to the file's certificate; this also catches the rare wrong
        // password whose decryption happens to end in valid padding.
        X509Cert cert = new X509Cert(sm2Certificate(sm2File));
        if (!(cert.getPublicKey() instanceof SM2PublicKey)) {
            throw new PKIException("the SM2 key file's certificate holds no SM2 key");
        }
        SM2PublicKey publicKey = (SM2PublicKey) cert.getPublicKey();
        ECPoint q = spec.getG().multiply(d).normalize();
        if (!q.getAffineXCoord().toBigInteger().equals(publicKey.getPubXByInt())
                || !q.getAffineYCoord().toBigInteger().equals(publicKey.getPubYByInt())) {
            throw new PKIException("wrong password: the key does not match the certificate");
        }

        try {
            KeyFactory factory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
            return factory.generatePrivate(new ECPrivateKeySpec(d, spec));
        } catch (GeneralSecurityException e) {
            throw new PKIException("cannot build the SM2 private key: " + e.getMessage());
        }
    }

    /**
     * Returns the DER certificate held in an SM2 key file; shared with {@link CertUtil}.
     */
    static byte[] sm2Certificate(byte[] sm2File) throws PKIException {
        ASN1Sequence root = readSM2File(sm2File);
        ASN1Sequence certPart = ASN1Sequence.getInstance(root.getObjectAt(2));
        if (certPart.size() != 2) {
            throw new PKIException("bad SM2 key file: certificate part");
        }
        return ASN1OctetString.getInstance(certPart.getObjectAt(1)).getOctets();
    }

    private static ASN1Sequence readSM2File(byte[] sm2File) throws PKIException {
        if (sm2File == null || sm2File.length == 0) {
            throw new PKIException("no SM2 key file data");
        }
        try {
            byte[] der = sm2File[0] == 0x30 ? sm2File : Base64.decode(sm2File);
            ASN1Sequence root = ASN1Sequence.getInstance(der);
            if (root.size() != 3 || !BigInteger.ONE.equals(ASN1Integer.getInstance(root.getObjectAt(0)).getValue())) {
                throw new PKIException("bad SM2 key file: unexpected structure");
            }
            return root;
        } catch (PKIException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new PKIException("bad SM2 key file: " + e.getMessage());
        }
    }

    private static byte[] decryptSM4(byte[] encryptedKey, String pwd) throws PKIException {
        byte[] passwordBytes = pwd.getBytes(StandardCharsets.UTF_8);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(passwordBytes, 0, passwordBytes.length);
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(hash, 0);
        try {
            Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, 16, "SM4"),
                    new IvParameterSpec(hash, 16, 16));
            return cipher.doFinal(encryptedKey);
        } catch (BadPaddingException e) {
            throw new PKIException("wrong password for the SM2 key file");
        } catch (GeneralSecurityException e) {
            throw new PKIException("cannot decrypt the SM2 key: " + e.getMessage());
        }
    }
}
