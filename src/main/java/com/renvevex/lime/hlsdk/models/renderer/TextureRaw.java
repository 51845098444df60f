/*
 * Wraps an OpenGL ES 2D texture whose storage can be larger than the image drawn into it. The
 * constructor allocates storage at the given size and fills it with a constant byte. `update`
 * uploads a tightly packed frame into the top-left corner. When the frame does not fit, it regrows
 * the storage through `_resizeTexture`, which calls `destroy`, then `_createTexture`, then
 * `_blackenImage`. It then sets `mCoordinates` to the fraction of the storage the frame covers.
 * Every method issues GL calls, so each needs the GL context to be current on the calling thread.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class TextureRaw extends Texture {

    ////////////////////////////////////////////////////////////

    private int mTextureId = -1;

    /**
     * Allocated storage size, which can exceed `mWidth`/`mHeight` once `update` has grown it to a
     * power-of-two step.
     */
    private int mTextureWidth = 0;

    private int mTextureHeight = 0;

    private int mImageType = 0; // pixel image type GL_RGB, GL_RGBA, GL_LUMINANCE & GL_LUMINANCE_ALPHA

    /**
     * Holds the generated name; `destroy` deletes the texture only while this is set.
     */
    private IntBuffer mIdBuffer;

    private InternalImageFormat mInternalFormat = InternalImageFormat.RGB; // pixel internal format

    /**
     * Recorded from the last `update` for callers to read; nothing in this class applies them.
     */
    private boolean mirrorX, mirrorY;


    ////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public TextureRaw(String pName, int width, int height, int type /* GLES30 image type */, InternalImageFormat format) {

        mName = pName;

        mWidth = width;
        mHeight = height;

        mTextureWidth = width;
        mTextureHeight = height;

        // Used as both internal format and pixel format in `glTexImage2D`, and it sets the bytes
        // per pixel used in `_blackenImage`.
        mImageType = type;

        // Only chooses the fill byte in `_blackenImage`.
        mInternalFormat = format;

        mTextureId = 0;

        _createTexture();
    }

    @Override
    public void bind() {

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId);
    }

    @Override
    public void destroy() {

        // Deleting only when a name exists, then clearing both fields, makes repeated calls
        // harmless.
        if (mTextureId != 0 && mIdBuffer != null) {
            GLES30.glDeleteTextures(1, mIdBuffer);
        }
        mTextureId = 0;
        mIdBuffer = null;
    }

    public void update(ByteBuffer buffer, int forWidth, int forHeight) {
        update(buffer, forWidth, forHeight, false, false);
    }

    /**
     * `buffer` must hold `forWidth * forHeight` pixels with no row padding. For example, a 640x480
     * frame on 64x64 storage regrows it to 1024x512, and the coordinates become 0.625 and 0.9375.
     */
    public void update(ByteBuffer buffer, int forWidth, int forHeight, boolean mirrorX, boolean mirrorY) {

        if (forWidth > mTextureWidth || forHeight > mTextureHeight)
            _resizeTexture(forWidth, forHeight);

        // Refilling all storage on a size change clears pixels a larger earlier frame left outside
        // the new region.
        if (forWidth != mWidth || forHeight != mHeight)
            _blackenImage();

        mWidth = forWidth;
        mHeight = forHeight;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;

        // Alignment 1 lets rows whose byte length is not a multiple of 4, such as odd-width RGB,
        // be read without padding.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
        GLES30.glPixelStorei(GLES30.GL_PACK_ALIGNMENT, 1);

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId);

        GLES30.glTexSubImage2D(
                GLES30.GL_TEXTURE_2D,
                0,
                0, 0,
                mWidth,
                mHeight,
                mImageType,
                GLES30.GL_UNSIGNED_BYTE,
                buffer);

        // Limits sampling to the uploaded region instead of the whole, possibly larger, storage.
        mCoordinates[0] = 0f;
        mCoordinates[1] = 0f;
        mCoordinates[2] = (float) mWidth / mTextureWidth;
        mCoordinates[3] = (float) mHeight / mTextureHeight;
    }

    /**
     * Generates a name and allocates storage at `mTextureWidth` x `mTextureHeight` with no data.
     * It sets linear filtering and edge clamping, then fills the storage.
     */
    private void _createTexture() {

        mIdBuffer = IntBuffer.allocate(1);
        GLES30.glGenTextures(1, mIdBuffer);

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mIdBuffer.array()[0]);

        mTextureId = mIdBuffer.array()[0];

        GLES30.glTexImage2D(            // Step-1 Create an empty texture
                GLES30.GL_TEXTURE_2D,
                0,
                mImageType,
                mTextureWidth,
                mTextureHeight,
                0,
                mImageType,
                GLES30.GL_UNSIGNED_BYTE,
                null);

        // A non-mipmap minifying filter is needed because no mipmaps are made; the GL default
        // minifying filter uses mipmaps and would leave the texture incomplete.
        GLES30.glTexParameteri(         // Step-2 Specify filtering parameters
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR);

        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR);

        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_S,
                GLES30.GL_CLAMP_TO_EDGE);

        GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_T,
                GLES30.GL_CLAMP_TO_EDGE);

        // The image fills the whole storage at creation, so the full range is used.
        mCoordinates[0] = 0.0f;
        mCoordinates[1] = 0.0f;
        mCoordinates[2] = 1.0f;
        mCoordinates[3] = 1.0f;

        _blackenImage();
    }

    private void _blackenImage() {

        // 3 covers `GL_RGB` and any type not matched below.
        int bpp = 3;

        switch (mImageType) {

            case GLES30.GL_LUMINANCE:
                bpp = 1;
                break;

            case GLES30.GL_LUMINANCE_ALPHA:
                bpp = 2;
                break;

            case GLES30.GL_RGBA:
                bpp = 4;
                break;
        }

        byte[] buf;

        int bufFill;

        // RGB and Y formats get 0 in every byte; any other internal format gets 127.
        if (mInternalFormat == InternalImageFormat.RGB || mInternalFormat == InternalImageFormat.Y)
            bufFill = 0;
        else
            bufFill = 127;

        // The buffer spans the full storage, for example 64 * 64 * 4 = 16384 bytes for RGBA.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect((mTextureWidth * mTextureHeight * bpp));

        buf = new byte[(mTextureWidth * mTextureHeight * bpp)];
        Arrays.fill(buf, (byte) bufFill);
        byteBuffer.put(buf);

        // `put` left the position at the end, so it is rewound for GL to read from the start.
        byteBuffer.position(0);

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId);
        GLES30.glTexSubImage2D(
                GLES30.GL_TEXTURE_2D,
                0,
                0, 0,
                mTextureWidth,
                mTextureHeight,
                mImageType,
                GLES30.GL_UNSIGNED_BYTE,
                byteBuffer);
    }

    /**
     * Each dimension is rounded up on its own, the old texture is freed, and the new one starts
     * filled.
     */
    private void _resizeTexture(int width, int height) {

        mTextureWidth = _findTextureSize(width);
        mTextureHeight = _findTextureSize(height);

        destroy();
        _createTexture();
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    private int _findTextureSize(int src) {
        // Returns the smallest 64 * 2^k that is at least `src`: 50 gives 64, 100 gives 128, 1080
        // gives 2048.
        int result = 64; // minimum image size start
        while (src > result)  // find a size to hold the image
        {
            result *= 2;
        }
        return result;
    }

} // TextureRaw
