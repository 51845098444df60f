/*
 * A request to be sent, given a fresh random 64-bit UID and the callback to use for its outcome.
 * Both constructors reject a non-positive timeout or a null callback. These checks can only run
 * after the superclass has already built the header and body.
 */
package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Base class for a sent Request.
 */
public class OutgoingRequest extends OutgoingMessage implements Request {


    /**
     * Request fields
     */
    private final RequestCallback callback;
    /**
     * Set when the object is constructed; as a nanoTime value it is only useful for measuring
     * elapsed time.
     */
    private final long createTime = System.nanoTime();


    public OutgoingRequest(ReliableConnectionLayer rcl, InputStream stream,
            int priority, int timeout, RequestCallback callback) {
        super(rcl, stream, randomUID(), priority, timeout);
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout <= 0");
        }
        if (callback == null) {
            throw new IllegalArgumentException("null callback");
        }
        this.callback = callback;
    }


    public OutgoingRequest(ReliableConnectionLayer rcl, ByteBuffer buffer,
            int priority, int timeout, boolean isAtomic,
            RequestCallback callback) {
        super(rcl, buffer, randomUID(), priority, timeout, isAtomic);
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout <= 0");
        }
        if (callback == null) {
            throw new IllegalArgumentException("null callback");
        }
        this.callback = callback;
    }


    public RequestCallback getCallback() {
        return this.callback;
    }


    /**
     * XORs the two 64-bit halves of a random UUID to fold its 128 bits into one long.
     */
    private static long randomUID() {
        UUID uuid = UUID.randomUUID();
        return (uuid.getLeastSignificantBits() ^
                uuid.getMostSignificantBits());
    }


};
