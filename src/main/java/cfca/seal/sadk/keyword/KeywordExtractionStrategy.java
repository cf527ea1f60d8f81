/*
 * Extends the parser's render listener so an implementation can report one keyword location.
 */
package cfca.seal.sadk.keyword;

import cfca.com.itextpdf.text.pdf.parser.RenderListener;
import cfca.seal.sadk.LocationInfo;

public  interface KeywordExtractionStrategy extends RenderListener {
	public LocationInfo getResultantKeyword();
}
