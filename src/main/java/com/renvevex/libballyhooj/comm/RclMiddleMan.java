/*
 * Connections run in both directions and share one connection. Outgoing calls go through
 * sendRequest: it returns a queue at once, and the connection-layer callbacks fill it later
 * through toResult. Incoming calls go through handleRequest: it decodes the message, hands it to
 * the RequestCallback, waits for the answer and encodes it through encodeAnswer. Both directions
 * use the same decoder and the same mRcl. mRcl is only touched in the synchronized connect,
 * closeRcl and connectionClosed. Once closeRcl sets mClosed, nothing clears it, so the instance
 * never connects again.
 */
package com.renvevex.libballyhooj.comm;

import android.os.Build;

import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.ExceptionMarshaller;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.librcl.IncomingRequest;
import com.renvevex.librcl.IncomingResponse;
import com.renvevex.librcl.OutgoingRequest;
import com.renvevex.librcl.ReliableConnectionLayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import timber.log.Timber;

/**
 * Joins a Client to the reliable connection layer: encodes its requests and sends them, decodes
 * what comes back, and hands the requests of the other side to the RequestCallback, sending back
 * what it puts on the queue. The connection (TLS when the configuration says so, trusting what the
 * default SSLContext trusts) is opened by the first request and again by the first request after
 * it was lost, while the callback allows it.
 */
public class RclMiddleMan implements ReliableConnectionLayer.Callback {

    /**
     * A call to canConnect comes before each new connection. onConnectingToServer comes before the
     * socket is opened. onConnectedToServer comes only after the layer is built on it.
     */
    public interface RequestCallback {
        /**
         * Puts exactly one answer on the queue: a value, a Response, a Fault or an Exception.
         */
        void processRequest(Request request, BlockingQueue<Object> responseQueue);

        /**
         * This is asked only when no connection is live. False makes connect throw an IOException,
         * and sendRequest then puts that exception on the request's queue.
         */
        boolean canConnect();

        void onConnectedToServer();

        void onConnectingToServer();

        void onProtocolError(String error);
    }

    private final RequestCallback mCallback;
    private final ConnectionConfiguration mConfig;
    private final MessageEncoder mEncoder;
    private final MessageDecoder mDecoder = new MessageDecoder();
    /**
     * Null while no connection is live. It is set by connect and cleared by connectionClosed and
     * closeRcl.
     */
    private ReliableConnectionLayer mRcl;
    private boolean mClosed;

    public RclMiddleMan(RequestCallback callback, ConnectionConfiguration config) {
        mCallback = callback;
        mConfig = config;
        mEncoder = new MessageEncoder(config);
    }

