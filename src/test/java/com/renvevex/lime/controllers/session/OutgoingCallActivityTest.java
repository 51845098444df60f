package com.renvevex.lime.controllers.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState.States;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import host.Host;

/**
 * Calling from the team list: a contact answers, says no, is busy or never answers, or the caller
 * gives up; or an expert of an on-call group takes the call.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OutgoingCallActivityTest {
    private Host host;
    private Callee olivia;

    @After
    public void stop() throws Exception {
        if (olivia != null) olivia.stop();
        host.stop();
    }

    /** Maria signs in, Olivia is online on her own device, and Maria taps her in the team list. */
    private void callOlivia() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        olivia = Callee.calledBy(host);
    }

    @Test
    public void acceptedCallOpensTheInCallScreenForBoth() throws Exception {
        callOlivia();
        olivia.heard("clientSessionVideoRequested");
        assertEquals(OutgoingCallActivity.class, host.top().getClass());
        host.until("Olivia's name on the calling screen", () -> host.texts().contains("Olivia Tech"));
        olivia.accept();
        assertEquals(InCallActivity.class, host.top().getClass());
    }

    private void assertOnMainScreenWith(String message) {
        host.until("the main screen with " + message, () -> host.top() instanceof AppMainScreen && host.texts().contains(message));
    }

    @Test
    public void declinedCallEndsOnTheMainScreen() throws Exception {
        callOlivia();
        Object[] requested = olivia.heard("clientSessionVideoRequested");
        olivia.await(olivia.galdr.sessionDeclineVideoRequest((String) requested[1], (String) requested[3], 0, ""));
        assertOnMainScreenWith("Olivia Tech declined the call.");
    }

    @Test
    public void busyCalleeEndsOnTheMainScreen() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        olivia = Callee.signInWithOAuth(host, "olivia");
        // Olivia waits in her help space, so she is in a call.
        GaldrSession room = (GaldrSession) olivia.await(olivia.galdr.sessionGetPersonalRoomFor(olivia.auth, "/meet/olivia"));
        olivia.join(((RequestInfo) olivia.await(olivia.galdr.sessionSendVideoRequest(room.getId()))).getGssSessionAuth());
        host.tap("nav_contacts").tapText("Olivia Tech");
        // The busy message names no one: the app's event carries no name with an error.
        host.until("the busy message", () -> host.top() instanceof AppMainScreen && host.texts().stream().anyMatch(text -> text.endsWith(" is busy.")));
    }

    /** Maria calls Olivia from the team list; the refusal comes from the server. */
    private void assertRefusedEndingWith(String end) {
        host.tap("nav_contacts").tapText("Olivia Tech");
        for (int i = 0; i < 200 && !host.texts().stream().anyMatch(text -> text.endsWith(end)); i++) host.waitFor(100);
        assertEquals(AppMainScreen.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(text -> text.endsWith(end)));
    }

    @Test
    public void unavailableCalleeEndsOnTheMainScreenWithHerMessageUntilSheIsAvailable() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        olivia = Callee.signInWithOAuth(host, "olivia");
        olivia.await(olivia.galdr.userSetUnavailable(olivia.auth, 240, "On a site visit"));
        assertRefusedEndingWith(" is not available right now: On a site visit");
        olivia.await(olivia.galdr.userSetUnavailable(olivia.auth, 240, ""));
        assertRefusedEndingWith(" is not available right now.");
        olivia.await(olivia.galdr.userCancelUnavailable(olivia.auth));
        host.tap("nav_contacts").tapText("Olivia Tech");
        olivia.heard("clientSessionVideoRequested");
        assertEquals(OutgoingCallActivity.class, host.top().getClass());
    }

    @Test
    public void unansweredCallEndsOnTheMainScreenAfterItsTime() throws Exception {
        callOlivia();
        olivia.heard("clientSessionVideoRequested");
        // The call's time starts with the server's answer to the app's request.
        host.until("the request's answer", () -> States.SENT_VIDEO_REQUEST.isEqualTo(HLClient.getInstance().getHLGaldrClient().getClientState()));
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertOnMainScreenWith("Olivia Tech did not answer.");
        olivia.heard("clientSessionVideoRequestCanceled");
    }

    @Test
    public void hangingUpBeforeTheAnswerCancelsTheCall() throws Exception {
        callOlivia();
        olivia.heard("clientSessionVideoRequested");
        host.tap("hangup_button");
        assertOnMainScreenWith("Your Renvevex Assist call has ended.");
        olivia.heard("clientSessionVideoRequestCanceled");
    }

    @Test
    public void callToAnOnCallGroupIsTakenByAnExpert() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        olivia = Callee.signInWithOAuth(host, "olivia");
        // Its screen's animation runs for as long as it is shown: frames come with the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        host.tap("nav_contacts").tapText("On-call experts");
        assertEquals(ConnectingToCallRolloverActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().contains("Contacting an expert from On-call experts…"));
        olivia.accept();
        assertEquals(InCallActivity.class, host.top().getClass());
    }
}
