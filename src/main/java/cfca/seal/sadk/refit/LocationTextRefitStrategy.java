package cfca.seal.sadk.refit;

import cfca.com.itextpdf.text.pdf.DocumentFont;
import cfca.com.itextpdf.text.pdf.parser.ImageRenderInfo;
import cfca.com.itextpdf.text.pdf.parser.LineSegment;
import cfca.com.itextpdf.text.pdf.parser.Matrix;
import cfca.com.itextpdf.text.pdf.parser.TextRenderInfo;
import cfca.com.itextpdf.text.pdf.parser.Vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Collects every rendered text chunk of one page, then sorts them into reading order and searches
 * the joined text for refitWord.
 */
public class LocationTextRefitStrategy implements TextRefitStrategy
{
	private String refitWord; //要搜索的关键字

	private int rotation;
	
	private int page;     //当前页数(1-base)
	
	/**
	 * 构造方法
	 * @param refitWord 要搜索的关键字
	 * @param page 当前页数
	 * @param rotation 页面旋转角度
	 */
	public LocationTextRefitStrategy(String refitWord, int page, int rotation) {
		this.refitWord = refitWord;
		this.page = page;
		this.rotation = rotation;
	}

	/** 所有的TextChunk的集合*/
	private final List<TextChunk> locationalResult = new ArrayList<TextChunk>();

	/**
	 * 是否打印所有TextChunk信息
	 */
	static boolean DUMP_STATE = false;

	/**
	 * 打印所有的TextChunk信息
	 */
	private void dumpState() {
		for (Iterator<TextChunk> iterator = locationalResult.iterator(); iterator.hasNext();) {
			TextChunk location = iterator.next();

			location.printDiagnostics();
			System.out.println();
		}
	}

	public void beginTextBlock() {
	}
	
	public void renderText(TextRenderInfo renderInfo) {
		LineSegment segment = renderInfo.getBaseline();
		// Removing the rise keeps super- and subscript text on the same baseline, so sameLine can
		// join it with its neighbours.
		if (renderInfo.getRise() != 0) { // remove the rise from the baseline - we do this because the text from a super/subscript render operations should probably be considered as part of the baseline of the text the super/sub is relative to
			Matrix riseOffsetTransform = new Matrix(0, -renderInfo.getRise());
			segment = segment.transformBy(riseOffsetTransform);
		}
		float baselineCoord = 0;
		float ascendCoord = 0;
		float descendCoord = 0;
		// Rotations 0 and 180 record y values and rotations 90 and 270 record x values; any other
		// rotation leaves baseline, ascend and descend at 0.
		if (rotation==0 || rotation==180) {
			baselineCoord = segment.getStartPoint().get(1);
			LineSegment ascendLine = renderInfo.getAscentLine();
			ascendCoord = ascendLine.getStartPoint().get(1);
			LineSegment descendLine = renderInfo.getDescentLine();
			descendCoord = descendLine.getStartPoint().get(1);
		}else if (rotation==90 || rotation==270) {
			baselineCoord = segment.getStartPoint().get(0);
			LineSegment ascendLine = renderInfo.getAscentLine();
			ascendCoord = ascendLine.getStartPoint().get(0);
			LineSegment descendLine = renderInfo.getDescentLine();
			descendCoord = descendLine.getStartPoint().get(0);
		}

		// The fontSize argument gets the font size in user space: the line height over the font's
		// own ascent less descent at size 1, so getWidthPoint gives the glyph widths.
		DocumentFont font = renderInfo.getFont();
		TextChunk location = new TextChunk(renderInfo.getText(), segment.getStartPoint(), segment.getEndPoint(), 
				renderInfo.getSingleSpaceWidth(), baselineCoord, ascendCoord, descendCoord, font,
				(ascendCoord - descendCoord) / (font.getFontDescriptor(DocumentFont.ASCENT, 1) - font.getFontDescriptor(DocumentFont.DESCENT, 1)));

		locationalResult.add(location);
	}

