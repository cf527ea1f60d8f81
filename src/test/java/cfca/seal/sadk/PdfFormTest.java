/*
 * Tests that fill the two text fields of a template PDF from a shared value map, then check which
 * fields stay interactive and which values end up as page text. template() stamps two empty text
 * fields onto a one-page PDF. Each case reads those bytes through a new PdfReader before passing
 * them to a DonePdfSeal call or to PdfAcrofieldsRefit. assertForm turns each result into a sorted
 * "name=value" string for the fields that remain, and checks that every flattened value shows up
 * in page 1's extracted text.
 */
package cfca.seal.sadk;

import static org.junit.Assert.*;

import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.com.itextpdf.text.pdf.TextField;
import cfca.com.itextpdf.text.pdf.parser.PdfTextExtractor;
import cfca.seal.TestPdfs;
import cfca.seal.sadk.refit.PdfAcrofieldsRefit;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import org.junit.Test;

/**
 * Filled forms: fields hold the values, flattened where asked.
 */
public class PdfFormTest {

    /**
     * Shared by every test and by refit(); its keys match the two field names that template()
     * creates, so every field gets a value.
     */
    private static final Map<String, String> VALUES = new HashMap<String, String>();

    static {
        VALUES.put("name", "Alice");
        VALUES.put("city", "Beijing");
    }

    @Test
    public void fillsAndFlattensTemplate() throws Exception {
        // The expected field string is empty, so this two-argument overload leaves no field
        // behind; both values must instead appear as page text.
        byte[] pdf = DonePdfSeal.createPdfByTemplate(new PdfReader(template()), VALUES);
        assertForm(pdf, "", "Alice", "Beijing");
    }

    @Test
    public void flatteningChoices() throws Exception {
        byte[] template = template();
        // kept as fields
        byte[] filled = DonePdfSeal.createPdfByTemplate(new PdfReader(template), VALUES, false);
        // With flattening off, both fields survive and hold their values; TreeSet ordering in
        // assertForm puts city before name whatever order the HashMap iterates in.
        assertForm(filled, "city=Beijing name=Alice");
        // partial flattening of name
        byte[] pdf = DonePdfSeal.createPdfByTemplate(new PdfReader(template), VALUES, new String[] {"name"}, true);
        assertForm(pdf, "city=Beijing", "Alice");
        // partial names count only when flattening is on
        pdf = DonePdfSeal.createPdfByTemplate(new PdfReader(template), VALUES, new String[] {"name"}, false);
        assertForm(pdf, "city=Beijing name=Alice");
        // flattenFields: the named fields, or all with no names
        pdf = DonePdfSeal.flattenFields(new PdfReader(filled), new String[] {"city"});
        assertForm(pdf, "name=Alice", "Beijing");
        pdf = DonePdfSeal.flattenFields(new PdfReader(filled), new String[0]);
        assertForm(pdf, "", "Alice", "Beijing");
    }

    @Test
    public void refitFillsInAppendModeOrFlattens() throws Exception {
        byte[] template = template();
        // append: the original bytes stay in front (iText cannot flatten in append mode)
        byte[] pdf = refit(template, true);
        // Arrays.copyOf keeps only the first template.length bytes; in append mode that prefix
        // must equal the template byte for byte, with the filled values written after it.
        assertArrayEquals(template, Arrays.copyOf(pdf, template.length));
        assertForm(pdf, "city=Beijing name=Alice");
        // append is false here and a name is given, so refit() turns flattening on and flattens
        // only name; city stays a field.
        pdf = refit(template, false, "name");
        assertForm(pdf, "city=Beijing", "Alice");
    }

    /**
     * Fills the template through PdfAcrofieldsRefit, writing into bos. Flattening is switched on
     * only when at least one name is passed, so refit(template, true) fills without flattening
     * anything; the bytes are read from bos only after close().
     */
    private static byte[] refit(byte[] template, boolean append, String... flatten) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfAcrofieldsRefit refit = new PdfAcrofieldsRefit(new PdfReader(template), bos);
        refit.setAppend(append);
        refit.setFieldMap(VALUES);
        if (flatten.length > 0) {
            refit.setFormFlattening(true);
            refit.setPartialFlattening(flatten);
        }
        refit.close();
        return bos.toByteArray();
    }

    /** A one-page PDF with the empty text fields name and city. */
    static byte[] template() throws Exception {
        PdfReader reader = new PdfReader(TestPdfs.pdf("form"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(reader, bos);
        // y starts at 700 and drops by 50 per field, so name gets the box 100,700–300,720 and city
        // gets 100,650–300,670; the two boxes do not overlap.
        int y = 700;
        for (String name : new String[] {"name", "city"}) {
            // getTextField() turns the TextField into a field annotation, which is added to page
            // 1.
            stamper.addAnnotation(new TextField(stamper.getWriter(), new Rectangle(100, y, 300, y + 20), name).getTextField(), 1);
            y -= 50;
        }
        stamper.close();
        return bos.toByteArray();
    }

    /** The remaining fields as sorted "name=value" pairs, the flattened values as page text. */
    private static void assertForm(byte[] pdf, String fields, String... flattened) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        AcroFields acroFields = reader.getAcroFields();
        StringBuilder sb = new StringBuilder();
        // Sorting the names makes the expected string independent of HashMap order, and a
        // separator goes in only once sb is non-empty, e.g. "city=Beijing name=Alice"; with no
        // fields left the result is "".
        for (String name : new TreeSet<String>(acroFields.getFields().keySet())) {
            sb.append(sb.length() == 0 ? "" : " ").append(name).append('=').append(acroFields.getField(name));
        }
        assertEquals(fields, sb.toString());
        // Only page 1 is checked, and with contains, so a flattened value passes wherever it
        // appears in the page text.
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        for (String value : flattened) {
            // The extracted text is the failure message, so a miss shows what the page actually
            // contains.
            assertTrue(text, text.contains(value));
        }
    }
}
