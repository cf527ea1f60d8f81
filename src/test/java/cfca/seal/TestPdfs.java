/*
 * Builds an in-memory PDF with one page per given text, each set as a paragraph in the
 * STSongStd-Light CJK font with UniGB-UCS2-H encoding.
 */
package cfca.seal;

import cfca.com.itextpdf.text.Document;
import cfca.com.itextpdf.text.Font;
import cfca.com.itextpdf.text.Paragraph;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

/**
 * PDFs made for the tests: one page per text, in a CJK font.
 */
public final class TestPdfs {

    private TestPdfs() {
    }

    public static byte[] pdf(String... pageTexts) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, bos);
        document.open();
        // The font is not embedded (false), so the PDF refers to it by name.
        Font font = new Font(BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false), 12);
        for (String text : pageTexts) {
            // iText ignores newPage on a still-empty page, so the first text lands on page 1 with
            // no blank page before it.
            document.newPage();
            document.add(new Paragraph(text, font));
        }
        document.close();
        return bos.toByteArray();
    }
}
