/*
 * Finds a given string on one page or on every page of a PDF, paints filled rectangles over the
 * places where it was found, can write new text at those places, and rewrites page content
 * streams. The constructor ties a PdfStamper to the output stream. targetText parses each page
 * with LocationTextRefitStrategy, merges the boxes it finds into a RefitLocationInfo, and stores
 * one over-content or under-content canvas per page in pdfContentByteList. placeText draws on
 * those stored canvases, so targetText must first run on the same instance for the pages it is
 * given. Nothing reaches the output stream until close closes the stamper.
 */
package cfca.seal.sadk.refit;

import cfca.com.itextpdf.text.BaseColor;
import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.com.itextpdf.text.pdf.IntHashtable;
import cfca.com.itextpdf.text.pdf.PRStream;
import cfca.com.itextpdf.text.pdf.PRTokeniser;
import cfca.com.itextpdf.text.pdf.PdfArray;
import cfca.com.itextpdf.text.pdf.PdfContentByte;
import cfca.com.itextpdf.text.pdf.PdfContentParser;
import cfca.com.itextpdf.text.pdf.PdfDictionary;
import cfca.com.itextpdf.text.pdf.PdfLiteral;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.PdfObject;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.com.itextpdf.text.pdf.RandomAccessFileOrArray;
import cfca.com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import cfca.seal.sadk.refit.RefitLocationInfo.RefitFloat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * PDF定位指定文字的类。允许指定一个或多个文字，这一个或多个文字允许在页面的同一页或不同页。该类提供了涂抹指定文字的功能，以及文字替换的功能。
 */
public class PdfTextRefit {
    /**
     * 用于修改文档的stamper
     */
    private PdfStamper stamper;

    /**
     * 重排位置工具类
     */
    private RefitLocationInfo refitLocationInfo;

    /**
     * 各页的画布列表
     */
    private HashMap<Integer, PdfContentByte> pdfContentByteList = new HashMap<Integer, PdfContentByte>();

    /**
     * 对文档中存在的指定文字，进行定位，后续可以实现擦除或替换的功能
     *
     * @param reader    reader
     * @param os        os
     * @throws DocumentException DocumentException
     * @throws IOException       IOException
     */
    public PdfTextRefit(PdfReader reader, OutputStream os) throws DocumentException, IOException {
        // Later methods get the reader back from this stamper, and the changed document is written
        // to os only when close calls stamper.close.
        stamper = new PdfStamper(reader, os);
    }

