package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;

import com.renvevex.libballyhooj.gss.models.WorldPoint;

/**
 * One touch point of a telestration on its way into the drawing: the touch in view coordinates,
 * the same point in video image coordinates, and the point it was translated to (a world point
 * for AR telestrations, a normalized point for 2D curves). A new point starts as ADDED.
 */
public class ControlPoint {

    public enum State {
        ADDED,
        TRANSLATING,
        TRANSLATED,
        DRAWN,
        FAILED
    }

    private final PointF touchPoint;
    private PointF imagePoint;
    private WorldPoint translatedPoint;
    private volatile State state = State.ADDED;

    public ControlPoint(PointF touchPoint) {
        this.touchPoint = touchPoint;
    }

    public PointF getTouchPoint() {
        return touchPoint;
    }

    public PointF getImagePoint() {
        return imagePoint;
    }

    public void setImagePoint(PointF imagePoint) {
        this.imagePoint = imagePoint;
    }

    public WorldPoint getTranslatedPoint() {
        return translatedPoint;
    }

    public void setTranslatedPoint(WorldPoint translatedPoint) {
        this.translatedPoint = translatedPoint;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
