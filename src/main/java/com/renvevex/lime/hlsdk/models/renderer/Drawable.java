package com.renvevex.lime.hlsdk.models.renderer;

/**
 * A named GL object. setup and tearDown default to no-ops; render must issue the draw with the
 * given program.
 */
public abstract class Drawable {

    // Members ------------------------------------------------------------------------------------
    private String mName = null;

    // Constructor --------------------------------------------------------------------------------
    public Drawable(String name) {
        mName = name;
    }

    // Core functions -----------------------------------------------------------------------------
    public String name() {
        return mName;
    }

    /*
     * @Description
     *    Set vertical buffers and indices
     *    load texture
     *
     */
    public void setup() {

    }

    /*
     * @Description
     *    Delete textures
     *
     */
    public void tearDown() {

    }

    /*
     * @Description
     *    draw Object
     *
     */
    public abstract void render(int programId);
}
