/*
 * Round-trips the annotation and attachment helpers and reads the results back by field name or
 * display name. PdfSealAnnotation writes hidden text fields and file attachment annotations, and
 * PdfSealAttachment writes document-level attachments, each from an input stream to an output
 * stream. The hiddenField and attach helpers each wrap one stamping pass, so nesting them stacks
 * passes on one PDF. Cases cover page filters, a field added in a later pass, non-ASCII display
 * names, and entries from other writers that have only a plain file name.
 */
package cfca.seal.sadk.annotationandattachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.PdfAnnotation;
import cfca.com.itextpdf.text.pdf.PdfFileSpecification;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.seal.TestPdfs;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Hidden text fields, file attachment annotations and document attachments read back.
 */
public class PdfSealAnnotationTest {
    /**
     * UTF-8 bytes that include non-ASCII characters, so every readback is compared byte for byte
     * against exactly what was embedded.
     */
    private static final byte[] CONTENT = "attached bytes \u5408\u540c".getBytes(StandardCharsets.UTF_8);
    private static final String CHINESE_NAME = "\u5408\u540c\u9644\u4ef6.txt"; // 合同附件.txt

    @Test
    public void hiddenFieldAndFileAnnotationReadBack() throws Exception {
        PdfSealAnnotation annotation = new PdfSealAnnotation();
        // The hidden field goes on page 2 of a two-page PDF, so a page-1 lookup can miss it.
        byte[] pdf = hiddenField(TestPdfs.pdf("one", "two"), 2, "sealId", "S-001");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        annotation.createFileAttachmentAnnotation(new ByteArrayInputStream(pdf), out, new Rectangle(50, 50, 80, 80), 2,
                "the contract", CONTENT, "/tmp/note.txt", "note.txt");
        pdf = out.toByteArray();

        // Page -1 searches all pages; asking for page 1 gives null because the field sits on page
        // 2.
        assertEquals("S-001", annotation.readHiddenTextField(new ByteArrayInputStream(pdf), "sealId", -1));
        assertNull(annotation.readHiddenTextField(new ByteArrayInputStream(pdf), "sealId", 1));
        // A null name filter with page -1 returns every text field; the attachment annotation adds
        // none, so the list holds one map with sealId.
        List<Map<String, String>> fields = annotation.readTextFields(new ByteArrayInputStream(pdf), null, -1);
        assertEquals(1, fields.size());
        assertEquals("S-001", fields.get(0).get("sealId"));
        assertArrayEquals(CONTENT, annotation.readFileAttachmentAnnotation(new ByteArrayInputStream(pdf), "note.txt", 2));
        // An unknown display name gives null rather than an exception.
        assertNull(annotation.readFileAttachmentAnnotation(new ByteArrayInputStream(pdf), "other.txt", -1));
    }

    @Test
    public void attachmentReadsBack() throws Exception {
        byte[] pdf = attach(TestPdfs.pdf("one"), "note.txt");
        assertArrayEquals(CONTENT, new PdfSealAttachment().readAttachment(new ByteArrayInputStream(pdf), "note.txt"));
        assertNull(new PdfSealAttachment().readAttachment(new ByteArrayInputStream(pdf), "other.txt"));
    }

    @Test
    public void secondHiddenFieldReadsBack() throws Exception {
        // Two separate stamping passes, the second run on the first one's output.
        byte[] pdf = hiddenField(hiddenField(TestPdfs.pdf("one"), 1, "first", "1"), 1, "second", "2");
        PdfSealAnnotation annotation = new PdfSealAnnotation();
        assertEquals("2", annotation.readHiddenTextField(new ByteArrayInputStream(pdf), "second", 1));
        // The first field, written in the earlier pass, must survive the second pass.
        assertEquals("1", annotation.readHiddenTextField(new ByteArrayInputStream(pdf), "first", -1));
    }

    @Test
    public void chineseDisplayNamesReadBack() throws Exception {
        // document attachment
        byte[] pdf = attach(TestPdfs.pdf("one"), CHINESE_NAME);
        assertArrayEquals(CONTENT, new PdfSealAttachment().readAttachment(new ByteArrayInputStream(pdf), CHINESE_NAME));
        // file attachment annotation
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfSealAnnotation annotation = new PdfSealAnnotation();
        // Stamps the annotation onto the PDF that already carries the Chinese-named document
        // attachment.
        annotation.createFileAttachmentAnnotation(new ByteArrayInputStream(pdf), out, new Rectangle(50, 50, 80, 80), 1,
                "\u5408\u540c", CONTENT, "/tmp/" + CHINESE_NAME, CHINESE_NAME);
        assertArrayEquals(CONTENT,
                annotation.readFileAttachmentAnnotation(new ByteArrayInputStream(out.toByteArray()), CHINESE_NAME, 1));
    }

    @Test
    public void entriesWithAPlainFileNameOnlyAreSkipped() throws Exception {
        // an attachment and a file annotation made elsewhere, named by /F only, come first
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(new PdfReader(TestPdfs.pdf("one")), out);
        PdfFileSpecification plain = PdfFileSpecification.fileEmbedded(stamper.getWriter(), "/tmp/plain.txt", "plain.txt", CONTENT);
        // Removing the UF (Unicode file name) entry leaves the spec named only by its F entry.
        plain.remove(PdfName.UF);
        stamper.addFileAttachment("a plain one", plain);
        stamper.addAnnotation(PdfAnnotation.createFileAttachment(stamper.getWriter(), new Rectangle(10, 10, 40, 40), "plain", plain), 1);
        stamper.close();
        // The plain entries come first, so each lookup below must pass over them to reach
        // note.txt.
        byte[] pdf = attach(out.toByteArray(), "note.txt");
        assertArrayEquals(CONTENT, new PdfSealAttachment().readAttachment(new ByteArrayInputStream(pdf), "note.txt"));

        out = new ByteArrayOutputStream();
        PdfSealAnnotation annotation = new PdfSealAnnotation();
        annotation.createFileAttachmentAnnotation(new ByteArrayInputStream(pdf), out, new Rectangle(50, 50, 80, 80), 1,
                "the contract", CONTENT, "/tmp/note.txt", "note.txt");
        assertArrayEquals(CONTENT, annotation.readFileAttachmentAnnotation(new ByteArrayInputStream(out.toByteArray()), "note.txt", 1));
    }

    private static byte[] hiddenField(byte[] pdf, int page, String name, String value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PdfSealAnnotation().createHiddenTextField(new ByteArrayInputStream(pdf), out, page, name, value);
        return out.toByteArray();
    }

    private static byte[] attach(byte[] pdf, String display) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file path is /tmp/ plus the display name, and the display name is the one the tests
        // look up.
        new PdfSealAttachment().createAttachment(new ByteArrayInputStream(pdf), out, CONTENT, "/tmp/" + display, display);
        return out.toByteArray();
    }
}
