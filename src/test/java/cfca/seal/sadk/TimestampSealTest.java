/*
 * Seals PDFs with a timestamp from a LocalTSAServer on loopback and checks four things: the token,
 * the fallback when the TSA cannot be reached, the read timeout taken from TSASettings, and the
 * reserved flow in which signing happens outside. prepared builds a DonePdfSeal and lastPkcs7
 * pulls out the last signature's PKCS#7. assertStamped chains signature verification, the imprint
 * check and a check of the token's signature against the TSA certificate. Tests open their TSA in
 * try-with-resources, so the server is closed even when an assertion fails.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.security.PdfPKCS7;
import cfca.com.itextpdf.text.pdf.security.TSAClientBouncyCastle;
import cfca.seal.TestKeys;
import cfca.seal.TestPdfs;
import cfca.seal.sadk.security.deferred.ReservedPdfPKCS7;
import cfca.seal.tsa.LocalTSAServer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.List;

import static cfca.seal.sadk.PdfSealTest.PWD;
import static cfca.seal.sadk.PdfSealTest.assertVerifies;
import static cfca.seal.sadk.PdfSealTest.rsaSeal;
import static cfca.seal.sadk.PdfSealTest.sm2Seal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Sealing with a timestamp from a local TSA. */
public class TimestampSealTest {

    /** A DonePdfSeal for one seal on page 1, with the given TSA settings (may be null). */
    static DonePdfSeal prepared(PrePdfSeal seal, byte[] pdf, PrePdfSealExtra.TSASettings settings) throws Exception {
        // Reason and location are fixed strings, and a null settings object is passed on as is;
        // the sealing test shows that a token is still fetched when only a URL is given.
        PrePdfSealExtra extra = new PrePdfSealExtra("reason", "beijing");
        extra.setTSASettings(settings);
        DonePdfSeal done = PdfSealTest.done(seal, pdf, extra);
        done.updateLocationInfoByCoordinate(1, 100, 200);
        return done;
    }

    /** The PKCS#7 of the last signature. */
    static PdfPKCS7 lastPkcs7(byte[] sealed) throws Exception {
        AcroFields fields = new PdfReader(sealed).getAcroFields();
        List<String> names = fields.getSignatureNames();
        // The last name in getSignatureNames is the one checked, so on a PDF sealed twice this
        // picks the second seal; verifySignature returns its parsed PKCS#7.
        return fields.verifySignature(names.get(names.size() - 1));
    }