	public void endTextBlock() {
	}

	public void renderImage(ImageRenderInfo renderInfo) {
	}

	@Override
	public RefitLocationInfo getResultantRefitWord() {
		return getResultantRefitWord(null);
	}

	private List<TextChunk> filterTextChunks(List<TextChunk> textChunks, TextChunkFilter filter) {
		if (filter == null) {
			return textChunks;
		}

		List<TextChunk> filtered = new ArrayList<TextChunk>();
		for (TextChunk textChunk : textChunks) {
			if (filter.accept(textChunk)) {
				filtered.add(textChunk);
			}
		}
		return filtered;
	}

	protected boolean isChunkAtWordBoundary(TextChunk chunk, TextChunk previousChunk) {
		float dist = chunk.distanceFromEndOf(previousChunk);

		// A gap wider than half a space, or an overlap larger than a whole space, counts as a word
		// break. With a space width of 4, gaps above 2 or below -4 add a space.
		if (dist < -chunk.getCharSpaceWidth() || dist > chunk.getCharSpaceWidth() / 2.0f)
			return true;

		return false;
	}

	private boolean startsWithSpace(String str) {
		if (str.length() == 0)
			return false;
		return str.charAt(0) == ' ';
	}

	private boolean endsWithSpace(String str) {
		if (str.length() == 0)
			return false;
		return str.charAt(str.length() - 1) == ' ';
	}
	
	/**
	 * 重要方法 搜索所有的关键字(String类型)，对其进行排序，返回关键字的坐标点
	 * @param chunkFilter TextChunk过滤器，为null时不过滤
	 * @return 关键字的位置信息
	 */
	public RefitLocationInfo getResultantRefitWord(TextChunkFilter chunkFilter) { 
		if(DUMP_STATE)
			dumpState();

		List<TextChunk> filteredTextChunks = filterTextChunks(locationalResult, chunkFilter);
		// Sorting groups chunks by orientation, then by perpendicular line distance, then by start
		// along the line, so appended text follows reading order.
		Collections.sort(filteredTextChunks);

		StringBuilder forwardStringBuilder = new StringBuilder();
		StringBuilder backwardStringBuilder = new StringBuilder();
		TextChunk lastChunk = null;
		RefitLocationInfo locInfo = new RefitLocationInfo();
		int index = -1;
		ArrayList<TextChunk> forwardChunkList = new ArrayList<TextChunk>();
		ArrayList<TextChunk> backwardChunkList = new ArrayList<TextChunk>();
		for(final TextChunk chunk : filteredTextChunks)
		{
			// A keyword contained in a single chunk resets the buffers at once, so later text is
			// searched from scratch.
			if (lastChunk == null) 
			{
				forwardChunkList.add(chunk);
				forwardStringBuilder.append(chunk.text);
				index = forwardStringBuilder.indexOf(refitWord);
				if (index > -1)
				{
					prepareRefitWordLocInfo(locInfo, forwardChunkList,forwardStringBuilder.toString());
					forwardChunkList.clear();
					forwardStringBuilder.setLength(0);
				}
			} 
			//chunk是当前TextChunk对象，lastChunk是前一个TextChunk对象
			else if (chunk.sameLine(lastChunk))//重要区域 确保关键字的起点和终点在同一行
			{
				forwardChunkList.add(chunk);
				// we only insert a blank space if the trailing character of the previous string wasn't a space, and the leading character of the current string isn't a space
				if (isChunkAtWordBoundary(chunk, lastChunk) && !startsWithSpace(chunk.text) && !endsWithSpace(lastChunk.text)) {
					forwardStringBuilder.append(' ');
				}
				forwardStringBuilder.append(chunk.text);
				index = forwardStringBuilder.indexOf(refitWord);
				// After a forward hit, chunks are walked back from the newest one until the
				// keyword appears again, giving the shortest tail of chunks that still holds it.
				if (index > -1)
				{
					int fsize = forwardChunkList.size();
					TextChunk lastBackwardChunk = null;
					TextChunk backwardChunk = null;
					for(int i = fsize - 1;i >= 0;--i)
					{
						backwardChunk = forwardChunkList.get(i);
						String backwardString = backwardChunk.text;
						if(lastBackwardChunk == null)
						{
							backwardChunkList.add(0,backwardChunk);
							backwardStringBuilder.insert(0,backwardString);
							index = backwardStringBuilder.indexOf(refitWord);
							if (index > -1)
							{
								prepareRefitWordLocInfo(locInfo, backwardChunkList,backwardStringBuilder.toString());
								backwardChunkList.clear();
								backwardStringBuilder.setLength(0);
								forwardChunkList.clear();
								forwardStringBuilder.setLength(0);
								break;
							}
							
						}else{
							if(isChunkAtWordBoundary(lastBackwardChunk,backwardChunk) && !startsWithSpace(lastBackwardChunk.text) && ! endsWithSpace(backwardChunk.text))
							{
								//插入空格
								backwardStringBuilder.insert(0,' ');
							}
							backwardChunkList.add(0,backwardChunk);
							backwardString = backwardChunk.text;
							backwardStringBuilder.insert(0,backwardString);
							index = backwardStringBuilder.indexOf(refitWord);
							if (index > -1)
							{
								prepareRefitWordLocInfo(locInfo, backwardChunkList,backwardStringBuilder.toString());
								forwardChunkList.clear();
								forwardStringBuilder.setLength(0);
								backwardChunkList.clear();
								backwardStringBuilder.setLength(0);
								break;
							}
						}
						lastBackwardChunk = backwardChunk;
					}
				}
				
			}
			else // 不相同行的话，重新添加关键字
			{
				// On a new line, an unmatched buffer is dropped; when index was still above -1 the
				// old line's text stays in front of the new chunk.
				if(index <= -1)//直接清除
				{
					forwardChunkList.clear();
					forwardStringBuilder.setLength(0);
				}
				forwardChunkList.add(chunk);
				forwardStringBuilder.append(chunk.text);
				index = forwardStringBuilder.indexOf(refitWord);
				if (index > -1)
				{
					prepareRefitWordLocInfo(locInfo, forwardChunkList,forwardStringBuilder.toString());
					forwardChunkList.clear();
					forwardStringBuilder.setLength(0);
				}
			}
			
			lastChunk = chunk;
		}
		
		return locInfo;
	}

