// Stand-in for the vendor toolkit class cfca.sadk.util.Base64,
// written for this project with BouncyCastle.
package cfca.sadk.util;

/**
 * Base64 encoding and decoding (standard alphabet, with padding, no line breaks on output;
 * whitespace is ignored on input).
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @param data bytes to encode
     * @return the Base64 text as ASCII bytes
     */
    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    /**
     * @param base64 Base64 text as ASCII bytes
     * @return the decoded bytes
     */
    public static byte[] decode(byte[] base64) {
        return org.bouncycastle.util.encoders.Base64.decode(base64);
    }

    /**
     * @param base64 Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode(String base64) {
        return org.bouncycastle.util.encoders.Base64.decode(base64);
    }
}
