/*
 * Tests for DonePdfSeal.grayPdf, which rewrites colour operators and RGB image data on the pages
 * it is given. colouredPdf builds two pages, each with blue text, a red box and a white box. A
 * two-pixel RGB image is drawn directly on page 1 and inside a form XObject on page 2. image()
 * walks the XObject resources down to that image, and pixels() returns its decoded stream bytes,
 * which are compared with the RGB and GRAY arrays. Page arrays use -1 for every page, and style
 * flags combine with |.
 */
package cfca.seal.sadk;

import static org.junit.Assert.*;

import cfca.com.itextpdf.text.BaseColor;
import cfca.com.itextpdf.text.Document;
import cfca.com.itextpdf.text.Font;
import cfca.com.itextpdf.text.Image;
import cfca.com.itextpdf.text.Paragraph;
import cfca.com.itextpdf.text.pdf.*;
import cfca.com.itextpdf.text.pdf.parser.PdfTextExtractor;
import cfca.seal.sadk.DonePdfSeal.GrayStyle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * Graying: colours and RGB images of the chosen pages turn gray.
 */
public class PdfGrayTest {

    // a red and a blue pixel, and their gray values (luma 76 and 29)
    private static final byte[] RGB = {(byte) 255, 0, 0, 0, 0, (byte) 255};
    /**
     * Each gray pixel repeats one value in all three channels, so the image stays 3-component:
     * 0.299 × 255 ≈ 76 for red and 0.114 × 255 ≈ 29 for blue.
     */
    private static final byte[] GRAY = {76, 76, 76, 29, 29, 29};

    @Test
    public void graysColoursAndImagesOfChosenPage() throws Exception {
        // The same raw image goes on both pages, so page 1 (chosen) and page 2 (not chosen) can be
        // compared against the same RGB bytes.
        PdfReader source = new PdfReader(colouredPdf(raw(), raw()));
        // a raw RGB image has the name /DeviceRGB as colour space (NullPointerException before 8bf9f44)
        assertEquals(PdfName.DEVICERGB, image(source, 1).get(PdfName.COLORSPACE));
        PdfReader out = new PdfReader(DonePdfSeal.grayPdf(source, new int[] {1},
                GrayStyle.GRAY_TEXT | GrayStyle.GRAY_IMAGE_XIF));
        String c = content(out, 1);
        // Neither the red box fill nor the blue text colour may survive on the chosen page.
        assertFalse(c.contains("1 0 0 rg") || c.contains("0 0 1 rg"));
        assertTrue(c.contains("0.45 0.45 0.45 rg") && c.contains("1 1 1 rg"));   // white stays white
        // Graying changes only colours; the extracted text stays exactly the same.
        assertEquals("page 1", PdfTextExtractor.getTextFromPage(out, 1));
        assertArrayEquals(GRAY, pixels(out, 1));
        // page 2 was not chosen
        assertTrue(content(out, 2).contains("1 0 0 rg"));
        assertArrayEquals(RGB, pixels(out, 2));
    }

    @Test
    public void styleFlagsAndAllPages() throws Exception {
        // text only: colours gray, images keep colour
        PdfReader out = gray(new int[] {-1}, GrayStyle.GRAY_TEXT);
        for (int page = 1; page <= 2; page++) {
            assertFalse(content(out, page).contains("1 0 0 rg"));
            assertArrayEquals(RGB, pixels(out, page));
        }
        // images drawn directly, on all pages: not the one inside form n2 (page 2)
        out = gray(new int[] {-1}, GrayStyle.GRAY_IMAGE_XIF);
        assertTrue(content(out, 1).contains("1 0 0 rg"));
        assertArrayEquals(GRAY, pixels(out, 1));
        assertArrayEquals(RGB, pixels(out, 2));
        // images inside form n2 only
        out = gray(new int[] {2}, GrayStyle.GRAY_IMAGE_N2);
        assertArrayEquals(RGB, pixels(out, 1));
        assertArrayEquals(GRAY, pixels(out, 2));
    }

    @Test
    public void pngImageWithPredictorRows() throws Exception {
        // page 2: a PNG (stored with predictor rows) in a form
        PdfReader source = new PdfReader(colouredPdf(raw(), Image.getInstance(encode(2, "png"))));
        assertTrue(image(source, 2).contains(PdfName.DECODEPARMS));
        PdfReader out = new PdfReader(DonePdfSeal.grayPdf(source, new int[] {-1}, GrayStyle.GRAY_IMAGE_XIF));
        // getStreamBytes decodes the stream, so the result is compared with the same GRAY bytes as
        // the raw-image case.
        assertArrayEquals(GRAY, pixels(out, 2));
    }

