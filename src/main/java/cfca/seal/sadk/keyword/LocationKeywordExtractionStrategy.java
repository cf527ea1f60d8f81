package cfca.seal.sadk.keyword;

import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.DocumentFont;
import cfca.com.itextpdf.text.pdf.parser.ImageRenderInfo;
import cfca.com.itextpdf.text.pdf.parser.LineSegment;
import cfca.com.itextpdf.text.pdf.parser.Matrix;
import cfca.com.itextpdf.text.pdf.parser.TextRenderInfo;
import cfca.com.itextpdf.text.pdf.parser.Vector;
import cfca.seal.sadk.LocationInfo;
import cfca.seal.sadk.SignatureLandscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 关键词定位
 */
public class LocationKeywordExtractionStrategy implements KeywordExtractionStrategy {

    /**
     * Text searched for; the no-argument constructor leaves it null.
     */
    private String keyword;

    /**
     * Page number written into every reported rectangle.
     */
    private int page;

    /**
     * Used to actually capture all text chunks from the content stream. Chunks are stored
     * in content stream order
     */
    private final List<TextChunk> locationalResult = new ArrayList<LocationKeywordExtractionStrategy.TextChunk>();

    /**
     * Page rotation in degrees; only 0, 90, 180 and 270 select an axis.
     */
    private int rotation;

    /**
     * When true, getResultantKeyword prints every captured chunk to standard output before
     * matching.
     */
    static boolean DUMP_STATE = false;

    /**
     * Creates a new text extraction renderer.
     */
    public LocationKeywordExtractionStrategy() {
    }

    public LocationKeywordExtractionStrategy(final String keyword, final int page, final int rotation) {
        this.keyword = keyword;
        this.page = page;
        this.rotation = rotation;
    }

    /**
     * Called when the processor is starting writing out a new text block.
     */
    public void beginTextBlock() {
    }

    /**
     * Called when the processor is finished writing a text block.
     */
    public void endTextBlock() {
    }

    /**
     * Checks if the string starts with spaceChar
     */
    private boolean startsWithSpace(String str) {
        if (str.length() == 0)
            return false;
        return str.charAt(0) == ' ';
    }

    /**
     * Checks if the string ends with spaceChar
     */
    private boolean endsWithSpace(String str) {
        if (str.length() == 0)
            return false;
        return str.charAt(str.length()-1) == ' ';
    }

    private List<TextChunk> filterTextChunks(List<TextChunk> textChunks, TextChunkFilter filter) {
        // A null filter returns the same list, not a copy.
        if (filter == null)
            return textChunks;

        List<TextChunk> filtered = new ArrayList<TextChunk>();
        for (TextChunk textChunk : textChunks) {
            if (filter.accept(textChunk))
                filtered.add(textChunk);
        }
        return filtered;
    }

    /**
     * Determines if a space character should be inserted between a previous chunk and the current chunk.
     * This method is exposed as a callback so subclasses can fine time the algorithm for determining whether a space should be inserted or not.
     * By default, this method will insert a space if the there is a gap of more than half the font space character width between the end of the
     * current chunk and the beginning of the previous chunk.
     *
     * @param chunk the chunk being evaluated
     * @param previousChunk the last chunk that was processed
     * @return true if the two chunks represent different words (i.e. should have a space between them).  False otherwise.
     */
    protected boolean isChunkAtWordBoundary(TextChunk chunk, TextChunk previousChunk) {
        // Positive values are a gap after the previous chunk; negative values are an overlap.
        float dist = chunk.distanceFromEndOf(previousChunk);

        // Example with space width 4: a gap of 2.5 or an overlap of 5 is a word boundary, while a
        // gap of 1 or an overlap of 3 is not.
        if (dist < -chunk.getCharSpaceWidth() || dist > chunk.getCharSpaceWidth() / 2.0f)
            return true;

        return false;
    }

