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
        host = Host.start();
        host.type("signin_email_or_username_txt", "maria@renvevex.example").tap("signin_button").waitFor(1000);
        host.type("signin_password_txt", "expert-pass-1").tap("signin_button").waitFor(1500);
        assertEquals(GrantPermissionsActivity.class, host.top().getClass());
        host.tap("grant_perms_settings_btn").allow().waitFor(1500);
        assertEquals(DisclaimerActivity.class, host.top().getClass());
        host.tapText("Accept").waitFor(1500).tapText("Skip");
        assertEquals(AppMainScreen.class, host.top().getClass());
    }
}
