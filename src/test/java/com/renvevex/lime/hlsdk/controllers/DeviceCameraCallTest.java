package com.renvevex.lime.hlsdk.controllers;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;

import com.quavirix.hudservice.HudService;
import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLSDKConfig;
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.lime.zebracamera.HLZebraCamera;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.symbol.zebrahud.HudKt;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.Promise;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceCameraCallTest {
    private Server server;
    private SSLContext previousDefault;
    private final List<Client> clients = new ArrayList<>();
    private GssClient bobGss;
    private String bobToken;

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
        HLClient.getInstance().shutdown();
        for (Client client : clients) client.stop();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        SSLContext.setDefault(previousDefault);
        server.stop();
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static Object settled(Promise<?, ?, ?> promise) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        promise.done(outcome::set).fail(outcome::set);
        until("outcome", () -> outcome.get() != null);
        return outcome.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> delegate, List<Object[]> heard) {
        return (T) Proxy.newProxyInstance(DeviceCameraCallTest.class.getClassLoader(), new Class<?>[]{delegate}, (proxy, method, args) -> {
            synchronized (heard) {
                heard.add(new Object[]{method.getName(), args});
            }
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    /** Maria calls Bob, who answers and joins; returns the in-call screen, started. */
    private ActivityController<InCallActivity> call() throws Exception {
        List<Object[]> bobGssHeard = new ArrayList<>();
        server = Server.start("127.0.0.1", 0, 0, 0, Server.DATA);
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(server.tls().trustingContext());
        Application app = RuntimeEnvironment.getApplication();
        List<Object[]> bobHeard = new ArrayList<>();
        GaldrClient bob = new GaldrClient(new ConnectionConfiguration("127.0.0.1", server.galdrPort(), true, "401", "421", "key"));
        bob.setDelegate(recorder(GaldrClientDelegate.class, bobHeard));
        clients.add(bob);
        await(bob.userCreate("Bob", "password-1", "bob@example.com", "", ""));
        String bobAuth = (String) ((Object[]) await(bob.userAuthenticate("bob@example.com", "password-1", "device-bob")))[0];
        int bobId = (Integer) ((Account) await(bob.userGetInfo(bobAuth))).getId();

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-maria");
        HLClient client = HLClient.getInstance();
        client.setConfig(new HLSDKConfig(null, "https://127.0.0.1:" + server.httpPort(), "key", "127.0.0.1", server.galdrPort(), true));
        client.start(app);
        until("the connection", client::connected);
        settled(client.authenticate("maria@renvevex.example", "expert-pass-1"));
        settled(client.acceptDisclaimer(true));
        BriefContact contact = (BriefContact) settled(client.getContact(bobId));
        client.startCall(new HLSimpleCall(contact, null), DefaultInCallService.class);
        Object[][] requested = new Object[1][];
        until("the request", () -> {
            synchronized (bobHeard) {
                for (Object[] call : bobHeard) if (call[0].equals("clientSessionVideoRequested")) requested[0] = (Object[]) call[1];
            }
            return requested[0] != null;
        });
        GssSessionAuth accepted = (GssSessionAuth) await(bob.sessionAcceptVideoRequest((String) requested[0][1], (String) requested[0][3]));
        URI uri = URI.create(accepted.getGssServer());
        bobGss = new GssClient(new ConnectionConfiguration(uri.getHost(), uri.getPort(), true, "401", "110", "key"));
        bobGss.setGssClientDelegate(recorder(GssClientDelegate.class, bobGssHeard));
        clients.add(bobGss);
        bobToken = ((Access) await(bobGss.authenticate(accepted.getGssToken(), bobAuth, "device-bob"))).getToken();
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("ar_channel", new Object[]{"video"});
        meta.put("ar_capable", false);
        await(bobGss.join(bobToken, "Bob", new Integer[]{1, 2, 3, 4, 5, 6, 7, 8}, "", meta, "request"));
        Intent[] started = new Intent[1];
        until("the in-call screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(InCallActivity.class, started[0]).setup();
    }

    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    @Config(instrumentedPackages = "zebra", application = OnZebra.class)
    public void onAZebraTheHudCameraIsTheReceiversCameraAndTheHudShowsTheCallAndCheckPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The HUD service app with the HUD on its USB port, and the phone's back camera.
        HudService hud = Robolectric.setupService(HudService.class);
        ComponentName name = new ComponentName("com.quavirix.hudservice", HudService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(HudKt.SIX15_INTENT_SERVICE));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(HudKt.SIX15_INTENT_SERVICE).setComponent(name), name, hud.onBind(null));
        ComponentName inCall = new ComponentName(app, DefaultInCallService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(inCall), inCall,
                Robolectric.setupService(DefaultInCallService.class).onBind(new Intent().setComponent(inCall)));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        ActivityController<InCallActivity> screen = call();
        runFor(1000);
        CameraController cameras = (CameraController) field(screen.get(), "cameraController");
        assertTrue(((HLZebraCamera) field(cameras, "zebraCamera")).isConnected());
        assertNotNull("the call's picture on the HUD", hud.getShownImage());

        // Maria takes the receiver's role (the mode menu's choice): her camera is the HUD's.
        HLGssVideoManager.getInstance().changeToRole(RoleType.RECEIVER);
        runFor(1000);
        assertTrue(cameras.getActiveCamera() instanceof HLZebraCamera);
        Map<?, ?> state = (Map<?, ?>) ((Object[]) await(bobGss.getState(bobToken)))[0];
        Map<?, ?> maria = (Map<?, ?>) ((Map<?, ?>) state.get("participants")).get(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId());
        assertEquals("zebra", maria.get("camera_type"));

        // The phone asks something of the user: the HUD says to check the phone, and keeps saying it.
        byte[] mirrored = hud.getShownImage();
        screen.get().showGiverCameraControlHint();
        runFor(1000);
        byte[] checkPhone = hud.getShownImage();
        assertNotSame(mirrored, checkPhone);
        runFor(1000);
        assertSame(checkPhone, hud.getShownImage());
        screen.pause().stop().destroy();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
