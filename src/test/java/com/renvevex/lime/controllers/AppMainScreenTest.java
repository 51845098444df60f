/*
 * Covers what a signed-in user does on the main screen: restarting the app and coming back signed
 * in, and signing out from the drawer. Each test signs Maria in first through signIn.
 */
package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.TextView;

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.controllers.welcome.WelcomeActivity;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

/** The main screen's jobs with a signed-in user: coming back to it after a restart, signing out. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppMainScreenTest {
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void signIn() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Leaves Maria signed in on the main screen, which both tests take as their starting
        // point.
        Callee.signInMaria(host);
    }

    @Test
    public void afterARestartTheSavedRefreshTokenSignsInAgain() throws Exception {
        signIn();
        // After the restart no credentials are typed; reaching the main screen with Maria's name
        // rests on the stored refresh token alone, with only the Skip step to pass.
        host.restart().tapText("Skip");
        assertEquals(AppMainScreen.class, host.top().getClass());
        assertEquals("Maria Expert", ((TextView) host.find("user_name_textView")).getText().toString());
        assertTrue(host.texts().contains("Favorites"));
    }

    @Test
    public void signOutFromTheDrawerReturnsToSignInAndForgetsTheCredentials() throws Exception {
        signIn();
        host.menu("nav_logout");
        host.until("the sign-in screen", () -> host.top() instanceof WelcomeActivity);
        assertTrue(host.texts().contains(host.top().getString(R.string.sign_in)));
        // The empty default means the token is either cleared or gone; both satisfy the check.
        assertEquals("", SharedPrefsUtil.Companion.readSharedSetting(host.top(), "pref_refreshToken", ""));
        // Polled because the server learns of the sign-out asynchronously; the account's available
        // flag must turn false.
        host.until("Maria unavailable on the server", () -> Boolean.FALSE.equals(host.server().account("maria").get("available")));
    }
}
