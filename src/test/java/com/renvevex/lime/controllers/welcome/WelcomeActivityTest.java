/*
 * Drives WelcomeActivity's sign-in and sign-up flows end to end against the account server reached
 * through Host. Sign-in is two steps, email then password, each confirmed with signin_button; a
 * success is followed by the disclaimer's Accept and the tutorial's Skip before
 * assertOnMainScreenAs checks the main screen, the drawer's user name and the Contacts text.
 * Failure cases check the shown error and that no session remains, one of them by replacing the
 * SDK's Galdr client through reflection.
 */
package com.renvevex.lime.controllers.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvevex.libballyhooj.client.GaldrClientInterface;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import host.Host;

/** The sign-in screen's jobs, from the launcher against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WelcomeActivityTest {
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void start() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Types the email, taps, then types the password and taps again, with no wait between the two
     * steps.
     */
    private void signIn(String email, String password) {
        host.type("signin_email_or_username_txt", email).tap("signin_button");
        host.type("signin_password_txt", password).tap("signin_button");
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    private void assertOnMainScreenAs(String name) {
        assertEquals(AppMainScreen.class, host.top().getClass());
        assertEquals(name, text("user_name_textView"));
        assertTrue(host.texts().contains("Contacts"));
    }

    @Test
    public void signInAsksForThePasswordAfterTheEmailThenEndsOnTheMainScreen() throws Exception {
        start();
        host.type("signin_email_or_username_txt", "maria@renvevex.example").tap("signin_button");
        // Waits for the hidden password layout to turn VISIBLE before typing into it.
        host.until("the password field", () -> host.find("signin_password_layout").getVisibility() == View.VISIBLE);
        host.type("signin_password_txt", "expert-pass-1").tap("signin_button");
        host.tapText("Accept").tapText("Skip");
        assertOnMainScreenAs("Maria Expert");
        // The server's own record of Maria must show the accepted disclaimer.
        assertEquals(true, host.server().account("maria").get("disclaimer_accepted"));
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialog() throws Exception {
        start();
        signIn("maria@renvevex.example", "wrong-pass-1");
        String invalid = host.top().getString(R.string.ballyhoo_error_invalid_password);
        host.until("the invalid password's error", () -> host.texts().contains(invalid));
        assertEquals(WelcomeActivity.class, host.top().getClass());
        // Reading the refresh-token setting with an empty default shows no non-empty token was
        // saved after the failed attempt.
        assertEquals("", SharedPrefsUtil.Companion.readSharedSetting(host.top(), "pref_refreshToken", ""));
    }

    @Test
    public void aFailedRequestAfterThePasswordLeavesTheUserSignedOut() throws Exception {
        start();
        // The account server answers the sign-in, then fails the permissions request that follows it.
        HLGaldrClient galdr = HLClient.getInstance().getHLGaldrClient();
        // The private mGaldrClient field is read and replaced by a dynamic proxy that forwards
        // every call to the original client except userGetPermissions, which returns a Deferred
        // already rejected with an IOException.
        Field field = HLGaldrClient.class.getDeclaredField("mGaldrClient");
        field.setAccessible(true);
        GaldrClientInterface server = (GaldrClientInterface) field.get(galdr);
        field.set(galdr, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GaldrClientInterface.class}, (proxy, method, args) -> {
            if (!method.getName().equals("userGetPermissions")) return method.invoke(server, args);
            Deferred failed = new Deferred();
            failed.reject(new IOException("permissions unavailable"));
            return failed;
        }));
        signIn("maria@renvevex.example", "expert-pass-1");
        String error = host.top().getString(R.string.SIGN_IN_ERROR_MESSAGE);
        host.until("the sign-in's error", () -> host.texts().contains(error));
        // Even with the password accepted, the failed permissions request must leave HLClient
        // unauthenticated.
        assertFalse(HLClient.getInstance().authenticated());
    }

    @Test
    public void anEmptyEmailIsRefused() throws Exception {
        start();
        // Tapping with the email field empty still sends a request; the test waits for its Volley
        // log line on /auth/federate.
        host.tap("signin_button");
        // The server's answer (no such account) comes back.
        host.until("the answer to the empty email", () -> ShadowLog.getLogsForTag("Volley").stream().anyMatch(log -> log.msg.contains("/auth/federate")));
        // After that answer the password step stays INVISIBLE and the sign-in title is still
        // shown.
        assertEquals(View.INVISIBLE, host.find("signin_password_layout").getVisibility());
        assertTrue(host.texts().contains(host.top().getString(R.string.sign_in)));
    }

    @Test
    public void signUpWithAnAvatarEndsSignedInOnTheMainScreen() throws Exception {
        start();
        // A 320x240 magenta PNG is written to the cache dir so the gallery result can point to a
        // real file.
        File picture = new File(host.top().getCacheDir(), "me.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.tap("register_btn");
        // Choosing the gallery option is answered with RESULT_OK and the file's Uri as data, as a
        // picker would return.
        host.tap("avatar_layout").tapText(host.top().getString(R.string.GALLERY))
                .result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.type("signup_fullname_txt", "Nina New").type("signup_email_txt", "nina@example.org")
                .type("signup_password_txt", "nina-pass-1").type("signup_confirm_password_txt", "nina-pass-1")
                .tap("signup_button").tapText("Skip");
        assertOnMainScreenAs("Nina New");
        // The avatar must reach both the server's account record and the drawer's image, which
        // must end up a BitmapDrawable.
        host.until("the avatar on the server", () -> host.server().account("nina@example.org").get("avatar") != null);
        host.until("the avatar in the drawer", () -> ((ImageView) host.find("drawer_img")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void signInThroughOAuth2ComesBackFromTheProviderSignedIn() throws Exception {
        start();
        // Olivia's email is followed straight by the disclaimer and tutorial, with no password
        // step on this screen.
        host.type("signin_email_or_username_txt", "olivia@renvevex.example").tap("signin_button");
        host.tapText("Accept").tapText("Skip");
        assertOnMainScreenAs("Olivia Tech");
    }
}
