package com.renvevex.lime.hlsdk.models.renderer;

/*
 * @Description
 *   Implement circular buffers for  video frame.
 *   Provide read/write access to buffers.
 *   Writes are preferred over reads in order to avoid the rings stalling.
 *   Reads always return the newest release buffer (mark by mCurrent)
 */
public class BufferRing {
    // Member ------------------------------------------------------------------------------------
    private Buffer[] mBuffers = null;
    private int mCurrent = -1;   // index of the newest released buffer
    private final String name;
    private int mNBuffers;

    // Constructor -------------------------------------------------------------------------------
    public BufferRing(int numberOfBuffers, String name) {
        mNBuffers = numberOfBuffers;
        mBuffers = new Buffer[numberOfBuffers];
        for (int i = 0; i < numberOfBuffers; i++) {
            mBuffers[i] = new Buffer(i);
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // Core Functions  -----------------------------------------------------------------------------
    public synchronized void setCurrent(int index) {
        mCurrent = index;

    }

    // Buffer Access (Thread-safe) ------------------------------------------------------------------
    /*
     * @Main API
     *   getReadBuffer
     *      peek the most recent release buffer.
     *   getWriteBuffer
     *      always get 1st available write buffer
     *      but avoid the buffer mCurrent
     *
     */
    public synchronized BufferHandle getWriteBuffer() {
        // The search starts just past the newest frame and walks in ring order. It skips mCurrent
        // so the frame readers take is never overwritten. Returns null when every other slot is
        // locked.
        int start = (mCurrent < 0) ? 0 : (mCurrent + 1);
        for (int i = start; i < mNBuffers + start; i++) {
            int index = i % mNBuffers;
            if (!mBuffers[index].locked()) {
                if (index != mCurrent)
                    return new WriteBuffer(this, mBuffers[index]);
            }
        }
        return null;
    }

    // Returns the current buffer only if it is newer than the given time stamp
    public synchronized BufferHandle getReadBuffer(long timeStamp) {
        if (-1 == mCurrent) {
            return null;
        }
        // Only a frame newer than the caller's stamp is returned. For example, caller 100 and
        // current 120 give -20, so a handle is returned; equal stamps give null.
        long delta = timeStamp - mBuffers[mCurrent].getTimeStamp();
        return (delta < 0l) ? new ReadBuffer(this, mBuffers[mCurrent]) : null;
    }
}