    /**
     * 根据条件定位到某页上特定的文字的位置。
     *
     * @param page
     *            定位的页，可以是-1或者是页码，最小为１。
     * @param isOverContent
     *            定位需要新加上去的元素的位置，如果是真，则在原有内容之上覆盖，如果是假，则在原有内容之下。
     * @param targetText
     *            定位的目标文字，可以是一个文字或者是一串文字。
     * @param strokeColor
     *            描边的颜色，如果是null，那么就会默认是BaseColor.WHITE
     * @param fillColor
     *            填充的颜色，如果是null，那么就会默认是BaseColor.WHITE
     * @return RefitLocationInfo 重排位置信息，可用于在指定位置插入文字、印章或签名等信息
     * @throws IOException
     *             IOException
     * @throws DocumentException
     *             DocumentException
     */
    public RefitLocationInfo targetText(int page, final boolean isOverContent, final String targetText, BaseColor strokeColor, BaseColor fillColor)
            throws IOException, DocumentException {
        PdfReader reader = stamper.getReader();
        PdfReaderContentParser pdfReaderContentParser = new PdfReaderContentParser(reader);
        // The check comes before refitLocationInfo is replaced, so a null or empty text leaves the
        // previous result in place.
        if (null == targetText || targetText.length() == 0) {
            throw new DocumentException("target text can not be null or empty!");
        }
        // Each call starts a fresh result, but pdfContentByteList keeps the canvases stored by
        // earlier calls.
        this.refitLocationInfo = new RefitLocationInfo();
        int numberOfPages = reader.getNumberOfPages();
        // 校验页码
        if (page != -1 && (page <= 0 || page > numberOfPages)) {
            // -1 selects every page; 0, other negative numbers and numbers past the last page are
            // rejected, e.g. page 5 of a 4-page file.
            throw new DocumentException("page must be -1 or positive page within the document!");
        }
        // 处理指定某页或者全部
        if (-1 != page) {
            // The strategy is built with the page number and the page rotation, and its boxes are
            // read back after the page's content has been parsed.
            RefitLocationInfo tmpRefittingLocationInfo = pdfReaderContentParser
                    .processContent(page, new LocationTextRefitStrategy(targetText, page, reader.getPageRotation(page)))
                    .getResultantRefitWord();
            // 合并定位的文件信息到定位工具中去
            this.refitLocationInfo.addRefitLocationInfo(tmpRefittingLocationInfo);
            PdfContentByte pdfContentByte;
            if (isOverContent) {
                // 在原有内容之上覆盖新的元素
                pdfContentByte = stamper.getOverContent(page);
            } else {
                // 在原有内容之下覆盖新的元素
                pdfContentByte = stamper.getUnderContent(page);
            }
            pdfContentByteList.put(page, pdfContentByte);
        } else {
            // Every page, matched or not, has its canvas fetched and stored.
            for (int i = 1; i < numberOfPages + 1; i++) {
                page = i;
                RefitLocationInfo tmpRefittingLocationInfo = pdfReaderContentParser
                        .processContent(page, new LocationTextRefitStrategy(targetText, page, reader.getPageRotation(i)))
                        .getResultantRefitWord();
                // 合并定位的文件信息到定位工具中去
                this.refitLocationInfo.addRefitLocationInfo(tmpRefittingLocationInfo);
                PdfContentByte pdfContentByte;
                if (isOverContent) {
                    pdfContentByte = stamper.getOverContent(page);
                } else {
                    pdfContentByte = stamper.getUnderContent(page);
                }
                pdfContentByteList.put(page, pdfContentByte);
            }

        }
        // 涂抹指定文字(此处还保留了文字本身)
        HashMap<Integer, ArrayList<RefitFloat>> tmpRefitLocMap = this.refitLocationInfo.getRefitLocationMap();
        int mapKeySize = tmpRefitLocMap.size();
        // This is thrown only after every requested page has been parsed and had its canvas
        // fetched, so those canvases stay in pdfContentByteList.
        if (mapKeySize == 0) {
            throw new DocumentException("target text:" + targetText + " not found!");
        }
        // 取得map里的key
        Integer[] pages = tmpRefitLocMap.keySet().toArray(new Integer[] {});
        // Each page's canvas is fetched by its page number.
        int len = pages.length;
        // Pages come in HashMap key order, which is not fixed, but each page draws only on its own
        // canvas, so the order does not change the result.
        for (int i = 0; i < len; i++) {
            // 取得画布
            PdfContentByte pdfContentByte = pdfContentByteList.get(pages[i]);
            // 保存画笔状态
            pdfContentByte.saveState();
            // All rectangles of a page go into one path, and the single fill below paints them
            // together.
            ArrayList<RefitFloat> tmpRectanges = tmpRefitLocMap.get(pages[i]);
            int size = tmpRectanges.size();
            // 可能在该页面有很多矩形需要绘制
            for (int j = 0; j < size; j++) {
                RefitFloat tmpRefitFloat = tmpRectanges.get(j);
                float x = tmpRefitFloat.x;
                float y = tmpRefitFloat.y;
                float w = tmpRefitFloat.width;
                float h = tmpRefitFloat.height;
                float baseline = tmpRefitFloat.baseline;
                final float descent = tmpRefitFloat.descent; // 下行部分
                // The height is the box height plus baseline minus descent, e.g. h=10, baseline=2,
                // descent=-3 gives 10+2+3=15 units up from y.
                pdfContentByte.rectangle(x, y, w, h + (baseline) - descent);
            }
            // 默认是white填充和画线颜色
            strokeColor = strokeColor == null ? BaseColor.WHITE : strokeColor;
            // Only fill is issued, so the stroke colour is set but no outline is drawn here.
            pdfContentByte.setColorStroke(strokeColor);
            // 默认是white填充和画线颜色
            fillColor = fillColor == null ? BaseColor.WHITE : fillColor;
            pdfContentByte.setColorFill(fillColor);
            // 填充矩形
            pdfContentByte.fill();
            // restoreState drops the colour changes, so later drawing on this canvas starts from
            // the earlier colours. The filled area hides the text below it only when the canvas is
            // the over-content one.
            pdfContentByte.restoreState();
        }
        // 此处因为之后要进行重排文字操作，所以，没有覆写文字
        return this.refitLocationInfo;
    }

