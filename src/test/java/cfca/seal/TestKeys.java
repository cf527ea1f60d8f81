package cfca.seal;

import cfca.seal.maker.util.SealMaker;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Key files, image and seal files shared by the tests. Paths are relative to the project root,
 * the tests' working directory.
 */
public final class TestKeys {

    /** Password of TestData/sm2/sm2_123123.sm2. */
    public static final String SM2_PASSWORD = "123123";

    /**
     * Keyed by password, so each password's RSA-2048 key is generated only once per JVM.
     */
    private static final Map<String, byte[]> RSA_PFX = new HashMap<String, byte[]>();

    private TestKeys() {
    }

    /**
     * @return a PKCS#12 file (JDK KeyStore) with a fresh RSA-2048 key and a self-signed
     *         certificate "CN=RSA Signer,O=Test,C=CN"; made once per password
     */
    public static synchronized byte[] rsaPfx(String password) {
        // The method is synchronized because it reads and writes the shared HashMap.
        byte[] pfx = RSA_PFX.get(password);
        if (pfx == null) {
            pfx = makeRsaPfx(password);
            RSA_PFX.put(password, pfx);
        }
        // Returns a copy, so a caller that changes the array cannot change the cached file for
        // other tests.
        return pfx.clone();
    }

    /**
     * @return TestData/sm2/sm2_123123.sm2 (Base64 text, password {@link #SM2_PASSWORD})
     */
    public static byte[] sm2File() {
        return read("TestData/sm2/sm2_123123.sm2");
    }

    /**
     * @return the seal image TestData/1.png
     */
    public static byte[] image() {
        return read("TestData/1.png");
    }

    /**
     * @return a seal file made by SealMaker from the key file, with signer "signer", unit "unit"
     *         and seal name "seal"
     */
    public static byte[] seal(byte[] keyFile, String pwd) throws Exception {
        // Each call builds a new seal file from the key file and the shared image.
        return new SealMaker(keyFile, pwd, image(), "signer", "unit", "seal").createSeal();
    }

    private static byte[] makeRsaPfx(String password) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();

            // RDNs are added as C, O, CN. The tests expect the subject printed as CN=RSA
            // Signer,O=Test,C=CN.
            X500Name name = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.C, "CN")
                    .addRDN(BCStyle.O, "Test")
                    .addRDN(BCStyle.CN, "RSA Signer")
                    .build();
            long now = System.currentTimeMillis();
            // Setting bit 63 on 64 random bits keeps the serial positive and always exactly 64
            // bits long.
            X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name,
                    new BigInteger(64, new SecureRandom()).setBit(63),
                    new Date(now - 24L * 3600 * 1000), new Date(now + 10L * 365 * 24 * 3600 * 1000),
                    name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA")
                            .setProvider(new BouncyCastleProvider()).build(keyPair.getPrivate()));
            Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading with nulls creates an empty store, which is required before setKeyEntry.
            keyStore.load(null, null);
            // The key entry and the store share one password, the one the seal code is given.
            keyStore.setKeyEntry("signer", keyPair.getPrivate(), password.toCharArray(), new Certificate[] { cert });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            keyStore.store(out, password.toCharArray());
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the RSA test key", e);
        }
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            // Paths are relative, so running from any directory other than the project root fails
            // here.
            throw new IllegalStateException("cannot read " + path + " (run from the project root)", e);
        }
    }
}
