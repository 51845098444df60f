package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.rules.ExternalResource;

/**
 * Test plumbing: the other side of a connection, a Client (with the remote methods its subclass
 * declares) answering on a socket accepted from a TLS server socket on loopback. The certificate
 * is made with keytool by the Tls class rule, which has the default SSLContext trust it while the
 * test class runs. TLS is the JDK's own (test classes need @ConscryptMode(OFF): Conscrypt's
 * provider can't initialise the JDK's TLS signature schemes).
 */
public class LoopbackPeer extends Client {

    /** Class rule: a certificate for localhost that the default SSLContext trusts. */
    public static class Tls extends ExternalResource {
        private static final String STORE_PASSWORD = "test-store";
        private SSLContext previousDefault;
        private SSLServerSocketFactory serverSockets;

        @Override
        protected void before() throws Exception {
            File file = new File(System.getProperty("java.io.tmpdir"), "rcl-peer-" + System.nanoTime() + ".p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            Utils.transferTo(keytool.getInputStream(), new ByteArrayOutputStream());
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            file.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);
            serverSockets = serverContext.getServerSocketFactory();

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("peer", keys.getCertificate("peer"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);
            previousDefault = SSLContext.getDefault();
            SSLContext.setDefault(clientContext);
        }

        @Override
        protected void after() {
            SSLContext.setDefault(previousDefault);
        }

        public ServerSocket listen() throws IOException {
            return serverSockets.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }
    }

    /** How a client reaches the server socket: TLS to localhost on its port. */
    public static ConnectionConfiguration config(ServerSocket server) {
        return new ConnectionConfiguration("localhost", server.getLocalPort(), true, "401", "421",
                "test-api-key");
    }

    public LoopbackPeer(final ServerSocket server) {
        super(config(server));
        mRclMiddleMan = new RclMiddleMan(this, connectionConfiguration) {
            @Override
            protected Socket openSocket() throws IOException {
                return server.accept();
            }
        };
    }

    /** Accepts the client's connection on a background thread. */
    public void acceptInBackground() {
        Thread accept = new Thread(() -> {
            try {
                mRclMiddleMan.connect();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Calls the client's remote method over the accepted connection. */
    public Deferred call(String method, Object... params) {
        return doRemoteMethod(new Request(method, params));
    }

    /** Runs the main looper until the Deferred resolves or rejects; returns its value or error. */
    public static Object await(Deferred deferred) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        deferred.addBlocks(value -> {
            outcome.set(value);
            return value;
        }, error -> {
            outcome.set(error);
            return error;
        });
        long end = System.currentTimeMillis() + 15_000;
        while (outcome.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return outcome.get();
    }
}
