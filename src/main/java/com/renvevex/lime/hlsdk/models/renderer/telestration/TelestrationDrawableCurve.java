package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * A free-hand curve drawn in a telestration overlay, built from a list of control points
 * and rendered as a triangle strip.
 */
public class TelestrationDrawableCurve extends TelestrationDrawable implements SmoothableCurve {

    private LinkedList<ControlPoint> controlPoints = new LinkedList<>();
    private float lineWidthTransformScale = 1.0f;

    /**
     * Translated points of the control points.
     */
    private final List<WorldPoint> worldPoints = new ArrayList<>();
    /**
     * Points of the curve in screen coordinates, three floats per point.
     */
    private FloatBuffer mScreenPointsBuffer = null;
    /**
     * Points representing the vertexes for the final drawn triangles to display the telestration in screen space using
     * the translated points buffer.
     */
    private FloatBuffer mTrianglePointsBuffer = null;
    /**
     * Refers to the indexes in the mTrianglePointsBuffer at which each vertex
     * should be drawn.
     */
    private ShortBuffer mTriangleIndexesBuffer = null;
    /**
     * Number of vertexes added to the triangle points buffer.
     */
    private int mTriangleCount = 0;
    /**
     * Keep track if this curve needs to recompute its points.
     */
    private volatile boolean mNeedsUpdate            = true;
    /**
     * Read once at construction, so the video manager's context must exist when the curve is
     * created.
     */
    private int mLineWidth = HLGssVideoManager.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.telestration_line_width);
    // stores the current points buffer index to be used for smoothing
    private int pointsIndex = 0;
    // ModelView translation matrix
    private float[] transformMatrix;

    public TelestrationDrawableCurve(String id,
                                     String viewTag,
                                     List<PointF> points,
                                     float zIndex,
                                     String colorHex) {
        super(id, viewTag, zIndex, colorHex);
        this.mDrawableType = "curves";

        createCurve(points);

        transformMatrix = new float[16];
        Matrix.setIdentityM(transformMatrix, 0);
    }

    public TelestrationDrawableCurve(String id,
                                     String viewTag,
                                     List<PointF> points,
                                     float zIndex) {
        this(id, viewTag, points, zIndex, "#FF0000");
    }

    @Override
    public void setZIndex(float zIndex) {
        super.setZIndex(zIndex);
        // Marks the curve for recomputation after a z change, since z is stored in every
        // translated point and vertex.
        mNeedsUpdate = true;
    }

    @Override
    public void setup() {
        super.setup();
        mScreenPointsBuffer     = null;
        mNeedsUpdate            = true;
        mInitialized            = true;
        // Drops the screen-space buffer and smoothing index and marks the curve dirty, so geometry
        // from before setup is not reused.
        pointsIndex             = 0;
    }

    void setLineWidthTransformScale(float scale) {
        if (this.lineWidthTransformScale != scale) {
            this.lineWidthTransformScale = scale;
            this.mNeedsUpdate = true;
        }
    }

    @Override
    public void tearDown() {
        mInitialized = false;
    }

    /**
     * Constructs the curve using the supplied control points.
     *
     * @param controlPoints     list of points that the curve line can pass near
     */
    private void createCurve(List<PointF> controlPoints) {
        // Add the control points to model
        synchronized (this) {
            addPoints(controlPoints);
        }
    }

    /**
     * Adds PointF instances to the internal control point list which the
     * curve passes near.
     *
     * @param points list of point coordinates
     */
    public void addPoints(List<PointF> points) {
        Timber.v("addPoints: %s", points);

        synchronized (this) {
            for (PointF point : points) {
                controlPoints.add(new ControlPoint(point));
            }
        }
    }
    
    /**
     * Render the curve that is actually drawable by the GPU.
     *
     * @param program  open gl shader
     * @param screen   screen which the curve will be drawn
     */
    @Override
    public synchronized void render(Shader program, Rect screen) {
        setupGL();
        // it needs to render telestration triangles only if the smoothing was successful
        if (CurveSmoother.processPoints(this, screen)) {
            renderTriangles(program, screen);
        }
    }

    private void renderTriangles(Shader program, Rect screen) {
        // Depth test and the attribute array are turned off again after drawing so they do not
        // carry over to other drawables.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        int positionAttribute = program.getAttribLocation("position");
        int colorUniform = program.getUniformLocation("color");
        GLES30.glUniform3fv(colorUniform, 1, mColor);
        GLES30.glVertexAttribPointer(positionAttribute, 3, GLES30.GL_FLOAT, false, 0,
                mTrianglePointsBuffer);
        GLES30.glEnableVertexAttribArray(positionAttribute);

        // mTriangleCount is the vertex count. A strip of 2k vertices draws 2k - 2 triangles.
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, mTriangleCount,  GLES30.GL_UNSIGNED_SHORT,
                mTriangleIndexesBuffer);
        GLES30.glDisableVertexAttribArray(positionAttribute);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }

    /**
     * For each point in the mScreenPointsBuffer, adds two vertexes offset on both sides of the line,
     * perpendicular to the direction towards the next point, forming a triangle strip.
     */
    @Override
    public void generateTriangles() {

        // Reads ten screen points per world point, so the screen points buffer must hold at least
        // numPoints * 3 floats. For example, 5 world points mean 50 points, or 150 floats.
        int numPoints = worldPoints.size() * 10;
        mTriangleCount = 0;

        // Each kept segment adds two vertices of 3 floats (24 bytes). For 50 points the buffer
        // holds 2400 bytes, twice 50 such pairs.
        mTrianglePointsBuffer = ByteBuffer.allocateDirect(numPoints * 6 * 4 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Two short indices (4 bytes) per pair, again doubled: 400 bytes for 50 points.
        mTriangleIndexesBuffer = ByteBuffer.allocateDirect(numPoints * 4 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();

        resetBufferPosition();
        
        float lineHeight = (lineWidthTransformScale * (mLineWidth / 2f));

        for (int pointIndex = 0; pointIndex < numPoints; pointIndex++) {
            float[] translatedPoint = getPointFromScreenPointsBuffer();
            // The last point has no successor and adds no vertices.
            if (pointIndex != numPoints - 1) {
                float[] nextTranslatedPoint = getPointFromScreenPointsBuffer();
                // Steps back one point so the next iteration reads this successor as its current
                // point.
                mScreenPointsBuffer.position(mScreenPointsBuffer.position() - 3);

                if (translatedPoint[0] == nextTranslatedPoint[0] && translatedPoint[1] == nextTranslatedPoint[1])  {
                    // Coincident points give no direction, so they are skipped.
                } else {
                    // Direction of the segment in radians, used to place the two side vertices
                    // perpendicular to it.
                    double pointAngle = Math.atan2((double) (nextTranslatedPoint[1] - translatedPoint[1]),
                            (double) (nextTranslatedPoint[0] - translatedPoint[0]));

                    if (mTriangleCount == 0) {
                        // The first segment starts at the current point.
                        addTrianglePoints(translatedPoint, pointAngle, lineHeight);
                    }
                    addTrianglePoints(nextTranslatedPoint, pointAngle, lineHeight);
                }
            }
        }
        
        resetBufferPosition();
    }

    @Override
    public void putNewPointsInTargetSpace(Rect screen, ControlPoint point) {
        // The state passes through TRANSLATING to TRANSLATED around the conversion.
        point.setState(ControlPoint.State.TRANSLATING);

        PointF touchPoint = TelestrationManager.getInstance().getTelestrationModel().pointToScreenCoordinates(point.getTouchPoint(), screen);
        // z is taken from mZIndex now, so later z changes do not alter points already stored.
        point.setTranslatedPoint(new WorldPoint(touchPoint.x, touchPoint.y, mZIndex));
        point.setState(ControlPoint.State.TRANSLATED);

        // worldPoints is guarded by its own monitor here, separately from this object.
        synchronized (worldPoints) {
            worldPoints.add(point.getTranslatedPoint());
        }
    }

    @Override
    public int getPointsIndex() {
        return pointsIndex;
    }

    @Override
    public void setPointsIndex(int index) {
        pointsIndex = index;
    }

    private void resetBufferPosition() {
        mTrianglePointsBuffer.position(0);
        mTriangleIndexesBuffer.position(0);
        mScreenPointsBuffer.position(0);
    }

    private float[] getPointFromScreenPointsBuffer() {
        return new float[] { mScreenPointsBuffer.get(), mScreenPointsBuffer.get(), mScreenPointsBuffer.get() };
    }

    private void addTrianglePoints(float[] vertex, double angle, float lineHeight) {
        // The offsets form the left normal scaled by lineHeight. For angle 0 and lineHeight 2,
        // point (10,10) yields (10,12) and (10,8). lineHeight is half the line width, so the strip
        // is mLineWidth * scale wide.
        float xOffset = (float) (lineHeight * Math.sin(angle));
        float yOffset = (float) (lineHeight * Math.cos(angle));

        float[] vertex1 = new float[3];
        vertex1[0] = vertex[0] - xOffset;
        vertex1[1] = vertex[1] + yOffset;
        vertex1[2] = vertex[2];
        float[] vertex2 = new float[3];
        vertex2[0] = vertex[0] + xOffset;
        vertex2[1] = vertex[1] - yOffset;
        vertex2[2] = vertex[2];

        mTrianglePointsBuffer.put(vertex1);
        mTrianglePointsBuffer.put(vertex2);
        // Indices simply count up, so the strip follows the order in which pairs were added.
        mTriangleIndexesBuffer.put((short) mTriangleCount);
        mTriangleIndexesBuffer.put((short) (mTriangleCount + 1));
        mTriangleCount += 2;
    }

    @Override
    public FloatBuffer getTranslatedPointsBuffer() {
        return mScreenPointsBuffer;
    }

    @Override
    public void setTranslatedPointsBuffer(FloatBuffer mScreenPointsBuffer) {
        this.mScreenPointsBuffer = mScreenPointsBuffer;
    }

    @Override
    public LinkedList<ControlPoint> getControlPoints() {
        return controlPoints;
    }

    @Override
    public List<WorldPoint> getWorldPoints() {
        return worldPoints;
    }

    @Override
    public boolean isNeedsUpdate() {
        return this.mNeedsUpdate;
    }

    @Override
    public void setNeedsUpdate(boolean needsUpdate) {
        this.mNeedsUpdate = needsUpdate;
    }

    public boolean update(List<PointF> updatedPoints, float zIndex, String hexColor) {
        // update all the telestration curve parameters that can change during runtime if different form the existing ones
        boolean didUpdate = false;

        // Only a change in point count rebuilds the curve. Moved points with the same count are
        // not picked up here.
        if (updatedPoints.size() != worldPoints.size() ) {
            // The incoming list is copied before both internal lists are cleared and refilled.
            ArrayList<PointF> newPoint = new ArrayList<>(updatedPoints);
            worldPoints.clear();
            controlPoints.clear();
            addPoints(newPoint);
            didUpdate = true;
        }

        if (zIndex != mZIndex) {
            setZIndex(zIndex);
            didUpdate = true;
        }

        // TextUtils.equals treats two nulls as equal, so a null color is accepted.
        if (!TextUtils.equals(hexColor, mHexColor)) {
            setColorHex(hexColor);
            didUpdate = true;
        }

        if (!mNeedsUpdate && didUpdate)
            mNeedsUpdate = true;

        return didUpdate;
    }
}
