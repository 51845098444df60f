/*
 * Carries requests and responses over one ChunkedMessageFraming and acts as its Receiver. The
 * first chunk of each framing id is parsed as a 16-byte header, creating an IncomingRequest or
 * IncomingResponse. That message stays in incoming until its last chunk or an abort. Requests go
 * to the Callback on the dispatcher pool. A response is matched by UID to a pending
 * OutgoingRequest, whose RequestCallback then runs on the pool. Each sent request sits in pending
 * with a timeout task, and whichever of response, timeout or close removes it first decides its
 * outcome.
 */
package com.renvevex.librcl;

import com.renvevex.libcmf.ChunkedMessageFraming;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Requests and responses over one connection: each message is sent through a
 * ChunkedMessageFraming as its 16-byte header and body; a response is matched to its request by
 * UID. A request that gets no response within its timeout, or is pending when the connection
 * closes, fails.
 */
public class ReliableConnectionLayer implements ChunkedMessageFraming.Receiver, Closeable {


    /**
     * Answers the requests that arrive and hears when the connection closes.
     */
    public interface Callback {
        /**
         * Runs on a thread of its own. Returns the response body: a ByteBuffer, an InputStream
         * (non-atomic requests only) or a Future of either, or null to send none.
         */
        Object handleRequest(IncomingRequest request);

        /**
         * Called once, on whichever thread ended the framing; cause is null after a local close.
         */
        void connectionClosed(ReliableConnectionLayer rcl, IOException cause);
    }


    private static final Logger log = Logger.getLogger("com.renvevex.librcl");
    /**
     * Header layout read in received: byte 0 flags, bytes 4 to 7 timeout, bytes 8 to 15 UID.
     */
    private static final int HEADER_SIZE = 16;

    private final Callback callback;
    private final ChunkedMessageFraming cmf;
    /**
     * Keyed by UID; an entry lives from sending until its response, timeout or connection close.
     */
    private final Map<Long, OutgoingRequest> pending = new ConcurrentHashMap<>();
    /** Messages being received, by CMF id. */
    private final Map<Integer, IncomingMessage> incoming = new ConcurrentHashMap<>();
    private final ExecutorService dispatcher = Executors.newCachedThreadPool(daemons("rcl-dispatch"));
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(daemons("rcl-timer"));


    public ReliableConnectionLayer(Socket socket, Callback callback) throws IOException {
        this.callback = callback;
        // Built last: the framing's reader may call received at once, and every other field is set
        // by then.
        this.cmf = new ChunkedMessageFraming(socket, this);
    }


    public Callback getCallback() { return callback; }


    public OutgoingRequest sendRequest(ByteBuffer body, int priority, int timeout,
            RequestCallback requestCallback) {
        return send(new OutgoingRequest(this, body, priority, timeout, false, requestCallback));
    }


    public OutgoingRequest sendRequest(InputStream body, int priority, int timeout,
            RequestCallback requestCallback) {
        return send(new OutgoingRequest(this, body, priority, timeout, requestCallback));
    }


    public void sendResponse(OutgoingResponse response) {
        // A false result is logged as a closed connection, and the response is closed instead of
        // sent.
        if (!response.send(cmf)) {
            log.finer("connection closed, dropped " + response);
            response.close();
        }
    }


    @Override
    public void close() {
        cmf.close();
    }


    /**
     * Closes each one that is not null, ignoring failures.
     */
    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    log.log(Level.FINER, "failed to close " + closeable, e);
                }
            }
        }
    }


    @Override
    public String toString() {
        return "ReliableConnectionLayer[" + cmf + "]";
    }


    private OutgoingRequest send(final OutgoingRequest request) {
        final long uid = request.getUID();
        // The timeout task captures only the UID and this name, not the request.
        final String name = request.toString();
        // Registered before sending, so that a quick response finds it.
        pending.put(uid, request);
        if (request.send(cmf)) {
            // If the response came first, this task's fail finds no entry and does nothing.
            timer.schedule(() -> fail(uid, new TimeoutException("Timed out waiting for the response to " + name)),
                    request.getTimeout(), TimeUnit.MILLISECONDS);
        } else {
            // requestFailed then runs on the caller's thread before sendRequest returns.
            fail(uid, new IOException("connection closed before sending " + name));
        }
        return request;
    }


    private void fail(long uid, Exception cause) {
        OutgoingRequest request = pending.remove(uid);
        if (request != null) {
            request.close();
            request.getCallback().requestFailed(request, cause);
        }
    }


    void requestReceived(final IncomingRequest request) {
        // Handled off the framing's reader thread, because later chunks of a streamed body arrive
        // through that thread and handling there would hold them back.
        dispatcher.execute(() -> {
            try {
                Object response = callback.handleRequest(request);
                // A null answer sends nothing; a RuntimeException is logged and sends nothing
                // either.
                if (response != null) {
                    request.sendOutgoingResponse(response);
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "failed to answer " + request, e);
            }
        });
    }


    void responseReceived(final IncomingResponse response) {
        final OutgoingRequest request = pending.remove(response.getUID());
        if (request == null) {
            log.finer("no pending request for " + response);
            // An unmatched response, such as one that lost to the timeout, has its body cancelled.
            response.cancel();
            return;
        }
        request.close();
        dispatcher.execute(() -> request.getCallback().requestCompleted(request, response));
    }


    @Override
    public void received(int id, int priority, ByteBuffer chunk, boolean isEOF) {
        IncomingMessage message = incoming.get(id);
        if (message == null) {
            // A first chunk shorter than the header ends the whole connection; closed then runs on
            // this same thread with a null cause.
            if (chunk.remaining() < HEADER_SIZE) {
                log.warning("message " + id + " starts with a short chunk");
                close();
                return;
            }
            // Trace: get leaves the position at 1, position(4) skips bytes 1 to 3, and getInt and
            // getLong leave it at 16, so recv sees only the body. Flag 0x40 marks a response, 0x20
            // atomic, 0x10 streamed.
            int flags = chunk.get();
            chunk.position(4);
            int timeout = chunk.getInt();
            long uid = chunk.getLong();
            boolean isAtomic = (flags & 0x20) != 0;
            boolean streamed = (flags & 0x10) != 0;
            if ((flags & 0x40) != 0) {
                message = new IncomingResponse(this, uid, priority, timeout, isAtomic, streamed);
            } else {
                message = new IncomingRequest(this, uid, priority, timeout, isAtomic, streamed);
            }
            incoming.put(id, message);
        }
        if (isEOF) {
            // Removed before recv, so incoming holds only unfinished messages; this id arriving
            // again would be parsed as a new header.
            incoming.remove(id);
        }
        message.recv(chunk, isEOF);
    }


    @Override
    public void aborted(int id) {
        IncomingMessage message = incoming.remove(id);
        if (message != null) {
            message.cancel();
        }
    }


    @Override
    public void closed(IOException cause) {
        log.finer("connection closed: " + this);
        for (IncomingMessage message : incoming.values()) {
            message.cancel();
        }
        // Iterates a snapshot of the UIDs, since fail removes each one from pending.
        for (Long uid : new ArrayList<>(pending.keySet())) {
            fail(uid, new IOException("connection closed", cause));
        }
        // shutdownNow drops the remaining timeout tasks; shutdown lets running handlers and
        // callbacks finish.
        timer.shutdownNow();
        dispatcher.shutdown();
        callback.connectionClosed(this, cause);
    }


    private static ThreadFactory daemons(final String name) {
        // Daemon threads, so the pools do not keep the JVM alive.
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }


};
