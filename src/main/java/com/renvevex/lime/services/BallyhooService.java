package com.renvevex.lime.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.renvevex.lime.R;
import com.renvevex.lime.annotation.CallHandling;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLNotificationCall;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.Direction;
import com.renvevex.lime.misc.NotificationUtil;
import com.renvevex.lime.models.CurrentActivity;
import com.renvevex.lime.models.HLAuthenticationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Runs while the user is signed in and turns the client's call and contact-request events into
 * what the user sees. A screen marked @CallHandling handles its own call through the app events
 * EventFiringCallHandlingService posts; with no such screen in front a video request is an
 * incoming call, rung with the incoming-call notification (id 2), which keeps this service in the
 * foreground until the call is accepted, declined or canceled.
 *
 * FcmListenerService starts it with "incoming_call_notification_bundle" for a call pushed while
 * nobody was signed in: the call rings at once, and once the stored sign-in has refreshed the user
 * it is handed to the client as an HLNotificationCall. NotificationDismissReceiver sends
 * "stop_foreground" when the incoming call is declined from the notification.
 */
public class BallyhooService extends Service {

    private static final int CONTACT_REQUEST_NOTIFICATION_ID = 1;
    private static final int INCOMING_CALL_NOTIFICATION_ID = 2;

    private final CallHandlingService mScreenCallHandlingService = new CallHandlingServiceAdapter();
    private final CallHandlingService mIncomingCallHandlingService = new IncomingCallHandlingService();

    /**
     * The pushed call waiting for the sign-in, or null.
     */
    private HLNotificationCall mNotificationCall;

