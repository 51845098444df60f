package com.renvevex.lime.models.analytics;

import android.content.Context;

import timber.log.Timber;

/**
 * Usage events of the app (screens opened, settings changed, invitations sent). No analytics
 * service is connected in this build: each event is written to the log, tagged "analytics".
 */
public class VIPAnalytics {
    private static VIPAnalytics sInstance;

    private VIPAnalytics() {
    }

    public static synchronized VIPAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new VIPAnalytics();
        }
        return sInstance;
    }

    public void sendGAEvent(Context context, String category) {
        sendGAEvent(context, category, null);
    }

    public void sendGAEvent(Context context, String category, String action) {
        Timber.tag("analytics").i("%s%s", category, action == null ? "" : " / " + action);
    }
}