	private void prepareRefitWordLocInfo(RefitLocationInfo locInfo, ArrayList<TextChunk> textChunkList,String containingText) {
		// Offsets come from the text joined from the chunks of the list.
		int[] indexes = prepareRefitWordIndexes(containingText);
		
		float[] positions = prepareRefitWordPositions(textChunkList,indexes);
		
		RefitLocationInfo tmpLocInfo = prepareRefitWordLocation(textChunkList,positions);
		
		locInfo.addRefitLocationInfo(tmpLocInfo);
	}

	/**
	 * 根据位置点集合生成关键字在该页的矩形区域
	 */
	private RefitLocationInfo prepareRefitWordLocation(ArrayList<TextChunk> textChunkList,
			float[] positions) {
		RefitLocationInfo refitLocInfo = new RefitLocationInfo();
		int len = positions.length;
		// positions holds start/end pairs followed by baseline, ascend and descent, so n = (len -
		// 3) / 2. With 7 entries there are 2 rectangles.
		int n = (len - 3) / 2;
		// 赋值关键字在该页的baseline,ascend和descent值
		float baseline = positions[len - 3];
		float ascend = positions[len - 2];
		float descent = positions[len - 1];

		float height = ascend - descent;
		for (int i = 0; i < n; i++) {
			float startPos = positions[2 * i];
			float endPos = positions[2 * i + 1];

			float x = startPos;
			float y = descent;
			float width = endPos - startPos;
			RefitLocationInfo.RefitFloat refitFloat = new RefitLocationInfo.RefitFloat(x, y, width, height,baseline,ascend,descent);

			// Every rectangle uses descent as its y and ascend minus descent as its height, all
			// taken from the first chunk of the list.
			refitLocInfo.add(page, refitFloat);
		}
		return refitLocInfo;
		
	}

