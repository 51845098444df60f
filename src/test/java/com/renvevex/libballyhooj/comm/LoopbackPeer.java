package com.renvevex.libballyhooj.comm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;

import server.Accepting;

/**
 * Test plumbing: the other side of a connection, a Client (with the remote methods its subclass
 * declares) answering on a socket accepted (as the stand-in servers accept theirs) from a TLS
 * server socket on loopback. The certificate is the stand-in's, made by the Tls class rule, which
 * has the default SSLContext trust it while the test class runs. TLS is the JDK's own (test
 * classes need @ConscryptMode(OFF): Conscrypt's provider can't initialise the JDK's TLS signature
 * schemes).
 */
public class LoopbackPeer extends Client {

    /** Class rule: the stand-in servers' certificate, trusted by the default SSLContext. */
    public static class Tls extends ExternalResource {
        private SSLContext previousDefault;
        private server.Tls tls;

        @Override
        protected void before() throws Exception {
            tls = server.Tls.make();
            previousDefault = SSLContext.getDefault();
            SSLContext.setDefault(tls.trustingContext());
        }

        @Override
        protected void after() {
            SSLContext.setDefault(previousDefault);
        }

        public ServerSocket listen() throws IOException {
            return tls.listen(null, 0);
        }
    }

    /** How a client reaches the server socket: TLS to localhost on its port. */
    public static ConnectionConfiguration config(ServerSocket server) {
        return new ConnectionConfiguration("localhost", server.getLocalPort(), true, "401", "421",
                "test-api-key");
    }

    public LoopbackPeer(final ServerSocket server) {
        super(config(server));
        mRclMiddleMan = new Accepting(this, connectionConfiguration, server, null);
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
