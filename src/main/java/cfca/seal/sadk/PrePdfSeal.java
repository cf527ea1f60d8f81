/*
 * Holds what one PDF seal signature needs: the signing key and certificate chain, the encryption
 * and hash algorithm names, and one or more seal images, each kept both as raw bytes and as a
 * parsed Image. The constructors fill these fields from different sources: a PFX or SM2 key file,
 * a seal file unpacked by SealExtracter, a ready PrivateKey and chain, or external digest and
 * signature objects. Each constructor then loads the image and sets the cross-page style to 0. The
 * key-file and key-object constructors accept only SM2 with SM3, or RSA with one of six SHA names,
 * and throw NoSuchAlgorithmException for any other pair. For cross-page signing, addImage inserts
 * more layers and sets the style and count, and getImage and getImageAsBytes use those values to
 * pick a layer.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.BadElementException;
import cfca.com.itextpdf.text.Image;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.security.ExternalDigest;
import cfca.com.itextpdf.text.pdf.security.ExternalSignature;
import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.seal.maker.util.SealExtracter;
import cfca.seal.sadk.cert.PdfX509Certificate;
import cfca.seal.sadk.security.deferred.ReservedPdfPKCS7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * After construction, only the certificate chain can be replaced (through setCertificateChain),
 * and only the image layers and cross-page style can change (through addImage).
 */
public class PrePdfSeal
{
    /**
     * The external constructor leaves this null, and deferred type EXTERNAL_RSA_PKCS7 sets it to
     * null.
     */
    private PrivateKey privateKey;

    /**
     * For a PFX file this is the chain stored under the chosen key alias, and for an SM2 file it
     * is one wrapped certificate; otherwise it is whatever array the caller passed.
     */
    private Certificate[] chain;

    /**
     * Each parsed image is inserted at the same index as its bytes in imageBytesList, so index i
     * in both lists is the same layer.
     */
    private List<Image> imageList = new ArrayList<Image>();

    private List<byte[]> imageBytesList = new ArrayList<byte[]>();

    /**
     * 图片层数
     */
    private int imageCount;

    /**
     * 跨页专用属性
     */
    private int crossPageStyle;

    /**
     * 摘要算法
     */
    private String hashAlgorithm = HashAlgorithm.SHA_1;

    /**
     * 签名加密算法
     */
    private String encryptionAlgorithm = EncryptionAlgorithm.RSA;

    // 如果签名算法是外部签名
    private PdfName filter;
    /**
     * Set only by the external-signature constructor, together with filter.
     */
    private PdfName subFilter;
    /**
     * Set by the deferred and external constructors; the other constructors leave it at 0.
     */
    private int deferredType;

    private ExternalDigest externalDigest;
    private ExternalSignature externalSignature;
    /**
     * True only after the external-signature constructor; every other constructor sets it to
     * false.
     */
    private boolean ifExternalContainer;
    /**
     * Stays 0 when initImage gets no image bytes, because the scale is recorded only together with
     * an image.
     */
    private float imageScale;

    public int getDeferredType()
    {
        return deferredType;
    }

    public ExternalDigest getExternalDigest()
    {
        return externalDigest;
    }

    public ExternalSignature getExternalSignature()
    {
        return externalSignature;
    }

