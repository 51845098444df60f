/*
 * Drives Maria's app through incoming calls from Olivia, each test watching the notification
 * posted with id 2. The helper oliviaCalls starts the Host, signs both in, has Olivia call and
 * returns the ringing notification; tests then send its content or action intents and wait for
 * named callbacks with olivia.heard. One test rings the on-call group from an anonymous guest, and
 * one restarts the app in the background and delivers the call as a push Bundle. The @After method
 * stops whichever callees were made, then the host.
 */
package com.renvevex.lime.controllers.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState.States;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Map;

import host.Host;

/**
 * Olivia calls Maria: BallyhooService rings with the incoming-call notification (or the push
 * service delivers the call to FcmListenerService), and Maria answers or declines, or Olivia gives up.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IncomingCallActivityTest {
    private Host host;
    private Callee olivia, guest;

    /**
     * guest is created only in the group-call test, hence its null check.
     */
    @After
    public void stop() throws Exception {
        if (olivia != null) olivia.stop();
        if (guest != null) guest.stop();
        host.stop();
    }

    /** Maria is signed in on the app and Olivia calls her; the notification that rings. */
    private Notification oliviaCalls() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        olivia = Callee.signInWithOAuth(host, "olivia");
        olivia.call("maria");
        host.until("the ringing", () -> ringing() != null);
        return ringing();
    }

    /**
     * Reads the notification with id 2 from Robolectric's shadow NotificationManager; a null
     * result is what the tests take as the ringing having ended.
     */
    private static Notification ringing() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(2);
    }

    @Test
    public void answeredCallOpensTheInCallScreen() throws Exception {
        Notification ringing = oliviaCalls();
        assertEquals("Olivia Tech", shadowOf(ringing).getContentTitle().toString());
        // Sending the content intent opens IncomingCallActivity, which settle lets come to the top
        // before it is checked.
        ringing.contentIntent.send();
        host.settle();
        assertEquals(IncomingCallActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().contains("Olivia Tech"));
        host.tap("answer_button");
        // Answering alone does not open the call: Olivia hears the acceptance, joins with the GSS
        // auth of her request, and the in-call screen is awaited only after her gssSessionReady.
        olivia.heard("clientSessionVideoRequestAccepted");
        olivia.join(olivia.request.getGssSessionAuth());
        olivia.heard("gssSessionReady");
        host.until("the call's screen", () -> host.top() instanceof InCallActivity);
    }

    @Test
    public void declinedCallTellsTheCaller() throws Exception {
        oliviaCalls().contentIntent.send();
        host.settle().tap("decline_button");
        host.until("the main screen", () -> host.top() instanceof AppMainScreen);
        olivia.heard("clientSessionVideoRequestDeclined");
        host.until("the ringing's end", () -> ringing() == null);
    }

    @Test
    public void declineActionOfTheNotificationTellsTheCaller() throws Exception {
        Notification ringing = oliviaCalls();
        // The notification's first action is Decline, checked by its title and then sent straight
        // from the notification.
        assertEquals("Decline", ringing.actions[0].title.toString());
        ringing.actions[0].actionIntent.send();
        olivia.heard("clientSessionVideoRequestDeclined");
        host.until("the ringing's end", () -> ringing() == null);
    }

    @Test
    public void callerWhoCancelsFirstStopsTheRinging() throws Exception {
        oliviaCalls().contentIntent.send();
        host.settle();
        // Olivia cancels while Maria's screen is up; the app must return to its main screen and
        // clear the notification.
        olivia.cancel();
        host.until("the main screen", () -> host.top() instanceof AppMainScreen);
        host.until("the ringing's end", () -> ringing() == null);
    }

    @Test
    public void groupCallTakenByAnotherMemberStopsTheRinging() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        olivia = Callee.signInWithOAuth(host, "olivia");
        // A guest calls the on-call group: Maria and Olivia are rung.
        guest = Callee.anonymous(host);
        guest.await(guest.galdr.sessionGetHelp(guest.auth, 1, 1));
        // Polls for at most 200 rounds of host.waitFor(100) until the group's call rings; the
        // assertion after it reports a timeout.
        for (int i = 0; i < 200 && ringing() == null; i++) host.waitFor(100);
        assertNotNull("the group's call never rang", ringing());
        ringing().contentIntent.send();
        host.settle();
        assertEquals(IncomingCallActivity.class, host.top().getClass());
        // Olivia, rung for the same group call, accepts it with the second and fourth arguments of
        // her request callback; Maria's ringing must then stop and her screen fall back to the
        // main one.
        Object[] requested = olivia.heard("clientSessionVideoRequested");
        olivia.await(olivia.galdr.sessionAcceptVideoRequest((String) requested[1], (String) requested[3]));
        for (int i = 0; i < 200 && ringing() != null; i++) host.waitFor(100);
        assertNull(ringing());
        assertEquals(AppMainScreen.class, host.top().getClass());
    }

    @Test
    public void pushedCallRingsAfterTheProcessEndedAndIsAnswered() throws Exception {
        // The first ringing is kept so the one posted after the restart can be told apart by
        // identity.
        Notification before = oliviaCalls();
        host.restartInBackground();
        Map<String, Object> olivias = host.server().account("olivia");
        // The push payload rebuilds Olivia's live call from the server's accounts and her session
        // and request, and goes into the Bundle under the key lime.
        JSONObject call = new JSONObject().put("action", "incoming_call").put("title", "Olivia Tech is calling")
                .put("target_user_id", host.server().account("maria").get("id"))
                .put("session_id", olivia.session.getId()).put("session_token", olivia.session.getToken())
                .put("request_id", olivia.request.getRequestId())
                .put("contact", new JSONObject().put("avatar", "").put("name", olivias.get("name")).put("contact_id", olivias.get("id")));
        Bundle push = new Bundle();
        push.putString("lime", call.toString());
        host.push(push);
        host.until("the pushed call's ringing", () -> ringing() != null && ringing() != before);
        Notification ringing = ringing();
        assertEquals("Olivia Tech", shadowOf(ringing).getContentTitle().toString());
        // The restarted app takes the pushed call once it has signed in again; the answer is for that call.
        host.until("the pushed call taken", () -> States.RECEIVED_VIDEO_REQUEST.isEqualTo(HLClient.getInstance().getHLGaldrClient().getClientState()));
        // The second action answers; Olivia then hears the acceptance and joins, opening the
        // call's screen.
        ringing.actions[1].actionIntent.send();
        host.settle();
        olivia.heard("clientSessionVideoRequestAccepted");
        olivia.join(olivia.request.getGssSessionAuth());
        host.until("the call's screen", () -> host.top() instanceof InCallActivity);
    }
}