    @Test
    public void grayAndCmykColoursAndImagesAreLeftAlone() throws Exception {
        // Two CMYK pixels of four bytes each, matching the 4-component image created below.
        byte[] cmyk = {0, (byte) 255, (byte) 255, 0, (byte) 255, 0, 0, 0};
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, bos);
        doc.open();
        PdfContentByte cb = writer.getDirectContent();
        // setLiteral writes the operators verbatim, setting a CMYK fill and a gray fill through
        // cs/scn rather than through RGB operators.
        cb.setLiteral("/DeviceCMYK cs 0 1 1 0 scn 10 10 50 50 re f /DeviceGray cs 0.3 scn 70 10 50 50 re f\n");
        // Four components at 8 bits give a CMYK image, which graying must leave byte for byte.
        cb.addImage(Image.getInstance(2, 1, 4, 8, cmyk), 40, 0, 0, 20, 200, 200);
        doc.close();
        PdfReader out = new PdfReader(DonePdfSeal.grayPdf(new PdfReader(bos.toByteArray()), new int[] {1},
                GrayStyle.GRAY_TEXT | GrayStyle.GRAY_IMAGE_XIF));
        String c = content(out, 1);
        // The expected strings have \r after each colour-space operator where the literal had a
        // space, so the content stream was parsed and written back out, yet these non-RGB colours
        // kept their values.
        assertTrue(c.contains("/DeviceCMYK cs\r0 1 1 0 scn") && c.contains("/DeviceGray cs\r0.3 scn"));
        assertArrayEquals(cmyk, pixels(out, 1));
    }

    private static PdfReader gray(int[] pages, int style) throws Exception {
        // renames the form of page 2 to n2, the name of a seal's appearance layer
        PdfReader reader = new PdfReader(colouredPdf(raw(), raw()));
        // colouredPdf gives page 2 exactly one XObject, the form, so the first key is that form's
        // name.
        PdfDictionary xobjects = reader.getPageN(2).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        PdfName form = xobjects.getKeys().iterator().next();
        xobjects.put(PdfName.N2, xobjects.get(form));
        xobjects.remove(form);
        // A PdfName's string form includes its leading slash, so the replacement matches the Do
        // operand. ISO-8859-1 maps bytes one to one in both directions, so the rest of the content
        // round-trips unchanged.
        reader.setPageContent(2, content(reader, 2).replace(form + " Do", "/n2 Do").getBytes("ISO-8859-1"));
        return new PdfReader(DonePdfSeal.grayPdf(reader, pages, style));
    }

    /** Two pages: blue text, red and white boxes, image1 drawn on page 1, image2 in a form on page 2. */
    private static byte[] colouredPdf(Image image1, Image image2) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, bos);
        doc.open();
        for (int page = 1; page <= 2; page++) {
            doc.newPage();
            doc.add(new Paragraph("page " + page, new Font(BaseFont.createFont(), 12, Font.NORMAL, BaseColor.BLUE)));
            PdfContentByte cb = writer.getDirectContent();
            // Full red becomes the "1 0 0 rg" operator that the tests search for in the content
            // stream.
            cb.setRGBColorFill(255, 0, 0);
            cb.rectangle(50, 50, 100, 100);
            cb.fill();
            // A white box, which the first test expects to stay as "1 1 1 rg" after graying.
            cb.setRGBColorFill(255, 255, 255);
            cb.rectangle(60, 60, 20, 20);
            cb.fill();
            if (page == 1) {
                // The image is scaled to 40×20 and placed at 200,200 in the page's own resources.
                cb.addImage(image1, 40, 0, 0, 20, 200, 200);
            } else {
                // On page 2 the image goes into a 40×20 template drawn at 200,200, so it sits in
                // the form's resources rather than the page's; image() has to descend one level to
                // find it.
                PdfTemplate form = cb.createTemplate(40, 20);
                form.addImage(image2, 40, 0, 0, 20, 0, 0);
                cb.addTemplate(form, 200, 200);
            }
        }
        doc.close();
        return bos.toByteArray();
    }

    private static Image raw() throws Exception {
        // Width 2, height 1, 3 components at 8 bits: an uncompressed RGB image whose data is
        // exactly the RGB array.
        return Image.getInstance(2, 1, 3, 8, RGB);
    }

    /** Red and blue pixels as a PNG. */
    private static byte[] encode(int width, String format) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so the encoded image holds red, green and blue only.
        BufferedImage bi = new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            // Even columns are red and odd columns blue, so a width of 2 yields red then blue, the
            // same order as RGB.
            bi.setRGB(x, 0, x % 2 == 0 ? 0xff0000 : 0x0000ff);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, format, bos);
        return bos.toByteArray();
    }

    private static String content(PdfReader reader, int page) throws Exception {
        // ISO-8859-1 gives one char per byte, so operators such as "1 0 0 rg" can be searched for
        // as text.
        return new String(reader.getPageContent(page), "ISO-8859-1");
    }

    private static byte[] pixels(PdfReader reader, int page) throws Exception {
        return PdfReader.getStreamBytes(image(reader, page));
    }

    /** The page's image: drawn directly, or inside the form drawn on page 2. */
    private static PRStream image(PdfReader reader, int page) {
        PdfDictionary resources = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
        // Each pass takes the first XObject of the current resources. An image is returned;
        // otherwise the search moves into that form's own resources. This relies on each level
        // holding a single XObject, as colouredPdf builds it.
        while (true) {
            PdfDictionary xobjects = resources.getAsDict(PdfName.XOBJECT);
            PRStream stream = (PRStream) xobjects.getAsStream(xobjects.getKeys().iterator().next());
            if (PdfName.IMAGE.equals(stream.getAsName(PdfName.SUBTYPE))) {
                return stream;
            }
            resources = stream.getAsDict(PdfName.RESOURCES);
        }
    }
}
