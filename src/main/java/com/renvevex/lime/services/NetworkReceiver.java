/*
 * Listens for connectivity broadcasts and sets the client's status to CONNECTING when no network
 * is available. Sticky broadcasts delivered at registration are skipped, so only later changes
 * count.
 */
package com.renvevex.lime.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvevex.lime.LimeApp;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.misc.Util;

import timber.log.Timber;

public class NetworkReceiver extends BroadcastReceiver {
    public NetworkReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("onReceive CONNECTIVITY_ACTIVITY");

        if (isInitialStickyBroadcast()) {
            Timber.d("this is sticky. skip it.");
            return;
        }

        // Only the loss of a network is acted on; when one is available, nothing changes here.
        if (!Util.isNetworkAvailable(LimeApp.getContext())) {
            Timber.d("Network has changed. We cannot reconnect.");
            HLClient.getInstance().setHLConnectionStatus(HLConnectionStatus.CONNECTING);
        }
    }
}
