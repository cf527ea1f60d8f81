/*
 * Stand-in for a timestamp server (an RFC 3161 TSA), for tests and tries.
 * It listens on 127.0.0.1 on a free port and signs real timestamp tokens
 * with its own throw-away RSA key and self-signed certificate.
 */
package cfca.seal.tsa;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small local RFC 3161 timestamp server on 127.0.0.1.
 * It answers POSTed timestamp queries for any hash algorithm BouncyCastle
 * knows (SHA-1, SHA-256, SHA-512, SM3, ...); tokens are signed SHA256withRSA.
 * Any (or no) basic-auth credentials are accepted.
 */
public class LocalTSAServer implements Closeable {

    /** Policy OID put in every token unless the request names its own. */
    public static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");

    private static final Provider BC = new BouncyCastleProvider();

    private final AtomicLong serial = new AtomicLong();
    private HttpServer server;
    private X509Certificate certificate;
    private TimeStampResponseGenerator responder;

    /** Creates the server without starting it; call {@link #start()}. */
    public LocalTSAServer() {
    }

    /**
     * Makes a fresh key pair and certificate, then listens on a free port.
     *
     * @return this server, for chaining
     * @throws IOException if the key, certificate or socket cannot be set up
     */
    public synchronized LocalTSAServer start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            X500Name name = new X500Name("CN=Local Test TSA, O=Test");
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - 3600000L),
                    new Date(now + 365L * 24 * 3600000L), name, kp.getPublic());
            cb.addExtension(Extension.extendedKeyUsage, true,
                    new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            certificate = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                    cb.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC)
                            .build(kp.getPrivate())));
            TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                    new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
                            .build("SHA256withRSA", kp.getPrivate(), certificate),
                    new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()
                            .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                    POLICY);
            tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            responder = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        } catch (Exception e) {
            throw new IOException("cannot set up TSA key and certificate", e);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", this::handle);
        s.start();
        server = s;
        return this;
    }

    /** @return the base URL, {@code http://127.0.0.1:PORT/} */
    public synchronized String getURL() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** @return the TSA's self-signed certificate (null before start) */
    public synchronized X509Certificate getCertificate() {
        return certificate;
    }

    /** Stops listening; does nothing if not running. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Same as {@link #stop()}. */
    @Override
    public void close() {
        stop();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            byte[] reply;
            try {
                TimeStampRequest req = new TimeStampRequest(body);
                reply = responder.generate(req, BigInteger.valueOf(serial.incrementAndGet()),
                        new Date()).getEncoded();
            } catch (Exception e) {
                reply = responder.generateFailResponse(PKIStatus.REJECTION,
                        PKIFailureInfo.badDataFormat, "bad request: " + e.getMessage()).getEncoded();
            }
            ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            ex.sendResponseHeaders(200, reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
