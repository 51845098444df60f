/*
 * This is the contract that CurveSmoother.processPoints drives. Queued control points in the ADDED
 * state become world points, and the spline is written into the translated-points buffer from
 * getPointsIndex onward. generateTriangles then builds the drawable geometry.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.WorldPoint;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

interface SmoothableCurve {
    boolean isNeedsUpdate();

    void setNeedsUpdate(boolean _needsUpdate);

    List<WorldPoint> getWorldPoints();

    void setPointsIndex(int _pointsIndex);

    int getPointsIndex();

    LinkedList<ControlPoint> getControlPoints();

    void putNewPointsInTargetSpace(Rect screenRect, ControlPoint controlPoint);

    void setTranslatedPointsBuffer(FloatBuffer _mBezierBuffer);

    void generateTriangles();

    FloatBuffer getTranslatedPointsBuffer();
}
