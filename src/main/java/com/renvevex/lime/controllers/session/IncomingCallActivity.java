package com.renvevex.lime.controllers.session;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.services.HLInCallService;
import com.renvevex.lime.services.NotificationDismissReceiver;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * The ringing screen of an incoming call: the caller's picture and name with Answer and Decline.
 * Opened from the incoming-call notification, whose Answer action sets the extra
 * "acceptedCallFromNotification" to answer at once. The screen closes when the call is accepted
 * or the caller cancels; the SDK opens the in-call screen.
 */
public class IncomingCallActivity extends ClientActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // It may be opened while the device is locked, so it shows over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_incoming_call);

        HLVideoEntryInfo entryInfo = hlClient.getActiveHLVideoEntryInfo();
        if (entryInfo != null) {
            ((TextView) findViewById(R.id.contact_display_name)).setText(entryInfo.getContactDisplayName());
            PictureManager.getInstance().loadImageIntoView(entryInfo.getContactAvatarUrl(),
                    (AppCompatImageView) findViewById(R.id.avatar_image));
        }

        findViewById(R.id.answer_button).setOnClickListener(v -> acceptCall());
        findViewById(R.id.decline_button).setOnClickListener(v -> declineCall());

        // A recreated screen has answered already.
        if (savedInstanceState == null && getIntent().getBooleanExtra("acceptedCallFromNotification", false)) {
            acceptCall();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("acceptedCallFromNotification", false)) {
            acceptCall();
        }
    }

    private void acceptCall() {
        hlClient.sendUserLogEvent(LogLevel.INFO, "user accepted incoming call.");
        ((TextView) findViewById(R.id.call_label)).setText(R.string.joining_call);
        hlClient.acceptCall(HLInCallService.class);
    }

    /**
     * Declines the way the notification's Decline action does: NotificationDismissReceiver, given
     * the incoming-call notification id 2, declines the call and takes the notification down.
     */
    private void declineCall() {
        Intent declineIntent = new Intent(this, NotificationDismissReceiver.class);
        declineIntent.putExtra("notificationId", 2);
        sendBroadcast(declineIntent);
        finish();
    }

    @Subscribe
    public void onVideoRequestAccepted(VideoRequestAcceptedEvent event) {
        Timber.d("onVideoRequestAccepted");
        finish();
    }

    @Subscribe
    public void onVideoRequestCanceled(VideoRequestCanceledEvent event) {
        Timber.d("onVideoRequestCanceled");
        finish();
    }

    /**
     * Stays subscribed while stopped, so a call canceled meanwhile still closes the screen.
     */
    @Override
    protected boolean unregisterEventBusOnStop() {
        return false;
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent event) {
    }
}