    /**
     * The request whose incoming-call notification is up, so it is not rung a second time.
     */
    private String mNotifiedRequestId;

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra("stop_foreground", false)) {
                mNotificationCall = null;
                stopForeground(true);
            }
            Bundle callBundle = intent.getBundleExtra("incoming_call_notification_bundle");
            if (callBundle != null) {
                onIncomingCallPushed(callBundle);
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onIncomingCallPushed(Bundle bundle) {
        Timber.d("onIncomingCallPushed: %s", bundle.getString("session_id"));
        // Started with startForegroundService, so the service goes to the foreground at once.
        mNotifiedRequestId = bundle.getString("request_id");
        Notification notification = NotificationUtil.fireIncomingCallNotification(this, this,
                NotificationManagerCompat.from(this), bundle.getString("user_name"),
                bundle.getString("message"), bundle.getString("avatar_url"), true);
        startForeground(INCOMING_CALL_NOTIFICATION_ID, notification);

        mNotificationCall = new HLNotificationCall(bundle.getSerializable("current_user_id"),
                bundle.getString("session_id"), bundle.getString("caller_id"), bundle.getString("user_name"),
                bundle.getString("avatar_url"), bundle.getString("session_token"), bundle.getString("request_id"));
        if (HLClient.getInstance().authenticated()) {
            startNotificationCall();
        } else if (HLAuthenticationHelper.needAuthenticate()) {
            // Stored as ClientActivity stores a sign-in; onRefreshed hands the call over once
            // signed in.
            HLAuthenticationHelper.authenticate(false).done(user -> {
                SharedPrefsUtil.Companion.saveSharedSetting(this, "pref_refreshToken", user.getRefreshToken());
                SharedPrefsUtil.Companion.saveSharedSetting(this, "pref_current_user_id", user.getUserId());
            }).fail(e -> abandonNotificationCall());
        }
    }

    private void abandonNotificationCall() {
        mNotificationCall = null;
        mNotifiedRequestId = null;
        stopForeground(true);
    }

    private void startNotificationCall() {
        HLClient.getInstance().startCall(mNotificationCall, HLInCallService.class);
        mNotificationCall = null;
    }

    /**
     * The handler for the screen in front: the screen's own when it is marked @CallHandling, the
     * incoming-call one otherwise. Either way the app events are posted.
     */
    private CallHandlingService getCallHandlingService() {
        Activity current = CurrentActivity.get();
        boolean screenHandlesCall = current != null && current.getClass().isAnnotationPresent(CallHandling.class);
        return new EventFiringCallHandlingService(screenHandlesCall ? mScreenCallHandlingService : mIncomingCallHandlingService);
    }

    @Subscribe
    public void onRefreshed(RefreshUserEvent event) {
        if (event.isSuccess() && mNotificationCall != null) {
            startNotificationCall();
        } else if (mNotificationCall != null) {
            abandonNotificationCall();
        }
    }

    @Subscribe
    public void onContactRequestAdded(ContactRequestAddedEvent event) {
        if (event.getDirection() == Direction.INCOMING) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(CONTACT_REQUEST_NOTIFICATION_ID, NotificationUtil.buildContactRequestNotification(this,
                    event.getContactRequest().getName(), getString(R.string.contact_request_notification_message)));
        }
    }

    @Subscribe
    public void onSessionCreated(OnSessionCreatedBallyhooEvent event) {
        getCallHandlingService().handleSessionCreated(this, event);
    }

    @Subscribe
    public void onSessionVideoRequested(OnSessionVideoRequestedBallyhooEvent event) {
        Notification notification = getCallHandlingService().handleSessionVideoRequested(this, event);
        if (notification != null) {
            startForeground(INCOMING_CALL_NOTIFICATION_ID, notification);
        }
    }

    @Subscribe
    public void onSessionVideoRequestAccepted(OnSessionVideoRequestAcceptedBallyhooEvent event) {
        getCallHandlingService().handleSessionVideoRequestAccepted(this, event);
    }

    @Subscribe
    public void onSessionVideoRequestDeclined(OnSessionVideoRequestDeclinedBallyhooEvent event) {
        getCallHandlingService().handleSessionVideoRequestDeclined(this, event);
    }

    @Subscribe
    public void onSessionVideoRequestCanceled(OnSessionVideoRequestCanceledBallyhooEvent event) {
        getCallHandlingService().handleSessionVideoRequestCanceled(this, event);
    }

    /**
     * Rings a video request as an incoming call (on devices that auto-accept, answers it instead)
     * and takes the notification down when the request ends.
     */
    private class IncomingCallHandlingService extends CallHandlingServiceAdapter {

        @Override
        public Notification handleSessionVideoRequested(Context context, OnSessionVideoRequestedBallyhooEvent event) {
            HLVideoEntryInfo entryInfo = event.getGaldrVideoEntryInfo();
            if (event.getError() != null || entryInfo == null) {
                return null;
            }
            if (DeviceProfileFactory.getInstance().getDeviceProfile().isAutoAcceptIncomingCalls()) {
                HLClient.getInstance().acceptCall(HLInCallService.class);
                return null;
            }
            if (TextUtils.equals(entryInfo.getRequestId(), mNotifiedRequestId)) {
                return null;
            }
            mNotifiedRequestId = entryInfo.getRequestId();
            return NotificationUtil.fireIncomingCallNotification(context, context,
                    NotificationManagerCompat.from(context), entryInfo.getContactDisplayName(),
                    context.getString(R.string.incoming_call), entryInfo.getContactAvatarUrl(), true);
        }

        @Override
        public void handleSessionVideoRequestAccepted(Context context, OnSessionVideoRequestAcceptedBallyhooEvent event) {
            endIncomingCallNotification();
        }

        @Override
        public void handleSessionVideoRequestDeclined(Context context, OnSessionVideoRequestDeclinedBallyhooEvent event) {
            endIncomingCallNotification();
        }

        @Override
        public void handleSessionVideoRequestCanceled(Context context, OnSessionVideoRequestCanceledBallyhooEvent event) {
            endIncomingCallNotification();
        }

        private void endIncomingCallNotification() {
            mNotifiedRequestId = null;
            stopForeground(true);
        }
    }
}
