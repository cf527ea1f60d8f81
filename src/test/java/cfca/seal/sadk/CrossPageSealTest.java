package cfca.seal.sadk;

import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.seal.TestKeys;
import cfca.seal.TestPdfs;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrossPageSealTest {

    /** Seals pages from..to of a 3-page PDF with a 121 x 119 px image cut by the style. */
    static byte[] crossPage(int style, int from, int to) throws Exception {
        // Both sizes are odd, so the halves differ by one pixel: 60 and 61 across, 59 and 60 down.
        BufferedImage image = new BufferedImage(121, 119, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillOval(0, 0, 121, 119);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // At 1f a piece's size in points equals its size in pixels, which assertPieces relies on.
        PrePdfSeal seal = new PrePdfSeal(TestKeys.rsaPfx(PdfSealTest.PWD), PdfSealTest.PWD, png.toByteArray(), 1f, "RSA", "SHA256");
        DonePdfSeal done = PdfSealTest.done(seal, TestPdfs.pdf("one", "two", "three"), new PrePdfSealExtra("reason", "beijing"));
        done.updateLocationInfoByCrossPage(style, from, to, 100, 200);
        return done.createPdfSeal(0);
    }

    /** Asserts one seal per page, in page order, lower-left at (100, 200), of the given piece sizes. */
    static void assertPieces(byte[] sealed, int firstPage, int[] widths, int[] heights) throws Exception {
        AcroFields fields = new PdfReader(sealed).getAcroFields();
        // Signature names are assumed to come back in signing order, which here is page order.
        List<String> names = fields.getSignatureNames();
        assertEquals(widths.length, names.size());
        for (int i = 0; i < widths.length; i++) {
            AcroFields.FieldPosition pos = fields.getFieldPositions(names.get(i)).get(0);
            Rectangle r = pos.position;
            assertEquals(firstPage + i, pos.page);
            // Each edge sits 2 pt outside the requested corner (100, 200), so the width and height
            // each grow by 4.
            assertEquals(98, r.getLeft(), 0.01);
            assertEquals(198, r.getBottom(), 0.01);
            assertEquals(widths[i] + 4, r.getWidth(), 0.01);
            assertEquals(heights[i] + 4, r.getHeight(), 0.01);
        }
    }

    @Test
    public void eachPageGetsItsStrip() throws Exception {
        byte[] sealed = crossPage(3, 1, 3);
        PdfSealTest.assertVerifies(sealed, "RSA Signer");
        // 121 px cut in three strips: 40, 40, 41
        assertPieces(sealed, 1, new int[] { 40, 40, 41 }, new int[] { 119, 119, 119 });
    }

    @Test
    public void halvesAreUsedInTurn() throws Exception {
        // style 1: left and right halves, the left one again on the third page
        byte[] sealed = crossPage(1, 1, 3);
        assertTrue(new PdfSealVerifier(sealed).isPKCS7Valid());
        // Style 1 gives two pieces for three pages, so the left half is used again on page 3.
        assertPieces(sealed, 1, new int[] { 60, 61, 60 }, new int[] { 119, 119, 119 });
        // style 2: top and bottom halves, on pages 2 and 3 only
        sealed = crossPage(2, 2, 3);
        assertTrue(new PdfSealVerifier(sealed).isPKCS7Valid());
        // The top piece is image rows 0 to 58 (119 / 2 = 59 rows), and the bottom piece takes the
        // remaining 60.
        assertPieces(sealed, 2, new int[] { 121, 121 }, new int[] { 59, 60 });
    }
}