    /** The PDF verifies and its last signature holds a token of this TSA over its signature. */
    static TimeStampToken assertStamped(byte[] sealed, String signer, LocalTSAServer tsa) throws Exception {
        assertVerifies(sealed, signer);
        PdfPKCS7 p7 = lastPkcs7(sealed);
        TimeStampToken token = p7.getTimeStampToken();
        assertNotNull(token);
        // The imprint must match the signature the token is attached to, and the next line
        // requires the token to be signed with this TSA's certificate, so a token from any other
        // authority fails.
        assertTrue(p7.verifyTimestampImprint());
        assertTrue(token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate())));
        return token;
    }

    /** A URL on a local port where nothing listens. */
    static String closedUrl() throws IOException {
        // Port 0 lets the OS pick a free loopback port, and closing the socket at once leaves that
        // port with no listener, so connecting to the URL is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return "http://127.0.0.1:" + port + "/";
    }

    static void assertTimestampFailed(DonePdfSeal done, String url) throws Exception {
        try {
            // Credentials are null; only an IOException with this exact message passes, and any
            // other exception type propagates and fails the test.
            done.createPdfSeal(url, null, null, 0);
            fail("sealed without the required timestamp");
        } catch (IOException e) {
            assertEquals("get timestamp failed!", e.getMessage());
        }
    }

    @Test
    public void sealsWithTokenFromLocalTsa() throws Exception {
        byte[] pdf = TestPdfs.pdf("page one");
        try (LocalTSAServer tsa = new LocalTSAServer().start()) {
            byte[] rsa = prepared(rsaSeal(), pdf, null).createPdfSeal(tsa.getURL(), null, null, 0);
            assertStamped(rsa, "RSA Signer", tsa);

            // Six-argument form: SM2 seal over the RSA one, token imprint in SM3
            byte[] sm2 = prepared(sm2Seal(), rsa, new PrePdfSealExtra.TSASettings())
                    .createPdfSeal(tsa.getURL(), "user", "secret", 4096, "SM3", 0);
            TimeStampToken token = assertStamped(sm2, "SM2 Signer", tsa);
            // The SM3 digest named in the six-argument form shows up as the imprint algorithm OID
            // in the token.
            assertEquals("1.2.156.10197.1.401", token.getTimeStampInfo().getMessageImprintAlgOID().getId());
            // The RSA-only bytes, already used as input to the SM2 sealing, still hold a token
            // whose imprint verifies.
            assertTrue(lastPkcs7(rsa).verifyTimestampImprint());
        }
    }

    @Test
    public void unreachableTsaFallsBackOrFailsAsSwitchoverSays() throws Exception {
        byte[] pdf = TestPdfs.pdf("page one");
        String closed = closedUrl();

        // switchover true (the default): sealed without a token
        PrePdfSealExtra.TSASettings settings = new PrePdfSealExtra.TSASettings();
        assertTrue(settings.switchover());
        // Under switchover the unreachable TSA does not stop sealing: the signature verifies and
        // simply carries no token.
        byte[] sealed = prepared(rsaSeal(), pdf, settings).createPdfSeal(closed, null, null, 0);
        assertVerifies(sealed, "RSA Signer");
        assertNull(lastPkcs7(sealed).getTimeStampToken());

        // switchover false: both forms fail
        settings.switchover(false);
        // The settings object is shared, so turning switchover off before each prepared call makes
        // both the four-argument and six-argument forms require the token.
        assertTimestampFailed(prepared(rsaSeal(), pdf, settings), closed);
        try {
            prepared(rsaSeal(), pdf, settings).createPdfSeal(closed, null, null, 4096, "SHA256", 0);
            fail("sealed without the required timestamp");
        } catch (IOException e) {
            assertEquals("get timestamp failed!", e.getMessage());
        }

        // The probes answer to match
        TSAClientBouncyCastle dead = new TSAClientBouncyCastle(closed);
        // The two probes report an unreachable TSA differently: verifyTSAClient returns false,
        // while testTSA throws IOException.
        assertFalse(DonePdfSeal.verifyTSAClient(dead));
        try {
            DonePdfSeal.testTSA(dead);
            fail("a closed port gave a token");
        } catch (IOException expected) {
        }
        try (LocalTSAServer tsa = new LocalTSAServer().start()) {
            TSAClientBouncyCastle live = new TSAClientBouncyCastle(tsa.getURL());
            assertTrue(DonePdfSeal.verifyTSAClient(live));
            // testTSA returns raw token bytes, parsed here as CMS signed data; the imprint equals
            // SHA-256 of the ASCII word probe, so the probe stamps that fixed digest.
            TimeStampToken token = new TimeStampToken(new CMSSignedData(DonePdfSeal.testTSA(live)));
            byte[] probe = MessageDigest.getInstance("SHA-256").digest("probe".getBytes("US-ASCII"));
            assertArrayEquals(probe, token.getTimeStampInfo().getMessageImprintDigest());
        }
    }

    @Test(timeout = 20000)
    public void readTimeoutOfSettingsReachesClient() throws Exception {
        byte[] pdf = TestPdfs.pdf("page one");
        // Accepts connections (backlog) but never answers
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            PrePdfSealExtra.TSASettings settings = new PrePdfSealExtra.TSASettings();
            settings.setReadTimeout(300);
            settings.switchover(false);
            long start = System.nanoTime();
            assertTimestampFailed(prepared(rsaSeal(), pdf, settings), url);
            long millis = (System.nanoTime() - start) / 1000000;
            // The 2500 ms bound, well above the 300 ms read timeout, leaves room for the sealing
            // work, and the 20-second test timeout catches a client that waits with no timeout at
            // all.
            assertTrue("took " + millis + " ms", millis < 2500);
        }
    }

    @Test
    public void reservedSealWithTsaMergesWithToken() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(TestKeys.rsaPfx(PWD)), PWD.toCharArray());
        String alias = store.aliases().nextElement();
        PrivateKey key = (PrivateKey) store.getKey(alias, PWD.toCharArray());
        Certificate[] chain = store.getCertificateChain(alias);
        PrePdfSeal seal = new PrePdfSeal(key, chain, TestKeys.image(), 1f, "RSA", "SHA256",
                ReservedPdfPKCS7.Type.EXTERNAL_RSA_PKCS1);
        try (LocalTSAServer tsa = new LocalTSAServer().start()) {
            ReservedPdfPKCS7 reservedPkcs7 = new ReservedPdfPKCS7();
            // The reserved PKCS#7 gets the same external RSA PKCS#1 type as the PrePdfSeal.
            reservedPkcs7.type = ReservedPdfPKCS7.Type.EXTERNAL_RSA_PKCS1;
            DonePdfSeal done = prepared(seal, TestPdfs.pdf("page one"), null);
            byte[] reserved = done.createReservedPdfSeal(tsa.getURL(), null, null, 0, reservedPkcs7);
            // createReservedPdfSeal records the TSA URL in the reserved object for the later
            // merge.
            assertEquals(tsa.getURL(), reservedPkcs7.tsaUrl);

            // Sign the attributes outside, then merge
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(reservedPkcs7.signatureAttr);
            // The token's imprint covers this signature, which exists only from here on, so the
            // token in the merged PDF can only come from the merge step; that is why the merge
            // stays inside the try block while the TSA is running.
            reservedPkcs7.signaturePKCS1 = signer.sign();
            byte[] merged = done.mergeReservedPdfSeal(new PdfReader(reserved), reservedPkcs7);
            assertStamped(merged, "RSA Signer", tsa);
        }
    }
}
