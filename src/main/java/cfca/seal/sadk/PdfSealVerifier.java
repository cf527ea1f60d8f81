/*
 * Verifies the PKCS#7 signatures of a PDF. While doing so, it records the signing certificate, the
 * PdfPKCS7 object, the field positions and the covered byte range, each keyed by signature name.
 * Either verifyPKCS7 overload fills these maps and sets isPKCS7Valid. The getters hand the data
 * out only while that flag is true and throw DocumentException otherwise. The field-filtered
 * getters select names through getSigNames(field) by substring, and getUncoveredByteRange combines
 * the stored ranges with fileLength to find the bytes past the furthest-reaching signature.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.PdfArray;
import cfca.com.itextpdf.text.pdf.PdfNumber;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.security.PdfPKCS7;
import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PdfSealVerifier {

    /**
     * Set by each verifyPKCS7 call. It gates every map and name getter except
     * getCoveredByteRangeMap and getUncoveredByteRange.
     */
    private boolean isPKCS7Valid = false;

    static {
        // Runs once, when the class loads, and registers the Bouncy Castle JCE provider with
        // java.security.Security before any verification.
        Security.addProvider(new BouncyCastleProvider());
    }

    // 签名证书、签名、签名坐标信息,key为签名名称
    private HashMap<String, X509Cert> sigNameCertMap;
    private HashMap<String, PdfPKCS7> sigNamePKCS7Map;
    private HashMap<String, List<AcroFields.FieldPosition>> signaturePositionMap;
    private HashMap<String, PdfArray> coveredByteRangeMap;

    /**
     * Length of the PDF most recently verified; getUncoveredByteRange measures the trailing gap
     * against it.
     */
    private long fileLength;

    /**
     * Names in the order they were processed; these are the same keys used by the four maps.
     */
    private ArrayList<String> sigNames;

    /**
     * Returned without the isPKCS7Valid check, so the map may come from a failed verification. It
     * is null until a verifyPKCS7 call finds a signature.
     */
    public HashMap<String, PdfArray> getCoveredByteRangeMap() {
        return coveredByteRangeMap;
    }

    /**
     * Picks the signature whose range reaches furthest and returns [start, length] for the bytes
     * after it up to fileLength. It needs at least one entry in coveredByteRangeMap, so
     * verifyPKCS7 must have recorded a signature first.
     */
    public PdfArray getUncoveredByteRange() {
        long[] uncoveredByteRange = new long[2];
        long maxPos = 0;
        String sigName = null;
        Iterator<String> iter = coveredByteRangeMap.keySet().iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            PdfArray tmpByteArray = coveredByteRangeMap.get(name);
            long[] tmpLongArray = tmpByteArray.asLongArray();
            // A range reads [start1, len1, start2, len2], so its last covered byte is start2 +
            // len2 - 1; for example, [0, 1000, 3000, 500] ends at 3499.
            long coveredPos = tmpLongArray[2] + tmpLongArray[3] - 1;
            if (maxPos < coveredPos) {
                maxPos = coveredPos;
                sigName = name;
            }
        }

        PdfArray maxByteArray = coveredByteRangeMap.get(sigName);
        long[] maxLongArray = maxByteArray.asLongArray();
        // Continuing that example with fileLength 4000 gives start 3500 and length 500. A length
        // of 0 means the furthest signature reaches the end of the file.
        uncoveredByteRange[0] = maxLongArray[2] + maxLongArray[3];
        uncoveredByteRange[1] = fileLength - uncoveredByteRange[0];
        PdfArray uncoveredRange = new PdfArray();
        PdfNumber pdfNumber0 = new PdfNumber(uncoveredByteRange[0]);
        PdfNumber pdfNumber1 = new PdfNumber(uncoveredByteRange[1]);
        uncoveredRange.add(pdfNumber0);
        uncoveredRange.add(pdfNumber1);
        return uncoveredRange;
    }

    /**
     * Verifies right away; read the outcome through isPKCS7Valid().
     */
    public PdfSealVerifier(byte[] sealedPdf) throws PKIException, IOException, GeneralSecurityException {
        isPKCS7Valid = verifyPKCS7(sealedPdf);
    }

    public PdfSealVerifier(PdfReader pdfReader) throws PKIException, GeneralSecurityException {
        isPKCS7Valid = verifyPKCS7(pdfReader);
    }

    /**
     * Leaves isPKCS7Valid false, so the getters throw until verifyPKCS7 is called.
     */
    public PdfSealVerifier() {

    }

    /**
     * Signatures are checked in the order getSignatureNames returns them, and checking stops at
     * the first failure. The maps then hold only names up to and including the failed one.
     * isPKCS7Valid is cleared first, so when no signature is found or the check throws, the getters
     * refuse the maps of any earlier call.
     */
    public boolean verifyPKCS7(PdfReader pdfReader) throws GeneralSecurityException, PKIException {
        boolean isAllPKCS7OK = true;
        boolean isAPKCS7OK = true;
        isPKCS7Valid = false;
        try {

            fileLength = pdfReader.getFileLength();
            AcroFields af = pdfReader.getAcroFields();
            ArrayList<String> names = af.getSignatureNames();

            // no signature
            if (names == null || names.isEmpty())
                return false;
            sigNameCertMap = new HashMap<String, X509Cert>();
            sigNamePKCS7Map = new HashMap<String, PdfPKCS7>();
            sigNames = new ArrayList<String>();

            coveredByteRangeMap = new HashMap<String, PdfArray>();
            // 签名坐标列表
            signaturePositionMap = new HashMap<String, List<AcroFields.FieldPosition>>();
            for (Iterator<String> nameIter = names.iterator(); nameIter.hasNext(); ) {
                String name = nameIter.next();
                PdfPKCS7 pkcs7 = af.verifySignature(name);
                List<AcroFields.FieldPosition> fieldPositionList = af.getFieldPositions(name);
                // Takes no name. It is paired with name only because it is read directly after
                // verifySignature(name), so keep these calls together and in this order.
                PdfArray coveredByteRange = af.getCoveredByteRange();
                X509Certificate x509Certificate = pkcs7.getSigningCertificate();
                X509Cert x509Cert = new X509Cert(x509Certificate.getEncoded());
                sigNames.add(name);
                sigNameCertMap.put(name, x509Cert);
                sigNamePKCS7Map.put(name, pkcs7);
                coveredByteRangeMap.put(name, coveredByteRange);
                signaturePositionMap.put(name, fieldPositionList);

                isAPKCS7OK = pkcs7.verify();
                // Because the loop breaks as soon as this turns false, the result equals the
                // outcome of the last verify() call.
                isAllPKCS7OK = isAllPKCS7OK && isAPKCS7OK;

                if (!isAllPKCS7OK)
                    break;
            }

        } finally {
            // The caller's reader is closed here in every case, including the early return and
            // exceptions, so it cannot be reused after this call.
            if (null != pdfReader) {
                pdfReader.close();
            }
        }

        isPKCS7Valid = isAllPKCS7OK;

        return isAllPKCS7OK;
    }

    /**
     * Follows the same steps as the PdfReader overload, but builds and closes its own reader from
     * the bytes. pdfReader stays null if the PdfReader constructor throws, which is why finally
     * checks for null.
     */
    public boolean verifyPKCS7(byte[] sealedPdfData) throws PKIException, IOException, GeneralSecurityException {
        boolean isAllPKCS7OK = true;
        boolean isAPKCS7OK = true;
        isPKCS7Valid = false;

        PdfReader pdfReader = null;
        try {
            pdfReader = new PdfReader(sealedPdfData);
            fileLength = pdfReader.getFileLength();
            AcroFields af = pdfReader.getAcroFields();
            ArrayList<String> names = af.getSignatureNames();
            // 不存在签名
            if (names == null || names.isEmpty())
                return false;
            sigNameCertMap = new HashMap<String, X509Cert>();
            sigNamePKCS7Map = new HashMap<String, PdfPKCS7>();
            sigNames = new ArrayList<String>();

            coveredByteRangeMap = new HashMap<String, PdfArray>();
            signaturePositionMap = new HashMap<String, List<AcroFields.FieldPosition>>();

            // 循环遍历并验证签名
            for (Iterator<String> nameIter = names.iterator(); nameIter.hasNext(); ) {
                String name = nameIter.next();
                PdfPKCS7 pkcs7 = af.verifySignature(name);
                List<AcroFields.FieldPosition> fieldPositionList = af.getFieldPositions(name);
                PdfArray coveredByteRange = af.getCoveredByteRange();
                X509Certificate x509Certificate = pkcs7.getSigningCertificate();
                X509Cert x509Cert = new X509Cert(x509Certificate.getEncoded());
                sigNames.add(name);
                sigNameCertMap.put(name, x509Cert);
                sigNamePKCS7Map.put(name, pkcs7);
                coveredByteRangeMap.put(name, coveredByteRange);
                signaturePositionMap.put(name, fieldPositionList);

                isAPKCS7OK = pkcs7.verify();
                isAllPKCS7OK = isAllPKCS7OK && isAPKCS7OK;

                if (!isAllPKCS7OK)
                    break;
            }
        } finally {
            if (null != pdfReader) {
                pdfReader.close();
            }
        }

        isPKCS7Valid = isAllPKCS7OK;

        return isAllPKCS7OK;
    }

    /**
     * Returns the internal map itself, so changes made by the caller alter this verifier's state.
     */
    public HashMap<String, X509Cert> getSigNameCertMap() throws DocumentException {
        if (!isPKCS7Valid)
            throw new DocumentException("the sealed pdf is tampered or has not been verified!");
        return sigNameCertMap;
    }

    /**
     * whether all signatures of the sealed pdf have been verified successfully
     */
    public boolean isPKCS7Valid() {
        return isPKCS7Valid;
    }


    /**
     * @param field part of the signature field name
     */
    public HashMap<String, X509Cert> getSigNameCertMap(String field) throws DocumentException {
        // Builds a new map holding only the names chosen by getSigNames(field). That call throws
        // when no name matches, so this method never returns an empty map.
        if (!isPKCS7Valid)
            throw new DocumentException("the sealed pdf is tampered or has not been verified!");
        HashMap<String, X509Cert> tmpSigNameCertMap = new HashMap<String, X509Cert>();
        ArrayList<String> tmpFields = getSigNames(field);
        int sizeOftmpFields = tmpFields.size();

        for (int i = 0; i < sizeOftmpFields; i++) {
            String aTmpfield = tmpFields.get(i);
            X509Cert aCert = sigNameCertMap.get(aTmpfield);
            tmpSigNameCertMap.put(aTmpfield, aCert);
        }

        return tmpSigNameCertMap;
    }


    public HashMap<String, PdfPKCS7> getSigNamePKCS7Map() throws DocumentException {
        if (!isPKCS7Valid) {
            throw new DocumentException("the sealed pdf is tampered or has not been verified!");
        }
        return sigNamePKCS7Map;
    }


    /**
     * Applies the same name selection as getSigNameCertMap(field) to the PdfPKCS7 map.
     */
    public HashMap<String, PdfPKCS7> getSigNamePKCS7Map(String field) throws DocumentException {
        if (!isPKCS7Valid) {
            throw new DocumentException("the sealed pdf is tampered or has not been verified!");
        }
        HashMap<String, PdfPKCS7> tmpSigNamePKCS7Map = new HashMap<String, PdfPKCS7>();
        ArrayList<String> tmpFields = getSigNames(field);
        int sizeOftmpFields = tmpFields.size();

        for (int i = 0; i < sizeOftmpFields; i++) {
            String aTmpfield = tmpFields.get(i);
            PdfPKCS7 pdfPKCS7 = sigNamePKCS7Map.get(aTmpfield);
            tmpSigNamePKCS7Map.put(aTmpfield, pdfPKCS7);
        }
        return tmpSigNamePKCS7Map;
    }

    public HashMap<String, List<AcroFields.FieldPosition>> getSignaturePositionMap() throws DocumentException {
        if (!isPKCS7Valid) {
            throw new DocumentException("the sealed pdf is tampered or has not been verified!");
        }
        return signaturePositionMap;
    }

    public ArrayList<String> getSigNames() throws DocumentException {
        if (!isPKCS7Valid) {
            throw new DocumentException("the sealed pdf is tampered or has not been verified!");
        }
        return sigNames;
    }

    /**
     * Keeps names containing field as a substring, in processing order. With names seal1, seal2
     * and sign1, the field "seal" gives [seal1, seal2]. A null field makes contains throw
     * NullPointerException.
     */
    public ArrayList<String> getSigNames(String field) throws DocumentException {
        ArrayList<String> sigNamesWithSpecField = new ArrayList<String>();
        if (!isPKCS7Valid) {
            throw new DocumentException("the sealed pdf is tampered or has not been verified!");
        }
        String tmpField;
        int sizeOfSigNames = sigNames.size();
        for (int i = 0; i < sizeOfSigNames; i++) {
            tmpField = sigNames.get(i);
            if (tmpField.contains(field)) {
                sigNamesWithSpecField.add(tmpField);
            }
        }

        // An empty selection is reported by throwing, not by returning an empty list.
        if (sigNamesWithSpecField.isEmpty())
            throw new DocumentException("No specific field Signature/Seal found!");
        return sigNamesWithSpecField;
    }
}
