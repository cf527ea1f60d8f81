/*
 * Collects the SignatureLandscape entries found for one keyword, in the order first added. Entries
 * arrive one at a time or by merging another LocationInfo. Both paths skip any entry that equals
 * one already held, so getCntSeal counts distinct entries and toString prints one line for each.
 */
package cfca.seal.sadk;

import java.util.ArrayList;

/**
 * 关键字信息
 */
public class LocationInfo {

    /**
     * 获取关键字出现的坐标集合
     */
    public ArrayList<SignatureLandscape> getLocSignatureLandscapeInfoList() {
        return locSignatureLandscapeInfoList;
    }


    /**
     * Created in both constructors and never reassigned, so the getter never returns null and
     * callers share this same list.
     */
    private ArrayList<SignatureLandscape> locSignatureLandscapeInfoList;

    /**
     * Keeps its initial value under the no-argument constructor until addSignature(LocationInfo)
     * copies another keyword in.
     */
    private String keyword = "";

    public LocationInfo(String keyword) {
        locSignatureLandscapeInfoList = new ArrayList<SignatureLandscape>();
        this.keyword = keyword;
    }

    public LocationInfo() {
        locSignatureLandscapeInfoList = new ArrayList<SignatureLandscape>();
    }

    /**
     * Linear scan that judges duplicates by SignatureLandscape's own equals, so each add costs
     * time in proportion to the list size.
     */
    public void addSignature(SignatureLandscape signatureLandscape) {
        boolean isElementIncluded = false;
        int size = locSignatureLandscapeInfoList.size();
        for (int i = 0; i < size; i++) {
            SignatureLandscape tmpSignatureLandscape = locSignatureLandscapeInfoList.get(i);
            if (signatureLandscape.equals(tmpSignatureLandscape)) {
                isElementIncluded = true;
                break;
            }
        }

        if (!isElementIncluded)
            locSignatureLandscapeInfoList.add(signatureLandscape);
    }

    /**
     * Replaces this keyword with locInfo's, then appends each of its entries not already present.
     * size is re-read for every incoming entry, so duplicates inside locInfo are dropped too:
     * merging [A, B, A] into [B] gives [B, A].
     */
    public void addSignature(LocationInfo locInfo) {
        keyword = locInfo.getKeyword();
        int locInfoSize = locInfo.getLocSignatureLandscapeInfoList().size();
        for (int i = 0; i < locInfoSize; i++) {

            SignatureLandscape tmpSignatureLandscape = locInfo.getLocSignatureLandscapeInfoList().get(i);

            boolean isElementIncluded = false;
            int size = locSignatureLandscapeInfoList.size();
            for (int j = 0; j < size; j++) {
                SignatureLandscape thisSignatureLandscape = locSignatureLandscapeInfoList.get(j);
                if (tmpSignatureLandscape.equals(thisSignatureLandscape)) {
                    isElementIncluded = true;
                    break;
                }
            }
            if (!isElementIncluded)
                locSignatureLandscapeInfoList.add(tmpSignatureLandscape);
        }
    }

    /**
     * 获取关键字在pdf中出现的个数
     */
    public int getCntSeal() {
        return locSignatureLandscapeInfoList.size();
    }


    /**
     * 获取关键字
     */
    public String getKeyword() {
        return keyword;
    }

    /**
     * 重写toString函数
     */
    @Override
    public String toString() {
        StringBuffer resultSB = new StringBuffer();

        int cntSeal = getCntSeal();
        for (int i = 0; i < cntSeal; i++) {
            SignatureLandscape signatureLandscape = locSignatureLandscapeInfoList.get(i);
            // Each line ends with \r\n, and No is the entry's zero-based list index. An empty list
            // yields an empty string.
            resultSB.append("Keyword: " + keyword + " , " + "page: " + signatureLandscape.page.intValue() + " , " + "No: " + i + " , " + "rect: " + signatureLandscape.rectDocument.toString() + "\r\n");
        }
        return resultSB.toString();
    }
}
