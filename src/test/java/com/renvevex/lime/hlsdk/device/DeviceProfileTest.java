package com.renvevex.lime.hlsdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.renvevex.lime.LimeApp;
import com.renvevex.lime.controllers.DisclaimerActivity;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.renderer.camera.HLCameraParameters;
import com.torvator.camera.CallProfile;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;

import host.Host;

/**
 * Device profiles as the app finds them on the device it runs on. Each device is an app whose
 * Build values are the device's before the app's code runs, in a sandbox of its own (the profile
 * is read once per process).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceProfileTest {
    private Host host;

    /** A Vuzix device. */
    public static class OnVuzix extends LimeApp {
        @Override
        public void onCreate() {
            ShadowBuild.setManufacturer("Vuzix");
            super.onCreate();
        }
    }

    @After
    public void stop() throws Exception {
        if (host != null) host.stop();
        // LimeApp installs the default bus in each test's onCreate; a run without the host ends it here.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Test
    @Config(instrumentedPackages = "vuzix", application = OnVuzix.class)
    public void onAVuzixTheStoredAccountSignsInByItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsUtil.Companion.saveSharedSetting(app, "pref_autologin", true);
        SharedPrefsUtil.Companion.saveSharedSetting(app, "pref_username", "maria");
        SharedPrefsUtil.Companion.saveSharedSetting(app, "pref_password", "expert-pass-1");
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).waitFor(2000);
        // No sign-in screen: signed in as maria, her enterprise's disclaimer is asked for.
        assertEquals(DisclaimerActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("Calls of Renvevex Field Service may be recorded for quality."));
        assertEquals(DeviceType.VUZIX, DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType());
    }

    @Test
    @Config(instrumentedPackages = "vuzix", application = OnVuzix.class)
    public void onAVuzixTheCameraStartsWithoutFlash() {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, new HLCameraParameters(parameters, CallProfile.MEDIUM).getDefaultFlashMode());
    }

    @Test
    public void elsewhereTheCameraStartsWithAutomaticFlash() {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, new HLCameraParameters(parameters, CallProfile.MEDIUM).getDefaultFlashMode());
    }
}
