package com.renvevex.lime.hlsdk.models.renderer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.ar.core.Anchor;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The AR camera on ARCore (its stand-in): supported where ARCore is installed, tracking once a surface is in view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ARCameraTest {
    private final List<TrackingState> states = new ArrayList<>();
    private final List<Anchor> updatedAnchors = new ArrayList<>();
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
        @Override public boolean isThisCameraActive(HLCameraInterface camera) { return true; }
    };

    private final ARCameraDelegate delegate = new ARCameraDelegate() {
        @Override public void onCameraStatusChanged(ARCamera camera, TrackingState state, TrackingFailureReason reason) {
            synchronized (states) { states.add(state); }
        }
        @Override public void onAnchorsUpdated(ARCamera camera, Collection<Anchor> anchors) {
            synchronized (states) { updatedAnchors.addAll(anchors); }
        }
    };

    @After
    public void clear() {
        Session.clearScene();
        cameraThread.quitSafely();
    }

    private ARCamera camera() {
        cameraThread.start();
        return new ARCamera(callback, new Handler(cameraThread.getLooper()), new Handler(Looper.getMainLooper()));
    }

    @Test
    public void withoutARCoreTheCameraIsNotSupported() {
        Session.view(64, 48, new byte[64 * 48 * 3 / 2], new Pose(new float[3], new float[]{0, 0, 0, 1}));
        ARCamera camera = camera();
        assertFalse(camera.setup(RuntimeEnvironment.getApplication()));
        assertEquals(0, camera.getNumberOfCameras());
    }

    @Test
    public void withARCoreItTracksOnceAFloorIsInViewAndKeepsAnAnchorMadeOnIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo arcore = new PackageInfo();
        arcore.packageName = "com.google.ar.core";
        shadowOf(app.getPackageManager()).installPackage(arcore);
        // The camera 1.5 m up, tilted 45 degrees down, sees a 4 m floor.
        Session.view(64, 48, new byte[64 * 48 * 3 / 2], new Pose(new float[]{0, 1.5f, 0}, new float[]{-0.38268343f, 0, 0, 0.9238795f}));
        ARCamera camera = camera();
        assertTrue(camera.setup(app));
        assertEquals(64, camera.getVideoWidth());
        camera.setDelegate(delegate);
        camera.startPreview();
        Thread.sleep(300);
        synchronized (states) {
            assertEquals(List.of(TrackingState.PAUSED), states);
        }

        Session.surface(Plane.Type.HORIZONTAL_UPWARD_FACING, new Pose(new float[]{0, 0, -1.5f}, new float[]{0, 0, 0, 1}), 4, 4);
        Thread.sleep(300);
        Anchor anchor = camera.createAnchor(camera.getCurrentFrame().hitTest(32, 24).get(0).getHitPose());
        Thread.sleep(300);
        camera.releaseCamera();
        synchronized (states) {
            assertEquals(List.of(TrackingState.PAUSED, TrackingState.TRACKING), states);
            assertTrue(updatedAnchors.contains(anchor));
        }
        assertNotNull(anchor);
        assertEquals(-1.5f, anchor.getPose().transformPoint(new float[3])[2], 1e-3f);
        assertEquals(1, camera.getAllPlanes().size());
    }
}
