package cfca.seal.sadk.refit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfca.com.itextpdf.text.Document;
import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.com.itextpdf.text.pdf.PdfContentByte;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfWriter;
import cfca.com.itextpdf.text.pdf.parser.ImageRenderInfo;
import cfca.com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import cfca.com.itextpdf.text.pdf.parser.PdfTextExtractor;
import cfca.com.itextpdf.text.pdf.parser.RenderListener;
import cfca.com.itextpdf.text.pdf.parser.TextRenderInfo;
import cfca.com.itextpdf.text.pdf.parser.Vector;
import cfca.seal.sadk.refit.RefitLocationInfo.RefitFloat;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PdfTextRefit finds a text, covers it with a white box and writes a new text in its place.
 */
public class PdfTextRefitTest {
    /**
     * X and Y are the baseline start, in points, of every text these tests write, and SIZE is the
     * font size; new Document() pages are A4, 595 by 842.
     */
    private static final float X = 72, Y = 700, SIZE = 12;

    @Test
    public void findEraseAndReplace() throws Exception {
        // Helvetica, whose ascent less descent is 925 units, not 1000
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfTextRefit refit = new PdfTextRefit(new PdfReader(pdf(font, new String[] {"Hello World"})), out);
        RefitLocationInfo info = refit.targetText(1, true, "World", null, null);
        assertEquals(1, info.getRefitLocationMap().get(1).size());
        refit.eraseText(info, "World");
        refit.placeText(info, "Earth", null, null, font, SIZE, 0);
        refit.close();

        // the white box covers the glyphs of "World", from descent to ascent
        float start = X + font.getWidthPoint("Hello ", SIZE);
        float end = start + font.getWidthPoint("World", SIZE);
        PdfReader reader = new PdfReader(out.toByteArray());
        List<float[]> boxes = boxes(reader, 1);
        assertEquals(1, boxes.size());
        float[] box = boxes.get(0);
        // The 0.5 pt tolerance allows for coordinates rounded when written into the content.
        assertEquals(start, box[0], 0.5f);
        assertEquals(end, box[0] + box[2], 0.5f);
        // The descent is -207 units and the ascent 718, so at 12 pt the box must reach from
        // 697.516 up to 708.616. These checks assume a positive height; the rotated test uses min
        // and max instead.
        assertTrue(box[1] <= Y + font.getFontDescriptor(BaseFont.DESCENT, SIZE) + 0.1f);
        assertTrue(box[1] + box[3] >= Y + font.getFontDescriptor(BaseFont.ASCENT, SIZE) - 0.1f);
        // White fill in DeviceRGB, used by the covering box.
        assertTrue(new String(reader.getPageContent(1), "ISO-8859-1").contains("1 1 1 rg"));
        // the new text sits on the old word's baseline
        Vector at = textStarts(reader, 1).get("Earth");
        assertEquals(start, at.get(Vector.I1), 0.1f);
        assertEquals(Y, at.get(Vector.I2), 0.1f);
    }

    @Test
    public void wordSplitOverTwoChunksAndRepeatedWords() throws Exception {
        // "Hel" and "lo World" are two Tj on one line: one hit from "H" to past the split
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfTextRefit refit = new PdfTextRefit(new PdfReader(pdf(font(), new String[] {"Hel", "lo World"})), out);
        List<RefitFloat> hits = refit.targetText(1, true, "Hello", null, null).getRefitLocationMap().get(1);
        refit.close();
        assertEquals(1, hits.size());
        assertEquals(X, hits.get(0).x, 0.1f);
        // The hit's right edge passes the end of "Hel", so one hit spans both Tj chunks.
        assertTrue(hits.get(0).x + hits.get(0).width > X + font().getWidthPoint("Hel", SIZE));

        // four hits in one chunk, left to right
        out = new ByteArrayOutputStream();
        refit = new PdfTextRefit(new PdfReader(pdf(font(), new String[] {"AB AB AB AB"})), out);
        hits = refit.targetText(1, true, "AB", null, null).getRefitLocationMap().get(1);
        refit.close();
        assertEquals(4, hits.size());
        // No eraseText call is made here, yet a rectangle is still expected for each hit.
        assertEquals(4, boxes(new PdfReader(out.toByteArray()), 1).size());
        for (int i = 1; i < 4; i++) {
            // Hits come in x order and do not overlap.
            assertTrue(hits.get(i).x > hits.get(i - 1).x + hits.get(i - 1).width);
        }
    }