    /**
     * Registers the Bouncy Castle provider once, when the class loads, so it is in place before
     * any constructor parses a key; Security.addProvider does nothing if a provider with that name
     * is already installed.
     */
    static
    {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 支持PFX和SM2格式密钥文件
     * @param keyFileBytes
     *     PFX和SM2格式文件字节数组
     * @param keyFilePassword
     *     PFX和SM2密码，允许是空字符串
     * @param imageBytes
     *     印章图片字节数组,允许是空字节数组
     * @param imageScale
     *     可视签顶点为中心调整图片的尺寸比例，只对不规则印章图片生效
     * @param encryptionAlgorithm
     *     支持RSA和SM2两种加密算法
     * @param hashAlgorithm
     *     1、encryptionAlgorithm入参为RSA，则只支持SHA1、SHA256、SHA512、SHA-1、SHA-256、SHA-512六种hash算法; <br>
     *     2、encryptionAlgorithm入参为SM2，则只支持SM3一种hash算法；
     * @throws BadElementException
     *     无效图片
     * @throws MalformedURLException
     *     图片地址错误
     * @throws IOException
     *     IO错误
     * @throws PKIException
     *     加密/解密密钥文件失败
     */
    public PrePdfSeal(byte[] keyFileBytes, String keyFilePassword, byte[] imageBytes, float imageScale,
        String encryptionAlgorithm, String hashAlgorithm) throws BadElementException, MalformedURLException,
        IOException, PKIException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException,
        CertificateException
    {
        this.hashAlgorithm = hashAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;

        // The algorithm pair is checked before the key file is parsed, so an unsupported pair
        // fails without reading the file. The matching is exact and case-sensitive, so "rsa" with
        // "SHA256", or SM2 with "SHA256", is refused.
        if (EncryptionAlgorithm.SM2.equals(encryptionAlgorithm) && HashAlgorithm.SM3.equals(hashAlgorithm))
        {
            // 解析SM2私钥证书密钥文件
            initSM2KeyStore(keyFileBytes, keyFilePassword);
        }
        else if (EncryptionAlgorithm.RSA.equals(encryptionAlgorithm) && (HashAlgorithm.SHA1.equals(hashAlgorithm)
            || HashAlgorithm.SHA256.equals(hashAlgorithm) || HashAlgorithm.SHA512
            .equals(hashAlgorithm) || HashAlgorithm.SHA_1.equals(hashAlgorithm)
            || HashAlgorithm.SHA_256.equals(hashAlgorithm) || HashAlgorithm.SHA_512.equals(hashAlgorithm)))
        {
            // 解析RSA私钥证书密钥文件
            initRSAKeyStore(keyFileBytes, keyFilePassword);
        }
        else
        {
            throw new NoSuchAlgorithmException("Unsupport encryption or hash algorithm!");
        }

        // 解析图片
        initImage(imageBytes, imageScale);

        // 跨页专用属性，0表示不跨页
        this.crossPageStyle = 0;

        this.ifExternalContainer = false;
    }

    /**
     * 解析图片
     * @param imageBytes
     *     印章图片字节数组,允许是空字节数组
     * @param imageScale
     *     可视签顶点为中心调整图片的尺寸比例，只对不规则印章图片生效
     * @throws BadElementException
     *     无效图片
     * @throws MalformedURLException
     *     图片地址错误
     * @throws IOException
     *     IO错误
     */
    private void initImage(byte[] imageBytes, float imageScale) throws BadElementException, MalformedURLException,
        IOException
    {
        // A null or zero-length array leaves both lists empty and imageCount at 0, which makes
        // getImage and getImageAsBytes return null.
        if (null == imageBytes || 0 == imageBytes.length)
        {
            // 未提供印章图片
            imageCount = 0;
        }
        else
        {
            imageBytesList.add(imageBytes);
            // 构造印章图片
            imageList.add(Image.getInstance(imageBytes));
            imageCount = 1; // 初始并且不是跨页，则层数为1
            this.imageScale = imageScale;
        }
    }

    /**
     * 初始化SM2私钥证书
     * 
     * @param sm2FileBytes
     *            SM2私钥证书文件字节数组
     * @param sm2FilePassword
     *            SM2私钥证书密码
     */
    private void initSM2KeyStore(byte[] sm2FileBytes, String sm2FilePassword)
        throws PKIException
    {
        // The same SM2 file bytes and password give both the private key and, on the next line,
        // its certificate.
        this.privateKey = KeyUtil.getPrivateKeyFromSM2(sm2FileBytes, sm2FilePassword);
        X509Cert x509Cert = CertUtil.getCertFromSM2(sm2FileBytes);
        PdfX509Certificate pdfX509Certificate = new PdfX509Certificate(x509Cert);
        // The chain holds exactly one certificate, wrapped as a PdfX509Certificate.
        this.chain = new PdfX509Certificate[] { pdfX509Certificate };
    }

    /**
     * PrePdfSeal，使用esspSeal印章文件构造
     *
     * @param sealFileBytes
     *            esspSeal密钥文件字节数组
     * @param sealFilePassword
     *            esspSeal密码
     * @param imageScale
     *            可视签顶点为中心调整图片的尺寸比例，只对不规则印章图片生效
     * @param encryptionAlgorithm
     *            支持RSA和SM2两种加密算法
     * @param hashAlgorithm
     *            1、encryptionAlgorithm入参为RSA，则只支持SHA1、SHA256、SHA512、SHA-1、SHA-256、SHA-512六种hash算法; 
     *            2、encryptionAlgorithm入参为SM2，则只支持SM3一种hash算法；
     * @throws PKIException
     *             加密/解密密钥文件失败
     * @throws IOException
     *             IO错误
     * @throws BadElementException
     *             无效图片
     */
    public PrePdfSeal(byte[] sealFileBytes, String sealFilePassword, float imageScale, String encryptionAlgorithm,
        String hashAlgorithm) throws PKIException, IOException, BadElementException, UnrecoverableKeyException,
        KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        // Unlike the key-file constructor, this one stores the algorithm names without checking
        // them; the key type read from the seal decides whether RSA or SM2 parsing runs.
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;

        // 解析esspSeal锁
        SealExtracter ex = new SealExtracter(sealFileBytes, sealFilePassword);

        // 获取esspSeal图片
        byte[] imageBytes = ex.getImageData();
        // The seal's own image becomes layer 0, in both lists.
        imageBytesList.add(imageBytes);
        imageList.add(Image.getInstance(imageBytes));
        imageCount = 1;

        // 初始化跨页，0表示不跨页
        this.crossPageStyle = 0;
        this.imageScale = imageScale;

        // 获取PFX格式密钥文件
        byte[] p12FileData = ex.getPKCS12Data();

        // 获取密钥类型：1为RSA，2为SM2
        int keyType = ex.getKeyType();

        // The seal password also unlocks the key file embedded in the seal. For example, keyType 2
        // sends the same PKCS12 data bytes to initSM2KeyStore instead of initRSAKeyStore.
        if (1 == keyType)
        {
            // 解析RSA私钥证书密钥文件
            initRSAKeyStore(p12FileData, sealFilePassword);
        }
        else if (2 == keyType)
        {
            // 初始化SM2私钥证书密钥文件
            initSM2KeyStore(p12FileData, sealFilePassword);
        }

        this.ifExternalContainer = false;
    }

