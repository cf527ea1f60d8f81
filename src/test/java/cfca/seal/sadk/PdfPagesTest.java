/*
 * Tests of DonePdfSeal's page operations (picking one page, concatenating, splitting) and of its
 * page-by-page text and content-stream dumps. pages() reduces a PDF to its page texts separated by
 * spaces, adding * after any page that holds a blank signature field whose name starts with
 * "sig:". One string therefore captures both page order and which pages kept their signature
 * fields.
 */
package cfca.seal.sadk;

import static org.junit.Assert.*;

import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfRectangle;
import cfca.com.itextpdf.text.pdf.parser.PdfTextExtractor;
import cfca.seal.TestPdfs;
import org.junit.Test;

/**
 * Pages: the right pages, blank fields kept where asked.
 * Text and content: each page's text / content stream with its marker.
 */
public class PdfPagesTest {

    /**
     * Both dumps put the platform line separator after each page marker, so the expected strings
     * are built with it.
     */
    private static final String LS = System.getProperty("line.separator");

    @Test
    public void pickJoinAndSplitPages() throws Exception {
        byte[] abc = TestPdfs.pdf("甲", "乙", "丙");
        // Page numbers start at 1, so 2 selects the second page.
        assertEquals("乙", pages(DonePdfSeal.getAPageAsBytes(new PdfReader(abc), 2)));
        assertEquals("甲 乙 丙 丁", pages(DonePdfSeal.concatenatePdfs(
                new PdfReader[] {new PdfReader(abc), new PdfReader(TestPdfs.pdf("丁"))})));
        // reversed bounds are swapped
        assertEquals("乙 丙", pages(DonePdfSeal.splitPdf(new PdfReader(abc), 3, 2)));
    }

    @Test
    public void blankSignatureFieldsKeptWhereAsked() throws Exception {
        // "sig" is passed as the name, yet the * in the expected result shows the created field's
        // name starts with "sig:".
        byte[] signable = DonePdfSeal.createBlankSignature(new PdfReader(TestPdfs.pdf("甲", "乙", "丙")), 2,
                new Rectangle(100, 100, 200, 150), "sig");
        byte[] other = TestPdfs.pdf("丁");
        assertEquals("甲 乙* 丙", pages(signable));
        // The trailing true keeps blank signature fields, so signable's page 2 is now page 3 and
        // still marked; without the flag the next call drops the field.
        assertEquals("丁 甲 乙* 丙", pages(DonePdfSeal.concatenatePdfs(
                new PdfReader[] {new PdfReader(other), new PdfReader(signable)}, true)));
        assertEquals("丁 甲 乙 丙", pages(DonePdfSeal.concatenatePdfs(
                new PdfReader[] {new PdfReader(other), new PdfReader(signable)})));
        // An end of -1 runs to the last page, and the true flag keeps the field on the first page
        // taken.
        assertEquals("乙* 丙", pages(DonePdfSeal.splitPdf(new PdfReader(signable), 2, -1, true)));
        assertEquals("乙 丙", pages(DonePdfSeal.splitPdf(new PdfReader(signable), 2, 3)));
    }

    @Test
    public void splitKeepsPageSize() throws Exception {
        PdfReader landscape = new PdfReader(TestPdfs.pdf("横"));
        // The MediaBox is set to 842×595 on the reader before splitting, and the split output must
        // report the same width and height.
        landscape.getPageN(1).put(PdfName.MEDIABOX, new PdfRectangle(842, 595));
        Rectangle size = new PdfReader(DonePdfSeal.splitPdf(landscape, 1, 1)).getPageSize(1);
        assertEquals("842.0x595.0", size.getWidth() + "x" + size.getHeight());
    }

    @Test
    public void contentTextAndStreamWithPageMarkers() throws Exception {
        byte[] pdf = TestPdfs.pdf("第一页", "第二页");
        String text = new String(DonePdfSeal.outputContentText(new PdfReader(pdf)), "UTF-8");
        // The text dump puts a line separator before every marker, including the first, and none
        // after the last page's text; it is decoded as UTF-8.
        assertEquals(LS + "sealsadk info: page: 1" + LS + "第一页" + LS + "sealsadk info: page: 2" + LS + "第二页", text);

        PdfReader reader = new PdfReader(pdf);
        // The stream dump has a marker and separator before each page's raw content and no
        // separator after it; ISO-8859-1 keeps the bytes comparable one to one.
        String stream = new String(DonePdfSeal.outputContentStream(new PdfReader(pdf)), "ISO-8859-1");
        assertEquals("sealsadk info: page: 1" + LS + new String(reader.getPageContent(1), "ISO-8859-1")
                + "sealsadk info: page: 2" + LS + new String(reader.getPageContent(2), "ISO-8859-1"), stream);
    }

    /** The text of each page, with * after a page that has a blank signature field. */
    private static String pages(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        AcroFields fields = reader.getAcroFields();
        StringBuilder sb = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            sb.append(page == 1 ? "" : " ").append(PdfTextExtractor.getTextFromPage(reader, page));
            for (String name : fields.getBlankSignatureNames()) {
                // getFieldPositions(name).get(0) gives the first widget of the field, whose page
                // decides where the * goes.
                if (name.startsWith("sig:") && fields.getFieldPositions(name).get(0).page == page) {
                    sb.append('*');
                }
            }
        }
        return sb.toString();
    }
}
