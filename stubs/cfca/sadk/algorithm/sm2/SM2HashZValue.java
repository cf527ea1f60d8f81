// Stand-in for the vendor toolkit class cfca.sadk.algorithm.sm2.SM2HashZValue,
// written for this project with BouncyCastle.
package cfca.sadk.algorithm.sm2;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * Computes the SM2 user hash Z (GB/T 32918.2):
 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) on the curve sm2p256v1.
 */
public final class SM2HashZValue {

    private SM2HashZValue() {
    }

    /**
     * @param x      affine x coordinate of the signer's public key
     * @param y      affine y coordinate of the signer's public key
     * @param userId the user ID, e.g. the default "1234567812345678" as bytes
     * @return the 32-byte Z value
     */
    public static byte[] getZa(BigInteger x, BigInteger y, byte[] userId) {
        X9ECParameters params = GMNamedCurves.getByName("sm2p256v1");
        int size = (params.getCurve().getFieldSize() + 7) / 8;
        SM3Digest digest = new SM3Digest();

        int entl = userId.length * 8;
        digest.update((byte) (entl >> 8 & 0xFF));
        digest.update((byte) (entl & 0xFF));
        digest.update(userId, 0, userId.length);

        BigInteger[] values = {
            params.getCurve().getA().toBigInteger(),
            params.getCurve().getB().toBigInteger(),
            params.getG().getAffineXCoord().toBigInteger(),
            params.getG().getAffineYCoord().toBigInteger(),
            x,
            y
        };
        for (BigInteger value : values) {
            byte[] bytes = BigIntegers.asUnsignedByteArray(size, value);
            digest.update(bytes, 0, bytes.length);
        }

        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }
}
