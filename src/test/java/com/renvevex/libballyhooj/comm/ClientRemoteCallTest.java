package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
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

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * A Client calls a peer built from the same classes over TLS on loopback, and the other way round.
 * The certificate is made here with keytool; the client trusts it through the default SSLContext.
 * TLS is the JDK's own (Conscrypt's provider can't initialise the JDK's TLS signature schemes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ClientRemoteCallTest {

    private static final String STORE_PASSWORD = "test-store";
    private static SSLContext previousDefault;
    private static SSLServerSocketFactory serverSockets;

    private ServerSocket server;
    private Caller client;
    private Peer peer;

    /** The client side: answers the peer's greet by way of a Deferred. */
    static class Caller extends Client {
        Caller(ConnectionConfiguration config) { super(config); }

        private Deferred remoteGreet(Request request, String name) {
            return runBlock(() -> "hello " + name);
        }
    }

    /** The other side: a Client on the accepted connection. */
    static class Peer extends Client {
        Peer(ConnectionConfiguration config, final ServerSocket server) {
            super(config);
            mRclMiddleMan = new RclMiddleMan(this, config) {
                @Override
                protected Socket openSocket() throws IOException {
                    return server.accept();
                }
            };
        }

        private Integer remoteAddNumbers(Request request, Integer a, Integer b) { return a + b; }

        private Object remoteRefuse(Request request, Integer code) throws Exception {
            if (code < 0) throw new IllegalStateException("not a Ballyhoo error");
            throw new BallyhooException(code, "refused");
        }

        private Response<String> remoteEcho(Request request) {
            Response<String> response = new Response<>("echo");
            response.setPayloads(request.getPayloads());
            return response;
        }

        private Deferred remoteHang(Request request) { return new Deferred(); }
    }

    @BeforeClass
    public static void makeCertificate() throws Exception {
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

    @AfterClass
    public static void restoreDefaultContext() {
        SSLContext.setDefault(previousDefault);
    }

    @Before
    public void startPeer() throws IOException {
        server = serverSockets.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", server.getLocalPort(),
                true, "401", "421", "test-api-key");
        client = new Caller(config);
        peer = new Peer(config, server);
        Thread accept = new Thread(() -> {
            try {
                peer.mRclMiddleMan.connect();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    @After
    public void stop() throws IOException {
        client.stop();
        peer.stop();
        server.close();
    }

    @Test
    public void remoteMethodResolvesWithThePeersAnswer() {
        Object outcome = await(client.doRemoteMethod(new Request("add_numbers", new Object[]{2, 3})));

        assertEquals(5, ((Response<?>) outcome).getResponse());
    }

    @Test
    public void peerRequestReachesTheClientsRemoteMethodAndItsValueGoesBack() throws IOException {
        client.mRclMiddleMan.connect();

        Object outcome = await(peer.doRemoteMethod(new Request("greet", new Object[]{"Ann"})));

        assertEquals("hello Ann", ((Response<?>) outcome).getResponse());
    }

    @Test
    public void faultsArriveAsBallyhooExceptionsWithTheirCodes() {
        Object refused = await(client.doRemoteMethod(new Request("refuse", new Object[]{409})));
        Object failed = await(client.doRemoteMethod(new Request("refuse", new Object[]{-1})));
        Object unknown = await(client.doRemoteMethod(new Request("no_such_method", new Object[0])));

        assertEquals(409, ((BallyhooException) refused).getErrorCode());
        assertEquals("refused", ((BallyhooException) refused).getMessage());
        assertEquals(500, ((BallyhooException) failed).getErrorCode());
        assertEquals(400, ((BallyhooException) unknown).getErrorCode());
    }

    @Test
    public void multipartPayloadsArriveWholeBothWays() throws IOException {
        byte[] large = new byte[100_000];
        for (int i = 0; i < large.length; i++) large[i] = (byte) (i % 251);
        byte[] small = "second payload".getBytes();

        Object outcome = await(client.doRemoteMethod(new Request("echo", new Object[0],
                new InputStream[]{new ByteArrayInputStream(large), new ByteArrayInputStream(small)})));

        Response<?> response = (Response<?>) outcome;
        assertEquals("echo", response.getResponse());
        assertEquals(2, response.getPayloads().length);
        assertArrayEquals(large, readAll(response.getPayloads()[0]));
        assertArrayEquals(small, readAll(response.getPayloads()[1]));
    }

    @Test
    public void requestThatGetsNoAnswerTimesOut() {
        Object outcome = await(client.doRemoteMethod(new Request("hang", new Object[0]), 1));

        assertTrue(String.valueOf(outcome), ((Exception) outcome).getMessage().startsWith("Timed out"));
    }

    /** Runs the main looper until the Deferred resolves or rejects; returns its value or error. */
    private static Object await(Deferred deferred) {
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.transferTo(in, out);
        return out.toByteArray();
    }
}
