package com.renvevex.lime.models;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's screens that are resumed, in the order they were resumed. ClientActivity adds itself
 * in onResume and removes itself in onPause, so get() is the screen the user sees (for example to
 * read its @CallHandling), or null when none is.
 */
public final class CurrentActivity {
    private static final List<WeakReference<Activity>> sActivities = new ArrayList<>();

    private CurrentActivity() {
    }

    public static synchronized void add(Activity activity) {
        remove(activity);
        sActivities.add(new WeakReference<>(activity));
    }

    /**
     * Also drops entries whose activity is gone.
     */
    public static synchronized void remove(Activity activity) {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity held = sActivities.get(i).get();
            if (held == null || held == activity) {
                sActivities.remove(i);
            }
        }
    }

    public static synchronized Activity get() {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity held = sActivities.get(i).get();
            if (held != null) {
                return held;
            }
        }
        return null;
    }
}
