package com.renvevex.lime.hlsdk.models.renderer.telestration;

public class TelestrationDepthManager {
    //Reserve fixed range of z-offsets for Telestration layers...
    private static final float MAX_Z_INDEX = 100;
    /**
     * GL depth is clamped to 0..100. Each drawable takes a 0.01 slot.
     */
    private static final float MIN_Z_INDEX = 0;
    private static final float Z_INDEX_STEP = 0.01f;


    private float mCurrentZIndex = MIN_Z_INDEX;

    /**
     * Resets the current z-Index to the minimum telestration depth available. This should happen
     * during flushing session operations, in order to restart the depth processing for the GLSurfaceView.
     */
    public synchronized void reset() {mCurrentZIndex = MIN_Z_INDEX;}
    public synchronized float getZIndex() {return mCurrentZIndex;}

    /**
     * Getter for the nextZIndex to use for a newly created telestration drawable.
     * @return z-Depth that drawable should use, as offset based on reserved range of variable
     * space.
     */
    public synchronized float getNextZIndex() {
        // Returns the middle of the next slot and then advances. Starting from 0 this gives 0.005
        // and leaves 0.01, and the next call gives 0.015.
        float retVal = mCurrentZIndex + (Z_INDEX_STEP / 2.0f);
        mCurrentZIndex = mCurrentZIndex + Z_INDEX_STEP;

        return retVal;
    }

    /**
     * Converts LimeZIndex (GSS) into GL gPerspective Depth.
     * @param  limeZIndex number from GSS that defines where to place the telestration object in the
     *                    list of operations to perform, with larger numbers drawn / performed on
     *                    top of the lower numbers.
     */
    public synchronized float getGLZIndex(float limeZIndex) {
        // Simple linear interpolation between Max and Min translated depth.
        float retVal = limeZIndex * Z_INDEX_STEP;
        // Example: lime index 250 gives 2.5. Indices above 10000 clamp to 100 and negative ones to
        // 0.
        return Math.max(Math.min(retVal, MAX_Z_INDEX), MIN_Z_INDEX);
    }

    /**
     * Converts limeZIndex (provided via GSS) into gl depth, and sets it.
     * @param limeZIndex - value from GSS (or a queue prior to send)
     */
    public synchronized void setZIndexFromGss(float limeZIndex) {
        setZIndex(getGLZIndex(limeZIndex));
    }

    private synchronized void setZIndex(float zIndex) {mCurrentZIndex = zIndex;}

    /**
     * Convert, then set the current depth to the value passed in.
     * @param limeZIndex - Depth value to set.
     */
    public synchronized void convertAndSet(float limeZIndex) {if (limeZIndex != Float.MIN_VALUE) setZIndex(Z_INDEX_STEP * limeZIndex);}
}
