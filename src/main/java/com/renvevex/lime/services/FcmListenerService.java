/*
 * Receives Firebase push messages and turns them into an incoming-call handoff or an ordinary
 * notification; when Firebase issues a new token it re-registers the device push id. A message's
 * data map must hold a JSON string under "lime", and its action picks the path. For an incoming
 * call with camera and microphone permissions, sendCallNotification stores a service intent,
 * subscribes this object to EventBus and arms a ten-second timer. onHLConnectionEventChanged then
 * may start the foreground service on CONNECTED or shows an error notification on ERROR. Either
 * handler, or the timer, drops the subscription; mIncomingCallIntent and mTimer carry the state
 * between these steps.
 */
package com.renvevex.lime.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.misc.NotificationUtil;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.models.HLAuthenticationHelper;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * Holds the pending call's service intent between sendCallNotification and the later
     * connection event; nothing here sets it back to null.
     */
    private Intent mIncomingCallIntent;
    /**
     * Limits the EventBus subscription to ten seconds; it is replaced on each new call and set to
     * null once a connection event is handled.
     */
    private Timer mTimer;

    public FcmListenerService() {
        // The full client is started at construction, before any message is handled.
        HLAuthenticationHelper.startHLFullClient();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Timber.d("andr-1171 onMessageReceived: " + message.getFrom() + " " + message.getData());

        //make sure the message isn't empty
        Map<String,String> data = message.getData();
        // A message with an empty data map is ignored entirely.
        if (!data.isEmpty()) {
            String action = null;
            String title = null;
            String sessionId = null;
            String sessionToken = null;
            String requestId = null;
            String name = null;
            String avatar = null;
            String contactId = null;

            //get JSON
            try {
                // A missing "lime" key or malformed JSON throws here and is caught below, leaving
                // every field null.
                JSONObject json = new JSONObject(data.get("lime"));

                // json.get throws JSONException for any missing key, so parsing stops at the first
                // absent field and every later field keeps its null value.
                action = json.get("action").toString();
                // Literal backslashes are removed, e.g. It\'s becomes It's.
                title = json.get("title").toString().replace("\\","");
                // parsing stops here when target_user_id is missing
                json.get("target_user_id").toString();
                Timber.d("andr-1171 action is: " + action + " title is: " + title);

                // Only incoming-call messages carry session and contact fields; if one is missing,
                // the fields read before it keep their values and the rest stay null.
                if (action.equals(getString(R.string.FCM_INCOMING_CALL_KEY))) {
                    sessionId = json.get("session_id").toString();
                    sessionToken = json.get("session_token").toString();
                    requestId = json.get("request_id").toString();
                    JSONObject contact = json.getJSONObject("contact");
                    avatar = contact.get("avatar").toString().replace("\\","");
                    name = contact.get("name").toString().replace("\\","");
                    contactId = contact.get("contact_id").toString().replace("\\","");
                }
                Timber.d("andr-828 json: %s", json.toString());
                Timber.d("andr-828 avatar: %s", avatar);

            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }

            // Execution continues even after a parse failure, so action may still be null here.
            Timber.d("ANDR-828 action: " + action + " title: " + title + " sessionId: " + sessionId);

            String current_username = SharedPrefsUtil.Companion.readSharedSetting(
                    this,
                    "pref_username",
                    "");
            String current_password = SharedPrefsUtil.Companion.readSharedSetting(
                    this,
                    "pref_password",
                    "");
            String refreshToken = SharedPrefsUtil.Companion.readSharedSetting(
                    this,
                    "pref_refreshToken",
                    "");
            String current_user_id = SharedPrefsUtil.Companion.readSharedSetting(
                    this,
                    "pref_current_user_id",
                    "");


            // Anything is shown only when stored credentials exist: a username and password
            // together, or a refresh token alone.
            if ((!TextUtils.isEmpty(current_username) && !TextUtils.isEmpty(current_password))
                    || !TextUtils.isEmpty(refreshToken)) {
                // Testing sessionId first keeps action.equals from running on a null action,
                // because a non-null sessionId means action was parsed; a null action falls
                // through to sendNotification, which checks for it.
                if (sessionId != null && action.equals(getString(R.string.FCM_INCOMING_CALL_KEY))) {
                    sendCallNotification(action, title, sessionId, sessionToken, requestId,
                            name, avatar, current_user_id, contactId);
                } else {
                    sendNotification(action, title);
                }
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Timber.d("sendRegistrationIdToBackend");

        // The token is stored and registered only when the disclaimer is accepted and an earlier
        // push id is saved; with no saved id nothing happens.
        if (HLClient.getInstance().isDisclaimerAccepted()) {
            String oldPushID = SharedPrefsUtil.Companion.readSharedSetting(this, "registration_id", null);
            if(oldPushID != null){
                // The old id is deleted first; both the success and error branches store and
                // register the new token, so a failed delete does not block the update.
                HLClient.getInstance().deleteDevicePushId(oldPushID)
                        .then(
                                success -> {
                                    SharedPrefsUtil.Companion.saveSharedSetting(this, "registration_id", s);
                                    HLClient.getInstance().setDevicePushId(s);
                                },

                                error -> {
                                    SharedPrefsUtil.Companion.saveSharedSetting(this, "registration_id", s);
                                    HLClient.getInstance().setDevicePushId(s);
                                }
                        );
            }
        }
    }


    /**
     * Prepares the incoming call service intent and waits for the full client connection before starting it,
     * or shows the missing permissions notification.
     */
    private void sendCallNotification(String action, String title, String session_id, String session_token,
                                      String request_Id, String name, String avatar, String current_user_id, String callerId) {

        Timber.d("sendCallNotification: " + name + " " + current_user_id);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

        if (action.equals(getString(R.string.FCM_INCOMING_CALL_KEY))) {
            // Without camera and microphone permissions the call is not handed on; a
            // missing-permissions notification with id 3 is shown instead.
            if(!PermissionsUtil.checkCameraMicrophonePermissions(this)){
                Notification notification = NotificationUtil.buildMissingPermissionsNotification(this);
                notificationManager.notify(3, notification);
            } else {
                Timber.d("Got an incoming call notification.");
                // The intent is only kept here; the service is started later, from the connection
                // handler.
                mIncomingCallIntent = new Intent(this, BallyhooService.class);
                Bundle b = new Bundle();
                b.putString("user_name", name);
                b.putString("message", title);
                b.putString("avatar_url", avatar);
                b.putString("session_id", session_id);
                b.putString("session_token", session_token);
                b.putString("request_id", request_Id);
                b.putSerializable("current_user_id", current_user_id);
                b.putString("caller_id", callerId);
                // onErrorConnectingToGaldr later reads user_name back from this same bundle.
                mIncomingCallIntent.putExtra("incoming_call_notification_bundle", b);

                // The check avoids EventBus's error on registering the same subscriber twice when
                // call messages arrive back to back.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                // A timer from an earlier call is cancelled, so only the latest ten-second window
                // can unregister.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                // The task cancels its own timer through this local rather than mTimer, which a
                // later call may have replaced with a newer timer.
                final Timer timer = mTimer;
                // After 10 * 1000 ms, i.e. ten seconds without a connection event, the
                // subscription is dropped and this timer's thread ends; mTimer itself is left set.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        unregisterEventBus();
                        timer.cancel();
                    }
                }, 10 * 1000);
            }
        }
    }

    /**
     * Contact-request actions get their own notification with id 1; every other action gets a
     * generic notification.
     */
    private void sendNotification(String action, String message) {
        Timber.d("andr-1175 sendNotification: " + action + " " + message);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

        // A null action, e.g. from a failed parse, shows nothing.
        if(notificationManager != null && action != null){
            if(action.equals(getString(R.string.FCM_CONTACT_REQUEST_KEY))){
                Notification notificationContactRequest = NotificationUtil.buildGCMContactRequestNotification(this, "Friend Request", message);
                notificationManager.notify(1, notificationContactRequest);
            }else{
                // The generic path builds a maximum-priority big-text notification on the channel
                // named by notification_channel_1_id, titled with the app name.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_1_id));
                builder.setColor(getResources().getColor(R.color.primaryColor));

                builder.setSmallIcon(R.drawable.ic_notification_24px);
                builder.setContentTitle(getResources().getString(R.string.app_name));
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);
                builder.setStyle(bigTextStyle);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setVibrate(new long[]{100});
                builder.setContentText(message);

                Notification notification = builder.build();

                //notification ID should be unique otherwise, it will get overridden by the next notification
                notificationManager.notify(-1, notification);
            }
        }
    }

    /**
     * Fires only while subscribed, which lasts from sendCallNotification until the first handled
     * connection event or the timer expiry.
     */
    @Subscribe
    public void onHLConnectionEventChanged(HLFullClientConnection event) {
        Timber.d("onGaldrConnectionEvent: %s", event.getStatus());
        switch (event.getStatus()) {
            case CONNECTED:
                // The foreground service starts only when a call intent is pending and the
                // disclaimer check returns false; in every case the subscription and timer end
                // here, so later connection changes are ignored.
                if (mIncomingCallIntent != null && !HLClient.getInstance().isDisclaimerAccepted()) {
                    Timber.d("startForegroundService");
                    ContextCompat.startForegroundService(FcmListenerService.this, mIncomingCallIntent);
                }
                unregisterEventBus();
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                break;

            // Statuses other than CONNECTED and ERROR are ignored and leave the subscription and
            // timer running.
            case ERROR:
                onErrorConnectingToGaldr();
                break;
        }
    }

    /**
     * Ends the subscription and timer like the connected path, then posts notification id 6 naming
     * the caller taken from the stored bundle.
     */
    private void onErrorConnectingToGaldr() {
        Timber.e("error connecting to Galdr");
        unregisterEventBus();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mIncomingCallIntent != null) {
            Bundle bundle = mIncomingCallIntent.getBundleExtra("incoming_call_notification_bundle");
            NotificationManager notificationService = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
            if (notificationService != null) {
                Notification notification = NotificationUtil.buildInvalidProtocolNotification(this,
                        bundle.getString("user_name"));
                notificationService.notify(6, notification);
            }
        }
    }

    /**
     * Called from the timer thread as well as from both connection handlers; the check lets
     * repeated calls pass without unregistering twice.
     */
    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
