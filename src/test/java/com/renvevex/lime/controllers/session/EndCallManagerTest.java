/*
 * Checks that a call ends on the after-call screen whether Maria's app or Olivia hangs up. Each
 * test starts a Host with camera and audio permissions and gets Olivia from Callee.inCallWith; the
 * @After method stops Olivia before the host.
 */
package com.renvevex.lime.controllers.session;

import android.Manifest;

import com.renvevex.lime.controllers.PostCallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

/** A call ends when either side hangs up, and the after-call screen opens. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EndCallManagerTest {
    private Host host;
    private Callee olivia;

    @After
    public void stop() throws Exception {
        if (olivia != null) olivia.stop();
        host.stop();
    }

    /**
     * Passes only once PostCallActivity is on top and shows its rating question.
     */
    private void assertOnAfterCallScreen() {
        host.until("the after-call screen", () -> host.top() instanceof PostCallActivity && host.texts().contains("How was the call?"));
    }

    @Test
    public void hangingUpOpensTheAfterCallScreen() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        olivia = Callee.inCallWith(host);
        // Maria hangs up through the menu and its confirmation; Olivia must hear
        // gssSessionVideoEnded before the screen is checked.
        host.tap("hangup_menu").tapText("Yes");
        olivia.heard("gssSessionVideoEnded");
        assertOnAfterCallScreen();
    }

    @Test
    public void theOtherSideHangingUpOpensTheAfterCallScreen() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        olivia = Callee.inCallWith(host);
        olivia.hangUp();
        assertOnAfterCallScreen();
    }
}
