// Stand-in for the vendor toolkit class cfca.sadk.lib.crypto.JCrypto,
// written for this project with BouncyCastle.
package cfca.sadk.lib.crypto;

import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;

/**
 * Entry point to the crypto libraries. The stand-in knows only the software library "JSOFT_LIB",
 * backed by BouncyCastle.
 */
public final class JCrypto {

    /** Name of the software library. */
    public static final String JSOFT_LIB = "JSOFT_LIB";

    private static final JCrypto INSTANCE = new JCrypto();

    private final Set<String> initialized = new HashSet<String>();

    private JCrypto() {
    }

    /**
     * @return the single instance
     */
    public static JCrypto getInstance() {
        return INSTANCE;
    }

    /**
     * Prepares a library; calling it again is harmless.
     *
     * @param deviceType the library name, "JSOFT_LIB"
     * @param param      library parameters; unused by the software library
     * @return true once the library is ready
     * @throws PKIException for an unknown library
     */
    public synchronized boolean initialize(String deviceType, Object param) throws PKIException {
        checkDeviceType(deviceType);
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        initialized.add(deviceType);
        return true;
    }

    /**
     * @param deviceType the library name, "JSOFT_LIB"
     * @return a session on that library
     * @throws PKIException for an unknown library or one not yet initialized
     */
    public synchronized Session openSession(String deviceType) throws PKIException {
        checkDeviceType(deviceType);
        if (!initialized.contains(deviceType)) {
            throw new PKIException("library not initialized: " + deviceType);
        }
        return new BCSoftLib();
    }

    private static void checkDeviceType(String deviceType) throws PKIException {
        if (!JSOFT_LIB.equals(deviceType)) {
            throw new PKIException("unsupported library: " + deviceType);
        }
    }
}
