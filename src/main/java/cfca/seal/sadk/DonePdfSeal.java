/*
 * Signs PDFs with one or more seals and offers standalone PDF tools. An instance is prepared with
 * initPdfReader, initPdfSeal and initPdfSealExtra. Then one updateLocationInfoBy... call fills
 * locationInfo and sealType, the offset methods may shift those positions, and a createPdfSeal or
 * createReservedPdfSeal call signs each position in turn. Each signature is written in append mode
 * and reread before the next, so later signatures build on earlier ones. verifyPKCS7 fills the
 * name, certificate and PKCS7 collections that the getSigName... getters require, and the static
 * methods work without instance state.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.BaseColor;
import cfca.com.itextpdf.text.Document;
import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.Font;
import cfca.com.itextpdf.text.Image;
import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.io.StreamUtil;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.com.itextpdf.text.pdf.IntHashtable;
import cfca.com.itextpdf.text.pdf.PRStream;
import cfca.com.itextpdf.text.pdf.PRTokeniser;
import cfca.com.itextpdf.text.pdf.PdfArray;
import cfca.com.itextpdf.text.pdf.PdfContentByte;
import cfca.com.itextpdf.text.pdf.PdfContentParser;
import cfca.com.itextpdf.text.pdf.PdfCopy;
import cfca.com.itextpdf.text.pdf.PdfDate;
import cfca.com.itextpdf.text.pdf.PdfDictionary;
import cfca.com.itextpdf.text.pdf.PdfGState;
import cfca.com.itextpdf.text.pdf.PdfImportedPage;
import cfca.com.itextpdf.text.pdf.PdfIndirectReference;
import cfca.com.itextpdf.text.pdf.PdfLiteral;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.PdfNumber;
import cfca.com.itextpdf.text.pdf.PdfObject;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfSignature;
import cfca.com.itextpdf.text.pdf.PdfSignatureAppearance;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.com.itextpdf.text.pdf.PdfWriter;
import cfca.com.itextpdf.text.pdf.RandomAccessFileOrArray;
import cfca.com.itextpdf.text.pdf.parser.PdfTextExtractor;
import cfca.com.itextpdf.text.pdf.security.BouncyCastleDigest;
import cfca.com.itextpdf.text.pdf.security.ExternalDigest;
import cfca.com.itextpdf.text.pdf.security.ExternalSignature;
import cfca.com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import cfca.com.itextpdf.text.pdf.security.MakeSignature;
import cfca.com.itextpdf.text.pdf.security.PdfPKCS7;
import cfca.com.itextpdf.text.pdf.security.PrivateKeySignature;
import cfca.com.itextpdf.text.pdf.security.TSAClient;
import cfca.com.itextpdf.text.pdf.security.TSAClientBouncyCastle;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.seal.sadk.crosspage.CrossPageStrategy;
import cfca.seal.sadk.keyword.PdfKeywordLocationImpl;
import cfca.seal.sadk.security.deferred.ExternalReservedSignatureContainer;
import cfca.seal.sadk.security.deferred.ReservedPdfPKCS7;
import cfca.seal.sadk.security.external.DoneExternalSessionSignatureContainer;
import cfca.seal.sadk.security.external.ExternalBlankPrivateSignature;
import cfca.seal.sadk.watermark.PageRangeOption;
import cfca.seal.sadk.watermark.WaterMarkOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import static cfca.seal.sadk.keyword.OffsetKeywordStyle.*;

/** 多签盖章的主类
 * 用来构造盖章的PDF、加水印、多签章、合并PDF、拆分PDF、生成带签章域的PDF
 */
public class DonePdfSeal{
    /**
     * Positions to sign, in signing order. Each updateLocationInfoBy... call replaces the whole
     * object, while the offset methods edit its entries in place. createPdfSeal and
     * createReservedPdfSeal read it directly, so one of the update methods has to run before any
     * signing call.
     */
    private LocationInfo locationInfo;
    private PrePdfSeal prePdfSeal;
    private PrePdfSealExtra prePdfSealExtra;
    private PrePdfReader prePdfReader;
    /**
     * Base name for new signature fields. Signing overwrites it with a non-empty user field name
     * or, for blank-field signing, with the blank field's own name, and the new value carries over
     * to later signing calls on the same instance.
     */
    private String fieldName = "DefaultFieldName";
    /**
     * Signature field names in the order AcroFields returned them, filled by verifyPKCS7. It stays
     * null until a verification finds at least one signature, which is why every getter that reads
     * it throws on null.
     */
    private ArrayList sigNames;
    /**
     * Field name to signing certificate, filled in the same loop as sigNames, so each listed name
     * has an entry here.
     */
    private HashMap sigNameCertMap;
    /**
     * Field name to the PdfPKCS7 object that verifySignature returned, filled in the same loop as
     * sigNames and sigNameCertMap.
     */
    private HashMap sigNamePKCS7Map;
    /**
     * One of the SealType constants, set by the updateLocationInfoBy... methods. It decides how
     * the signing loops place each seal, which image index they take, and which offset methods are
     * allowed.
     */
    private int sealType;
    /**
     * Nothing in this class assigns it, so getSigNames(String) always matches by substring.
     */
    private boolean exactMatch = false;
    /**
     * Read by both signing loops. It is only ever set from SignatureOpacity.getVisible() and never
     * reset, so once false it stays false for later signing calls on this instance, even when a
     * later configuration has no opacity settings.
     */
    private boolean isVisible = true;
    /**
     * Scratch rectangle for the current signature. Each non-blank pass starts it as the zero
     * rectangle, adjustAlignment writes the keyword placement into it, and an invisible signature
     * is placed with the zero rectangle as it stands.
     */
    private Rectangle visibleRectangle;

    /**
     * 获取PDF签章位置类
     */
    public LocationInfo getLocationInfo(){
        return locationInfo;
    }

    /**
     * 设置PDF签章位置类，用于自定义PDF印章位置
     */
    public void setLocationInfo(LocationInfo locationInfo){
        this.locationInfo = locationInfo;
    }
    /**
     * 获得所有的签章的签字字段和签字数字证书的映射集合，来自于verifyPKCS7(byte[])，签字时间等可通过证书的方法获取
     */
    public Map getSigNameCertMap() throws DocumentException{
        // Returns the map object itself, so a later verifyPKCS7 call or a change by the caller
        // shows through the returned reference.
        if (sigNameCertMap == null)
            throw new DocumentException("this method must be called after verifyPKCS7(.)");
        return sigNameCertMap;
    }
    /**
     * 获得特定范围的签章的签字字段和签字数字证书的映射集合
     */
    public Map getSigNameCertMap(String field) throws DocumentException{
        if (sigNameCertMap == null)
            throw new DocumentException("this method must be called after verifyPKCS7(.)");
        // A new map that holds only the names getSigNames(field) selects. Because that call throws
        // when nothing matches, this method never returns an empty map.
        Map tmpSigNameCertMap = new HashMap();
        // Throws here, before any map entry is built, when verifyPKCS7 has not run or no name
        // matches field.
        ArrayList tmpFields = getSigNames(field);
        int sizeOftmpFields = tmpFields.size();
        for(int i=0; i<sizeOftmpFields; i++){
            String aTmpfield = (String)tmpFields.get(i);
            X509Cert aCert = (X509Cert)sigNameCertMap.get(aTmpfield);	
            tmpSigNameCertMap.put(aTmpfield, aCert);
        }
        return tmpSigNameCertMap;
    }
    /**
     * 获得所有的签章的签字字段和PKCS7的映射集合，来自于verifyPKCS7(byte[])，签字时间等可通过接口PKCS7获取
     */
    public Map getSigNamePKCS7Map() throws DocumentException{
        if (sigNamePKCS7Map == null)
            throw new DocumentException("this method must be called after verifyPKCS7(.)");
        return sigNamePKCS7Map;
    }
    /** 
     * 获得特定范围的签章的签字字段和PKCS7的映射集合，来自于verifyPKCS7(byte[])，签字时间等可通过接口PKCS7获取
     */
    public Map getSigNamePKCS7Map(String field) throws DocumentException{
        if (sigNamePKCS7Map == null)
            throw new DocumentException("this method must be called after verifyPKCS7(.)");
        Map tmpSigNamePKCS7Map = new HashMap();
        // Same selection as getSigNameCertMap(String), but the values are the stored PdfPKCS7
        // objects from verification.
        ArrayList tmpFields = getSigNames(field);
        int sizeOftmpFields = tmpFields.size();
        for(int i=0; i<sizeOftmpFields; i++){
            String aTmpfield = (String)tmpFields.get(i);
            PdfPKCS7 pdfPKCS7 = (PdfPKCS7)sigNamePKCS7Map.get(aTmpfield);
            tmpSigNamePKCS7Map.put(aTmpfield, pdfPKCS7);
        }
        return tmpSigNamePKCS7Map;
    }
    /**
     * 获得所有的签章的签字字段，来自于verifyPKCS7(byte[])
     */
    public ArrayList getSigNames() throws DocumentException{
        // The live list, holding the names checked up to and including the first failing signature
        // of the last successful verification.
        if (sigNames == null)
            throw new DocumentException("this method must be called after verifyPKCS7(.)");
        return sigNames;
    }
    /**
     * 获得特定范围的签章的签字字段
     */
    public ArrayList getSigNames(String field) throws DocumentException{
        // Filters sigNames by field. With exactMatch false a name is kept when it contains field
        // anywhere: "seal" keeps "seal:3f2a..." and "myseal" alike, so a short field can select
        // more signatures than intended.
        ArrayList sigNamesWithSpecField = new ArrayList();
        if (sigNames == null)
            throw new DocumentException("this method must be called after verifyPKCS7(.)");
        boolean match = false;
        int sizeOfSigNames = sigNames.size();
        for(int i=0; i<sizeOfSigNames; i++){
            String tmpField = (String)sigNames.get(i);
            match = exactMatch?tmpField.equals(field):tmpField.contains(field); //确定是否完全匹配
            if (match){
                sigNamesWithSpecField.add(tmpField);
            }
        }
        // An empty selection is reported as an error rather than returned, and both map getters
        // above rely on that.
        if (sigNamesWithSpecField.isEmpty())
            throw new DocumentException("No specific field Signature/Seal found!");
        return sigNamesWithSpecField;
    }
    /**
     * 用户需要使用new PrePdfReader(InputStream)得到PdfReader的实例
     * 使用此方法初始化PdfReader的实例
     * @param prePdfReader
     */
    public void initPdfReader(PrePdfReader prePdfReader){
        // Must be called before any update or create method, since those dereference prePdfReader
        // without a null check.
        this.prePdfReader = prePdfReader;
    }
    /**
     * 用户需要使用new PrePdfSealExtra()得到PrePdfSealExtra的实例
     * 使用此方法初始化PrePdfSealExtra的实例
     * @param prePdfSealExtra
     */
    public void initPdfSealExtra(PrePdfSealExtra prePdfSealExtra){
        // Required before any create method, which reads buffering, opacity, field name, reason,
        // location, version and TSA settings from it without a null check.
        this.prePdfSealExtra = prePdfSealExtra;
    }
    /**
     * 用户需要使用new PrePdfSeal()得到PrePdfSeal的实例
     * 使用此方法初始化PrePdfSeal的实例
     * @param prePdfSeal
     */
    public void initPdfSeal(PrePdfSeal prePdfSeal){
        // Required before signing, before updateLocationInfoByCrossPage and before the aligned
        // keyword offset, which read images, image scale, keys and algorithms from it.
        this.prePdfSeal = prePdfSeal;
    }
    /**
     *  从未加密的PDF文档中添加电子印章、签字PDF 
     * @param certificationLevel 认证级别
     * @return 盖章之后的PDF字节数据
     * @throws DocumentException
     * @throws IOException io异常 
     * @throws GeneralSecurityException  密钥或证书错误
     */
    public byte[] createPdfSeal(int certificationLevel)throws DocumentException,IOException,GeneralSecurityException{
        // Signs every current location without a timestamp; tsaClient is passed as null.
        return createPdfSealByLocation(locationInfo,null,certificationLevel);
    }
    /** 
     *  从未加密的PDF文档中添加电子印章、签字PDF 
     * @param tsaURL 时间戳服务器的地址
     * @param tsaUserName 时间戳服务器用户名
     * @param tsaPassword 时间戳服务器密码
     * @param certificationLevel 认证级别
     * @return 盖章之后的PDF字节数据
     * @throws DocumentException
     * @throws IOException io异常 
     * @throws GeneralSecurityException  密钥或证书错误
     */
    public byte[] createPdfSeal(String tsaURL, String tsaUserName,
            String tsaPassword, int certificationLevel)
    throws DocumentException,IOException,GeneralSecurityException{
        TSAClient tsaClient=null;
        // tsaClient stays null, meaning no timestamp is requested, when the URL is null or empty.
        if(tsaURL!=null&&!tsaURL.equals("")){
            // Timeouts come from TSASettings when it is present; otherwise the client is built
            // with its own default timeouts.
            PrePdfSealExtra.TSASettings tsaSettings = prePdfSealExtra.getTSASettings();
            if (tsaSettings != null) {
                int connectTimeout = tsaSettings.getConnectTimeout();
                int readTimeout = tsaSettings.getReadTimeout();
                tsaClient = new TSAClientBouncyCastle(tsaURL, tsaUserName, tsaPassword, connectTimeout, readTimeout);
            } else {
                tsaClient = new TSAClientBouncyCastle(tsaURL, tsaUserName, tsaPassword);
            }
            try {
                // One probe request is made before any signing starts. On failure the original
                // exception is dropped: with switchover enabled signing continues without a
                // timestamp, otherwise a fixed IOException is thrown and no PDF is produced.
                testTSA(tsaClient);
            } catch (Exception e){
                //若指定主辅切换则不使用时间戳继续盖章
                if (tsaSettings != null && tsaSettings.switchover()) {
                    tsaClient=null;
                } else {
                    throw new IOException("get timestamp failed!");
                }
            }
        }
        return createPdfSealByLocation(locationInfo, tsaClient, certificationLevel);

    }
    /** 
     *  从未加密的PDF文档中添加电子印章、签字PDF 
     * @param tsaURL 时间戳服务器的地址
     * @param tsaUserName 时间戳服务器用户名
     * @param tsaPassword 时间戳服务器密码
     * @param tsaEstimatedTokenSize 时间戳服务器返回的时间戳token所占字节大小
     * @param tsaDigestAlgorithm 时间戳摘要算法
     * @param certificationLevel 认证级别
     * @return 盖章之后的PDF字节数据
     * @throws DocumentException
     * @throws IOException io异常 
     * @throws GeneralSecurityException  密钥或证书错误
     */
    public byte[] createPdfSeal(String tsaURL, String tsaUserName, String tsaPassword, int tsaEstimatedTokenSize, String tsaDigestAlgorithm, int certificationLevel)
    throws DocumentException,IOException,GeneralSecurityException{
        // Same flow as the four-argument overload; the estimated token size and digest algorithm
        // are only passed to the timestamp client.
        TSAClient tsaClient=null;
        if (tsaURL != null && !tsaURL.equals("")) {
            PrePdfSealExtra.TSASettings tsaSettings = prePdfSealExtra.getTSASettings();
            if (tsaSettings != null) {
                int connectTimeout = tsaSettings.getConnectTimeout();
                int readTimeout = tsaSettings.getReadTimeout();
                tsaClient = new TSAClientBouncyCastle(tsaURL, tsaUserName, tsaPassword, 
                        tsaEstimatedTokenSize, tsaDigestAlgorithm, connectTimeout, readTimeout);
            } else {
                tsaClient = new TSAClientBouncyCastle(tsaURL, tsaUserName, tsaPassword, 
                        tsaEstimatedTokenSize, tsaDigestAlgorithm);
            }
            try {
                testTSA(tsaClient);
            } catch (Exception e) {
                //若指定主辅切换则不使用时间戳继续盖章
                if (tsaSettings != null && tsaSettings.switchover()) {
                    tsaClient = null;
                } else {
                    throw new IOException("get timestamp failed!");
                }
            }
        }
        return createPdfSealByLocation(locationInfo, tsaClient, certificationLevel);
    }

