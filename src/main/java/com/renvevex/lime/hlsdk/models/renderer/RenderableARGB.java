/*
 * Wraps one RGBA texture for drawing a photo or frame whose placement depends on a shared photo
 * transformation matrix. updateWithHandle uploads each incoming buffer and records any size or
 * mirror change. enable() then rebuilds the texture matrix when something has changed and binds
 * the texture, its coordinates and its matrix to the named shader variables. Between setup() and
 * tearDown(), the object is registered on the default EventBus, and every photo transformation
 * change marks the matrix for rebuilding on the next enable().
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class RenderableARGB extends Renderable {

    /**
     * The texture is created with the size given to the constructor; its later contents and size
     * come from updateWithHandle.
     */
    private TextureRaw mTexture = null;		//single raw texture

    private FloatBuffer mCoords = null;

    //shader handle names
    private String mTextureHandle = null;
    /**
     * These hold the shader variable names, built from the debug name, which must match the names
     * the shader declares: the a_ name is the coordinate attribute, the s_ name is the sampler and
     * the u_ name is the matrix uniform.
     */
    private String mLocationHandle = null;
    private String textureMatrixHandle = null;

    private float[] textureMatrix = null;

    private final String LOG_TAG = getClass().getName();

    //constructors/teardown
    public RenderableARGB(String debugName, int width, int height) {
        //initialize textures
        mTexture 		= new TextureRaw(debugName, width, height, GLES30.GL_RGBA, InternalImageFormat.RGB);

        //texture coords buffer
        mCoords = TextureCoordinates.newInstance();

        //texture handle names
        mTextureHandle 	 = "a_" + debugName + "RGBACoordinate";
        mLocationHandle  = "s_" + debugName + "RGBA";
        textureMatrixHandle = "u_" + debugName + "TextureMatrix";

        textureMatrix = new float[16];
        Matrix.setIdentityM(textureMatrix, 0);

        // The flag starts true so that the first enable() builds the matrix; the timestamp starts
        // at -1, which callers such as RenderRoleHeadsUp3 treat as having no frame yet.
        mTextureNeedsUpdate.compareAndSet(false, true);
        mTimeStamp = -1;
    }

    @Override
    public void setup() {
        super.setup();
        // Registration must be paired with tearDown(), so that the subscriber method below
        // receives events only while this renderable is in use.
        EventBus.getDefault().register(this);
    }

    @Override
    public void tearDown() {
        super.tearDown();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void handlePhotoTransformationMatrixChangedEvent(PhotoTransformationMatrixChangedEvent event) {
        // The matrix is not rebuilt here; the flag only makes the next enable() rebuild it using
        // the new inverted matrix.
        mTextureNeedsUpdate.compareAndSet(false, true);
    }

    @Override
    public Buffer.ImageEnum getInputImageType() {
        return Buffer.ImageEnum.ARGB;
    }

    //get handle to utilize
    @Override
    public void updateWithHandle(BufferHandle handle) {
        // A null handle leaves the texture and all state unchanged.
        if (handle == null) return;
        ByteBuffer data = handle.getBufferData();
        int width = handle.getBuffer().getWidth();
        int height = handle.getBuffer().getHeight();
        boolean mirrorXcheck = handle.getBuffer().mirrorX;
        boolean mirrorYcheck = handle.getBuffer().mirrorY;

        //get image texture data
        data.position(0);

        //set size if update occured
        mTexture.update(data, width, height, handle.getBuffer().mirrorX, handle.getBuffer().mirrorY);

        // The texture is re-uploaded on every call, but the matrix is only flagged for rebuilding
        // when the size or a mirror flag differs from the stored values.
        if (width != mWidth || height != mHeight || mirrorXcheck != mirrorX || mirrorYcheck != mirrorY) {
            mWidth = width;
            mHeight = height;
            mirrorX = mirrorXcheck;
            mirrorY = mirrorYcheck;
            mTextureNeedsUpdate.compareAndSet(false, true);
        }
    }

    @Override
    public void enable(Shader shader, int handleOffset, RectF boundsRect) {
        // The matrix is refreshed before binding so that the uniform sent below matches the
        // current bounds.
        _updateTextureCoordinates(boundsRect);

        activateTexture(
                mTexture,
                shader,
                mLocationHandle,
                handleOffset,
                mTextureHandle,
                textureMatrixHandle,
                textureMatrix,
                mCoords
        );
    }

    @Override
    public void disable(Shader shader) {
        // Only the coordinate attribute is disabled; the texture binding and uniforms are left as
        // they are.
        shader.disableVertexAttrib(mTextureHandle);
    }

    @Override
    public Texture[] getTextures() {
        return new Texture[] {
                mTexture,
        };
    }

    @Override
    public int getNumberOfLocations() { return 1;}

    //private methods
    //------------------------------------------------------------------
    private void _updateTextureCoordinates(RectF boundsRect) {

        // if size changes, or force rotation, update coordinates.
        if (mTextureNeedsUpdate.get() || boundsRect.width() != mScreenWidth || boundsRect.height() != mScreenHeight) {
            Timber.v("Updating texture coordinates for Rect: " + boundsRect.width() + "x" + boundsRect.height());

            //save latest values for screen size
            mScreenWidth = (int)boundsRect.width();
            // The stored size is truncated to whole pixels and compared with the bounds on the
            // next call.
            mScreenHeight = (int)boundsRect.height();

            float photoTransformationMatrix[] = HLGssVideoManager.getInstance().getInvertedPhotoTransformationMatrix();

            // The inverted photo transformation becomes the base matrix, and
            // createTextureMatrixForTexture falls back to identity if it is null.
            textureMatrix = createTextureMatrixForTexture(mTexture, boundsRect, photoTransformationMatrix);

            //save bool that we have re-created the values based on screen size
            mTextureNeedsUpdate.compareAndSet(true, false);
        }
    }
}
