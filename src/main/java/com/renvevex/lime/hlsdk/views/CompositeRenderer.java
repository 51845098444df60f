/*
 * OpenGL ES 3 renderer that draws the shared RenderModel into a rectangle matching the surface,
 * and can read one rendered frame back as a bitmap. On the first surface it tears down and sets up
 * the render model; on later surfaces it only pauses and resumes it. Size changes go to the video
 * manager's view window and to the telestration scale matrix. Each frame clears, updates and
 * renders the model. After setShouldCaptureScreen(true), the next frame is copied into an ARGB
 * bitmap and handed to HLGssVideoManager.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

public class CompositeRenderer implements GLSurfaceView.Renderer {

	/**
	 * openGL stuff
	 */

	private Rect mRect = new Rect(0, 0, 640, 480);

	public Rect getRect() {
		return mRect;
	}

	private boolean mRenderModelInitialized = false;

	private boolean mViewWindowInitialized = false;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Timber.v("onSurfaceCreated");

		// openGL
		GLES30.glClearColor(0.87f, 0.87f, 0.87f, 0.0f);
		GLES30.glDisable(GLES30.GL_BLEND);
		GLES30.glDisable(GLES30.GL_DEPTH_TEST);


		if (!mRenderModelInitialized) {
			RenderModel.getInstance().tearDown();
			RenderModel.getInstance().setup();
			mRenderModelInitialized = true;
		} else {
			RenderModel.getInstance().pause();
			RenderModel.getInstance().resume();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		Timber.v("onSurfaceChanged");

		// Only the first callback or a real size change updates the video window and the
		// telestration scale, so repeated callbacks with the same size do nothing.
		if(!mViewWindowInitialized || mRect == null || mRect.width() != width || mRect.height() != height) {
			mViewWindowInitialized = true;
			mRect = new Rect(0, 0, width, height);
			HLGssVideoManager.getInstance().updateViewWindow(width, height);
			TelestrationManager.getInstance().getTelestrationModel().updateScaleMatrix(mRect);
		}
	}

	private boolean shouldCaptureScreen = false;

	@Override
	public void onDrawFrame(GL10 gl) {

		try {
			GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
			RenderModel.getInstance().update();
			RenderModel.getInstance().render(mRect);

			if (shouldCaptureScreen) {
				try {
					//capture screen to bitmap
					int screenshotSize = mRect.width() * mRect.height();
					int bitmapBuffer[] = new int[screenshotSize];
					int bitmapSource[] = new int[screenshotSize];
					IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
					GLES30.glReadPixels(0, 0, mRect.width(), mRect.height(), GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, intBuffer);
					int offset1, offset2;
					for (int i = 0; i < mRect.height(); i++) {
						offset1 = i * mRect.width();
						// GL rows start at the bottom, so row i is written to row height-1-i; with
						// a height of 480, row 0 lands in row 479.
						offset2 = (mRect.height() - i - 1) * mRect.width();
						for (int j = 0; j < mRect.width(); j++) {
							int texturePixel = bitmapBuffer[offset1 + j];
							// Read into ints on a little-endian device, RGBA bytes appear as
							// 0xAABBGGRR. Swapping the lowest and third bytes gives 0xAARRGGBB for
							// ARGB_8888, so 0xFF0000FF becomes 0xFFFF0000, opaque red.
							int blue = (texturePixel >> 16) & 0xff;
							int red = (texturePixel << 16) & 0x00ff0000;
							int pixel = (texturePixel & 0xff00ff00) | red | blue;
							bitmapSource[offset2 + j] = pixel;
						}
					}
					Bitmap screenShot = Bitmap.createBitmap(bitmapSource, mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);

					HLGssVideoManager.getInstance().onScreenCaptured(screenShot);

				} catch (Exception e) {
					Timber.d(e);
				} finally {
					// Cleared even when the capture throws, so each request gets at most one
					// attempt and later frames are not read back.
					shouldCaptureScreen = false;
				}
			}
		} catch (Throwable e) {
			Timber.w(e);
		}
	}

	public void setShouldCaptureScreen(boolean captureScreen) {
		shouldCaptureScreen = captureScreen;
	}
}
