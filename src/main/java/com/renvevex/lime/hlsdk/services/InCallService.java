/*
 * Bound service that receives the in-call delegate callbacks and the hang-up action from the call
 * notification. Binding promotes it to a foreground service with notification id 4 and returns an
 * InCallServiceBinder. Through that binder the in-call activity registers itself and clients reach
 * the service. A start intent carrying the hang-up action logs a user event, asks the registered
 * activity to end the call as a local hang-up, and stops the service. Subclasses supply
 * onCallEnded and onScreenCaptured.
 */
package com.renvevex.lime.hlsdk.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLClientDelegate;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.misc.NotificationUtil;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public abstract class InCallService extends Service implements HLClientDelegate {

	private final InCallServiceBinder binder = new InCallServiceBinder();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Timber.d("onStartCommand");
		if (intent != null) {
			String action = intent.getAction();

			if (TextUtils.equals(action, "com.renvevex.lime.HANGUP")) {
				HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched hang up in call from notification.");
				binder.finishInCallActivity();
				stopSelf();
			}
		}
		// Not sticky: if the system kills the service, it is not restarted unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		startForeground(4, NotificationUtil.buildInCallNotification(this));
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public abstract void onCallEnded(HLCall call, String reason);

	@Override
	public abstract void onScreenCaptured(HLCall call, Bitmap bitmap);

	public class InCallServiceBinder extends Binder {
		/**
		 * Held weakly so the binder does not keep a finished activity alive; setInCallActivity
		 * must run before finishInCallActivity, because this field starts null.
		 */
		WeakReference<InCallActivity> mInCallActivity;

		public InCallService getService() {
			return InCallService.this;
		}

		public void setInCallActivity(InCallActivity inCallActivity) {
			this.mInCallActivity = new WeakReference<>(inCallActivity);
		}

		void finishInCallActivity() {
			if (mInCallActivity.get()!= null) {
				mInCallActivity.get().endCall(CallEndReason.LOCAL_HUNGUP);
			}
		}
	}

}
