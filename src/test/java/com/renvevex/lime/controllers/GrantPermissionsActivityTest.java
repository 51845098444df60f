/*
 * Starts the app with no permissions granted and checks that sign-in stops at the permissions
 * gate, then, once it is answered, goes on through the disclaimer to the main screen.
 */
package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GrantPermissionsActivityTest {
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void withoutCameraAndMicrophoneTheGateAsksAndContinuesOnceGranted() throws Exception {
        // Started without camera or microphone, unlike the other tests, so the gate must appear.
        host = Host.start();
        host.type("signin_email_or_username_txt", "maria@renvevex.example").tap("signin_button");
        host.type("signin_password_txt", "expert-pass-1").tap("signin_button");
        host.until("the permissions' gate", () -> host.top() instanceof GrantPermissionsActivity);
        // The settings button raises the permission request and allow() grants it, which lets
        // sign-in continue.
        host.tap("grant_perms_settings_btn").allow();
        host.until("the disclaimer", () -> host.top() instanceof DisclaimerActivity);
        // Accept answers the disclaimer and Skip the tutorial; only then is the main screen on
        // top.
        host.tapText("Accept").tapText("Skip");
        assertEquals(AppMainScreen.class, host.top().getClass());
    }
}
