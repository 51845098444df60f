/*
 * Draws one I420 frame as three textures, Y at full size and U and V at half width and half
 * height, all taken from one contiguous buffer. updateWithHandle slices the buffer into the three
 * planes and flags the texture matrices for rebuilding when the size or mirror setting changes.
 * enable() rebuilds the matrices if needed and binds the planes to three consecutive texture
 * units, named from the debug name. Mirroring comes from setMirrorX and setMirrorY rather than
 * from the buffer.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class RenderableI420 extends Renderable {

    //preparing for structure of I420
    private TextureRaw mTextureY = null;
    /**
     * The U and V textures are created at the full constructor size, but each update uploads them
     * at half width and half height.
     */
    private TextureRaw mTextureU = null;
    private TextureRaw mTextureV = null;

    //texture coordinates
    private FloatBuffer mCoordsY = null;
    private FloatBuffer mCoordsU = null;
    private FloatBuffer mCoordsV = null;

    //shader handle names
    private String mTextureYHandle = null;
    private String mTextureUHandle = null;
    private String mTextureVHandle = null;

    private String mLocationYHandle = null;
    private String mLocationUHandle = null;
    private String mLocationVHandle = null;

    private String textureYMatrixHandle = null;
    private String textureUMatrixHandle = null;
    private String textureVMatrixHandle = null;

    private float[] textureYMatrix = null;
    private float[] textureUMatrix = null;
    private float[] textureVMatrix = null;

    /**
     * These record that a mirror setter was called, so that the next update flags the matrices for
     * rebuilding even when the frame size is unchanged.
     */
    private boolean mirrorXChanged = false;
    private boolean mirrorYChanged = false;


    //constructors/teardown
    public RenderableI420(String debugName, int width, int height) {
        //initialize textures
        mTextureY 		= new TextureRaw(debugName + "Y", width, height, GLES30.GL_LUMINANCE, InternalImageFormat.Y);
        // All three textures are single-channel luminance textures, one for each plane.
        mTextureU 		= new TextureRaw(debugName + "U", width, height, GLES30.GL_LUMINANCE, InternalImageFormat.U);
        mTextureV 		= new TextureRaw(debugName + "V", width, height, GLES30.GL_LUMINANCE, InternalImageFormat.V);

        //texture coords buffer
        mCoordsY	= TextureCoordinates.newInstance();
        mCoordsU	= TextureCoordinates.newInstance();
        mCoordsV	= TextureCoordinates.newInstance();

        //texture handle names
        mTextureYHandle 	 = "a_" + debugName + "YCoordinate";
        mTextureUHandle 	 = "a_" + debugName + "UCoordinate";
        mTextureVHandle		 = "a_" + debugName + "VCoordinate";

        mLocationYHandle 	 = "s_" + debugName + "Y";
        mLocationUHandle 	 = "s_" + debugName + "U";
        mLocationVHandle	 = "s_" + debugName + "V";

        // These are the matrix uniform names; each plane has its own uniform, and the shader must
        // declare all three.
        textureYMatrixHandle = "u_" + debugName + "TextureYMatrix";
        textureUMatrixHandle = "u_" + debugName + "TextureUMatrix";
        textureVMatrixHandle = "u_" + debugName + "TextureVMatrix";

        textureYMatrix = new float[16];
        Matrix.setIdentityM(textureYMatrix, 0);
        textureUMatrix = new float[16];
        Matrix.setIdentityM(textureUMatrix, 0);
        textureVMatrix = new float[16];
        Matrix.setIdentityM(textureVMatrix, 0);

        // The flag starts true so that the first enable() builds the matrices; the timestamp of -1
        // marks that no frame has been received yet.
        mTextureNeedsUpdate.compareAndSet(false, true);
        mTimeStamp = -1;
    }

    @Override
    public Buffer.ImageEnum getInputImageType() {
        return Buffer.ImageEnum.I420;
    }

    //update handler
    @Override
    public void updateWithHandle(BufferHandle handle) {
        // A null handle is ignored and changes nothing.
        if(handle == null) return;
        ByteBuffer data = handle.getBufferData();
        int width = handle.getBuffer().getWidth();
        int height = handle.getBuffer().getHeight();

        //get image texture data
        int offset 		= 0;

        //Y marks beginning of buffer
        offset 			= 0;
        data.position(offset);
        // The planes are uploaded with the renderable's own mirror flags; the buffer's mirror
        // flags are not read.
        mTextureY.update(data, width, height, mirrorX, mirrorY);

        //U marks after the Y data
        offset += (width * height);
        data.position(offset);
        mTextureU.update(data, width / 2, height / 2, mirrorX, mirrorY);

        //V marks after the U data
        offset += ((width / 2) * (height / 2));
        data.position(offset);
        mTextureV.update(data, width / 2, height / 2, mirrorX, mirrorY);

        // Both change flags are cleared here, so each mirror change triggers one matrix rebuild.
        if (width != mWidth || height != mHeight || mirrorXChanged || mirrorYChanged) {
            mWidth = width;
            mHeight = height;
            mirrorXChanged = false;
            mirrorYChanged = false;
            mTextureNeedsUpdate.compareAndSet(false, true);
        }
    }

    @Override
    public void enable(Shader shader, int handleOffset, RectF boundsRect) {
        _updateTextureCoordinates(boundsRect);

        // Y uses texture unit handleOffset, U uses handleOffset + 1 and V uses handleOffset + 2,
        // which is why getNumberOfLocations returns 3.
        activateTexture(
                mTextureY,
                shader,
                mLocationYHandle,
                handleOffset,
                mTextureYHandle,
                textureYMatrixHandle,
                textureYMatrix,
                mCoordsY
        );

        activateTexture(
                mTextureU,
                shader,
                mLocationUHandle,
                handleOffset + 1,
                mTextureUHandle,
                textureUMatrixHandle,
                textureUMatrix,
                mCoordsU
        );

        activateTexture(
                mTextureV,
                shader,
                mLocationVHandle,
                handleOffset + 2,
                mTextureVHandle,
                textureVMatrixHandle,
                textureVMatrix,
                mCoordsV
        );
    }

    @Override
    public void disable(Shader shader) {
        // Only the three coordinate attributes are disabled; the textures stay bound.
        shader.disableVertexAttrib(mTextureYHandle);
        shader.disableVertexAttrib(mTextureUHandle);
        shader.disableVertexAttrib(mTextureVHandle);
    }

    @Override
    public Texture[] getTextures() {
        return new Texture[] {
                mTextureY,
                mTextureU,
                mTextureV
        };
    }

    /**
     * The new value takes effect on the textures at the next updateWithHandle, which uploads with
     * it and then flags the matrices.
     */
    public void setMirrorX(boolean mirror) {
        mirrorX = mirror;
        mirrorXChanged = true;
    }

    public void setMirrorY(boolean mirror) {
        mirrorY = mirror;
        mirrorYChanged = true;
    }

    //private methods
    //------------------------------------------------------------------
    private void _updateTextureCoordinates(RectF boundsRect) {
        // if size changes, or force rotation, update coordinates.
        if (mTextureNeedsUpdate.get() || boundsRect.width() != mScreenWidth || boundsRect.height() != mScreenHeight) {
            //save latest values for screen size
            mScreenWidth = (int)boundsRect.width();
            mScreenHeight = (int)boundsRect.height();

            // Each plane gets its own matrix built on an identity base, using that texture's own
            // width and height for the aspect ratio.
            textureYMatrix = createTextureMatrixForTexture(mTextureY, boundsRect);
            textureUMatrix = createTextureMatrixForTexture(mTextureU, boundsRect);
            textureVMatrix = createTextureMatrixForTexture(mTextureV, boundsRect);
            //save bool that we have re-created the values based on screen size
            mTextureNeedsUpdate.compareAndSet(true, false);
        }
    }

    @Override
    public int getNumberOfLocations() { return 3;}
}
