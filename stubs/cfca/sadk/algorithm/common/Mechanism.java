// Stand-in for the vendor toolkit class cfca.sadk.algorithm.common.Mechanism,
// written for this project.
package cfca.sadk.algorithm.common;

/**
 * Names an algorithm, e.g. "SHA-1", "sha256WithRSAEncryption" or "sm3WithSM2Encryption".
 */
public class Mechanism {

    private final String mechanismType;

    /**
     * @param mechanismType the algorithm name
     */
    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    /**
     * Used by the other stand-in classes to read the name back.
     *
     * @return the algorithm name given to the constructor
     */
    public String getMechanismType() {
        return mechanismType;
    }
}