    @Test
    public void allPagesSearchWritesOnThePageOfTheHit() throws Exception {
        // page -1, the text only on page 2 of 2; default font and size for the new text
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfTextRefit refit = new PdfTextRefit(new PdfReader(pdf(font(), new String[] {"Page one"}, new String[] {"Hello World"})), out);
        // Page -1 searches every page; the map is keyed by page number, so only key 2 is present.
        RefitLocationInfo info = refit.targetText(-1, true, "World", null, null);
        assertEquals(1, info.getRefitLocationMap().size());
        assertEquals(1, info.getRefitLocationMap().get(2).size());
        refit.eraseText(info, "World");
        // A null font, size 0 and -1 as the last argument must still render this CJK text, since
        // page 2 is checked for it.
        refit.placeText(info, "\u5730\u7403", null, null, null, 0, -1);
        refit.close();

        PdfReader reader = new PdfReader(out.toByteArray());
        // The page without the word keeps no rectangle and its text is unchanged.
        assertEquals(0, boxes(reader, 1).size());
        assertEquals("Page one", PdfTextExtractor.getTextFromPage(reader, 1));
        assertEquals(1, boxes(reader, 2).size());
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 2).contains("\u5730\u7403"));
    }

    @Test
    public void findsTextOnAPageTurnedHalfway() throws Exception {
        // the page is turned 180 degrees and its text upright as viewed, so in page space the
        // word runs from right to left, its glyphs below the baseline
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document document = new Document(new Rectangle(595, 842, 180));
        PdfWriter writer = PdfWriter.getInstance(document, bos);
        document.open();
        PdfContentByte cb = writer.getDirectContent();
        cb.beginText();
        cb.setFontAndSize(font(), SIZE);
        cb.setTextMatrix(X, Y);
        cb.showText("Hello World");
        cb.endText();
        document.close();
        // Confirms that the 180 rotation reached the written file.
        assertEquals(180, new PdfReader(bos.toByteArray()).getPageRotation(1));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfTextRefit refit = new PdfTextRefit(new PdfReader(bos.toByteArray()), out);
        refit.targetText(1, true, "World", null, null);
        refit.close();
        float[] box = boxes(new PdfReader(out.toByteArray()), 1).get(0);
        // The test expects viewed (x, y) to land at (595 - x, 842 - y) in page space, so the
        // word's start lies right of its end.
        float start = 595 - X - font().getWidthPoint("Hello ", SIZE);
        assertEquals(start, box[0], 0.5f);
        assertEquals(start - font().getWidthPoint("World", SIZE), box[0] + box[2], 0.5f);
        // The box may be drawn with a negative width or height on this page, so its edges are
        // compared by min and max.
        assertTrue(Math.min(box[1], box[1] + box[3]) <= 842 - Y - font().getFontDescriptor(BaseFont.ASCENT, SIZE) + 0.1f);
        assertTrue(Math.max(box[1], box[1] + box[3]) >= 842 - Y - font().getFontDescriptor(BaseFont.DESCENT, SIZE) - 0.1f);
    }

    /** One page per argument; each piece of a page is its own Tj, all on one line. */
    private static byte[] pdf(BaseFont font, String[]... pages) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, bos);
        document.open();
        for (String[] pieces : pages) {
            // newPage on a page that is still empty adds none, so the first pass writes page 1.
            document.newPage();
            PdfContentByte cb = writer.getDirectContent();
            cb.beginText();
            cb.setFontAndSize(font, SIZE);
            cb.setTextMatrix(X, Y);
            for (String piece : pieces) {
                cb.showText(piece);
            }
            cb.endText();
        }
        document.close();
        return bos.toByteArray();
    }

    /** A CJK font, whose ascent less descent is 1000 units. */
    private static BaseFont font() throws Exception {
        return BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
    }

    /** The rectangles (x, y, w, h) drawn in a page's content. */
    private static List<float[]> boxes(PdfReader reader, int page) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the regex sees the content bytes unchanged.
        String content = new String(reader.getPageContent(page), "ISO-8859-1");
        // This matches only plain decimal "x y w h re" operators.
        Matcher m = Pattern.compile("(-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+) re").matcher(content);
        List<float[]> boxes = new ArrayList<float[]>();
        while (m.find()) {
            boxes.add(new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
                    Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))});
        }
        return boxes;
    }

    /** The baseline start of each text piece shown on a page. */
    private static Map<String, Vector> textStarts(PdfReader reader, int page) throws Exception {
        final Map<String, Vector> starts = new HashMap<String, Vector>();
        // A later piece with the same text overwrites the earlier start.
        new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
            public void renderText(TextRenderInfo info) {
                starts.put(info.getText(), info.getBaseline().getStartPoint());
            }

            public void beginTextBlock() {
            }

            public void endTextBlock() {
            }

            public void renderImage(ImageRenderInfo info) {
            }
        });
        return starts;
    }
}
