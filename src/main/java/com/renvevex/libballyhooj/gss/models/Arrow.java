/*
 * Mutable 2D arrow telestration item. The id and owner come from Ownable, and every other field
 * stays null or 0 until its setter runs.
 */
package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

/**
 * A 2D arrow from start to end (normalized coordinates), drawn at a depth order zIndex.
 */
public class Arrow extends Ownable {

    private PointF start;
    private PointF end;
    private float zIndex;
    private String color;

    /**
     * Returns the stored PointF itself, not a copy, so changing the returned point moves the
     * arrow.
     */
    public PointF getStart() {
        return start;
    }

    public void setStart(PointF start) {
        this.start = start;
    }

    public PointF getEnd() {
        return end;
    }

    public void setEnd(PointF end) {
        this.end = end;
    }

    /**
     * The zIndex orders this arrow against other items when drawn.
     */
    public float getzIndex() {
        return zIndex;
    }

    public void setzIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