    /**
     * 获取印章的加密算法
     * 
     * @param sealFileBytes
     *            esspSeal密钥文件字节数组
     * @param sealFilePassword
     *            esspSeal密码
     * @return
     *            RSA或SM2
     * @throws PKIException
     */
    public String getSealEncryptionAlgorithm(byte[] sealFileBytes, String sealFilePassword) throws PKIException,
        IOException, NoSuchAlgorithmException
    {
        // 解析esspSeal锁
        SealExtracter ex = new SealExtracter(sealFileBytes, sealFilePassword);

        // 获取密钥类型：1为RSA，2为SM2
        int keyType = ex.getKeyType();

        // Parses the seal file again and reads no field of this object, so the answer depends only
        // on the arguments.
        if (1 == keyType)
        {
            return EncryptionAlgorithm.RSA;
        }
        else if (2 == keyType)
        {
            return EncryptionAlgorithm.SM2;
        }
        else
        {
            // Any key type other than 1 or 2 is reported as unsupported.
            throw new NoSuchAlgorithmException("Unsupported encryption algorithm!");
        }
    }

    /**
     * PrePdfSeal，Java PrivateKey对象,支持类库内置的签名方式
     *
     * @param privateKey
     *            私钥对象
     * @param chain
     *            证书链
     * @param imageBytes
     *            印章图片字节数组,允许是空字节数组
     * @param imageScale
     *            可视签顶点为中心调整图片的尺寸比例，只对不规则印章图片生效
     * @param encryptionAlgorithm
     *            支持RSA和SM2两种加密算法
     * @param hashAlgorithm
     *            1、encryptionAlgorithm入参为RSA，则只支持SHA1、SHA256、SHA512、SHA-1、SHA-256、SHA-512六种hash算法; <br>
     *            2、encryptionAlgorithm入参为SM2，则只支持SM3一种hash算法；
     * @throws BadElementException
     *             无效图片
     * @throws MalformedURLException
     *             图片地址错误
     * @throws IOException
     *             IO错误
     */
    public PrePdfSeal(PrivateKey privateKey, Certificate[] chain, byte[] imageBytes, float imageScale,
        String encryptionAlgorithm, String hashAlgorithm) throws BadElementException, MalformedURLException,
        IOException, NoSuchAlgorithmException
    {
        this.hashAlgorithm = hashAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;

        // The key and chain are stored only for the supported algorithm pairs. Any other pair is
        // refused, as by the key file constructor.
        if (EncryptionAlgorithm.SM2.equals(encryptionAlgorithm) && HashAlgorithm.SM3.equals(hashAlgorithm))
        {
            this.privateKey = privateKey;
            this.chain = chain;
        }
        else if (EncryptionAlgorithm.RSA.equals(encryptionAlgorithm) && (HashAlgorithm.SHA1.equals(hashAlgorithm)
            || HashAlgorithm.SHA256.equals(hashAlgorithm) || HashAlgorithm.SHA512
            .equals(hashAlgorithm) || HashAlgorithm.SHA_1.equals(hashAlgorithm)
            || HashAlgorithm.SHA_256.equals(hashAlgorithm) || HashAlgorithm.SHA_512.equals(hashAlgorithm)))
        {
            this.privateKey = privateKey;
            this.chain = chain;
        }
        else
        {
            throw new NoSuchAlgorithmException("Unsupport encryption or hash algorithm!");
        }

        // 解析图片
        initImage(imageBytes, imageScale);

        // 跨页专用属性，0表示不跨页
        this.crossPageStyle = 0;

        this.ifExternalContainer = false;

    }

