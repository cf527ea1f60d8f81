/*
 * Carries the settings for one image or text watermark as values that cannot change once built.
 * Two factories share a single private constructor. The image factory fills in placement, spacing,
 * rotation, opacity and fit size, and leaves color and font null and font size and alignment zero.
 * The text factory fills in the same placement values plus color, font, size and alignment, and
 * leaves fit width and height zero. The getters return each value exactly as it was stored.
 */
package cfca.seal.sadk.watermark;

import cfca.com.itextpdf.text.BaseColor;
import cfca.com.itextpdf.text.pdf.BaseFont;

/**
 * 电子印章水印选项
 */
public class WaterMarkOption {

    private boolean ifUnderContent;
    private float rotationDegree;
    private float alpha;
    private float absoluteX;
    private float absoluteY;
    private float fitWidth;
    private float fitHeight;
    private BaseColor baseColor;
    private BaseFont baseFont;
    private float fontSize;
    private int alignment;
    private float apartX;
    private float apartY;

    /**
     * Every argument is stored without validation, so an alpha, size, angle or alignment outside
     * any usual range passes through unchanged.
     */
    private WaterMarkOption(boolean ifUnderContent, float absoluteX, float absoluteY, float apartX, float apartY, float rotationDegree, float alpha,
                            float fitWidth, float fitHeight, BaseColor baseColor, BaseFont baseFont,
                            float fontSize, int alignment) {
        this.ifUnderContent = ifUnderContent;
        this.absoluteX = absoluteX;
        this.absoluteY = absoluteY;
        this.apartX = apartX;
        this.apartY = apartY;
        this.rotationDegree = rotationDegree;
        this.alpha = alpha;
        this.fitWidth = fitWidth;
        this.fitHeight = fitHeight;
        this.baseColor = baseColor;
        this.baseFont = baseFont;
        this.fontSize = fontSize;
        this.alignment = alignment;
    }

    public static WaterMarkOption buildImageOption(boolean ifUnderContent, float absoluteX, float absoluteY,
                                                   float apartX, float apartY, float rotationDegree, float alpha,
                                                   float fitWidth, float fitHeight) {
        // An image option returns null from getBaseColor and getBaseFont and zero from
        // getFontSize, so callers must know which factory built the option.
        return new WaterMarkOption(ifUnderContent, absoluteX, absoluteY, apartX, apartY, rotationDegree, alpha, fitWidth, fitHeight, null, null, 0, 0);
    }

    public static WaterMarkOption buildTextOption(boolean ifUnderContent, float absoluteX, float absoluteY,
                                                  float apartX, float apartY, float rotationDegree, float alpha,
                                                  BaseColor baseColor, BaseFont baseFont, float fontSize, int alignment) {
        // Fit width and height are set to zero here. Nothing records which factory was used, so
        // the only way to tell a text option from an image option is by these unused fields
        // keeping their defaults.
        return new WaterMarkOption(ifUnderContent, absoluteX, absoluteY, apartX, apartY, rotationDegree, alpha, 0, 0, baseColor, baseFont, fontSize, alignment);
    }

    public boolean ifUnderContent() {
        return ifUnderContent;
    }

    public float getRotationDegree() {
        return rotationDegree;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getAbsoluteX() {
        return absoluteX;
    }

    public float getAbsoluteY() {
        return absoluteY;
    }

    public float getFitWidth() {
        return fitWidth;
    }

    public float getFitHeight() {
        return fitHeight;
    }

    public BaseColor getBaseColor() {
        return baseColor;
    }

    public BaseFont getBaseFont() {
        return baseFont;
    }

    public float getFontSize() {
        return fontSize;
    }

    public int getAlignment() {
        return alignment;
    }

    /**
     * apartX and apartY are supplied by both factories alike, unlike the fit and text fields.
     */
    public float getApartX() { return apartX; }

    public float getApartY() { return apartY; }
}
