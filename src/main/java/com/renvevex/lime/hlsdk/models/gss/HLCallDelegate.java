/*
 * Callbacks that report a call's outcome, readiness, request to invite a third participant, and
 * captured screen image to its observer.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;

import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

public interface HLCallDelegate {
    void onCallFailed(String reason);

    void onCallReady(String callId);

    void onCallEnded(CallFinishedEvent callFinishedEvent);

    void onInviteThirdParticipant();

    void onScreenCaptured(Bitmap bitmap);
}