    /**
     * PrePdfSeal，Java PrivateKey对象,支持类库内置的签名方式
     *
     * @param privateKey
     *            私钥对象
     * @param chain
     *            证书链
     * @param imageBytes
     *            印章图片字节数组,允许是空字节数组
     * @param imageScale
     *            可视签顶点为中心调整图片的尺寸比例，只对不规则印章图片生效
     * @param encryptionAlgorithm
     *            支持RSA和SM2两种加密算法
     * @param hashAlgorithm
     *            1、encryptionAlgorithm入参为RSA，则只支持SHA1、SHA256、SHA512、SHA-1、SHA-256、SHA-512六种hash算法; <br>
     *            2、encryptionAlgorithm入参为SM2，则只支持SM3一种hash算法；
     * @param signDeferredType
     *            用于指定预留空间还是填充签名数据操作；为4时表示填充签名数据，不保存私钥和证书链
     * @throws BadElementException
     *             无效图片
     * @throws MalformedURLException
     *             图片地址错误
     * @throws IOException
     *             IO错误
     */
    public PrePdfSeal(PrivateKey privateKey, Certificate[] chain, byte[] imageBytes, float imageScale,
        String encryptionAlgorithm, String hashAlgorithm, int signDeferredType) throws BadElementException,
        MalformedURLException, IOException, NoSuchAlgorithmException
    {
        this.hashAlgorithm = hashAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        // Type 4 means filling in signature data. Every other value goes through the same checks
        // as the six-argument constructor, and an unsupported pair is refused.
        this.deferredType = signDeferredType;
        // 非填充签名数据的操作
        if (ReservedPdfPKCS7.Type.EXTERNAL_RSA_PKCS7 != signDeferredType)
        {
            // These are the same accepted pairs as in the other key constructors.
            if (EncryptionAlgorithm.SM2.equals(encryptionAlgorithm)
                && HashAlgorithm.SM3.equals(hashAlgorithm))
            {
                this.privateKey = privateKey;
                this.chain = chain;
            }
            else if (EncryptionAlgorithm.RSA.equals(encryptionAlgorithm)
                && (HashAlgorithm.SHA1.equals(hashAlgorithm)
                    || HashAlgorithm.SHA256.equals(hashAlgorithm)
                    || HashAlgorithm.SHA512.equals(hashAlgorithm)
                    || HashAlgorithm.SHA_1.equals(hashAlgorithm)
                    || HashAlgorithm.SHA_256.equals(hashAlgorithm)
                    || HashAlgorithm.SHA_512.equals(hashAlgorithm)))
            {
                this.privateKey = privateKey;
                this.chain = chain;
            }
            else
            {
                throw new NoSuchAlgorithmException("Unsupport encryption or hash algorithm!");
            }
        }
        else
        {
            // 填充签名数据的操作
            this.privateKey = null;
            chain = null;
        }
        // 解析图片
        initImage(imageBytes, imageScale);

        // 跨页专用属性，0表示不跨页
        this.crossPageStyle = 0;

        this.ifExternalContainer = false;

    }

