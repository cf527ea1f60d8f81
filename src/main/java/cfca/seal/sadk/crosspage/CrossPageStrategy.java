/*
 * Cuts the layer-0 seal image into pieces and adds each one to the same PrePdfSeal as a PNG layer
 * numbered from 1. It then returns one seal position per page from fromPage to toPage, all at the
 * same lower-left point. Pieces and positions are made separately: styles 1 and 2 always add two
 * layers, whatever the page range.
 */
package cfca.seal.sadk.crosspage;

import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.Rectangle;
import cfca.seal.sadk.LocationInfo;
import cfca.seal.sadk.PrePdfReader;
import cfca.seal.sadk.PrePdfSeal;
import cfca.seal.sadk.SignatureLandscape;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 跨页章策略：把第0层印章图片切成若干片，作为第1层起的图片加入PrePdfSeal，每页盖一片
 */
public class CrossPageStrategy {

    /**
     * 切分印章图片并生成每页一个的盖章位置
     * @param prePdfSeal 印章，第0层为完整印章图片
     * @param prePdfReader 待盖章的PDF
     * @param crossPageStyle 1：左右两半；2：上下两半；其他：按页数切成竖条，每页一条
     * @param fromPage 起始页
     * @param toPage 结束页
     * @param startX 每页印章片左下角的x坐标
     * @param startY 每页印章片左下角的y坐标
     * @return 从fromPage到toPage每页一个盖章位置
     */
    public LocationInfo prepareImages(PrePdfSeal prePdfSeal, PrePdfReader prePdfReader, int crossPageStyle,
            int fromPage, int toPage, float startX, float startY) throws DocumentException, IOException {
        byte[] imageBytes = prePdfSeal.getImageAsBytes(0);
        // A missing or unreadable layer 0 leaves image null and ends in the DocumentException
        // below.
        BufferedImage image = imageBytes == null ? null : ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (image == null)
            throw new DocumentException("no seal image to cut!");
        int width = image.getWidth();
        int height = image.getHeight();
        // Odd widths give the extra column to the right half: 121 px becomes 60 and 61.
        if (1 == crossPageStyle) {
            prePdfSeal.addImage(toPng(image.getSubimage(0, 0, width / 2, height)), 1, crossPageStyle);
            prePdfSeal.addImage(toPng(image.getSubimage(width / 2, 0, width - width / 2, height)), 2, crossPageStyle);
        } else if (2 == crossPageStyle) {
            // Image rows count from the top, so layer 1 is the upper half; 119 px becomes 59 and
            // 60.
            prePdfSeal.addImage(toPng(image.getSubimage(0, 0, width, height / 2)), 1, crossPageStyle);
            prePdfSeal.addImage(toPng(image.getSubimage(0, height / 2, width, height - height / 2)), 2, crossPageStyle);
        } else {
            // One strip per page in the range; when toPage is below fromPage this is zero or less
            // and no layer is added.
            int pieces = toPage - fromPage + 1;
            for (int i = 0; i < pieces; i++) {
                // Integer strip edges spread the remainder: 121 px over 3 pages gives edges 0, 40,
                // 80 and 121, so widths 40, 40 and 41.
                int x = width * i / pieces;
                int nextX = width * (i + 1) / pieces;
                // Math.max keeps each strip at least 1 px wide when there are more pages than
                // columns, since getSubimage rejects a zero width.
                prePdfSeal.addImage(toPng(image.getSubimage(x, 0, Math.max(1, nextX - x), height)), i + 1, crossPageStyle);
            }
        }

        LocationInfo locationInfo = new LocationInfo();
        for (int page = fromPage; page <= toPage; page++) {
            // Only the start point varies by nothing but page; the remaining arguments are zeros
            // and null.
            locationInfo.addSignature(new SignatureLandscape(page, new Rectangle(startX, startY, 0, 0), 0, 0, null));
        }
        return locationInfo;
    }

    private byte[] toPng(BufferedImage piece) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG keeps each cut piece lossless.
        ImageIO.write(piece, "png", bos);
        return bos.toByteArray();
    }
}
