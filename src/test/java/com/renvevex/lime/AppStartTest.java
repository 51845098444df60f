/*
 * Starts the app with no saved session and checks that the first screen is the welcome screen
 * offering sign-in.
 */
package com.renvevex.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvevex.lime.controllers.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStartTest {
    private Host host;

    @After
    public void stop() throws Exception {
        // Runs even when the test fails, so the host started in the test is always shut down.
        host.stop();
    }

    @Test
    public void launcherLeadsASignedOutUserToTheSignInScreen() throws Exception {
        // No permissions are granted here; the welcome screen comes before any permission gate.
        host = Host.start();
        assertEquals(WelcomeActivity.class, host.top().getClass());
        assertTrue(host.texts().contains(host.top().getString(R.string.sign_in)));
    }
}
