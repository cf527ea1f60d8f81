package cfca.seal.sadk;

import cfca.com.itextpdf.text.Rectangle;

import java.util.Objects;

/**
 * 签名所在位置信息
 * 
 */
public class SignatureLandscape
{
    /**
     * 跨域受控对象所在页面号
     */
    public Integer page;

    /**
     * 跨域受控对象控件占据的矩形区域（页面坐标系） LLX, LLY, URX, URY
     */
    public Rectangle rectDocument;

    /**
     * 跨域受控对象控件占据的矩形区域（视图坐标系）
     */
    public Rectangle rectViewer;

    /**
     * 字符间距宽度
     */
    public float charSpaceWidth;

    /**
     * 文本框内文字宽度
     */
    public float charTextWidth;

    /**
     * 控件名称，用于页与页跨越
     */
    public String fieldName;

    /**
     * <p>
     * 构造方法
     * </p>
     * 
     * @param page
     *            跨域受控对象所在页面号
     * @param rectDocument
     *            跨域受控对象控件占据的矩形区域（页面坐标系， LLX, LLY, URX, URY），同时作为视图坐标系区域
     * @param charSpaceWidth
     *            字符间距宽度
     * @param charTextWidth
     *            文本框内文字宽度
     * @param fieldName
     *            控件域名
     */
    public SignatureLandscape(Integer page, Rectangle rectDocument, float charSpaceWidth,
        float charTextWidth, String fieldName)
    {
        this.page = page;
        this.rectDocument = rectDocument;
        // The viewer rectangle is the same object as the document rectangle, not a copy. Changing
        // one changes both.
        this.rectViewer = rectDocument;
        this.charSpaceWidth = charSpaceWidth;
        this.charTextWidth = charTextWidth;
        this.fieldName = fieldName;
    }
    
    /**
     * <p>
     * 覆盖父方法
     * </p>
     * 覆盖父方法 {@link Object#equals(Object obj)}；有域名时按域名比较，否则按页面号和矩形区域比较
     * @param obj
     *            对比参数
     * @return
     *            结果
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SignatureLandscape))
        {
            return false;
        }
        SignatureLandscape tmpSignatureLandscape = (SignatureLandscape)obj;
        // When neither object has a field name, the page and the rectangle are compared. Otherwise
        // the field names are, so a named and an unnamed landscape are never equal.
        if (fieldName == null && tmpSignatureLandscape.fieldName == null)
        {
            // Objects.equals treats two null pages as equal.
            if (!Objects.equals(tmpSignatureLandscape.page, this.page))
            {
                return false;
            }
            
            // This relies on the argument's rectDocument being non-null, or it throws
            // NullPointerException.
            if (!tmpSignatureLandscape.rectDocument.equals(this.rectDocument))
            {
                return false;
            }
        }
        else
        {
            // Page and rectangle are not compared at all.
            if (!Objects.equals(tmpSignatureLandscape.fieldName, this.fieldName))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Consistent with equals: the field name's hash, or the page's when there is no field name.
     */
    @Override
    public int hashCode()
    {
        return fieldName != null ? fieldName.hashCode() : Objects.hashCode(page);
    }
    
    public static void main(String[] args)
    {
        // The two names differ only by the trailing "0", so this prints false.
        SignatureLandscape landscape1 = new SignatureLandscape(null, null, 0, 0, "kdsla[0].jgdsafa[3].fdsj");
        SignatureLandscape landscape2 = new SignatureLandscape(null, null, 0, 0, "kdsla[0].jgdsafa[3].fdsj0");
        
        boolean isEqual = landscape1.equals(landscape2);
        
        System.out.println(isEqual);
    }
}