	/**
	 * 准备关键字keyword在该页的所有起始index
	 */
	private int[] prepareRefitWordIndexes(String containingText) {
		Queue<Integer> queue = new LinkedBlockingQueue<Integer>();
		int beginIndex = 0;
		int tmpIndex = -1;

		do {
			tmpIndex = containingText.indexOf(refitWord, beginIndex);
			if (tmpIndex > -1) // 若存在，则保存关键字在该页出现的index值，并重新定义beginIndex便于下次查找
			{
				// tmpIndex is saved, then incremented, so the next search begins one character
				// past the previous hit's start.
				queue.add(tmpIndex++);
				beginIndex = tmpIndex;
			}
		} while (tmpIndex > -1); // start.indexOf(value, position)，若不存在指定值value则返回-1

		int indexSize = queue.size();
		int[] refittingWordIndexes = new int[indexSize]; // 关键字的所有起始索引
		
		Integer tmpKeywordIndex = null;
		int i = 0;
		while((tmpKeywordIndex = queue.poll()) != null)
		{
			refittingWordIndexes[i++] = tmpKeywordIndex;
		}
		return refittingWordIndexes;
	}
	
	/**
	 * 准备关键字keyword在该页的水平方向上的所有位置点集合，包括关键字文本分别在pdf中对应的baseline、上升线ascend以及下降线descent
	 */
	private float[] prepareRefitWordPositions(ArrayList<TextChunk> chunkList,int []indices)
	{
		int indiceslen = indices.length;
		// Two slots per occurrence plus three trailing slots for baseline, ascend and descent.
		// Three occurrences give 9 floats.
		int positionslen = indiceslen * 2 + 3;
		float[] positions = new float[positionslen];
		int size = chunkList.size();
		int refitWordLen = refitWord.length();
		// Text runs towards smaller coordinates on pages turned 180 and 270, so widths count back.
		int direction = (rotation == 180 || rotation == 270) ? -1 : 1;
		
		if(size != 1)
		{
			//当前页第一个textChunk
			TextChunk firstChunk = chunkList.get(0);
			Vector startLocation = firstChunk.getStartLocation();
			String firstText = firstChunk.text;
			DocumentFont documentFont = firstChunk.getDocumentFont();
			float fontSize = firstChunk.getFontSize();
			
			float startXY;
			if (rotation == 0 || rotation == 180) {
				startXY = startLocation.get(Vector.I1);
			} else {
				startXY = startLocation.get(Vector.I2);
			}
			//找到第一个关键字在当前页的索引
			int index = indices[0];
			float startPosition = startXY;
			float endPosition = 0f;
			for(int i = 0;i < index;++i)
			{
				startPosition += direction * documentFont.getWidthPoint(firstText.charAt(i),fontSize);
			}
			positions[0] = startPosition;
			
			//找到最后一个关键字在当前页的位置
			TextChunk lastChunk = chunkList.get(size-1);
			String lastText = lastChunk.text;
			
			startLocation = lastChunk.getStartLocation();
			documentFont = lastChunk.getDocumentFont();
			fontSize = lastChunk.getFontSize();
			if (rotation == 0 || rotation == 180) {
				startXY = startLocation.get(Vector.I1);
			} else {
				startXY = startLocation.get(Vector.I2);
			}
			
			int step = 0;
			while(true)
			{
				// Keyword suffixes of growing length are compared with prefixes of the last
				// chunk's text; the first match gives the keyword's end inside that chunk. No
				// length check stops the loop, so substring fails when nothing matches.
				String tmpRefittingWord = refitWord.substring(refitWordLen - step -1);
				String tmpLastText = lastText.substring(0,step + 1);
				
				if(tmpRefittingWord.equals(tmpLastText))
				{
					++step;
					int tmpIndex = step;
					endPosition = startXY;
					for(int i=0;i < tmpIndex;++i)
					{
						endPosition += direction * documentFont.getWidthPoint(lastText.charAt(i),fontSize);
					}
					positions[1] = endPosition;
					break;
				}
				
				++step;
			}
		}
		else
		{
			//当前页第一个textChunk
			TextChunk textChunk = chunkList.get(0);
			DocumentFont documentFont = textChunk.getDocumentFont();
			float fontSize = textChunk.getFontSize();
			String text = textChunk.text;

			//找到所有关键字在当前页的位置集合{k1Left,k1Right,k2Left,k2Right,k3Left,k3Right...}
			Vector startLocation = textChunk.getStartLocation();
			float startXY;
			if (rotation == 0 || rotation == 180) {
				startXY = startLocation.get(Vector.I1);
			} else {
				startXY = startLocation.get(Vector.I2);
			}
			
			float startPosition = startXY;
			float endPosition = 0;
			
			int lastIndex = 0;
			// Widths add up glyph by glyph from the chunk start. For a keyword at index 2 of a
			// chunk at x=100 with 10-pt glyphs, the hit spans 120 to 120 plus the keyword's width.
			for(int i = 0;i < indiceslen;++i)
			{
				int curIndex = indices[i];
				
				for(int j = lastIndex;j < curIndex;++j)
				{
					startPosition += direction * documentFont.getWidthPoint(text.charAt(j),fontSize);
				}
				positions[2 * i] = startPosition;
				
				endPosition = startPosition;
				
				int endIndex = refitWordLen + curIndex;
				for(int j = curIndex;j < endIndex;++j)
				{
					endPosition += direction * documentFont.getWidthPoint(text.charAt(j), fontSize);
				}
				positions[2 * i + 1] = endPosition;
				
				// With one occurrence lastIndex stays 0, which is harmless because the loop ends
				// after it. Otherwise measuring goes on from this occurrence's start, so an
				// overlapping occurrence is measured too.
				if(indiceslen > 1)
				{
					lastIndex = curIndex;
					startPosition = positions[2 * i];
				}
			}
		}	
		
		//得到关键字在该页的ascend和descent值，并直接赋值
		float ascend = chunkList.get(0).ascend;
		float descent = chunkList.get(0).descent;
		
		positions[positionslen - 3] = chunkList.get(0).baseline;
		positions[positionslen - 2] = ascend;
		positions[positionslen - 1] = descent;
		return positions;
	}
	
	

