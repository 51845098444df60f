package com.renvevex.lime.controllers.session;

import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.controllers.DisclaimerActivity;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

/** Help spaces: joining one from its link, behind its disclaimer, and letting a guest into one's own. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectingToHelpSpaceActivityTest {
    private Host host;
    private Callee olivia;

    @After
    public void stop() throws Exception {
        if (olivia != null) olivia.stop();
        host.stop();
    }

    /** Maria, signed in, opens a help-space link (from a mail, say). */
    private void open(String link) {
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void guestJoinsAHelpSpaceFromItsLinkAfterItsDisclaimer() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        olivia = Callee.signInWithOAuth(host, "olivia");
        olivia.enterHelpSpace("/meet/olivia");
        open("https://vendor.example/meet/olivia");
        host.until("the help space's disclaimer", () -> host.top() instanceof DisclaimerActivity);
        // The session SDK posts a rejection sticky; one of no active call that comes while the
        // waiting screen is stopped reaches it when it starts again, and is taken off.
        EventBus.getDefault().postSticky(new ParticipantRejectedEvent("ended-session", "1", RejectedReason.REJECTED_BY_OWNER, ""));
        host.tapText("Accept");
        host.until("the help space's waiting screen", () -> host.top() instanceof ConnectingToHelpSpaceActivity);
        assertNull("the screen took the rejection", EventBus.getDefault().getStickyEvent(ParticipantRejectedEvent.class));
        olivia.letIn();
        host.until("the call's screen", () -> host.top() instanceof InCallActivity);
    }

    @Test
    public void ownerLetsAWaitingGuestIn() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
        open("https://vendor.example/meet/maria");
        // Maria waits in her help space once she has joined its session.
        host.until("Maria in her help space", () -> host.top() instanceof ConnectingToHelpSpaceActivity && HLGssVideoManager.getInstance().getCallId() != null);
        olivia = Callee.signInWithOAuth(host, "olivia");
        olivia.enterHelpSpace("/meet/maria");
        olivia.heard("gssSessionReady");
        host.until("the call's screen", () -> host.top() instanceof InCallActivity);

        // A second guest, let in from the call, makes three: Maria, face to face, chooses to observe
        // and picks one of the others.
        Callee guest = Callee.anonymous(host);
        try {
            guest.knock("/meet/maria");
            host.tap("accept_button");
            host.until("three in the call", () -> HLGssVideoManager.getInstance().getRemoteParticipants().size() == 2);
            host.tap("mode_menu").tapDescribed("Observe").tapText("Callee");
            host.until("Maria observing", () -> HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.OBSERVER);
        } finally {
            guest.stop();
        }
    }
}
