package com.renvevex.libballyhooj.gss.models;

/**
 * A point in AR world space.
 */
public class WorldPoint {

    public final float x;
    public final float y;
    public final float z;

    public WorldPoint(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
