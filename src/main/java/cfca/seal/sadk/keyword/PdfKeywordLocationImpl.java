/*
 * Locates a keyword in a PDF: for each searched page it takes the LocationInfo returned by
 * PdfKeywordExtractor.getKeywordFromPage and merges it into one shared LocationInfo through
 * addSignature. The search runs inside the constructor, over every page or over one given page, so
 * getKeywordLocation only hands back the already merged result.
 */
package cfca.seal.sadk.keyword;

import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.seal.sadk.LocationInfo;

import java.io.IOException;

public class PdfKeywordLocationImpl {
	private PdfReader pdfReader;
	private LocationInfo keywordLocationInfo = new LocationInfo();

	public PdfKeywordLocationImpl(PdfReader pdfReader, String keyword)
			throws IOException {
		this.pdfReader = pdfReader;
		keywordLocate(keyword);
	}

	public PdfKeywordLocationImpl(PdfReader pdfReader, String keyword, int pageNo)
			throws IOException {
		this.pdfReader = pdfReader;
		// pageNo is 1-based, the same numbering the all-pages loop uses.
		keywordLocate(keyword, pageNo);
	}

	// 构造方法：确定了pdf原文，且在原文中搜索全部page中存在的keyword
	public PdfKeywordLocationImpl(byte[] data, String keyword) throws IOException {
		// Parsing the bytes here means unreadable PDF data fails in the constructor with
		// IOException.
		this.pdfReader = new PdfReader(data);
		keywordLocate(keyword);
	}

	// 内部方法：搜索全部page中存在的keyword
	private void keywordLocate(String keyword) throws IOException {
		int numOfPages = pdfReader.getNumberOfPages();// 原pdf总页数
		for (int i = 1; i <= numOfPages; i++) // page的index从1开始，到numOfPages为止
		{
			LocationInfo locInfo = PdfKeywordExtractor.getKeywordFromPage(
					pdfReader, i, keyword);
			keywordLocationInfo.addSignature(locInfo);
		}
	}

	// 内部方法：只搜索指定page中存在的keyword
	private void keywordLocate(String keyword, int pageNo) throws IOException {
		LocationInfo locInfo = PdfKeywordExtractor.getKeywordFromPage(
				pdfReader, pageNo, keyword);
		keywordLocationInfo.addSignature(locInfo);
	}

	public LocationInfo getKeywordLocation() {
		return keywordLocationInfo;
	}
}
