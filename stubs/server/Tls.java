package server;

import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the servers' certificate: a key and certificate for localhost and 127.0.0.1 made
 * on this machine with the JDK's keytool when the stand-in starts. Clients trust it through
 * {@link #trustingContext()} (set as the default SSLContext) or the trust store file that
 * {@link #writeTrustStore(File)} writes (javax.net.ssl.trustStore, password {@link #PASSWORD}).
 */
public final class Tls {
    public static final String PASSWORD = "stand-in";
    private static final String ALIAS = "server";

    private final KeyStore keys;
    private final SSLContext serverContext;

    private Tls(KeyStore keys) throws GeneralSecurityException {
        this.keys = keys;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    public static Tls make() throws IOException, GeneralSecurityException, InterruptedException {
        File file = File.createTempFile("stand-in-key", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Utils.transferTo(keytool.getInputStream(), output);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD.toCharArray());
        } finally {
            file.delete();
        }
        return new Tls(keys);
    }

    /** A TLS server socket on host (loopback when null) and port (any when 0). */
    public ServerSocket listen(String host, int port) throws IOException {
        InetAddress address = host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
        return serverContext.getServerSocketFactory().createServerSocket(port, 50, address);
    }

    /** A client context that trusts this certificate only. */
    public SSLContext trustingContext() throws GeneralSecurityException, IOException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    public void writeTrustStore(File file) throws GeneralSecurityException, IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore().store(out, PASSWORD.toCharArray());
        }
    }

    private KeyStore trustStore() throws GeneralSecurityException, IOException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
        return trusted;
    }
}
