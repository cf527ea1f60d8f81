/*
 * Carries the optional settings of a PDF seal signature apart from the key and images: reason,
 * location, target field name and match mode, hash encoding flag, alignment, opacity, layer-2
 * appearance, time-stamp settings, buffering, a JavaScript action and a signature version. The
 * setters and getters only store and return values; nothing here is checked or computed. The
 * constructors chain, each one adding a single setting to the one it calls. The nested settings
 * objects for opacity, time stamps, layer-2 appearance and buffering stay null until their setters
 * are called.
 */
package cfca.seal.sadk;

import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.Font;
import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.seal.sadk.keyword.OffsetKeywordStyle;

import java.io.File;
import java.io.IOException;

public class PrePdfSealExtra
{
    /**
     * 签名原因
     */
    private String reason;

    /**
     * 位置
     */
    private String location;

    /**
     * 目标骑缝签域名
     */
    private String fieldName;

    /**
     * 完全匹配
     */
    private boolean completeMatch = false;

    /**
     * Only the five-argument constructor sets this; every other constructor leaves it false.
     */
    private boolean docHashBase64Encoding = false;
    /**
     * 缓冲策略
     */
    private BufferStrategy bufferStrategy;

    /**
     * Stays null until setSignatureOpacity is called.
     */
    private SignatureOpacity signatureOpacity;

    public void setSignatureOpacity(SignatureOpacity signatureOpacity)
    {
        this.signatureOpacity = signatureOpacity;
    }

    public SignatureOpacity getSignatureOpacity()
    {
        return signatureOpacity;
    }

    /**
     * 印章对齐
     */
    private int alignmentSettings = OffsetKeywordStyle.INSIDE | OffsetKeywordStyle.ALIGNMENT_CENTER
        | OffsetKeywordStyle.VERTICAL | OffsetKeywordStyle.HORIZONTAL;

    /**
     * Holds bit flags from OffsetKeywordStyle combined with |. The setter replaces the whole set,
     * so a caller who wants to keep any of the default flags must OR them in again.
     */
    public void setAlignmentSettings(int alignmentSettings)
    {
        this.alignmentSettings = alignmentSettings;
    }

    public int getAlignmentSettings()
    {
        return alignmentSettings;
    }

    /**
     * The fields are package-private, so classes in this package can read them directly. Both
     * timeouts start at 3000 and switchover starts at true.
     */
    public static class TSASettings
    {
        /**
         * 连接超时时长
         */
        int connectTimeout = 3000;

        /**
         * 读超时时长
         */
        int readTimeout = 3000;

        /**
         * 是否使用默认签名和备用签名时间戳服务器切换，默认true。
         */
        boolean switchover = true;

        public void setConnectTimeout(int connectTimeout)
        {
            this.connectTimeout = connectTimeout;
        }

        public int getConnectTimeout()
        {
            return connectTimeout;
        }

        public void setReadTimeout(int readTimeout)
        {
            this.readTimeout = readTimeout;
        }

        public int getReadTimeout()
        {
            return readTimeout;
        }

        /**
         * switchover is overloaded: with an argument it sets the flag, and with none it returns
         * the flag.
         */
        public void switchover(boolean switchover)
        {
            this.switchover = switchover;
        }

        public boolean switchover()
        {
            return this.switchover;
        }
    }

    private TSASettings tsaSettings;

    public void setTSASettings(TSASettings tsaSettings)
    {
        this.tsaSettings = tsaSettings;
    }

    public TSASettings getTSASettings()
    {
        return this.tsaSettings;
    }

    /**
     * The defaults are a fill opacity of 1f, the MULTIPLY blend mode and a visible signature.
     */
    public static class SignatureOpacity
    {
        /**
         * 签名色透明度
         */
        private float fillOpacity = 1f;

        /**
         * 签名色叠放模式
         */
        private int gsBlendMode = GSBlendMode.MULTIPLY;

        private boolean isVisible = true;

        /**
         * Accepts any int, not only the GSBlendMode codes.
         */
        public void setGSBlendMode(int gsBlendMode)
        {
            this.gsBlendMode = gsBlendMode;
        }

        public int getGSBlendMode()
        {
            return this.gsBlendMode;
        }

        public void setFillOpacity(float fillOpacity)
        {
            this.fillOpacity = fillOpacity;
        }

        public float getFillOpacity()
        {
            return this.fillOpacity;
        }

        public void setVisible(boolean isVisible)
        {
            this.isVisible = isVisible;
        }

        public boolean getVisible()
        {
            return this.isVisible;
        }

        public interface GSBlendMode
        {
            int UNKNOWN = 0;
            int MULTIPLY = 1;
        }
    }

    /**
     * Stays null until setLayer2Appearance is called, even though Layer2Appearance has its own
     * default style.
     */
    private Layer2Appearance layer2Appearance;

    public Layer2Appearance getLayer2Appearance()
    {
        return layer2Appearance;
    }

