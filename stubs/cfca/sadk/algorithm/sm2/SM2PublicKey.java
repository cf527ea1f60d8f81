// Stand-in for the vendor toolkit class cfca.sadk.algorithm.sm2.SM2PublicKey,
// written for this project with BouncyCastle.
package cfca.sadk.algorithm.sm2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

/**
 * An SM2 public key: a point on the curve sm2p256v1 (OID 1.2.156.10197.1.301). It is also a JCA
 * {@link ECPublicKey}, so BouncyCastle's "SM3withSM2" signature can verify with it.
 */
public class SM2PublicKey implements ECPublicKey {

    private static final long serialVersionUID = 1L;

    /** Name of the SM2 curve. */
    private static final String CURVE_NAME = "sm2p256v1";

    private final BigInteger x;
    private final BigInteger y;

    /**
     * @param x affine x coordinate
     * @param y affine y coordinate
     * @throws IllegalArgumentException if (x, y) is not a point of sm2p256v1
     */
    public SM2PublicKey(BigInteger x, BigInteger y) {
        X9ECParameters params = curveParameters();
        org.bouncycastle.math.ec.ECPoint point = params.getCurve().createPoint(x, y);
        if (point.isInfinity() || !point.isValid()) {
            throw new IllegalArgumentException("the point is not on the SM2 curve");
        }
        this.x = x;
        this.y = y;
    }

    /**
     * @return the affine x coordinate of the public point
     */
    public BigInteger getPubXByInt() {
        return x;
    }

    /**
     * @return the affine y coordinate of the public point
     */
    public BigInteger getPubYByInt() {
        return y;
    }

    /**
     * @return the public point
     */
    @Override
    public ECPoint getW() {
        return new ECPoint(x, y);
    }

    /**
     * @return the sm2p256v1 domain parameters (a named-curve spec)
     */
    @Override
    public ECParameterSpec getParams() {
        X9ECParameters params = curveParameters();
        return new ECNamedCurveSpec(CURVE_NAME, params.getCurve(), params.getG(), params.getN(),
                params.getH(), params.getSeed());
    }

    /**
     * @return "EC"
     */
    @Override
    public String getAlgorithm() {
        return "EC";
    }

    /**
     * @return "X.509"
     */
    @Override
    public String getFormat() {
        return "X.509";
    }

    /**
     * @return the DER SubjectPublicKeyInfo: id-ecPublicKey with the sm2p256v1 OID and the
     *         uncompressed point
     */
    @Override
    public byte[] getEncoded() {
        org.bouncycastle.math.ec.ECPoint point = curveParameters().getCurve().createPoint(x, y);
        AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1);
        try {
            return new SubjectPublicKeyInfo(algId, point.getEncoded(false)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SM2PublicKey)) {
            return false;
        }
        SM2PublicKey other = (SM2PublicKey) o;
        return x.equals(other.x) && y.equals(other.y);
    }

    @Override
    public int hashCode() {
        return x.hashCode() * 31 + y.hashCode();
    }

    private static X9ECParameters curveParameters() {
        return GMNamedCurves.getByName(CURVE_NAME);
    }
}
