package com.renvevex.lime.hlsdk.client;

import android.graphics.Bitmap;

/**
 * Callbacks from the SDK to the host app during a call. InCallService implements it, and
 * HLClient.setHLClientDelegate hands it to HLCallDelegateImpl.
 */
public interface HLClientDelegate {

    void onCallEnded(HLCall call, String reason);

    void onScreenCaptured(HLCall call, Bitmap bitmap);

    void onInviteThirdParticipant();
}