    public void setLayer2Appearance(Layer2Appearance layer2Appearance)
    {
        this.layer2Appearance = layer2Appearance;
    }

    // 可视签名设置
    public static class Layer2Appearance
    {
        /**
         * 图元2的值，一般印章最下部的文字
         */
        private String layer2Text;

        /**
         * 图元2的样式，一般印章最下部的文字的样式
         */
        private Font layer2Font;

        /**
         * 可视签位置
         */
        private Rectangle visibleSignature;

        public String getLayer2Text()
        {
            return layer2Text;
        }

        public void setLayer2Text(String layer2Text)
        {
            this.layer2Text = layer2Text;
        }

        public Font getLayer2Font()
        {
            return layer2Font;
        }

        public void setLayer2Font(Font layer2Font)
        {
            this.layer2Font = layer2Font;
        }

        public Rectangle getVisibleSignature()
        {
            return visibleSignature;
        }

        public void setVisibleSignature(Rectangle visibleSignature)
        {
            this.visibleSignature = visibleSignature;
        }

        /**
         * 内置默认样式
         * 
         * @throws DocumentException
         * @throws IOException
         */
        public Layer2Appearance() throws DocumentException, IOException
        {
            // The font name and CMap are passed as a pair to BaseFont.createFont with embedding
            // off; the call throws DocumentException or IOException when iText cannot create the
            // font.
            BaseFont bf = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
            this.layer2Font = new Font(bf, 20f);
            // iText's two-argument Rectangle puts the lower-left corner at the origin, so the
            // default area is 120 by 50 units.
            this.visibleSignature = new Rectangle(120f, 50f);
        }
    }

    public void setBufferStrategy(BufferStrategy bufferStrategy)
    {
        this.bufferStrategy = bufferStrategy;
    }

    public BufferStrategy getBufferStrategy()
    {
        return this.bufferStrategy;
    }

    /**
     * An empty base type, so that setBufferStrategy can take TempFileBufferStrategy.
     */
    public abstract static class BufferStrategy
    {

    }

    /**
     * Has public fields and no accessors; tempFile starts as null and isTempFileTemporal as false.
     */
    public static class TempFileBufferStrategy extends BufferStrategy
    {
        /**
         * 缓存文件临时文件名称
         */
        public File tempFile = null;
        /**
         * 是否删除缓存文件
         */
        public boolean isTempFileTemporal = false;
    }

    /**
     * JavaScript行为
     */
    private String javaScript = "this.submitForm({ cURL: \"http://203.0.113.10:8080/PaperlessVerify/Pdf\", cSubmitAs: \"PDF\" });";

    /**
     * Leaves fieldName null and completeMatch and docHashBase64Encoding false.
     */
    public PrePdfSealExtra(String reason, String location)
    {
        this.reason = reason;
        this.location = location;
    }

    public PrePdfSealExtra(String reason, String location, String fieldName)
    {
        this.reason = reason;
        this.location = location;
        this.fieldName = fieldName;
    }

    public PrePdfSealExtra(String reason, String location, String fieldName, boolean completeMatch)
    {
        // Chains through the three-argument constructor, and the five-argument constructor chains
        // through this one, so each adds one flag.
        this(reason, location, fieldName);
        this.completeMatch = completeMatch;
    }

    public PrePdfSealExtra(String reason, String location, String fieldName, boolean completeMatch,
        boolean docHashBase64Encoding)
    {
        this(reason, location, fieldName, completeMatch);
        this.docHashBase64Encoding = docHashBase64Encoding;
    }

    /**
     * The default script submits the form as PDF to a fixed address; this setter replaces that
     * script entirely.
     */
    public void setJavaScript(String javaScript)
    {
        this.javaScript = javaScript;
    }

    public String getJavaScript()
    {
        return this.javaScript;
    }

    public String getReason()
    {
        return reason;
    }

    /**
     * 签名位置
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * 骑缝签域名称
     */
    public String getFieldName()
    {
        return fieldName;
    }

    public void setSignatureVersion(int signatureVersion)
    {
        this.signatureVersion = signatureVersion;
    }

    public int getSignatureVersion()
    {
        return this.signatureVersion;
    }

    /**
     * Defaults to VERSION_1 until setSignatureVersion is called, and that setter accepts any int,
     * not only SignatureVersion codes.
     */
    private int signatureVersion = SignatureVersion.VERSION_1;

    public boolean getCompleteMatch()
    {
        return completeMatch;
    }

    public boolean getDocHashBase64Encoding()
    {
        return docHashBase64Encoding;
    }

    public interface SignatureVersion
    {
        /**
         * 版本0
         */
        int VERSION_0 = 0;

        /**
         * 版本1
         */
        int VERSION_1 = 1;

        /**
         * 版本0-自定义
         */
        int VERSION_0_CUSTOM_COMMBANK = 2;
    }
}