    /**
     * 在定位好的位置，书写上新的内容。
     *
     * @param refitLocationInfo
     *            定位好的位置
     * @param placeText
     *            新书写的内容
     * @param strokeColor
     *            描边的颜色，如果是null，那么就使用BaseColor.BLACK
     * @param fillColor
     *            填充的颜色，如果是null，那么就使用BaseColor.BLACK
     * @param baseFont
     *            新书写的内容的字体，如果是null，那么就使用默认字体
     * @param fontSize
     *            新书写的内容的字体大小，如果是0，那么将会使用refitLocationInfo里面包含的字体大小
     * @param fontStyle
     *            新书写的内容的字体样式，普通样式：FontStyle_Normal = 0，粗体:FontStyle_Blob = 1,斜体:FontStyle_Italic
     *            = 2,加粗＋斜体:FontStyle_BI = 3，-1表示普通样式
     * @return RefitLocationInfo
     * @throws DocumentException  DocumentException
     * @throws IOException IOException
     */
    public RefitLocationInfo placeText(RefitLocationInfo refitLocationInfo, String placeText, BaseColor strokeColor, BaseColor fillColor, BaseFont baseFont, float fontSize,
            int fontStyle) throws DocumentException, IOException {
        // The method walks the map of the argument, not this.refitLocationInfo, so each page in it
        // must have had its canvas stored by targetText on this instance.
        HashMap<Integer, ArrayList<RefitFloat>> tmpRefitLocMap = refitLocationInfo.getRefitLocationMap();
        // 1.取得map里的key
        Integer[] pages = tmpRefitLocMap.keySet().toArray(new Integer[] {});
        int len = pages.length;
        // A size of 0 asks for each spot's own size, so the given size is kept apart from the one used.
        final float givenFontSize = fontSize;
        for (int i = 0; i < len; i++) {
            ArrayList<RefitFloat> tmpRectanges = tmpRefitLocMap.get(pages[i]);
            int size = tmpRectanges.size();
            // 取得画布
            PdfContentByte pdfContentByte = pdfContentByteList.get(pages[i]);
            // 可能在该页面有很多位置需要书写
            for (int j = 0; j < size; j++) {
                // Each spot gets its own BT/ET text object, so the text matrix set below places
                // only that one string.
                pdfContentByte.beginText();
                // 文字绘制
                RefitFloat tmpRefitFloat = tmpRectanges.get(j);
                final float x = tmpRefitFloat.x;
                final float y = tmpRefitFloat.y;
                final float ascend = tmpRefitFloat.ascend;
                final float baseline = tmpRefitFloat.baseline;
                final float descent = tmpRefitFloat.descent;
                // The defaults written into the color and font parameters persist for later
                // iterations, so the font is created at most once per call.
                if (null == fillColor) {
                    fillColor = BaseColor.BLACK;
                }
                pdfContentByte.setColorFill(fillColor);
                if (null == strokeColor) {
                    strokeColor = BaseColor.BLACK;
                }
                pdfContentByte.setColorStroke(strokeColor);
                // 文字重排
                if (null == baseFont) {
                    // Falls back to the CJK font STSong-Light with the horizontal UCS-2 CMap, not
                    // embedded because the third argument is false.
                    baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
                }
                // 设置字体大小
                if (Math.abs(givenFontSize) < 0.01) {
                    fontSize = ascend - descent;
                }
                // 设置字体样式的是否使用默认字体
                if (fontStyle == -1) {
                    fontStyle = 0;
                }
                // 设置字体样式 普通样式：FontStyle_Normal = 0，粗体:FontStyle_Blob = 1,斜体:FontStyle_Italic = 2,加粗＋斜体:FontStyle_BI = 3
                if (fontStyle == 0) {
                    // The baseline sits at y + baseline - descent, e.g. y=100, baseline=2,
                    // descent=-3 gives 105.
                    pdfContentByte.setTextMatrix(x, y + (baseline) - descent);
                } else if (fontStyle == 1) {
                    // Bold is drawn by filling and stroking the glyph outlines with a line width
                    // of fontSize/30, e.g. 0.4 for size 12.
                    pdfContentByte.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE);
                    pdfContentByte.setLineWidth(fontSize / 30);
                    pdfContentByte.setTextMatrix(x, y + baseline - descent);
                } else if (fontStyle == 2) {
                    float hScale = 1f;
                    // Italic is made with a shear: c = fontSize/30 moves each point right by c
                    // times its height above the baseline, e.g. size 15 gives c = 0.5.
                    pdfContentByte.setTextMatrix(hScale, 0.0F, fontSize / 30, hScale, x, y + baseline - descent);
                } else if (fontStyle == 3) {
                    // Combines the bold stroke with the italic shear.
                    pdfContentByte.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE);
                    pdfContentByte.setLineWidth(fontSize / 30);
                    float hScale = 1f;
                    pdfContentByte.setTextMatrix(hScale, 0.0F, fontSize / 30, hScale, x, y + baseline - descent);
                }
                pdfContentByte.setFontAndSize(baseFont, fontSize);
                pdfContentByte.showText(placeText);
                pdfContentByte.endText();
            }
        }
        return refitLocationInfo;
    }

    /**
     * 遍历定位到的页面的内容流（包括其引用的XObject），并重新写回内容流。
     *
     * @param refitLocationInfo
     *            重排过位置的工具类
     * @param text
     *            文字，当前未使用
     * @return RefitLocationInfo  RefitLocationInfo
     * @throws IOException IOException
     * @throws InterruptedException InterruptedException
     */
    public RefitLocationInfo eraseText(RefitLocationInfo refitLocationInfo, String text) throws IOException, InterruptedException {
        PdfReader reader = stamper.getReader();
        HashMap<Integer, ArrayList<RefitFloat>> tmpRefitLocMap = refitLocationInfo.getRefitLocationMap();
        // 1.取得map里的key
        Integer[] pages = tmpRefitLocMap.keySet().toArray(new Integer[] {});
        IntHashtable tableUsedRef = new IntHashtable();
        PdfName prevName = null;
        PdfName prntName = null;
        for (int i = 0; i < pages.length; i++) {
            // Only pages that appear in the given result are visited, and their streams are
            // changed in place through setData.
            PdfDictionary pageN = reader.getPageN(pages[i]);
            // 得到资源文件
            PdfDictionary resources = pageN.getAsDict(PdfName.RESOURCES);
            // 得到内容信息
            PdfObject contents = pageN.getDirectObject(PdfName.CONTENTS);
            // The page's resources are passed so that Do names in the page content are looked up
            // in the page's XObject dictionary.
            eraseRefitText(contents, tableUsedRef, prevName, prntName, resources);
        }
        return refitLocationInfo;
    }

    /**
     * 重写内容流，并递归处理其中Do引用的XObject
     *
     * @param pdfObj
     *            PdfObject
     * @param tableUsedRef
     *            IntHashtable
     * @param prevName
     *            PdfName
     * @param prntName
     *            PdfName
     * @param resources
     *            PdfDictionary
     * @throws IOException IOException
     * @throws InterruptedException InterruptedException
     */
    private void eraseRefitText(PdfObject pdfObj, IntHashtable tableUsedRef, PdfName prevName, PdfName prntName, PdfDictionary resources)
            throws IOException, InterruptedException {
        // 这个类是线程安全的
        LinkedBlockingQueue<String> lbq = new LinkedBlockingQueue<String>();
        // Only a PRStream is parsed here; an array is split into its streams further down.
        if (pdfObj instanceof PRStream) {
            PRStream stream = (PRStream) pdfObj;
            // getStreamBytes returns the decoded bytes, so tokens are read from the uncompressed
            // content.
            byte[] stmBytes = PdfReader.getStreamBytes(stream);
            RandomAccessFileOrArray rafa = new RandomAccessFileOrArray(stmBytes);
            PRTokeniser tokeniser = new PRTokeniser(rafa);
            PdfContentParser contentParser = new PdfContentParser(tokeniser);
            PdfObject obj = null;
            // 原始结果object数组列表
            ArrayList<PdfObject> updatedObjs = new ArrayList<PdfObject>();
            // Reads every operand and operator in order until the stream ends, and keeps all of
            // them so the stream can be written back.
            while (null != (obj = contentParser.readPRObject())) {
                String objString = obj.toString();
                if ("Do".equals(objString)) {
                    // 从list中取出最后一个obj，转为XObject名字
                    PdfName doName = (PdfName) updatedObjs.get(updatedObjs.size() - 1);
                    String doString = doName.toString();
                    // Names are queued and followed only after this stream has been rewritten,
                    // e.g. "/Fm0 Do" queues "/Fm0".
                    lbq.put(doString);
                }
                // 把原始内容存储起来
                updatedObjs.add(obj);
            }
            PdfObject[] arrObjs = updatedObjs.toArray(new PdfObject[] {});
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Objects that parse as PdfLiteral, which include operators, are followed by a
            // carriage return and all others by a space, so each operator ends a line and no two
            // tokens run together.
            for (int i = 0; i < arrObjs.length; i++) {
                PdfObject aObj = arrObjs[i];
                aObj.toPdf(null, baos);
                if (aObj instanceof PdfLiteral) {
                    baos.write(0x0D);
                } else {
                    baos.write(' ');
                }
            }
            // 更新原始内容流
            stream.setData(baos.toByteArray());
            // 处理内容中的Do
            // 一段内容中的多次Do可能引用同一个XObject，会被重复处理，不过因为是原始内容覆盖，所以不影响
            while (!lbq.isEmpty()) {
                String xfn = lbq.poll();
                // Drops the leading slash, e.g. "/Fm0" becomes "Fm0", so that a new PdfName can be
                // built for the lookup.
                String tmpXfn = xfn.substring(1);
                // 引用父资源
                if (null != resources) {
                    // 得到Resources下的XObject
                    PdfDictionary xobj = resources.getAsDict(PdfName.XOBJECT);
                    // The cast expects the XObject entry to resolve to a stream read from the
                    // file.
                    PRStream tmpStream = (PRStream) xobj.getAsStream(new PdfName(tmpXfn));
                    PdfDictionary tmpResources = tmpStream.getAsDict(PdfName.RESOURCES);
                    PdfName subTypeName = tmpStream.getAsName(PdfName.SUBTYPE);
                    // 不处理image数据
                    if (PdfName.IMAGE.equals(subTypeName)) {
                        continue;
                    }
                    // Recurses with the form's own resources, so Do names inside a nested form are
                    // looked up in that form's dictionary, at every level of nesting.
                    eraseRefitText(tmpStream, tableUsedRef, prevName, prntName, tmpResources);
                }
            }
        } else if (pdfObj instanceof PdfArray) {
            PdfArray pdfArray = (PdfArray) pdfObj;
            int size = pdfArray.size();
            for (int i = 0; i < size; i++) {
                // Each array element is handled as a content stream that shares the page's
                // resources.
                PRStream stream = (PRStream) pdfArray.getAsStream(i);
                eraseRefitText(stream, tableUsedRef, prevName, prntName, resources);
            }
        }
    }

    public void close() throws DocumentException, IOException {
        // Writes the stamped document to the stream given to the constructor; the canvases stored
        // earlier belong to this stamper.
        stamper.close();
    }
}
