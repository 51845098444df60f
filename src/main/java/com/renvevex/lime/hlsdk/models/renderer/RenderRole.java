package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Rect;
import android.opengl.GLES30;

/**
 * Each RenderRole represents a user's role during a session. This is how we provide
 * to that user's unique view for the role
 */
public abstract class RenderRole {

    protected int mWidth;
    protected int mHeight;

    protected Renderable[] mRenderables;

    /**
     * CTOR
     *
     * @param renderables
     */
    public RenderRole(Renderable[] renderables) {
        mRenderables = renderables;
    }

    /**
     * Setup rendering for this role
     */
    public void setup(boolean clearBuffers) {

        if (clearBuffers) {
            BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.NV21);
            BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.I420);
        }
    }

    /**
     * Reset any parameters for role rendering
     */
    public abstract void reset(Renderable[] renderables);

    public void tearDown() {
    }

    public void update() {
    }

    /**
     * Resets image buffers to blank
     */
    public abstract void blackout();


    /**
     * Subclasses call this before drawing so the view matrix and viewport match the target rect;
     * the viewport always starts at 0,0.
     */
    public void render(Rect dimensions) {

        RenderModel.getInstance().getShaderManager().updateViewMatrix(dimensions);

        mWidth = dimensions.width();
        mHeight = dimensions.height();

        GLES30.glViewport(0, 0, mWidth, mHeight);
    }

}
