package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.tinysplinej.TinySplineJ;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * This provides functionality to smooth/interpolate a series of points to a bezier curve and further
 * convert that to a series of line segments that can be drawn using openGL.
 */

class CurveSmoother {
    /**
     * Output samples per control point. Every curve buffer size scales with this.
     */
    static final int POINT_COUNT_PER_STEP = 10;

    // Number of control points to include in curve out of history (before index)
    private static final int OVERLAP_CONTROL_POINTS = 4;

    // Minimum number of control points to evaluate B-Spline
    private static final int MIN_BSPLINE_POINT_SIZE = OVERLAP_CONTROL_POINTS;

    /**
     * One more than the overlap. Evaluation starts this many points back, and the first point's
     * worth of output is skipped.
     */
    private static final int PREV_CONTROL_POINT_SIZE = MIN_BSPLINE_POINT_SIZE + 1;

    /*
     * Calculate Bezier Curve using TinySpline library.
     */
    static FloatBuffer createBezierCurve(float[] screenPoints) throws Exception{
        // Input is xyz triples, and a trailing partial triple is ignored. Example: 18 floats give
        // 6 points, 60 samples, 180 output floats and step 1/60. A negative status throws.
        int newPointCount = (screenPoints.length / 3) * POINT_COUNT_PER_STEP;
        FloatBuffer ret = FloatBuffer.allocate(newPointCount * 3);
        int error = TinySplineJ.createBezierCurve(3, 3, screenPoints, screenPoints.length / 3, 1f / newPointCount, ret.array());
        if (error < 0) {
            throw new Exception("error evaluating curve: " + error);
        }
        return ret;
    }

    /**
     * Process the points in the path into a bspline curve, and update the mPoints buffer.
     * @param smoothable - Representation of the curve that is being modeled via telestration.
     * @param screenRect - Size of the window in screen space, so that the points can be scales into
     *                   view space defined by openGL.
     * @return Returns false if there are not enough world points to evaluate the curve.
     */
    static boolean processPoints(SmoothableCurve smoothable, Rect screenRect) {
        // False on null or on fewer than 4 world points. Otherwise true, even when nothing was
        // redrawn.
        if (smoothable == null) {
            return false;
        }

        // Locks are taken smoothable first, then its world points list. Keep that order
        // everywhere.
        synchronized (smoothable) {
            if (getOldestControlPoint(smoothable.getControlPoints()) == null) {
                // If we don't have a single control point to add, check to see if any images points
                // have been received and should be processed into world control points.
                if (smoothable.getWorldPoints().size() < MIN_BSPLINE_POINT_SIZE)
                    return false;
            } else {
                // get next world points from mControlPoints.
                // Move the next controlPoints into the world buffer and provide for a way to extract
                // events as the state of controlPoints change (mark as finished, etc)
                ListIterator<ControlPoint> cur = smoothable.getControlPoints().listIterator(0);
                ControlPoint controlPoint;
                while (cur.hasNext()) {
                    controlPoint = cur.next();
                    // ADDED points are handed over for conversion. DRAWN and FAILED points leave
                    // the queue, and TRANSLATED points stay until drawn.
                    switch(controlPoint.getState()) {
                        case ADDED: // New Point
                            smoothable.putNewPointsInTargetSpace(screenRect, controlPoint);
                            break;

                        case DRAWN: // Point successfully drawn to screen and sent remotely.
                        case FAILED:    // Point could not be evaluated (hit test failed...)
                            cur.remove();
                            break;

                        case TRANSLATED: // Waiting for drawing to complete
                        default:
                            // Do nothing
                    }
                }

                // Check to make sure at least 4 world points have come in to calculate the bezier curve.
                if (smoothable.getWorldPoints().size() < MIN_BSPLINE_POINT_SIZE)
                    return false;

                smoothable.setNeedsUpdate(true);
            }

            // Check to see if anything is queued up and needs to be drawn to the screen...
            if (smoothable.isNeedsUpdate()) {
                synchronized (smoothable.getWorldPoints()) {
                    smoothable.setNeedsUpdate(false);

                    // see if we should initialize the screen buffer or just append additional bezier steps
                    initScreenBuffer(smoothable);
                    evaluateBSpline(smoothable);
                    smoothable.generateTriangles();

                    // Update states for the controlPoints that were drawn in this go around.
                    ListIterator<ControlPoint> cur = smoothable.getControlPoints().listIterator(0);
                    // Only the leading run of TRANSLATED points becomes DRAWN. Points after the
                    // first other state wait for a later pass.
                    while (cur.hasNext()) {
                        ControlPoint controlPoint = cur.next();
                        if (controlPoint.getState() == ControlPoint.State.TRANSLATED) {
                            controlPoint.setState(ControlPoint.State.DRAWN);
                        } else
                            break;
                    }
                }
            }

            return true;
        }
    }

