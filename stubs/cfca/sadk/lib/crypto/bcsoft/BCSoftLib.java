// Stand-in for the vendor toolkit class cfca.sadk.lib.crypto.bcsoft.BCSoftLib,
// written for this project with BouncyCastle.
package cfca.sadk.lib.crypto.bcsoft;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;

/**
 * The software crypto library, doing its work with BouncyCastle.
 */
public class BCSoftLib implements Session {

    private static final String SM3_WITH_SM2 = "sm3WithSM2Encryption";

    private final SecureRandom random = new SecureRandom();

    /**
     * Creates a software library session.
     */
    public BCSoftLib() {
    }

    /**
     * Makes an SM2 signature of a value the caller has already hashed: e is SM3(Z || M), and it
     * is not hashed again (GB/T 32918.2 steps A3 to A7).
     *
     * @param mechanism  "sm3WithSM2Encryption"
     * @param privateKey an EC private key on sm2p256v1
     * @param e          the 32-byte value to sign
     * @return the signature as DER SEQUENCE { INTEGER r, INTEGER s }
     * @throws PKIException for another mechanism, an unusable key or an encoding failure
     */
    public byte[] signByHash(Mechanism mechanism, PrivateKey privateKey, byte[] e) throws PKIException {
        if (mechanism == null || !SM3_WITH_SM2.equalsIgnoreCase(mechanism.getMechanismType())) {
            throw new PKIException("unsupported mechanism for signByHash: "
                    + (mechanism == null ? null : mechanism.getMechanismType()));
        }
        if (!(privateKey instanceof ECPrivateKey)) {
            throw new PKIException("an SM2 (EC) private key is required");
        }
        if (e == null) {
            throw new PKIException("nothing to sign");
        }
        X9ECParameters params = GMNamedCurves.getByName("sm2p256v1");
        BigInteger n = params.getN();
        BigInteger d = ((ECPrivateKey) privateKey).getS();
        if (d.signum() <= 0 || d.compareTo(n) >= 0) {
            throw new PKIException("the private key is out of range");
        }
        BigInteger eValue = new BigInteger(1, e);
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        BigInteger dPlusOneInverse = d.add(BigInteger.ONE).modInverse(n);

        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                // k in [1, n-1]; r = (e + x1) mod n, retried when r == 0 or r + k == n
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
                ECPoint kG = multiplier.multiply(params.getG(), k).normalize();
                r = eValue.add(kG.getAffineXCoord().toBigInteger()).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            // s = ((1 + d)^-1 * (k - r * d)) mod n, retried when s == 0
            s = dPlusOneInverse.multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        try {
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new PKIException("encoding the SM2 signature failed: " + ex.getMessage());
        }
    }
}
