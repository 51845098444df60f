package com.renvevex.lime.hlsdk.models.renderer;

import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One video frame slot of a BufferRing: a direct byte buffer with the frame's size, pixel layout,
 * mirroring and AR metadata.
 *
 * The locks do not block. Any number of readers may hold a slot; a writer marks it while it fills
 * it. BufferRing hands out only slots that are not locked() for writing, and the time stamp is
 * taken from System.nanoTime() when the write lock is released, so readers that remember the stamp
 * of the last frame they took (BufferRing.getReadBuffer) only get newer, completed frames.
 */
public class Buffer {

    public enum ImageEnum {
        ARGB,
        NV21,
        I420
    }

    public boolean mirrorX = false;
    public boolean mirrorY = false;
    public ARMetaData arMetaData = null;

    private final int mId;
    private ByteBuffer mData = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());
    private int mWidth = 0;
    private int mHeight = 0;
    private ImageEnum mImageType = null;
    private long mTimeStamp = 0;

    private int mReaders = 0;
    private boolean mWriting = false;

    public Buffer(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public ByteBuffer getData() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public ImageEnum getImageType() {
        return mImageType;
    }

    public synchronized long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Sets the frame's size and layout and makes sure the data buffer can hold it: 4 bytes a pixel
     * for ARGB; for NV21 and I420 a full Y plane plus two chroma planes of half width and half
     * height, rounded up (640x480 needs 460,800 bytes). The buffer is reallocated only when it is
     * too small. It is left at position 0 with its limit at its capacity, so a source larger than
     * the frame (a padded OpenTok frame) still fits.
     */
    public void setDimensions(int width, int height, ImageEnum imageType) {
        int size;
        if (imageType == ImageEnum.ARGB) {
            size = width * height * 4;
        } else {
            size = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        }
        if (mData.capacity() < size) {
            mData = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }
        mData.clear();
        mWidth = width;
        mHeight = height;
        mImageType = imageType;
    }

    public synchronized void lockRead() {
        mReaders++;
    }

    public synchronized void unlockRead() {
        mReaders--;
    }

    public synchronized void lockWrite() {
        mWriting = true;
    }

    /**
     * Ends the write and stamps the frame as the newest one.
     */
    public synchronized void unlockWrite() {
        mWriting = false;
        mTimeStamp = System.nanoTime();
    }

    public synchronized boolean locked() {
        return mWriting || mReaders > 0;
    }
}
