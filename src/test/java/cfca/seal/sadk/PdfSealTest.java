/*
 * End-to-end tests of the sealing flow. A PrePdfSeal carries key, chain, image and algorithm
 * names; a PrePdfSealExtra carries reason, location and field options; DonePdfSeal joins them with
 * a reader, takes a location from coordinates or from a blank signature field, and writes the
 * sealed bytes. Results are fed back as input, so later seals add to earlier ones. assertVerifies
 * checks that the file verifies, that the newest signer matches, and that changing a byte only the
 * newest signature covers makes verification fail. Further cases cover external and deferred
 * signing, removal, revocation and writing queued form fields.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.BaseColor;
import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.Element;
import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.com.itextpdf.text.pdf.ByteBuffer;
import cfca.com.itextpdf.text.pdf.PdfDictionary;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.com.itextpdf.text.pdf.PdfStamperImp;
import cfca.com.itextpdf.text.pdf.TextField;
import cfca.com.itextpdf.text.pdf.parser.PdfTextExtractor;
import cfca.com.itextpdf.text.pdf.security.BouncyCastleDigest;
import cfca.seal.TestKeys;
import cfca.seal.TestPdfs;
import cfca.seal.sadk.formfield.PdfFormFieldAppearance;
import cfca.seal.sadk.security.deferred.ExternalReservedSignatureContainer;
import cfca.seal.sadk.security.deferred.ReservedPdfPKCS7;
import cfca.seal.sadk.security.external.DoneExternalSessionSignature;
import cfca.seal.sadk.security.external.PreExternalSignature;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PdfSealTest {

    static final String PWD = "123456";

    /**
     * An RSA seal with SHA256, loaded from the test PFX, which PWD opens.
     */
    static PrePdfSeal rsaSeal() throws Exception {
        return new PrePdfSeal(TestKeys.rsaPfx(PWD), PWD, TestKeys.image(), 1f, "RSA", "SHA256");
    }

    static PrePdfSeal sm2Seal() throws Exception {
        return new PrePdfSeal(TestKeys.sm2File(), TestKeys.SM2_PASSWORD, TestKeys.image(), 1f, "SM2", "SM3");
    }

    /**
     * Every test builds its DonePdfSeal through this helper: reader, then seal, then extra; the
     * caller sets a location before creating the seal.
     */
    static DonePdfSeal done(PrePdfSeal seal, byte[] pdf, PrePdfSealExtra extra) throws Exception {
        DonePdfSeal done = new DonePdfSeal();
        done.initPdfReader(new PrePdfReader(pdf));
        done.initPdfSeal(seal);
        done.initPdfSealExtra(extra);
        return done;
    }

    static byte[] sealAt(PrePdfSeal seal, byte[] pdf, int page, int x, int y) throws Exception {
        DonePdfSeal done = done(seal, pdf, new PrePdfSealExtra("reason", "beijing"));
        done.updateLocationInfoByCoordinate(page, x, y);
        return done.createPdfSeal(0);
    }

    /** Asserts the sealed PDF verifies with the newest signer named, and fails once a byte that only it covers changes. */
    static PdfSealVerifier assertVerifies(byte[] sealed, String signer) throws Exception {
        PdfSealVerifier verifier = new PdfSealVerifier(sealed);
        assertTrue(verifier.isPKCS7Valid());
        List<String> names = verifier.getSigNames();
        // The last entry of getSigNames is looked up in the certificate map, and its subject must
        // contain the expected signer text.
        assertTrue(verifier.getSigNameCertMap().get(names.get(names.size() - 1)).getSubject().contains(signer));
        byte[] tampered = sealed.clone();
        // The last "/M(D:" is the signing-time entry written most recently. "/M(D:" is five bytes,
        // so +5 points at the first character after "D:", which is overwritten with '1'. That byte
        // lies only in the newest signature's covered range, so verification must now fail.
        tampered[lastIndexOf(tampered, "/M(D:".getBytes("ISO-8859-1")) + 5] = '1';
        assertFalse(new PdfSealVerifier(tampered).isPKCS7Valid());
        return verifier;
    }

    static int lastIndexOf(byte[] data, byte[] what) {
        // Scans backwards from the last position where a match still fits, so the first hit is the
        // last occurrence; the labelled continue moves to the next i on the first mismatching
        // byte. Example: data "abab", what "ab": i starts at 2, matches and returns 2.
        outer:
        for (int i = data.length - what.length; i >= 0; i--) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        // Reached only when no position matches; the test then fails instead of writing at index
        // -1 + offset.
        throw new AssertionError("not found");
    }

    static AcroFields.FieldPosition position(byte[] sealed, String name) throws Exception {
        return new PdfReader(sealed).getAcroFields().getFieldPositions(name).get(0);
    }

    @Test
    public void sealsAtCoordinatesWithRsaAndSm2() throws Exception {
        byte[] pdf = TestPdfs.pdf("page one", "page two");
        byte[] rsa = sealAt(rsaSeal(), pdf, 2, 100, 200);
        PdfSealVerifier verifier = assertVerifies(rsa, "RSA Signer");
        String name = verifier.getSigNames().get(0);
        AcroFields.FieldPosition pos = verifier.getSignaturePositionMap().get(name).get(0);
        assertEquals(2, pos.page);
        // Left and bottom sit 2 below the given x and y, and the width is given as 120 + 4,
        // consistent with 2 added on each side.
        assertEquals(98, pos.position.getLeft(), 0.01);
        assertEquals(198, pos.position.getBottom(), 0.01);
        assertEquals(120 + 4, pos.position.getWidth(), 0.01);

        // Sealing rsa's output adds a second seal, so the verifier must now list two names, with
        // the SM2 signer newest.
        byte[] sm2 = sealAt(sm2Seal(), rsa, 1, 300, 400);
        verifier = assertVerifies(sm2, "SM2 Signer");
        assertEquals(2, verifier.getSigNames().size());
        PdfReader reader = new PdfReader(sm2);
        String sm2Name = reader.getAcroFields().getSignatureNames().get(1);
        // The second signature's SubFilter must be the SM2 detached PKCS#7 name.
        assertEquals(PdfName.CFCA_SM2_PKCS7_DETACHED, reader.getAcroFields().getSignatureDictionary(sm2Name).getAsName(PdfName.SUBFILTER));
    }

    @Test
    public void sealsFromSealFileAndFromKeyAndChainWithOpacityAndInvisibility() throws Exception {
        byte[] pdf = TestPdfs.pdf("page one");
        PrePdfSeal fromSealFile = new PrePdfSeal(TestKeys.seal(TestKeys.rsaPfx(PWD), PWD), PWD, 1f, "RSA", "SHA1");
        PrePdfSealExtra extra = new PrePdfSealExtra("reason", "beijing", "opaque", true);
        PrePdfSealExtra.SignatureOpacity opacity = new PrePdfSealExtra.SignatureOpacity();
        opacity.setFillOpacity(0.5f);
        extra.setSignatureOpacity(opacity);
        DonePdfSeal done = done(fromSealFile, pdf, extra);
        done.updateLocationInfoByCoordinate(1, 50, 60);
        byte[] sealed = done.createPdfSeal(0);
        assertVerifies(sealed, "RSA Signer");
        // The 0.5 fill opacity must appear in the output as a /ca entry, the fill-alpha key of a
        // graphics state.
        assertTrue(new String(sealed, "ISO-8859-1").contains("/ca 0.5"));

        PrePdfSeal sm2 = sm2Seal();
        PrePdfSeal fromKey = new PrePdfSeal(sm2.getPrivateKey(), sm2.getCertificateChain(), TestKeys.image(), 0.5f, "SM2", "SM3");
        extra = new PrePdfSealExtra("reason", "beijing", "hidden", true);
        opacity = new PrePdfSealExtra.SignatureOpacity();
        // An invisible seal gets a zero-width field rectangle, while the earlier "opaque" seal
        // keeps its 124-wide box.
        opacity.setVisible(false);
        extra.setSignatureOpacity(opacity);
        done = done(fromKey, sealed, extra);
        done.updateLocationInfoByCoordinate(1, 50, 60);
        sealed = done.createPdfSeal(0);
        assertVerifies(sealed, "SM2 Signer");
        assertEquals(0, position(sealed, "hidden").position.getWidth(), 0.01);
        assertEquals(120 + 4, position(sealed, "opaque").position.getWidth(), 0.01);
    }

    @Test
    public void sealsIntoBlankSignatureFields() throws Exception {
        byte[] pdf = TestPdfs.pdf("page one", "page two");
        pdf = DonePdfSeal.createBlankSignature(new PdfReader(pdf), 1, new Rectangle(100, 100, 200, 200), "first");
        pdf = DonePdfSeal.createBlankSignature(new PdfReader(pdf), 2, new Rectangle(300, 300, 400, 400), "second", true);
        List<String> blank = new PdfReader(pdf).getAcroFields().getBlankSignatureNames();
        assertEquals(2, blank.size());
        assertTrue(blank.contains("second"));
        // Blank signature fields are not signatures yet, so the signature name list stays empty.
        assertTrue(new PdfReader(pdf).getAcroFields().getSignatureNames().isEmpty());

        DonePdfSeal done = done(rsaSeal(), pdf, new PrePdfSealExtra("reason", "beijing"));
        // After sealing into "second", exactly one blank field is left.
        done.updateLocationInfoByBlankSignature("second", true);
        byte[] sealed = done.createPdfSeal(0);
        assertVerifies(sealed, "RSA Signer");
        assertEquals(2, position(sealed, "second").page);
        assertEquals(1, new PdfReader(sealed).getAcroFields().getBlankSignatureNames().size());

        done = done(sm2Seal(), sealed, new PrePdfSealExtra("reason", "beijing"));
        // "fir" is only a prefix of "first", yet after this seal no blank field remains, so the
        // lookup matched it.
        done.updateLocationInfoByBlankSignature("fir");
        sealed = done.createPdfSeal(0);
        assertVerifies(sealed, "SM2 Signer");
        assertTrue(new PdfReader(sealed).getAcroFields().getBlankSignatureNames().isEmpty());

        done = done(rsaSeal(), sealed, new PrePdfSealExtra("reason", "beijing"));
        try {
            // With no blank field left, the no-argument form throws DocumentException.
            done.updateLocationInfoByBlankSignature();
            fail("no blank field left");
        } catch (DocumentException expected) {
        }

        // a field's location and a coordinate location at the same place are two, in either order
        Rectangle box = new Rectangle(100, 100, 200, 200);
        SignatureLandscape named = new SignatureLandscape(1, box, 0, 0, "first");
        SignatureLandscape unnamed = new SignatureLandscape(1, box, 0, 0, null);
        // Both insertion orders are tried, so a named and an unnamed landscape with the same page
        // and box are counted as two whichever is added first.
        for (SignatureLandscape[] order : new SignatureLandscape[][] {{named, unnamed}, {unnamed, named}}) {
            LocationInfo locations = new LocationInfo();
            locations.addSignature(order[0]);
            locations.addSignature(order[1]);
            assertEquals(2, locations.getCntSeal());
        }
    }

    /** A caller's own external signer: RSA over the covered bytes. */
    static class CallerSignature extends PreExternalSignature {
        CallerSignature(PrivateKey key, Certificate[] chain) {
            super(key, chain, "RSA", "SHA256", null);
        }

        /**
         * Signs the given bytes with SHA256withRSA using privateKey from PreExternalSignature and
         * returns the raw signature value, which EXTERNAL_RSA_PKCS1 expects.
         */
        public byte[] sign(byte[] message) throws GeneralSecurityException {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(privateKey);
            sig.update(message);
            return sig.sign();
        }
    }

    @Test
    public void sealsWithExternalSigners() throws Exception {
        byte[] pdf = TestPdfs.pdf("page one");
        PrePdfSeal rsa = rsaSeal();
        DoneExternalSessionSignature rsaSigner = new DoneExternalSessionSignature(rsa.getPrivateKey(), rsa.getCertificateChain(), "RSA", "SHA256", null);
        // Here the filter and SubFilter names are given explicitly; the next case passes null for
        // both.
        PrePdfSeal external = new PrePdfSeal(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED, new BouncyCastleDigest(), rsaSigner,
                TestKeys.image(), 1f, "RSA", "SHA256", ReservedPdfPKCS7.Type.SOURCE_CONTENTS_ENCODED | ReservedPdfPKCS7.Type.EXTERNAL_RSA_PKCS1);
        DonePdfSeal done = done(external, pdf, new PrePdfSealExtra("reason", "beijing"));
        done.updateLocationInfoByCoordinate(1, 50, 60);
        byte[] sealed = done.createPdfSeal(0);
        assertVerifies(sealed, "RSA Signer");

        external = new PrePdfSeal(null, null, new BouncyCastleDigest(), new CallerSignature(rsa.getPrivateKey(), rsa.getCertificateChain()),
                TestKeys.image(), 1f, "RSA", "SHA256", ReservedPdfPKCS7.Type.SOURCE_CONTENTS_FULL | ReservedPdfPKCS7.Type.EXTERNAL_RSA_PKCS1);
        done = done(external, sealed, new PrePdfSealExtra("reason", "beijing"));
        done.updateLocationInfoByCoordinate(1, 150, 60);
        sealed = done.createPdfSeal(0);
        assertVerifies(sealed, "RSA Signer");

        // Type 0, and an extra with field name "base64" and two true flags; the assertion shows
        // this produces the RSA_BASE64_SHA1 SubFilter.
        external = new PrePdfSeal(null, null, new BouncyCastleDigest(), rsaSigner, TestKeys.image(), 1f, "RSA", "SHA1", 0);
        done = done(external, sealed, new PrePdfSealExtra("reason", "beijing", "base64", true, true));
        done.updateLocationInfoByCoordinate(1, 250, 60);
        sealed = done.createPdfSeal(0);
        assertVerifies(sealed, "RSA Signer");
        PdfDictionary dic = new PdfReader(sealed).getAcroFields().getSignatureDictionary("base64");
        assertEquals(PdfName.RSA_BASE64_SHA1, dic.getAsName(PdfName.SUBFILTER));

        PrePdfSeal sm2 = sm2Seal();
        DoneExternalSessionSignature sm2Signer = new DoneExternalSessionSignature(sm2.getPrivateKey(), sm2.getCertificateChain(), "SM2", "SM3", null);
        external = new PrePdfSeal(null, null, new BouncyCastleDigest(), sm2Signer, TestKeys.image(), 1f, "SM2", "SM3",
                ReservedPdfPKCS7.Type.SOURCE_CONTENTS_FULL | ReservedPdfPKCS7.Type.EXTERNAL_SM2_PKCS1);
        done = done(external, sealed, new PrePdfSealExtra("reason", "beijing"));
        done.updateLocationInfoByCoordinate(1, 350, 60);
        sealed = done.createPdfSeal(0);
        PdfSealVerifier verifier = assertVerifies(sealed, "SM2 Signer");
        // Each createPdfSeal call here starts from the previous result, so four signatures
        // accumulate.
        assertEquals(4, verifier.getSigNames().size());
    }

    /**
     * Asks for the "BC" provider by name, so Bouncy Castle must be registered with the JCA or
     * getInstance throws.
     */
    static byte[] signOutside(byte[] data, String algorithm, PrivateKey key) throws Exception {
        Signature sig = Signature.getInstance(algorithm, "BC");
        sig.initSign(key);
        sig.update(data);
        return sig.sign();
    }

    /**
     * Only type is set; the assertions below use signatureAttr and fieldName after
     * createReservedPdfSeal runs.
     */
    static ReservedPdfPKCS7 reserved(int type) {
        ReservedPdfPKCS7 reserved = new ReservedPdfPKCS7();
        reserved.type = type;
        return reserved;
    }

    @Test
    public void reservesThenMergesSignaturesMadeOutside() throws Exception {
        byte[] pdf = TestPdfs.pdf("page one");
        PrePdfSeal rsa = rsaSeal();
        PrePdfSeal sm2 = sm2Seal();
        // Each row: base seal, digest name, reservation type, JCA algorithm for signing outside,
        // and the expected subject text.
        Object[][] cases = {
            {rsa, "SHA256", ReservedPdfPKCS7.Type.EXTERNAL_RSA_PKCS1, "SHA256withRSA", "RSA Signer"},
            {rsa, "SHA1", ReservedPdfPKCS7.Type.EXTERNAL_SHA1_BASE64_RSA_PKCS1, "SHA1withRSA", "RSA Signer"},
            {sm2, "SM3", ReservedPdfPKCS7.Type.EXTERNAL_SM2_PKCS1, "SM3withSM2", "SM2 Signer"},
        };
        int x = 50;
        // pdf is reassigned on every pass, so the seals pile up; x += 100 places them at 150, 250
        // and 350 so the boxes do not overlap.
        for (Object[] c : cases) {
            PrePdfSeal seal = (PrePdfSeal) c[0];
            PrePdfSeal deferred = new PrePdfSeal(seal.getPrivateKey(), seal.getCertificateChain(), TestKeys.image(), 0.5f,
                    seal.getEncryptionAlgorithm(), (String) c[1], (Integer) c[2]);
            DonePdfSeal done = done(deferred, pdf, new PrePdfSealExtra("reason", "beijing"));
            done.updateLocationInfoByCoordinate(1, x += 100, 60);
            ReservedPdfPKCS7 reserved = reserved((Integer) c[2]);
            // Two phases: the reserved PDF is written first and reserved.signatureAttr is filled.
            // Those bytes are signed outside through the JCA, the result is stored in
            // signaturePKCS1, and merging puts it into the reserved space.
            byte[] reservedPdf = done.createReservedPdfSeal(0, reserved);
            reserved.signaturePKCS1 = signOutside(reserved.signatureAttr, (String) c[3], seal.getPrivateKey());
            pdf = done.mergeReservedPdfSeal(new PdfReader(reservedPdf), reserved);
            assertVerifies(pdf, (String) c[4]);
        }

        // The second form takes a finished container.
        PrePdfSeal deferred = new PrePdfSeal(rsa.getPrivateKey(), rsa.getCertificateChain(), null, 1f, "RSA", "SHA256", ReservedPdfPKCS7.Type.EXTERNAL_RSA_PKCS1);
        DonePdfSeal done = done(deferred, pdf, new PrePdfSealExtra("reason", "beijing"));
        done.updateLocationInfoByCoordinate(1, 50, 500);
        ReservedPdfPKCS7 reserved = reserved(ReservedPdfPKCS7.Type.EXTERNAL_RSA_PKCS1);
        byte[] reservedPdf = done.createReservedPdfSeal(0, reserved);
        reserved.signaturePKCS1 = signOutside(reserved.signatureAttr, "SHA256withRSA", rsa.getPrivateKey());
        // The container is built from reserved with a blank signer that has no key or chain, and
        // sign(null) is given no data, so its content comes from the values already stored in
        // reserved.
        byte[] container = new ExternalReservedSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED,
                new BouncyCastleDigest(), new cfca.seal.sadk.security.external.ExternalBlankPrivateSignature(null, null, "RSA", "SHA256", null), reserved).sign(null);
        pdf = done.mergeReservedPdfSeal(new PdfReader(reservedPdf), reserved.fieldName, container);
        PdfSealVerifier verifier = assertVerifies(pdf, "RSA Signer");
        // Three seals from the loop plus this one.
        assertEquals(4, verifier.getSigNames().size());
        // with no image the text box stands at the coordinate
        assertEquals(48, position(pdf, reserved.fieldName).position.getLeft(), 0.01);
        assertEquals(498, position(pdf, reserved.fieldName).position.getBottom(), 0.01);
    }

    @Test
    public void verifiesWithMapsAndRemovesTheLastSeal() throws Exception {
        byte[] sealed = sealAt(rsaSeal(), TestPdfs.pdf("page one"), 1, 50, 60);
        byte[] twice = sealAt(sm2Seal(), sealed, 1, 250, 60);

        DonePdfSeal done = new DonePdfSeal();
        // A DonePdfSeal with no reader verifies bytes directly; the three maps are read after that
        // call.
        assertTrue(done.verifyPKCS7(twice));
        assertEquals(2, done.getSigNameCertMap().size());
        assertEquals(2, done.getSigNames("DefaultFieldName").size());
        assertEquals(2, done.getSigNamePKCS7Map().size());

        PdfSealVerifier verifier = new PdfSealVerifier(new PdfReader(twice));
        assertTrue(verifier.isPKCS7Valid());
        String last = verifier.getSigNames().get(1);
        long[] covered = verifier.getCoveredByteRangeMap().get(last).asLongArray();
        // covered[2] + covered[3] is the end of the second covered range; it equals the file
        // length, so the newest signature covers through the last byte.
        assertEquals(twice.length, covered[2] + covered[3]);
        long[] uncovered = verifier.getUncoveredByteRange().asLongArray();
        // The uncovered range starts at the file length with length 0: nothing follows the newest
        // signature.
        assertEquals(twice.length, uncovered[0]);
        assertEquals(0, uncovered[1]);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Removing the last seal leaves a file that still verifies, with only the RSA signer.
        assertTrue(DonePdfSeal.removeLastPdfSeal(new ByteArrayInputStream(twice), bos));
        byte[] once = bos.toByteArray();
        verifier = assertVerifies(once, "RSA Signer");
        assertEquals(1, verifier.getSigNames().size());

        bos = new ByteArrayOutputStream();
        assertTrue(new PdfSealRevoker(new PdfReader(once), bos).revoke());
        byte[] unsigned = bos.toByteArray();
        assertTrue(new PdfReader(unsigned).getAcroFields().getSignatureNames().isEmpty());
        // Once the only seal is revoked there are no signatures, and validity is false.
        assertFalse(new PdfSealVerifier(unsigned).isPKCS7Valid());

        // reused on an unsigned PDF, a verifier no longer vouches for the earlier one
        assertFalse(verifier.verifyPKCS7(unsigned));
        assertFalse(verifier.isPKCS7Valid());
        assertTrue(verifier.verifyPKCS7(once));
        assertFalse(verifier.verifyPKCS7(new PdfReader(unsigned)));
        try {
            verifier.getSigNames();
            fail("the unsigned PDF has no verified names");
        } catch (DocumentException expected) {
        }

        // a file that ends at its last %%EOF, with no line end, loses only its last seal
        bos = new ByteArrayOutputStream();
        // Dropping the final byte leaves the file ending right at %%EOF; revoking still removes
        // only the newest seal, leaving one.
        assertTrue(new PdfSealRevoker(new PdfReader(Arrays.copyOf(twice, twice.length - 1)), bos).revoke());
        assertEquals(1, new PdfReader(bos.toByteArray()).getAcroFields().getSignatureNames().size());
    }

    @Test
    public void writesQueuedFormFieldsAndText() throws Exception {
        PdfReader reader = new PdfReader(TestPdfs.pdf("page one", "page two"));
        ByteBuffer buffer = new ByteBuffer();
        // Append mode with '\0' as the version char, writing into a ByteBuffer that the appearance
        // also uses.
        PdfStamper stamper = new PdfStamper(reader, buffer, '\0', true);
        PdfFormFieldAppearance appearance = new PdfFormFieldAppearance((PdfStamperImp) stamper.getWriter());
        appearance.setStamper(stamper);
        appearance.setFFout(buffer);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Fields and text are queued against the buffer, and the finished document goes to bos.
        appearance.setOriginalout(bos);
        TextField field = new TextField(stamper.getWriter(), new Rectangle(100, 100, 300, 130), "amount");
        field.setText("1000");
        // A text field holding "1000" on page 2, which the written file must report with the same
        // value and page.
        appearance.addFormField(2, field.getTextField());
        // enough fields for the buffer to grow past what it holds
        for (int i = 0; i < 100; i++) {
            // A hundred 10×1 fields at heights 10 to 109 on page 1 are added.
            appearance.addFormField(1, new TextField(stamper.getWriter(), new Rectangle(10, 10 + i, 20, 11 + i), "f" + i).getTextField());
        }
        // Static text at 100,700 on page 1, expected later in that page's extracted text.
        appearance.addStaticText(1, 100, 700, Element.ALIGN_LEFT, "Approved", BaseFont.createFont(), BaseColor.RED, 12);
        // preClose runs before close in both halves of this test.
        appearance.preClose();
        appearance.close();

        // the document ends at its %%EOF, with nothing of the buffer's spare room after it
        assertTrue(new String(bos.toByteArray(), "ISO-8859-1").endsWith("%%EOF\n"));
        PdfReader written = new PdfReader(bos.toByteArray());
        assertEquals("1000", written.getAcroFields().getField("amount"));
        assertEquals(2, written.getAcroFields().getFieldPositions("amount").get(0).page);
        assertTrue(PdfTextExtractor.getTextFromPage(written, 1).contains("Approved"));

        // a write that fails reaches the caller
        buffer = new ByteBuffer();
        stamper = new PdfStamper(new PdfReader(TestPdfs.pdf("page one")), buffer, '\0', true);
        appearance = new PdfFormFieldAppearance((PdfStamperImp) stamper.getWriter());
        appearance.setStamper(stamper);
        appearance.setFFout(buffer);
        // Every write throws, so close must pass the IOException on to the caller.
        appearance.setOriginalout(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        appearance.preClose();
        try {
            appearance.close();
            fail("the failed write was not reported");
        } catch (IOException expected) {
        }
    }
}
