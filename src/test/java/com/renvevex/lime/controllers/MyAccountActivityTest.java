/*
 * Drives the signed-in account screen under Robolectric by tapping and typing through the shared
 * Host, then checks what the screen shows and what the server's copy of the account holds. Each
 * test first calls openAccountAs, which starts a Host, signs in, waits for the help space and
 * opens the screen from the drawer. The @After method stops that Host, so a test must start one
 * before anything else. The server's account is fetched again on every call of maria(), so a
 * condition polled by host.until sees edits that arrive later.
 */
package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.Map;

import host.Host;

/** The account screen's jobs, opened from the drawer after signing in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyAccountActivityTest {
    /**
     * Started by openAccountAs at the beginning of each test and stopped by stop() after it.
     */
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Starts the Host with the camera and microphone permissions passed to it, signs in, and opens
     * the account screen; a null password takes the one-step sign-in used by the OAuth account
     * test.
     */
    private void openAccountAs(String login, String password) throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn(login, password);
        // Her help space comes after the sign-in; the account screen shows what the app knows then.
        host.until("the help space", () -> HLClient.getInstance().getCurrentUser().hasHelpSpace());
        // Runs only after the wait above, so the screen is opened for a user whose help space is
        // known.
        host.menu("nav_account");
    }

    private void signIn(String login, String password) {
        host.type("signin_email_or_username_txt", login).tap("signin_button");
        // With a null password the sign-in stops after the login step; otherwise the same sign-in
        // button is tapped a second time, after the password is typed.
        if (password != null) {
            host.type("signin_password_txt", password).tap("signin_button");
        }
        // Dismisses the two prompts that follow sign-in by their button texts, Accept and then
        // Skip.
        host.tapText("Accept").tapText("Skip");
    }

    /**
     * Reads the shown text of the view with this id name; the view must be a TextView or the cast
     * fails.
     */
    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    /**
     * Asks the server for maria's account on each call instead of keeping one map, so repeated
     * checks see later changes.
     */
    private Map<String, Object> maria() {
        return host.server().account("maria");
    }

    @Test
    public void editedNameTitleLocationAndPhoneAreShownAndKeptAnInvalidPhoneIsRefused() throws Exception {
        openAccountAs("maria", "expert-pass-1");
        // Each of the three text fields opens a dialog with the same account_string input,
        // confirmed by OK.
        host.tap("my_account_display_name").type("account_string", "Maria Lead").tapText("OK");
        host.tap("my_account_title").type("account_string", "Lead expert").tapText("OK");
        host.tap("my_account_location").type("account_string", "Paris").tapText("OK");
        host.tap("my_mobile_phone");
        // The phone input is found by its tag inside phone_layout rather than by an id.
        TextView phone = host.find("phone_layout").findViewWithTag("phone_edit_text_tag");
        // The number +33 1 23 is refused: the dialog shows the invalid-phone message and its
        // positive button stays disabled, so OK can't be tapped yet.
        phone.setText("+33 1 23");
        host.settle();
        assertTrue(host.texts().contains(host.top().getString(R.string.not_a_valid_phone)));
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // A full number typed with spaces is accepted; the screen keeps the spaces while the
        // server stores digits only, so +33 6 12 34 56 78 becomes +33612345678.
        phone.setText("+33 6 12 34 56 78");
        host.settle().tapText("OK");
        // Polls until all four server fields hold the edits, so the assertions below don't run
        // before the saves arrive.
        host.until("the edits on the server", () -> "Maria Lead".equals(maria().get("name")) && "Lead expert".equals(maria().get("title"))
                && "Paris".equals(maria().get("location")) && "+33612345678".equals(maria().get("phone_number")));

        assertEquals("Maria Lead", text("my_account_display_name"));
        assertEquals("Lead expert", text("my_account_title"));
        assertEquals("Paris", text("my_account_location"));
        assertEquals("+33 6 12 34 56 78", text("my_mobile_phone"));
        assertEquals("Maria Lead", maria().get("name"));
        assertEquals("Lead expert", maria().get("title"));
        assertEquals("Paris", maria().get("location"));
        assertEquals("+33612345678", maria().get("phone_number"));
    }

    @Test
    public void aPhotoFromTheCameraBecomesTheAvatar() throws Exception {
        openAccountAs("maria", "expert-pass-1");
        // Choosing the camera as the avatar source starts the capture that the next lines answer.
        host.tap("my_account_avatar_icon").tapText(host.top().getString(R.string.CAMERA));
        // The camera app writes its picture where the app asked it to.
        Uri output = host.unanswered().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 320 by 240 bitmap filled with cyan is written as a JPEG at quality 90 to the
        // EXTRA_OUTPUT Uri, through the app's content resolver, before the result is returned.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.CYAN);
        try (OutputStream out = host.top().getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data Intent, so the app must read the picture from the Uri it
        // passed itself.
        host.result(Activity.RESULT_OK, null);

        host.until("the avatar updated", () -> host.texts().contains(host.top().getString(R.string.AVATAR_UPDATE_SUCCESS)));
        assertTrue(maria().containsKey("avatar"));
    }

    @Test
    public void aWeakPasswordShowsThePolicyAndAStrongOneSignsInNextTime() throws Exception {
        openAccountAs("maria", "expert-pass-1");
        // The policy text is awaited before anything is typed, so the count of that text below
        // includes the description.
        host.until("the password policy", () -> text("password_policy_description").equals("At least 8 characters."));
        // The word short has 5 characters, fewer than the 8 the policy asks for, so the change is
        // refused.
        host.type("my_account_old_password", "expert-pass-1").type("my_account_new_password", "short")
                .type("my_account_new_password_conf", "short").tap("my_account_change_password_button");
        // the policy, then the alert
        host.until("the policy's alert", () -> host.texts().stream().filter("At least 8 characters."::equals).count() == 2);
        host.tapText("OK");
        // maria-pass-2 has 12 characters and passes the policy.
        host.type("my_account_old_password", "expert-pass-1").type("my_account_new_password", "maria-pass-2")
                .type("my_account_new_password_conf", "maria-pass-2").tap("my_account_change_password_button");
        host.until("the password changed", () -> host.texts().contains(host.top().getString(R.string.passwordSuccess)));

        // Closes the success dialog, goes back and signs out, then signs in with the new password;
        // reaching AppMainScreen proves the server kept it.
        host.tapText("OK").back().menu("nav_logout");
        host.type("signin_email_or_username_txt", "maria").tap("signin_button");
        host.type("signin_password_txt", "maria-pass-2").tap("signin_button").tapText("Skip");
        assertEquals(AppMainScreen.class, host.top().getClass());
    }

    @Test
    public void theHelpSpaceLinkIsShownAndCopied() throws Exception {
        openAccountAs("maria", "expert-pass-1");
        assertEquals("https://vendor.example/meet/maria", text("help_space_url"));
        // The copy button must put exactly the shown link into the clipboard's first item and show
        // the copied message.
        host.tap("my_help_space_url_copy_button");

        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://vendor.example/meet/maria", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(host.texts().contains(host.top().getString(R.string.link_copied_to_clipboard)));
    }

    @Test
    public void anOAuthAccountSeesItsAccountLinkAndNoPasswordChange() throws Exception {
        // The login is an email and the password is null, so only the first sign-in step runs.
        openAccountAs("olivia@renvevex.example", null);
        // For this account the manage-account section is visible with a link ending in
        // login_hint=olivia, and the password card is GONE, so it takes no space.
        assertEquals(View.VISIBLE, host.find("manage_account_layout").getVisibility());
        assertTrue(text("my_account_link").endsWith("/oauth/account?login_hint=olivia"));
        assertEquals(View.GONE, host.find("change_password_card").getVisibility());
    }
}