    /**
     * PrePdfSeal，外部签名调用
     * 
     * @param filter
     *            指定默认安全处理器
     * @param subFilter
     *            指定默认子安全处理器
     * @param externalDigest
     * @param externalSignature
     * @param imageBytes
     *            印章图片字节数组,允许是空字节数组
     * @param imageScale
     *            可视签顶点为中心调整图片的尺寸比例，只对不规则印章图片生效
     * @param encryptionAlgorithm
     *            支持RSA和SM2两种加密算法 
     * @param hashAlgorithm
     *            1、encryptionAlgorithm入参为RSA，则只支持SHA1、SHA256、SHA512、SHA-1、SHA-256、SHA-512六种hash算法; <br>
     *            2、encryptionAlgorithm入参为SM2，则只支持SM3一种hash算法；
     * @throws BadElementException
     *             无效图片
     * @throws MalformedURLException
     *             图片地址错误
     * @throws IOException
     *             IO错误
     */
    public PrePdfSeal(PdfName filter, PdfName subFilter, ExternalDigest externalDigest,
        ExternalSignature externalSignature, byte[] imageBytes, float imageScale, String encryptionAlgorithm,
        String hashAlgorithm, int deferredType) throws BadElementException, MalformedURLException, IOException
    {
        // No algorithm check happens here, and privateKey and chain stay null. getExternalDigest
        // and getExternalSignature return the two objects stored below.
        this.filter = filter;
        this.subFilter = subFilter;

        this.externalDigest = externalDigest;
        this.externalSignature = externalSignature;

        // 解析图片
        initImage(imageBytes, imageScale);

        // Both algorithm names are stored exactly as given.
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
        this.deferredType = deferredType;

        // 跨页专用属性，0表示不跨页
        this.crossPageStyle = 0;
        this.ifExternalContainer = true;
    }