    /**
     * 按位置信息逐个盖章，每盖一个章后以结果重新读取PDF
     * @param locationInfo
     * @param tsaClient
     * @param certificationLevel
     * @return 盖章之后的PDF字节数据
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     */
    private  byte[] createPdfSealByLocation(LocationInfo locationInfo, TSAClient tsaClient, int certificationLevel)
    throws DocumentException,IOException,GeneralSecurityException{
        // Runs one pass per location. Each pass opens an append-mode stamper on the current
        // reader, builds the appearance and field for that location, signs locally or through an
        // external container, then rereads the written bytes as the next reader. Returns the bytes
        // of the last pass; with zero locations the loop does not run and null is returned.
        byte[] sealedPdfBytes = null;
        ByteArrayOutputStream bos = null;
        FileOutputStream fos = null;
        PrePdfSealExtra.TempFileBufferStrategy tempFileBufferStrategy = null;

        // A null strategy buffers each pass in memory; a TempFileBufferStrategy writes each pass
        // to its file and reads the file back after signing.
        PrePdfSealExtra.BufferStrategy bufferStrategy = prePdfSealExtra.getBufferStrategy();
        PrePdfSealExtra.SignatureOpacity signatureOpacity = prePdfSealExtra.getSignatureOpacity();
        if(null == bufferStrategy){
            bos = new ByteArrayOutputStream();
        }else if (bufferStrategy instanceof PrePdfSealExtra.TempFileBufferStrategy){
            tempFileBufferStrategy = (PrePdfSealExtra.TempFileBufferStrategy)bufferStrategy;
            fos = new FileOutputStream(tempFileBufferStrategy.tempFile);
        }

        // Signing works on a reader built from the prepared one; after the first pass it is
        // replaced by readers over the freshly signed bytes.
        PdfReader workPdfReader = new PdfReader(prePdfReader.getPdfReader());    //clone reader from prereader
        // Kept so each reread of signed output can open an owner-password protected document
        // again; null when the document was opened without one.
        byte[] password = workPdfReader.getOwnerPassword();
        // Each location yields one pass, so the count fixes how many signatures the result gains.
        int cntSeal = locationInfo.getCntSeal();

        for (int i = 0; i < cntSeal; i ++){   //begin盖章 
            PdfStamper stamper = null;
            PdfSignatureAppearance appearance = null;
            if(null == bufferStrategy){
                // '\0' keeps the PDF version, null keeps the stamper's work in memory, and true
                // selects append mode, so each signature is added after the existing bytes as an
                // incremental update.
                stamper = PdfStamper.createSignature(workPdfReader, bos, '\0', (File)null, true);
            }else if (bufferStrategy instanceof PrePdfSealExtra.TempFileBufferStrategy){
                File tempFile = tempFileBufferStrategy.tempFile;
                // The stamper's file name is the temp file's bare name plus ".stamper", so it is
                // resolved against the working directory rather than the temp file's folder.
                File stpTempFile = new File(tempFile.getName()+".stamper");
                stamper = PdfStamper.createSignature(workPdfReader, fos, '\0', stpTempFile, true);
            }
            appearance = stamper.getSignatureAppearance();	

            Image image = null;
            // Entry i of the location list drives pass i, so list order is signing order.
            SignatureLandscape signatureLandscape = locationInfo.getLocSignatureLandscapeInfoList().get(i);
            // Blank-field signing reuses an existing field, so no rectangle or page is computed;
            // the field is found by the name stored in the location.
            if(sealType == SealType.BLANKSIGNATURE){   //sign into blank signature
                String blankSigFieldName = signatureLandscape.fieldName;
                // The instance field is overwritten so that setVisibleSignature(fieldName) below
                // targets this blank field; the value remains after the call.
                fieldName = blankSigFieldName;
                image = prePdfSeal.getImage(0);	
                if(image != null){
                    appearance.setSignatureGraphic(image);
                    appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                }else{
                    // Without an image the field shows text; layer-2 text and font are applied
                    // only when a Layer2Appearance is configured.
                    appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);

                    PrePdfSealExtra.Layer2Appearance layer2Appearance = prePdfSealExtra.getLayer2Appearance();  	
                    if (null != layer2Appearance){
                        String layer2Text = layer2Appearance.getLayer2Text();
                        Font layer2Font = layer2Appearance.getLayer2Font();
                        appearance.setLayer2Font(layer2Font);
                        appearance.setLayer2Text(layer2Text);
                    }
                }
                appearance.setAcro6Layers(false);
                // With opacity settings the fill opacity is applied, and the multiply blend mode
                // only when that mode is selected; without settings the graphics state still uses
                // multiply blending at default opacity.
                if (null != signatureOpacity){
                    float fillOpacity = signatureOpacity.getFillOpacity();
                    int gsBlendMode = signatureOpacity.getGSBlendMode();
                    PdfGState gState = new PdfGState();
                    gState.setFillOpacity(fillOpacity);
                    if(PrePdfSealExtra.SignatureOpacity.GSBlendMode.MULTIPLY == gsBlendMode){
                        gState.put(PdfName.BM, PdfGState.BM_MULTIPLY);
                        gState.put(PdfName.TYPE, PdfName.EXTGSTATE);
                    }
                    appearance.setGState(gState);
                }else{
                    PdfGState gState = new PdfGState();
                    gState.put(PdfName.BM, PdfGState.BM_MULTIPLY);
                    gState.put(PdfName.TYPE, PdfName.EXTGSTATE);
                    appearance.setGState(gState);
                }
                appearance.setVisibleSignature(fieldName);
            }else { //sign by coordinate / keyword / cross page
                // Page rotation matters only for the text-only box below, where a non-zero angle
                // swaps width and height.
                int rotationAngle = workPdfReader.getPageRotation(signatureLandscape.page);
                visibleRectangle = new Rectangle(0.0f, 0.0f, 0.0f, 0.0f);
                // A non-empty user field name replaces fieldName and stays in effect for later
                // passes and later calls.
                String userFieldName = prePdfSealExtra.getFieldName();
                if (null != userFieldName && !"".equals(userFieldName)){
                    fieldName = userFieldName;				
                }

                // Visibility is taken from the opacity settings when present; otherwise the
                // current isVisible value is kept.
                if (null != signatureOpacity){
                    isVisible = signatureOpacity.getVisible();
                }
                if (isVisible){  //can see seal
                    float pixelImageHeight = 0.0f;//pixel
                    float pointImageHeight = 0.0f;
                    float scaledPointImageHeight = 0.0f;
                    float pixelImageWidth = 0.0f;
                    float pointImageWidth = 0.0f;
                    float scaledPointImageWidth = 0.0f;
                    float llxAppearance = 100.0f;
                    float llyAppearance = 100.0f;
                    float urxAppearance = 200.0f;
                    float uryAppearance = 200.0f;
                    float imageScale = prePdfSeal.getImageScale();
                    // Cross-page signing takes image i+1 for location i, so image 0 is not used
                    // there; every other mode reuses image 0 for all locations.
                    if (sealType == SealType.CROSSPAGE) //cross page
                        image = prePdfSeal.getImage(i+1);
                    else
                        image = prePdfSeal.getImage(0);	

                    if (image != null){
                        // Pixels become points through the horizontal DPI for both axes. Example:
                        // a 300 by 150 pixel image at 300 DPI is 72 by 36 points, and with scale
                        // 0.5 the seal is 36 by 18. A DPI of 0 is treated as 72, so one pixel is
                        // one point.
                        int dpiX = image.getDpiX();// DPI per inch
                        dpiX = (dpiX == 0)?72:dpiX;
                        pixelImageHeight = image.getHeight();
                        pointImageHeight = (pixelImageHeight / dpiX) * 72.0f;//point (1/72 inch)
                        scaledPointImageHeight = pointImageHeight * imageScale;//scaled image height in points
                        pixelImageWidth = image.getWidth();
                        pointImageWidth = (pixelImageWidth / dpiX) * 72.0f;
                        scaledPointImageWidth = pointImageWidth * imageScale;
                        appearance.setSignatureGraphic(image);
                        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                    }else{
                        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);//text signature style.
                    }

                    // The size test fails only without an image, since both sizes start at zero.
                    // With an image, keyword mode aligns it against the keyword through
                    // adjustAlignment, using the keyword's rectViewer.
                    if (pixelImageHeight > 0 && pixelImageWidth > 0){
                        if (SealType.KEYWORD == sealType){
                            int alignmentSettings = prePdfSealExtra.getAlignmentSettings();
                            adjustAlignment(signatureLandscape.rectViewer, visibleRectangle, alignmentSettings, scaledPointImageWidth, scaledPointImageHeight);             
                            llxAppearance = visibleRectangle.getLeft();
                            llyAppearance = visibleRectangle.getBottom();
                            urxAppearance = visibleRectangle.getRight();
                            uryAppearance = visibleRectangle.getTop();
                        }else if(SealType.COORDINATE == sealType || SealType.CROSSPAGE == sealType){
                            // Coordinate and cross-page mode put the image's lower-left corner at
                            // the location and size it to the scaled image. Example: location
                            // (100, 200) with a 36 by 18 seal gives (100, 200)-(136, 218).
                            llxAppearance = signatureLandscape.rectViewer.getLeft();
                            llyAppearance = signatureLandscape.rectViewer.getBottom();
                            urxAppearance = signatureLandscape.rectViewer.getLeft() + scaledPointImageWidth;
                            uryAppearance = signatureLandscape.rectViewer.getBottom() + scaledPointImageHeight;
                        }
                    }else{
                        // Without an image the box starts at the document lower-left corner and is
                        // 200 by 60 points, or the layer-2 visible size, with width and height
                        // swapped on any rotated page. Example: (50, 80) on a page rotated 90 with
                        // no layer-2 settings gives (50, 80)-(110, 280).
                        float llx = signatureLandscape.rectDocument.getLeft();
                        float lly = signatureLandscape.rectDocument.getBottom();
                        float urx = 0;
                        float ury = 0;

                        PrePdfSealExtra.Layer2Appearance layer2Appearance = prePdfSealExtra.getLayer2Appearance();
                        if(null != layer2Appearance){
                            String layer2Text = layer2Appearance.getLayer2Text();
                            Font layer2Font = layer2Appearance.getLayer2Font();
                            appearance.setLayer2Font(layer2Font);
                            appearance.setLayer2Text(layer2Text);
                            Rectangle visibleSignature = layer2Appearance.getVisibleSignature();
                            float width = visibleSignature.getWidth();
                            float height = visibleSignature.getHeight();

                            if(rotationAngle == 0){
                                urx = llx + width;
                                ury = lly + height;
                            }else{
                                urx = llx + height;
                                ury = lly + width;
                            }
                        }else{
                            if (rotationAngle == 0){
                                urx = llx + 200;
                                ury = lly + 60;
                            }else{
                                urx = llx + 60;
                                ury = lly + 200;
                            }
                        }
                        llxAppearance = llx; llyAppearance = lly;
                        urxAppearance = urx; uryAppearance = ury;
                    }

                    // Unless completeMatch is set, a colon and a random UUID are appended, so
                    // repeated passes with the same base name create distinct fields; with
                    // completeMatch the caller must keep field names unique.
                    boolean completeMatch = prePdfSealExtra.getCompleteMatch(); 
                    String tmpFieldName = "";
                    if (completeMatch){
                        tmpFieldName = fieldName;
                    }else{
                        tmpFieldName = fieldName + ":" + UUID.randomUUID().toString();
                    }
                    // The box placed on the page is always the appearance box grown by 2 points on
                    // every side.
                    visibleRectangle = new Rectangle(llxAppearance - 2, llyAppearance - 2, urxAppearance + 2, uryAppearance + 2);
                    // Example: the appearance box (100, 200)-(136, 218) becomes (98, 198)-(138,
                    // 220) on the page.
                    appearance.setVisibleSignature(visibleRectangle, signatureLandscape.page, tmpFieldName);
                    appearance.setAcro6Layers(false);
                    if (null != signatureOpacity){
                        float fillOpacity = signatureOpacity.getFillOpacity();
                        int gsBlendMode = signatureOpacity.getGSBlendMode();								
                        PdfGState gState = new PdfGState();
                        gState.setFillOpacity(fillOpacity);
                        if(PrePdfSealExtra.SignatureOpacity.GSBlendMode.MULTIPLY == gsBlendMode){
                            gState.put(PdfName.BM, PdfGState.BM_MULTIPLY);
                            gState.put(PdfName.TYPE, PdfName.EXTGSTATE);
                        }
                        appearance.setGState(gState);
                    }else{
                        PdfGState gState = new PdfGState();
                        gState.put(PdfName.BM, PdfGState.BM_MULTIPLY);
                        gState.put(PdfName.TYPE, PdfName.EXTGSTATE);
                        appearance.setGState(gState);
                    }
                }else{
                    // An invisible signature keeps the zero rectangle set at the start of this
                    // pass, so it gets a page and a field name but no visible area.
                    boolean completeMatch = prePdfSealExtra.getCompleteMatch();
                    String tmpFieldName = "";
                    if (completeMatch){
                        tmpFieldName = fieldName;
                    }else{
                        tmpFieldName = fieldName + ":" + UUID.randomUUID().toString();
                    }
                    appearance.setVisibleSignature(visibleRectangle, signatureLandscape.page, tmpFieldName);										
                }
            }

            // Reason, location and certification level are set in every mode, including
            // blank-field signing.
            String reason = prePdfSealExtra.getReason();
            String location = prePdfSealExtra.getLocation();
            appearance.setReason(reason);
            appearance.setLocation(location);
            appearance.setCertificationLevel(certificationLevel);

