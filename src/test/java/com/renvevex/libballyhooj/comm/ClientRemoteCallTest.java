/*
 * Runs two Clients over a real TLS connection on loopback: Caller, which dials out, and Peer,
 * which accepts. Each remote method a test needs is a private remoteX method. The tests rely on a
 * request name such as add_numbers reaching remoteAddNumbers. They cover plain answers, a call in
 * the other direction, fault codes, multipart payloads both ways, and a request that times out;
 * await turns each Deferred into its value or its error.
 */
package com.renvevex.libballyhooj.comm;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * A Client calls a peer built from the same classes over TLS on loopback, and the other way round
 * (LoopbackPeer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ClientRemoteCallTest {

    @ClassRule
    public static final LoopbackPeer.Tls TLS = new LoopbackPeer.Tls();

    private ServerSocket server;
    private Caller client;
    private Peer peer;

    /** The client side: answers the peer's greet by way of a Deferred. */
    static class Caller extends Client {
        Caller(ConnectionConfiguration config) { super(config); }

        /**
         * Returns the Deferred from runBlock; the test expects its later value, not the Deferred
         * itself, to go back to the peer.
         */
        private Deferred remoteGreet(Request request, String name) {
            return runBlock(() -> "hello " + name);
        }
    }

    /** The other side: a Client on the accepted connection. */
    static class Peer extends LoopbackPeer {
        Peer(ServerSocket server) { super(server); }

        private Integer remoteAddNumbers(Request request, Integer a, Integer b) { return a + b; }

        /**
         * A negative code throws a plain IllegalStateException, which the client is expected to
         * see as code 500; any other code throws a BallyhooException with that code and the
         * message refused.
         */
        private Object remoteRefuse(Request request, Integer code) throws Exception {
            if (code < 0) throw new IllegalStateException("not a Ballyhoo error");
            throw new BallyhooException(code, "refused");
        }

        /**
         * Hands the request's payload streams back in the response, so each payload crosses the
         * connection twice.
         */
        private Response<String> remoteEcho(Request request) {
            Response<String> response = new Response<>("echo");
            response.setPayloads(request.getPayloads());
            return response;
        }

        /**
         * Nothing ever settles this Deferred, so the caller gets no answer and its timeout has to
         * end the request.
         */
        private Deferred remoteHang(Request request) { return new Deferred(); }
    }

    @Before
    public void startPeer() throws IOException {
        server = TLS.listen();
        // The client is built from the port of the same server socket the peer accepts on.
        client = new Caller(LoopbackPeer.config(server));
        peer = new Peer(server);
        peer.acceptInBackground();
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
        // The peer makes the first call in this test, so the client's connection is opened by
        // hand.
        client.mRclMiddleMan.connect();

        Object outcome = await(peer.doRemoteMethod(new Request("greet", new Object[]{"Ann"})));

        assertEquals("hello Ann", ((Response<?>) outcome).getResponse());
    }

    @Test
    public void faultsArriveAsBallyhooExceptionsWithTheirCodes() {
        Object refused = await(client.doRemoteMethod(new Request("refuse", new Object[]{409})));
        Object failed = await(client.doRemoteMethod(new Request("refuse", new Object[]{-1})));
        // Expected codes: 409 passes through with its message, any other exception becomes 500,
        // and an unknown method name becomes 400.
        Object unknown = await(client.doRemoteMethod(new Request("no_such_method", new Object[0])));

        assertEquals(409, ((BallyhooException) refused).getErrorCode());
        assertEquals("refused", ((BallyhooException) refused).getMessage());
        assertEquals(500, ((BallyhooException) failed).getErrorCode());
        assertEquals(400, ((BallyhooException) unknown).getErrorCode());
    }

    @Test
    public void multipartPayloadsArriveWholeBothWays() throws IOException {
        // 100,000 bytes in a pattern that repeats every 251 bytes, so a lost, repeated or shifted
        // run of bytes changes the comparison.
        byte[] large = new byte[100_000];
        for (int i = 0; i < large.length; i++) large[i] = (byte) (i % 251);
        byte[] small = "second payload".getBytes();

        // Two streams of very different sizes, so the test can check that the order of payloads
        // and the boundaries between them are kept.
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
        // The extra argument 1 is the timeout; remoteHang never answers, so await gets back an
        // exception instead of a Response.
        Object outcome = await(client.doRemoteMethod(new Request("hang", new Object[0]), 1));

        assertTrue(String.valueOf(outcome), ((Exception) outcome).getMessage().startsWith("Timed out"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drains the stream to its end; payloads arrive as InputStreams, not byte arrays.
        Utils.transferTo(in, out);
        return out.toByteArray();
    }
}
