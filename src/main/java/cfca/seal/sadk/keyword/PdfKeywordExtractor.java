/*
 * Finds a keyword on one PDF page: the page's content is parsed through a strategy that collects
 * rendered text, and that strategy then reports where the keyword lies.
 */
package cfca.seal.sadk.keyword;

import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import cfca.seal.sadk.LocationInfo;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pdf关键词提取器
 */
public final class PdfKeywordExtractor {

    private static final Logger logger = LoggerFactory.getLogger(PdfKeywordExtractor.class);

    private PdfKeywordExtractor() {
    }

    public static LocationInfo getKeywordFromPage(final PdfReader reader, final int pageNumber,
            final KeywordExtractionStrategy strategy) throws IOException {
        logger.debug("pageNumber:" + pageNumber);

        PdfReaderContentParser parser = new PdfReaderContentParser(reader);
        // processContent hands back the same strategy after feeding it the page's text, so the
        // search sees that page's chunks.
        return parser.processContent(pageNumber, strategy).getResultantKeyword();
    }

    public static LocationInfo getKeywordFromPage(final PdfReader reader, final int pageNumber, final String keyword)
            throws IOException {
        // A new strategy per call keeps other pages' text out of the search, and the page rotation
        // picks the axis that positions are measured along.
        return getKeywordFromPage(reader, pageNumber,
                new LocationKeywordExtractionStrategy(keyword, pageNumber, reader.getPageRotation(pageNumber)));

    }

}