	public interface TextChunkFilter
	{

		/**
		 * Determines whether the provided chunk should be considered
		 * @param chunk the chunk to consider
		 * @return true if this chunk should be considered as a candidate hit or not
		 */
		public boolean accept(TextChunk chunk);
	}



	/**
	 * Represents a chunk of text, it's orientation, and location relative to the orientation vector
	 */
	public static class TextChunk implements Comparable<TextChunk>
	{
		private final String text;
		private final Vector startLocation;
		private final Vector endLocation;
		private final Vector orientationVector;
		private final int orientationMagnitude;
		private final int distPerpendicular;
		private final float distParallelStart;
		private final float distParallelEnd;
		private final float charSpaceWidth;

		//关键字所在的文本块的turning point
		private float ascend;
		private float descent;
		private float baseline;

		private DocumentFont documentFont;
		private float fontSize;
		public DocumentFont getDocumentFont() {
			return documentFont;
		}
		public float getFontSize() {
			return fontSize;
		}

		/**
		 * Construct a new TextChunk
		 * @param chunkText the string to associate with this chunk
		 * @param startLocation the start location for the text
		 * @param endLocation the end location for the text
		 * @param charSpaceWidth the width of a single space character in the font for the chunk
		 */
		public TextChunk(String chunkText, Vector startLocation, Vector endLocation, float charSpaceWidth) {
			this.text = chunkText;
			this.startLocation = startLocation;
			this.endLocation = endLocation;
			this.charSpaceWidth = charSpaceWidth;

			Vector oVector = endLocation.subtract(startLocation);
			if (oVector.length() == 0){
				oVector = new Vector(1,0,0);
			}
			orientationVector = oVector.normalize();
			// atan2 of the unit direction, scaled by 1000 and truncated, so chunks whose angles
			// differ by under a thousandth of a radian compare equal.
			orientationMagnitude = (int)(Math.atan2(orientationVector.get(Vector.I2), orientationVector.get(Vector.I1))*1000);

			// perpendicular distance of the start point from the line through the origin along the orientation vector
			Vector origin = new Vector(0,0,1);
			// Truncation to int puts chunks whose perpendicular distances differ only by fractions
			// into the same line.
			distPerpendicular = (int)(startLocation.subtract(origin)).cross(orientationVector).get(Vector.I3);

			distParallelStart = orientationVector.dot(startLocation);
			distParallelEnd = orientationVector.dot(endLocation);
		}

