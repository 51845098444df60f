/*
 * Covers the enterprise disclaimer shown after Maria signs in: declining it signs her out and is
 * recorded on the server, and after accepting, a read-only copy opens from About.
 */
package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.renvevex.lime.controllers.welcome.WelcomeActivity;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

/** The enterprise disclaimer asked at sign-in (accepting it is part of WelcomeActivityTest's sign-in) and read from About. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DisclaimerActivityTest {
    /**
     * The full disclaimer text expected among the screen's texts, compared as one whole string.
     */
    private static final String TEXT = "Calls of Renvevex Field Service may be recorded for quality.";

    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Signs in by typing instead of through Callee, so each test meets the disclaimer before it is
     * accepted.
     */
    private void signIn() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.type("signin_email_or_username_txt", "maria@renvevex.example").tap("signin_button");
        host.type("signin_password_txt", "expert-pass-1").tap("signin_button");
    }

    @Test
    public void declineSignsOut() throws Exception {
        signIn();
        host.until("the disclaimer", () -> host.top() instanceof DisclaimerActivity);
        assertTrue(host.texts().contains(TEXT));
        host.tapText("Decline");
        host.until("the sign-in screen", () -> host.top() instanceof WelcomeActivity);
        // Declining clears the stored refresh token, leaving the empty default.
        assertEquals("", SharedPrefsUtil.Companion.readSharedSetting(host.top(), "pref_refreshToken", ""));
        // The server records the refusal as false, not just an absent value.
        assertEquals(false, host.server().account("maria").get("disclaimer_accepted"));
    }

    @Test
    public void theReadOnlyViewOpensFromAbout() throws Exception {
        signIn();
        // Accept passes the disclaimer and Skip the tutorial that follows, so the main screen's
        // menu is reachable.
        host.tapText("Accept").tapText("Skip");
        host.menu("nav_about").tap("about_disclaimer");
        host.until("the disclaimer's text", () -> host.texts().contains(TEXT));
        assertEquals(DisclaimerActivityReadOnly.class, host.top().getClass());
    }
}
