/*
 * Checks presence changes made from the main screen's drawer after Maria signs in, both on the
 * screen and in her account on the server. signIn must run first in each test: it starts the Host
 * that stop() tears down, then signs in through Callee.signInMaria.
 */
package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.widget.CompoundButton;

import com.google.android.material.navigation.NavigationView;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.session.Callee;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.Host;

/** Presence from the main screen's drawer: do not disturb, available again, an expert's on-call switch. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PresenceTest {
    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void signIn() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Callee.signInMaria(host);
    }

    @Test
    public void doNotDisturbForTwoHoursThenAvailableAgainFromTheSnackbar() throws Exception {
        signIn();
        host.menu("nav_do_not_disturb").tapText("2 hours").tapText("OK");
        String unavailable = host.top().getString(R.string.USER_UNAVAILABLE_NOTIFICATION);
        host.until("the do-not-disturb notice", () -> host.texts().contains(unavailable));
        assertEquals(false, host.server().account("maria").get("available"));
        // unavailable_expires_at is in epoch seconds: if now is T seconds, it must lie within 60 s
        // of T + 7200, the two hours picked.
        long until = ((Number) host.server().account("maria").get("unavailable_expires_at")).longValue();
        assertEquals(2 * 3600, until - System.currentTimeMillis() / 1000, 60);

        // Tapping the snackbar action ends do not disturb: the notice goes away first, then the
        // server's available flag turns true.
        host.tapText(host.top().getString(R.string.USER_UNAVAILABLE_ACTION));
        host.until("the notice gone", () -> !host.texts().contains(unavailable));
        host.until("Maria available on the server", () -> Boolean.TRUE.equals(host.server().account("maria").get("available")));
    }

    @Test
    public void theExpertsOnCallSwitchPutsHerOnCall() throws Exception {
        signIn();
        // The drawer item's action view is the switch itself; it starts unchecked, and tapping the
        // item checks it and sets is_expert_on_call on the server.
        CompoundButton onCall = (CompoundButton) ((NavigationView) host.find("nav_view")).getMenu()
                .findItem(R.id.nav_on_call).getActionView();
        assertFalse(onCall.isChecked());
        host.menu("nav_on_call");
        host.until("the switch on", onCall::isChecked);
        host.until("Maria on call on the server", () -> Boolean.TRUE.equals(host.server().account("maria").get("is_expert_on_call")));
    }
}
