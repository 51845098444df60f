/*
 * Base for GL textures: subclasses bind and free the GL object, and all share a name, pixel size
 * and a texture-space rectangle.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public abstract class Texture {
    protected String mName;
    protected int mWidth;
    protected int mHeight;
    float[] mCoordinates;

    public Texture() {
        this.mName = null;
        this.mWidth = 0;
        this.mHeight = 0;
        // Rectangle as left, bottom, right, top; the default covers the whole texture, 0 to 1 on
        // both axes.
        this.mCoordinates = new float[]{0.0f, 0.0f, 1.0f, 1.0f};
    }

    abstract public void bind();

    abstract public void destroy();

    public float[] getCoordinates() {
        return mCoordinates;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getName() {
        return mName;
    }
}
