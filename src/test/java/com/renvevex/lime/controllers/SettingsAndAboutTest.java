/*
 * Checks the drawer's Settings and About screens after Maria signs in. signIn starts the Host that
 * stop() stops, so each test calls it first. The checks read the current user's menu-hint flag,
 * the texts on screen and the pages the app opened.
 */
package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.net.Uri;

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

import host.Host;

/** The drawer's Settings (menu hints) and About (version, device, legal links, disclaimer). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsAndAboutTest {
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
    public void turningMenuHintsOffInSettingsTurnsThemOffForTheUser() throws Exception {
        signIn();
        host.menu("nav_settings");
        assertEquals(SettingsActivity.class, host.top().getClass());
        // Menu hints start on for the user, and one tap on the setting's text turns them off; the
        // flag is read through HLClient's current user.
        assertTrue(HLClient.getInstance().getCurrentUser().isShowMenuHintsOn(host.top()));
        host.tapText(host.top().getString(R.string.settings_menu_hints));
        assertFalse(HLClient.getInstance().getCurrentUser().isShowMenuHintsOn(host.top()));
    }

    @Test
    public void aboutShowsVersionAndDeviceAndOpensTheLegalPagesAndTheDisclaimer() throws Exception {
        signIn();
        host.menu("nav_about");
        List<String> texts = host.texts();
        assertTrue(texts.contains("Version 14.0.0-1 (4019)"));
        assertTrue(texts.contains("Video profile: 720p"));
        // The CPU count must be a positive whole number with no leading zero, so 8 matches and 0
        // doesn't; memory is digits and dots followed by GB or MB, such as 3.5 GB.
        assertTrue(texts.stream().anyMatch(text -> text.matches("CPU cores: [1-9][0-9]*")));
        assertTrue(texts.stream().anyMatch(text -> text.matches("Memory: [0-9.]+ [GM]B")));
        // Both legal links open pages, which host.pages() lists in tap order: terms first, then
        // privacy.
        host.tap("about_terms").tap("about_privacy_policy");
        assertEquals(List.of(Uri.parse("https://vendor.example/legal/user-agreement"), Uri.parse("https://vendor.example/legal/privacy")),
                host.pages());
        // The disclaimer's text must appear on screen after the tap.
        host.tap("about_disclaimer");
        assertTrue(host.texts().contains("Calls of Renvevex Field Service may be recorded for quality."));
    }
}
