/*
 * Draws a straight arrow between two telestration points with OpenGL ES: a rectangular shaft plus
 * a triangular head whose base sits at the end point and whose tip lies one head length beyond it.
 * The geometry is laid out from the origin along the positive X axis. A model matrix then rotates
 * it to the segment's direction, moves it to the start point and divides by the screen size.
 * createArrow, setEndPosition, setZIndex, setArrowWidthScale and update only store values and
 * raise mNeedsUpdate. render rebuilds the vertex buffer and matrix under the object's lock when
 * that flag is set, while the fixed index buffer is built once in setupGL.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class TelestrationDrawableArrow extends TelestrationDrawable {

    /**
     * Multiplies the head length, head width and shaft width read from resources; the shaft length
     * comes from the distance between the points and is not scaled.
     */
    private float                   arrowWidthScale           = 1f;
    /**
     * Raised by the setters whenever the geometry may change and cleared at the end of
     * _setupTriangleVertex; volatile so a change made on another thread is seen by the render
     * thread.
     */
    private volatile boolean        mNeedsUpdate              = false;
    private PointF                  mStartPoint               = null;
    private PointF                  mEndPosition              = null;
    private FloatBuffer             mVertexBuffer             = null;
    private ShortBuffer             mTriangleBuffer           = null;
    /**
     * Model matrix passed to the shader as transformationMatrix; _updateMatrix replaces it with a
     * new array instead of writing into the old one.
     */
    private float[]                 mTransformationMatrix     = new float[16];

    public TelestrationDrawableArrow(String id,
                                     String viewTag,
                                     PointF start,
                                     PointF end,
                                     float zIndex) {
        // Falls back to the colour #FF0000.
        this(id, viewTag, start, end, zIndex, "#FF0000");
    }

    public TelestrationDrawableArrow(String id,
                                     String viewTag,
                                     PointF start,
                                     PointF end,
                                     float zIndex,
                                     String hexColor) {
        super(id, viewTag, zIndex, hexColor);
        this.mDrawableType = "arrows";
        createArrow(start, end);
    }

    @Override
    public void setZIndex(float zIndex) {
        super.setZIndex(zIndex);
        // The z index is written into every vertex, so the vertex buffer has to be rebuilt.
        mNeedsUpdate = true;
    }

    @Override
    public void setupGL() {

        if (mInitialized)
            return;

        // Room for 9 shorts: 9 * 16 / 8 = 18 bytes, in native byte order as OpenGL reads client
        // memory.
        ByteBuffer buffer = ByteBuffer.allocateDirect(9 * Short.SIZE / 8); // #indices * bits / 8
        buffer.order(ByteOrder.nativeOrder());
        mTriangleBuffer = buffer.asShortBuffer();
        // Vertices 0 to 3 form the shaft rectangle as two triangles sharing the 0–2 diagonal;
        // vertices 4, 5 and 6 form the head.
        mTriangleBuffer.put(new short[]{ 0, 1, 2,
                                         0, 2, 3,
                                         4, 5, 6});
        // Rewinds so glDrawElements reads from the first index.
        mTriangleBuffer.position(0);
        super.setupGL();
    }

    public void setArrowWidthScale(float scale) {
        if (this.arrowWidthScale != scale) {
            this.arrowWidthScale = scale;
            this.mNeedsUpdate = true;
        }
    }

    @Override
    public void tearDown() {
        // Clearing the flag makes the next setupGL allocate the index buffer again; the vertex
        // buffer and matrix are kept.
        mInitialized = false;
    }

    @Override
    public void render(Shader shader, Rect screen) {

        // Nothing is drawn until both ends exist.
        if (mStartPoint == null || mEndPosition == null)
            return;

        setupGL();
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        // Convert the start and end coordinates to current screen coordinates, the canvas may have been resized.
        PointF updatedStartPoint = TelestrationManager.getInstance().getTelestrationModel().pointToScreenCoordinates(mStartPoint, screen);
        PointF updatedEndPosition = TelestrationManager.getInstance().getTelestrationModel().pointToScreenCoordinates(mEndPosition, screen);

        // Geometry and matrix are recomputed only when flagged or never built; otherwise the ones
        // from an earlier frame are reused.
        if (_needsUpdate() || mVertexBuffer == null) {
            synchronized (this) {
                _setupTriangleVertex(updatedStartPoint, updatedEndPosition);
                _updateMatrix(updatedStartPoint, updatedEndPosition, screen);
            }
        }

        int positionAttribute = shader.getAttribLocation("position");
        int colorUniform = shader.getUniformLocation("color");
        int modelMatrixUniform = shader.getUniformLocation("transformationMatrix");

        GLES30.glUniformMatrix4fv(modelMatrixUniform, 1, false, mTransformationMatrix, 0);
        GLES30.glUniform3fv(colorUniform, 1, mColor);
        GLES30.glVertexAttribPointer(positionAttribute, 3, GLES30.GL_FLOAT, false, 0, mVertexBuffer);
        GLES30.glEnableVertexAttribArray(positionAttribute);

        // Nine indices: six for the shaft and three for the head.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 9,  GLES30.GL_UNSIGNED_SHORT, mTriangleBuffer);
        GLES30.glDisableVertexAttribArray(positionAttribute);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }

    public void createArrow(PointF start, PointF end) {
        synchronized (this) {
            this.mStartPoint = start;
            this.mEndPosition = end;
            this.mNeedsUpdate = true;
        }
    }

    public void setEndPosition(PointF movedPoint) {
        synchronized (this) {
            this.mEndPosition = movedPoint;
            this.mNeedsUpdate = true;
        }
    }

    private void _setupTriangleVertex(PointF start, PointF end) {

        Resources resources = HLGssVideoManager.getInstance().getContext().getResources();
        // Resource sizes are whole pixels; with a scale of 1.5 a 10 px head length becomes 15.
        float arrowHeadLength       = resources.getDimensionPixelSize(R.dimen.telestration_arrow_head_length) * arrowWidthScale;
        float arrowHeadWidth        = resources.getDimensionPixelSize(R.dimen.telestration_arrow_head_width) * arrowWidthScale;
        float arrowBodyWidth        = resources.getDimensionPixelSize(R.dimen.telestration_line_width) * arrowWidthScale;

        // Euclidean distance; from (100,100) to (100,200) it is 100, so the head base sits at x =
        // 100 and the tip at 100 plus the head length.
        float arrowLength = (float) Math.sqrt(Math.pow((end.x - start.x), 2) + Math.pow((end.y - start.y), 2));

        // Arrow laid out along the positive X axis: a body rectangle followed by a head triangle.
        float[] verticesData = {
            0f                  , -arrowBodyWidth / 2.0f        , mZIndex,
            0f                  , arrowBodyWidth / 2.0f         , mZIndex,
            arrowLength         , arrowBodyWidth / 2.0f         , mZIndex,
            arrowLength         , -arrowBodyWidth / 2.0f        , mZIndex,
            arrowLength         , arrowHeadWidth / 2.0f         , mZIndex,
            arrowLength         , -arrowHeadWidth / 2.0f        , mZIndex,
            arrowLength + arrowHeadLength, 0f, mZIndex
        };

        // 7 vertices * 3 floats * 4 bytes = 84 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(7 * 3 * Float.SIZE / 8); // #vertices * coords * bits / 8
        buffer.order(ByteOrder.nativeOrder());
        mVertexBuffer = buffer.asFloatBuffer();
        mVertexBuffer.put(verticesData);
        mVertexBuffer.position(0);

        synchronized (this) {
            // Cleared before _updateMatrix runs; render already holds this lock, so this nested
            // block re-enters it.
            this.mNeedsUpdate = false;
        }
    }

    private boolean _needsUpdate() {
        synchronized (this) {
            // A raised flag counts only when both points exist.
            return mStartPoint != null && mEndPosition != null && mNeedsUpdate;
        }
    }

    private void _updateMatrix(PointF start, PointF end, Rect screen) {

        double rawAngle = Math.toDegrees(Math.atan2(end.y - start.y, end.x - start.x));
        // Negative angles are moved into 0 to 360 without changing the rotation: a direction with
        // dx = dy = -1 gives -135°, which becomes 225°.
        double rotationAngle = rawAngle < 0 ? rawAngle + 360 : rawAngle;

        float[] rotationMatrix = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.rotateM(rotationMatrix, 0, (float) rotationAngle, 0, 0, 1f);

        // Get translation matrix
        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, start.x, start.y, 0);

        // Get scaling matrix, keep pixel uniform
        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        // Divides pixel positions by the screen size, so on a 1920 × 1080 screen x = 960 becomes
        // 0.5.
        Matrix.scaleM(scaleMatrix, 0, 1f / screen.width(), 1f / screen.height(), 1f);

        float[] translationRotationMatrix = new float[16];
        Matrix.multiplyMM(translationRotationMatrix, 0, translationMatrix, 0, rotationMatrix, 0);

        mTransformationMatrix = new float[16];
        // The result is scale × translation × rotation, so a vertex is rotated about the origin
        // first, then moved to the start point, then scaled; another multiplication order would
        // rotate about a different point.
        Matrix.multiplyMM(mTransformationMatrix, 0, scaleMatrix, 0, translationRotationMatrix, 0);
    }

    public boolean update(PointF endPoint, float zIndex, String hexColor) {
        // update all the telestration arrow parameters that can change during runtime if different form the existing ones
        // ignore the start point because it does not change

        boolean didUpdate = false;
        // A null end point keeps the current one; the start point is never changed here.
        if (endPoint != null && !endPoint.equals(mEndPosition)) {
            mEndPosition = endPoint;
            didUpdate   = true;
        }

        if (zIndex != mZIndex) {
            setZIndex(zIndex);
            didUpdate = true;
        }

        // hexColor must not be null, since equals is called on it.
        if (!hexColor.equals(mHexColor)) {
            setColorHex(hexColor);
            didUpdate = true;
        }

        // Assigning the end point directly does not raise the flag, so it is raised here for any
        // change.
        if (!mNeedsUpdate && didUpdate)
            mNeedsUpdate = true;

        return  didUpdate;
    }
}
