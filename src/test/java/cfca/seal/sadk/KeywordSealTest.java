/*
 * Tests keyword sealing from end to end. PdfKeywordLocationImpl finds each hit of a keyword as a
 * rectangle in page space, and DonePdfSeal puts the seal there under the alignment flags set on
 * PrePdfSealExtra. The signed PDF is then read back through AcroFields. Expected rectangles come
 * from the keyword box plus a 120 pt image and a 2 pt margin on each side, so a centred seal spans
 * the centre ±62. Offsets, alignment flags, turned pages, repeated hits in one text chunk, missing
 * keywords and a text-only seal are covered.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.Document;
import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.Font;
import cfca.com.itextpdf.text.Paragraph;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.com.itextpdf.text.pdf.PdfArray;
import cfca.com.itextpdf.text.pdf.PdfContentByte;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfWriter;
import cfca.com.itextpdf.text.pdf.parser.ImageRenderInfo;
import cfca.com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import cfca.com.itextpdf.text.pdf.parser.RenderListener;
import cfca.com.itextpdf.text.pdf.parser.TextRenderInfo;
import cfca.com.itextpdf.text.pdf.parser.Vector;
import cfca.seal.TestKeys;
import cfca.seal.TestPdfs;
import cfca.seal.sadk.keyword.PdfKeywordLocationImpl;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static cfca.seal.sadk.keyword.OffsetKeywordStyle.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class KeywordSealTest {

    static final String KW = "甲方";
    /**
     * INSIDE in both directions and centred: the seal is centred on the keyword, as the first test
     * checks.
     */
    static final int DEFAULT = INSIDE | HORIZONTAL | VERTICAL | ALIGNMENT_CENTER;

    static List<SignatureLandscape> hits(byte[] pdf) throws Exception {
        // Each hit's rectDocument is the keyword's box in page space, used below to derive the
        // expected seal rectangles.
        return new PdfKeywordLocationImpl(new PdfReader(pdf), KW).getKeywordLocation().getLocSignatureLandscapeInfoList();
    }

    /** Seal positions of a signed PDF, in signing order. */
    static List<AcroFields.FieldPosition> seals(byte[] sealed) throws Exception {
        AcroFields fields = new PdfReader(sealed).getAcroFields();
        List<AcroFields.FieldPosition> list = new ArrayList<AcroFields.FieldPosition>();
        for (String name : fields.getSignatureNames()) {
            // Only the first widget of each signature field is read.
            list.add(fields.getFieldPositions(name).get(0));
        }
        return list;
    }

    static DonePdfSeal keywordSeal(byte[] pdf, int alignment) throws Exception {
        PrePdfSealExtra extra = new PrePdfSealExtra("reason", "beijing");
        // Set on the extra before done() gets it and before the keyword lookup, so every later
        // step sees this alignment.
        extra.setAlignmentSettings(alignment);
        DonePdfSeal done = PdfSealTest.done(PdfSealTest.rsaSeal(), pdf, extra);
        done.updateLocationInfoByKeyword(KW);
        return done;
    }

    static Rectangle sealed(DonePdfSeal done) throws Exception {
        // Only the first seal is returned, so callers use PDFs with a single hit.
        return seals(done.createPdfSeal(0)).get(0).position;
    }

    static void assertRect(float l, float b, float r, float t, Rectangle actual) {
        // The message carries all four actual edges, so a failure shows the whole rectangle.
        String msg = actual.getLeft() + "," + actual.getBottom() + "," + actual.getRight() + "," + actual.getTop();
        assertEquals(msg, l, actual.getLeft(), 0.01);
        assertEquals(msg, b, actual.getBottom(), 0.01);
        assertEquals(msg, r, actual.getRight(), 0.01);
        assertEquals(msg, t, actual.getTop(), 0.01);
    }

    static void assertMoved(Rectangle from, float dx, float dy, Rectangle actual) {
        // Shifts all four edges of from by dx and dy before comparing.
        assertRect(from.getLeft() + dx, from.getBottom() + dy, from.getRight() + dx, from.getTop() + dy, actual);
    }

    @Test
    public void sealsEveryHitAtItsKeyword() throws Exception {
        // One hit per page, so two seals are expected, on pages 1 and 2.
        byte[] pdf = TestPdfs.pdf("合同 甲方 签字", "甲方");
        List<SignatureLandscape> hits = hits(pdf);
        DonePdfSeal done = keywordSeal(pdf, DEFAULT);
        byte[] sealed = done.createPdfSeal(0);
        PdfSealTest.assertVerifies(sealed, "RSA Signer");
        List<AcroFields.FieldPosition> seals = seals(sealed);
        assertEquals(2, seals.size());
        for (int i = 0; i < 2; i++) {
            // default alignment: the 120 pt image centred on the keyword, plus the 2 pt margin
            Rectangle kw = hits.get(i).rectDocument;
            // Worked example: with centre (cx, cy), the expected edges are cx-62 and cx+62, i.e.
            // half the 120 pt image plus the 2 pt margin.
            float cx = (kw.getLeft() + kw.getRight()) / 2, cy = (kw.getBottom() + kw.getTop()) / 2;
            assertEquals(i + 1, seals.get(i).page);
            assertRect(cx - 62, cy - 62, cx + 62, cy + 62, seals.get(i).position);
        }
        // the one-page form seals only that page's hit
        done.updateLocationInfoByKeyword(KW, 2);
        seals = seals(done.createPdfSeal(0));
        assertEquals(1, seals.size());
        assertEquals(2, seals.get(0).page);
    }

    /** One page with one line of 12 pt text, shown as one chunk from (100, 500). */
    static byte[] linePdf(BaseFont font, String line) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, bos);
        document.open();
        PdfContentByte cb = writer.getDirectContent();
        cb.beginText();
        cb.setFontAndSize(font, 12);
        // The text matrix puts the start of the baseline at (100, 500).
        cb.setTextMatrix(100, 500);
        // A single showText makes the whole line one text chunk.
        cb.showText(line);
        cb.endText();
        document.close();
        return bos.toByteArray();
    }

    /** The centre of each hit of the keyword's glyphs, page by page, in unrotated page space: {page, x, y}. */
    static List<float[]> glyphCentres(byte[] pdf, String keyword) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        List<float[]> centres = new ArrayList<float[]>();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            final List<TextRenderInfo> glyphs = new ArrayList<TextRenderInfo>();
            final StringBuilder text = new StringBuilder();
            new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
                public void renderText(TextRenderInfo info) {
                    // Splitting chunks into glyphs keeps text index i tied to glyphs.get(i), which
                    // the subList below relies on.
                    for (TextRenderInfo glyph : info.getCharacterRenderInfos()) {
                        glyphs.add(glyph);
                        text.append(glyph.getText());
                    }
                }

                public void beginTextBlock() {
                }

                public void endTextBlock() {
                }

                public void renderImage(ImageRenderInfo info) {
                }
            });
            // Searching again from at + 1 finds every hit, including overlapping ones.
            for (int at = text.indexOf(keyword); at >= 0; at = text.indexOf(keyword, at + 1)) {
                // Extreme start values make the first corner seen replace them.
                float[] min = {Float.MAX_VALUE, Float.MAX_VALUE}, max = {-Float.MAX_VALUE, -Float.MAX_VALUE};
                for (TextRenderInfo glyph : glyphs.subList(at, at + keyword.length())) {
                    // The four ends of the ascent and descent lines bound each glyph; their
                    // overall box gives the hit's centre.
                    for (Vector v : new Vector[] {glyph.getAscentLine().getStartPoint(), glyph.getAscentLine().getEndPoint(),
                            glyph.getDescentLine().getStartPoint(), glyph.getDescentLine().getEndPoint()}) {
                        for (int k = 0; k < 2; k++) {
                            min[k] = Math.min(min[k], v.get(k));
                            max[k] = Math.max(max[k], v.get(k));
                        }
                    }
                }
                // Stores the page with the box centre; a page number fits a float exactly.
                centres.add(new float[] {page, (min[0] + max[0]) / 2, (min[1] + max[1]) / 2});
            }
        }
        return centres;
    }

    /** Each seal, in signing order, is centred on the next hit of the keyword's glyphs. */
    static void assertCentredOnGlyphs(byte[] pdf, byte[] sealed, String keyword) throws Exception {
        List<float[]> glyphs = glyphCentres(pdf, keyword);
        AcroFields fields = new PdfReader(sealed).getAcroFields();
        List<String> names = fields.getSignatureNames();
        assertEquals(glyphs.size(), names.size());
        for (int i = 0; i < glyphs.size(); i++) {
            AcroFields.Item item = fields.getFieldItem(names.get(i));
            // The widget's raw /Rect is read, so its centre is in unrotated page space, the same
            // space as glyphCentres.
            PdfArray rect = item.getWidget(0).getAsArray(PdfName.RECT);
            // Delta 0: the page must match exactly.
            assertEquals(glyphs.get(i)[0], item.getPage(0), 0);
            // Centres need only agree within 0.1 pt, allowing for float rounding in glyph widths.
            assertEquals(glyphs.get(i)[1], (rect.getAsNumber(0).floatValue() + rect.getAsNumber(2).floatValue()) / 2, 0.1);
            assertEquals(glyphs.get(i)[2], (rect.getAsNumber(1).floatValue() + rect.getAsNumber(3).floatValue()) / 2, 0.1);
        }
    }

    @Test
    public void latinKeywordsAreSealedOnTheirGlyphs() throws Exception {
        // Helvetica's ascent less descent is 925 units, not 1000: glyph widths must still come out
        // right for hits far into the line
        byte[] pdf = linePdf(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false),
                "Signed and delivered as a deed on behalf of the Seller by its director for the Seller");

        // No alignment is set here, so the extra's own default applies.
        DonePdfSeal done = PdfSealTest.done(PdfSealTest.rsaSeal(), pdf, new PrePdfSealExtra("reason", "beijing"));
        // Seller occurs twice in the line, so two seals are expected.
        done.updateLocationInfoByKeyword("Seller");
        byte[] sealed = done.createPdfSeal(0);
        PdfSealTest.assertVerifies(sealed, "RSA Signer");
        assertCentredOnGlyphs(pdf, sealed, "Seller");
    }

    @Test
    public void sealsKeywordsOnTurnedPages() throws Exception {
        // pages turned 0, 270 and 90 degrees, the text upright as viewed
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, bos);
        Font font = new Font(BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false), 12);
        // setPageSize applies to the next page begun, so the first size is set before open and
        // each later one before newPage.
        for (int rotation : new int[] {0, 270, 90}) {
            document.setPageSize(new Rectangle(595, 842, rotation));
            if (rotation == 0) {
                document.open();
            } else {
                document.newPage();
            }
            document.add(new Paragraph("合同 甲方 签字", font));
        }
        document.close();
        byte[] pdf = bos.toByteArray();
        // Confirms that page 2 really carries the 270 degree turn.
        assertEquals(270, new PdfReader(pdf).getPageRotation(2));

        byte[] sealed = keywordSeal(pdf, DEFAULT).createPdfSeal(0);
        PdfSealTest.assertVerifies(sealed, "RSA Signer");
        assertCentredOnGlyphs(pdf, sealed, KW);
    }

    @Test
    public void findsEachHitOfOneTextChunk() throws Exception {
        // Hits of KW start at string indexes 0, 6 and 9, all in one showText chunk.
        String line = "甲方 乙方 甲方 甲方";
        BaseFont font = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
        List<SignatureLandscape> hits = hits(linePdf(font, line));
        assertEquals(3, hits.size());
        int from = 0;
        for (SignatureLandscape hit : hits) {
            int at = line.indexOf(KW, from);
            // Moving past the last hit's start finds the next one.
            from = at + 1;
            // Left edge = 100 + the width of the text before the hit at 12 pt; the first hit
            // starts at 100 exactly.
            assertEquals(100 + font.getWidthPoint(line.substring(0, at), 12), hit.rectDocument.getLeft(), 0.01);
            // Width is that of the two keyword glyphs at 12 pt.
            assertEquals(font.getWidthPoint(KW, 12), hit.rectDocument.getWidth(), 0.01);
        }
    }

    @Test
    public void alignmentFlagsPlaceTheSealAroundTheKeyword() throws Exception {
        byte[] pdf = TestPdfs.pdf("合同 甲方 签字");
        Rectangle kw = hits(pdf).get(0).rectDocument;
        float cx = (kw.getLeft() + kw.getRight()) / 2, cy = (kw.getBottom() + kw.getTop()) / 2;
        // outside, right-middle: right of the keyword, centred on it vertically
        assertRect(kw.getRight() - 2, cy - 62, kw.getRight() + 122, cy + 62,
                sealed(keywordSeal(pdf, OUTSIDE | ALIGNMENT_RIGHT | ALIGNMENT_CENTER)));
        // outside, bottom-left: under the keyword, left edges in line
        assertRect(kw.getLeft() - 2, kw.getBottom() - 122, kw.getLeft() + 122, kw.getBottom() + 2,
                sealed(keywordSeal(pdf, OUTSIDE | ALIGNMENT_BOTTOM)));
        // inside, top-center: top edges in line, centred on the keyword horizontally
        assertRect(cx - 62, kw.getTop() - 122, cx + 62, kw.getTop() + 2,
                sealed(keywordSeal(pdf, INSIDE | ALIGNMENT_TOP | ALIGNMENT_CENTER)));
        // inside, bottom-center and bottom-left: bottom edges in line
        assertRect(cx - 62, kw.getBottom() - 2, cx + 62, kw.getBottom() + 122,
                sealed(keywordSeal(pdf, INSIDE | ALIGNMENT_BOTTOM | ALIGNMENT_CENTER)));
        // Without ALIGNMENT_CENTER, the seal's left edge lines up with the keyword's instead of
        // being centred.
        assertRect(kw.getLeft() - 2, kw.getBottom() - 2, kw.getLeft() + 122, kw.getBottom() + 122,
                sealed(keywordSeal(pdf, INSIDE | ALIGNMENT_BOTTOM)));
        // neither INSIDE nor OUTSIDE
        try {
            // The try covers both the lookup and the signing, so the DocumentException may come
            // from either.
            sealed(keywordSeal(pdf, ALIGNMENT_CENTER));
            fail();
        } catch (DocumentException expected) {
        }
    }

    @Test
    public void offsetsMoveImageSeals() throws Exception {
        byte[] pdf = TestPdfs.pdf("合同 甲方 签字");
        DonePdfSeal done = PdfSealTest.done(PdfSealTest.rsaSeal(), pdf, new PrePdfSealExtra("reason", "beijing"));
        // Worked example: (100, 200) shifted by (30, -50) gives (130, 150), and the 2 pt margin
        // makes (128, 148); adding 124 gives (252, 272).
        done.updateLocationInfoByCoordinate(1, 100, 200);
        done.offsetCoordLocationInfo(30, -50);
        assertRect(128, 148, 252, 272, sealed(done));

        done = keywordSeal(pdf, DEFAULT);
        Rectangle atKeyword = sealed(done);
        // The location is rebuilt before each offset, so every shift is measured from the
        // unshifted keyword position.
        done.updateLocationInfoByKeyword(KW);
        done.offsetCoordLocationInfo(10, -20);
        assertMoved(atKeyword, 10, -20, sealed(done));
    }

    @Test
    public void offsetStylesMoveKeywordSeals() throws Exception {
        byte[] pdf = TestPdfs.pdf("合同 甲方 签字");
        DonePdfSeal done = keywordSeal(pdf, DEFAULT);
        Rectangle at = sealed(done);
        // keyword: 2 glyphs of 12 pt; image: 120 pt
        done.updateLocationInfoByKeyword(KW);
        // Counts are 12 pt glyphs: style 1 moves along x, so 2 glyphs give 24; below, style 2
        // moves along y, so -1 gives -12.
        done.offsetCharLocationInfo(2, 1);
        assertMoved(at, 24, 0, sealed(done));
        done.updateLocationInfoByKeyword(KW);
        done.offsetCharLocationInfo(-1, 2);
        assertMoved(at, 0, -12, sealed(done));
        // aligned: half the keyword + half the image, then the extra offset
        done.updateLocationInfoByKeyword(KW);
        done.offsetCoordAlignedLocationInfo(5, ALIGNMENT_RIGHT);
        // Half the 24 pt keyword (12) plus half the 120 pt image (60) plus the extra 5 gives 77.
        assertMoved(at, 12 + 60 + 5, 0, sealed(done));
        done.updateLocationInfoByKeyword(KW);
        done.offsetCoordLocationInfo(ALIGNMENT_TOP);
        // Half the 12 pt keyword height (6) plus half the image (60).
        assertMoved(at, 0, 6 + 60, sealed(done));
        done.updateLocationInfoByKeyword(KW);
        done.offsetCoordLocationInfo(ALIGNMENT_LEFT | IGNORE_IMAGE);
        // IGNORE_IMAGE drops the half image, leaving only half the keyword width.
        assertMoved(at, -12, 0, sealed(done));

        done.updateLocationInfoByKeyword(KW);
        try {
            // A style other than 1 or 2 is refused.
            done.offsetCharLocationInfo(1, 3);
            fail();
        } catch (DocumentException expected) {
        }
        try {
            // HORIZONTAL alone names no alignment side, so it is refused.
            done.offsetCoordAlignedLocationInfo(5, HORIZONTAL);
            fail();
        } catch (DocumentException expected) {
        }
    }

    @Test
    public void missingKeywordIsRejected() throws Exception {
        // The keyword appears only on page 1; page 2 holds a different party.
        byte[] pdf = TestPdfs.pdf("合同 甲方 签字", "乙方");
        DonePdfSeal done = PdfSealTest.done(PdfSealTest.rsaSeal(), pdf, new PrePdfSealExtra("reason", "beijing"));
        try {
            // A keyword absent from every page is refused.
            done.updateLocationInfoByKeyword("丙方");
            fail();
        } catch (DocumentException expected) {
        }
        try {
            // Asking for a page that lacks the keyword is refused too, even though another page
            // has it.
            done.updateLocationInfoByKeyword(KW, 2);
            fail();
        } catch (DocumentException expected) {
        }
    }

    @Test
    public void textOnlySealLandsAtItsCoordinate() throws Exception {
        // Empty image bytes give a seal drawn only from the layer 2 text.
        PrePdfSeal seal = new PrePdfSeal(TestKeys.rsaPfx(PdfSealTest.PWD), PdfSealTest.PWD, new byte[0], 1f, "RSA", "SHA256");
        PrePdfSealExtra extra = new PrePdfSealExtra("reason", "beijing");
        PrePdfSealExtra.Layer2Appearance layer2 = new PrePdfSealExtra.Layer2Appearance();
        layer2.setLayer2Text("signed");
        // The text box is 150 x 40 pt, so from (300, 400) with the 2 pt margin the seal spans 298
        // to 452 across and 398 to 442 up.
        layer2.setVisibleSignature(new Rectangle(150, 40));
        extra.setLayer2Appearance(layer2);
        DonePdfSeal done = PdfSealTest.done(seal, TestPdfs.pdf("page one"), extra);
        done.updateLocationInfoByCoordinate(1, 300, 400);
        byte[] sealed = done.createPdfSeal(0);
        PdfSealTest.assertVerifies(sealed, "RSA Signer");
        assertRect(298, 398, 452, 442, seals(sealed).get(0).position);
    }
}
