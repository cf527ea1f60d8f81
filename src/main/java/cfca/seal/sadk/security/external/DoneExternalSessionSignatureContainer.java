/*
 * Builds the final signature bytes for a PDF signature once an external signer is available. The
 * signing library calls sign with the data stream. The container picks a format from three inputs:
 * the encryption algorithm of its ExternalSignature, the Filter and SubFilter in its own
 * dictionary, and the bit flags in deferredType. Depending on the branch, it builds a PKCS#7
 * around a raw signature, or it returns the external signer's output unchanged. The chain, TSA
 * client, crypto standard and deferred type come from setters and must be set before sign.
 * modifySigningDictionary copies the dictionary into the PDF, and getExternalSignatureSize gives
 * the space to reserve.
 */
package cfca.seal.sadk.security.external;

import cfca.com.itextpdf.text.io.StreamUtil;
import cfca.com.itextpdf.text.pdf.PdfDictionary;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.security.CrlClient;
import cfca.com.itextpdf.text.pdf.security.DigestAlgorithms;
import cfca.com.itextpdf.text.pdf.security.ExternalDigest;
import cfca.com.itextpdf.text.pdf.security.ExternalSignature;
import cfca.com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import cfca.com.itextpdf.text.pdf.security.MakeSignature;
import cfca.com.itextpdf.text.pdf.security.OcspClient;
import cfca.com.itextpdf.text.pdf.security.PdfPKCS7;
import cfca.com.itextpdf.text.pdf.security.TSAClient;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7SignedData;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.seal.sadk.cert.PdfX509Certificate;
import cfca.seal.sadk.security.deferred.ReservedPdfPKCS7.Type;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;

/**
 * 外部签名完成后的最终进程的签名容器
 */
public class DoneExternalSessionSignatureContainer implements ExternalSignatureContainer {


    /**
     * Holds Filter and SubFilter; sign reads them to choose a branch, and modifySigningDictionary
     * copies them into the PDF.
     */
    private PdfDictionary sigDic;
    private Certificate[] chain;
    private Collection<CrlClient> crlList;
    private OcspClient ocspClient;
    private TSAClient tsaClient;
    private MakeSignature.CryptoStandard cryptoStandard;
    private ExternalSignature externalSignature;
    private ExternalDigest externalDigest;
    /**
     * Cached size estimate; zero means getExternalSignatureSize has not computed it yet.
     */
    private int externalSignatureSize;
    /**
     * Bit flags tested with a mask-and-compare, so one value can combine a source flag
     * (SOURCE_CONTENTS_ENCODED or SOURCE_CONTENTS_FULL) with a signer flag such as
     * EXTERNAL_RSA_PKCS1.
     */
    private int deferredType;


    public DoneExternalSessionSignatureContainer(PdfDictionary sigDic) {
        this.sigDic = sigDic;
    }


    public DoneExternalSessionSignatureContainer(PdfName filter, PdfName subFilter) {
        this.sigDic = new PdfDictionary();
        this.sigDic.put(PdfName.FILTER, filter);
        this.sigDic.put(PdfName.SUBFILTER, subFilter);
    }


    /**
     * The only constructor that sets externalSignature and externalDigest, and sign reads
     * externalSignature on its first line.
     */
    public DoneExternalSessionSignatureContainer(
            PdfName filter,
            PdfName subFilter,
            ExternalDigest externalDigest,
            ExternalSignature externalSignature) {

        this.sigDic = new PdfDictionary();
        this.sigDic.put(PdfName.FILTER, filter);
        this.sigDic.put(PdfName.SUBFILTER, subFilter);
        this.externalDigest = externalDigest;
        this.externalSignature = externalSignature;
    }


