package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Abstract Renderable class describes an interface for
 * objects that can be drawn as a rectangle given some buffers in memory.
 *
 * It is intended that these get extended by i420, NV21, and other raw data types
 */
public abstract class Renderable {

    //the time of the last write of data into textures
    long mTimeStamp = -1;

    //bool that lets the texture matrix get recalculated
    AtomicBoolean mTextureNeedsUpdate = new AtomicBoolean(false); //texture matrices need recalculation

    /**
     * Size of the last frame received; both stay 0 until the first update, and a zero height makes
     * aspect ratios fall back to 4:3.
     */
    int mWidth  = 0;
    int mHeight = 0;

    //mirrors
    boolean mirrorX = false;
    boolean mirrorY = false;

    /**
     * Bounds size the texture matrix was last built for, stored truncated to int.
     */
    int mScreenWidth = 0;
    int mScreenHeight = 0;

    private String mStreamId = "";

    /**
     * Starts at -1; RenderRoleHeadsUp3 draws black while it is negative.
     */
    long getTimeStamp() {
        return mTimeStamp;
    }

    void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public String getStreamId() { return mStreamId; }

    public void setStreamId(String streamId) { mStreamId = streamId; }

    //methods for creating the texture matrix values
    //--------------------------------------------------------
	float[] createTextureMatrixForTexture(TextureRaw texture, RectF boundsRect) {
        float [] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return createTextureMatrixForTexture(texture, boundsRect, matrix);
    }

    // builds the texture matrix on top of a given base matrix (identity when null).
	float[] createTextureMatrixForTexture(TextureRaw texture, RectF boundsRect, float[] baseTextureMatrix) {
        if (baseTextureMatrix == null) {
            baseTextureMatrix = new float[16];
            Matrix.setIdentityM(baseTextureMatrix, 0);
        }

        // 4:3 is the fallback for either ratio when a height is zero, so an empty panel or texture
        // never divides by zero.
        float panelAspectRatio = 4.0f / 3.0f;
        float videoAspectRatio = 4.0f / 3.0f;
        if (boundsRect.height() != 0) {
            panelAspectRatio = boundsRect.width() / boundsRect.height();
        }
        if (texture.getHeight() != 0) {
            videoAspectRatio = (float)texture.getWidth() / texture.getHeight();
        }

        // Span of the texture's own coordinate range; the scale below maps 0..1 onto it.
        float width = texture.mCoordinates[2] - texture.mCoordinates[0];
        float height = texture.mCoordinates[3] - texture.mCoordinates[1];

        float matrix[] = new float[16];
        Matrix.setIdentityM(matrix, 0);

        //scale for mirroring
        if (texture.isMirrorX()) {
            height *= -1.0;
        }
        if (texture.isMirrorY()) {
            width *= -1.0;
        }

        // Mirroring negates a scale, and the translate below shifts back by one, so 0..1 maps to
        // span..0: with span 1, y = 0 gives 1 and y = 1 gives 0. mirrorX flips the vertical axis
        // and mirrorY the horizontal one.
        Matrix.scaleM(matrix, 0, width, height, 1.0f);

        if (texture.isMirrorX()) {
            Matrix.translateM(matrix, 0, 0.0f, -1.0f, 0.0f);
        }
        if (texture.isMirrorY()) {
            Matrix.translateM(matrix, 0, -1.0f, 0.0f, 0.0f);
        }

        float[] tempArray = matrix.clone();
        // matrix = mirror * base, so the base transform is applied to coordinates before the span
        // and mirror scale.
        Matrix.multiplyMM(matrix, 0, tempArray, 0, baseTextureMatrix, 0);

        //scale horizontally by the panel/video aspect ratio and shift so the centers line up
        float ratio = panelAspectRatio / videoAspectRatio;
        // The shift keeps x = 0.5 fixed. Example: a 16:9 panel over 4:3 video gives ratio 1.333
        // and shift -0.167, so x from 0 to 1 samples -0.167 to 1.167. Only x is adjusted; y is
        // never scaled here.
        float translateX = (1 - ratio) * 0.5f;
        Matrix.translateM(matrix, 0, translateX, 0.0f, 0.0f);
        Matrix.scaleM(matrix, 0, ratio, 1.0f, 1.0f);

        return matrix;
    }

    //convenience method for activating, binding, and uniform/vertex attaching textures to shaders.
    void activateTexture(TextureRaw texture, Shader shader, String layoutHandleName, int handleOffset,
                         String coordinateHandleName, String matrixHandleName, float[] textureMatrix, FloatBuffer textureCoords)
    {
        // handleOffset picks the texture unit, and the sampler uniform must receive the same
        // number, so both calls below use it.
        int textureHandle = shader.getUniformLocation(layoutHandleName);
        int coordsHandle = shader.getAttribLocation(coordinateHandleName);
        int matrixHandle = shader.getUniformLocation(matrixHandleName);

        //draw texture - Involves activating, binding, then uniform/vertex attaching.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + handleOffset);
        texture.bind();

        //attach texture to shader
        GLES30.glUniform1i(textureHandle, handleOffset);

        //send texture matrix to shader
        GLES30.glUniformMatrix4fv(matrixHandle, 1, false, textureMatrix, 0);

        //attach coordinates to shaders
        textureCoords.position(0);
        // The buffer was rewound above because a client-side Buffer is read from its current
        // position.
        GLES30.glVertexAttribPointer(coordsHandle, 2, GLES30.GL_FLOAT, false, 0, textureCoords);
        GLES30.glEnableVertexAttribArray(coordsHandle);
    }


    //setup hook for subclasses; does nothing by default.
    public void setup() {}

    //lifecycle
    //teardown hook for subclasses; does nothing by default.
    public void tearDown() {};

    //this method is called to receive a raw set of data for this renderable to update from
    public abstract void updateWithHandle(BufferHandle handle);

    //the following method activates all the values of the renderable
    public abstract void enable(Shader shader, int handleOffset, RectF boundsRect);

    //the following method cleans up/disables all the values of the renderable
    public abstract void disable(Shader shader);

    //the number of texture locations this renderable uses
    public int getNumberOfLocations() { return 1; }

    /**
     * 4:3 until a frame with a nonzero height arrives.
     */
    public float getRenderableAspectRatio() {
        return mHeight != 0 ? (float)mWidth/mHeight : 4.0f/3.0f;
    }


    //abstract methods for getting info from the extended class, regarding it's structure.
    public abstract Texture[] getTextures();
    public abstract Buffer.ImageEnum getInputImageType();

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

}
