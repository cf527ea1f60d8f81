/*
 * Writes a signed PDF to the given stream with one signature taken away. The constructor reads the
 * signature names once, and revoke picks its path from their count. With one signature, it removes
 * that field and rewrites the document through PdfStamper. With several, it scans the raw bytes
 * for the MARK_EOF marker and copies the file only up to the end of its second-to-last occurrence.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PdfSealRevoker {

    private PdfReader reader;

    private OutputStream os;

    // 签名名称列表
    ArrayList<String> sigNames;

    // reader.getAcroFields()
    private AcroFields af;

    public PdfSealRevoker(PdfReader reader, OutputStream os) {
        this.reader = reader;
        this.os = os;
        af = reader.getAcroFields();
        sigNames = af.getSignatureNames();
    }

    /**
     * Throws when no signature was found at construction. The single-signature path returns
     * removeField's result. The multi-signature path returns true and closes os and the reader
     * itself.
     */
    public boolean revoke() throws DocumentException, IOException {
        boolean isOK = false;
        int sigNamesSize = sigNames.size();

        // 未找到签名
        if (sigNamesSize == 0) {
            throw new DocumentException("No signature found in the pdf file!");
        } else if (sigNamesSize == 1) {
            AcroFields af = reader.getAcroFields();
            isOK = af.removeField(af.getSignatureNames().get(0));
            PdfStamper stamper = new PdfStamper(reader, os);
            stamper.close();
        } else {
            int[] MARK_EOF = {0x25, 0x25, 0x45, 0x4F, 0x46};

            long fileLength = reader.getFileLength();
            RandomAccessFileOrArray rafa = reader.getSafeFile();
            long lastEof = 0;
            long prevEof = 0;

            // Reads six-byte windows. On a miss it rewinds five bytes, so the scan moves forward
            // one byte at a time. The last window starts five bytes before the end, so a marker
            // that ends the file is found; its sixth byte is then read past the end as -1.
            while (rafa.getFilePointer() <= fileLength - 5) {
                int b0 = rafa.read();
                int b1 = rafa.read();
                int b2 = rafa.read();
                int b3 = rafa.read();
                int b4 = rafa.read();
                int b5 = rafa.read();  // 0x0D or something else

                if (b0 == MARK_EOF[0] && b1 == MARK_EOF[1] && b2 == MARK_EOF[2]
                        && b3 == MARK_EOF[3] && b4 == MARK_EOF[4]) {
                    // lastEof and prevEof hold the positions just past the two most recent
                    // matches. A marker at offset 100 followed by 0x0D reads one extra byte and
                    // gives 107; otherwise the result is 106. Each new match shifts lastEof into
                    // prevEof, and since a match is not rewound, the scan resumes at lastEof.
                    if (lastEof == 0) {

                        if (b5 == 0x0D) {
                            rafa.read();
                            lastEof = rafa.getFilePointer();
                        } else {
                            lastEof = rafa.getFilePointer();
                        }
                    } else {
                        prevEof = lastEof;
                        if (b5 == 0x0D) {
                            rafa.read();
                            lastEof = rafa.getFilePointer();
                        } else {
                            lastEof = rafa.getFilePointer();
                        }
                    }
                } else {
                    rafa.seek(rafa.getFilePointer() - 5);
                }
            }
            // Copies bytes [0, prevEof) one at a time, so the output ends right after the
            // second-to-last marker. If only one marker was found, prevEof is still 0 and nothing
            // is written.
            rafa.seek(0);

            while (rafa.getFilePointer() < prevEof) {
                int value = rafa.read();
                os.write(value);
            }

            os.close();
            reader.close();
            isOK = true;
        }

        return isOK;
    }
}
