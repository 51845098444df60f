package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        host.tap("fab").waitFor(500);
        assertEquals(SendInviteToCallActivity.class, host.top().getClass());
    }

    /** The last invite the servers sent out, with the type of the link it carried. */
    private Map<String, Object> lastSent() {
        List<Map<String, Object>> sent = host.server().sent();
        Map<String, Object> last = new HashMap<>(sent.get(sent.size() - 1));
        last.put("type", ((Map<?, ?>) paul.call(paul.galdr.linkGetInfo(paul.auth, (String) last.get("about")))).get("type"));
        return last;
    }

    @Test
    public void theOneTimeLinkIsCopiedAndSentByEmail() throws Exception {
        openInvite();
        String link = ((TextView) host.find("link_url_text")).getText().toString();
        host.tap("link_url_copy_button");
        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        host.type("participant_name", "Paul").type("email", "paul@example.com").tap("my_help_space_invite_button").waitFor(1000);
        assertEquals(AppMainScreen.class, host.top().getClass());
        assertTrue(host.texts().contains("Invitation sent to paul@example.com."));
        Map<String, Object> sent = lastSent();
        assertEquals(List.of("paul@example.com", "Paul", "otu"), List.of(sent.get("email"), sent.get("name"), sent.get("type")));
    }

    @Test
    public void theHelpSpaceLinkIsSentBySms() throws Exception {
        openInvite();
        host.tap("one_time_use_link_checkbox").waitFor(800);
        host.type("participant_name", "Sam").type("invite_phone_layout", "+33612345678").tap("my_help_space_invite_button").waitFor(1000);
        assertTrue(host.texts().contains("Invitation sent to +33612345678."));
        Map<String, Object> sent = lastSent();
        assertEquals(List.of("+33612345678", "Sam", "mhs"), List.of(sent.get("phone"), sent.get("name"), sent.get("type")));
    }
}
