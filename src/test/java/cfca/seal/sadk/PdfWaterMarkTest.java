/*
 * Checks that tiled watermarks land on exactly the chosen pages by counting drawing operators in
 * each page's raw content stream. Each test stamps a PDF from TestPdfs through
 * DonePdfSeal.addWaterMark, reads the output back and compares a space-separated per-page count
 * string built by counts. Text marks are counted by their show-text operator and image marks by
 * the XObject Do operator.
 */
package cfca.seal.sadk;

import static org.junit.Assert.*;

import cfca.com.itextpdf.text.BaseColor;
import cfca.com.itextpdf.text.Element;
import cfca.com.itextpdf.text.Image;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.parser.PdfTextExtractor;
import cfca.seal.TestPdfs;
import cfca.seal.sadk.watermark.PageRangeOption;
import cfca.seal.sadk.watermark.PageRangeOption.SubPageRangeOption;
import cfca.seal.sadk.watermark.WaterMarkOption;
import org.junit.Test;

/**
 * Watermarks: the chosen pages carry the tiled mark.
 */
public class PdfWaterMarkTest {

    @Test
    public void textMarkIsTiledOnEveryPage() throws Exception {
        // With both bounds at -1 the range spans every page, here both pages of the two-page PDF.
        PdfReader out = textMark(TestPdfs.pdf("一", "二"), -1, -1, SubPageRangeOption.ALL);
        // 3 columns (x 100, 300, 500) by 4 rows (y 100 .. 700) on A4
        assertEquals("12 12", counts(out, "(MARK)Tj"));
        // The mark is drawn over the page rather than replacing it, so page 2's own text still
        // extracts.
        assertTrue(PdfTextExtractor.getTextFromPage(out, 2).contains("二"));
    }

    @Test
    public void imageMarkIsTiledOnEvenPages() throws Exception {
        // A raw 2 by 1 pixel image with 3 components of 8 bits each, so the data array must hold
        // exactly 2 x 1 x 3 = 6 bytes.
        Image image = Image.getInstance(2, 1, 3, 8, new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        // From page 2 to the last page, EVEN keeps pages 2 and 4; on A4 (595 by 842 points) a
        // fifth column at 650 or a seventh row at 950 would lie off the page.
        byte[] pdf = DonePdfSeal.addWaterMark(new PdfReader(TestPdfs.pdf("1", "2", "3", "4", "5")), image,
                PageRangeOption.build(2, -1, SubPageRangeOption.EVEN),
                WaterMarkOption.buildImageOption(true, 50, 50, 150, 150, 0, 0.5f, 40, 40));
        // 4 columns (x 50 .. 500) by 6 rows (y 50 .. 800) on pages 2 and 4
        assertEquals("0 24 0 24 0", counts(new PdfReader(pdf), " Do"));
    }

    /**
     * The timeout turns a tiling loop that never advances, because its step is zero or negative,
     * into a test failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void spacingOfZeroOrLessDrawsTheMarkOnce() throws Exception {
        // The step arguments are 0 and -5, where the tiled test uses 200 and 200; the assertion
        // expects a single mark on the page.
        byte[] pdf = DonePdfSeal.addWaterMark(new PdfReader(TestPdfs.pdf("一")), "MARK", PageRangeOption.build(-1, -1, SubPageRangeOption.ALL),
                WaterMarkOption.buildTextOption(false, 100, 100, 0, -5, 45, 0.3f, BaseColor.RED, BaseFont.createFont(), 20, Element.ALIGN_CENTER));
        assertEquals("1", counts(new PdfReader(pdf), "(MARK)Tj"));
        Image image = Image.getInstance(2, 1, 3, 8, new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        pdf = DonePdfSeal.addWaterMark(new PdfReader(TestPdfs.pdf("一")), image, PageRangeOption.build(-1, -1, SubPageRangeOption.ALL),
                WaterMarkOption.buildImageOption(true, 50, 50, 0, -5, 0, 0.5f, 40, 40));
        assertEquals("1", counts(new PdfReader(pdf), " Do"));
    }

    @Test
    public void pageRanges() throws Exception {
        assertEquals("12 0 12 0 12", marks(-1, -1, SubPageRangeOption.ODD));
        assertEquals("0 12 0 12 0", marks(-1, -1, SubPageRangeOption.EVEN));
        // ODD and EVEN go by absolute page number, not by position in the range: pages 2 to 5 give
        // pages 3 and 5 marked, not 2 and 4.
        assertEquals("0 0 12 0 12", marks(2, 5, SubPageRangeOption.ODD));
        assertEquals("0 0 0 12 0", marks(3, 5, SubPageRangeOption.EVEN));
        // reversed bounds are swapped, -1 is the last page
        assertEquals("0 12 12 12 0", marks(4, 2, SubPageRangeOption.ALL));
        assertEquals("0 0 0 12 12", marks(4, -1, SubPageRangeOption.ALL));
    }

    private static PdfReader textMark(byte[] pdf, int from, int to, int sub) throws Exception {
        return new PdfReader(DonePdfSeal.addWaterMark(new PdfReader(pdf), "MARK", PageRangeOption.build(from, to, sub),
                WaterMarkOption.buildTextOption(false, 100, 100, 200, 200, 45, 0.3f, BaseColor.RED,
                        BaseFont.createFont(), 20, Element.ALIGN_CENTER)));
    }

    /** The text mark on a five-page PDF: how often each page has it. */
    private static String marks(int from, int to, int sub) throws Exception {
        return counts(textMark(TestPdfs.pdf("1", "2", "3", "4", "5"), from, to, sub), "(MARK)Tj");
    }

    /** How often each page's content has the operation. */
    private static String counts(PdfReader reader, String op) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            String content = new String(reader.getPageContent(page), "ISO-8859-1");
            // ISO-8859-1 maps every byte to one char, so binary stream bytes cannot break the
            // text, and Pattern.quote makes the parentheses literal. Limit -1 keeps trailing empty
            // pieces, so pieces minus one counts every occurrence: "x(MARK)Tj(MARK)Tj" splits into
            // 3 pieces and gives 2, where the default limit would drop both empty pieces and give
            // 0.
            sb.append(page == 1 ? "" : " ").append(content.split(java.util.regex.Pattern.quote(op), -1).length - 1);
        }
        return sb.toString();
    }
}