    /**
     * 初始化RSA私钥证书
     * 
     * @param pfxFileData
     *            PFX格式密钥文件字节数组
     * @param pfxOrSealFilePassword
     *            PFX格式密码
     * @throws KeyStoreException
     *             密钥库异常
     * @throws NoSuchAlgorithmException
     *             不支持算法
     * @throws CertificateException
     *             证书异常
     * @throws IOException
     *             IO异常
     * @throws UnrecoverableKeyException
     *             私钥不可恢复
     */
    private void initRSAKeyStore(byte[] pfxFileData, String pfxOrSealFilePassword)
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
        UnrecoverableKeyException
    {
        // 初始化密钥库
        KeyStore ks = KeyStore.getInstance("PKCS12");

        // 解析字节数组构造输入流
        InputStream is = new ByteArrayInputStream(pfxFileData);

        // 密码字符串转字符数组
        char[] passwordCharArray = pfxOrSealFilePassword.toCharArray();

        // 加载密钥库
        ks.load(is, passwordCharArray);

        // The password is turned into a char array, so it must not be null. The same characters
        // that load the store also unlock the private key after the loop.
        String keyAilas = null;

        Enumeration<String> iter = ks.aliases();
        // 遍历证书别名
        while (iter.hasMoreElements())
        {
            // The loop stops at the first alias that holds a key entry. If none does, keyAilas
            // keeps the last alias seen, and it stays null for a store with no aliases.
            keyAilas = iter.nextElement();
            // 判断是否包含密钥对
            if (ks.isKeyEntry(keyAilas))
            {
                // 有私钥别名，加载密钥库中的密钥和证书链
                break;
            }
        }

        // 获取私钥对象
        this.privateKey = (PrivateKey)ks.getKey(keyAilas, passwordCharArray);

        // 获取私钥对应证书
        this.chain = ks.getCertificateChain(keyAilas);
    }

