// Stand-in for the vendor toolkit class cfca.sadk.util.CertUtil,
// written for this project with BouncyCastle.
package cfca.sadk.util;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * Reads certificates from PKCS#12 files and from SM2 key files (format: see {@link KeyUtil}).
 */
public final class CertUtil {

    private CertUtil() {
    }

    /**
     * @param pfx PKCS#12 file bytes
     * @param pwd the file's password
     * @return the certificate of the first key entry
     * @throws PKIException if the file cannot be read (e.g. a wrong password) or holds no key entry
     */
    public static X509Cert getCertFromPFX(byte[] pfx, String pwd) throws PKIException {
        if (pfx == null || pwd == null) {
            throw new PKIException("PKCS#12 data and password are required");
        }
        Certificate cert = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(pfx), pwd.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            while (cert == null && aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    cert = keyStore.getCertificate(alias);
                }
            }
            if (cert == null) {
                throw new PKIException("no key entry with a certificate in the PKCS#12 file");
            }
            return new X509Cert(cert.getEncoded());
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("cannot read the certificate from the PKCS#12 file: " + e.getMessage());
        }
    }

    /**
     * @param sm2File SM2 key file bytes (Base64 text or DER); no password is needed for the
     *                certificate
     * @return the file's certificate
     * @throws PKIException for a malformed file
     */
    public static X509Cert getCertFromSM2(byte[] sm2File) throws PKIException {
        return new X509Cert(KeyUtil.sm2Certificate(sm2File));
    }
}
