/*
 * Renders an NV21 frame as two GL textures: a full-size single-channel Y plane and a half-size
 * two-channel VU plane. updateWithHandle uploads both planes from one buffer and marks the texture
 * matrices stale when frame size or mirroring changes. enable recomputes the matrices if they are
 * stale or the target rect changed, then binds both textures to consecutive texture units along
 * with their coordinate attributes, and disable switches those attributes off. The name prefixes
 * every shader variable, so for "local" the shader must declare a_localYCoordinate, s_localY,
 * u_localTextureYMatrix and the matching VU names.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import timber.log.Timber;

public class RenderableNV21 extends Renderable {
    private final String textureYMatrixHandle;
    private final String textureVUMatrixHandle;
    private TextureRaw mTextureY;
    private TextureRaw mTextureVU;
    private String mTextureYHandle;
    private String mTextureVUHandle;
    private String mLocationYHandle;
    private String mLocationUVHandle;
    private float[] textureYMatrix;
    private float[] textureVUMatrix;
    private FloatBuffer mCoordsY;
    private FloatBuffer mCoordsVU;

    RenderableNV21(String name, int maxWidth, int maxHeight) {
        this.mCoordsY = TextureCoordinates.newInstance();
        this.mCoordsVU = TextureCoordinates.newInstance();

        // LUMINANCE_ALPHA stores two bytes per texel, so each VU texel carries the interleaved V
        // and U samples.
        mTextureY = new TextureRaw(name + "Y", maxWidth, maxHeight, GLES30.GL_LUMINANCE, InternalImageFormat.Y);
        mTextureVU = new TextureRaw(name + "VU", maxWidth, maxHeight, GLES30.GL_LUMINANCE_ALPHA, InternalImageFormat.VU);
        mTextureYHandle = "a_" + name + "YCoordinate";
        mTextureVUHandle = "a_" + name + "VUCoordinate";
        mLocationYHandle = "s_" + name + "Y";
        mLocationUVHandle = "s_" + name + "VU";
        this.textureYMatrixHandle = "u_" + name + "TextureYMatrix";
        this.textureVUMatrixHandle = "u_" + name + "TextureVUMatrix";
        this.textureYMatrix = new float[16];
        // Identity matrices until the first enable computes real ones.
        Matrix.setIdentityM(this.textureYMatrix, 0);
        this.textureVUMatrix = new float[16];
        Matrix.setIdentityM(this.textureVUMatrix, 0);
        // Forces the first enable to compute the texture matrices.
        mTextureNeedsUpdate.compareAndSet(false, true);
        mTimeStamp = -1;
    }

    @Override
    public Buffer.ImageEnum getInputImageType() {
        return Buffer.ImageEnum.NV21;
    }

    @Override
    public void updateWithHandle(BufferHandle handle) {
        // A null handle leaves the last uploaded frame in place.
        if (handle == null) {
            return;
        }
        ByteBuffer buffer = handle.getBufferData();
        int width = handle.getBuffer().getWidth();
        int height = handle.getBuffer().getHeight();
        boolean mirrorX = handle.getBuffer().mirrorX;
        boolean mirrorY = handle.getBuffer().mirrorY;
        // NV21 stores the Y plane first, then the VU plane. Example for 640x480: Y fills bytes 0
        // to 307199, and VU starts at 307200 and is uploaded as 320x240 two-channel texels.
        buffer.position(0);
        mTextureY.update(buffer, width, height, handle.getBuffer().mirrorX, handle.getBuffer().mirrorY);
        buffer.position(width * height);
        mTextureVU.update(buffer, width / 2, height / 2, handle.getBuffer().mirrorX, handle.getBuffer().mirrorY);
        // Only a change in frame size or mirroring invalidates the matrices, so a run of
        // same-sized frames skips recomputation.
        if (width != mWidth || height != mHeight || mirrorX != this.mirrorX || mirrorY != this.mirrorY) {
            mWidth = width;
            mHeight = height;
            this.mirrorX = mirrorX;
            this.mirrorY = mirrorY;
            mTextureNeedsUpdate.compareAndSet(false, true);
        }
    }

    @Override
    public void enable(Shader shader, int firstTextureUnit, RectF textureRect) {
        // Must run before activateTexture so the matrices passed to the shader are current.
        _updateTextureCoordinates(textureRect);
        activateTexture(mTextureY, shader, mLocationYHandle, firstTextureUnit, mTextureYHandle, this.textureYMatrixHandle, this.textureYMatrix, this.mCoordsY);
        // The VU plane uses the unit right after the Y plane, matching getNumberOfLocations
        // returning 2. Callers must reserve both units starting at firstTextureUnit.
        activateTexture(mTextureVU, shader, mLocationUVHandle, firstTextureUnit + 1, mTextureVUHandle, this.textureVUMatrixHandle, this.textureVUMatrix, this.mCoordsVU);
    }

    @Override
    public void disable(Shader shader) {
        shader.disableVertexAttrib(mTextureYHandle);
        shader.disableVertexAttrib(mTextureVUHandle);
    }

    @Override
    public int getNumberOfLocations() {
        return 2;
    }

    @Override
    public Texture[] getTextures() {
        return new Texture[]{mTextureY, mTextureVU};
    }

    private void _updateTextureCoordinates(RectF screenSize) {
        // Recomputes when flagged or when the rect size differs from the last stored size, which
        // is kept truncated to int.
        if (mTextureNeedsUpdate.get()
                || screenSize.width() != mScreenWidth
                || screenSize.height() != mScreenHeight
        ) {
            Timber.v("Updating texture coordinates for Rect: %sx%s", screenSize.width(), screenSize.height());
            this.mScreenWidth = (int) screenSize.width();
            this.mScreenHeight = (int) screenSize.height();
            this.textureYMatrix = createTextureMatrixForTexture(mTextureY, screenSize);
            this.textureVUMatrix = createTextureMatrixForTexture(mTextureVU, screenSize);
            // Clears the flag so later calls with the same rect skip the work.
            mTextureNeedsUpdate.compareAndSet(true, false);
        }
    }
}
