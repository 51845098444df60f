/*
 * Checks the Foreground tracker from the lifecycles of plain Robolectric activities. It counts
 * each listener's calls and checks `isForeground` and `getCurrent` as two screens start, stop and
 * return. The plain `Application` config keeps the app's own startup out of the count.
 */
package com.renvevex.lime.hlsdk.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForegroundTest {

    /**
     * Foreground and background are reported once per change; a one-shot listener (as the user
     * refresh of HLGaldrClient) hears only the first return to the foreground.
     */
    @Test
    public void reportsChangesAndRemovesOneShotListeners() {
        Foreground foreground = Foreground.init(RuntimeEnvironment.getApplication());
        // Slot 2 belongs to the listener that asks to be removed, so its count stays at 1 after
        // the app's second return to the foreground.
        final int[] calls = new int[3]; // foreground, background, one-shot foreground
        foreground.addListener(new Foreground.Listener() {
            @Override public void onBecameForeground() { calls[0]++; }
            @Override public void onBecameBackground() { calls[1]++; }
        });
        foreground.addListener(new Foreground.Listener() {
            @Override public void onBecameForeground() { calls[2]++; }
            @Override public void onBecameBackground() { }
            // Returning true lets the tracker drop this listener after its first foreground call.
            @Override public boolean shouldAutoRemove() { return true; }
        });

        // The first resumed activity moves the app to the foreground: slots 0 and 2 each go to 1.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(foreground.isForeground());
        assertSame(first.get(), foreground.getCurrent());
        // A second screen on top keeps the app in the foreground.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The first activity stops only after the second has resumed, so the app is never in the
        // background here and no call is made.
        first.pause().stop();
        assertSame(second.get(), foreground.getCurrent());

        // With the only visible activity stopped, the app goes to the background: slot 1 becomes
        // 1.
        second.pause().stop();
        assertFalse(foreground.isForeground());
        second.start().resume();
        assertTrue(foreground.isForeground());

        // Trace: foreground on the first setup and again on the second resume gives 2; one
        // background gives 1; one one-shot call gives 1.
        assertEquals(2, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals(1, calls[2]);
    }
}
