/*
 * Mutable free-hand curve telestration item whose points, zIndex and color are filled in by
 * setters.
 */
package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A 2D free-hand curve. setPoints keeps the given list; addPoints appends to the current one.
 */
public class Curve extends Ownable {

    /**
     * Starts as an empty ArrayList so that addPoints works before any setPoints call.
     */
    private List<PointF> points = new ArrayList<>();
    private float zIndex;
    private String color;

    public List<PointF> getPoints() {
        return points;
    }

    /**
     * After this, addPoints appends into the caller's list. A null or unmodifiable list makes the
     * next addPoints throw.
     */
    public void setPoints(List<PointF> points) {
        this.points = points;
    }

    /**
     * Appends in order, so points received in pieces extend the curve end to end.
     */
    public void addPoints(List<PointF> points) {
        this.points.addAll(points);
    }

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
