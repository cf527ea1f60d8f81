/*
 * Declares one shared integer constant marking the first signature version, set to zero.
 */
package cfca.seal.sadk.custom.commbank.version1;

public interface Constants {

    /**
     * 签名版本V1
     */
    int SIGNATURE_COMMBANK_VERSION1 = 0;
}
