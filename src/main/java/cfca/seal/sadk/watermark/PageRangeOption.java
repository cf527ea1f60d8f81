/*
 * Holds a fixed page selection made of a start page, an end page and a code that picks all, odd or
 * even pages between them. The code uses the SubPageRangeOption constants, and build is the only
 * way to create one.
 */
package cfca.seal.sadk.watermark;

public class PageRangeOption {

    /**
     * 起始页
     */
    private int fromPage;
    /**
     * 截止页
     */
    private int toPage;
    /**
     * 起止页范围内的子页选项
     */
    private int subPageRangeOption;

    private PageRangeOption(int fromPage, int toPage, int subPageRangeOption) {
        this.fromPage = fromPage;
        this.toPage = toPage;
        this.subPageRangeOption = subPageRangeOption;
    }

    /**
     * Nothing is checked here. A fromPage above toPage, negative pages, or a sub-page code other
     * than 0, 1 or 2 are all stored as given.
     */
    public static PageRangeOption build(int fromPage, int toPage, int subPageRangeOption) {
        return new PageRangeOption(fromPage, toPage, subPageRangeOption);
    }

    public int getFromPage() {
        return fromPage;
    }

    public int getToPage() {
        return toPage;
    }

    public int getSubPageRangeOption() {
        return subPageRangeOption;
    }

    /**
     * 起止页范围内的子页选项
     */
    public interface SubPageRangeOption {
        /**
         * 所有页
         */
        int ALL = 0;
        /**
         * 奇数页
         */
        int ODD = 1;
        /**
         * 偶数页
         */
        int EVEN = 2;
    }

}
