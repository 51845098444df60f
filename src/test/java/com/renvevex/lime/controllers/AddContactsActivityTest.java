package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renvevex.lime.OtherUser;
import com.renvevex.lime.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import host.Host;

/** Zoe, a user outside the enterprise, adds contacts: from her address book, by a server search, and by an email invitation. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddContactsActivityTest {
    private Host host;
    /**
     * Holds every OtherUser made through other(), so stop() can shut each client down.
     */
    private final List<OtherUser> others = new ArrayList<>();
    private OtherUser zoe;
    /**
     * The address-book entry's Uri, later handed back as the contact picker's result.
     */
    private Uri bea;

    @After
    public void stop() throws Exception {
        for (OtherUser other : others) other.stop();
        host.stop();
    }

    /**
     * Needs host to be started first, since the account is created on host.server().
     */
    private OtherUser other(String name) {
        OtherUser other = new OtherUser(host.server(), name);
        others.add(other);
        return other;
    }

    /** Zoe signs in, the address book holds Bea with two addresses, and the main screen's button opens AddContactsActivity. */
    private void openAddContacts() throws Exception {
        // Camera and microphone are granted up front so sign-in does not stop at the permissions
        // gate.
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        zoe = other("Zoe");
        bea = host.contact("Bea Moss", "bea@example.com", "bea.work@example.com", "+33612345678");
        host.type("signin_email_or_username_txt", "zoe@example.com").tap("signin_button");
        host.type("signin_password_txt", "password-1").tap("signin_button");
        host.tapText("Skip");
        // allow() answers the permission request raised by the button before the screen opens.
        host.tap("fab").allow();
        assertEquals(AddContactsActivity.class, host.top().getClass());
    }

    @Test
    public void anAddressOfAnAddressBookContactGetsTheRequest() throws Exception {
        openAddContacts();
        OtherUser bea = other("Bea");
        host.until("the address book's contact", () -> host.texts().contains("Bea Moss"));
        // Of Bea Moss's two addresses, the one matching Bea's account is picked, so the request
        // lands with her.
        host.tapIn("Bea Moss", "lime_user_send_request").tapText("bea@example.com");
        host.until("the invitation sent", () -> host.texts().contains(host.top().getString(R.string.invitation_sent_successfully)));
        assertEquals(List.of("Zoe"), bea.requestsFrom());
    }

    @Test
    public void aUserFoundByTheServerSearchGetsTheRequest() throws Exception {
        openAddContacts();
        OtherUser ann = other("Ann");
        // The partial query "An" must be enough for the server search to find Ann.
        host.option("action_search").type("search_src_text", "An");
        host.tapIn("Ann", "lime_user_send_request");
        host.until("the invitation sent", () -> host.texts().contains(host.top().getString(R.string.invitation_sent_successfully)));
        assertEquals(List.of("Zoe"), ann.requestsFrom());
    }

    @Test
    public void aFriendInvitedByAnAddressPickedFromTheAddressBook() throws Exception {
        openAddContacts();
        // The search_friends option moves from searching to inviting by address, on
        // InviteFriendsActivity.
        host.option("action_search").type("search_src_text", "Bea").option("search_friends");
        assertEquals(InviteFriendsActivity.class, host.top().getClass());
        // result() answers the picker opened by the field with Bea Moss's address-book Uri, as if
        // she had been chosen.
        host.tap("contact_book_edit_text").result(Activity.RESULT_OK, new Intent().setData(bea));
        host.tapText("bea.work@example.com").tap("invite_btn");
        host.until("the invitation sent", () -> host.texts().contains(host.top().getString(R.string.invitation_sent_successfully)));
        // Nobody signed up with that address, so the outgoing request lists the address instead of
        // a name.
        assertEquals(List.of("bea.work@example.com"), zoe.requestsTo());
    }
}
