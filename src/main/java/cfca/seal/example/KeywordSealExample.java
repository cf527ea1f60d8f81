/*
 * Seals a contract PDF at a keyword using an SM2 key file and a seal image. It writes the signed
 * bytes to a file, then reads those bytes back to print each signature name with its signer's
 * subject and whether the PKCS#7 data is valid.
 */
package cfca.seal.example;

import cfca.sadk.system.FileHelper;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.seal.sadk.DonePdfSeal;
import cfca.seal.sadk.PdfSealVerifier;
import cfca.seal.sadk.PrePdfReader;
import cfca.seal.sadk.PrePdfSeal;
import cfca.seal.sadk.PrePdfSealExtra;

import java.io.FileOutputStream;

/**
 * 示例：用SM2密钥文件和印章图片按关键字盖章，再验证盖章后的PDF
 */
public class KeywordSealExample {

    public static void main(String[] args) throws Exception {
        // The password unlocks the SM2 key file read just before it.
        PrePdfSeal prePdfSeal = new PrePdfSeal(FileHelper.read("TestData/sm2/sm2_123123.sm2"), "123123",
                FileHelper.read("TestData/1.png"), 1.0f, "SM2", "SM3");
        DonePdfSeal donePdfSeal = new DonePdfSeal();
        donePdfSeal.initPdfReader(new PrePdfReader("TestData/contract.pdf"));
        donePdfSeal.initPdfSeal(prePdfSeal);
        donePdfSeal.initPdfSealExtra(new PrePdfSealExtra("contract", "beijing"));
        // A keyword found nowhere in the PDF makes this throw DocumentException instead of signing
        // without a seal.
        donePdfSeal.updateLocationInfoByKeyword("甲方（盖章）");
        byte[] sealedPdf = donePdfSeal.createPdfSeal(0);
        FileOutputStream fos = new FileOutputStream("TestData/contract-sealed.pdf");
        fos.write(sealedPdf);
        fos.close();

        // The verifier works on the signed bytes still in memory, not on the file written above.
        PdfSealVerifier verifier = new PdfSealVerifier(sealedPdf);
        for (String name : verifier.getSigNames()) {
            X509Cert cert = verifier.getSigNameCertMap().get(name);
            System.out.println("seal " + name + " signed by " + cert.getSubject());
        }
        System.out.println("verified: " + verifier.isPKCS7Valid());
    }
}