            // Chooses between signing with the local private key and handing the digest to an
            // external signature supplied through PrePdfSeal.
            boolean ifExternalContainer = prePdfSeal.IfExternalContainer();
            PrivateKey privateKey = prePdfSeal.getPrivateKey();
            if(!ifExternalContainer){  //local container	
                // The doc-hash Base64 flag reaches MakeSignature through an Option object rather
                // than through the appearance.
                boolean docBase64Encoding = prePdfSealExtra.getDocHashBase64Encoding();
                MakeSignature.Option option = new MakeSignature.Option();
                option.docHashBase64Encoding = docBase64Encoding;

                Certificate[] chain = prePdfSeal.getCertificateChain();
                String encryptionAlgorithm = prePdfSeal.getEncryptionAlgorithm();
                appearance.setSignatureAlgorithm(encryptionAlgorithm);
                PrivateKeySignature externalSignature=null;
                // Only SM2 passes the chain to PrivateKeySignature and records a signature version
                // on the appearance; the JavaScript from PrePdfSealExtra is attached only for
                // VERSION_1.
                if("SM2".equals(encryptionAlgorithm)){
                    externalSignature = new PrivateKeySignature(privateKey, chain, encryptionAlgorithm, prePdfSeal.getHashAlgorithm(), null);
                    int sigVer = prePdfSealExtra.getSignatureVersion();
                    if (PrePdfSealExtra.SignatureVersion.VERSION_1 == sigVer){
                        appearance.setJavaScript(prePdfSealExtra.getJavaScript());
                    }		
                    appearance.setSignatureVersion(sigVer);
                }else if ("RSA".equals(encryptionAlgorithm)){
                    // RSA signs with the same key and hash algorithm but gives no chain to
                    // PrivateKeySignature; the chain still goes to signDetached.
                    externalSignature = new PrivateKeySignature(privateKey, null, encryptionAlgorithm, prePdfSeal.getHashAlgorithm(), null);
                }
                // A detached CMS signature with a BouncyCastle digest, no CRL list, no OCSP client
                // and estimated size 0, which leaves the reserved space to MakeSignature's own
                // estimate.
                ExternalDigest externalDigest = new BouncyCastleDigest();
                MakeSignature.signDetached(appearance, externalDigest, externalSignature, chain, 
                        null, null, tsaClient, 0, MakeSignature.CryptoStandard.CMS, option);
            }else{  //external container
                // External signing takes its digest and signature objects from PrePdfSeal.
                ExternalDigest externalDigest = prePdfSeal.getExternalDigest();
                ExternalSignature externalSignature = prePdfSeal.getExternalSignature();
                int deferredType = prePdfSeal.getDeferredType();
                // The chain here comes from the external signature rather than from
                // PrePdfSeal.getCertificateChain().
                Certificate[] chain = externalSignature.getCertificateChain();
                String encryptionAlgorithm = prePdfSeal.getEncryptionAlgorithm();
                appearance.setSignatureAlgorithm(encryptionAlgorithm);
                DoneExternalSessionSignatureContainer externalSessionSignatureContainer = null;
                // csd is fixed to CMS, so the RSA branch below always picks ADBE_PKCS7_DETACHED
                // for the standard filter.
                MakeSignature.CryptoStandard csd=MakeSignature.CryptoStandard.CMS;//pkcs7
                boolean docBase64Encoding = prePdfSealExtra.getDocHashBase64Encoding();	

                // RSA uses the standard filter and subfilter unless the doc hash is Base64
                // encoded, which switches to the RSA_BASE64_SHA1 subfilter. SM2 always uses its
                // own filter and subfilter and records the signature version as in local signing.
                if("RSA".equals(encryptionAlgorithm)){
                    if(!docBase64Encoding){
                        externalSessionSignatureContainer = new DoneExternalSessionSignatureContainer(
                                PdfName.ADOBE_PPKLITE, 
                                csd == MakeSignature.CryptoStandard.CADES ? PdfName.ETSI_CADES_DETACHED : PdfName.ADBE_PKCS7_DETACHED, 
                                externalDigest, externalSignature);
                    }else{
                        externalSessionSignatureContainer = new DoneExternalSessionSignatureContainer(
                                PdfName.CFCA_TrustSignPDF,
                                PdfName.RSA_BASE64_SHA1,
                                externalDigest,
                                externalSignature);
                    }
                }else if("SM2".equals(encryptionAlgorithm)){
                    externalSessionSignatureContainer = new DoneExternalSessionSignatureContainer(
                            PdfName.CFCA_TrustSignPDF,
                            PdfName.CFCA_SM2_PKCS7_DETACHED,
                            externalDigest,
                            externalSignature);
                    int sigVer = prePdfSealExtra.getSignatureVersion();
                    if (PrePdfSealExtra.SignatureVersion.VERSION_1 == sigVer){
                        appearance.setJavaScript(prePdfSealExtra.getJavaScript());
                    }
                    appearance.setSignatureVersion(sigVer);
                }

                // The container carries the timestamp client, crypto standard, deferred type and
                // chain that it needs when MakeSignature asks it to sign.
                externalSessionSignatureContainer.setTSAClient(tsaClient);
                externalSessionSignatureContainer.setCryptoStandard(MakeSignature.CryptoStandard.CMS);
                externalSessionSignatureContainer.setDeferredType(deferredType);
                externalSessionSignatureContainer.setCertificateChain(chain);
                // The container reports how many bytes to reserve for the signature, and that size
                // is passed on to signExternalContainer.
                int estimatedSize = externalSessionSignatureContainer.getExternalSignatureSize();
                MakeSignature.signExternalContainer(appearance, externalSessionSignatureContainer, estimatedSize);
            }
            // In memory, the final pass returns the buffer; earlier passes clear it and reopen the
            // signed bytes. Example: with three locations, passes 0 and 1 reread and pass 2
            // returns.
            if(null == bufferStrategy){
                byte[] tempSealedPdfBytes = bos.toByteArray();	
                if (cntSeal - i == 1){
                    sealedPdfBytes = tempSealedPdfBytes;
                    break;
                }
                bos.reset();
                // The owner password lets the reread open the signed output even when the source
                // was protected.
                workPdfReader = new PdfReader(tempSealedPdfBytes, password);
            }else if (bufferStrategy instanceof PrePdfSealExtra.TempFileBufferStrategy){
                File tempFile = tempFileBufferStrategy.tempFile;
                FileInputStream fis = new FileInputStream(tempFile);
                byte[] tempSealedPdfBytes = StreamUtil.inputStreamToArray(fis);	
                fis.close();
                if (cntSeal - i == 1){
                    sealedPdfBytes = tempSealedPdfBytes;
                    boolean isTempFileTemporal = tempFileBufferStrategy.isTempFileTemporal;
                    if(isTempFileTemporal && tempFile != null){		
                        tempFile.delete();
                    }
                    break;						
                }
                // A new stream on the same file truncates it, so the next pass writes a complete
                // new document over the previous one.
                fos = new FileOutputStream(tempFile);
                workPdfReader = new PdfReader(tempSealedPdfBytes, password);
            } 
        }
        return sealedPdfBytes;
    }

    // alignmentSettings: OUTSIDE places the image outside the keyword, INSIDE inside it
    private  void adjustAlignment(Rectangle rectViewer, Rectangle visibleRectangle, int alignmentSettings, float scaledPointImageWidth, float scaledPointImageHeight) throws DocumentException{
        // Flags are tested bit by bit, so a style may carry several bits. Branches run in order,
        // OUTSIDE before INSIDE and each centered variant before its plain one, and the first
        // match wins. Positions are taken from the keyword's rectViewer; the result is written
        // into the given rectangle, and any unmatched combination throws.
        float llxKeyword = rectViewer.getLeft();
        float llyKeyword = rectViewer.getBottom();
        float urxKeyword = rectViewer.getRight();
        float uryKeyword = rectViewer.getTop(); 
        float llxAppearance = 100.0f;
        float llyAppearance = 100.0f;
        float urxAppearance = 200.0f;
        float uryAppearance = 200.0f;
        // Outside left, centered: the image ends at the keyword's left edge and its vertical
        // middle matches the keyword's. Example: keyword (100, 200)-(160, 212) with a 40 by 40
        // image gives (60, 186)-(100, 226).
        if (OUTSIDE == (alignmentSettings & OUTSIDE) && ALIGNMENT_LEFT == (alignmentSettings & ALIGNMENT_LEFT) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            llxAppearance = llxKeyword - scaledPointImageWidth;  //left-middle
            urxAppearance = llxKeyword;
            llyAppearance = llyKeyword - (scaledPointImageHeight - (uryKeyword-llyKeyword))/2;
            uryAppearance = llyAppearance + scaledPointImageHeight;					
        }else if(OUTSIDE == (alignmentSettings & OUTSIDE) && ALIGNMENT_LEFT == (alignmentSettings & ALIGNMENT_LEFT)){
            llxAppearance = llxKeyword - scaledPointImageWidth;//left-top
            urxAppearance = llxKeyword;
            llyAppearance = llyKeyword;
            uryAppearance = llyKeyword + scaledPointImageHeight;	
        }else if(OUTSIDE == (alignmentSettings & OUTSIDE) && ALIGNMENT_RIGHT == (alignmentSettings & ALIGNMENT_RIGHT) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            llxAppearance = urxKeyword;//right-middle
            urxAppearance = urxKeyword + scaledPointImageWidth;
            llyAppearance = llyKeyword - (scaledPointImageHeight - (uryKeyword-llyKeyword))/2;
            uryAppearance = llyAppearance + scaledPointImageHeight;					
        }else if(OUTSIDE == (alignmentSettings & OUTSIDE) && ALIGNMENT_RIGHT == (alignmentSettings & ALIGNMENT_RIGHT)){
            llxAppearance = urxKeyword;//right-top
            urxAppearance = llxAppearance + scaledPointImageWidth;
            llyAppearance = llyKeyword;
            uryAppearance = llyAppearance + scaledPointImageHeight;	
        }else if(OUTSIDE == (alignmentSettings & OUTSIDE) && ALIGNMENT_TOP == (alignmentSettings & ALIGNMENT_TOP) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            // Outside top, centered: the image sits on the keyword's top edge with matching
            // horizontal middles. Same keyword and image: (110, 212)-(150, 252).
            llxAppearance = llxKeyword - (scaledPointImageWidth - (urxKeyword-llxKeyword))/2;//top-center
            urxAppearance = llxAppearance + scaledPointImageWidth;
            llyAppearance = uryKeyword;
            uryAppearance = llyAppearance + scaledPointImageHeight;					
        }else if(OUTSIDE == (alignmentSettings & OUTSIDE) && ALIGNMENT_TOP == (alignmentSettings & ALIGNMENT_TOP)){
            llxAppearance = llxKeyword;//top-left
            urxAppearance = llxAppearance + scaledPointImageWidth;
            llyAppearance = uryKeyword;
            uryAppearance = llyAppearance + scaledPointImageHeight;	
        }else if(OUTSIDE == (alignmentSettings & OUTSIDE) && ALIGNMENT_BOTTOM == (alignmentSettings & ALIGNMENT_BOTTOM) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            llxAppearance = llxKeyword - (scaledPointImageWidth - (urxKeyword-llxKeyword))/2;//bottom-center
            urxAppearance = llxAppearance + scaledPointImageWidth;
            llyAppearance = llyKeyword - scaledPointImageHeight;
            uryAppearance = llyKeyword;					
        }else if(OUTSIDE == (alignmentSettings & OUTSIDE) && ALIGNMENT_BOTTOM == (alignmentSettings & ALIGNMENT_BOTTOM)){
            llxAppearance = llxKeyword;//bottom-left
            urxAppearance = llxKeyword + scaledPointImageWidth;
            llyAppearance = llyKeyword - scaledPointImageHeight;
            uryAppearance = llyKeyword;	
        }else if (INSIDE == (alignmentSettings & INSIDE) && VERTICAL == (alignmentSettings & VERTICAL) && HORIZONTAL == (alignmentSettings & HORIZONTAL) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            llxAppearance = llxKeyword - (scaledPointImageWidth - (urxKeyword-llxKeyword))/2; //middle-center
            urxAppearance = llxAppearance + scaledPointImageWidth;
            llyAppearance = llyKeyword - (scaledPointImageHeight - (uryKeyword-llyKeyword))/2;
            uryAppearance = llyAppearance + scaledPointImageHeight;
        }else if (INSIDE == (alignmentSettings & INSIDE) && ALIGNMENT_LEFT == (alignmentSettings & ALIGNMENT_LEFT) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            // The inside variants line up the image's edge with the keyword's edge on the chosen
            // side, instead of placing the image beyond it.
            llxAppearance = llxKeyword;//left-middle
            urxAppearance = llxKeyword + scaledPointImageWidth;
            llyAppearance = llyKeyword - (scaledPointImageHeight - (uryKeyword-llyKeyword))/2;
            uryAppearance = llyAppearance + scaledPointImageHeight;					
        }else if (INSIDE == (alignmentSettings & INSIDE) && ALIGNMENT_LEFT == (alignmentSettings & ALIGNMENT_LEFT)){
            llxAppearance = llxKeyword;//left-bottom
            llyAppearance = llyKeyword;
            urxAppearance = llxKeyword + scaledPointImageWidth;
            uryAppearance = llyKeyword + scaledPointImageHeight;
        }else if (INSIDE == (alignmentSettings & INSIDE) && ALIGNMENT_RIGHT == (alignmentSettings & ALIGNMENT_RIGHT) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            llxAppearance = urxKeyword - scaledPointImageWidth;//right-middle
            urxAppearance = urxKeyword;
            llyAppearance = llyKeyword - (scaledPointImageHeight - (uryKeyword-llyKeyword))/2;
            uryAppearance = llyAppearance + scaledPointImageHeight;
        }else if (INSIDE == (alignmentSettings & INSIDE) && ALIGNMENT_RIGHT == (alignmentSettings & ALIGNMENT_RIGHT)){
            // Inside right without center: the right edges and the bottom edges of image and
            // keyword coincide.
            llxAppearance = urxKeyword - scaledPointImageWidth;//bottom-right
            urxAppearance = urxKeyword;
            llyAppearance = llyKeyword;
            uryAppearance = llyAppearance + scaledPointImageHeight;					
        }else if (INSIDE == (alignmentSettings & INSIDE) && ALIGNMENT_TOP == (alignmentSettings & ALIGNMENT_TOP) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            llxAppearance = llxKeyword - (scaledPointImageWidth - (urxKeyword-llxKeyword))/2;//top-center
            urxAppearance = llxAppearance + scaledPointImageWidth;
            llyAppearance = uryKeyword - scaledPointImageHeight;
            uryAppearance = uryKeyword;
        }else if (INSIDE == (alignmentSettings & INSIDE) && ALIGNMENT_TOP == (alignmentSettings & ALIGNMENT_TOP)){
            llxAppearance = llxKeyword;//top-left
            urxAppearance = llxKeyword + scaledPointImageWidth;
            llyAppearance = uryKeyword - scaledPointImageHeight;
            uryAppearance = uryKeyword;	
        }else if (INSIDE == (alignmentSettings & INSIDE) && ALIGNMENT_BOTTOM == (alignmentSettings & ALIGNMENT_BOTTOM) && ALIGNMENT_CENTER == (alignmentSettings & ALIGNMENT_CENTER)){
            llxAppearance = llxKeyword - (scaledPointImageWidth - (urxKeyword-llxKeyword))/2;//bottom-center
            urxAppearance = llxAppearance + scaledPointImageWidth;
            llyAppearance = llyKeyword;
            uryAppearance = llyAppearance + scaledPointImageHeight;					
        }else if (INSIDE == (alignmentSettings & INSIDE) && ALIGNMENT_BOTTOM == (alignmentSettings & ALIGNMENT_BOTTOM)){
            llxAppearance = llxKeyword;//bottom-left
            urxAppearance = llxKeyword + scaledPointImageWidth;
            llyAppearance = llyKeyword;
            uryAppearance = llyAppearance + scaledPointImageHeight;	
        }else {
            throw new DocumentException("Unsupported alignment!");
        }
        	
        // The setters overwrite the caller's rectangle, which the signing loop reads back right
        // after this call.
        visibleRectangle.setLeft(llxAppearance);
        visibleRectangle.setBottom(llyAppearance);
        visibleRectangle.setRight(urxAppearance);
        visibleRectangle.setTop(uryAppearance);
    }




    private Rectangle transformRectangle(PdfReader reader, int page,
            Rectangle rectDocument) {
        // An unrotated page returns the same rectangle object, so rectViewer and rectDocument can
        // be one shared object.
        int rotationAngle = reader.getPageRotation(page);
        if ( 0 == rotationAngle )
            return rectDocument;
        // getPageSize gives the unrotated page size, which transformCoord uses as the shift; each
        // corner is mapped on its own.
        Rectangle pageSize = reader.getPageSize(page);
        float width = pageSize.getWidth();
        float height = pageSize.getHeight();
        float llx = rectDocument.getLeft();
        float lly = rectDocument.getBottom();
        float urx = rectDocument.getRight();
        float ury = rectDocument.getTop();
        float[] llxy = transformCoord(width, height, new float[]{llx, lly}, rotationAngle);
        llx = llxy[0];
        lly = llxy[1];
        float[] urxy = transformCoord(width, height, new float[]{urx, ury}, rotationAngle);
        urx = urxy[0];
        ury = urxy[1];
        Rectangle rectViewer = new Rectangle(llx, lly, urx, ury);

        return rectViewer;
    }



    /**
     * Maps a point from unrotated page space into the rotated page's space. Only 90, 180 and 270
     * degrees are handled. Any other angle returns (0,0).
     */
    private float[] transformCoord(float width, float height, float[] xy0, int rotationAngle) {
        double rotationRadian = Math.toRadians(rotationAngle);
        float[] xy = new float[2];//transformed coord
        // 90 degrees: shift by the page width, then rotate, giving x' = y and y' = width - x.
        // Example: width 595 maps (100, 200) to (200, 495).
        if (90 == rotationAngle){ 
            float h = width;
            float k = 0;
            float x0 = xy0[0] - h;
            float y0 = xy0[1] - k;
            float xcos = x0 * (float)Math.cos(rotationRadian);
            float ysin = y0 * (float)Math.sin(rotationRadian);
            xy[0] = xcos + ysin;
            float ycos = y0 * (float)Math.cos(rotationRadian);
            float xsin = (float)(x0 * Math.sin(rotationRadian));
            xy[1] = ycos - xsin;
        }else if(180 == rotationAngle){
            // 180 degrees: rotate, then shift by width and height, giving x' = width - x and y' =
            // height - y. Example: a 595 by 842 page maps (100, 200) to (495, 642).
            float xcos = xy0[0] * (float)Math.cos(rotationRadian);
            float ysin = xy0[1] * (float)Math.sin(rotationRadian);
            xy[0] = xcos + ysin;
            float ycos = xy0[1] * (float)Math.cos(rotationRadian);
            float xsin = xy0[0] * (float)Math.sin(rotationRadian);
            xy[1] = ycos - xsin;
            float h = -width;
            float k = 0;
            xy[0] = xy[0] - h;
            xy[1] = xy[1] - k;
            h = 0;
            k = -height;
            xy[0] = xy[0] - h;
            xy[1] = xy[1] - k;
        }else if(270 == rotationAngle){
            // x' = height - y and y' = x
            xy[0] = height - xy0[1];
            xy[1] = xy0[0];
        }
        return xy;
    }

    /**
     * Deferred signing with a timestamp. The TSA setup matches createPdfSeal; the given
     * ReservedPdfPKCS7 receives the deferred type in local signing and is handed to
     * MakeSignature.signReserved, and mergeReservedPdfSeal later reads its field name, algorithms
     * and type.
     */
    public  byte[] createReservedPdfSeal(String tsaURL, String tsaUserName,
            String tsaPassword, int certificationLevel, ReservedPdfPKCS7 reservedPdfPKCS7) 
    throws DocumentException, IOException,
    GeneralSecurityException {
        TSAClient tsaClient=null;
        if(tsaURL!=null&&!tsaURL.equals("")){
            PrePdfSealExtra.TSASettings tsaSettings = prePdfSealExtra.getTSASettings();
            if (tsaSettings != null) {
                int connectTimeout = tsaSettings.getConnectTimeout();
                int readTimeout = tsaSettings.getReadTimeout();
                tsaClient = new TSAClientBouncyCastle(tsaURL, tsaUserName, tsaPassword, connectTimeout, readTimeout);
            } else {
                tsaClient = new TSAClientBouncyCastle(tsaURL, tsaUserName, tsaPassword);
            }
            try {
                testTSA(tsaClient);
            } catch (Exception e){
                //若指定主辅切换则不使用时间戳继续盖章
                if (tsaSettings != null && tsaSettings.switchover()) {
                    tsaClient=null;
                } else {
                    throw new IOException("get timestamp failed!");
                }
            }
        }
        
        return createReservedPdfSealByLocation(locationInfo, tsaClient, certificationLevel, reservedPdfPKCS7);
    }

    public  byte[] createReservedPdfSeal(String tsaURL, String tsaUserName, String tsaPassword, int tsaEstimatedTokenSize, String tsaDigestAlgorithm, int certificationLevel, ReservedPdfPKCS7 reservedPdfPKCS7)
    throws DocumentException, IOException, 
    GeneralSecurityException{
        TSAClient tsaClient=null;
        if (tsaURL != null && !tsaURL.equals("")) {
            PrePdfSealExtra.TSASettings tsaSettings = prePdfSealExtra.getTSASettings();
            if (tsaSettings != null) {
                int connectTimeout = tsaSettings.getConnectTimeout();
                int readTimeout = tsaSettings.getReadTimeout();
                tsaClient = new TSAClientBouncyCastle(tsaURL, tsaUserName, tsaPassword, 
                        tsaEstimatedTokenSize, tsaDigestAlgorithm, connectTimeout, readTimeout);
            } else {
                tsaClient = new TSAClientBouncyCastle(tsaURL, tsaUserName, tsaPassword, 
                        tsaEstimatedTokenSize, tsaDigestAlgorithm);
            }
            try {
                testTSA(tsaClient);
            } catch (Exception e) {
                //若指定主辅切换则不使用时间戳继续盖章
                if (tsaSettings != null && tsaSettings.switchover()) {
                    tsaClient = null;
                } else {
                    throw new IOException("get timestamp failed!");
                }
            }
        }
        return createReservedPdfSealByLocation(locationInfo, tsaClient, certificationLevel, reservedPdfPKCS7);
    }

    public  byte[] createReservedPdfSeal(int certificationLevel, ReservedPdfPKCS7 reservedPdfPKCS7)
    throws DocumentException, IOException, 
    GeneralSecurityException{		
        return createReservedPdfSealByLocation(locationInfo,null,certificationLevel,reservedPdfPKCS7);
    }

    /**
     * Follows createPdfSealByLocation with these differences: only one location is accepted, the
     * text-only box ignores page rotation, local signing goes through signReserved with an
     * ExternalBlankPrivateSignature, and the external container gets no filter, deferred type or
     * chain.
     */
    private  byte[] createReservedPdfSealByLocation(LocationInfo locationInfo, TSAClient tsaClient, int certificationLevel, ReservedPdfPKCS7 reservedPdfPKCS7) throws DocumentException,IOException,GeneralSecurityException{
        byte[] sealedPdfBytes = null;
        ByteArrayOutputStream bos = null;
        FileOutputStream fos = null;
        PrePdfSealExtra.TempFileBufferStrategy tempFileBufferStrategy = null;

        PrePdfSealExtra.BufferStrategy bufferStrategy = prePdfSealExtra.getBufferStrategy();
        PrePdfSealExtra.SignatureOpacity signatureOpacity = prePdfSealExtra.getSignatureOpacity();
        if(null == bufferStrategy){
            bos = new ByteArrayOutputStream();
        }else if (bufferStrategy instanceof PrePdfSealExtra.TempFileBufferStrategy){
            tempFileBufferStrategy = (PrePdfSealExtra.TempFileBufferStrategy)bufferStrategy;
            fos = new FileOutputStream(tempFileBufferStrategy.tempFile);
        }

        PdfReader workPdfReader = new PdfReader(prePdfReader.getPdfReader());    //clone reader from prereader
        byte[] password = workPdfReader.getOwnerPassword();
        int cntSeal = locationInfo.getCntSeal();

        for (int i = 0; i < cntSeal; i ++){ //begin盖章
            // The count is checked inside the loop, so with two or more locations the first pass
            // throws before any stamper is created.
            if(cntSeal > 1)
                throw new GeneralSecurityException("number of seal must be 1");
            PdfStamper stamper = null;
            PdfSignatureAppearance appearance = null;
            if(null == bufferStrategy){
                stamper = PdfStamper.createSignature(workPdfReader, bos, '\0', (File)null, true);
            }else if (bufferStrategy instanceof PrePdfSealExtra.TempFileBufferStrategy){
                File tempFile = tempFileBufferStrategy.tempFile;
                File stpTempFile = new File(tempFile.getName()+".stamper");
                stamper = PdfStamper.createSignature(workPdfReader, fos, '\0', stpTempFile, true);
            }
            appearance = stamper.getSignatureAppearance();
            Image image = null;
            SignatureLandscape signatureLandscape = locationInfo.getLocSignatureLandscapeInfoList().get(i);
            if(sealType == SealType.BLANKSIGNATURE){   //sign into blankSignature
                String blankSigFieldName = signatureLandscape.fieldName;
                fieldName = blankSigFieldName;
                image = prePdfSeal.getImage(0);
                if(image != null){
                    appearance.setSignatureGraphic(image);
                    appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                }else{
                    appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
                    PrePdfSealExtra.Layer2Appearance layer2Appearance = prePdfSealExtra.getLayer2Appearance();
                    if (null != layer2Appearance){
                        String layer2Text = layer2Appearance.getLayer2Text();
                        Font layer2Font = layer2Appearance.getLayer2Font();
                        appearance.setLayer2Font(layer2Font);
                        appearance.setLayer2Text(layer2Text);
                    }
                }
                appearance.setAcro6Layers(false);
                if (null != signatureOpacity){
                    float fillOpacity = signatureOpacity.getFillOpacity();
                    int gsBlendMode = signatureOpacity.getGSBlendMode();
                    PdfGState gState = new PdfGState();
                    gState.setFillOpacity(fillOpacity);
                    if(PrePdfSealExtra.SignatureOpacity.GSBlendMode.MULTIPLY == gsBlendMode){
                        gState.put(PdfName.BM, PdfGState.BM_MULTIPLY);
                        gState.put(PdfName.TYPE, PdfName.EXTGSTATE);
                    }
                    appearance.setGState(gState);
                }else{
                    PdfGState gState = new PdfGState();
                    gState.put(PdfName.BM, PdfGState.BM_MULTIPLY);
                    gState.put(PdfName.TYPE, PdfName.EXTGSTATE);
                    appearance.setGState(gState);
                }
                appearance.setVisibleSignature(fieldName);
            }else { //sign by coordinate / keyword / cross page
                // Each pass starts from the zero rectangle, which an invisible signature keeps.
                visibleRectangle = new Rectangle(0.0f, 0.0f, 0.0f, 0.0f);
                String userFieldName = prePdfSealExtra.getFieldName();
                if (null != userFieldName && !"".equals(userFieldName)){
                    fieldName = userFieldName;
                }

                if (null != signatureOpacity){
                    isVisible = signatureOpacity.getVisible();
                }
                if (isVisible){  //can see seal
                    float pixelImageHeight = 0;
                    float pointImageHeight = 0;
                    float scaledPointImageHeight = 0;
                    float pixelImageWidth = 0;
                    float pointImageWidth = 0;
                    float scaledPointImageWidth = 0;
                    float imageScale = prePdfSeal.getImageScale();
                    if (sealType == SealType.CROSSPAGE) //cross page
                        image = prePdfSeal.getImage(i+1);
                    else
                        image = prePdfSeal.getImage(0);
                    float llxAppearance = 100.0f;
                    float llyAppearance = 100.0f;
                    float urxAppearance = 200.0f;
                    float uryAppearance = 200.0f;
                    if (image != null){
                        int dpiX = image.getDpiX();//DPI
                        dpiX = (dpiX == 0)?72:dpiX;
                        pixelImageHeight = image.getHeight();//pixel
                        pointImageHeight = (pixelImageHeight / dpiX) * 72.0f;//point (1/72 inch)
                        scaledPointImageHeight = pointImageHeight * imageScale;//point
                        pixelImageWidth = image.getWidth();
                        pointImageWidth = (pixelImageWidth / dpiX) * 72.0f;
                        scaledPointImageWidth = pointImageWidth * imageScale;
                        appearance.setSignatureGraphic(image);
                        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                    }else{
                        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
                    }

                    if (pixelImageHeight > 0 && pixelImageWidth > 0){
                        if (SealType.KEYWORD == sealType){
                            int alignmentSettings = prePdfSealExtra.getAlignmentSettings();
                            adjustAlignment(signatureLandscape.rectViewer, visibleRectangle, alignmentSettings, scaledPointImageWidth, scaledPointImageHeight);                 
                            llxAppearance = visibleRectangle.getLeft();
                            llyAppearance = visibleRectangle.getBottom();
                            urxAppearance = visibleRectangle.getRight();
                            uryAppearance = visibleRectangle.getTop();
                        }else if(SealType.COORDINATE == sealType || SealType.CROSSPAGE == sealType){
                            llxAppearance = signatureLandscape.rectViewer.getLeft();
                            llyAppearance = signatureLandscape.rectViewer.getBottom();
                            urxAppearance = signatureLandscape.rectViewer.getLeft() + scaledPointImageWidth;
                            uryAppearance = signatureLandscape.rectViewer.getBottom() + scaledPointImageHeight;
                        }
                    }else{
                        float llx = signatureLandscape.rectDocument.getLeft();
                        float lly = signatureLandscape.rectDocument.getBottom();
                        float urx;
                        float ury = 0;
                        PrePdfSealExtra.Layer2Appearance layer2Appearance = prePdfSealExtra.getLayer2Appearance();
                        // Rotation is not read in this path, so the box is always the layer-2
                        // width by height, or 200 by 60.
                        int rotationAngle = 0;
                        if(null != layer2Appearance){
                            String layer2Text = layer2Appearance.getLayer2Text();
                            Font layer2Font = layer2Appearance.getLayer2Font();
                            appearance.setLayer2Font(layer2Font);
                            appearance.setLayer2Text(layer2Text);
                            Rectangle visibleSignature = layer2Appearance.getVisibleSignature();
                            float width = visibleSignature.getWidth();
                            float height = visibleSignature.getHeight();
                            if(rotationAngle == 0){
                                urx = llx + width;
                                ury = lly + height;
                            }else{
                                urx = llx + height;
                                ury = lly + width;
                            }
                        }else{
                            if (rotationAngle == 0){
                                urx = llx + 200;
                                ury = lly + 60;
                            }else{
                                urx = llx + 60;
                                ury = lly + 200;
                            }
                        }
                        llxAppearance = llx; llyAppearance = lly;
                        urxAppearance = urx; uryAppearance = ury;
                    }

                    boolean completeMatch = prePdfSealExtra.getCompleteMatch();
                    String tmpFieldName = "";
                    if (completeMatch){
                        tmpFieldName = fieldName;
                    }else{
                        tmpFieldName = fieldName + ":" + UUID.randomUUID().toString();
                    }
                    visibleRectangle = new Rectangle(llxAppearance - 2, llyAppearance - 2, urxAppearance + 2, uryAppearance + 2);
                    appearance.setVisibleSignature(visibleRectangle, signatureLandscape.page, tmpFieldName);
                    appearance.setAcro6Layers(false);
                    if (null != signatureOpacity){
                        float fillOpacity = signatureOpacity.getFillOpacity();
                        int gsBlendMode = signatureOpacity.getGSBlendMode();
                        PdfGState gState = new PdfGState();
                        gState.setFillOpacity(fillOpacity);
                        if(PrePdfSealExtra.SignatureOpacity.GSBlendMode.MULTIPLY == gsBlendMode){
                            gState.put(PdfName.BM, PdfGState.BM_MULTIPLY);
                            gState.put(PdfName.TYPE, PdfName.EXTGSTATE);
                        }
                        appearance.setGState(gState);
                    }else{
                        PdfGState gState = new PdfGState();
                        gState.put(PdfName.BM, PdfGState.BM_MULTIPLY);
                        gState.put(PdfName.TYPE, PdfName.EXTGSTATE);
                        appearance.setGState(gState);
                    }
                }else{
                    boolean completeMatch = prePdfSealExtra.getCompleteMatch();
                    String tmpFieldName = "";
                    if (completeMatch){
                        tmpFieldName = fieldName;
                    }else{
                        tmpFieldName = fieldName + ":" + UUID.randomUUID().toString();
                    }
                    appearance.setVisibleSignature(visibleRectangle, signatureLandscape.page, tmpFieldName);
                }
            }

            String reason = prePdfSealExtra.getReason();
            String location = prePdfSealExtra.getLocation();
            appearance.setReason(reason);
            appearance.setLocation(location);
            appearance.setCertificationLevel(certificationLevel);

            boolean ifExternalContainer = prePdfSeal.IfExternalContainer();
            PrivateKey privateKey = prePdfSeal.getPrivateKey();
            Certificate[] chain = prePdfSeal.getCertificateChain();
            int deferredType = prePdfSeal.getDeferredType();
            // Both branches read the same key, chain and deferred type from PrePdfSeal, though the
            // external branch uses none of them.
            if(!ifExternalContainer){
                //local container
                ExternalDigest externalDigest = new BouncyCastleDigest();
                // The key, encryption algorithm and hash algorithm from PrePdfSeal go into
                // ExternalBlankPrivateSignature; the chain is passed separately to signReserved.
                ExternalBlankPrivateSignature externalSignature = new ExternalBlankPrivateSignature(privateKey, null, prePdfSeal.getEncryptionAlgorithm(), prePdfSeal.getHashAlgorithm(), null);
                boolean docBase64Encoding = prePdfSealExtra.getDocHashBase64Encoding();	
                // The deferred type is stored in the caller's ReservedPdfPKCS7, and
                // mergeReservedPdfSeal picks its subfilter from this value.
                reservedPdfPKCS7.type = deferredType;
                MakeSignature.Option option = new MakeSignature.Option();
                option.docHashBase64Encoding = docBase64Encoding;
                String encryptionAlgorithm = externalSignature.getEncryptionAlgorithm();
                // SM2 attaches JavaScript for VERSION_1 while RSA attaches it for a different
                // version constant; both record the version on the appearance.
                if("SM2".equals(encryptionAlgorithm)){
                    int sigVer = prePdfSealExtra.getSignatureVersion();
                    if (PrePdfSealExtra.SignatureVersion.VERSION_1 == sigVer){
                    	appearance.setJavaScript(prePdfSealExtra.getJavaScript());
                    }
                   	appearance.setSignatureVersion(sigVer);
                }else if ("RSA".equals(encryptionAlgorithm)){
                    int sigVer = prePdfSealExtra.getSignatureVersion();
                    if (PrePdfSealExtra.SignatureVersion.VERSION_0_CUSTOM_COMMBANK == sigVer){
                        appearance.setJavaScript(prePdfSealExtra.getJavaScript());
                    }
                    appearance.setSignatureVersion(sigVer);
                }
                MakeSignature.signReserved(appearance, externalDigest, externalSignature, chain, null, null, tsaClient, 0, MakeSignature.CryptoStandard.CMS, reservedPdfPKCS7, option);
            }else{
                ExternalDigest externalDigest = prePdfSeal.getExternalDigest();
                ExternalSignature externalSignature = prePdfSeal.getExternalSignature();
                // The container here is created with null filter and subfilter and gets only the
                // timestamp client and crypto standard.
                DoneExternalSessionSignatureContainer externalSessionSignatureContainer = new DoneExternalSessionSignatureContainer(
                        null, null,
                        externalDigest,
                        externalSignature);
                externalSessionSignatureContainer.setTSAClient(tsaClient);
                externalSessionSignatureContainer.setCryptoStandard(MakeSignature.CryptoStandard.CMS);
                int estimatedSize = externalSessionSignatureContainer.getExternalSignatureSize();
                MakeSignature.signExternalContainer(appearance, externalSessionSignatureContainer, estimatedSize);
            }
            if(null == bufferStrategy){
                byte[] tempSealedPdfBytes = bos.toByteArray();
                if (cntSeal - i == 1){
                    sealedPdfBytes = tempSealedPdfBytes;
                    break;
                }
                bos.reset();
                workPdfReader = new PdfReader(tempSealedPdfBytes, password);
            }else if (bufferStrategy instanceof PrePdfSealExtra.TempFileBufferStrategy){
                File tempFile = tempFileBufferStrategy.tempFile;
                FileInputStream fis = new FileInputStream(tempFile);
                byte[] tempSealedPdfBytes = StreamUtil.inputStreamToArray(fis);
                fis.close();
                if (cntSeal - i == 1){
                    sealedPdfBytes = tempSealedPdfBytes;
                    boolean isTempFileTemporal = tempFileBufferStrategy.isTempFileTemporal;
                    if(isTempFileTemporal && tempFile != null){
                        tempFile.delete();
                    }
                    break;						
                }
                fos = new FileOutputStream(tempFile);
                workPdfReader = new PdfReader(tempSealedPdfBytes, password);
            }
        }
        return sealedPdfBytes;
    }


    public  byte[] mergeReservedPdfSeal(PdfReader reader, ReservedPdfPKCS7 reservedPdfPKCS7)
    throws DocumentException, IOException, GeneralSecurityException{
        // Completes a field left by reserved signing. The signature object carries no key, only
        // the algorithms stored in reservedPdfPKCS7. The container's filter and subfilter are
        // chosen from that algorithm, type and crypto standard.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ExternalSignature externalSignature = new ExternalBlankPrivateSignature(null, null, reservedPdfPKCS7.encryptionAlgorithm, reservedPdfPKCS7.hashAlgorithm, null);
        ExternalDigest externalDigest = new BouncyCastleDigest();

        ExternalSignatureContainer externalSignatureContainer = null;
        int type = reservedPdfPKCS7.type;
        String encryptionAlgorithm = externalSignature.getEncryptionAlgorithm();
        // RSA with any type other than EXTERNAL_SHA1_BASE64_RSA_PKCS1 uses the standard filter,
        // with ETSI_CADES_DETACHED when the stored crypto standard equals the CADES ordinal; that
        // one type uses the Base64 SHA1 subfilter.
        if("RSA".equals(encryptionAlgorithm)){
            if (ReservedPdfPKCS7.Type.EXTERNAL_SHA1_BASE64_RSA_PKCS1 != type){
                externalSignatureContainer = new ExternalReservedSignatureContainer(PdfName.ADOBE_PPKLITE, 
                        MakeSignature.CryptoStandard.CADES.ordinal() == reservedPdfPKCS7.cryptostandard ? PdfName.ETSI_CADES_DETACHED : PdfName.ADBE_PKCS7_DETACHED, 
                                externalDigest, externalSignature, reservedPdfPKCS7);
            }else{
                externalSignatureContainer = new ExternalReservedSignatureContainer(PdfName.CFCA_TrustSignPDF, 
                        PdfName.RSA_BASE64_SHA1, 
                        externalDigest, externalSignature, reservedPdfPKCS7);
            }	
        }else if("SM2".equals(encryptionAlgorithm)){
            externalSignatureContainer = new ExternalReservedSignatureContainer(PdfName.CFCA_TrustSignPDF,
                    PdfName.CFCA_SM2_PKCS7_DETACHED, 
                    externalDigest, externalSignature, reservedPdfPKCS7);
        }
        // signDeferred writes into the field named in reservedPdfPKCS7, so the reader must hold
        // the document that reserved signing produced.
        MakeSignature.signDeferred(reader, reservedPdfPKCS7.fieldName, bos, externalSignatureContainer);

        byte[] resultBytes = bos.toByteArray();
        bos.close();
        return resultBytes;
    }

    public  byte[] mergeReservedPdfSeal(PdfReader reader, String fieldName, byte[] signedContent) throws DocumentException, IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Inserts caller-supplied signed content into the named field without building any
        // container.
        MakeSignature.signDeferred(reader, fieldName, bos, signedContent);

        byte[] resultBytes = bos.toByteArray();
        bos.close();
        return resultBytes;
    }


    /**
     * 按页面指定坐标位置进行盖章
     * @param
     * page :page of the pdf file
     * llx : Lower Left X coordinate (usually from bottom left of the page)
     * lly : Lower Left Y coordinate (usually from bottom left of the page)
     * urx : Upper Right X coordinate (usually from bottom left of the page)
     * ury : Upper Right Y coordinate (usually from bottom left of the page)
     */
    public  void updateLocationInfoByCoordinate(int page, int llx, int lly, 
            int urx, int ury){
        // Replaces all locations with one. The signing loops read only the lower-left corner,
        // since the seal size comes from the image or text box; the offset methods keep this
        // rectangle's width and height while moving it.
        sealType = SealType.COORDINATE;
        SignatureLandscape landscape = new SignatureLandscape(page, new Rectangle(llx,lly,urx,ury), 0, 0, null);
        locationInfo = new LocationInfo();
        locationInfo.addSignature(landscape);	
    }

    /**
     * Same as the five-argument form, with the upper-right corner given as (0, 0).
     */
    public  void updateLocationInfoByCoordinate(int page, int llx, int lly){
        sealType = SealType.COORDINATE;
        SignatureLandscape landscape = new SignatureLandscape(page, new Rectangle(llx,lly,0,0), 0, 0, null);
        locationInfo = new LocationInfo();
        locationInfo.addSignature(landscape);
    }


    public  void updateLocationInfoByCrossPage(int crossPageStyle, int fromPage, int toPage, float startX, float startY) throws DocumentException, IOException{
        // CrossPageStrategy reads prePdfSeal and prePdfReader, so both must be set first; it
        // returns the complete location list.
        sealType = SealType.CROSSPAGE; //cross page
        CrossPageStrategy cpStrategy = new CrossPageStrategy();
        locationInfo = cpStrategy.prepareImages(prePdfSeal, prePdfReader, crossPageStyle, fromPage, toPage, startX, startY);
    }





    /**
     * 按照PDF中预留的空白域盖章 
     */
    public  void updateLocationInfoByBlankSignature() throws DocumentException{
        // One location per unsigned signature field, in the order AcroFields lists them; a
        // document without such fields is an error.
        sealType = SealType.BLANKSIGNATURE;  //sign into general blank signature
        AcroFields fields = prePdfReader.getPdfReader().getAcroFields();
        ArrayList<String> signatureNames = fields.getBlankSignatureNames();
        if(signatureNames.size() == 0)
            throw new DocumentException("No blank signature found in the pdf file data!");

        locationInfo = new LocationInfo();
        // Blank-field locations carry only a name, with no page or rectangle.
        for (String sigName:signatureNames){
            SignatureLandscape signatureLandscape = new SignatureLandscape(null, null, 0.0f, 0.0f, sigName);
            locationInfo.addSignature(signatureLandscape);
        }
    }

    public  void updateLocationInfoByBlankSignature(String userFieldName) throws DocumentException{
        updateLocationInfoByBlankSignature(userFieldName,false);
    }

    public  void updateLocationInfoByBlankSignature(String userFieldName, boolean completeMatch) throws DocumentException{
        // Example with completeMatch false: "sign" selects "sign1" and "cosign"; with true, only a
        // field named exactly "sign" is selected.
        sealType = SealType.BLANKSIGNATURE;  //sign into specified blank signature

        AcroFields fields = prePdfReader.getPdfReader().getAcroFields();
        ArrayList<String> signatureNames = fields.getBlankSignatureNames();
        if(signatureNames.size() == 0)
            throw new DocumentException("No blank signature found in the pdf file data!");

        locationInfo = new LocationInfo();

        boolean match = false;
        for (String sigName:signatureNames){		
            match = completeMatch?sigName.equals(userFieldName):sigName.contains(userFieldName);
            if (match){
                SignatureLandscape signatureLandscape = new SignatureLandscape(null, null, 0.0f, 0.0f, sigName);
                locationInfo.addSignature(signatureLandscape);
            }
        }
        // On no match the method throws with locationInfo already replaced by the empty list.
        if (0 == locationInfo.getCntSeal()){
            throw new DocumentException("No specified blank signature found in the pdf file data!");
        }
    }

    /**
     * 按照PDF文件中的关键字签章
     * @param
     * keyword : 关键字
     */
    public  void updateLocationInfoByKeyword(String keyword) throws DocumentException, IOException{	
        // Keyword positions come from PdfKeywordLocationImpl in document coordinates, and none
        // found is an error.
        sealType = SealType.KEYWORD;
        PdfKeywordLocationImpl keywordLocationImpl = new PdfKeywordLocationImpl(prePdfReader.getPdfReader(), keyword);
        locationInfo = keywordLocationImpl.getKeywordLocation();
        if (0 == locationInfo.getCntSeal())
            throw new DocumentException("keyword: " + locationInfo.getKeyword() + "  not found!");
        int cnt = locationInfo.getCntSeal();
        PdfReader reader = prePdfReader.getPdfReader();
        for (int i = 0; i < cnt; i ++){
            SignatureLandscape signatureLandscape = locationInfo.getLocSignatureLandscapeInfoList().get(i);
            Rectangle rectDocument = signatureLandscape.rectDocument;
            int page = signatureLandscape.page;
            // Each location gets a rectViewer for its page's rotation, which keyword alignment in
            // the signing loops reads.
            Rectangle rectViewer = transformRectangle(reader, page, rectDocument);
            signatureLandscape.rectViewer = rectViewer;
        }
    }

    public  void updateLocationInfoByKeyword(String keyword, int pageNo) throws DocumentException, IOException{
        sealType = SealType.KEYWORD;
        // As the one-argument form, with the keyword search limited to pageNo.
        PdfKeywordLocationImpl keywordLocationImpl = new PdfKeywordLocationImpl(prePdfReader.getPdfReader(), keyword, pageNo);
        locationInfo = keywordLocationImpl.getKeywordLocation();
        if (0 == locationInfo.getCntSeal())
            throw new DocumentException("keyword: " + locationInfo.getKeyword() + "  not found!");
        int cnt = locationInfo.getCntSeal();
        PdfReader reader = prePdfReader.getPdfReader();
        for (int i = 0; i < cnt; i ++){
            SignatureLandscape signatureLandscape = locationInfo.getLocSignatureLandscapeInfoList().get(i);
            Rectangle rectDocument = signatureLandscape.rectDocument;
            int page = signatureLandscape.page;
            Rectangle rectViewer = transformRectangle(reader, page, rectDocument);
            signatureLandscape.rectViewer = rectViewer;
        }		
    }

    /**
     * 对已经确定好坐标的盖章位置在向量上进行偏移
     * x , y: 偏移向量
     */
    public  void offsetCoordLocationInfo(float offsetX, float offsetY) throws DocumentException{	
        // Shifts every location by the vector from its own lower-left corner. Example: (100, 200)
        // with offset (15, -30) becomes (115, 170). Blank-field locations have no rectangle to
        // move, so they are rejected.
        if (sealType == SealType.BLANKSIGNATURE)
            throw new DocumentException("Offset operation not allowed on blank signature!");  
        ArrayList<SignatureLandscape> landscapeList = locationInfo.getLocSignatureLandscapeInfoList();
        int size = landscapeList.size();
        for (int i = 0; i < size; i ++){
            SignatureLandscape landscape = landscapeList.get(i);
            float llx = landscape.rectDocument.getLeft();
            float lly = landscape.rectDocument.getBottom();
            llx += offsetX;
            lly += offsetY;
            moveLocation(landscape, llx, lly);
        }		
    }

    /**
     * 仅针对现在的盖章位置是以关键字得到的的盖章位置，按字符宽度偏移
     * offsetChar ：从第一个位置往后偏移的字符数，如果为负值，则往前偏移
     */
    public  void offsetCharLocationInfo(int offsetChar, int offsetKeywordStyle) throws DocumentException{	
        // Any non-keyword type is rejected before an entry is touched.
        if (SealType.KEYWORD != sealType)
            throw new DocumentException("Only support seal type KEYWORD location!");

        ArrayList<SignatureLandscape> landscapeList = locationInfo.getLocSignatureLandscapeInfoList();
        int size = landscapeList.size();
        for (int j = 0; j < size; j ++){
            SignatureLandscape landscape = landscapeList.get(j);
            float charTextWidth = landscape.charTextWidth; 
            float llx = landscape.rectDocument.getLeft();
            float lly = landscape.rectDocument.getBottom();
            // The offset is a whole number of average character widths of the keyword. Example: a
            // width of 10.5 and offsetChar -2 move the position 21 points back. HORIZONTAL moves
            // along x, VERTICAL along y, and any other style throws.
            float offsetCharLocation = charTextWidth * offsetChar;
            // The style must be exactly HORIZONTAL or VERTICAL; combined flags reach the else
            // branch and throw on the first entry.
            if (HORIZONTAL == offsetKeywordStyle){
                llx += offsetCharLocation;
                moveLocation(landscape, llx, lly);
            }else if (VERTICAL == offsetKeywordStyle){
                lly += offsetCharLocation;
                moveLocation(landscape, llx, lly);
            }
            else {
                throw new DocumentException("Do not support offset keyword style:" + offsetKeywordStyle);
            }
        }	
    }

    /**
     * put the signature aligned to the keyword location
     * offset ：相对于关键字的定位的向量偏移  如果为负值，则方向相反
     * offsetKeywordStyle : 定位方式, offset最终偏移是针对定位之后再进行的一次偏移
     */
    public  void offsetCoordAlignedLocationInfo(float offset, int offsetKeywordStyle) throws DocumentException{	

        if (SealType.KEYWORD != sealType)
            throw new DocumentException("Only support seal type KEYWORD location!");

        // HORIZONTAL and VERTICAL belong to offsetCharLocationInfo and are rejected here.
        // ALIGNMENT_TOP, ALIGNMENT_BOTTOM, ALIGNMENT_LEFT and ALIGNMENT_RIGHT select up, down, left
        // and right. IGNORE_IMAGE leaves out the half-image term, and IGNORE_TEXT leaves out the
        // half-text term.
        if (HORIZONTAL == offsetKeywordStyle || VERTICAL == offsetKeywordStyle)
            throw new DocumentException("Not allowed to horizontal and vertical offset!");

        // Keyword length times charTextWidth serves as the keyword's width, and charTextWidth
        // alone as its height.
        String keyword = locationInfo.getKeyword();
        int keywordLength = keyword.length();
        float visibleHeight;
        float visibleWidth;
        ArrayList<SignatureLandscape> landscapeList = null;
        Image image = prePdfSeal.getImage(0);
        // The seal size repeats the signing loop's DPI conversion; without an image it comes from
        // the layer-2 visible rectangle, which must then be configured.
        if (null != image){
            int dpiX = image.getDpiX();//DPI
            dpiX = (dpiX == 0)?72:dpiX;
            float imageScale = prePdfSeal.getImageScale();
            float imageHeight = image.getHeight();
            float pointImageHeight = (imageHeight / dpiX) * 72.0f;
            float imageWidth = image.getWidth();
            float pointImageWidth = (imageWidth / dpiX) * 72.0f;
            float scaledImageHeight = imageScale * pointImageHeight;
            float scaledImageWidth = imageScale * pointImageWidth;
            visibleWidth = scaledImageWidth;
            visibleHeight = scaledImageHeight;
        }else{
            Rectangle visibleRectangle = prePdfSealExtra.getLayer2Appearance().getVisibleSignature();
            visibleWidth = visibleRectangle.getWidth();
            visibleHeight = visibleRectangle.getHeight();
        }
        landscapeList = locationInfo.getLocSignatureLandscapeInfoList();
        // Both ignore flags are tested on the same style value as the direction.
        boolean ignoreImage = (IGNORE_IMAGE & offsetKeywordStyle) == IGNORE_IMAGE;
        boolean ignoreText = (IGNORE_TEXT & offsetKeywordStyle) == IGNORE_TEXT;
        int size = landscapeList.size();
        for (int j = 0; j < size; j ++){
            SignatureLandscape landscape = landscapeList.get(j); 
            float llx = landscape.rectDocument.getLeft();
            float lly = landscape.rectDocument.getBottom();
            float charTextWidth = landscape.charTextWidth; 
            // Directions are tested TOP, BOTTOM, LEFT, RIGHT, and only the first present one
            // applies. Example RIGHT: charTextWidth 12, a 4-character keyword, seal width 80 and
            // offset 5 move llx by 24 + 40 + 5 = 69.
            if((ALIGNMENT_TOP & offsetKeywordStyle) == ALIGNMENT_TOP){
                if(!ignoreText) lly += charTextWidth / 2;
                if(!ignoreImage) lly += visibleHeight / 2;
                lly += offset;
            }else if((ALIGNMENT_BOTTOM & offsetKeywordStyle) == ALIGNMENT_BOTTOM) {
                if(!ignoreText) lly -= charTextWidth / 2;
                if(!ignoreImage) lly -= visibleHeight / 2; 
                lly += offset;
            }else if ((ALIGNMENT_LEFT & offsetKeywordStyle) == ALIGNMENT_LEFT){
                if(!ignoreText) llx -= charTextWidth * keywordLength / 2;
                if(!ignoreImage) llx -= visibleWidth / 2;
                llx += offset;
            }else if((ALIGNMENT_RIGHT & offsetKeywordStyle) == ALIGNMENT_RIGHT){
                if(!ignoreText) llx += charTextWidth * keywordLength / 2;
                if(!ignoreImage) llx += visibleWidth / 2;
                llx += offset;
            }
            // With no direction bit set, the entry is rebuilt at its old position.
            moveLocation(landscape, llx, lly);
        }
    }

    /**
     * Offsets move the rectangle to the moved lower-left corner, keeping its width and height.
     * rectViewer follows it: transformed for a keyword location, the same rectangle otherwise.
     */
    private void moveLocation(SignatureLandscape landscape, float llx, float lly) {
        landscape.rectDocument = new Rectangle(llx, lly, llx + landscape.rectDocument.getWidth(), lly + landscape.rectDocument.getHeight());
        landscape.rectViewer = SealType.KEYWORD == sealType ? transformRectangle(prePdfReader.getPdfReader(), landscape.page, landscape.rectDocument) : landscape.rectDocument;
    }

    /**
     * put the signature aligned to the keyword location without extra offset
     * offsetKeywordStyle : 定位方式
     */
    public  void offsetCoordLocationInfo(int offsetKeywordStyle) throws DocumentException{
        // Alignment with zero extra offset.
        offsetCoordAlignedLocationInfo(0, offsetKeywordStyle);
    }

    /**
     * 验证签章文件数字签名
     * @param sealedPdfData 是签章PDF的bytes
     * @return 如果几个签章中有一个签章数字签名未通过就退出循环，并返回false；没有签章也返回false
     */
    public  boolean verifyPKCS7(byte[] sealedPdfData) throws PKIException, IOException, GeneralSecurityException{
        // Verifies signatures in order and stops at the first whose PKCS7 check fails. Returns
        // false when there are no signatures, leaving the maps and list from any earlier call as
        // they were. Exceptions from parsing or verifySignature propagate after the reader is
        // closed.
        boolean isAllPKCS7OK = true;
        boolean isAPKCS7OK = true;
        PdfReader pdfReader = null;
        try {
            pdfReader = new PdfReader(sealedPdfData);
            AcroFields af = pdfReader.getAcroFields();
            ArrayList<String> names = af.getSignatureNames();
            if (names == null || names.isEmpty()) {
                return false;
            }
            // Replaced only after at least one signature is known to exist.
            sigNameCertMap = new HashMap();
            sigNamePKCS7Map = new HashMap();
            sigNames = new ArrayList();
            for (String name : names){
                PdfPKCS7 pkcs7 = af.verifySignature(name);
                X509Certificate x509Certificate = pkcs7.getSigningCertificate();  //return the signing certificate after verifySignature(.)
                // The signing certificate is re-encoded into an X509Cert for the certificate map.
                X509Cert x509Cert = new X509Cert(x509Certificate.getEncoded());
                sigNames.add(name);
                sigNameCertMap.put(name, x509Cert);
                sigNamePKCS7Map.put(name, pkcs7);
                // isAllPKCS7OK is a running AND; once false the loop ends, so later signatures are
                // neither verified nor listed.
                isAPKCS7OK = pkcs7.verify();
                isAllPKCS7OK &= isAPKCS7OK;
                if (!isAllPKCS7OK)
                    break;
            }
        } finally {
            // Runs on every path, including the early return and any exception.
            if (null != pdfReader) {
                pdfReader.close();
            }
        }
        return isAllPKCS7OK;
    }

    /**
     * Remove LAST SIGNATURE 
     * @param is 是一个pdf拥有1个或者以上的签字
     * @param os 撤销签字之后的PDF 
     * @return 成功/失败
     */
    public  static boolean removeLastPdfSeal(InputStream is, OutputStream os) throws DocumentException, IOException{
        // Both streams are checked before anything is read; PdfSealRevoker does the removal and
        // its result is returned.
        if (is == null){
            throw new IOException("Parameter is must not null!");
        }
        if (os == null){
            throw new IOException("Parameter os must not null!");
        }
        PdfReader reader = new PdfReader(is);
        PdfSealRevoker revoker = new PdfSealRevoker(reader, os);
        return revoker.revoke();
    }
    /** 验证传入的TSAClient是否可用 */
    public  static boolean verifyTSAClient(TSAClient tsaClient){
        // Any failure, including a null client, yields false instead of an exception.
        boolean verify = true;
        if (tsaClient == null){
            verify = false;
        }else{
            try{
                // The probe hashes the bytes of "probe" with the client's own digest and requests
                // a token for that imprint; the token is discarded.
                byte[] tsImprint = tsaClient.getMessageDigest().digest("probe".getBytes());
                tsaClient.getTimeStampToken(tsImprint);
            }catch(Exception e){
                verify = false;
            }
        }
        return verify;
    }

    /** 验证传入的TSAClient是否可用，返回获取到的时间戳 */
    public  static byte[] testTSA(TSAClient tsaClient) throws Exception{
        // Same probe as verifyTSAClient, but the token is returned and exceptions escape; the
        // signing methods catch them to choose between switchover and failure.
        if (tsaClient == null)
            return null;
        byte[] tsImprint = tsaClient.getMessageDigest().digest("probe".getBytes());
        return tsaClient.getTimeStampToken(tsImprint);
    }

    /** 根据模板PDF和表单域字符映射对填充PDF表单域 */
    public  static byte[] createPdfByTemplate(PdfReader templatePdfReader,
            Map<?, ?> fieldMap) throws DocumentException, IOException {
        // Every map entry fills the field named by its key; keys and values are cast to String, so
        // another type fails with ClassCastException.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfStamper pdfStamper = new PdfStamper(templatePdfReader, bos);
        try {
            AcroFields acrofields = pdfStamper.getAcroFields();
            Iterator<?> iter = fieldMap.keySet().iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                // A key absent from the map's document form is passed to setField just the same.
                String value = (String) fieldMap.get(name);
                acrofields.setField(name, value);
            }
            // The stamper is closed in finally, and the bytes are returned only when no exception
            // occurred.
            pdfStamper.setFormFlattening(true);// 如果为false那么生成的PDF文件还能编辑
        } finally {
            pdfStamper.close();
        }
        return bos.toByteArray();
    }

    public  static byte[] createPdfByTemplate(PdfReader templatePdfReader,
            Map<?, ?> fieldMap, boolean isFlattening) throws DocumentException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfStamper pdfStamper = new PdfStamper(templatePdfReader, bos);
        try {
            AcroFields acrofields = pdfStamper.getAcroFields();
            Iterator<?> iter = fieldMap.keySet().iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                String value = (String) fieldMap.get(name);
                acrofields.setField(name, value);
            }
            pdfStamper.setFormFlattening(isFlattening);// 如果为false那么生成的PDF文件还能编辑
        } finally {
            pdfStamper.close();
        }
        return bos.toByteArray();
    }
    
    /**
     * Same as the flattening overload, then each listed name is handed to partialFormFlattening
     * before closing.
     */
    public  static byte[] createPdfByTemplate(PdfReader templatePdfReader,
            Map<?, ?> fieldMap, String[] partialFlattening, 
            boolean isFlattening) throws DocumentException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfStamper pdfStamper = new PdfStamper(templatePdfReader, bos);
        try {
            AcroFields acrofields = pdfStamper.getAcroFields();
            Iterator<?> iter = fieldMap.keySet().iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                String value = (String) fieldMap.get(name);
                acrofields.setField(name, value);
            }
            pdfStamper.setFormFlattening(isFlattening);// 如果为false那么生成的PDF文件还能编辑
            // partialFlattening must not be null, since its length is read.
            for(int i = 0;i<partialFlattening.length;i++){
                pdfStamper.partialFormFlattening(partialFlattening[i]);
            }
        } finally {
            pdfStamper.close();
        }
        return bos.toByteArray();
    }

    /**
     * Enables flattening and passes each listed name to partialFormFlattening; no field values are
     * changed.
     */
    public  static byte[] flattenFields(PdfReader reader, 
            String[] partialFlattening) throws DocumentException, IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfStamper pdfStamper = new PdfStamper(reader, bos);
        try {
            pdfStamper.setFormFlattening(true);// 如果为false那么生成的PDF文件还能编辑
            for(int i = 0;i<partialFlattening.length;i++){
                pdfStamper.partialFormFlattening(partialFlattening[i]);
            }
        } finally {
            pdfStamper.close();
        }
        return bos.toByteArray();
    }

    /**
     * Rewrites the colour operands that were collected just before an rg/RG/scn/SCN operator. The
     * last three objects in the list are taken as the r, g, b operands. If the last object is not
     * a number, such as a pattern name given to scn, or the operator has other than three numbers,
     * such as a gray or CMYK scn, the list is left untouched. Pure white (1 1
     * 1) is put back unchanged. Any other triple becomes 0.45 0.45 0.45. Operands are compared
     * with intValue(), so values such as 1.0 count as 1 and values such as 0.99 truncate to 0.
     */
    private static void updateColorCmds(ArrayList<PdfObject> updatedObjs){
        PdfObject lastObjs = updatedObjs.get(updatedObjs.size()-1);
        if (!(lastObjs instanceof PdfNumber))  //do not consider named colors
            return;
        // The operands are the numbers after the previous operator.
        int operands = 0;
        // Counts the run of numbers at the end of the list; the previous operator ends the run.
        // Example: "0 0 1 RG" gives three, while "0.5 scn" gives one and is skipped.
        while (operands < updatedObjs.size() && updatedObjs.get(updatedObjs.size()-1-operands) instanceof PdfNumber)
            operands ++;
        if (3 != operands)
            return;
        PdfNumber bNumber = (PdfNumber)updatedObjs.remove(updatedObjs.size()-1);
        PdfNumber gNumber = (PdfNumber)updatedObjs.remove(updatedObjs.size()-1);
        PdfNumber rNumber = (PdfNumber)updatedObjs.remove(updatedObjs.size()-1);
        if ((rNumber.intValue()==1) && (gNumber.intValue()==1) && (bNumber.intValue()==1)){  //keep white unchanged
            updatedObjs.add(rNumber);
            updatedObjs.add(gNumber);
            updatedObjs.add(bNumber);			
        }else{  //set any other color to grey
            updatedObjs.add(new PdfNumber(0.45));
            updatedObjs.add(new PdfNumber(0.45));
            updatedObjs.add(new PdfNumber(0.45));			
        }
    }

    //grayStyle is a choice of one or more of three: 01,10,100 
    //rg/RG/scn/SCN colors become grey except white; "g" or "G" are not considered
    private static void grayPageContents(PdfObject pdfObj, int grayStyle, 
            IntHashtable tableUsedRef, PdfName prevName, PdfName prntName, PdfDictionary resources)
    throws IOException, InterruptedException{
        // Parses a content stream into objects, rewriting colour operands before each rg, RG, scn
        // or SCN operator is added and queuing every name used with Do. The stream is written
        // back, then each queued form XObject is processed the same way with its own resources. A
        // contents array is handled stream by stream; other object types are ignored.
        LinkedBlockingQueue<String> lbq = new LinkedBlockingQueue<String>();
        if (pdfObj instanceof PRStream){
            PRStream stream = (PRStream) pdfObj;
            byte[] stmBytes = PdfReader.getStreamBytes(stream);
            RandomAccessFileOrArray rafa = new RandomAccessFileOrArray(stmBytes);
            PRTokeniser tokeniser = new PRTokeniser(rafa);
            PdfContentParser contentParser = new PdfContentParser(tokeniser);		
            PdfObject obj = null;
            ArrayList<PdfObject> updatedObjs = new ArrayList<PdfObject>();
            List<String> colorCmds = Arrays.asList(new String[]{"rg","RG","scn","SCN"});
            // The whole stream is held as objects before anything is written back.
            while ( (obj = contentParser.readPRObject()) != null ) {
                String objString = obj.toString();
                // The operands are already in the list when the operator is read, so the rewrite
                // happens before the operator itself is added. Example: "0.2 0.4 0.6 rg" becomes
                // "0.45 0.45 0.45 rg".
                if(colorCmds.contains(objString)){  //updatedObjs need to be updated with set colors 
                    updateColorCmds(updatedObjs);
                }				
                //xobject drawing cmd "/Name Do"
                if("Do".equals(objString)){
                    // The object before Do is the XObject name, queued with its leading slash
                    // until it is looked up.
                    PdfName doName = (PdfName) updatedObjs.get(updatedObjs.size()-1);
                    String doString = doName.toString();
                    lbq.put(doString); //put all xobject to be grayed into queue
                }				
                updatedObjs.add(obj);
            }

            PdfObject[] arrObjs = updatedObjs.toArray(new PdfObject[0]);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Objects are written back one by one. Each PdfLiteral, the type the parser gives
            // operators, ends with a carriage return, and every other object with a space.
            for (int i = 0; i < arrObjs.length; i ++){
                PdfObject aObj = arrObjs[i];
                aObj.toPdf(null, baos);
                if (aObj instanceof PdfLiteral){
                    baos.write('\r');
                }else{
                    baos.write(' ');
                }
            }
            // The rebuilt bytes replace the stream's data in the stamper's document.
            stream.setData(baos.toByteArray());

            while(!lbq.isEmpty()){
                String xfn = lbq.poll();
                String tmpXfn = xfn.substring(1); //remove / from the xobject name
                // Without resources the queued names are dropped unprocessed.
                if (null != resources){
                    PdfDictionary xobj = resources.getAsDict(PdfName.XOBJECT);
                    PRStream tmpStream = (PRStream) xobj.getAsStream(new PdfName(tmpXfn));
                    PdfDictionary tmpResources = tmpStream.getAsDict(PdfName.RESOURCES); //this xobject's resources need to be referenced
                    PdfName subTypeName = tmpStream.getAsName(PdfName.SUBTYPE);
                    // Image XObjects are skipped here; their pixels are handled by
                    // grayPageResources.
                    if(PdfName.IMAGE.equals(subTypeName)){
                        continue;
                    }
                    grayPageContents(tmpStream, grayStyle, tableUsedRef, prevName, prntName, tmpResources);	
                }
            }
        }else if (pdfObj instanceof PdfArray){
            // Each stream of a contents array is processed with the same page resources.
            PdfArray pdfArray = (PdfArray) pdfObj;
            int size = pdfArray.size();
            for (int i = 0; i < size; i ++){
                PRStream stream = (PRStream)pdfArray.getAsStream(i);
                grayPageContents(stream, grayStyle, tableUsedRef, prevName, prntName, resources);
            }
        }
    }

    /**
     * 将页面资源中的图片XObject转为灰度，表单XObject递归处理
     * 已处理过的XObject引用不再重复处理
     * @throws IOException 
     */
    //SMask and Mask are not considered
    //Only RGB pixel data is converted, three bytes per pixel
    //
    //tableUsedRef to avoid duplicating processing of duplicate xobject resource reference
    private static void grayPageResources(PdfDictionary resources, 
            int grayStyle,IntHashtable tableUsedRef, 
            PdfName prevName, PdfName prntName) throws IOException{
        // Walks an XObject dictionary, handling each indirect object number once across the whole
        // run, so an object shared by several pages or forms changes only once. Forms are entered
        // with their own resources. prevName and prntName are parameters, so names set here affect
        // only later entries of this call and its recursion.
        if (null == resources){
            return;
        }
        PdfDictionary xobject = resources.getAsDict(PdfName.XOBJECT);
        if (null != xobject){
            Set<PdfName> xkey = xobject.getKeys();									
            PdfName[] currNames = xkey.toArray(new PdfName[0]);
            for (int i = 0; i < currNames.length; i ++){
                PdfName currName = currNames[i];
                PdfIndirectReference currIRef = xobject.getAsIndirectObject(currName);
                // tableUsedRef marks each object number on first sight; later sightings, as a form
                // or an image, are skipped.
                int usedNum = currIRef.getNumber();
                if (!tableUsedRef.containsKey(usedNum)){
                    tableUsedRef.put(usedNum, 0);
                }else{//this xobject is referenced in a duplicate manner, as form or image
                    continue;
                }
                // The stream is resolved from its reference, so changes made to it are written for
                // every use of that object.
                PRStream stream = (PRStream)PdfReader.getPdfObjectRelease(currIRef);
                PdfName subtype = stream.getAsName(PdfName.SUBTYPE);
                if (subtype.equals(PdfName.IMAGE)){
                    // GRAY_IMAGE_N2 converts images only inside a form named N2; a DeviceGray
                    // colour space is left alone.
                    if (((grayStyle & GrayStyle.GRAY_IMAGE_N2)==GrayStyle.GRAY_IMAGE_N2) && PdfName.N2.equals(prntName)){    //image inside form "n2"
                        PdfName csName = stream.getAsName(PdfName.COLORSPACE);
                        if((!PdfName.DEVICEGRAY.equals(csName))){
                            // Conversion assumes 8-bit RGB laid out as three bytes per pixel; an
                            // image with another number of colour components is left as it is. The
                            // luma weights 0.299, 0.587 and 0.114 are applied with integers and
                            // +500 for rounding. Example: r=255, g=0, b=0 gives (76245+500)/1000 =
                            // 76 in all three channels. The stream stays three-channel, so its
                            // ColorSpace and BitsPerComponent need no change.
                            byte[] stmBytes = PdfReader.getStreamBytes(stream);
                            // Dimensions are checked against the decoded length before any row is
                            // copied.
                            checkPredictorRows(stream, stmBytes.length);
                            int width = stream.getAsNumber(PdfName.WIDTH).intValue()	;
                            int height = stream.getAsNumber(PdfName.HEIGHT).intValue();
                            PdfDictionary dpParam = stream.getAsDict(PdfName.DECODEPARMS);
                            int colors = 1; //RGB or K
                            int columns = 1; //width of each raster
                            int bpc = 1; //depth                			
                            int rowLength = 1;
                            // With DecodeParms, rows are sized from Colors, Columns and
                            // BitsPerComponent and written back with a leading zero byte, the PNG
                            // "None" row tag, matching the predictor still named there. Example: 3
                            // colours, 100 columns, 8 bits give 300-byte rows written as 301
                            // bytes.
                            if(dpParam != null){										
                                colors = dpParam.getAsNumber(PdfName.COLORS).intValue();
                                columns = dpParam.getAsNumber(PdfName.COLUMNS).intValue(); 
                                bpc = dpParam.getAsNumber(PdfName.BITSPERCOMPONENT).intValue(); 
                                rowLength = colors * columns * bpc / 8;
                                byte[] grayBytes = new byte[height*(1+rowLength)];
                                byte[] rowBytes = new byte[(1+rowLength)];										
                                // The loop runs only for three colours; otherwise the stream keeps
                                // its data.
                                for(int j = 0; 3 == colors && j < height; j ++){
                                    rowBytes[0] = 0;
                                    byte[] tmpBytes = new byte[rowLength];
                                    System.arraycopy(stmBytes, j*rowLength, tmpBytes, 0, rowLength);
                                    for(int k = 0; k < rowLength; k += 3){
                                        int r = tmpBytes[k] & 0xff;
                                        int g = tmpBytes[k+1] & 0xff;
                                        int b = tmpBytes[k+2] & 0xff;									
                                        int tmp = ( r*299 + g*587 + b*114 +500 ) / 1000;
                                        byte b1 = (byte)tmp;
                                        tmpBytes[k+2] = b1;
                                        tmpBytes[k+1] = b1;
                                        tmpBytes[k] = b1;
                                    }
                                    System.arraycopy(tmpBytes, 0, rowBytes, 1, rowLength);
                                    System.arraycopy(rowBytes, 0, grayBytes, j*(1+rowLength), 1+rowLength);
                                }
                                if (3 == colors) stream.setData(grayBytes);
                            }else{
                                // Without DecodeParms, the row length comes from Width and
                                // BitsPerComponent, and the colour count from the colour space.
                                bpc = stream.getAsNumber(PdfName.BITSPERCOMPONENT).intValue();
                                PdfName csName0 = stream.getAsName(PdfName.COLORSPACE);
                                // The ColorSpace can be an array instead of a name. CalRGB, or
                                // ICCBased with a DeviceRGB Alternate, sets colors to 3. Any other
                                // space leaves colors at 1, the length check is made on one
                                // component per pixel and the image is not converted.
                                if(null == csName0){ //color space given as array
                                    PdfArray csArr = stream.getAsArray(PdfName.COLORSPACE);
                                    csName0 = csArr.getAsName(0);
                                    if (PdfName.CALRGB.equals(csName0)){
                                        colors = 3;
                                    }else if (PdfName.ICCBASED.equals(csName0)){
                                        PdfIndirectReference tIRef = csArr.getAsIndirectObject(1);
                                        PRStream tStm = (PRStream)PdfReader.getPdfObjectRelease(tIRef);										
                                        PdfName altName = tStm.getAsName(PdfName.ALTERNATE);
                                        if(PdfName.DEVICERGB.equals(altName)){										
                                            colors = 3;
                                        }	
                                    }
                                }else if(PdfName.DEVICERGB.equals(csName0)){
                                    colors = 3;
                                }
                                // Example: DeviceRGB, width 200 and 8 bits give 600-byte rows, and
                                // a height of 100 needs at least 60000 decoded bytes.
                                rowLength = imageRowLength(colors, width, bpc, height, 0, stmBytes.length);
                                byte[] grayBytes = new byte[height*rowLength];
                                byte[] rowBytes = new byte[rowLength];										
                                for(int j = 0; 3 == colors && j < height; j ++){
                                    byte[] tmpBytes = new byte[rowLength];
                                    System.arraycopy(stmBytes, j*rowLength, tmpBytes, 0, rowLength);
                                    for(int k = 0; k < rowLength; k += 3){
                                        int r = tmpBytes[k] & 0xff;
                                        int g = tmpBytes[k+1] & 0xff;
                                        int b = tmpBytes[k+2] & 0xff;									
                                        int tmp = ( r*299 + g*587 + b*114 +500 ) / 1000;
                                        byte b1 = (byte)tmp;
                                        tmpBytes[k+2] = b1;
                                        tmpBytes[k+1] = b1;
                                        tmpBytes[k] = b1;
                                    }
                                    System.arraycopy(tmpBytes, 0, rowBytes, 0, rowLength);
                                    System.arraycopy(rowBytes, 0, grayBytes, j*rowLength, rowLength);
                                }
                                if (3 == colors) stream.setData(grayBytes);
                            }
                        } 
                        prevName = currName;
                    }else if(((grayStyle & GrayStyle.GRAY_IMAGE_XIF)==GrayStyle.GRAY_IMAGE_XIF)&&(!PdfName.N2.equals(prevName))){ //image used directly, "/Im0 Do"
                        PdfName csName = stream.getAsName(PdfName.COLORSPACE);

                        if((!PdfName.DEVICEGRAY.equals(csName))){
                            byte[] stmBytes = PdfReader.getStreamBytes(stream);
                            checkPredictorRows(stream, stmBytes.length);
                            int width = stream.getAsNumber(PdfName.WIDTH).intValue()	;
                            int height = stream.getAsNumber(PdfName.HEIGHT).intValue();
                            PdfDictionary dpParam = stream.getAsDict(PdfName.DECODEPARMS);
                            int colors = 1; //RGB or K
                            int columns = 1; //width of each raster
                            int bpc = 1; //depth                			
                            int rowLength = 1;
                            if(dpParam != null){										
                                colors = dpParam.getAsNumber(PdfName.COLORS).intValue();
                                columns = dpParam.getAsNumber(PdfName.COLUMNS).intValue(); 
                                bpc = dpParam.getAsNumber(PdfName.BITSPERCOMPONENT).intValue(); 
                                rowLength = colors * columns * bpc / 8;
                                byte[] grayBytes = new byte[height*(1+rowLength)];
                                byte[] rowBytes = new byte[(1+rowLength)];										
                                for(int j = 0; 3 == colors && j < height; j ++){
                                    rowBytes[0] = 0;
                                    byte[] tmpBytes = new byte[rowLength];
                                    System.arraycopy(stmBytes, j*rowLength, tmpBytes, 0, rowLength);
                                    for(int k = 0; k < rowLength; k += 3){
                                        int r = tmpBytes[k] & 0xff;
                                        int g = tmpBytes[k+1] & 0xff;
                                        int b = tmpBytes[k+2] & 0xff;									
                                        int tmp = ( r*299 + g*587 + b*114 +500 ) / 1000;
                                        byte b1 = (byte)tmp;
                                        tmpBytes[k+2] = b1;
                                        tmpBytes[k+1] = b1;
                                        tmpBytes[k] = b1;
                                    }
                                    System.arraycopy(tmpBytes, 0, rowBytes, 1, rowLength);
                                    System.arraycopy(rowBytes, 0, grayBytes, j*(1+rowLength), 1+rowLength);
                                }
                                if (3 == colors) stream.setData(grayBytes);
                            }else{
                                bpc = stream.getAsNumber(PdfName.BITSPERCOMPONENT).intValue();
                                // The ColorSpace is a name such as DeviceRGB, or an array such as
                                // [/CalRGB ...].
                                PdfName csName0 = null != csName ? csName : stream.getAsArray(PdfName.COLORSPACE).getAsName(0);
                                if (PdfName.CALRGB.equals(csName0) || PdfName.DEVICERGB.equals(csName0)){
                                    colors = 3;
                                }
                                rowLength = imageRowLength(colors, width, bpc, height, 0, stmBytes.length);
                                byte[] grayBytes = new byte[height*rowLength];
                                byte[] rowBytes = new byte[rowLength];										
                                for(int j = 0; 3 == colors && j < height; j ++){
                                    byte[] tmpBytes = new byte[rowLength];
                                    System.arraycopy(stmBytes, j*rowLength, tmpBytes, 0, rowLength);
                                    for(int k = 0; k < rowLength; k += 3){
                                        int r = tmpBytes[k] & 0xff;
                                        int g = tmpBytes[k+1] & 0xff;
                                        int b = tmpBytes[k+2] & 0xff;									
                                        int tmp = ( r*299 + g*587 + b*114 +500 ) / 1000;
                                        byte b1 = (byte)tmp;
                                        tmpBytes[k+2] = b1;
                                        tmpBytes[k+1] = b1;
                                        tmpBytes[k] = b1;
                                    }
                                    System.arraycopy(tmpBytes, 0, rowBytes, 0, rowLength);
                                    System.arraycopy(rowBytes, 0, grayBytes, j*rowLength, rowLength);
                                }
                                if (3 == colors) stream.setData(grayBytes);

                            }
                        }
                        prevName = currName;
                    }
                }else if(subtype.equals(PdfName.FORM)){		
                    // The form's name becomes both the previous and the parent name before
                    // recursing, which the N2 tests inside the form check.
                    prevName = currName;
                    prntName = currName;
                    PdfDictionary resources0 = stream.getAsDict(PdfName.RESOURCES); //xobjects' resources
                    grayPageResources(resources0, grayStyle, tableUsedRef, prevName, prntName);
                }
            }
        }
    }

    private static void checkPredictorRows(PRStream stream, int dataLength) throws IOException{
        // Only DecodeParms images are checked, with a one-byte prefix per row in the size limit;
        // Columns comes from DecodeParms, not Width.
        PdfDictionary dpParam = stream.getAsDict(PdfName.DECODEPARMS);
        if (dpParam == null){
            return;
        }
        int height = stream.getAsNumber(PdfName.HEIGHT).intValue();
        int colors = dpParam.getAsNumber(PdfName.COLORS).intValue();
        int columns = dpParam.getAsNumber(PdfName.COLUMNS).intValue();
        int bpc = dpParam.getAsNumber(PdfName.BITSPERCOMPONENT).intValue();
        imageRowLength(colors, columns, bpc, height, 1, dataLength);
    }

    private static int imageRowLength(int colors, int columns, int bpc, int height,
            int rowPrefix, int dataLength) throws IOException{
        // Rejects negative sizes, a colour-by-column count over int range, a row longer than the
        // data, all rows longer than the data, and a total with prefixes over int range.
        if (colors < 0 || columns < 0 || bpc < 0 || height < 0){
            throw new IOException("Invalid image dimensions.");
        }
        long bits = (long)colors * columns;
        if (bits > Integer.MAX_VALUE){
            throw new IOException("Invalid image dimensions.");
        }
        // Bits round down to bytes: 1 colour, 10 columns, 1 bit gives a 1-byte row; 3, 100, 8
        // gives 300.
        long rowLength = bits * bpc / 8;
        if (rowLength > dataLength || rowLength * height > dataLength
                || (rowLength + rowPrefix) * height > Integer.MAX_VALUE){
            throw new IOException("Invalid image dimensions.");
        }
        return (int)rowLength;
    }

    //with page resources and contents processed
    public  static byte[] grayPdf(PdfReader reader,
            int[] pages, int grayStyle) throws IOException, DocumentException, InterruptedException{
        // grayStyle bits choose the passes: GRAY_IMAGE_XIF or GRAY_IMAGE_N2 run the resource pass,
        // GRAY_TEXT the content pass, in that order. pages[0] of -1 means every page, otherwise
        // pages lists page numbers; the array must not be empty. Example: grayStyle 5 runs both
        // passes, converting N2 images only.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfStamper pdfStamper = new PdfStamper(reader, bos);

        // One table serves all pages, so XObjects shared between pages are converted once.
        IntHashtable tableUsedRef = new IntHashtable();
        PdfName prevName = null;
        PdfName prntName = null; // parent of xobject 'Form'
        if (((grayStyle & GrayStyle.GRAY_IMAGE_XIF)==GrayStyle.GRAY_IMAGE_XIF) || ((grayStyle & GrayStyle.GRAY_IMAGE_N2)==GrayStyle.GRAY_IMAGE_N2)){ //2 or 4
            if (pages[0] != -1){
                int len = pages.length;
                for (int i = 0; i < len; i ++){
                    PdfDictionary pageN = reader.getPageN(pages[i]);
                    grayPageResources(pageN.getAsDict(PdfName.RESOURCES), grayStyle, tableUsedRef, prevName, prntName);
                }
            }
            if (pages[0] == -1){
                int numberOfPages = reader.getNumberOfPages();
                for (int i = 1; i <= numberOfPages; i ++){
                    PdfDictionary pageN = reader.getPageN(i);
                    grayPageResources(pageN.getAsDict(PdfName.RESOURCES), grayStyle, tableUsedRef,prevName, prntName);
                }
            } 
        }
        if ((grayStyle & GrayStyle.GRAY_TEXT)==GrayStyle.GRAY_TEXT){  //1
            if (pages[0] != -1){
                int len = pages.length;
                for (int i = 0; i < len; i ++){
                    PdfDictionary pageN = reader.getPageN(pages[i]);
                    PdfDictionary resources = pageN.getAsDict(PdfName.RESOURCES);
                    grayPageContents(pageN.getDirectObject(PdfName.CONTENTS), grayStyle, tableUsedRef, prevName, prntName, resources);
                }
            }
            if (pages[0] == -1){
                int numberOfPages = reader.getNumberOfPages();
                for (int i = 1; i <= numberOfPages; i ++){
                    PdfDictionary pageN = reader.getPageN(i);
                    PdfDictionary resources = pageN.getAsDict(PdfName.RESOURCES);
                    grayPageContents(pageN.getDirectObject(PdfName.CONTENTS), grayStyle, tableUsedRef, prevName, prntName, resources);
                }
            } 
        }
        // Closing the stamper writes the changed streams into bos.
        pdfStamper.close();
        return bos.toByteArray();
    }

    /**
     * 对PDF其中一页指定位置坐标创建一个标准为adbe.pkcs7.detached的空白签名域
     * @param reader : 输入的原始PdfReader
     * @param page : 需要创建空白签名域的页面
     * @param rectangle : 需要创建的空白签名域的坐标
     * @param fieldName : 需要创建的空白签名域的字段名称
     * @return 返回创建空白签名域操作之后的PDF字节数据
     * @throws DocumentException
     * @throws IOException
     */	
    public  static byte[] createBlankSignature(PdfReader reader, int page, 
            Rectangle rectangle, String fieldName) throws DocumentException, IOException{
        // Adds an unsigned signature field on one page as an append-mode update. The field name
        // gets a colon and a random UUID appended, and the crypto dictionary carries the creator
        // and signing date from the appearance. It is prepared with an empty exclusion map and
        // closed with an empty dictionary.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        PdfReader workPdfReader = new PdfReader(reader);
        PdfStamper stamper = PdfStamper.createSignature(workPdfReader, baos, '\0', (File)null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);		
        String tmpFieldName = fieldName + ":" + UUID.randomUUID().toString();
        appearance.setVisibleSignature(rectangle, page, tmpFieldName);
        appearance.setCertificationLevel(0);

        MakeSignature.CryptoStandard sigtype = MakeSignature.CryptoStandard.CMS;
        // sigtype is fixed to CMS, so the ADBE_PKCS7_DETACHED subfilter is always chosen.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, sigtype == MakeSignature.CryptoStandard.CADES ? PdfName.ETSI_CADES_DETACHED : PdfName.ADBE_PKCS7_DETACHED);

        dic.setSignatureCreator(appearance.getSignatureCreator());
        dic.setDate(new PdfDate(appearance.getSignDate()));		
        appearance.setCryptoDictionary(dic);
        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();			

        appearance.preCloseForBlankSignature(exc);

        appearance.close(new PdfDictionary());
        byte[] resultBytes = baos.toByteArray();
        return resultBytes;
    }

    /**
     * With completeMatch the name is used unchanged, so updateLocationInfoByBlankSignature(name,
     * true) can find it by equality; otherwise a colon and UUID are appended as in the other
     * overload.
     */
    public  static byte[] createBlankSignature(PdfReader reader, int page, 
            Rectangle rectangle, String fieldName, boolean completeMatch) throws DocumentException, IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        PdfReader workPdfReader = new PdfReader(reader);
        PdfStamper stamper = PdfStamper.createSignature(workPdfReader, baos, '\0', (File)null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);	
        String tmpFieldName = "";
        if (completeMatch){
            tmpFieldName = fieldName;
        }else{
            tmpFieldName = fieldName + ":" + UUID.randomUUID().toString();
        }
        appearance.setVisibleSignature(rectangle, page, tmpFieldName);
        appearance.setCertificationLevel(0);

        MakeSignature.CryptoStandard sigtype = MakeSignature.CryptoStandard.CMS;
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, sigtype == MakeSignature.CryptoStandard.CADES ? PdfName.ETSI_CADES_DETACHED : PdfName.ADBE_PKCS7_DETACHED);

        dic.setSignatureCreator(appearance.getSignatureCreator());
        dic.setDate(new PdfDate(appearance.getSignDate()));		
        appearance.setCryptoDictionary(dic);
        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();			

        appearance.preCloseForBlankSignature(exc);

        appearance.close(new PdfDictionary());
        byte[] resultBytes = baos.toByteArray();
        return resultBytes;
    }

    /**
     * 对PDF文档自动产生重复性文字水印，水印的旋转角度（影响整个矩阵旋转，而不影响单个文字的方向），文字间距，矩阵间距都保持不变
     * @param pdfReader : 原文PdfReader
     * @param text : 文字内容
     * @param pageRangeOption : 页面范围（仅奇页、仅偶页或页码范围）
     * @param waterMarkOption : 水印用户选项、样式
     * @return 水印PDF
     * @throws DocumentException
     * @throws IOException
     */
    public  static byte[] addWaterMark(PdfReader pdfReader, 
            String text, PageRangeOption pageRangeOption, 
            WaterMarkOption waterMarkOption) throws DocumentException, IOException{
        // Draws text copies on each page in range: one at (absoluteX, absoluteY), a row through it
        // when apartX is positive, a column when apartY is positive, and a full grid when both
        // are. Copies continue until the text's projected length has passed the page edge; the
        // first page's size is used for every page.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(pdfReader, baos);	

        int step = 1;
        int fromPage = pageRangeOption.getFromPage();
        int toPage = pageRangeOption.getToPage();
        // 0 and negative numbers other than -1 are rejected; -1 stands for the first or last page.
        if (fromPage <= 0 && -1 != fromPage)
            throw new DocumentException("fromPage must be positive or -1!");
        if (toPage <= 0 && -1 != toPage)
            throw new DocumentException("toPage must be positive or -1!");
        int numberOfPages = pdfReader.getNumberOfPages();
        if (-1 == fromPage) fromPage = 1;
        if (-1 == toPage) toPage = numberOfPages;
        // A reversed range is swapped, then ODD or EVEN moves the start to the right parity and
        // steps by 2. Example: pages 2 to 7 with ODD give 3, 5, 7; 3 to 8 with EVEN give 4, 6, 8.
        if (fromPage > toPage){
            int temp = fromPage;
            fromPage = toPage;
            toPage = temp;
        }
        if (PageRangeOption.SubPageRangeOption.ALL != pageRangeOption.getSubPageRangeOption()){
            if (PageRangeOption.SubPageRangeOption.ODD == pageRangeOption.getSubPageRangeOption()){  //odd
                if (fromPage % 2 == 0){
                    fromPage ++;
                }
                step = 2;
            }else if (PageRangeOption.SubPageRangeOption.EVEN == pageRangeOption.getSubPageRangeOption()){  //even
                if (fromPage % 2 == 1){
                    fromPage ++;
                }
                step = 2;
            }
        }

        boolean ifUnderContent = waterMarkOption.ifUnderContent();
        float absoluteX = waterMarkOption.getAbsoluteX();
        float absoluteY = waterMarkOption.getAbsoluteY();
        float rotationDegree = waterMarkOption.getRotationDegree();
        float alpha;
        float apartX;
        float apartY;
        float pageWidth;
        float pageHeight;		
        boolean ifTilingX = false;
        boolean ifTilingY = false;
        BaseColor baseColor = waterMarkOption.getBaseColor();
        BaseFont baseFont = waterMarkOption.getBaseFont();
        float fontSize = waterMarkOption.getFontSize();
        int alignment = waterMarkOption.getAlignment();		
        PdfContentByte pdfContentByte = null;		 		
        alpha = waterMarkOption.getAlpha();		
        PdfGState gs = new PdfGState();
        gs.setFillOpacity(alpha); 
        apartX = waterMarkOption.getApartX();
        apartY = waterMarkOption.getApartY();
        // Tiling limits come from the first page in range and are reused for every page.
        pageWidth = pdfReader.getPageSize(fromPage).getWidth();
        pageHeight = pdfReader.getPageSize(fromPage).getHeight();
        // A positive apart value turns tiling on along that axis. -1, or any other value of zero or
        // less, leaves it off, as such a step would never reach the page edge.
        if (apartX > 0) ifTilingX = true;
        if (apartY > 0) ifTilingY = true;
        int textLen = text.length();//xy: vector
        // Projected text length on each axis, used as an overshoot past the edges. Example: size
        // 20, 5 characters and 30 degrees give about 86.6 and 50.
        float stretchingX = (float)(fontSize * textLen * Math.cos(rotationDegree * Math.PI / 180.0));
        float stretchingY = (float)(fontSize * textLen * Math.sin(rotationDegree * Math.PI / 180.0));
        for(int i = fromPage; i <= toPage; i += step){ 
            if (ifUnderContent){
                pdfContentByte = stamper.getUnderContent(i);
            }else{
                pdfContentByte = stamper.getOverContent(i);
            }            
            pdfContentByte.setGState(gs);
            // Example: absoluteX 100, apartX 150, overshoot 86.6, width 595: leftward draws at -50
            // and stops at -200; rightward draws at 250, 400, 550 and stops at 700.
            if (ifTilingX){
                float leftwardX = absoluteX;
                while ((leftwardX -= apartX) >= -stretchingX){
                    pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, leftwardX, absoluteY, rotationDegree);	
                }
                float rightwardX = absoluteX;
                while ((rightwardX += apartX) < pageWidth + stretchingX){
                    pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, rightwardX, absoluteY, rotationDegree);	
                }
            }
            // The column uses a strict limit downward and stops at the page height plus the
            // overshoot upward.
            if (ifTilingY){
                float downwardY = absoluteY;
                while ((downwardY -= apartY) > -stretchingY){
                    pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, absoluteX, downwardY, rotationDegree);	
                }
                float upwardY = absoluteY;
                while ((upwardY += apartY) < pageHeight + stretchingY){
                    pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, absoluteX, upwardY, rotationDegree);	
                }
            }			
            // The grid skips the row and column already drawn, since every loop starts one step
            // away from the anchor.
            if (ifTilingX && ifTilingY){
                float downwardY = absoluteY;
                while ((downwardY -= apartY) >= -stretchingY){
                    float leftwardX = absoluteX;
                    while ((leftwardX -= apartX) >= -stretchingX){
                        pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, leftwardX, downwardY, rotationDegree);	
                    }
                    float rightwardX = absoluteX;
                    while ((rightwardX += apartX) < pageWidth + stretchingX){
                        pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, rightwardX, downwardY, rotationDegree);	
                    }
                }
                float upwardY = absoluteY;
                while ((upwardY += apartY) < pageHeight + stretchingY){
                    float leftwardX = absoluteX;
                    while ((leftwardX -= apartX) >= -stretchingX){
                        pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, leftwardX, upwardY, rotationDegree);	
                    }
                    float rightwardX = absoluteX;
                    while ((rightwardX += apartX) < pageWidth + stretchingX){
                        pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, rightwardX, upwardY, rotationDegree);	
                    }
                }
            }
            // The anchor copy is drawn last on each page.
            pdfContentByte = addTextToPdfContentByte(pdfContentByte, text, alignment, baseColor, baseFont, fontSize, absoluteX, absoluteY, rotationDegree);
        }
        stamper.close();
        return baos.toByteArray();
    }

    private static PdfContentByte addTextToPdfContentByte(PdfContentByte pdfContentByte, 
            String text, int alignment, BaseColor baseColor,  BaseFont baseFont, 
            float fontSize, float absoluteX, float absoluteY, float rotationDegree){
        // Each copy is its own text block with colour and font set again, and the same content
        // byte is returned.
        pdfContentByte.beginText();
        pdfContentByte.setColorFill(baseColor);
        pdfContentByte.setFontAndSize(baseFont, fontSize);
        pdfContentByte.setTextMatrix(absoluteX, absoluteY);
        pdfContentByte.showTextAligned(alignment, text, absoluteX, absoluteY, rotationDegree);		
        pdfContentByte.endText();
        return pdfContentByte;
    }

    /**
     * 对PDF文档自动产生重复性图片水印，水印的旋转角度，水印间距，图片内容，大小都保持不变
     * @param pdfReader : 原文PdfReader
     * @param image : 图片内容
     * @param pageRangeOption : 页面范围（仅奇页、仅偶页或页码范围）
     * @param waterMarkOption : 水印用户选项、样式
     * @return 水印PDF
     * @throws DocumentException
     * @throws IOException
     */
    public  static byte[] addWaterMark(PdfReader pdfReader, 
            Image image, PageRangeOption pageRangeOption, 
            WaterMarkOption waterMarkOption) throws DocumentException, IOException{
        // Image version of the tiling above, with the image scaled to fit, rotated and drawn with
        // multiply blending. Tiling limits use the fit box and stop at the page edge rather than
        // past it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(pdfReader, baos);	
        int step = 1;		
        int fromPage = pageRangeOption.getFromPage();
        int toPage = pageRangeOption.getToPage();
        if (fromPage <= 0 && -1 != fromPage)
            throw new DocumentException("fromPage must be positive or -1!");
        if (toPage <= 0 && -1 != toPage)
            throw new DocumentException("toPage must be positive or -1!");
        int numberOfPages = pdfReader.getNumberOfPages();
        if (-1 == fromPage) fromPage = 1;
        if (-1 == toPage) toPage = numberOfPages;
        if (fromPage > toPage){
            int temp = fromPage;
            fromPage = toPage;
            toPage = temp;
        }
        if (PageRangeOption.SubPageRangeOption.ALL != pageRangeOption.getSubPageRangeOption()){
            if (PageRangeOption.SubPageRangeOption.ODD == pageRangeOption.getSubPageRangeOption()){  //odd
                if (fromPage % 2 == 0){
                    fromPage ++;
                }
                step = 2;				
            }else if (PageRangeOption.SubPageRangeOption.EVEN == pageRangeOption.getSubPageRangeOption()){  //even
                if (fromPage % 2 == 1){
                    fromPage ++;
                }
                step = 2;
            }
        }

        boolean ifUnderContent = waterMarkOption.ifUnderContent();
        float absoluteX = waterMarkOption.getAbsoluteX();
        float absoluteY = waterMarkOption.getAbsoluteY();
        float fitWidth = waterMarkOption.getFitWidth();
        float fitHeight = waterMarkOption.getFitHeight();
        float rotationDegree = waterMarkOption.getRotationDegree();
        float alpha;
        float apartX;
        float apartY;
        float pageWidth;
        float pageHeight;
        boolean ifTilingX = false;
        boolean ifTilingY = false;		
        // scaleToFit keeps the aspect ratio, so one side may end up smaller than its fit value.
        image.scaleToFit(fitWidth, fitHeight);
        image.setRotationDegrees(rotationDegree);		
        PdfContentByte pdfContentByte = null;		 
        alpha = waterMarkOption.getAlpha();		
        PdfGState gs = new PdfGState();
        gs.setFillOpacity(alpha);
        gs.put(PdfName.BM, PdfGState.BM_MULTIPLY);
        gs.put(PdfName.TYPE, PdfName.EXTGSTATE);
        apartX = waterMarkOption.getApartX();
        apartY = waterMarkOption.getApartY();
        pageWidth = pdfReader.getPageSize(fromPage).getWidth();
        pageHeight = pdfReader.getPageSize(fromPage).getHeight();
        if (apartX > 0) ifTilingX = true;
        if (apartY > 0) ifTilingY = true;
        for(int i = fromPage; i <= toPage; i += step){
            if (ifUnderContent){
                pdfContentByte = stamper.getUnderContent(i);
            }else{
                pdfContentByte = stamper.getOverContent(i);
            }
            pdfContentByte.setGState(gs);
            if (ifTilingX){
                float leftwardX = absoluteX;
                // Example: absoluteX 100, apartX 150, fitWidth 80, width 595 places copies at -50,
                // then 250, 400 and 550.
                while ((leftwardX -= apartX) >= -fitWidth){
                    image.setAbsolutePosition(leftwardX, absoluteY);
                    pdfContentByte.addImage(image);
                }
                float rightwardX = absoluteX;
                while ((rightwardX += apartX) < pageWidth){
                    image.setAbsolutePosition(rightwardX, absoluteY);
                    pdfContentByte.addImage(image);
                }
            }
            if (ifTilingY){
                float downwardY = absoluteY;
                while ((downwardY -= apartY) >= -fitHeight){
                    image.setAbsolutePosition(absoluteX, downwardY);
                    pdfContentByte.addImage(image);
                }
                float upwardY = absoluteY;
                while ((upwardY += apartY) < pageHeight){
                    image.setAbsolutePosition(absoluteX, upwardY);
                    pdfContentByte.addImage(image);
                }
            }			
            if (ifTilingX && ifTilingY){
                float downwardY = absoluteY;
                while ((downwardY -= apartY) >= -fitHeight){
                    float leftwardX = absoluteX;
                    while ((leftwardX -= apartX) >= -fitWidth){
                        image.setAbsolutePosition(leftwardX, downwardY);
                        pdfContentByte.addImage(image);
                    }
                    float rightwardX = absoluteX;
                    while ((rightwardX += apartX) < pageWidth){
                        image.setAbsolutePosition(rightwardX, downwardY);
                        pdfContentByte.addImage(image);
                    }
                }
                float upwardY = absoluteY;
                while ((upwardY += apartY) < pageHeight){
                    float leftwardX = absoluteX;
                    while ((leftwardX -= apartX) >= -fitWidth){
                        image.setAbsolutePosition(leftwardX, upwardY);
                        pdfContentByte.addImage(image);
                    }
                    float rightwardX = absoluteX;
                    while ((rightwardX += apartX) < pageWidth){
                        image.setAbsolutePosition(rightwardX, upwardY);
                        pdfContentByte.addImage(image);
                    }
                }
            }
            // The image keeps this anchor position after each page.
            image.setAbsolutePosition(absoluteX, absoluteY);
            pdfContentByte.addImage(image);
        }
        stamper.close();
        return baos.toByteArray();
    }   

    /**
     * 从PDF中提取某一页作为一个新的PDF
     * @param pdfReader
     * @param pageNumber
     * @return 一个pageNumber页的PDF字节数组
     * @throws DocumentException
     * @throws IOException 
     */

    public  static byte[] getAPageAsBytes(PdfReader pdfReader, int pageNumber) throws DocumentException, IOException{
        // selectPages changes the passed reader, which afterwards exposes only this page.
        pdfReader.selectPages(String.valueOf(pageNumber));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfStamper pdfStamper = new PdfStamper(pdfReader, baos);
        pdfStamper.close();
        return baos.toByteArray();
    }

    /**
     * 将多个PDF合并成一个，合并后的文件将不存在签字域
     * @param pdfReaders
     * @return
     * @throws DocumentException
     * @throws IOException
     */
    public  static byte[] concatenatePdfs(PdfReader[] pdfReaders) throws DocumentException, IOException{
        return concatenatePdfs(pdfReaders,false);
    }

    /**
     * With blank signatures, PdfCopy with merged fields copies whole documents, fields included,
     * and the readers are closed afterwards. Otherwise each page is drawn as an imported page at
     * the origin of a new page of the same size.
     */
    public  static byte[] concatenatePdfs(PdfReader[] pdfReaders, boolean isBlankSignatureIncluded) throws DocumentException, IOException{
        byte[] retBytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Document document = new Document();

        if(isBlankSignatureIncluded){
            PdfCopy pdfCopy = new PdfCopy(document, baos);			
            pdfCopy.setMergeFields();
            document.open();
            for (int i = 0; i < pdfReaders.length; i ++){
                pdfCopy.addDocument(pdfReaders[i]);
            }
        }else{
            PdfWriter pdfWriter = PdfWriter.getInstance(document, baos);
            document.open();
            PdfContentByte cb = pdfWriter.getDirectContent();
            PdfImportedPage importedPage = null;
            int numberOfPages = 0;
            for (int i = 0; i < pdfReaders.length; i ++){
                numberOfPages = pdfReaders[i].getNumberOfPages();
                for (int j = 0; j < numberOfPages; j++){
                    // Page size is set before newPage so each new page takes its source page's
                    // size.
                    Rectangle pageSize = pdfReaders[i].getPageSize(j+1);
                    document.setPageSize(pageSize);
                    document.newPage();
                    importedPage = pdfWriter.getImportedPage(pdfReaders[i], j+1);
                    cb.addTemplate(importedPage, 0, 0);                    
                }
            }
        }
        baos.flush();
        document.close();
        // The readers of the PdfCopy path are closed once the document is written, so they
        // cannot be used after this call.
        for (int i = 0; isBlankSignatureIncluded && i < pdfReaders.length; i ++){
            pdfReaders[i].close();
        }
        retBytes = baos.toByteArray();	
        baos.close();        
        return retBytes;
    }

    /**
     * 拆分PDF，拆分出来的PDF字节数组不含有签字域
     * @param pdfReader
     * @param fromPage
     * @param toPage
     * @return
     * @throws DocumentException
     * @throws IOException 
     */

    public  static byte[] splitPdf(PdfReader pdfReader, int fromPage, int toPage) throws DocumentException, IOException{
        return splitPdf( pdfReader, fromPage, toPage, false);
    }

    public  static byte[] splitPdf(PdfReader pdfReader, int fromPage, int toPage, 
            boolean isBlankSignatureIncluded) throws DocumentException, IOException{
        byte[] retBytes = null;
        int numberOfPages = pdfReader.getNumberOfPages();
        // -1 means the first or last page, a reversed range is swapped, and other negative values
        // throw. Example: 5 to 2 gives pages 2 to 5.
        if(fromPage < 0 && fromPage != -1 || toPage < 0 && toPage != -1 )
            throw new DocumentException("Parameter fromPage or toPage must be positive or -1!");
        if(fromPage == -1)
            fromPage = 1;
        if(toPage == -1)
            toPage = numberOfPages;            
        if (fromPage > toPage){
            int tmp = toPage;
            toPage = fromPage; 
            fromPage = tmp;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Document document = new Document();        
        if(isBlankSignatureIncluded){
            PdfCopy pdfCopy = new PdfCopy(document, baos);
            pdfCopy.setMergeFields();
            document.open();
            // selectPages limits the reader to the range and the reader is closed after copying,
            // so it cannot be reused.
            pdfReader.selectPages(fromPage + "-" + toPage);
            pdfCopy.addDocument(pdfReader);
            baos.flush();
            document.close();
            pdfReader.close();
            retBytes = baos.toByteArray();	
            baos.close();
            return retBytes;
        }
        PdfWriter pdfWriter = PdfWriter.getInstance(document, baos);
        document.open();
        PdfContentByte cb = pdfWriter.getDirectContent();
        PdfImportedPage importedPage = null;
        // Each page becomes a template on a new page of matching size, and the reader stays open
        // in this path.
        for (int i = fromPage; i <= toPage ; i ++){
            document.setPageSize(pdfReader.getPageSize(i));
            document.newPage();
            importedPage = pdfWriter.getImportedPage(pdfReader, i);
            cb.addTemplate(importedPage, 0, 0);               
        }

        baos.flush();
        document.close();
        retBytes = baos.toByteArray();	
        baos.close();        
        return retBytes;
    }

    /**
     * 获得未加密的PDF文档的文字信息
     * @param pdfReader 原文pdfReader
     * @return 各页文字内容
     * @throws IOException 
     */
    public static byte[] outputContentText(PdfReader pdfReader) throws IOException{
        // Extracted text per page follows a header line, and the whole result is encoded as UTF-8.
        int numOfPages = pdfReader.getNumberOfPages();
        StringBuffer strBuf = new StringBuffer();
        String tmpStr = null;
        for(int i = 1; i <= numOfPages; i ++){
            tmpStr = PdfTextExtractor.getTextFromPage(pdfReader, i);
            strBuf.append(System.getProperty("line.separator") + "sealsadk info: page: " + i + System.getProperty("line.separator"));
            strBuf.append(tmpStr);
        }
        return strBuf.toString().getBytes("UTF-8");
    }

    /**
     * 获得PDF文档的各页内容流，如果页面是图像，则无法输出有效内容
     * @param pdfReader 原文pdfReader
     * @return 各页内容
     * @throws IOException
     */
    public static byte[] outputContentStream(PdfReader pdfReader) throws IOException{
        int numOfPages = pdfReader.getNumberOfPages();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] pageContentBytes = null;
        for(int i = 1; i <= numOfPages; i ++){
            // Header lines use the platform charset, while page content bytes are written raw.
            bos.write(("sealsadk info: page: " + i + System.getProperty("line.separator")).getBytes());
            pageContentBytes = pdfReader.getPageContent(i);
            bos.write(pageContentBytes);
        }
        return bos.toByteArray();
    }


    //签章类型   分类依据是盖章位置
    interface SealType{
        /**
         * The default int value 0 of sealType makes COORDINATE the type until an update method
         * runs.
         */
        int COORDINATE = 0;           //按坐标盖章
        int BLANKSIGNATURE = 1;     //盖空白章
        int KEYWORD = 2;            //按关键字盖章
        int CROSSPAGE = 3;     //多页章
    }

    public interface GrayStyle{
        /**
         * Bit flags combined with |; for example 5 selects GRAY_TEXT and GRAY_IMAGE_N2.
         */
        int GRAY_TEXT = 1;  //文字灰度
        int GRAY_IMAGE_XIF = 2;             //界面截图等图片
        int GRAY_IMAGE_N2 = 4;					//扫描图片
    }

}
