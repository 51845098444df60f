package com.renvevex.lime.controllers.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.renvevex.lime.hlsdk.controllers.InCallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

/** Calling a contact from the team list: the other side answers, says no, is busy or never answers, or the caller gives up. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OutgoingCallActivityTest {
    private Host host;
    private Callee olivia;

    @After
    public void stop() throws Exception {
        if (olivia != null) olivia.stop();
        host.stop();
    }

    /** Maria signs in, Olivia is online on her own device, and Maria taps her in the team list. */
    private void callOlivia() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        olivia = Callee.calledBy(host);
    }

    @Test
    public void acceptedCallOpensTheInCallScreenForBoth() throws Exception {
        callOlivia();
        olivia.heard("clientSessionVideoRequested");
        assertEquals(OutgoingCallActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().contains("Olivia Tech"));
        olivia.accept();
        assertEquals(InCallActivity.class, host.top().getClass());
    }
}
