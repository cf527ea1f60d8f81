// Stand-in for the vendor toolkit class cfca.sadk.util.HashUtil,
// written for this project with BouncyCastle.
package cfca.sadk.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

/**
 * Message digests.
 */
public final class HashUtil {

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private HashUtil() {
    }

    /**
     * Hashes data with BouncyCastle.
     *
     * @param data      the data to hash
     * @param mechanism names the digest, e.g. "SHA-1", "SHA-256", "SM3"
     * @param flag      a switch of the vendor API that the stand-in does not use; the result is the
     *                  raw digest either way
     * @return the raw digest
     * @throws PKIException for a missing or unknown digest
     */
    public static byte[] RSAHashMessageByBC(byte[] data, Mechanism mechanism, boolean flag) throws PKIException {
        if (data == null || mechanism == null || mechanism.getMechanismType() == null) {
            throw new PKIException("data and digest mechanism are required");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(mechanism.getMechanismType(),
                    BouncyCastleProvider.PROVIDER_NAME);
            return digest.digest(data);
        } catch (GeneralSecurityException e) {
            throw new PKIException("unsupported digest: " + mechanism.getMechanismType());
        }
    }
}
