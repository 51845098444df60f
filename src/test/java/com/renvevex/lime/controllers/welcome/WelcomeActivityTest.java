package com.renvevex.lime.controllers.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;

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

    private void signIn(String email, String password) {
        host.type("signin_email_or_username_txt", email).tap("signin_button").waitFor(1000);
        host.type("signin_password_txt", password).tap("signin_button").waitFor(1500);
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
        host.type("signin_email_or_username_txt", "maria@renvevex.example").tap("signin_button").waitFor(1000);
        assertEquals(View.VISIBLE, host.find("signin_password_layout").getVisibility());
        host.type("signin_password_txt", "expert-pass-1").tap("signin_button").waitFor(1500);
        host.tapText("Accept").waitFor(1500).tapText("Skip");
        assertOnMainScreenAs("Maria Expert");
        assertEquals(true, host.server().account("maria").get("disclaimer_accepted"));
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialog() throws Exception {
        start();
        signIn("maria@renvevex.example", "wrong-pass-1");
        assertEquals(WelcomeActivity.class, host.top().getClass());
        assertTrue(host.texts().contains(host.top().getString(R.string.ballyhoo_error_invalid_password)));
        assertEquals("", SharedPrefsUtil.Companion.readSharedSetting(host.top(), "pref_refreshToken", ""));
    }

    @Test
    public void anEmptyEmailIsRefused() throws Exception {
        start();
        host.tap("signin_button").waitFor(1000);
        assertEquals(View.INVISIBLE, host.find("signin_password_layout").getVisibility());
        assertTrue(host.texts().contains(host.top().getString(R.string.sign_in)));
    }

    @Test
    public void signUpWithAnAvatarEndsSignedInOnTheMainScreen() throws Exception {
        start();
        File picture = new File(host.top().getCacheDir(), "me.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.tap("register_btn").waitFor(1500);
        host.tap("avatar_layout").tapText(host.top().getString(R.string.GALLERY))
                .result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.type("signup_fullname_txt", "Nina New").type("signup_email_txt", "nina@example.org")
                .type("signup_password_txt", "nina-pass-1").type("signup_confirm_password_txt", "nina-pass-1")
                .tap("signup_button").waitFor(2000).tapText("Skip");
        assertOnMainScreenAs("Nina New");
        assertNotNull(host.server().account("nina@example.org").get("avatar"));
        host.waitFor(1000);
        assertTrue(((ImageView) host.find("drawer_img")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void signInThroughOAuth2ComesBackFromTheProviderSignedIn() throws Exception {
        start();
        host.type("signin_email_or_username_txt", "olivia@renvevex.example").tap("signin_button").waitFor(1500);
        host.tapText("Accept").waitFor(1500).tapText("Skip");
        assertOnMainScreenAs("Olivia Tech");
    }
}
