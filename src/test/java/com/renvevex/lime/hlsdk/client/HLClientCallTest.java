/*
 * Runs one whole call through the SDK's singletons with a local Server started once for the class:
 * HLClient signs Maria in, accepts the disclaimer and calls Bob, whom the test plays with its own
 * GaldrClient, GssClient and OpenTok session. Bob's callbacks go to recorder proxies that log each
 * method name with its arguments, and heard waits on those logs while until keeps the main looper
 * running. The test then follows a video frame into the SDK's I420 ring and a pen stroke into the
 * GSS state, and hangs up.
 */
package com.renvevex.lime.hlsdk.client;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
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
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState.States;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.lime.hlsdk.views.GestureRouter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.Promise;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import server.Server;

/**
 * The SDK as the app drives it, against the stand-in servers: sign-in, a call to a second user
 * (the test's GaldrClient, GssClient and video session) who answers, their video reaching the
 * SDK's renderer and a pen stroke reaching their session state.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HLClientCallTest {
    private static Server server;
    /**
     * The JVM's default SSLContext before this class replaced it, restored once all its tests are
     * done.
     */
    private static SSLContext previousDefault;
    private final List<Client> clients = new ArrayList<>();

    /** The second user's camera: frames are handed to it by the test. */
    private static class Camera extends BaseVideoCapturer {
        /**
         * Capture callbacks do nothing and isCaptureStarted always answers true, so frames reach
         * the publisher only through provideByteArrayFrame calls from the test.
         */
        @Override public void init() { }
        @Override public int startCapture() { return 0; }
        @Override public int stopCapture() { return 0; }
        @Override public void destroy() { }
        @Override public boolean isCaptureStarted() { return true; }
        @Override public CaptureSettings getCaptureSettings() { return new CaptureSettings(); }
        @Override public void onPause() { }
        @Override public void onResume() { }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = Server.start("127.0.0.1", 0, 0, 0, Server.DATA);
        // The default context is swapped for one trusting the server's TLS certificate, so
        // connections made with the default context accept the local server.
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(server.tls().trustingContext());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        SSLContext.setDefault(previousDefault);
        server.stop();
    }

    @After
    public void stop() throws Exception {
        // HLClient is a singleton and is shut down here; the EventBus default instance is then
        // cleared through its private static field so the next EventBus.getDefault() builds a
        // fresh bus without old subscribers or sticky events.
        HLClient.getInstance().shutdown();
        for (Client client : clients) client.stop();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> delegate, List<Object[]> heard) {
        // Each call on the proxy is appended under a lock on the list, since heard reads the same
        // list from the test thread; methods returning boolean get true, all others null.
        return (T) Proxy.newProxyInstance(HLClientCallTest.class.getClassLoader(), new Class<?>[]{delegate}, (proxy, method, args) -> {
            synchronized (heard) {
                heard.add(new Object[]{method.getName(), args});
            }
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    /** Runs the main looper until the condition holds. */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds of wall-clock time, idling the main looper and sleeping 5 ms
        // between checks so work posted from other threads can run.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The arguments of the first such call of this method on the recorded delegate. */
    private static Object[] heard(List<Object[]> heard, String method, Predicate<Object[]> which) throws InterruptedException {
        // Scans the whole log on each round and keeps the first entry whose name matches and whose
        // arguments pass which; later matches are ignored.
        AtomicReference<Object[]> found = new AtomicReference<>();
        until(method, () -> {
            synchronized (heard) {
                for (Object[] call : heard) {
                    if (found.get() == null && call[0].equals(method) && which.test((Object[]) call[1])) found.set((Object[]) call[1]);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static Object settled(Promise<?, ?, ?> promise) throws InterruptedException {
        // Returns whichever of the resolved value or the rejection arrives, without telling them
        // apart.
        AtomicReference<Object> outcome = new AtomicReference<>();
        promise.done(outcome::set).fail(outcome::set);
        until("outcome", () -> outcome.get() != null);
        return outcome.get();
    }

    private static boolean in(States state) {
        return state.isEqualTo(HLClient.getInstance().getHLGaldrClient().getClientState());
    }

    @Test
    public void signsInCallsASecondUserWhoAnswersSeesTheirVideoAndTheyGetTheStroke() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object[]> bobHeard = new ArrayList<>(), bobGssHeard = new ArrayList<>();
        // Bob is created on the server, authenticated as device-bob, and his numeric account id
        // fetched; the first element of the authenticate result is his auth string.
        GaldrClient bob = new GaldrClient(new ConnectionConfiguration("127.0.0.1", server.galdrPort(), true, "401", "421", "key"));
        bob.setDelegate(recorder(GaldrClientDelegate.class, bobHeard));
        clients.add(bob);
        await(bob.userCreate("Bob", "password-1", "bob@example.com", "", ""));
        String bobAuth = (String) ((Object[]) await(bob.userAuthenticate("bob@example.com", "password-1", "device-bob")))[0];
        int bobId = (Integer) ((Account) await(bob.userGetInfo(bobAuth))).getId();

        // A device has an id; the SDK finds its own participant in the session by it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-maria");
        HLClient client = HLClient.getInstance();
        // The SDK's HTTP base and Galdr host and port point at the local server.
        client.setConfig(new HLSDKConfig(null, "https://127.0.0.1:" + server.httpPort(), "key", "127.0.0.1", server.galdrPort(), true));
        client.start(app);
        until("the connection", client::connected);
        settled(client.authenticate("maria@renvevex.example", "expert-pass-1"));
        until("sign-in", client::authenticated);
        // Maria has not accepted the disclaimer on the server yet, so the SDK reports it as needed
        // until acceptDisclaimer(true) settles.
        assertTrue(client.needsToAcceptDisclaimer());
        settled(client.acceptDisclaimer(true));
        assertTrue(client.isDisclaimerAccepted());

        BriefContact contact = (BriefContact) settled(client.getContact(bobId));
        client.startCall(new HLSimpleCall(contact, null), DefaultInCallService.class);
        Object[] requested = heard(bobHeard, "clientSessionVideoRequested", args -> true);
        // Bob accepts only after the SDK has entered SENT_VIDEO_REQUEST, so his answer meets a
        // client that has recorded its request.
        until("the request sent", () -> in(States.SENT_VIDEO_REQUEST));
        GssSessionAuth accepted = (GssSessionAuth) await(bob.sessionAcceptVideoRequest((String) requested[1], (String) requested[3]));
        // The accepted auth names the GSS server by URI; its host and port address Bob's
        // GssClient, and its token with Bob's auth yields his GSS access token.
        URI uri = URI.create(accepted.getGssServer());
        GssClient bobGss = new GssClient(new ConnectionConfiguration(uri.getHost(), uri.getPort(), true, "401", "110", "key"));
        bobGss.setGssClientDelegate(recorder(GssClientDelegate.class, bobGssHeard));
        clients.add(bobGss);
        String bobToken = ((Access) await(bobGss.authenticate(accepted.getGssToken(), bobAuth, "device-bob"))).getToken();
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("ar_channel", new Object[]{"video"});
        meta.put("ar_capable", false);
        // Joining returns Bob's participant id in the call, later used as his publisher's name.
        String bobInCall = ((GssSessionJoinResponse) await(bobGss.join(bobToken, "Bob",
                new Integer[]{1, 2, 3, 4, 5, 6, 7, 8}, "", meta, "request"))).getId();

        Intent[] started = new Intent[1];
        until("the in-call screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(InCallActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(in(States.HAS_ACTIVE_SESSION));
        // Maria's participant id, checked later as the owner of the stroke.
        String mariaInCall = HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId();

        // Bob's device joins the video session of the call and sends a 2x2 NV21 frame.
        GssSessionReadyInfo ready = (GssSessionReadyInfo) heard(bobGssHeard, "gssSessionReady", args -> true)[3];
        // Bob's OpenTok session uses the session id and token from the fourth argument of his
        // gssSessionReady callback.
        Session bobVideo = new Session.Builder(app, "key", ready.getOpenTokSessionId()).build();
        bobVideo.connect(ready.getOpenTokToken());
        Camera bobCamera = new Camera();
        Publisher bobPublisher = new Publisher.Builder(app).name(bobInCall).capturer(bobCamera).build();
        bobVideo.publish(bobPublisher);
        String bobStream = bobPublisher.getStream().getStreamId();
        // The frame is sent only after the SDK has made an I420 ring for Bob's stream, giving it a
        // buffer to land in.
        until("a ring for Bob's stream", () -> BufferManager.getInstance().getI420Ring(bobStream) != null);
        // Width and height are both 2, so the NV21 data is four Y bytes (10, 20, 30, 40) followed
        // by one interleaved V,U pair (50, 60).
        bobCamera.provideByteArrayFrame(new byte[]{10, 20, 30, 40, 50, 60}, 1, 2, 2, 0, false);
        until("the first frame", HLGssVideoManager.getInstance()::isFirstFrameReceived);
        BufferHandle frame = BufferManager.getInstance().getI420Ring(bobStream).getReadBuffer(0);
        byte[] i420 = new byte[6];
        frame.getBufferData().get(i420);
        frame.release();
        // I420 keeps the Y plane and then puts U before V, so the trace gives 10, 20, 30, 40, then
        // U 60 and V 50.
        assertArrayEquals(new byte[]{10, 20, 30, 40, 60, 50}, i420);

        // A pen stroke held past the telestration threshold, routed as the in-call screen does.
        GestureRouter router = new GestureRouter(app);
        // Touches go down at (400, 300), move to (500, 350) 400 ms later and lift at (600, 400)
        // after 500 ms, inside a 1280x720 view.
        Rect view = new Rect(0, 0, 1280, 720);
        long down = SystemClock.uptimeMillis();
        router.routeTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, 300, 0), view);
        router.routeTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, 500, 350, 0), view);
        router.routeTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 600, 400, 0), view);
        // Waits until Bob is told of a state batch whose first command's path lies under
        // telestration/curves/, before reading the full state.
        heard(bobGssHeard, "gssClientStateBatchChanged",
                args -> ((GssStateCommand) ((List<?>) args[3]).get(0)).getPath().startsWith("telestration/curves/"));
        Map<?, ?> state = (Map<?, ?>) ((Object[]) await(bobGss.getState(bobToken)))[0];
        Map<?, ?> curves = (Map<?, ?>) ((Map<?, ?>) state.get("telestration")).get("curves");
        assertEquals(1, curves.size());
        Map<?, ?> curve = (Map<?, ?>) curves.values().iterator().next();
        assertEquals(mariaInCall, curve.get("owner"));
        // The stroke is stored red and owned by Maria's participant id.
        assertEquals("#FF0000", curve.get("color"));
        Object[] points = (Object[]) curve.get("points");
        Object[] lifted = (Object[]) points[points.length - 1];
        // Two points are stored for the three touch events; the last is the lift point.
        assertEquals(2, points.length);
        // Coordinates are fractions of the view: x = 600 / 1280 = 0.46875, and y counts up from
        // the bottom edge, (720 - 400) / 720 ≈ 0.4444.
        assertEquals(600 / 1280.0, (Double) lifted[0], 1e-6);
        assertEquals((720 - 400) / 720.0, (Double) lifted[1], 1e-6);

        // Hanging up from the in-call screen leaves the session and ends the call.
        HLGssVideoManager.getInstance().leaveVideoSessionFromInCallActivity(CallEndReason.LOCAL_HUNGUP);
        // Both the Galdr client state and the video manager must report the call over.
        until("the call's end", () -> in(States.NO_ACTIVE_SESSION) && !HLGssVideoManager.getInstance().isInCall());
        bobVideo.disconnect();
    }
}
