package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;

import com.quavirix.hudservice.HudService;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.zebracamera.HLZebraCamera;
import com.symbol.zebrahud.HudKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.Map;

import host.Host;

/** The Zebra head-up display in a call, with the HUD service app's stand-in on the device. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceCameraCallTest {
    private Host host;
    private Callee olivia;

    /** A Zebra device. */
    public static class OnZebra extends LimeApp {
        @Override
        public void onCreate() {
            ShadowBuild.setManufacturer("Zebra Technologies");
            super.onCreate();
        }
    }

    @After
    public void stop() throws Exception {
        if (olivia != null) olivia.stop();
        host.stop();
    }

    @Test
    @Config(instrumentedPackages = "zebra", application = OnZebra.class)
    public void onAZebraTheHudCameraIsTheReceiversCameraAndTheHudShowsTheCallAndCheckPhone() throws Exception {
        // The HUD service app, with the HUD on its USB port.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.quavirix.hudservice", HudService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(HudKt.SIX15_INTENT_SERVICE));
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        olivia = Callee.inCallWith(host);
        HudService hud = (HudService) ((Map<?, ServiceController<?>>) field(host, "services")).get(HudService.class).get();
        CameraController cameras = (CameraController) field(host.top(), "cameraController");
        HLZebraCamera zebra = (HLZebraCamera) field(cameras, "zebraCamera");
        host.until("the HUD connected", zebra::isConnected);
        host.until("the call's picture on the HUD", () -> hud.getShownImage() != null);

        // Maria takes the receiver's role (the mode menu's choice): her camera is the HUD's.
        HLGssVideoManager.getInstance().changeToRole(RoleType.RECEIVER);
        host.until("the HUD's camera", () -> cameras.getActiveCamera() instanceof HLZebraCamera);
        String maria = HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId();
        host.until("the HUD's camera in the call's state", () -> {
            Map<?, ?> state = (Map<?, ?>) ((Object[]) olivia.await(olivia.gss.getState(olivia.gssToken)))[0];
            return "zebra".equals(((Map<?, ?>) ((Map<?, ?>) state.get("participants")).get(maria)).get("camera_type"));
        });

        // The phone asks something of the user: the HUD says to check the phone, and keeps saying it.
        byte[] mirrored = hud.getShownImage();
        Looper pushing = ((HandlerThread) field(zebra, "pushImageHandlerThread")).getLooper();
        ((InCallActivity) host.top()).showGiverCameraControlHint();
        // Once the thread that pushes the HUD's pictures is done with the message, the HUD gets what it sent last.
        host.until("the HUD's message", () -> hud.getShownImage() != mirrored && shadowOf(pushing).isIdle());
        host.settle();
        byte[] checkPhone = hud.getShownImage();
        // For a second (its mirroring comes back after four), nothing else is shown.
        host.waitFor(1000);
        assertSame(checkPhone, hud.getShownImage());
        // The call ends: the screen lets the HUD go, so its mirroring does not come back after the message.
        olivia.hangUp();
        host.until("the call's end", () -> !(host.top() instanceof InCallActivity));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
