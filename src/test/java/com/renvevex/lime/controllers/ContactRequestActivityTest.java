package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Bundle;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.lime.OtherUser;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.controllers.tutorial.AppIntroActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import host.Host;

/** Contact requests from other users of the stand-in: the badge, the list, accept and decline, the push notification. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactRequestActivityTest {
    private Host host;
    /**
     * Every sender made by asksMaria, kept so stop() can shut its client down.
     */
    private final List<OtherUser> others = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (OtherUser other : others) other.stop();
        host.stop();
    }

    private void signIn() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
    }

    /** A new user who asks Maria to be her contact. */
    private OtherUser asksMaria(String name) {
        // Must run after signIn, since host.server() needs the started host.
        OtherUser other = new OtherUser(host.server(), name);
        others.add(other);
        // Addressed to Maria's email; call() waits for the server's answer, so the request exists
        // before this returns.
        other.call(other.galdr.contactRequestCreate(other.auth, "maria@renvevex.example", "Hello"));
        return other;
    }

    @Test
    public void theBadgeOpensTheRequestWhichAcceptedMakesBothContacts() throws Exception {
        signIn();
        OtherUser ann = asksMaria("Ann");
        // The badge shows the pending count as text; with one request that is "1".
        host.until("the badge", () -> host.texts().contains("1"));

        host.tap("txt_notification_count");
        assertEquals(ContactRequestActivity.class, host.top().getClass());
        assertTrue(host.texts().containsAll(List.of("Ann", "ann@example.com")));
        // tapIn taps the accept control inside the row that shows Ann, not any row's.
        host.tapIn("Ann", "contactReqAcceptImg");

        host.until("the main screen", () -> host.top() instanceof AppMainScreen);
        assertFalse(host.texts().contains("1"));
        // Ann's list now holds Maria, so the acceptance took effect on both sides.
        assertEquals(List.of("Maria Expert"), ann.contacts());
    }

    @Test
    public void theListFollowsARequestWithdrawnByItsSenderAndADeclineClosesIt() throws Exception {
        signIn();
        OtherUser bob = asksMaria("Bob"), cid = asksMaria("Cid");
        host.tap("txt_notification_count");
        host.until("both requests", () -> host.texts().containsAll(List.of("Bob", "Cid")));

        // Cid has sent only this request, so index 0 is the one to Maria.
        ContactRequest sent = ((ContactRequest[]) cid.call(cid.galdr.contactRequestGetOutgoing(cid.auth)))[0];
        cid.call(cid.galdr.contactRequestUpdate(cid.auth, sent.getId(), ContactRequestAction.CANCEL));
        // The open list must drop Cid with no action on Maria's side, following the sender's
        // cancel.
        host.until("Cid's request withdrawn", () -> !host.texts().contains("Cid"));
        assertTrue(host.texts().contains("Bob"));

        host.tapIn("Bob", "contactReqDeclineImg");
        host.until("the main screen", () -> host.top() instanceof AppMainScreen);
        assertFalse(host.texts().contains("1"));
        // Declining leaves Bob with no contacts at all.
        assertEquals(List.of(), bob.contacts());
    }

    @Test
    public void thePushedRequestsNotificationOpensTheListAfterSigningInAgain() throws Exception {
        signIn();
        // Ends the app before the request and push, so the notification has to bring it back.
        host.end();
        asksMaria("Ann");
        Bundle push = new Bundle();
        // The payload sits under the "lime" key as a JSON string with an action, a title and a
        // target user id.
        push.putString("lime", "{\"action\": \"contact_request\", \"title\": \"Ann wants to be your contact\", \"target_user_id\": 1}");
        host.push(push);

        host.notification(1);
        // Either screen may come first after the app comes back, so both are awaited and the
        // tutorial is skipped only when it shows.
        host.until("the requests, or the tutorial first", () -> host.top() instanceof AppIntroActivity
                || host.top() instanceof ContactRequestActivity && host.texts().contains("Ann"));
        if (host.top() instanceof AppIntroActivity) {
            host.tapText("Skip");
        }
        host.until("Ann's request", () -> host.top() instanceof ContactRequestActivity && host.texts().contains("Ann"));
    }
}
