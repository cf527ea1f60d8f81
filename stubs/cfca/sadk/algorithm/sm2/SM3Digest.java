// Stand-in for the vendor toolkit class cfca.sadk.algorithm.sm2.SM3Digest,
// written for this project with BouncyCastle.
package cfca.sadk.algorithm.sm2;

/**
 * The SM3 hash (32-byte output); BouncyCastle's implementation under the toolkit's name.
 * Callers use {@code update(byte[], int, int)} and {@code doFinal(byte[], int)}.
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

    /**
     * Creates a fresh SM3 digest.
     */
    public SM3Digest() {
        super();
    }
}
