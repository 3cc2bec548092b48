package stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the DM server's key material: one RSA-2048 key and a self-signed X.509 certificate
 * for localhost, both made at start. The key serves TLS, signs (RSASSA-PSS, SHA-256, MGF1 SHA-256,
 * salt 32) and decrypts what phones encrypt with the certificate (RSA/ECB/PKCS1Padding).
 */
public class Keys {

    static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] PASS = "stand-in".toCharArray();

    private final KeyPair pair;
    private final X509Certificate cert;

    public Keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        gen.initialize(2048, RANDOM);
        pair = gen.generateKeyPair();
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(selfSigned()));
    }

    /** The certificate, DER. */
    public byte[] certDer() throws CertificateException {
        return cert.getEncoded();
    }

    public byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature sig = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        sig.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        sig.initSign(pair.getPrivate());
        sig.update(data);
        return sig.sign();
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        return cipher.doFinal(data);
    }

    SSLContext serverContext() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS", "SUN");
        store.load(null, null);
        store.setKeyEntry("dm", pair.getPrivate(), PASS, new java.security.cert.Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, PASS);
        SSLContext ctx = tls();
        ctx.init(kmf.getKeyManagers(), null, RANDOM);
        return ctx;
    }

    /**
     * Under Robolectric, Conscrypt is the first security provider, and the JDK's TLS then fails to
     * set up (its table of EC groups asks Conscrypt for curves it refuses): TLS goes through
     * Conscrypt there, through the JDK's own provider elsewhere.
     */
    private static SSLContext tls() throws GeneralSecurityException {
        Provider conscrypt = Security.getProvider("Conscrypt");
        return conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
    }

    /**
     * Makes every HttpsURLConnection of this JVM (the app's included) trust this certificate, and
     * only it, for the host localhost; they connect to loopback addresses only.
     */
    public void trust() throws GeneralSecurityException {
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0 || !cert.equals(chain[0])) {
                    throw new CertificateException("not the stand-in's certificate");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{cert};
            }
        };
        SSLContext ctx = tls();
        ctx.init(null, new TrustManager[]{tm}, RANDOM);
        HttpsURLConnection.setDefaultSSLSocketFactory(new LoopbackOnly(ctx.getSocketFactory()));
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));
    }

    /** TLS sockets whose connection is refused unless it goes to a loopback address. */
    private static class LoopbackOnly extends SSLSocketFactory {
        private final SSLSocketFactory tls;

        LoopbackOnly(SSLSocketFactory tls) {
            this.tls = tls;
        }

        @Override
        public Socket createSocket() {
            return new Socket() {
                @Override
                public void connect(SocketAddress to, int timeout) throws IOException {
                    InetAddress address = to instanceof InetSocketAddress ? ((InetSocketAddress) to).getAddress() : null;
                    if (address == null || !address.isLoopbackAddress()) {
                        throw new ConnectException("only localhost is served here, not " + to);
                    }
                    super.connect(to, timeout);
                }
            };
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return tls.createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return layered(host, new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return layered(host, new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return layered(host.getHostName(), new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return layered(address.getHostName(), new InetSocketAddress(address, port));
        }

        private Socket layered(String host, InetSocketAddress to) throws IOException {
            Socket plain = createSocket();
            plain.connect(to);
            return tls.createSocket(plain, host, to.getPort(), true);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return tls.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return tls.getSupportedCipherSuites();
        }
    }

    /** HMAC-SHA256 of data under key, Base64: what HMACUtil.encryption gives. */
    public static String hmac(String data, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** SHA-256 of the text, Base64: what DeviceUtil.getHashString gives for an IMEI. */
    public static String hash(String text) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(sha256(text));
    }

    static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    // --- a v3 certificate, CN=localhost with subjectAltName DNS:localhost, written in DER ---

    private static final byte[] SHA256_RSA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b};
    private static final byte[] COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};
    private static final byte[] ALT_NAME = {0x06, 0x03, 0x55, 0x1d, 0x11};

    private byte[] selfSigned() throws GeneralSecurityException {
        byte[] localhost = "localhost".getBytes(StandardCharsets.US_ASCII);
        byte[] algorithm = der(0x30, SHA256_RSA, new byte[]{0x05, 0x00});
        byte[] name = der(0x30, der(0x31, der(0x30, COMMON_NAME, der(0x0c, localhost))));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, time(now - 86400000L), time(now + 5 * 365 * 86400000L));
        byte[] serial = new byte[8];
        RANDOM.nextBytes(serial);
        serial[0] = (byte) ((serial[0] & 0x7f) | 0x01);
        byte[] altName = der(0x30, ALT_NAME, der(0x04, der(0x30, der(0x82, localhost))));
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[]{2})), der(0x02, serial), algorithm, name, validity,
                name, pair.getPublic().getEncoded(), der(0xa3, der(0x30, altName)));
        Signature sig = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        sig.initSign(pair.getPrivate());
        sig.update(tbs);
        byte[] signature = sig.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return der(0x30, tbs, algorithm, der(0x03, bits));
    }

    private static byte[] time(long millis) {
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, utc.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = body.size();
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
