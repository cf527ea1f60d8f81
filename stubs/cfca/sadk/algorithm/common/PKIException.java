// Stand-in for the vendor toolkit class cfca.sadk.algorithm.common.PKIException,
// written for this project.
package cfca.sadk.algorithm.common;

/**
 * Checked exception raised by the toolkit stand-in for key, certificate and signature failures.
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public PKIException(String message) {
        super(message);
    }
}
