package cfca.seal.sadk.keyword;

/**
 * Offset Keyword Style
 */
public interface OffsetKeywordStyle {

	/**
	 * Signature position is located in the horizontal of the keyword
	 */
	int HORIZONTAL = 1 << 0;

	/**
	 * Signature position is located in the vertical of the keyword
	 */
	int VERTICAL = 1 << 1;

	/**
	 * Signature placed the top of the keyword
	 */
	int ALIGNMENT_TOP = 1 << 2;

	/**
	 * Signature placed the bottom of the keyword
	 */
	int ALIGNMENT_BOTTOM = 1 << 3;

	/**
	 * Signature placed the left of the keyword
	 */
	int ALIGNMENT_LEFT = 1 << 4;

	/**
	 * Signature placed the right of the keyword
	 */
	int ALIGNMENT_RIGHT = 1 << 5;

	/**
	 * Signature Alignment of the center
	 */
	int ALIGNMENT_CENTER = 1 << 6;

	/**
	 * Whether to ignore images
	 */
	int IGNORE_IMAGE = 1 << 7;

	/**
	 * Whether to ignore the text
	 */
	int IGNORE_TEXT = 1 << 8;

	/**
	 * Every constant is a distinct bit so styles can be OR-ed together; for example, HORIZONTAL |
	 * ALIGNMENT_TOP is 5.
	 */
	int INSIDE = 1 << 9;

	int OUTSIDE = 1 << 10;
}
