package com.renvevex.lime.zebracamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.symbol.zebrahud.ZebraHudTest;
import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HLZebraCameraTest {

    private final List<String> events = new ArrayList<>();
    private int frames;
    private byte[] frozenJpeg;

    private final HLCameraCallback callback = new HLCameraCallback() {
        @Override public void onCameraOpened(int cameraId) { events.add("opened " + cameraId); }
        @Override public void onCameraOpenError(int cameraId) { events.add("error"); }
        @Override public void onCameraReleased() { events.add("released"); }
        @Override public void onCameraFreezeStateChanged(FrozenState state) { events.add(state.name()); }
        @Override public void onFrameCaptured(byte[] data, int width, int height, int rotation, int cameraId) {
            assertTrue(width > 0 && height > 0);
            assertEquals(width * height * 3 / 2, data.length);
            frames++;
        }
        @Override public void onFrozenImageCaptured(byte[] jpeg, int rotation, Object arMetaData) { frozenJpeg = jpeg; }
        @Override public void onExternalCameraConnected(int cameraId) { events.add("connected " + cameraId); }
        @Override public void onExternalCameraDisconnected(int cameraId) { events.add("disconnected " + cameraId); }
        @Override public boolean isThisCameraActive(HLCameraInterface camera) { return true; }
    };

    @Test
    public void hudCameraFramesFlowUntilFrozen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZebraHudTest.installHudService(activity);
        HLZebraCamera camera = new HLZebraCamera(activity, callback);
        camera.onActivityStarted(activity);
        camera.onActivityResumed(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, camera.getNumberOfCameras());

        camera.openCamera(new HLCameraSetup(camera.getOpenCameraId(), CallProfile.MEDIUM));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(frames >= 2);

        camera.freeze();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        int framesWhenFrozen = frames;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        assertEquals(FrozenState.FROZEN, camera.getFrozenState());
        assertTrue(frozenJpeg.length > 0);
        assertEquals(framesWhenFrozen, frames);
        assertEquals(List.of("connected 102", "opened 102", "FROZEN"), events);
        camera.onActivityDestroyed(activity);
    }
}