    /*
     * Returns the oldest queued control point, or null if there is none.
     */
    private static ControlPoint getOldestControlPoint(LinkedList<ControlPoint> controlPoints) {
        // If we don't have any new points, we are done!
        if (controlPoints.size() == 0 )
            return null;

        return controlPoints.getFirst();
    }

    /*
     * (re)initialize the buffer used for storing the curves that is drawn to the screen.
     */
    private static void initScreenBuffer(SmoothableCurve smoothable) {
        // World points * 10 samples * 3 floats * 4 bytes. Example: 8 points give 960 bytes (240
        // floats). Old samples are copied in, and if they don't fit the buffer starts empty.
        ByteBuffer buffer = ByteBuffer.allocateDirect(smoothable.getWorldPoints().size() * POINT_COUNT_PER_STEP * 3 * 4 );
        buffer.order(ByteOrder.nativeOrder());

        // Need to check if we should initialize the buffer or just continue appending to what have
        if ( smoothable.getTranslatedPointsBuffer() != null) {
            try {
                FloatBuffer newBuffer = buffer.asFloatBuffer();
                smoothable.getTranslatedPointsBuffer().position(0);
                newBuffer.put(smoothable.getTranslatedPointsBuffer()).position(0);
                smoothable.setTranslatedPointsBuffer(newBuffer);
            } catch (BufferOverflowException doh) {
                smoothable.setTranslatedPointsBuffer(buffer.asFloatBuffer());
            }
        } else {
            smoothable.setTranslatedPointsBuffer(buffer.asFloatBuffer());
        }
    }

    /*
     * Re-evaluate the curve over the most recent world points and write the new part of it
     * into the translated points buffer.
     */
    private static void evaluateBSpline(SmoothableCurve smoothable) {
        // Example with pointsIndex 10 and 12 world points: cur = 6 and prev = 5, so points 5..11
        // give 7 * 30 = 210 floats. The first (6-5)*30 = 30 are skipped, and writing starts at
        // (10-4)*30 = 180, ending exactly at capacity 12*30 = 360.
        int pointIndex = smoothable.getPointsIndex();
        int curStartPoint = pointIndex - MIN_BSPLINE_POINT_SIZE;
        int prevStartPoint = pointIndex - PREV_CONTROL_POINT_SIZE;

        // If not many points exist, reevaluate the curve from scratch
        if (prevStartPoint < 0)
            prevStartPoint = 0;

        // Control points for the curve.
        List<WorldPoint> points = new ArrayList<>(smoothable.getWorldPoints().subList(prevStartPoint, smoothable.getWorldPoints().size()));

        // Start Evaluating Bezier Curve:
        float[] bSpline = generateCurve(points);

        int bSplineIndex = (curStartPoint > prevStartPoint) ? ((curStartPoint - prevStartPoint) * POINT_COUNT_PER_STEP * 3) : 0;
        int translatedIndex = (pointIndex > 0) ? ((pointIndex - OVERLAP_CONTROL_POINTS) * POINT_COUNT_PER_STEP * 3) : 0;

        smoothable.getTranslatedPointsBuffer().position(translatedIndex);
        smoothable.getTranslatedPointsBuffer().put(bSpline, bSplineIndex, bSpline.length - bSplineIndex).position(0);
        // Next pass continues from the current end.
        smoothable.setPointsIndex(smoothable.getWorldPoints().size());
    }

    /*
     * Generate an interpolation curve using TinySpline.
     * Will generate POINT_COUNT_PER_STEP points for every point in bSpline
     */
    private static float[] generateCurve(List<WorldPoint> bSplineRequest) {
        // Cubic, so at least 4 control points, matching MIN_BSPLINE_POINT_SIZE.
        int dim = 3; // Dimensions
        int degree = 3;

        float[] bSplineIn = new float[bSplineRequest.size() * 3];
        for (int i = 0; i < bSplineRequest.size(); i++) {
            WorldPoint p = bSplineRequest.get(i);
            bSplineIn[i*3 + 0] = p.x;
            bSplineIn[i*3 + 1] = p.y;
            bSplineIn[i*3 + 2] = p.z;
        }

        // Calculate the number of control points (we have 3 coordinates per control point)
        int ctrlp_len = bSplineIn.length / dim;
        // Calculate the spline's resolution (number of "hops" along each curve)
        int resolution = POINT_COUNT_PER_STEP * ctrlp_len;

        // Output buffer
        float[] points = new float[resolution * dim];

        // Evaluate the generated B-Spline at the given resolution
        TinySplineJ.createBezierCurve(dim, degree, bSplineIn, ctrlp_len, 1f / resolution, points);
        return points;
    }
}
