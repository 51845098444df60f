/*
 * A GL texture loaded from an app drawable resource. The constructor generates a texture name,
 * decodes the resource to a bitmap, uploads it with nearest filtering and recycles the bitmap. It
 * needs a current GL context on the calling thread and an HLGssVideoManager that already holds a
 * context.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.nio.IntBuffer;

public class TextureFile extends Texture {
    private int mTextureId;
    private int mResourceId;
    private IntBuffer mIdBuffer;

    public TextureFile(String name, int resourceId) {
        this.mTextureId = -1;
        this.mIdBuffer = null;
        this.mName = name;
        this.mResourceId = resourceId;

        _createTexture();
    }

    @Override
    public void bind() {

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId);
    }

    @Override
    public void destroy() {

        // Deletes only when a texture exists, and resets both fields afterwards, so a second call
        // does nothing.
        if (mTextureId != 0 && mIdBuffer != null) {
            GLES30.glDeleteTextures(1, mIdBuffer);
        }
        mTextureId = 0;
        mIdBuffer = null;
    }

    private void _createTexture() {
        mIdBuffer = IntBuffer.allocate(1);
        GLES30.glGenTextures(1, mIdBuffer);
        mTextureId = mIdBuffer.array()[0];

        Bitmap bitmap = BitmapFactory.decodeResource(HLGssVideoManager.getInstance().getContext().getResources(), mResourceId);

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId);
        // Nearest filtering for both minification and magnification, so no mipmap chain is needed.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);

        // The upload copies the pixels into GL, which is why the bitmap can be recycled right
        // after.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);

        mCoordinates[0] = 0.0f; // left
        mCoordinates[1] = 0.0f; // bottom
        mCoordinates[2] = 1.0f; // right
        mCoordinates[3] = 1.0f; // top

        bitmap.recycle();
    }
}
