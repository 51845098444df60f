/*
 * Checks that an ARCamera built on its own camera thread fails setup and counts no cameras when no
 * ARCore package is installed, even with a scene view given to Session. The camera thread is
 * started only when the camera is built. Each test's scene and thread are cleared afterwards.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The AR camera on ARCore (its stand-in) where ARCore is not installed. With ARCore, the camera in
 * a call is tested from the app's start (controllers.ARTelestrationTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ARCameraTest {
    /**
     * The thread is started only in `camera()`; `clear` quits it after each test.
     */
    private final HandlerThread cameraThread = new HandlerThread("camera");

    private final HLCameraCallback callback = new HLCameraCallback() {
        @Override public void onCameraOpened(int cameraId) { }
        @Override public void onCameraOpenError(int cameraId) { }
        @Override public void onCameraReleased() { }
        @Override public void onCameraFreezeStateChanged(FrozenState state) { }
        @Override public void onFrameCaptured(byte[] data, int width, int height, int rotation, int cameraId) { }
        @Override public void onFrozenImageCaptured(byte[] jpeg, int rotation, Object arMetaData) { }
        @Override public void onExternalCameraConnected(int cameraId) { }
        @Override public void onExternalCameraDisconnected(int cameraId) { }
        // The other callbacks ignore their calls; this one reports every camera as active.
        @Override public boolean isThisCameraActive(HLCameraInterface camera) { return true; }
    };

    @After
    public void clear() {
        // The scene is set through static Session methods, so it is cleared here to keep it from
        // reaching the next test.
        Session.clearScene();
        // `quitSafely` ends the looper once the messages already due have run.
        cameraThread.quitSafely();
    }

    private ARCamera camera() {
        // Started first, since `getLooper` returns null for a thread that is not yet alive.
        cameraThread.start();
        return new ARCamera(callback, new Handler(cameraThread.getLooper()), new Handler(Looper.getMainLooper()));
    }

    @Test
    public void withoutARCoreTheCameraIsNotSupported() {
        // A 64×48 frame with a 4:2:0 buffer of 64·48·3/2 = 4608 bytes, seen from the origin with
        // the identity rotation.
        Session.view(64, 48, new byte[64 * 48 * 3 / 2], new Pose(new float[3], new float[]{0, 0, 0, 1}));
        ARCamera camera = camera();
        // With no ARCore package in the package manager, setup reports false.
        assertFalse(camera.setup(RuntimeEnvironment.getApplication()));
        assertEquals(0, camera.getNumberOfCameras());
    }
}
