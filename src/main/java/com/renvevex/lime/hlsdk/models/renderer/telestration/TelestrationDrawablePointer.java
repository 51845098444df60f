/*
 * Draws a laser-pointer sprite: a textured square of mSize pixels centred on one telestration
 * point, tinted with the drawable's colour and alpha-blended over what is already drawn. setupGL
 * creates the texture and its coordinate buffer once, pause drops the texture and resume rebuilds
 * both. Each render converts the stored point to current screen coordinates and moves the
 * DrawablePlane there. The plane then issues the draw, while this class binds the texture, texture
 * coordinates and colour. update compares colour and point and applies only what differs.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.text.TextUtils;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.Texture;
import com.renvevex.lime.hlsdk.models.renderer.TextureManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import timber.log.Timber;

public class TelestrationDrawablePointer extends TelestrationDrawable {

    /**
     * Quad that is moved and drawn on every render; it starts at (0,0) with side mSize.
     */
    protected DrawablePlane mPlane      = null;
    protected Texture       mLaserTexture = null;

    /**
     * Side length of the square; render uses mSize / 2 in integer arithmetic, so an odd size such
     * as 65 gives a half-width of 32.
     */
    protected int           mSize       = 64;

    // This is a point in the telestration context coordinates frame.
    protected PointF        mPoint      = null;

    /**
     * Texture coordinates, two floats for each of the four corners.
     */
    protected FloatBuffer   mCoordsBuffer = null;

    public TelestrationDrawablePointer(String id,
                                       String viewTag,
                                       PointF point,
                                       String hexColor) {
        // Pointers are always created with z index 0.
        super(id, viewTag, 0f, hexColor);
        this.mDrawableType = "pointers";
        createPointer(point);
        this.mPlane = new DrawablePlane("laserPlane", new RectF(0, 0, mSize, mSize));
    }

    @Override
    public void setupGL()  {

        // The texture is created only once until tearDown clears the flag.
        if (mInitialized)
            return;

        createPointerTexture();
        super.setupGL();
    }

    @Override
    public void tearDown() {
        mInitialized = false;
    }

    public void pause() {
        // After pause the texture is gone, so resume has to run before the next render binds it.
        this.mLaserTexture = null;
    }

    /**
     * Recreates the pointer texture after a pause.
     */
    public void resume() {
        createPointerTexture();
    }

    private void createPointerTexture() {
        // The coordinate buffer is rebuilt together with the texture, so it matches that texture's
        // coordinates.
        mLaserTexture = TextureManager.getInstance()
                .createTexture("LaserPointer", R.raw.laser_pointer);

        // Pairs elements 0 and 2 with elements 1 and 3 to give the four corners in a fixed order:
        // (0,3), (0,1), (2,1), (2,3).
        float textureCoordinates[] = {
            mLaserTexture.getCoordinates()[0],
            mLaserTexture.getCoordinates()[3],

            mLaserTexture.getCoordinates()[0],
            mLaserTexture.getCoordinates()[1],

            mLaserTexture.getCoordinates()[2],
            mLaserTexture.getCoordinates()[1],

            mLaserTexture.getCoordinates()[2],
            mLaserTexture.getCoordinates()[3],
        };

        // 8 floats * 4 bytes = 32 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(textureCoordinates.length * Float.SIZE / 8);
        buffer.order(ByteOrder.nativeOrder());
        mCoordsBuffer = buffer.asFloatBuffer();
        mCoordsBuffer.put(textureCoordinates).position(0);
    }

    @Override
    public void render(Shader program, Rect screen) {

        if (mPoint == null)
            return;

        if (!mInitialized)
            setupGL();

        int textureCoordAttribute   = program.getAttribLocation("a_textureCoordinate");
        int textureUniform          = program.getUniformLocation("s_texture");
        int colorUniform            = program.getUniformLocation("color");

        // Blend the texture with the background using its alpha.
        GLES30.glEnable(GLES30.GL_BLEND);
        // Source color weighted by source alpha, destination color by 1 minus source alpha.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        // Texture unit 0 is made active before binding, and the sampler uniform is set to the same
        // unit 0 below.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        
        mLaserTexture.bind();
        GLES30.glUniform1i(textureUniform, 0);
        GLES30.glVertexAttribPointer(textureCoordAttribute, 2, GLES30.GL_FLOAT, false, 0, mCoordsBuffer);
        GLES30.glEnableVertexAttribArray(textureCoordAttribute);

        GLES30.glUniform3fv(colorUniform, 1, mColor);

        // Converted on every frame, so the sprite follows a resized canvas.
        PointF updatedPoint = TelestrationManager.getInstance().getTelestrationModel().pointToScreenCoordinates(mPoint, screen);

        // Top is y plus the half size and bottom is y minus it; with mSize 64 a point at (500,300)
        // gives left 468, top 332, right 532, bottom 268.
        RectF posRect = new RectF(updatedPoint.x - mSize / 2,
                updatedPoint.y + mSize / 2,
                updatedPoint.x + mSize / 2,
                updatedPoint.y - mSize / 2);

        mPlane.updatePosition(posRect);

        // The plane draws with the shader's program; the texture coordinate attribute enabled
        // above is disabled right after.
        mPlane.render(program.program());
        GLES30.glDisableVertexAttribArray(textureCoordAttribute);

        GLES30.glDisable(GLES30.GL_BLEND);
    }

    public void createPointer(PointF point) {
        this.mPoint = point;
    }

    public void setPoint(PointF updatedPoint) {
        this.mPoint = updatedPoint;
    }

    public void setColor(String colorHex) {
        Timber.d(">>>>> setColor::%s", colorHex);
        this._setColor(colorHex);
    }

    public boolean update(String hexColor, PointF point) {
        // update all the telestration pointer parameters that can change during runtime if different form the existing ones
        boolean didUpdate = false;

        // if the telestration pointer color has changed update it and mark that an update was done
        if (!TextUtils.equals(hexColor, getHexColor())) {
            // TextUtils.equals treats two nulls as equal, so a null colour matching a null current
            // colour is not a change.
            setColor(hexColor);
            didUpdate = true;
        }

        // if the telestration pointer point has changed update it and mark that an update was done
        if (!point.equals(mPoint)) {
            // point must not be null because equals is called on it; a changed point is stored as
            // given.
            setPoint(point);
            didUpdate = true;
        }

        // True when the colour, the point or both changed.
        return didUpdate;
    }
}
