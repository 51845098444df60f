/*
 * Receives call lifecycle callbacks and drives the client's shared call deferred through them.
 * onCallReady leads to enterCall, which opens the in-call screen and resolves the deferred with
 * the call info, and onCallFailed rejects it while it is pending. onCallEnded leaves the video
 * session, clears the task stack intents, notifies the delegate only if the deferred was resolved,
 * and then clears the deferred. The deferred, call, context and intents all live in the
 * HLClientBase given at construction.
 */
package com.renvevex.lime.hlsdk.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.TaskStackBuilder;

import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.HLCallDelegate;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implementation of HLCallDelegate
 */
class HLCallDelegateImpl implements HLCallDelegate {

    /**
     * Held weakly so the delegate can still be collected; each notification skips a delegate that
     * is missing or already collected.
     */
    private WeakReference<HLClientDelegate> hlClientDelegate;

    private HLClientBase hlClientBase;

    /**
     * Constructor for HLCallDelegateImpl
     */
    public HLCallDelegateImpl (HLClientBase hlClientBase) {
        this.hlClientBase = hlClientBase;
    }

    void setHLClientDelegate(HLClientDelegate hlClientDelegate) {
        this.hlClientDelegate = new WeakReference<>(hlClientDelegate);
    }

    @Override
    public void onCallReady(String callId) {
        // A ready signal that arrives after the deferred is resolved or rejected is dropped, so it
        // cannot open a second call screen.
        if (!hlClientBase.getDeferredObject().isPending()) {
            return;
        }

        // Notify the galdr client state that the call is ready
        hlClientBase.getHLGaldrClient().getClientState().onCallReady();

        // Enters the call
        enterCall(callId);
    }

    private Object resetPermissionsAndEnterCall(String callId, List<String> permissions) throws Exception {
        HLPermissions.reset();
        for (String permission: permissions) {
                HLPermissions.enable(permission);
        }
        enterCall(callId);
        return null;
    }

    /**
     * Reached through CallReadyErrback when readiness fails; the error is returned unchanged to
     * the errback's caller.
     */
    public Object rejectCallReady(Throwable error) throws Exception {
        hlClientBase.getDeferredObject().reject(error);
        return error;
    }

    /**
     * Gets invoked when the call has failed because of a critical problem.
     */
    @Override
    public void onCallFailed(String error) {
        // Rejects the promise, if still pending
        if (hlClientBase.getDeferredObject().isPending()) {
            // Checking isPending first stops a failure that arrives after the call was entered
            // from rejecting an already resolved deferred; the delegate below is told either way.
            hlClientBase.getDeferredObject().reject(new Exception(error));
        }

        if (hlClientDelegate != null && hlClientDelegate.get() != null) {
            hlClientDelegate.get().onCallEnded(hlClientBase.getHLCall(), error);
        }
    }

    @Override
    public void onCallEnded(CallFinishedEvent callFinishedEvent) {
        hlClientBase.getHLGaldrClient().getClientState().leaveVideoSession(
                        new LeaveVideoSessionEvent(
                                hlClientBase.getHLGaldrClient().getActiveGaldrCallEntryInfo(), callFinishedEvent.getCallEndReason()));

        //clear the task stack intents list
        hlClientBase.getTaskStackIntents().clear();

        // If the call was entered, notify the delegate that it has ended.
        if (hlClientBase.getDeferredObject() != null && hlClientBase.getDeferredObject().isResolved()) {
            if (hlClientDelegate != null && hlClientDelegate.get() != null) {
                hlClientDelegate.get().onCallEnded(hlClientBase.getHLCall(), callFinishedEvent.getCallEndReason().toString());
            }
        }

        // Cleared last, after the resolved check above, so the next call needs a fresh deferred
        // set on the client.
        hlClientBase.setDeferredObject(null);
    }

    /*
     * Gets invoked when a screenshot has been captured; passes it on to the delegate.
     */
    @Override
    public void onScreenCaptured(Bitmap screenshot) {
        if (hlClientDelegate != null && hlClientDelegate.get() != null) {
            hlClientDelegate.get().onScreenCaptured(hlClientBase.getHLCall(), screenshot);
        }
    }

    @Override
    public void onInviteThirdParticipant() {
        if (hlClientDelegate != null && hlClientDelegate.get() != null) {
            hlClientDelegate.get().onInviteThirdParticipant();
        }
    }

    /**
     * Enters the video call view
     */
    private void enterCall(String callId) {

        // Only enter once
        if (!hlClientBase.getDeferredObject().isResolved()) {

            Context context = hlClientBase.getContext();

            // Show in call screen
            Intent intent = new Intent(context, InCallActivity.class);
            intent.putExtra("autoEnableCamera", hlClientBase.getHLCall().getAutoEnableCamera());
            intent.putExtra("autoEnableMicrophone", hlClientBase.getHLCall().getAutoEnableMicrophone());
            intent.putExtra("call_id", callId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

            // Stored host intents are stacked first, each tagged with the call id, and the in-call
            // intent goes last so it sits on top; two stored intents give a three-activity stack
            // with InCallActivity in front.
            if (hlClientBase.getTaskStackIntents().size() > 0) {
                for (Intent i : hlClientBase.getTaskStackIntents()) {
                    i.putExtra("call_id", callId);
                    taskStackBuilder.addNextIntent(i);
                }

                taskStackBuilder.addNextIntent(intent);
                taskStackBuilder.startActivities();
            } else {
                context.startActivity(intent);
            }

            // Resolve the promise with the call info
            hlClientBase.getCallInfo().put(HLClientBase.HL_CALL_INFO_ID,  callId);
            // Resolving marks the call as entered, so later enterCall calls do nothing and
            // onCallEnded will notify the delegate.
            hlClientBase.getDeferredObject().resolve(hlClientBase.getCallInfo());
        }
    }
}
