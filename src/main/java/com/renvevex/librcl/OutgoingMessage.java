/*
 * Holds an outgoing message body behind a 16-byte header, either as one byte array or as a
 * caller's stream wrapped in PrefixInputStream. send hands the body to a ChunkedMessageFraming and
 * records the id it returns and the send time. A non-null id marks the message as sent. unsend
 * clears the id so an array-backed message can be sent again, and the copy constructor shares that
 * array. Exactly one of stream and data is non-null.
 */
package com.renvevex.librcl;

import com.renvevex.libcmf.ChunkedMessageFraming;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Base class for a sent Request or Response.
 */
public abstract class OutgoingMessage extends AbstractMessage {


    /**
     * Message fields
     */
    private final InputStream stream;
    /**
     * Array-backed body; bytes 0-15 are the header and the payload follows.
     */
    private final byte[] data;
    /**
     * Null until a send succeeds; isSent, getId, getSendTime and unsend all depend on it.
     */
    private Integer id;
    private long sendTime;


    protected OutgoingMessage(ReliableConnectionLayer rcl, InputStream stream,
            long uid, int priority, int timeout) {
        super(rcl, uid, priority, timeout, false);
        if (stream == null) {
            throw new IllegalArgumentException("null stream");
        }
        byte[] header = new byte[16];
        this.stream = new PrefixInputStream(header, stream);
        // Must run after the stream field is set, because writeHeader reads isStreamed() to set
        // the 0x10 flag. Filling the array after wrapping works because PrefixInputStream keeps
        // the same array reference.
        writeHeader(header);
        this.data = null;
    }


    protected OutgoingMessage(ReliableConnectionLayer rcl, ByteBuffer buffer,
            long uid, int priority, int timeout, boolean isAtomic) {
        super(rcl, uid, priority, timeout, isAtomic);
        if (buffer == null) {
            throw new IllegalArgumentException("null data");
        }
        // For a buffer with 100 bytes remaining this allocates 116 bytes. writeHeader then runs
        // while stream is still null, so the streamed flag stays clear.
        this.data = new byte[buffer.remaining() + 16];
        writeHeader(this.data);
        // Consumes the caller's buffer: its position advances to its limit.
        buffer.get(this.data, 16, buffer.remaining());
        this.stream = null;
    }


    /**
     * The copy shares the original's array, header included. The header is not rewritten, so its
     * flags, timeout and UID are those of the original.
     */
    protected OutgoingMessage(OutgoingMessage request) {
        super(request.rcl, request.getUID(), request.getPriority(),
                request.getTimeout(), request.isAtomic());
        if (request.data == null) {
            throw new IllegalArgumentException(
                    "can't copy streamed message");
        }
        this.data = request.data;
        this.stream = null;
    }


    public boolean isSent() { return (id != null); }

    public boolean isStreamed() { return (stream != null); }

    public int getId() {
        Integer id = this.id;
        if (id == null) {
            throw new IllegalStateException("not sent");
        }
        return id;
    }

    public long getSendTime() {
        if (id == null) {
            throw new IllegalStateException("not sent");
        }
        return sendTime;
    }


    /**
     * Returns false when cmf is null or when cmf.send throws IllegalStateException; in both cases
     * id stays null. Calling it on an already-sent message throws instead.
     */
    public boolean send(ChunkedMessageFraming cmf) {
        if (id != null) {
            throw new IllegalStateException("already sent");
        }
        if (cmf == null) {
            return false;
        }
        log.finer("sending " + this + " on " + cmf);
        try {
            if (isStreamed()) {
                id = cmf.send(getPriority(), this.stream);
            } else {
                id = cmf.send(getPriority(), this.data);
            }
            // nanoTime is only meaningful when compared with other nanoTime readings.
            sendTime = System.nanoTime();
        } catch (IllegalStateException e) {
            log.finer("failed to send " + this + " on " + cmf + ": " + e);
            return false;
        }
        return true;
    }


    /**
     * Only array-backed messages can be reset for resending; a streamed message is refused.
     */
    public void unsend() {
        if (id == null) {
            throw new IllegalStateException("not sent");
        }
        if (isStreamed()) {
            throw new IllegalStateException("request is streamed");
        }
        id = null;
    }


    public void close() {
        ReliableConnectionLayer.closeAll(this.stream);
    }


    @Override
    protected String getToStringValues() {
        return ",id=" + id;
    }


    /**
     * Writes the 16-byte header: flags byte (0x40 response, 0x20 atomic,
     * 0x10 streamed), three zero bytes, the timeout and the UID.
     */
    private void writeHeader(byte[] buf) {
        // For example, an atomic Response gets 0x40 | 0x20 = 0x60, and a streamed non-atomic
        // request gets 0x10.
        int flags = 0;
        if (this instanceof Response) {
            flags |= 0x40;
        }
        if (isAtomic()) {
            flags |= 0x20;
        }
        if (isStreamed()) {
            flags |= 0x10;
        }
        // ByteBuffer is big-endian by default, so the timeout is at bytes 4-7 and the UID at bytes
        // 8-15, both big-endian.
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        buffer.put((byte)flags);
        buffer.put((byte)0);
        buffer.put((byte)0);
        buffer.put((byte)0);
        buffer.putInt(getTimeout());
        buffer.putLong(getUID());
    }


};
