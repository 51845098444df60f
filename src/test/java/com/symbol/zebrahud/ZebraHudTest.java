package com.symbol.zebrahud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.quavirix.hudservice.HudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZebraHudTest {

    /** Installs the HUD service app stand-in where Hud looks for it. */
    public static HudService installHudService(Activity activity) {
        HudService service = Robolectric.setupService(HudService.class);
        ComponentName name = new ComponentName("com.quavirix.hudservice", HudService.class.getName());
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(name,
                new IntentFilter(HudKt.SIX15_INTENT_SERVICE));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(name, service.onBind(null));
        return service;
    }

    @Test
    public void messageScreenIsShownOnTheHud() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HudService service = installHudService(activity);
        List<Boolean> connections = new ArrayList<>();
        List<byte[]> shown = new ArrayList<>();
        ZebraHud zebraHud = new ZebraHud();
        zebraHud.onStart(activity);
        zebraHud.onResume(activity, new ZebraHud.EventListener() {
            @Override public void onConnected(Boolean connected) { connections.add(connected); }
            @Override public void onCameraImage(Bitmap bitmap) { }
            @Override public void onImageUpdated(byte[] bytes) { shown.add(bytes); }
        });
        assertFalse(zebraHud.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(zebraHud.isConnected());

        zebraHud.showMessage("Check your phone", "Continue in Lime");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shown.size());
        assertTrue(shown.get(0).length > 0);
        assertArrayEquals(shown.get(0), service.getShownImage());

        zebraHud.onStop(activity, false);
        assertFalse(zebraHud.isConnected());
        assertEquals(List.of(true, false), connections);
    }
}
