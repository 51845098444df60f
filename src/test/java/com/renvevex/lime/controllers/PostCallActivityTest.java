/*
 * Plays a call between the app and a second user, whose GaldrClient the test drives over the Host
 * server's galdr port, then checks the after-call screens and what reaches the server. Each test
 * calls start() first, has that client sign up or sign in, and opens a session with the app's
 * account. The call's id is read from that client's recent calls. callEnds writes the id into the
 * app's video manager and posts a finished event, which is what opens the rating and after-call
 * screens. stop() stops the other client before the Host.
 */
package com.renvevex.lime.controllers;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.ViewGroup;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssClient;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import host.Host;

/**
 * After a call: the rating and the after-call screens that EndCallManager opens when the app's call
 * ends, and a call's details from the recents list. The other party of the call is a
 * second user's client driven by the test.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PostCallActivityTest {
    private Host host;
    /**
     * The second user's client; stop() stops it before the Host.
     */
    private GaldrClient other;
    /**
     * That user's auth token, set by otherSignsUpAndIn and passed to every later request of that
     * client.
     */
    private String otherAuth;

    @After
    public void stop() throws Exception {
        other.stop();
        host.stop();
    }

    /**
     * Must run first in each test, since stop() uses both fields.
     */
    private void start() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Connects over loopback to the port the Host's server reports for galdr.
        other = new GaldrClient(new ConnectionConfiguration("127.0.0.1", host.server().galdrPort(), true, "401", "421", "key"));
        // A dynamic proxy answers every delegate callback: true where the method returns boolean,
        // and null for any other return type.
        other.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GaldrClientDelegate.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null));
    }

    private void otherSignsUpAndIn(String name, String email, String password) {
        // The account must be created (answer true) before it authenticates; the first element of
        // the authentication answer is the auth token.
        assertEquals(true, await(other.userCreate(name, password, email, "", "")));
        otherAuth = (String) ((Object[]) await(other.userAuthenticate(email, password, "device-2")))[0];
    }

    /** The other party calls the app's user (their session and its session-server grant); the call's id on the server. */
    private String otherCalls(String login) {
        // Creates a session with the app user's account id from the server and asks for its
        // session-server grant; the call id is then taken from the first entry of this client's
        // recent calls.
        GaldrSession session = (GaldrSession) await(other.sessionCreateWithContact(otherAuth, (Integer) host.server().account(login).get("id")));
        await(other.sessionGetGssSessionAuth(session.getToken()));
        return ((RecentCall) ((Object[]) await(other.sessionGetRecentCalls(otherAuth)))[0]).getCallId();
    }

    /**
     * A two-step password sign-in that leaves the prompts for each test to dismiss as it meets
     * them.
     */
    private void signIn(String login, String password) {
        host.type("signin_email_or_username_txt", login).tap("signin_button");
        host.type("signin_password_txt", password).tap("signin_button");
    }

    /** The app's client was in the call (its id as the session server's ready message gave it), which now ends. */
    private void callEnds(String callId) throws Exception {
        // callId is a private field declared on HLGssClient and is set by reflection on the
        // HLGssVideoManager singleton, so the finished event refers to the call the server knows.
        Field id = HLGssClient.class.getDeclaredField("callId");
        id.setAccessible(true);
        id.set(HLGssVideoManager.getInstance(), callId);
        // The REMOTE_HUNGUP finish event goes on the default EventBus, and settle lets the app run
        // on before the test reads the screen.
        EventBus.getDefault().post(new CallFinishedEvent(CallEndReason.REMOTE_HUNGUP));
        host.settle();
    }

    @Test
    public void theRatingIsKeptAndTheStandardScreenOpensTheSurvey() throws Exception {
        start();
        otherSignsUpAndIn("Nina Free", "nina@example.org", "nina-pass-1");
        String callId = otherCalls("maria");
        // Here the app signs in as the caller, Nina, so the rating screen is hers; only Skip
        // follows her sign-in.
        signIn("nina@example.org", "nina-pass-1");
        host.tapText("Skip");
        callEnds(callId);
        ((ViewGroup) host.find("hl_rating_bar")).getChildAt(4).performClick();
        // The fifth star (child index 4) was clicked before closing, so the server's ratings
        // should map Nina's account id to 5.
        host.tapText(host.top().getString(R.string.close));

        assertTrue(host.texts().contains(host.top().getString(R.string.CALL_ENDED, "Lime")));
        host.tap("survey_button");
        // The survey opens as a page whose path ends with the call id.
        assertEquals("/survey/" + callId, host.pages().get(0).getPath());
        // Map.of builds {Nina's id: 5}; the server's map must equal it exactly, so no other rating
        // may be present.
        Map<Object, Object> rating = Map.of(host.server().account("nina@example.org").get("id"), 5);
        host.until("the rating on the server", () -> rating.equals(host.server().call(callId).get("ratings")));
    }

    @Test
    public void tagsAndACommentAreSavedWithTheCall() throws Exception {
        start();
        // Maria signs in on the app first, and Bob calls her afterwards.
        signIn("maria", "expert-pass-1");
        host.tapText("Accept").tapText("Skip");
        otherSignsUpAndIn("Bob Caller", "bob@example.org", "bob-pass-1");
        String callId = otherCalls("maria");
        callEnds(callId);
        host.tapText(host.top().getString(R.string.close));

        // The trailing comma in repair, closes the tag, which the screen then shows capitalized as
        // Repair.
        host.type("auto_complete_text", "repair,").type("new_comment_text", "Pump replaced").tap("comment_send_button");
        host.until("the tag and the comment", () -> host.texts().containsAll(List.of("Repair", "Pump replaced")));
        // Saving returns to AppMainScreen; the tags and comments lists are then polled until
        // neither is empty.
        host.tap("save_call_info");
        host.until("the main screen", () -> host.top() instanceof AppMainScreen);
        host.until("the tags and the comment on the server", () -> !((List<?>) host.server().call(callId).get("tags")).isEmpty()
                && !((List<?>) host.server().call(callId).get("comments")).isEmpty());
        Map<String, Object> call = host.server().call(callId);
        assertEquals(List.of("Repair"), call.get("tags"));
        // The first entry of the comments list holds the text under its comment key.
        assertEquals("Pump replaced", ((List<Map<?, ?>>) call.get("comments")).get(0).get("comment"));
    }

    @Test
    public void aCallsDetailsFromTheRecentsListShowItsTagsAndComments() throws Exception {
        start();
        otherSignsUpAndIn("Bob Caller", "bob@example.org", "bob-pass-1");
        String callId = otherCalls("maria");
        // The tag and the comment are added by the other party before the app signs in, so the
        // details screen must load them from the server.
        await(other.callAddTags(otherAuth, callId, new String[]{"Training"}));
        await(other.callAddComment(otherAuth, callId, "Thanks for the help"));
        signIn("maria", "expert-pass-1");
        host.tapText("Accept").tapText("Skip");

        host.tapText("Recents");
        host.until("the recent call", () -> host.texts().contains("Bob Caller"));
        host.tap("call_info_frame");
        host.until("the call's details", () -> host.top() instanceof PostCallActivity
                && host.texts().containsAll(List.of("Training", "Bob Caller", "Thanks for the help")));
        List<String> texts = host.texts();
        // Opened from the recents, the details screen has no call-quality title.
        assertFalse(texts.contains(host.top().getString(R.string.call_quality_title)));
    }
}
