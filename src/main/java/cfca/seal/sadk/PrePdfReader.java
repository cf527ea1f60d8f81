/*
 * Wraps one PdfReader and hands it out through getPdfReader. The reader is built from a file path,
 * a byte array or an input stream, or taken as given. Every constructor sets the field, and
 * nothing here closes the reader.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;
import java.io.InputStream;

public class PrePdfReader {
    PdfReader pdfReader;

    // 获取PdfReader实例
    public PrePdfReader(String pdfFilePath) throws IOException {
        pdfReader = new PdfReader(pdfFilePath);
    }

    // 获取PdfReader实例
    public PrePdfReader(byte[] pdfBytes) throws IOException {
        pdfReader = new PdfReader(pdfBytes);
    }

    // 获取PdfReader实例
    public PrePdfReader(InputStream pdfInputStream) throws IOException {
        pdfReader = new PdfReader(pdfInputStream);
    }

    // 获取PdfReader实例
    public PdfReader getPdfReader() {
        return pdfReader;
    }

    // 获取PdfReader实例
    public PrePdfReader(PdfReader pdfReader) {
        this.pdfReader = pdfReader;
    }
}