    /**
     * 判断是否是外部签名
     * 
     * @return
     */
    public boolean IfExternalContainer()
    {
        // Reports the flag that only the external-signature constructor sets to true.
        return ifExternalContainer;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public String getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    public String getEncryptionAlgorithm()
    {
        return encryptionAlgorithm;
    }

    public Certificate[] getCertificateChain()
    {
        // Returns the stored array itself, not a copy, so changes to its elements affect this
        // object.
        return chain;
    }

    public void setCertificateChain(Certificate[] chain)
    {
        // This is the only setter for the chain, which the external constructor and deferred type
        // EXTERNAL_RSA_PKCS7 leave null.
        this.chain = chain;
    }

    /**
     * 添加多层印章图片
     * 
     * @param imageBytes
     *            印章图片字节数组
     * @param imageIndex
     *            图片层数索引；跨页风格为1或2时只接受0 ~ 2
     * @param crossPageStyle
     *            跨页风格，不能为0（不跨页）
     * @throws BadElementException
     *             无效图片或跨页风格错误
     * @throws IOException
     * @throws MalformedURLException
     */
    public void addImage(byte[] imageBytes, int imageIndex, int crossPageStyle) throws BadElementException,
        MalformedURLException, IOException
    {
        // The style is stored before it is checked, so even the call that throws for style 0
        // leaves the style at 0.
        this.crossPageStyle = crossPageStyle;
        if (0 == crossPageStyle)
        {
            throw new BadElementException("only for cross page operation!");
        }
        else if (2 == crossPageStyle || 1 == crossPageStyle)
        {
            // Styles 1 and 2 accept indices 0 to 2; an index of 3 or more adds nothing and leaves
            // imageCount unchanged.
            if (imageIndex < 3)
            {
                // 层数小于3，添加图片
                imageBytesList.add(imageIndex, imageBytes);
                // ArrayList.add throws IndexOutOfBoundsException for an index larger than the
                // current size, so layers must be added in index order. Inserting at an index that
                // is already used shifts the later layers up by one in both lists.
                imageList.add(imageIndex, Image.getInstance(imageBytes));
                imageCount = imageIndex + 1; // 图片个数就是imageIndex+1
            }
        }
        else
        {
            // Any other nonzero style puts no limit on the index.
            imageBytesList.add(imageIndex, imageBytes);
            imageList.add(imageIndex, Image.getInstance(imageBytes));
            imageCount = imageIndex + 1; // 图片个数就是imageIndex+1
        }
    }

    /**
     * 获取图片层数
     * 
     * @return
     *         图片层数
     */
    public int getImageCount()
    {
        return imageCount;
    }

    /**
     * 获取跨页风格
     * 
     * @return
     *         跨页风格，0表示不跨页
     */
    public int getCrossPageStyle()
    {
        return crossPageStyle;
    }

    /**
     * 获取引用式图片
     * 
     * @param imageIndex
     *            图片层数索引；不跨页时只能为0；跨页风格为1或2时，大于0的索引按奇偶映射为1或2
     * @return
     *         Image 引用式图片，无图片时为null
     * @throws BadElementException
     *             跨页风格错误
     */
    public Image getImage(int imageIndex) throws BadElementException
    {
        // When there are no images, null is returned before the index is checked at all.
        if (this.imageCount == 0)
        {
            return null;
        }
        else if (0 == crossPageStyle)
        {
            if (imageIndex > 0)
            {
                throw new BadElementException("param imageIndex must be 0 when not cross page seal!");
            }
        }
        else if (2 == crossPageStyle || 1 == crossPageStyle)
        {
            // Styles 1 and 2 keep at most three layers, so any positive index folds onto 1 or 2 by
            // its parity. For example, 1 gives 1, 2 gives 2, 3 gives 2-1=1 and 4 gives 2-0=2,
            // while 0 stays 0.
            imageIndex = imageIndex > 0 ? (2 - imageIndex % 2) : imageIndex;
        }

        // With any other nonzero style the index is used unchanged, and ArrayList.get throws
        // IndexOutOfBoundsException for an index past the stored layers.
        return imageList.get(imageIndex);
    }

    /**
     * 获取引用式图片
     * 
     * @param imageIndex
     *            图片层数索引；不跨页时只能为0；跨页风格为1或2时，大于0的索引按奇偶映射为1或2
     * @return
     *         byte[] 引用式图片字节数组，无图片时为null
     * @throws BadElementException
     *             跨页风格错误
     */
    public byte[] getImageAsBytes(int imageIndex) throws BadElementException
    {
        if (this.imageCount == 0)
        {
            return null;
        }
        else if (0 == crossPageStyle)
        {
            if (imageIndex > 0)
            {
                throw new BadElementException("param imageIndex must be 0 when not cross page seal!");
            }
        }
        else if (2 == crossPageStyle || 1 == crossPageStyle)
        {
            // Uses the same folding as getImage, so getImageAsBytes(5) returns the bytes of the
            // layer getImage(5) returns, which is layer 2-1=1.
            imageIndex = imageIndex > 0 ? (2 - imageIndex % 2) : imageIndex;
        }

        return imageBytesList.get(imageIndex);
    }

    public float getImageScale()
    {
        return imageScale;
    }

    /**
     * 签名加密算法
     *
     */
    public interface EncryptionAlgorithm
    {
        /**
         * RSA签名
         */
        String RSA = "RSA";

        /**
         * SM2签名
         */
        String SM2 = "SM2";

        /**
         * RSA签名，自定义变体
         */
        String RSA_CUSTOM_COMMBANK = "RSA_CUSTOM_COMMBANK";
    }

    /**
     * 数字摘要算法
     *
     */
    public interface HashAlgorithm
    {
        /**
         * SHA1摘要
         */
        String SHA1 = "SHA1";

        /**
         * SHA256摘要
         */
        String SHA256 = "SHA256";

        /**
         * SHA512摘要
         */
        String SHA512 = "SHA512";

        /**
         * SHA-1摘要
         */
        String SHA_1 = "SHA-1";

        /**
         * SHA-256摘要
         */
        String SHA_256 = "SHA-256";

        /**
         * SHA-512摘要
         */
        String SHA_512 = "SHA-512";

        /**
         * SM3摘要
         */
        String SM3 = "SM3";
    }
}
