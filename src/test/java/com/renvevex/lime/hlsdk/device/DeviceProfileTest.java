/*
 * Each test runs in its own Robolectric sandbox, and the @Config picks an application subclass
 * that sets Build values before LimeApp.onCreate runs. The device profile factory therefore
 * classifies the device from those values. Tests cover several behaviours: an automatic sign-in
 * from stored preferences that ends at the disclaimer; an incoming call that a second GaldrClient
 * places against the host's loopback server and that is answered without user input; the default
 * flash mode HLCameraParameters derives from the supported modes; and the camera menu's document
 * sharing item for a receiver. The @After hook stops the host if one was started and clears
 * EventBus's default instance.
 */
package com.renvevex.lime.hlsdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState.States;
import com.renvevex.lime.controllers.DisclaimerActivity;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.camera.HLCameraParameters;
import com.renvevex.lime.hlsdk.views.actionbar.CameraMenu;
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
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import host.Host;

/**
 * Device profiles as the app finds them on the device it runs on. Each device is an app whose
 * Build values are the device's before the app's code runs, in a sandbox of its own (the profile
 * is read once per process).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceProfileTest {
    /**
     * The host stays null in the camera tests, which never start it.
     */
    private Host host;

    /** A Vuzix device. */
    public static class OnVuzix extends LimeApp {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so the app's startup already sees this manufacturer.
            ShadowBuild.setManufacturer("Vuzix");
            super.onCreate();
        }
    }

    /** A RealWear HMT-1. */
    public static class OnRealWear extends LimeApp {
        @Override
        public void onCreate() {
            // Both manufacturer and product are set before the app's own startup code runs.
            ShadowBuild.setManufacturer("RealWear inc.");
            ShadowBuild.setProduct("HMT-1");
            super.onCreate();
        }
    }

    @After
    public void stop() throws Exception {
        // The null check covers the tests that never start a host.
        if (host != null) host.stop();
        // LimeApp installs the default bus in each test's onCreate; a run without the host ends it here.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // The field is reached by reflection, so access checks are lifted before it is written.
        bus.setAccessible(true);
        // The null target writes the static field, so the next EventBus.getDefault builds a fresh
        // bus.
        bus.set(null, null);
    }

    @Test
    @Config(instrumentedPackages = "vuzix", application = OnVuzix.class)
    public void onAVuzixTheStoredAccountSignsInByItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The three preferences are saved before Host.start, so the app finds the stored account
        // as it starts up.
        SharedPrefsUtil.Companion.saveSharedSetting(app, "pref_autologin", true);
        SharedPrefsUtil.Companion.saveSharedSetting(app, "pref_username", "maria");
        SharedPrefsUtil.Companion.saveSharedSetting(app, "pref_password", "expert-pass-1");
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // No sign-in screen: signed in as maria, her enterprise's disclaimer is asked for.
        host.until("the disclaimer", () -> host.texts().contains("Calls of Renvevex Field Service may be recorded for quality."));
        // The disclaimer is the top activity, which shows no sign-in screen came in between.
        assertEquals(DisclaimerActivity.class, host.top().getClass());
        assertEquals(DeviceType.VUZIX, DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType());
    }

    @Test
    @Config(instrumentedPackages = "vuzix", application = OnVuzix.class)
    public void onAVuzixAnIncomingCallIsAnsweredByItself() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // After one manual sign-in, the app is restarted, the prompt is skipped, and the test
        // waits until the new process is authenticated from the stored account.
        Callee.signInMaria(host);
        host.restart().tapText("Skip").until("signed in again", () -> HLClient.getInstance().authenticated());
        // Signed in, the app starts the service that takes its calls.
        host.until("the call service listening", () -> EventBus.getDefault().hasSubscriberForEvent(OnSessionVideoRequestedBallyhooEvent.class));

        List<String> bobHeard = new ArrayList<>();
        // This second client connects to the host's loopback server on its galdr port.
        GaldrClient bob = new GaldrClient(new ConnectionConfiguration("127.0.0.1", host.server().galdrPort(), true, "401", "421", "key"));
        // A dynamic proxy stands in for the delegate: it records every method name called on it
        // and returns true for boolean methods, null otherwise.
        bob.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GaldrClientDelegate.class},
                (proxy, method, args) -> {
                    // The list is locked here and in heard, so recording and polling never touch
                    // it at the same time.
                    synchronized (bobHeard) { bobHeard.add(method.getName()); }
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        try {
            // Each await blocks until its reply arrives; userAuthenticate answers with an array
            // whose first element is used as the auth token.
            await(bob.userCreate("Bob", "password-1", "bob@example.com", "", ""));
            String bobAuth = (String) ((Object[]) await(bob.userAuthenticate("bob@example.com", "password-1", "device-bob")))[0];
            // The session is opened with the account id the loopback server holds for maria.
            GaldrSession session = (GaldrSession) await(bob.sessionCreateWithContact(bobAuth, (Integer) host.server().account("maria").get("id")));
            await(bob.sessionSendVideoRequest(session.getToken()));
            // Answering shows up as the app's client state moving to HAS_ACTIVE_SESSION.
            host.until("the call answered", () -> States.HAS_ACTIVE_SESSION.isEqualTo(HLClient.getInstance().getHLGaldrClient().getClientState()));
            host.until("Bob told of the answer", () -> heard(bobHeard, "clientSessionVideoRequestAccepted"));
        } finally {
            // The second client is stopped even if a wait above fails.
            bob.stop();
        }
    }

    private static boolean heard(List<String> heard, String call) {
        synchronized (heard) {
            return heard.contains(call);
        }
    }

    @Test
    @Config(instrumentedPackages = "vuzix", application = OnVuzix.class)
    public void onAVuzixTheCameraStartsWithoutFlash() {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // Auto and off are both supported here, and the current mode is set to auto, yet the
        // expected default on this device is off.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, new HLCameraParameters(parameters, CallProfile.MEDIUM).getDefaultFlashMode());
    }

    @Test
    public void elsewhereTheCameraStartsWithAutomaticFlash() {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // This is the reverse of the test above: the current mode is off, and the expected default
        // is auto, so the default does not simply copy the current mode.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, new HLCameraParameters(parameters, CallProfile.MEDIUM).getDefaultFlashMode());
    }

    @Test
    @Config(instrumentedPackages = "realwear", application = OnRealWear.class)
    public void onARealWearTheCameraMenuOffersNoDocumentSharing() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee olivia = Callee.inCallWith(host);
        try {
            // Role changes apply asynchronously, so the test waits for the local role before
            // checking the menu.
            HLGssVideoManager.getInstance().changeToRole(RoleType.RECEIVER);
            host.until("the receiver's role", () -> HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER);
            // The session shares documents, and a receiver elsewhere gets the item.
            assertTrue(HLGssVideoManager.getInstance().isDocSharingEnabled());
            assertEquals(RoleType.RECEIVER, HLGssVideoManager.getInstance().getLocalRoleType());
            // cameraMenu is reached by reflection on the action bar view's own class.
            Field menu = host.find("in_call_action_bar").getClass().getDeclaredField("cameraMenu");
            menu.setAccessible(true);
            assertFalse(((CameraMenu) menu.get(host.find("in_call_action_bar"))).shouldShowDocSharing());
        } finally {
            // The callee is stopped even when an assertion fails.
            olivia.stop();
        }
    }
}
