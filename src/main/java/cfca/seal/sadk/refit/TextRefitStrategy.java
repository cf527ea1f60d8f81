package cfca.seal.sadk.refit;

import cfca.com.itextpdf.text.pdf.parser.RenderListener;

/**
 * 定位策略的实现。
 */
public interface TextRefitStrategy extends RenderListener {

	/**
	 * 得到实际定位信息。
	 * 
	 * @return RefitLocationInfo
	 */
	public RefitLocationInfo getResultantRefitWord();
}
