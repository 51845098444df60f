package com.renvevex.lime.controllers.session;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * The other user of a call, on a device of their own: the project's GaldrClient signed in at the
 * stand-in, and a GssClient once they join a call's session. What the servers call on either
 * client is recorded; waiting lets the app's device (the host) run on.
 * {@link #inCallWith(Host)} puts the app in a call with Olivia; call {@link #stop()} in @After.
 */
public final class Callee {
    private final Host host;
    private final List<Object[]> heard = new ArrayList<>();
    private final List<Client> clients = new ArrayList<>();
    public final GaldrClient galdr;
    public String auth;
    public GssClient gss;
    public String gssToken, participantId;
    /** The call this user made: its session and video request. */
    public GaldrSession session;
    public RequestInfo request;
    private Session video;

    private Callee(Host host) {
        this.host = host;
        galdr = new GaldrClient(new ConnectionConfiguration("127.0.0.1", host.server().galdrPort(), true, "401", "421", "key"));
        galdr.setDelegate(recorder(GaldrClientDelegate.class));
        clients.add(galdr);
    }

    /** Maria signs in on the app (host started) and is on its main screen. */
    public static void signInMaria(Host host) {
        host.type("signin_email_or_username_txt", "maria").tap("signin_button");
        host.type("signin_password_txt", "expert-pass-1").tap("signin_button");
        host.tapText("Accept").tapText("Skip");
    }

    /** Maria signs in on the app (host started), Olivia on her own device, and Maria taps her in the team list. */
    public static Callee calledBy(Host host) throws Exception {
        signInMaria(host);
        Callee olivia = signInWithOAuth(host, "olivia");
        host.tap("nav_contacts").tapText("Olivia Tech");
        return olivia;
    }

    /** The app calls Olivia and she accepts: both are in the call's session, InCallActivity is open. */
    public static Callee inCallWith(Host host) throws Exception {
        Callee olivia = calledBy(host);
        olivia.accept();
        return olivia;
    }

    /** Accepts the video request the server rang this user with and joins its session. */
    public void accept() {
        Object[] requested = heard("clientSessionVideoRequested");
        join((GssSessionAuth) await(galdr.sessionAcceptVideoRequest((String) requested[1], (String) requested[3])));
        heard("gssSessionReady");
        // The call's screen is up once the app's video is in the call (a stream that changes closes its menus).
        host.until("the call's screen with the app's video", () -> host.top() instanceof InCallActivity
                && HLGssVideoManager.getInstance().getLocalParticipant() != null
                && !TextUtils.isEmpty(HLGssVideoManager.getInstance().getLocalParticipant().getOpenTokStreamId()));
    }

    /** Calls the user with this login as a contact list does: a session with them, then a video request. */
    public RequestInfo call(String login) {
        session = (GaldrSession) await(galdr.sessionCreateWithContact(auth, ((Number) host.server().account(login).get("id")).intValue()));
        return request = (RequestInfo) await(galdr.sessionSendVideoRequest(session.getId()));
    }

    /** Enters the help space at this path (/meet/login) as the app's help-space call does; the owner enters and waits in it. */
    public void enterHelpSpace(String path) {
        participantId = ((GssSessionJoinResponse) await(knock(path))).getId();
    }

    /** Enters the help space at this path; a guest waits in its reception until the owner answers the join. */
    public Deferred knock(String path) {
        session = (GaldrSession) await(galdr.sessionGetPersonalRoomFor(auth, path));
        request = (RequestInfo) await(galdr.sessionSendVideoRequest(session.getId()));
        return joining(request.getGssSessionAuth());
    }

    /** As the owner of a help space, lets in the guest who waits in its reception. */
    public void letIn() {
        ReceptionUser guest = (ReceptionUser) heard("gssReceptionRequested")[2];
        await(gss.receptionAccept(gssToken, guest.getUserId()));
    }

    /** Hangs up the call made before it is answered. */
    public void cancel() {
        await(galdr.sessionCancelVideoRequest(session.getToken(), request.getRequestId()));
    }

    /** Signs in with a password, as the app's sign-in does. */
    public static Callee signIn(Host host, String login, String password) {
        Callee callee = new Callee(host);
        callee.auth = (String) ((Object[]) callee.await(callee.galdr.userAuthenticate(login, password, "device-" + login)))[0];
        return callee;
    }

    /** A guest with no account, signed in anonymously. */
    public static Callee anonymous(Host host) {
        Callee callee = new Callee(host);
        callee.auth = (String) callee.await(callee.galdr.anonymousAuthenticate("device-guest"));
        return callee;
    }

    /** Signs in at the identity provider (the stand-in's page) and registers the connection with its token. */
    public static Callee signInWithOAuth(Host host, String login) throws Exception {
        Callee callee = new Callee(host);
        String state = Base64.getUrlEncoder().encodeToString("{\"redirect_uri\": \"callee://signed-in\"}".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + host.server().httpPort()
                + "/oauth/authorize?login_hint=" + login + "&state=" + state).openConnection();
        page.setInstanceFollowRedirects(false);
        callee.auth = Uri.parse(page.getHeaderField("Location")).getQueryParameter("token");
        callee.await(callee.galdr.connRegister(callee.auth, "device-" + login));
        return callee;
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> delegate) {
        return (T) Proxy.newProxyInstance(Callee.class.getClassLoader(), new Class<?>[]{delegate}, (proxy, method, args) -> {
            synchronized (heard) {
                heard.add(new Object[]{method.getName(), args});
            }
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    /** The arguments of the latest call of this method on either client, waiting up to 15 s for one. */
    public Object[] heard(String method) {
        Object[] found = null;
        for (long end = System.currentTimeMillis() + 15_000; found == null && System.currentTimeMillis() < end; host.waitFor(50)) {
            synchronized (heard) {
                for (Object[] call : heard) {
                    if (call[0].equals(method)) found = (Object[]) call[1];
                }
            }
        }
        if (found == null) throw new AssertionError("the server never called " + method);
        return found;
    }

    public boolean hasHeard(String method) {
        synchronized (heard) {
            return heard.stream().anyMatch(call -> call[0].equals(method));
        }
    }

    /** The outcome of a call to the servers (its value, or the failure), waiting up to 15 s. */
    public Object await(Deferred deferred) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        deferred.addBlocks(value -> {
            outcome.set(value);
            return value;
        }, error -> {
            outcome.set(error);
            return error;
        });
        for (long end = System.currentTimeMillis() + 15_000; outcome.get() == null && System.currentTimeMillis() < end; ) {
            host.waitFor(50);
        }
        return outcome.get();
    }

    /** Joins the call's session with the session auth the account server answered, as a device joins. */
    public void join(GssSessionAuth sessionAuth) {
        participantId = ((GssSessionJoinResponse) await(joining(sessionAuth))).getId();
    }

    private Deferred joining(GssSessionAuth sessionAuth) {
        URI uri = URI.create(sessionAuth.getGssServer());
        gss = new GssClient(new ConnectionConfiguration(uri.getHost(), uri.getPort(), true, "401", "110", "key"));
        gss.setGssClientDelegate(recorder(GssClientDelegate.class));
        clients.add(gss);
        gssToken = ((Access) await(gss.authenticate(sessionAuth.getGssToken(), auth, "device-callee"))).getToken();
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("ar_channel", new Object[]{"video"});
        return gss.join(gssToken, "Callee", new Integer[]{1, 2, 3, 4, 5, 6, 7, 8}, "", meta, "request");
    }

    /** Leaves the call's session: hangs up. */
    public void hangUp() {
        await(gss.leave(gssToken));
    }

    /** The call's state map as the session server gives it to this user. */
    public Map<?, ?> state() {
        return (Map<?, ?>) ((Object[]) await(gss.getState(gssToken)))[0];
    }

    /**
     * Olivia's device shows the call's video: it joins the call's video session and subscribes to
     * each stream there. The frames its renderers get, as [width, height, the middle's luma].
     */
    public List<int[]> watch() {
        GssSessionReadyInfo ready = (GssSessionReadyInfo) heard("gssSessionReady")[3];
        Context device = RuntimeEnvironment.getApplication();
        List<int[]> frames = Collections.synchronizedList(new ArrayList<>());
        BaseVideoRenderer screen = new BaseVideoRenderer() {
            @Override public void onFrame(Frame frame) {
                frames.add(new int[]{frame.getWidth(), frame.getHeight(),
                        frame.getBuffer().get(frame.getHeight() / 2 * frame.getWidth() + frame.getWidth() / 2) & 0xFF});
            }
            @Override public View getView() { return null; }
            @Override public void onPause() { }
            @Override public void onResume() { }
            @Override public void onVideoPropertiesChanged(boolean mirrorEnabled) { }
            @Override public void setStyle(String key, String value) { }
        };
        video = new Session.Builder(device, "key", ready.getOpenTokSessionId()).build();
        video.setSessionListener(new Session.SessionListener() {
            @Override public void onStreamReceived(Session session, Stream stream) {
                session.subscribe(new Subscriber.Builder(device, stream).renderer(screen).build());
            }
            @Override public void onConnected(Session session) { }
            @Override public void onDisconnected(Session session) { }
            @Override public void onStreamDropped(Session session, Stream stream) { }
            @Override public void onError(Session session, OpentokError error) { }
        });
        video.connect(ready.getOpenTokToken());
        return frames;
    }

    public void stop() {
        if (video != null) video.disconnect();
        for (Client client : clients) client.stop();
    }
}
