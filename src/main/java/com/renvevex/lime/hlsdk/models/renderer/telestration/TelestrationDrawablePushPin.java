package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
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

/**
 * Draws one fixed-size textured pin at a single point. The pin is placed in screen space on every
 * frame and scaled about that point through mModelMatrix.
 */
public class TelestrationDrawablePushPin extends TelestrationDrawable
{

    ////////////////////////////
    // FIELDS
    ////////////////////////////

    // shape

    protected DrawablePlane mPlane = null;
    protected Texture pushPinTexture = null;
    /**
     * Pin side in pixels is 64 dp, so 128 px at density 2.0. It sets both the plane size and the
     * anchor offsets in getOffsetRect.
     */
    protected int mSize = (int) (64 * Resources.getSystem().getDisplayMetrics().density); // scale it to the screen pixel density

    /**
     * Stays null until a point is set, and render draws nothing while it is null.
     */
    protected PointF mPoint = null;

    protected FloatBuffer mCoordsBuffer = null;

    protected float mScale = 1.0f;
    protected float[] mModelMatrix = new float[16];
    // need to recalculate the model matrix?
    protected boolean mNeedUpdate;



    ////////////////////////////
    // CONSTRUCTOR
    ////////////////////////////

    public TelestrationDrawablePushPin(String owner, String uid, PointF point, String color)
    {
        super(owner, uid, 0.0f, color);
        mDrawableType = "push_pins";
        createPushPin(point);
        // The plane starts as an mSize square at the origin. render moves it to the current point
        // on every frame with updatePosition.
        mPlane = new DrawablePlane("PushPin", new RectF(0.0f, 0.0f, mSize, mSize));

        // reset matrix to identity (no transform)
        Matrix.setIdentityM(mModelMatrix, 0);
        // need to recalculate the matrix before transforming it?
        mNeedUpdate = true;
    }


    ////////////////////////////
    // METHODS
    ////////////////////////////

    //////////////////////////////////////////////////
    // OVERRIDDEN METHODS

    @Override
    public void setupGL()
    {
        // The texture is created once per init cycle. tearDown clears mInitialized, so the next
        // setupGL creates the texture again.
        if (mInitialized)
            return;

        createPushPinTexture();

        super.setupGL();
    }

    @Override
    public void tearDown()
    {
        // always reset the initialization gate

        mInitialized = false;
    }

    public void pause()
    {
        // Only the reference is dropped here. resume recreates both the texture and the coordinate
        // buffer.
        pushPinTexture = null;
    }

    public void resume()
    {
        createPushPinTexture();
    }

    @Override
    public void render(Shader shader, Rect viewRect)
    {
        // don't render if the point isn't set yet!

        if (mPoint == null) return;

        // ensure we're initialized

        if (!mInitialized)
            setupGL();

        // get the on-screen coordinates for our point

        PointF screenPoint = TelestrationManager.getInstance().getTelestrationModel().pointToScreenCoordinates(mPoint, viewRect);

        // update the model matrix?

        if (mNeedUpdate)
        {
            // The matrix is rebuilt on the first frame, after setScale changes the scale and after
            // setPoint moves the pin, using this frame's screen point as the pivot.
            updateModelMatrix(screenPoint, viewRect);
            mNeedUpdate = false;
        }

        int aTextureCoordLocation = shader.getAttribLocation("a_textureCoordinate");
        int uTextureLocation = shader.getUniformLocation("s_texture");
        int uColorLocation = shader.getUniformLocation("color");

        // push the modelmatrix into the shader as a uniform

        int uniformMatrixLocation = shader.getUniformLocation("modelMatrix");
        GLES30.glUniformMatrix4fv(uniformMatrixLocation, 1, false, FloatBuffer.wrap(mModelMatrix));

        // render textured

        GLES30.glEnable(GLES30.GL_BLEND);
        // Standard alpha blending, so transparent texels of the pin leave what is behind them
        // visible.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        // Activate/bind texture unit 0
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);

        // Bind the push pin texture
        pushPinTexture.bind();

        // Set sampler to use the active texture unit
        GLES30.glUniform1i(uTextureLocation, 0);

        // set texture coordinates data

        GLES30.glVertexAttribPointer(aTextureCoordLocation, 2, GLES30.GL_FLOAT, false, 0, mCoordsBuffer);
        GLES30.glEnableVertexAttribArray(aTextureCoordLocation);

        // set color data

        GLES30.glUniform3fv(uColorLocation, 1, mColor);

        // render

        RectF posRect = new RectF(screenPoint.x - mSize / 2f, screenPoint.y + mSize / 2f, screenPoint.x + (mSize / 2f), screenPoint.y - (mSize / 2f));
        // posRect is centred on the point with top = y + half and bottom = y - half, so y grows
        // upward here. The offset then moves the whole rect away from the anchor.
        posRect = getOffsetRect(posRect);