    public byte[] sign(InputStream data) throws GeneralSecurityException {

        String encryptionAlgorithm = externalSignature.getEncryptionAlgorithm();
        String hashAlgorithm = externalSignature.getHashAlgorithm();
        PdfName filterName = sigDic.getAsName(PdfName.FILTER);
        PdfName subFilterName = sigDic.getAsName(PdfName.SUBFILTER);
        // Returned unchanged when no branch matches the algorithm, filters and flags.
        byte[] encodedSig = new byte[0];

        try {
            Collection<byte[]> crlBytes = null;
            // The update clause does all the work: it tries each certificate in order and stops at
            // the first one for which processCrl returns a non-null collection.
            for (int i = 0; null != chain && crlBytes == null && i < chain.length; crlBytes = MakeSignature.processCrl(chain[i++], crlList)) {
            }
            /**
             * 产生签名，根据不同的场景来生产不同的类型
             */
            if ("RSA".equals(encryptionAlgorithm) &&
                    (PdfName.ADOBE_PPKLITE.equals(filterName)) &&
                    ((PdfName.ETSI_CADES_DETACHED.equals(subFilterName)) ||
                            (PdfName.ADBE_PKCS7_DETACHED.equals(subFilterName)))) {

                // SOURCE_CONTENTS_ENCODED with EXTERNAL_RSA_PKCS1: the full PKCS#7 is built here. The
                // data is hashed, the authenticated attributes are signed externally, and the result
                // is wrapped with an optional OCSP response, CRLs and a timestamp.
                if (Type.SOURCE_CONTENTS_ENCODED == (Type.SOURCE_CONTENTS_ENCODED & deferredType)
                        && Type.EXTERNAL_RSA_PKCS1 == (Type.EXTERNAL_RSA_PKCS1 & deferredType)) {

                    // No private key is passed; the signature value is supplied later by the
                    // external signer through setExternalDigest.
                    PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, externalDigest, false);
                    byte[] hash = DigestAlgorithms.digest(data, externalDigest.getMessageDigest(hashAlgorithm));
                    // The same Calendar goes to both getAuthenticatedAttributeBytes and
                    // getEncodedPKCS7, so the attributes encoded into the PKCS#7 match the bytes
                    // the external signer signed.
                    Calendar cal = Calendar.getInstance();
                    byte[] ocsp = null;
                    // OCSP needs the signer certificate and its issuer, so the chain must hold at
                    // least two entries.
                    if (chain.length >= 2 && ocspClient != null) {
                        ocsp = ocspClient.getEncoded((X509Certificate) chain[0], (X509Certificate) chain[1], null);
                    }
                    byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, ocsp, crlBytes, cryptoStandard);
                    byte[] extSignature = externalSignature.sign(sh);
                    sgn.setExternalDigest(extSignature, null, externalSignature.getEncryptionAlgorithm());
                    encodedSig = sgn.getEncodedPKCS7(hash, cal, tsaClient, ocsp, crlBytes, cryptoStandard);

                } else if (Type.SOURCE_CONTENTS_FULL == (Type.SOURCE_CONTENTS_FULL & deferredType)
                        && Type.EXTERNAL_RSA_PKCS1 == (Type.EXTERNAL_RSA_PKCS1 & deferredType)) {

                    // The whole content is read into memory and signed externally; the raw PKCS#1
                    // result is then wrapped in PKCS#7 with only the signer certificate chain[0].
                    byte[] srcBytes = StreamUtil.inputStreamToArray(data);
                    byte[] extSignature = externalSignature.sign(srcBytes);
                    BCSoftLib bclib = new BCSoftLib();
                    PKCS7SignedData p7 = new PKCS7SignedData(bclib);
                    X509Cert x509Cert = new X509Cert(chain[0].getEncoded());


                    /**
                     * 指定签名算法
                     */
                    Mechanism mechanism = null;
                    // Only these three exact names produce a mechanism; any other hash name
                    // reaches packageSignedData with a null mechanism.
                    if ("SHA1".equals(hashAlgorithm)) {
                        mechanism = new Mechanism("sha1WithRSAEncryption");
                    } else if ("SHA256".equals(hashAlgorithm)) {
                        mechanism = new Mechanism("sha256WithRSAEncryption");
                    } else if ("SHA512".equals(hashAlgorithm)) {
                        mechanism = new Mechanism("sha512WithRSAEncryption");
                    }
                    encodedSig = p7.packageSignedData(false, null, null, extSignature, mechanism, new X509Cert[]{x509Cert});

                } else if (Type.SOURCE_CONTENTS_FULL == (Type.SOURCE_CONTENTS_FULL & deferredType)
                        && Type.EXTERNAL_RSA_PKCS7 == (Type.EXTERNAL_RSA_PKCS7 & deferredType)) {

                    // Here the external signer already returns a complete PKCS#7, which is used as
                    // is.
                    byte[] srcBytes = StreamUtil.inputStreamToArray(data);
                    encodedSig = externalSignature.sign(srcBytes);
                }

            } else if ("RSA".equals(encryptionAlgorithm) &&
                    PdfName.CFCA_TrustSignPDF.equals(filterName) &&
                    (PdfName.RSA_BASE64_SHA1.equals(subFilterName))) {
                // Under the TrustSignPDF filter, the digest is Base64-encoded before it is signed.
                // That Base64 text, not the raw hash, is what getEncodedPKCS7 receives, with no
                // signing time, OCSP or CRLs.
                PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, externalDigest, false);
                byte[] srcBytes = StreamUtil.inputStreamToArray(data);
                byte[] hash = DigestAlgorithms.digest(new ByteArrayInputStream(srcBytes), externalDigest.getMessageDigest(hashAlgorithm));
                hash = Base64.encode(hash);
                byte[] extSignature = externalSignature.sign(hash);
                sgn.setExternalDigest(extSignature, null, externalSignature.getEncryptionAlgorithm());
                encodedSig = sgn.getEncodedPKCS7(hash, null, tsaClient, null, null, cryptoStandard);
            } else if (("SM2").equals(encryptionAlgorithm) &&
                    Type.SOURCE_CONTENTS_FULL == (Type.SOURCE_CONTENTS_FULL & deferredType) &&
                    (Type.EXTERNAL_SM2_PKCS1 == (Type.EXTERNAL_SM2_PKCS1 & deferredType))) {
                //如果为SM2，使用外部签名对认证属性签名，再封装为PKCS7签名数据
                byte[] authenticateAttributeBytes = StreamUtil.inputStreamToArray(data);
                try {
                    /**
                     * 指定签名算法
                     */
                    Mechanism mechanism = new Mechanism("sm3WithSM2Encryption");
                    // The signature may come back as raw 64-byte r||s or as a longer DER SEQUENCE
                    // of two INTEGERs; a result shorter than 64 bytes matches neither case and
                    // leaves encodedSig empty.
                    byte[] signture = externalSignature.sign(authenticateAttributeBytes);

                    BCSoftLib bclib = new BCSoftLib();
                    PKCS7SignedData p7 = new PKCS7SignedData(bclib);
                    PdfX509Certificate pdfX509Certificate = (PdfX509Certificate) chain[0];
                    if (64 == signture.length) {
                        encodedSig = p7.packageSignedData(false, null, null, signture, mechanism, new X509Cert[]{pdfX509Certificate.getX509Cert()});
                    } else if (signture.length > 64) {
                        byte[] rawSM2SignedBytes = new byte[64];
                        ASN1Sequence seq = ASN1Sequence.getInstance(signture);
                        ASN1Integer r = (ASN1Integer) seq.getObjectAt(0);
                        // BigInteger.toByteArray gives minimal two's-complement bytes. A 32-byte
                        // value whose top bit is set gains a leading 0x00 and becomes 33 bytes. A
                        // value with leading zero bytes is shorter, so 31 bytes are copied to
                        // offset 1 and the first byte stays zero.
                        byte[] rBytes = r.getValue().toByteArray();
                        if (rBytes.length == 32) {
                            System.arraycopy(rBytes, 0, rawSM2SignedBytes, 0, 32);
                        } else if (rBytes.length > 32) {
                            // Skips the one sign byte; for a 33-byte array, bytes 1 to 32 fill r.
                            System.arraycopy(rBytes, 1, rawSM2SignedBytes, 0, 32);
                        } else {
                            // 不足32字节时左侧补零
                            System.arraycopy(rBytes, 0, rawSM2SignedBytes, 32 - rBytes.length, rBytes.length);
                        }
                        // s goes into bytes 32 to 63 with the same sign-byte and padding rules as
                        // r.
                        ASN1Integer s = (ASN1Integer) seq.getObjectAt(1);
                        byte[] sBytes = s.getValue().toByteArray();
                        if (sBytes.length == 32) {
                            System.arraycopy(sBytes, 0, rawSM2SignedBytes, 32, 32);
                        } else if (sBytes.length > 32) {
                            System.arraycopy(sBytes, 1, rawSM2SignedBytes, 32, 32);
                        } else {
                            // 不足32字节时左侧补零
                            System.arraycopy(sBytes, 0, rawSM2SignedBytes, 64 - sBytes.length, sBytes.length);
                        }
                        // The rebuilt 64-byte r||s is packaged the same way as a signature that
                        // was already raw.
                        encodedSig = p7.packageSignedData(false, null, null, rawSM2SignedBytes, mechanism, new X509Cert[]{pdfX509Certificate.getX509Cert()});
                    }
                } catch (PKIException e) {
                    // Only the message is kept; the PKIException itself is not attached as the
                    // cause.
                    throw new GeneralSecurityException(e.getMessage());
                }
            } else if (("SM2").equals(encryptionAlgorithm) &&
                    Type.SOURCE_CONTENTS_FULL == (Type.SOURCE_CONTENTS_FULL & deferredType) &&
                    (Type.EXTERNAL_SM2_PKCS7 == (Type.EXTERNAL_SM2_PKCS7 & deferredType))) {
                //如果为SM2，直接返回外部签名对认证属性的签名结果
                byte[] authenticateAttributeBytes = StreamUtil.inputStreamToArray(data);
                // As in the RSA PKCS#7 branch, the external result is returned without any
                // wrapping.
                encodedSig = externalSignature.sign(authenticateAttributeBytes);
            }
            return encodedSig;

        } catch (IOException e) {
            // Stream read failures and PKI errors both leave as GeneralSecurityException, the only
            // checked exception sign declares.
            throw new GeneralSecurityException(e.getMessage());
        } catch (PKIException e) {
            throw new GeneralSecurityException(e.getMessage());
        }
    }


    public void modifySigningDictionary(PdfDictionary signDic) {
        // putAll copies every entry of sigDic, not just Filter and SubFilter, overwriting matching
        // keys in signDic.
        signDic.putAll(sigDic);
    }


    public void setTSAClient(TSAClient tsaClient) {
        this.tsaClient = tsaClient;
    }


    public void setCryptoStandard(MakeSignature.CryptoStandard cryptoStandard) {
        this.cryptoStandard = cryptoStandard;
    }


    /**
     * chain[0] is treated as the signer certificate, and the SM2 branch casts it to
     * PdfX509Certificate.
     */
    public void setCertificateChain(Certificate[] chain) {
        this.chain = chain;
    }


    public void setDeferredType(int deferredType) {
        this.deferredType = deferredType;
    }


    /**
     * Repeats the CRL lookup from sign, so the reserved space allows for the same CRL bytes.
     */
    public int getExternalSignatureSize() {
        Collection<byte[]> crlBytes = null;
        for (int i = 0; null != chain && crlBytes == null && i < chain.length; crlBytes = MakeSignature.processCrl(chain[i++], crlList)) {
        }

        // Computed once and cached. The base is 8192 bytes, plus each CRL length plus 10, plus
        // 4192 each for OCSP and TSA. For example, one 1000-byte CRL with a TSA client gives 8192
        // + 1010 + 4192 = 13394.
        if (externalSignatureSize == 0) {
            externalSignatureSize = 8192;
            if (crlBytes != null) {
                for (byte[] element : crlBytes) {
                    externalSignatureSize += element.length + 10;
                }
            }
            if (ocspClient != null) {
                externalSignatureSize += 4192;
            }
            if (tsaClient != null) {
                externalSignatureSize += 4192;
            }
        }
        return externalSignatureSize;
    }


}
