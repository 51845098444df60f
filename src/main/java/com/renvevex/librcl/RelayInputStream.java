/*
 * Thread-safe pipe from a writing side to a reading side: write appends bytes to an internal
 * buffer, and readers block in waitForRead until data, EOF, an error or close arrives. Every state
 * change calls notifyAll on this object's monitor to wake waiting readers. The buf, off and len
 * fields are shared between both sides. A null buf means the stream was closed or given an error.
 */
package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A thread-safe input stream that can be written to asynchronously, thus
 * blocking while waiting for more data to read.
 */
public class RelayInputStream extends InputStream {


    //=====================> Instance fields <=====================

    private byte[] buf;
    /**
     * off is where unread bytes start and len is how many there are; off + len never exceeds
     * buf.length.
     */
    private int off;
    private int len;
    /**
     * Once set, reads still drain buffered bytes and only then return -1.
     */
    private boolean eof;
    private String error;

    /**
     * With the default, the initial buffer is 4080 bytes.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 4096 - 16;
    private static final float MIN_EXPANSION_RATIO = 1.33f;


    //=====================> Constructors <=====================

    public RelayInputStream() { this(DEFAULT_INITIAL_CAPACITY); }

    public RelayInputStream(int initialCapacity) {
        if (initialCapacity <= 0) {
            throw new IllegalArgumentException("initialCapacity <= 0");
        }
        this.buf = new byte[initialCapacity];
    }


    //============> InputStream subclass implementation <============

    @Override
    public synchronized int read() throws IOException {
        boolean ready = waitForRead();
        int b;
        if (ready) {
            b = (int)this.buf[this.off] & 0xff;
            this.off++;
            this.len--;
        } else {
            b = -1;
        }
        return b;
    }



    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }


    @Override
    public synchronized int read(byte[] buf, int off, int len)
            throws IOException {
        if (off < 0 || len < 0 || (off + len) < 0 ||
                (off + len) > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        boolean ready = waitForRead();
        if (!ready) {
            return -1;
        }
        // Returns only what is already buffered and does not wait to fill len. With 10 bytes
        // buffered and 100 requested, it returns 10.
        len = Math.min(len, this.len);
        System.arraycopy(this.buf, this.off, buf, off, len);
        this.off += len;
        this.len -= len;
        return len;
    }


    @Override
    public synchronized long skip(long n) throws IOException {
        if (this.buf == null) {
            throw new IOException("stream is closed");
        }
        // Never blocks; it skips at most the bytes currently buffered.
        int x = (int)Math.min(n, this.len);
        this.off += x;
        this.len -= x;
        return x;
    }


    @Override
    public synchronized int available() throws IOException {
        if (this.buf == null) {
            throw new IOException("stream is closed");
        }
        return this.len;
    }


    @Override
    public synchronized void close() {
        // Waiting readers wake up and then throw "stream is closed".
        this.buf = null;
        notifyAll();
    }


    @Override
    public void mark(int limit) {
        // NOP
    }


    @Override
    public boolean markSupported() {
        return false;
    }


    @Override
    public void reset() throws IOException {
        throw new IOException();
    }


    //=======================> To be overridden <=======================

    /**
     * This method will be called whenever a read() call needs to block
     * waiting for data.  The default implementation does nothing, but you
     * can override this method to, e.g. throw an IOException if the
     * current thread is somehow disallowed from blocking.
     */
    protected void checkBlockingThread() throws IOException {}


    //=================> Writing methods <=================

    public synchronized void write(ByteBuffer buf) {
        if (this.eof) {
            throw new IllegalStateException("already wrote EOF");
        }
        if (this.buf == null) {
            // After close, written data is silently dropped.
            return;
        }
        int l = buf.remaining();
        // Grows only when the total free space is too small. For example, with a 4080-byte buffer,
        // len 4000 and 200 incoming bytes, the new size is max(4200, (int)(4080 * 1.33) = 5426) =
        // 5426.
        if (l > this.buf.length - this.len) {
            byte[] dest = new byte[Math.max(this.len + l,
                    (int)(this.buf.length * MIN_EXPANSION_RATIO))];
            System.arraycopy(this.buf, this.off, dest, 0, this.len);
            this.buf = dest;
            this.off = 0;
        } else if (l > this.buf.length - (this.off + this.len)) {
            System.arraycopy(this.buf, this.off, this.buf, 0, this.len);
            this.off = 0;
        }
        buf.get(this.buf, this.off + this.len, l);
        this.len += l;
        notifyAll();
    }


    public synchronized void writeEOF() {
        this.eof = true;
        notifyAll();
    }


    public synchronized void writeException(String message) {
        // Readers throw an IOException with this message even if bytes are still buffered, because
        // waitForRead checks error first.
        this.error = (message != null? message :
            "writeException() invoked by writing side");
        this.buf = null;  // Free up the memory for garbage collection
        notifyAll();
    }


    //=====================> Private methods <=====================

    private boolean waitForRead() throws IOException {
        // The order of checks matters: an error wins over closed, and buffered data is returned
        // before EOF is reported.
        for (;;) {
            if (this.error != null) {
                throw new IOException(this.error);
            }
            if (this.buf == null) {
                throw new IOException("stream is closed");
            } else if (this.len > 0) {
                return true;
            } else if (this.eof) {
                return false;
            }
            // Subclass hook, called just before each blocking wait.
            checkBlockingThread();
            try {
                // wait releases the monitor so writers can get in; the loop re-checks state after
                // every wakeup.
                wait();
            } catch (InterruptedException e) {
                throw new IOException("interrupted", e);
            }
        }
    }


};
