/*
 * Collects located text boxes by page number; each page holds a list of RefitFloat boxes that also
 * carry baseline, ascend and descent values. The add methods, and addRefitLocationInfo built on
 * them, append boxes to a page's list and skip any box equal to one already there.
 * getRefitLocationMap hands the live map to callers such as PdfTextRefit.
 */
package cfca.seal.sadk.refit;

import cfca.com.itextpdf.awt.geom.Rectangle2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * 重排位置列表，一个位置列表支包含一个，或者同一个位置多个characters，或者同一个页面上有多个位置。
 */
public class RefitLocationInfo extends Rectangle2D.Float {

	/**
	 * HashMap中pages作为key,ArrayList中的RefitFloat作为值
	 */
	private HashMap<Integer, ArrayList<RefitFloat>> refitLocMap = new HashMap<Integer, ArrayList<RefitFloat>>();

	/**
	 * 往map里面添加对象
	 * 
	 * @param page
	 *            页码
	 * @param rectange
	 *            refitLocation
	 */
	public void add(Integer page, RefitFloat rectange) {
		// A page key is created together with its first box, so these methods never map a page to
		// an empty list.
		boolean containsPage = refitLocMap.containsKey(page);
		// 1.不存在该页码的索引 ，直接添加
		if (!containsPage) {
			ArrayList<RefitFloat> rectanges = new ArrayList<RefitFloat>();
			rectanges.add(rectange);
			refitLocMap.put(page, rectanges);
		} else {
			// 2.存在该页码的索引
			ArrayList<RefitFloat> rectanges = refitLocMap.get(page);
			// 2.1.不存在该索引的对象，那么就添加进去
			boolean containsRectange = rectanges.contains(rectange);
			// contains uses the equals inherited from Rectangle2D, because RefitFloat defines
			// none; boxes with the same rectangle count as duplicates even if their baseline,
			// ascend or descent differ.
			if (!containsRectange) {
				refitLocMap.get(page).add(rectange);
			}
		}
	}

	/**
	 * 往map里面添加一列对象
	 * 
	 * @param page
	 *            页码
	 * @param rectanges
	 *            ArrayList
	 */
	public void add(Integer page, ArrayList<RefitFloat> rectanges) {
		// Boxes are added one by one so each passes the duplicate check; an empty list adds no
		// page key.
		int size = rectanges.size();
		for (int i = 0; i < size; i++) {
			RefitFloat tmpRectange = rectanges.get(i);
			add(page, tmpRectange);
		}
	}

	/**
	 * 得到重排的位置信息
	 * 
	 * @return HashMap
	 */
	public HashMap<Integer, ArrayList<RefitFloat>> getRefitLocationMap() {
		// Returns the map itself, not a copy, so changes made by callers show up in this object.
		return refitLocMap;
	}

	/**
	 * 添加新的重排工具类到该重排工具类中
	 * 
	 * @param refitLocationInfo
	 *            重排工具类
	 */
	public void addRefitLocationInfo(RefitLocationInfo refitLocationInfo) {
		HashMap<Integer, ArrayList<RefitFloat>> tmpRefitLocInfo = refitLocationInfo.getRefitLocationMap();
		// 1.取得map里的key
		Integer[] pages = tmpRefitLocInfo.keySet().toArray(new Integer[] {});
		int len = pages.length;
		// Pages are merged in the source map's key order, and the boxes keep their list order.
		for (int i = 0; i < len; i++) {
			ArrayList<RefitFloat> tmpTextRectanges = tmpRefitLocInfo.get(pages[i]);
			add(pages[i], tmpTextRectanges);
		}

	}



	/**
	 * toString
	 * 
	 * @return String
	 */
	public String toString() {
		// Builds one line per page as "page:N," followed by each box's own toString, with pages in
		// HashMap key order.
		StringBuilder strBuilder = new StringBuilder();
		Set<Integer> sets = this.refitLocMap.keySet();
		Integer[] pages = sets.toArray(new Integer[] {});
		int pageslen = pages.length;
		for (int i = 0; i < pageslen; i++) {
			ArrayList<RefitFloat> rectanges = this.refitLocMap.get(pages[i]);
			strBuilder.append("page:" + pages[i] + ",");
			int size = rectanges.size();
			for (int j = 0; j < size; j++) {
				strBuilder.append(rectanges.get(j));
			}
			strBuilder.append("\n");
		}
		return strBuilder.toString();
	}
	
	/**
	 *继承于Rectangle2D.Float 的重排位置信息工具类
	 *
	 */
	static class RefitFloat extends Rectangle2D.Float {
			     
	     /**
	     * 升部
	     */
	     float ascend;
	      
	      /**
	     * 基线
	     */
	     float baseline;
	      
	      /**
	     * 降部
	     */
	     float descent;

		  /**
	     *设置原点(x,y)与矩形的宽(w)和高(h)
	     * 
	     * @param x
	     *            原点的x坐标
	     * @param y
	     *            原点的y坐标
	     * @param width
	     *            矩形宽度
	     * @param height
	     *            矩形高度
	     */
	    public RefitFloat(float x, float y, float width, float height, float baseline, float ascend, float descent) {
			// The parameters come as baseline, ascend, descent, an order that differs from the
			// field declarations, so callers must pass them in that order.
			super(x, y, width, height);
			this.baseline = baseline;
			this.ascend = ascend;
			this.descent = descent;
		}

	}
}