        mPlane.updatePosition(posRect);

        mPlane.render(shader.program());
        GLES30.glDisableVertexAttribArray(aTextureCoordLocation);

        GLES30.glDisable(GLES30.GL_BLEND);
    }

    private RectF getOffsetRect(RectF src)
    {
        // shift the pin image relative to its anchor point

        float xoffset = 0.10f;
        float yoffset = 0.40f;

        // Offsets are fractions of mSize. With mSize 128, the rect moves +12.8 px in x and +51.2
        // px in y.
        RectF dst = new RectF(src.left + (xoffset * mSize), src.top + (yoffset * mSize), src.right + (xoffset * mSize), src.bottom + (yoffset * mSize));
        return dst;
    }

    //////////////////////////////////////////////////
    // SPECIFIC METHODS

    private void createPushPinTexture()
    {
        pushPinTexture = TextureManager.getInstance().createTexture("PushPin", R.raw.icon2d_pin_on);

        // Four corners built from the texture's coordinate bounds. Their order has to follow the
        // plane's vertex order, or the image comes out flipped or rotated.
        float[] mCoords = {
                pushPinTexture.getCoordinates()[0],     pushPinTexture.getCoordinates()[3],
                pushPinTexture.getCoordinates()[0],     pushPinTexture.getCoordinates()[1],
                pushPinTexture.getCoordinates()[2],     pushPinTexture.getCoordinates()[1],
                pushPinTexture.getCoordinates()[2],     pushPinTexture.getCoordinates()[3]
        };

        ByteBuffer byteBuf;
        // A native-order direct buffer is needed for a client-side GL attribute array. 8 floats *
        // 4 bytes = 32 bytes.
        byteBuf = ByteBuffer.allocateDirect(mCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mCoordsBuffer = byteBuf.asFloatBuffer();
        // position(0) rewinds after put, so GL reads from the first coordinate.
        mCoordsBuffer.put(mCoords).position(0);
    }

    public void createPushPin(PointF point)
    {
        mPoint = point;
    }

    public void setPoint(PointF point)
    {
        mPoint = point;
        mNeedUpdate = true;
    }

    public void setColor(String hexColor)
    {
        Timber.d(">>>>> setColor::%s", hexColor);

        _setColor(hexColor);
    }

    /**
     * Applies colour, point and depth from a state update. Returns true if any of them changed, so
     * the caller can trigger a single refresh for many pins.
     */
    public boolean update(PointF releaseTouchPos, float depth, String color)
    {
        boolean touched = false;

        if (!TextUtils.equals(color, getHexColor()))
        {
            setColor(color);
            touched = true;
        }

        // releaseTouchPos must not be null. PointF.equals compares x and y.
        if (!releaseTouchPos.equals(mPoint))
        {
            setPoint(releaseTouchPos);
            touched = true;
        }

        if (depth != mZIndex)
        {
            setZIndex(depth);
            touched = true;
        }

        return touched;
    }

    public float getScale()
    {
        return mScale;
    }
    /**
     * The matrix is marked stale only on a real change, so setting the same scale costs no
     * rebuild.
     */
    public void setScale(float scale)
    {
        if (scale != mScale)
        {
            mScale = scale;
            mNeedUpdate = true;
        }
    }

    /**
     * Builds T(p) * S * T(-p), which scales about p. With p = (100,50) and scale 2, (110,50) maps
     * to (120,50). Scale z is 0, which flattens z.
     */
    protected void updateModelMatrix(PointF worldPoint, Rect viewRect)
    {
        PointF translatePoint = worldPoint;

        // create the 3 matrices

        float[] translateNegativeMatrix = new float[16];
        float[] translatePositiveMatrix = new float[16];
        float[] scaleMatrix = new float[16];

        // create a temporary matrix for the intermediate product

        float[] temp = new float[16];

        // these will later be transformed into modelMatrix

        Matrix.setIdentityM(translateNegativeMatrix, 0);
        Matrix.setIdentityM(translatePositiveMatrix, 0);
        Matrix.setIdentityM(scaleMatrix, 0);

        // set up translation and scaling, with pivot from translate point

        Matrix.translateM(translateNegativeMatrix, 0, -translatePoint.x, -translatePoint.y, 0.0f);
        Matrix.translateM(translatePositiveMatrix, 0, translatePoint.x, translatePoint.y, 0.0f);

        Matrix.scaleM(scaleMatrix, 0, mScale, mScale, 0.0f);

        // 1. temp = (Scale) * (Trans-Negative)
        // 2. modelMatrix = (Trans-Positive) * (temp)

        Matrix.multiplyMM(temp, 0, scaleMatrix, 0, translateNegativeMatrix, 0); // = (Scale) * (Trans-Negative)
        Matrix.multiplyMM(mModelMatrix, 0, translatePositiveMatrix, 0, temp, 0); // modelMatrix = (Trans-Positive) * (temp)
    }

}
