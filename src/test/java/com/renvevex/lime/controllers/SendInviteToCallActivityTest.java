/*
 * Opens the invite screen from the main screen's fab as Maria and sends a link by email or SMS,
 * checking the clipboard, the confirmation text and the last message the server recorded. A second
 * user, Paul, is signed in so that lastSent can ask the server, through his client, which type of
 * link a message carried. openInvite must run first in each test, because stop() stops both Paul
 * and the Host.
 */
package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.renvevex.lime.OtherUser;
import com.renvevex.lime.controllers.session.Callee;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;

/** Maria invites someone to a call from the main screen's button: a one-time or help-space link, by email or SMS, or copied. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SendInviteToCallActivityTest {
    private Host host;
    /**
     * Paul's client, used here only to look up link info.
     */
    private OtherUser paul;

    @After
    public void stop() throws Exception {
        paul.stop();
        host.stop();
    }

    private void openInvite() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        paul = new OtherUser(host.server(), "Paul");
        Callee.signInMaria(host);
        host.tap("fab");
        assertEquals(SendInviteToCallActivity.class, host.top().getClass());
        // The link is filled in after the screen opens, so the tests wait until it is shown before
        // reading it.
        host.until("the link", () -> host.find("link_url_text").isShown());
    }

    private String link() {
        return ((TextView) host.find("link_url_text")).getText().toString();
    }

    /** The last invite the servers sent out, with the type of the link it carried. */
    private Map<String, Object> lastSent() {
        // Copies the newest recorded message into a new HashMap, so adding type leaves the
        // server's own list unchanged; an empty list fails at get(-1).
        List<Map<String, Object>> sent = host.server().sent();
        Map<String, Object> last = new HashMap<>(sent.get(sent.size() - 1));
        // The message's about value is passed to linkGetInfo, and the type from that answer is
        // added to the copy.
        last.put("type", ((Map<?, ?>) paul.call(paul.galdr.linkGetInfo(paul.auth, (String) last.get("about")))).get("type"));
        return last;
    }

    @Test
    public void theOneTimeLinkIsCopiedAndSentByEmail() throws Exception {
        openInvite();
        String link = link();
        host.tap("link_url_copy_button");
        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        host.type("participant_name", "Paul").type("email", "paul@example.com").tap("my_help_space_invite_button");
        host.until("the invitation sent", () -> host.top() instanceof AppMainScreen && host.texts().contains("Invitation sent to paul@example.com."));
        Map<String, Object> sent = lastSent();
        assertEquals(List.of("paul@example.com", "Paul", "otu"), List.of(sent.get("email"), sent.get("name"), sent.get("type")));
    }

    @Test
    public void theHelpSpaceLinkIsSentBySms() throws Exception {
        openInvite();
        String oneTime = link();
        // Tapping the one-time checkbox swaps in the help-space link; the wait ends once the shown
        // link differs from the one-time one.
        host.tap("one_time_use_link_checkbox");
        host.until("the help space link", () -> host.find("link_url_text").isShown() && !link().equals(oneTime));
        host.type("participant_name", "Sam").type("invite_phone_layout", "+33612345678").tap("my_help_space_invite_button");
        host.until("the invitation sent", () -> host.texts().contains("Invitation sent to +33612345678."));
        Map<String, Object> sent = lastSent();
        // The phone number is sent as typed, with no spaces, and the link type must differ from
        // the one in the email test.
        assertEquals(List.of("+33612345678", "Sam", "mhs"), List.of(sent.get("phone"), sent.get("name"), sent.get("type")));
    }
}
