package com.renvevex.lime.controllers.session;

import android.content.Context;
import android.content.Intent;

import com.renvevex.lime.controllers.PostCallActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Opens the after-call screen when a call finishes. LimeApp registers one instance for the life
 * of the process.
 */
public class EndCallManager {

    private final Context mContext;

    public EndCallManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The ended call's id stays the client's call id until the next call, so it is passed on as
     * the "call_id" PostCallActivity reads.
     */
    @Subscribe
    public void onCallFinished(CallFinishedEvent event) {
        Timber.d("onCallFinished: %s", event.getCallEndReason());
        Intent intent = new Intent(mContext, PostCallActivity.class);
        intent.putExtra("call_id", HLClient.getInstance().getHLCallId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
