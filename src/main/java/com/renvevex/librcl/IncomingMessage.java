/*
 * Base class for received messages: subclasses are given incoming payload chunks through recv and
 * can be aborted with cancel. sendOutgoingResponse turns whatever a request handler returned into
 * an OutgoingResponse that carries this message's UID, priority and timeout, and passes it to the
 * connection layer. When the handler returns a Future, the method first blocks on it for up to the
 * message timeout.
 */
package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for a received Request or Response.
 */
public abstract class IncomingMessage extends AbstractMessage {


    protected IncomingMessage(ReliableConnectionLayer rcl, long uid,
            int priority, int timeout, boolean isAtomic) {
        super(rcl, uid, priority, timeout, isAtomic);
    }


    protected abstract void recv(ByteBuffer buffer, boolean isEOF);
    protected abstract void cancel();


    protected void sendOutgoingResponse(Object response) {
        if (response instanceof Future<?>) {
            Future<?> future = (Future<?>)response;
            log.finer("waiting " + getTimeout() + "ms on future response to " +
                    this);
            try {
                // The wait is bounded by this message's own timeout in milliseconds. If the future
                // times out or the thread is interrupted, the method returns without sending any
                // response.
                response = future.get(getTimeout(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                log.finer("timed out waiting for response to " + this +
                        ", bailing out");
                return;
            } catch (InterruptedException e) {
                log.finer("interrupted while waiting for response to " + this +
                        ", bailing out");
                // Re-sets the interrupt flag so that code further up this thread can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                // Unwraps the ExecutionException so the caller sees the handler's own failure.
                // Unchecked causes are rethrown as they are, and checked causes are wrapped in a
                // RuntimeException.
                Throwable cause = e;
                if (e.getCause() != null) {
                    cause = e.getCause();
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                } else if (cause instanceof Error) {
                    throw (Error)cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        }
        // A ByteBuffer keeps the request's atomic flag. An InputStream is accepted only for
        // non-atomic messages, because the streamed OutgoingResponse constructor takes no atomic
        // flag.
        if (response instanceof ByteBuffer) {
            rcl.sendResponse(new OutgoingResponse(rcl, (ByteBuffer)response,
                    getUID(), getPriority(), getTimeout(), isAtomic()));
        } else if (response instanceof InputStream && !isAtomic()) {
            rcl.sendResponse(new OutgoingResponse(rcl, (InputStream)response,
                    getUID(), getPriority(), getTimeout()));
        } else {
            // Reached for null, for any other type, and for a stream returned to an atomic
            // request.
            throw new IllegalArgumentException("got back bogus " +
                    (response != null? response.getClass().getName() : null) +
                    " from " + rcl.getCallback() +
                    " handleRequest() method in response to " + this);
        }
    }


};
