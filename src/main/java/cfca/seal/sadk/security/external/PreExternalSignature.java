/*
 * An abstract base for ExternalSignature implementations that get their signature from an external
 * service. It stores the key, chain, algorithms and provider in protected fields for subclasses
 * and leaves only sign abstract. Unlike ExternalBlankPrivateSignature, the hash name is kept
 * exactly as given. DoneExternalSessionSignatureContainer compares that name with the exact
 * strings SHA1, SHA256 and SHA512 when it picks an RSA mechanism.
 */
package cfca.seal.sadk.security.external;

import cfca.com.itextpdf.text.pdf.security.ExternalSignature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * 外部签名接口，此类是用来满足外部接口来提供签名服务的扩展
 */
public abstract class PreExternalSignature implements ExternalSignature {


    /**
     * 私钥
     */
    protected PrivateKey privateKey;

    /**
     * 证书链
     */
    protected Certificate[] chain;

    /**
     * 签名时加密算法
     */
    protected String encryptionAlgorithm;

    /**
     * 签名时摘要算法
     */
    protected String hashAlgorithm;

    /**
     * 提供者
     */
    protected String provider;


    /**
     * 构造方法
     *
     * @param privateKey:             私钥
     * @param chain:                  证书链
     * @param encryptionAlgorithm:    加密算法
     * @param hashAlgorithm:          摘要算法:采用哪种摘要算法来hash
     * @param provider:               Provider
     */
    public PreExternalSignature(PrivateKey privateKey, Certificate[] chain, String encryptionAlgorithm, String hashAlgorithm, String provider) {
        this.privateKey = privateKey;
        this.chain = chain;
        this.encryptionAlgorithm = encryptionAlgorithm;
        // Stored without normalization, so its spelling must match what callers compare against.
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
    }


    public String getHashAlgorithm() {
        return this.hashAlgorithm;
    }


    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }


    /**
     * How DoneExternalSessionSignatureContainer uses the returned bytes depends on its deferred
     * type: as raw PKCS#1 or SM2 values it wraps in PKCS#7, or as a finished PKCS#7 it returns
     * unchanged.
     */
    public abstract byte[] sign(byte[] message) throws GeneralSecurityException;


    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }


    /**
     * Returns the stored array itself, so changes to it by the caller are visible here.
     */
    public Certificate[] getCertificateChain() throws CertificateException {
        return this.chain;
    }

}
