/*
 * Takes the read lock when constructed; the first release unlocks it, and later calls do nothing.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public class ReadBuffer extends BufferHandle {
    public ReadBuffer(BufferRing ring, Buffer buffer) {
        super(ring, buffer);
        mBuffer.lockRead();
    }

    public void release() {
        if (!mReleased) {
            mBuffer.unlockRead();
            mReleased = true;
        }
    }
}
