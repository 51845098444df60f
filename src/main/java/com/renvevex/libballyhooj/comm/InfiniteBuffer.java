package com.renvevex.libballyhooj.comm;

import java.util.Arrays;

/**
 * A byte buffer that grows as bytes are put into it.
 */
public class InfiniteBuffer {
    private byte[] mBuffer;
    private int mSize;

    public InfiniteBuffer(int initialCapacity) {
        mBuffer = new byte[Math.max(initialCapacity, 1)];
    }

    public void put(byte[] data) {
        if (mSize + data.length > mBuffer.length) {
            mBuffer = Arrays.copyOf(mBuffer, Math.max(mBuffer.length * 2, mSize + data.length));
        }
        System.arraycopy(data, 0, mBuffer, mSize, data.length);
        mSize += data.length;
    }

    /**
     * Everything put so far.
     */
    public byte[] getTheRest() {
        return Arrays.copyOf(mBuffer, mSize);
    }
}
