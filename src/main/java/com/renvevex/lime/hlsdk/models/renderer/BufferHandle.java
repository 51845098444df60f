/*
 * Holds one Buffer taken from a BufferRing, giving access to its id and pixel data; each subclass
 * defines how release gives the buffer up.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import java.nio.ByteBuffer;

public abstract class BufferHandle {
    protected BufferRing mRing = null;
    protected Buffer mBuffer = null;
    /**
     * Lets a subclass make release a no-op after the first call, as ReadBuffer does.
     */
    protected boolean mReleased = false;

    public BufferHandle(BufferRing ring, Buffer buffer) {
        mRing = ring;
        mBuffer = buffer;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    public ByteBuffer getBufferData() {
        return mBuffer.getData();
    }

    public int getId() {
        return mBuffer.getId();
    }

    abstract public void release();
}
