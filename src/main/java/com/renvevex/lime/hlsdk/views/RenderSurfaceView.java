/*
 * GL ES 3 surface view with an RGBA8888, 24-bit depth config that draws through a
 * CompositeRenderer. It ties an optional gesture router to the lifecycle: the router is set up at
 * construction, unregistered and torn down on pause, and set up again and re-registered on resume.
 * Pausing also pauses the render model on the GL thread. The view itself consumes no touches.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvevex.lime.hlsdk.models.renderer.RenderModel;

import java8.util.Optional;

import timber.log.Timber;

public class RenderSurfaceView extends GLSurfaceView {
    private GestureRouter gestureRouter = null;
    /**
     * True between a pause's teardown and the next resume, so setup runs again only after a
     * teardown.
     */
    private boolean routerTornDown = false;
    private CompositeRenderer mRenderer;

    public RenderSurfaceView(Context context, GestureRouter gestureRouter) {
        super(context);
        Timber.v("RenderSurfaceView(Context)");
        this.gestureRouter = gestureRouter;
        // Set the Renderer for drawing on the GLSurfaceView
        // RGBA8888 with a 24-bit depth buffer and no stencil buffer.
        setEGLContextClientVersion(3);  // setup GL ES 3 context
        setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        this.mRenderer = new CompositeRenderer();

        // The EGL version and config must be set before setRenderer, which starts the GL thread.
        setRenderer(mRenderer);
        this.gestureRouter.setup();
    }

    /**
     * This constructor leaves the router null, so the lifecycle hooks skip all router work.
     */
    public RenderSurfaceView(Context context, AttributeSet attrs){
        super(context, attrs);
        Timber.v("RenderSurfaceView(Context, AttributeSet)");

        // Set the Renderer for drawing on the GLSurfaceView
        // RGBA8888 with a 24-bit depth buffer and no stencil buffer.
        setEGLContextClientVersion(3);  // setup GL ES 3 context
        setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        this.mRenderer = new CompositeRenderer();

        setRenderer(mRenderer);
    }

    @Override
    public void onResume() {
        Timber.v( "onResume");
        super.onResume();
        if (gestureRouter != null && routerTornDown) {
            gestureRouter.setup();
            routerTornDown = false;
        }
        Optional.ofNullable(gestureRouter).ifPresent(GestureRouter::registerForEvents);
    }

    @Override
    public void onPause() {
        Timber.v( "onPause");
        super.onPause();

        Optional.ofNullable(gestureRouter).ifPresent(GestureRouter::unregisterForEvents);
        if (gestureRouter != null) {
            gestureRouter.tearDown();
            routerTornDown = true;
        }

        // queueEvent runs the pause on the renderer's GL thread instead of the UI thread.
        queueEvent(() -> {
            RenderModel.getInstance().pause();
        });
    }

    public Renderer getRenderer() { return mRenderer;}

    public Rect getRendererRect() {
        return mRenderer.getRect();
    }

    public void screenCapture() {
        // Only sets a flag on the renderer and returns at once.
        mRenderer.setShouldCaptureScreen(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        return false;
    }
}