    /**
     * The queue later receives the Response, a BallyhooException for a fault, or the Exception that
     * ended the request (connection, timeout). A relaying request is sent streamed.
     */
    public BlockingQueue<Object> sendRequest(Request request, Integer timeoutSecs) {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        // Each of the two callbacks adds exactly one item. A response that can't be decoded is
        // queued as the decoding exception itself.
        com.renvevex.librcl.RequestCallback done = new com.renvevex.librcl.RequestCallback() {
            @Override
            public void requestCompleted(OutgoingRequest sent, IncomingResponse response) {
                queue.add(toResult(response));
            }

            @Override
            public void requestFailed(OutgoingRequest sent, Exception cause) {
                queue.add(cause);
            }
        };
        try {
            // Any failure here, including from connect, lands in the catch below, so the caller
            // always gets the queue and never a thrown exception.
            ReliableConnectionLayer rcl = connect();
            // Converts seconds to milliseconds: 30 becomes 30000. A null timeoutSecs fails on
            // unboxing, and that exception is queued too.
            int timeout = (int) TimeUnit.SECONDS.toMillis(timeoutSecs);
            if (request.isRelayingMessage()) {
                rcl.sendRequest(mEncoder.encodeStream(request), request.getPriority(), timeout, done);
            } else {
                rcl.sendRequest(mEncoder.encode(request), request.getPriority(), timeout, done);
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to send %s", request.getMethod());
            queue.add(e);
        }
        return queue;
    }

    public synchronized void closeRcl() {
        // The flag is set under the lock, so a later connect throws even after connectionClosed or
        // a failed close.
        mClosed = true;
        ReliableConnectionLayer.closeAll(mRcl);
        mRcl = null;
    }

    public synchronized ReliableConnectionLayer connect() throws IOException {
        if (mClosed) {
            throw new IOException("closed: " + this);
        }
        // The lock is held while the socket opens, so concurrent senders wait for this one
        // connection instead of opening a second. Later calls reuse it until connectionClosed
        // clears it.
        if (mRcl == null) {
            if (!mCallback.canConnect()) {
                throw new IOException("not allowed to connect: " + this);
            }
            mCallback.onConnectingToServer();
            mRcl = new ReliableConnectionLayer(openSocket(), this);
            mCallback.onConnectedToServer();
        }
        return mRcl;
    }

    protected Socket openSocket() throws IOException {
        // Without TLS this is a plain socket, with no handshake and no host check.
        if (!mConfig.isTls()) {
            return new Socket(mConfig.getHost(), mConfig.getPort());
        }
        SSLSocket socket = null;
        try {
            socket = (SSLSocket) SSLContext.getDefault().getSocketFactory()
                    .createSocket(mConfig.getHost(), mConfig.getPort());
            // On API 24 and up, the host name is checked during the handshake through endpoint
            // identification. Below 24, it is checked after the handshake with the default
            // HostnameVerifier. Either way, a mismatch ends in an IOException.
            if (Build.VERSION.SDK_INT >= 24) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            socket.startHandshake();
            if (Build.VERSION.SDK_INT < 24 && !HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(mConfig.getHost(), socket.getSession())) {
                throw new SSLPeerUnverifiedException("Hostname not verified: " + mConfig.getHost());
            }
            return socket;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (IOException e) {
            // Covers failed handshakes and the SSLPeerUnverifiedException above, because both are
            // IOExceptions. The half-opened socket is closed before the error is rethrown.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }
    }

    @Override
    public synchronized void connectionClosed(ReliableConnectionLayer rcl, IOException cause) {
        Timber.d(cause, "Connection closed: %s", rcl);
        // Clears mRcl only if the closed layer is the current one, so a late notice from an older
        // connection doesn't drop a newer one.
        if (mRcl == rcl) {
            mRcl = null;
        }
    }

    /**
     * Answers with what the callback puts on the queue within the request's timeout, or with
     * nothing.
     */
    @Override
    public Object handleRequest(IncomingRequest incoming) {
        Transmittable transmittable;
        try {
            transmittable = decode(incoming.getBody(), incoming.isStreamed());
        } catch (Exception e) {
            Timber.e(e, "Failed to read a request");
            mCallback.onProtocolError(String.valueOf(e.getMessage()));
            return null;
        }
        // A decoded Response or Fault arriving as a request is reported and left unanswered.
        if (!(transmittable instanceof Request)) {
            mCallback.onProtocolError("Expected a request, got " + transmittable);
            return null;
        }
        Request request = (Request) transmittable;
        try {
            BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
            mCallback.processRequest(request, queue);
            // The callback may answer synchronously or later from another thread. The wait is
            // bounded by the incoming request's timeout in milliseconds, so a callback that never
            // answers only costs this wait.
            Object answer = queue.poll(incoming.getTimeout(), TimeUnit.MILLISECONDS);
            if (answer == null) {
                Timber.w("No answer in time to %s", request.getMethod());
                return null;
            }
            return encodeAnswer(answer);
        } catch (Exception e) {
            Timber.e(e, "Failed to answer %s", request.getMethod());
            return null;
        }
    }

    private Object encodeAnswer(Object answer) throws IOException {
        // A Throwable that isn't an Exception is wrapped first. Whatever ExceptionMarshaller.dump
        // returns then goes through the same checks below.
        if (answer instanceof Throwable) {
            answer = ExceptionMarshaller.dump(answer instanceof Exception ?
                    (Exception) answer : new Exception((Throwable) answer));
        }
        if (answer instanceof Fault) {
            return mEncoder.encode((Fault) answer);
        }
        // A plain value is wrapped: putting Boolean.TRUE on the queue sends new
        // Response<>(Boolean.TRUE).
        Response<?> response = answer instanceof Response ? (Response<?>) answer : new Response<>(answer);
        return response.isRelayingMessage() ? mEncoder.encodeStream(response) : mEncoder.encode(response);
    }

    /**
     * This returns the failure instead of throwing because it runs inside the layer's completion
     * callback, and the queue must still get exactly one item.
     */
    private Object toResult(IncomingResponse response) {
        try {
            Transmittable transmittable = decode(response.getBody(), response.isStreamed());
            if (transmittable instanceof Fault) {
                Fault fault = (Fault) transmittable;
                return new BallyhooException(fault.getCode(), fault.getMessage());
            }
            return transmittable;
        } catch (Exception e) {
            Timber.e(e, "Failed to read a response");
            mCallback.onProtocolError(String.valueOf(e.getMessage()));
            return e;
        }
    }

    /**
     * A buffered body is read whole; a streamed one is read up to its payloads, and a relaying
     * payload keeps filling from the stream on a thread of its own.
     */
    private Transmittable decode(final InputStream body, boolean streamed) throws Exception {
        // A buffered body is copied whole into memory before decoding.
        if (!streamed) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Utils.transferTo(body, bytes);
            return mDecoder.decode(ByteBuffer.wrap(bytes.toByteArray()));
        }
        final Transmittable transmittable = mDecoder.decode(body);
        if (transmittable.isRelayingMessage()) {
            // decode returns as soon as the headers are read; this thread keeps reading the rest
            // of the stream into the payload afterwards.
            new Thread(() -> mDecoder.readRelayingPayload(transmittable, body), "relaying-payload").start();
        }
        return transmittable;
    }

    @Override
    public String toString() {
        return "RclMiddleMan[" + mConfig.getHost() + ":" + mConfig.getPort() + "]";
    }
}
