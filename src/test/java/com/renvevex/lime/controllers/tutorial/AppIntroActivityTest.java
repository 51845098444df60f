/*
 * Checks when the post-sign-in tutorial returns: skipping it brings it back after host.restart,
 * while finishing all five slides keeps it away. Both tests sign Maria in through the two-step
 * form and accept the disclaimer, then wait for AppIntroActivity.
 */
package com.renvevex.lime.controllers.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

/** The tutorial after the first sign-in: skipped it comes back with the next start, done it does not. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppIntroActivityTest {
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void signIn() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.type("signin_email_or_username_txt", "maria").tap("signin_button");
        host.type("signin_password_txt", "expert-pass-1").tap("signin_button");
        // Accepting the disclaimer comes before the tutorial is awaited.
        host.tapText("Accept");
        host.until("the tutorial", () -> host.top() instanceof AppIntroActivity);
    }

    @Test
    public void skippedTheTutorialShowsAgainOnTheNextStart() throws Exception {
        signIn();
        assertEquals(AppIntroActivity.class, host.top().getClass());
        host.tapText("Skip");
        assertEquals(AppMainScreen.class, host.top().getClass());

        // After the restart the tutorial must come back without any new sign-in step.
        host.restart();
        host.until("the tutorial again", () -> host.top() instanceof AppIntroActivity);
    }

    @Test
    public void throughTheFiveSlidesToDoneItIsNotShownAgain() throws Exception {
        signIn();
        // slide runs 1 to 4, so Next is tapped four times, leaving the fifth slide, whose button
        // reads Done.
        for (int slide = 1; slide < 5; slide++) {
            host.tapText("Next");
        }
        host.tapText("Done");
        assertEquals(AppMainScreen.class, host.top().getClass());

        host.restart();
        // Signed in again (which starts the tutorial when it is still needed), with her team shown.
        host.until("the sign-in again", () -> HLClient.getInstance().isDisclaimerAccepted() && host.texts().contains("Olivia Tech"));
        // With the disclaimer accepted and the team list loaded, the main screen rather than the
        // tutorial must be on top.
        assertEquals(AppMainScreen.class, host.top().getClass());
        assertTrue(host.texts().contains("Favorites"));
    }
}