    /**
     * Locates the keyword among the text chunks accepted by the filter; a null filter accepts all chunks.
     *
     * @param chunkFilter the chunk filter, may be null
     */
    public LocationInfo getResultantKeyword(final TextChunkFilter chunkFilter) {

        if (DUMP_STATE)
            dumpState();

        LocationInfo locInfo = new LocationInfo(this.keyword);

        // filter the chunks
        List<TextChunk> textChunksFiltered = filterTextChunks(locationalResult, chunkFilter);

        // Content streams may draw text in any order. Sorting by direction, then line, then
        // position along the line puts chunks in reading order so neighbours can be joined. With a
        // null filter this sorts locationalResult itself.
        Collections.sort(textChunksFiltered);

        TextChunk forwardTextChunk = null, lastForwardTextChunk = null;
        TextChunk backwardTextChunk = null, lastBackwardTextChunk = null;
        StringBuilder forwardStringBuilder = new StringBuilder();
        String forwardString = null;
        StringBuilder backwardStringBuilder = new StringBuilder();
        String backwardString = null;
        int i, j;
        ArrayList<TextChunk> forwardTextChunkList = new ArrayList<>();
        ArrayList<TextChunk> backwardTextChunkList = new ArrayList<>();

        int sizeOfTextChunksFiltered = textChunksFiltered.size();

        // Walks the sorted chunks once, growing a forward buffer of same-line text. Once the
        // buffer contains the keyword, a backward pass finds the shortest trailing run of chunks
        // that still holds it, and that run is what gets measured.
        for (i = 0; i < sizeOfTextChunksFiltered; i++) {
            forwardTextChunk = textChunksFiltered.get(i);

            // new chunk
            if (lastForwardTextChunk == null) {
                forwardStringBuilder.append(forwardTextChunk.text);
                forwardTextChunkList.add(forwardTextChunk);
                forwardString = forwardStringBuilder.toString();
                if (forwardString.contains(keyword)) {
                    prepareKeywordLocInfo(locInfo, forwardTextChunkList, prepareKeywordIndices(forwardString, keyword));
                    clearStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunkList);
                    // Nulling it makes lastForwardTextChunk null, so the next chunk starts a fresh
                    // run instead of joining the one just matched.
                    forwardTextChunk = null;
                }
            }
            // chunk on the same line
            else if (forwardTextChunk.sameLine(lastForwardTextChunk)) {

                // A space is added only across a real gap and only when neither side already has
                // one. So chunks "a" and "b" that touch still match "ab", while a wide gap between
                // them reads as "a b".
                if (isChunkAtWordBoundary(forwardTextChunk, lastForwardTextChunk)
                        && !startsWithSpace(forwardTextChunk.text) && !endsWithSpace(lastForwardTextChunk.text)) {
                    forwardStringBuilder.append(' ');
                }

                appendStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunk.text, forwardTextChunkList, forwardTextChunk);

                forwardString = forwardStringBuilder.toString();
                if (forwardString.contains(keyword)) {

                    int sizeOfTextChunksForward = forwardTextChunkList.size();

                    // Rebuilds from the newest chunk towards older ones, prepending each, until
                    // the suffix contains the keyword; both buffers are then cleared.
                    for (j = sizeOfTextChunksForward - 1; j >= 0; j--) {
                        backwardTextChunk = forwardTextChunkList.get(j);
                        if (lastBackwardTextChunk == null) {
                            appendStringBuilderAndTextChunkList(backwardStringBuilder, backwardTextChunk.text,
                                    backwardTextChunkList, backwardTextChunk);
                            backwardString = backwardStringBuilder.toString();
                            if (backwardString.contains(keyword)) {
                                prepareKeywordLocInfo(locInfo, backwardTextChunkList,
                                        prepareKeywordIndices(backwardString, keyword));
                                clearStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunkList);
                                clearStringBuilderAndTextChunkList(backwardStringBuilder, backwardTextChunkList);
                                lastBackwardTextChunk = null;
                                forwardTextChunk = null;
                                break;
                            }
                        } else if (lastBackwardTextChunk.sameLine(backwardTextChunk)) {
                            // insert a space when the two chunks are at a word boundary
                            if (isChunkAtWordBoundary(lastBackwardTextChunk, backwardTextChunk)
                                    && !startsWithSpace(lastBackwardTextChunk.text)
                                    && !endsWithSpace(backwardTextChunk.text))
                                backwardStringBuilder.insert(0, ' ');

                            backwardStringBuilder.insert(0, backwardTextChunk.text);
                            backwardTextChunkList.add(0, backwardTextChunk);

                            backwardString = backwardStringBuilder.toString();

                            // backwards search
                            if (backwardString.contains(keyword)) {
                                prepareKeywordLocInfo(locInfo, backwardTextChunkList,
                                        prepareKeywordIndices(backwardString, keyword));
                                clearStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunkList);
                                clearStringBuilderAndTextChunkList(backwardStringBuilder, backwardTextChunkList);
                                lastBackwardTextChunk = null;
                                forwardTextChunk = null;
                                break;
                            }
                        } else {
                            // restart the search when the backwardTextChunk
                            // is not on the same line
                            clearStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunkList);
                            clearStringBuilderAndTextChunkList(backwardStringBuilder, backwardTextChunkList);

                            appendStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunk.text,
                                    forwardTextChunkList, forwardTextChunk);
                            appendStringBuilderAndTextChunkList(backwardStringBuilder, backwardTextChunk.text,
                                    backwardTextChunkList, backwardTextChunk);

                        }

                        lastBackwardTextChunk = backwardTextChunk;
                    }
                }

                // slide to the next line or block
            } else {
                // A chunk that opens a new line is first tested alone. If it holds the keyword it
                // is reported by itself; otherwise it seeds the forward buffer for that line.
                forwardString = forwardTextChunk.text;
                if (forwardString.contains(keyword)) {
                    ArrayList<TextChunk> textChunkList = new ArrayList<>();
                    textChunkList.add(forwardTextChunk);

                    prepareKeywordLocInfo(locInfo, textChunkList, prepareKeywordIndices(forwardString, keyword));
                    clearStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunkList);
                } else {
                    clearStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunkList);
                    appendStringBuilderAndTextChunkList(forwardStringBuilder, forwardTextChunk.text,
                            forwardTextChunkList, forwardTextChunk);
                }

            }

            lastForwardTextChunk = forwardTextChunk;
        }

        return locInfo;
    }

    private void clearStringBuilderAndTextChunkList(StringBuilder stringBuilder, ArrayList<TextChunk> textChunkList) {
        stringBuilder.setLength(0);
        textChunkList.clear();
    }

    private void appendStringBuilderAndTextChunkList(StringBuilder stringBuilder, String appendedString,
            ArrayList<TextChunk> textChunkList, TextChunk appendedTextChunk) {
        stringBuilder.append(appendedString);
        textChunkList.add(appendedTextChunk);
    }

    private void prepareKeywordLocInfo(LocationInfo locInfo, ArrayList<TextChunk> textChunkList, int[] keywordIndices) {

        SignatureLandscape signatureLandscape = null;

        // Holds 2 * matches + 5 floats. The leading slots are coordinates along the text
        // direction; the last five are baseline, ascend, descent, space width and widest glyph
        // width. One match gives 7 floats and n = 1; three give 11 and n = 3.
        float[] positions = prepareKeywordPositions(textChunkList, keywordIndices);

        int len = positions.length;

        int n = (len - 5) / 2;

        float ascend = positions[len - 4];
        float descent = positions[len - 3];
        float charSpaceWidth = positions[len - 2];
        float charTextWidth = positions[len - 1];

        for (int i = 0; i < n; i++) {
            // At rotation 0 the box spans the measured run along x and descent to ascend along y.
            // At 90 and 270 the axes swap: x spans descent to ascend and the run is measured along
            // y, downwards at 270.
            if (0 == rotation) {
                // [start, end]
                float height = ascend - descent;
                float startPos = positions[2 * i];
                float endPos = positions[2 * i + 1];
                float x = startPos;
                float y = descent;
                float width = endPos - startPos;

                signatureLandscape = new SignatureLandscape(page,
                        new Rectangle(x, y, (x + width), (y + height)), charSpaceWidth, charTextWidth, null);
            } else if (90 == rotation || 270 == rotation) {
                // [END,START]
                float startPos = positions[2 * i];
                float endPos = positions[2 * i + 1];
                float x = descent;
                float y = startPos;
                float height = endPos - startPos;
                float width = ascend - descent;

                signatureLandscape = new SignatureLandscape(page,
                        new Rectangle(x, y, (x + width), (y + height)), charSpaceWidth, charTextWidth, null);
            } else if (180 == rotation) {
                // [END,START]
                float startPos = positions[2 * i];
                float endPos = positions[2 * i + 1];
                float x = startPos;
                float y = descent;
                float width = endPos - startPos;
                float height = ascend - descent;

                signatureLandscape = new SignatureLandscape(page, new Rectangle(x, y, (x + width), (y + height)),
                        charSpaceWidth, charTextWidth, null);
            }

            locInfo.addSignature(signatureLandscape);
        }

    }

    /**
     * Returns every start index of the keyword in ascending order. The search resumes one
     * character after each hit, so overlaps count: "aaa" with keyword "aa" gives [0, 1].
     */
    private int[] prepareKeywordIndices(String ContainingKeywordsString, String keyword) {

        Queue<Integer> queue = new LinkedBlockingQueue<>();

        int beginIndex = 0, tmpIndex = -1;

        do {
            tmpIndex = ContainingKeywordsString.indexOf(keyword, beginIndex);
            if (tmpIndex > -1) {
                queue.add(tmpIndex++);
                beginIndex = tmpIndex;
            }
        } while (tmpIndex > -1);

        int indexSize = queue.size();
        int[] keywordIndices = new int[indexSize];

        Integer tmpKeywordIndex = null;
        int i = 0;

        while ((tmpKeywordIndex = queue.poll()) != null) {
            keywordIndices[i++] = tmpKeywordIndex;
        }

        return keywordIndices;

    }

    /**
     * Measures keyword positions along the text direction with each chunk's font widths. With
     * several chunks only slots 0 and 1 are filled, using the first match; with one chunk every
     * match index is measured.
     */
    private float[] prepareKeywordPositions(ArrayList<TextChunk> chunkList, int[] indices) {

        int indiceslen = indices.length;

        int positionslen = indiceslen * 2 + 5;

        float[] positions = new float[positionslen];

        float charSpaceWidth = 0;
        // Widest single glyph met while measuring; passed on with every rectangle.
        float charTextWidth = 0;

        int size = chunkList.size();

        // Coordinate value
        float startXY = Float.NaN;

        int keywordLen = keyword.length();

        if (size != 1) {

            // first text chunk
            TextChunk firstChunk = chunkList.get(0);
            charSpaceWidth = firstChunk.getCharSpaceWidth();
            // Rotations 0 and 180 measure along x, 90 and 270 along y; any other rotation leaves
            // startXY NaN.
            Vector startLocation = firstChunk.getStartLocation();

            String firstText = firstChunk.text;

            DocumentFont documentFont = firstChunk.getDocumentFont();
            float fontSize = firstChunk.getFontSize();

            // Calculate the start position for each text chunk

            if (0 == rotation) {
                startXY = startLocation.get(0);
            } else if (90 == rotation) {
                startXY = startLocation.get(1);
            } else if (180 == rotation) {
                startXY = startLocation.get(0);
            } else if (270 == rotation) {
                startXY = startLocation.get(1);
            }
            float tmpCharTextWidth;
            // indices[0] is an offset into the joined string but is walked through the first
            // chunk's text. The widths of the characters before it move the start away from the
            // chunk origin.
            int index = indices[0];

            float startPosition = startXY;
            float endPosition = 0;

            for (int i = 0; i < index; i++) {
                tmpCharTextWidth = documentFont.getWidthPoint(firstText.charAt(i), fontSize);
                charTextWidth = (tmpCharTextWidth > charTextWidth ? tmpCharTextWidth : charTextWidth);

                // Rotations 0 and 90 advance positively and 180 and 270 negatively, so at 180
                // positions decrease from the chunk start.
                if (0 == rotation || 90 == rotation)
                    startPosition += tmpCharTextWidth;
                else if (180 == rotation || 270 == rotation)
                    startPosition -= tmpCharTextWidth;
            }
            positions[0] = startPosition;

            // last text chunk
            TextChunk lastChunk = chunkList.get(size - 1);
            String lastText = lastChunk.text;
            startLocation = lastChunk.getStartLocation();
            documentFont = lastChunk.getDocumentFont();
            fontSize = lastChunk.getFontSize();
            // Calculate the end position for each text chunk

            if (0 == rotation) {
                startXY = startLocation.get(0);
            } else if (90 == rotation) {
                startXY = startLocation.get(1);
            } else if (180 == rotation) {
                startXY = startLocation.get(0);
            } else if (270 == rotation) {
                startXY = startLocation.get(1);
            }
            int step = 0, tmpIndex = 0;
            String tmpKeyword = null;
            String tmpLastText = null;
            // Finds the shortest keyword suffix that is also a prefix of the last chunk's text,
            // then measures those characters from that chunk's start. Example: keyword "abcd" and
            // last chunk "cdx": "d" against "c" fails, "cd" matches, so the end lies two glyph
            // widths past the chunk start. The loop ends only on a match; once step + 1 exceeds
            // either length, substring throws StringIndexOutOfBoundsException.
            while (true) {
                tmpKeyword = keyword.substring(keywordLen - step - 1);
                tmpLastText = lastText.substring(0, step + 1);
                if (tmpKeyword.equals(tmpLastText)) {
                    step++;
                    tmpIndex = step;

                    endPosition = startXY;

                    for (int i = 0; i < tmpIndex; i++) {
                        tmpCharTextWidth = documentFont.getWidthPoint(lastText.charAt(i), fontSize);
                        charTextWidth = (tmpCharTextWidth > charTextWidth ? tmpCharTextWidth : charTextWidth);
                        if (0 == rotation || 90 == rotation)
                            endPosition += tmpCharTextWidth;
                        else if (180 == rotation || 270 == rotation)
                            endPosition -= tmpCharTextWidth;
                    }
                    positions[1] = endPosition;
                    break;
                }
                step++;
            }

        } else {
            TextChunk textChunk = chunkList.get(0);
            charSpaceWidth = textChunk.charSpaceWidth;
            DocumentFont documentFont = textChunk.getDocumentFont();
            float fontSize = textChunk.getFontSize();
            String text = textChunk.text;
            Vector startLocation = textChunk.getStartLocation();

            if (0 == rotation) {
                startXY = startLocation.get(0);
            } else if (90 == rotation) {
                startXY = startLocation.get(1);
            } else if (180 == rotation) {
                startXY = startLocation.get(0);
            } else if (270 == rotation) {
                startXY = startLocation.get(1);
            }
            float tmpCharTextWidth;
            int curIndex = 0, endIndex = 0;
            int lastIndex = 0; // last curIndex + keywordLen

            float startPosition = startXY;
            float endPosition = 0;

            // Each match is measured from lastIndex. Example at rotation 0: text "xxab", keyword
            // "ab", start x 100, every glyph 5 wide: slot 0 is 110 and slot 1 is 120.
            for (int i = 0; i < indiceslen; i++) {

                curIndex = indices[i];
                for (int j = lastIndex; j < curIndex; j++) {

                    // get cur Text Width
                    tmpCharTextWidth = documentFont.getWidthPoint(text.charAt(j), fontSize);

                    // recordMax
                    charTextWidth = (tmpCharTextWidth > charTextWidth ? tmpCharTextWidth : charTextWidth);

                    if (0 == rotation || 90 == rotation)
                        startPosition += tmpCharTextWidth;
                    else if (180 == rotation || 270 == rotation)
                        startPosition -= tmpCharTextWidth;

                }

                positions[2 * i] = startPosition;

                endPosition = startPosition;

                endIndex = curIndex + keywordLen;
                for (int j = curIndex; j < endIndex; j++) {
                    // get cur Text Width
                    tmpCharTextWidth = documentFont.getWidthPoint(text.charAt(j), fontSize);
                    // recordMax
                    charTextWidth = (tmpCharTextWidth > charTextWidth ? tmpCharTextWidth : charTextWidth);
                    if (0 == rotation || 90 == rotation)
                        endPosition += tmpCharTextWidth;
                    else if (180 == rotation || 270 == rotation)
                        endPosition -= tmpCharTextWidth;
                }
                positions[2 * i + 1] = endPosition;

                // With several matches, measuring continues from this match's start instead of
                // re-summing widths from the chunk start, so an overlapping match is measured too.
                if (indiceslen > 1) {
                    lastIndex = curIndex;
                    startPosition = positions[2 * i];
                }

            }

        }

        // Baseline, ascend and descent come from the first chunk only, even when the match spans
        // several.
        float ascend = chunkList.get(0).ascend;
        float descent = chunkList.get(0).descent;

        positions[positionslen - 5] = chunkList.get(0).baseline;
        positions[positionslen - 4] = ascend;
        positions[positionslen - 3] = descent;
        positions[positionslen - 2] = charSpaceWidth;
        positions[positionslen - 1] = charTextWidth;

        return positions;
    }

    public LocationInfo getResultantKeyword() {
        LocationInfo keywordLocationInfo = getResultantKeyword(null);
        return keywordLocationInfo;
    }

    private void dumpState() {
        for (Iterator<TextChunk> iterator = locationalResult.iterator(); iterator.hasNext();) {
            TextChunk location = iterator.next();

            location.printDiagnostics();

            System.out.println();
        }

    }

    /**
     * Any text chunk that is to be returned via the callbacks should be accepted by this filter.  This can be used to
     * limit the text delivered to the various listeners.
     */
    public interface TextChunkFilter {
        /**
         * @param textChunk the chunk to check
         * @return true if the chunk should be allowed
         */
        boolean accept(TextChunk textChunk);
    }

    /**
     * 文本片
     */
    public static class TextChunk implements Comparable<TextChunk> {
        /**
         * the text of the chunk
         */
        private final String text;
        /**
         * the starting location of the chunk
         */
        private final Vector startLocation;
        /**
         * the ending location of the chunk
         */
        private final Vector endLocation;
        /**
         * unit vector in the orientation of the chunk
         */
        private final Vector orientationVector;
        /**
         * the orientation as a scalar for quick sorting
         */
        private final int orientationMagnitude;
        /**
         * 沿垂线正交距离，用度量以x轴的斜率。与x轴基本上是平行的大多数的横向文本，这将是高的数字。
         */
        private final int distPerpendicular;
        /**
         * distance of the start of the chunk parallel to the orientation unit vector (i.e. x position in rotated coordinates)
         */
        private final float distParallelStart;
        /**
         * distance of the end of the chunk parallel to the orientation unit vector (i.e. x position in rotated coordinates)
         */
        private final float distParallelEnd;
        /**
         * the width of a single space character in the font of the chunk
         */
        private final float charSpaceWidth;

        /**
         * text ascend, Ruled by horizontal
         */
        private float ascend;

        /**
         * text descent, Ruled by horizontal
         */
        private float descent;

        /**
         * the baseline of the text, Ruled by horizontal or vertical
         */
        private float baseline;

        private DocumentFont documentFont;

        private float fontSize;

        /**
         * Constructs a TextChunk Horitzonal & Vertical
         *
         * @param string            the string to store
         * @param startLocation     the start location of the text
         * @param endLocation       the end location of the text
         */
        public TextChunk(String string, Vector startLocation, Vector endLocation, float charSpaceWidth) {
            this.text = string;
            this.startLocation = startLocation;
            this.endLocation = endLocation;
            this.charSpaceWidth = charSpaceWidth;

            Vector oVector = endLocation.subtract(startLocation);
            // A zero-length baseline defaults to left-to-right so normalize never divides by zero.
            if (oVector.length() == 0) {
                oVector = new Vector(1, 0, 0);
            }
            orientationVector = oVector.normalize();
            // Angle in milliradians, truncated: left-to-right text gives 0 and bottom-to-top text
            // gives 1570.
            orientationMagnitude = (int) (Math.atan2(orientationVector.get(Vector.I2), orientationVector.get(Vector.I1)) * 1000);

            // point-line distance in three dimensions
            Vector origin = new Vector(0, 0, 1);
            // Start points carry 1 as the third coordinate, so subtracting (0,0,1) leaves a vector
            // in the page plane. The z part of the cross product is the signed distance from the
            // origin to the text line. For left-to-right text it is -y truncated: baselines at y
            // 700.4 and 700.9 both give -700, while 699.9 gives -699 and lands on another line.
            distPerpendicular = (int) (startLocation.subtract(origin)).cross(orientationVector).get(Vector.I3);

            // Positions along the text direction, so a gap between chunks is a single subtraction.
            distParallelStart = orientationVector.dot(startLocation);
            distParallelEnd = orientationVector.dot(endLocation);

        }

        public TextChunk(String string, Vector startLocation, Vector endLocation, float charSpaceWidth, float baseline, float ascend,
                float descent, DocumentFont documentFont, float fontSize) {
            this(string, startLocation, endLocation, charSpaceWidth);

            this.baseline = baseline;
            this.ascend = ascend;
            this.descent = descent;
            this.documentFont = documentFont;

            // Receives the font size in user space from renderText; abs keeps it non-negative, as
            // the line height it comes from is negative at rotations 90 and 180.
            this.fontSize = Math.abs(fontSize);
        }

        public Vector getStartLocation() {
            return startLocation;
        }

        public DocumentFont getDocumentFont() {
            return documentFont;
        }

        public float getFontSize() {
            return fontSize;
        }

        public Vector getEndLocation() {
            return endLocation;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "Text (@" + startLocation + " -> " + endLocation + "): " + text;
        }

        /**
         * @return the width of a single space character as rendered by this chunk
         */
        public float getCharSpaceWidth() {
            return charSpaceWidth;
        }

        private void printDiagnostics() {
            System.out.println("Text (@" + startLocation + " -> " + endLocation + "): " + text);
            System.out.println("orientationMagnitude: " + orientationMagnitude);
            System.out.println("distPerpendicular: " + distPerpendicular);
            System.out.println("distParallel: " + distParallelStart);
        }

        /**
         * Determines if a TextChunk is on the same line as us
         * @param as the chunk to check
         * @return true if the two chunks represent text that should be on the same line (but possibly separated by several spaces). The
         *         usual reason for calling this method will be to determine if intervening textual content between two TextChunks can be
         *         safely ignored.
         */
        public boolean sameLine(TextChunk as) {
            // Both values are truncated ints compared exactly, so a baseline shift that crosses an
            // integer boundary splits a line.
            if (orientationMagnitude != as.orientationMagnitude)
                return false;
            if (distPerpendicular != as.distPerpendicular)
                return false;
            return true;
        }

        /**
         * Computes the distance between the end of 'other' and the beginning of this chunk
         * in the direction of this chunk's orientation vector.  Note that it's a bad idea
         * to call this for chunks that aren't on the same line and orientation, but we don't
         * explicitly check for that condition for performance reasons.
         *
         * @param other
         * @return the number of spaces between the end of 'other' and the beginning of this chunk
         */
        public float distanceFromEndOf(TextChunk other) {
            float distance = distParallelStart - other.distParallelEnd;
            return distance;
        }

        public int compareTo(TextChunk rhs) {
            if (this == rhs)
                return 0; // not really needed, but just in case

            int rslt;

            // Sort by direction first, then by line (for left-to-right text higher y comes first,
            // since the distance is -y), then by start along the line.
            rslt = compareInts(orientationMagnitude, rhs.orientationMagnitude);
            if (rslt != 0)
                return rslt;

            rslt = compareInts(distPerpendicular, rhs.distPerpendicular);
            if (rslt != 0)
                return rslt;

            rslt = Float.compare(distParallelStart, rhs.distParallelStart);
            return rslt;

        }

        /**
         * Compares two integers.
         */
        private static int compareInts(int first, int second) {
            // Same result as Integer.compare.
            return first == second ? 0 : first < second ? -1 : 1;

        }

    }

    public void renderText(TextRenderInfo renderInfo) {
        LineSegment segment = renderInfo.getBaseline();

        if (renderInfo.getRise() != 0) {
            // remove the rise from the baseline - we do this because the text from a superscript or subscript render operation should be at the same
            // location as the rest of the text from the same line
            Matrix riseOffsetTransform = new Matrix(0, -renderInfo.getRise());
            segment = segment.transformBy(riseOffsetTransform);
        }

        float baseline = 0;
        float ascend = 0;
        float descent = 0;

        // Rotations 0 and 180 record y values and rotations 90 and 270 record x values, each taken
        // at the start of its line.
        if (0 == rotation) {

            baseline = segment.getStartPoint().get(Vector.I2);

            LineSegment ascentLine = renderInfo.getAscentLine();
            ascend = ascentLine.getStartPoint().get(Vector.I2);

            LineSegment descentLine = renderInfo.getDescentLine();
            descent = descentLine.getStartPoint().get(Vector.I2);

        } else if (90 == rotation || 270 == rotation) {
            baseline = segment.getStartPoint().get(Vector.I1);

            LineSegment ascentLine = renderInfo.getAscentLine();
            ascend = ascentLine.getStartPoint().get(Vector.I1);

            LineSegment descentLine = renderInfo.getDescentLine();
            descent = descentLine.getStartPoint().get(Vector.I1);

        } else if (180 == rotation) {
            baseline = segment.getStartPoint().get(Vector.I2);

            LineSegment ascentLine = renderInfo.getAscentLine();
            ascend = ascentLine.getStartPoint().get(Vector.I2);

            LineSegment descentLine = renderInfo.getDescentLine();
            descent = descentLine.getStartPoint().get(Vector.I2);
        }

        // Every rendered string becomes one chunk. locationalResult only ever grows, so one
        // instance serves a single page. The font size in user space is the line height over the
        // font's own ascent less descent at size 1.
        DocumentFont font = renderInfo.getFont();
        TextChunk location = new TextChunk(renderInfo.getText(),
                segment.getStartPoint(),
                segment.getEndPoint(),
                renderInfo.getSingleSpaceWidth(),
                baseline,
                ascend,// span top
                descent,
                font,
                (ascend - descent) / (font.getFontDescriptor(DocumentFont.ASCENT, 1) - font.getFontDescriptor(DocumentFont.DESCENT, 1))
                );
        locationalResult.add(location);

    }

    @Override
    public void renderImage(ImageRenderInfo renderInfo) {
        // do nothing
    }

}
