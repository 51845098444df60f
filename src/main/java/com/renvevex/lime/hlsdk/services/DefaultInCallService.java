/*
 * Fallback in-call delegate whose three callbacks each only log a warning that the host app should
 * subclass InCallService and register it with HLClient; it takes no other action.
 */
package com.renvevex.lime.hlsdk.services;

import android.graphics.Bitmap;

import com.renvevex.lime.hlsdk.client.HLCall;

import timber.log.Timber;

public class DefaultInCallService extends InCallService {

	@Override
	public void onCallEnded(HLCall call, String reason) {
		Timber.w("Default service onCallEnded. Override InCallService and set in HLClient");
	}

	@Override
	public void onScreenCaptured(HLCall call, Bitmap bitmap) {
		Timber.w("Default service onScreenCaptured. Override InCallService and set in HLClient");
	}

	@Override
	public void onInviteThirdParticipant() {
		Timber.w("Default service onInviteThirdParticipant. Override InCallService and set in HLClient");
	}
}