		public TextChunk(String chunkText, Vector startLocation,
				Vector endLocation, float charSpaceWidth, float baseline, float ascend,float descent,DocumentFont documentFont,float fontSize) {
			this(chunkText, startLocation, endLocation, charSpaceWidth);
			this.baseline = baseline;
			this.ascend = ascend;
			this.descent = descent;
			this.documentFont = documentFont;
			// Stored as an absolute value so that flipped text matrices still give positive glyph
			// widths.
			this.fontSize = Math.abs(fontSize);
		}

		/**
		 * @return the start location of the text
		 */
		public Vector getStartLocation(){
			return startLocation;
		}

		/**
		 * @return the end location of the text
		 */
		public Vector getEndLocation(){
			return endLocation;
		}

		/**
		 * @return the text captured by this chunk
		 */
		public String getText(){
			return text;
		}

		/**
		 * @return the width of a single space character as rendered by this chunk
		 */
		public float getCharSpaceWidth() {
			return charSpaceWidth;
		}

		/**
		 * Dumps state information about the chunk
		 */
		private void printDiagnostics(){
			System.out.println("Text (@" + startLocation + " -> " + endLocation + "): " + text);
			System.out.println("orientationMagnitude: " + orientationMagnitude);
			System.out.println("distPerpendicular: " + distPerpendicular);
			System.out.println("distParallel: " + distParallelStart);
		}

		/**
		 * Computes whether the chunk is on the same line as the provided chunk.
		 * @param as the TextChunk to check
		 * @return true is the two chunks represent text that should be on the same line (as defined by this chunks orientation vector)
		 */
		public boolean sameLine(TextChunk as) {
			if (orientationMagnitude != as.orientationMagnitude) return false;
			if (distPerpendicular != as.distPerpendicular) return false;
			return true;
		}

		/**
		 * Computes the distance between the end of 'other' and the beginning of this chunk
		 * in the direction of this chunk's orientation vector.  Note that it's a bad idea
		 * to call this for chunks that aren't on the same line and orientation; this is not checked.
		 * @param other the preceding chunk
		 * @return the distance between the end of 'other' and the beginning of this chunk
		 */
		public float distanceFromEndOf(TextChunk other){
			float distance = distParallelStart - other.distParallelEnd;
			return distance;
		}

		public int compareTo(TextChunk rhs) {
			if (this == rhs) return 0;

			int rslt;
			rslt = compareInts(orientationMagnitude, rhs.orientationMagnitude);
			if (rslt != 0) return rslt;

			rslt = compareInts(distPerpendicular, rhs.distPerpendicular);
			if (rslt != 0) return rslt;

			return Float.compare(distParallelStart, rhs.distParallelStart);
		}

		/**
		 * Compares two ints
		 *
		 * @return -1, 0, or 1 int1 is less, equal, or greater to int2
		 */
		private static int compareInts(int int1, int int2) {
			return int1 == int2 ? 0 : int1 < int2 ? -1 : 1;
		}


	}
}
