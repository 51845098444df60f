/*
 * Holds a write lock on a ring buffer from construction until `release`, which unlocks it and
 * makes it the ring's current buffer; later `release` calls do nothing.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public class WriteBuffer extends BufferHandle {

    ////////////////////////////////////////////////////////////

    /**
     * Constructor.
     *
     * @param ring   BufferRing.
     * @param buffer Buffer.
     */
    public WriteBuffer(BufferRing ring, Buffer buffer) {

        super(ring, buffer);

        buffer.lockWrite();
    }

    @Override
    public void release() {

        if (!mReleased) {

            mBuffer.unlockWrite();
            mRing.setCurrent(mBuffer.getId());
            mReleased = true;
        }
    }

} // WriteBuffer
