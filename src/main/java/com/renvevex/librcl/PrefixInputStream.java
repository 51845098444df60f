/*
 * Input stream that serves the prefix array byte by byte from an offset and then delegates to the
 * wrapped stream. Marking is unsupported, and close reaches only the wrapped stream.
 */
package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that first returns the bytes of a fixed prefix (used for
 * prefixing an InputStream with a message header) and then those of the
 * underlying stream.
 */
public class PrefixInputStream extends InputStream {


    private final byte[] prefix;
    /**
     * Index of the next prefix byte; once it equals prefix.length, every read goes to input.
     */
    private int offset;
    private final InputStream input;


    PrefixInputStream(byte[] prefix, InputStream input) {
        this.prefix = prefix;
        this.input = input;
    }


    @Override
    public int read() throws IOException {
        int c;
        if (this.offset < this.prefix.length) {
            c = this.prefix[this.offset++] & 0xff;
        } else {
            c = this.input.read();
        }
        return c;
    }


    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }


    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // The off + len < 0 test catches int overflow of the sum.
        if (off < 0 || len < 0 || off + len < 0 || off + len > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        int n = Math.min(prefixRemaining(), len);
        if (n > 0) {
            System.arraycopy(this.prefix, this.offset, buf, off, n);
            this.offset += n;
            off += n;
            len -= n;
        }
        int r;
        // A read that the remaining prefix can fill completely never touches the wrapped stream.
        if (len > 0) {
            r = this.input.read(buf, off, len);
        } else {
            r = 0;
        }
        // With a 16-byte prefix, offset 10 and len 20, six prefix bytes are copied and input is
        // asked for 14. If input then returns -1, the result is 6, not -1. End of stream is
        // reported only once the prefix is exhausted.
        return (n > 0 ? Math.max(r, 0) + n : r);
    }


    @Override
    public long skip(long n) throws IOException {
        // The prefix part is capped at what remains; the rest of n is passed to input.skip.
        int x = (int)Math.min(prefixRemaining(), n);
        this.offset += x;
        long skipped = x;
        return skipped + this.input.skip(n - skipped);
    }


    @Override
    public int available() throws IOException {
        return (prefixRemaining() + this.input.available());
    }


    @Override
    public void close() throws IOException {
        this.input.close();
    }


    @Override
    public void mark(int limit) {}
    @Override
    public boolean markSupported() {
        return false;
    }
    @Override
    public void reset() throws IOException {
        throw new IOException();
    }


    private int prefixRemaining() {
        return (this.prefix.length - this.offset);
    }


};
