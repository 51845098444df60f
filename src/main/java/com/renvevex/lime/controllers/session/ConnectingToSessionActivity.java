package com.renvevex.lime.controllers.session;

import android.content.Intent;
import android.os.Bundle;

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestDeclinedEvent;
import com.renvevex.lime.events.VideoRequestedEvent;
import com.renvevex.lime.hlsdk.client.events.OnHelpSpaceSessionReceivedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Base of the screens shown while a call is set up: an outgoing call, a help space or a call
 * rollover. Once the call is ready the SDK opens the in-call screen and this screen closes. When
 * the call cannot be set up, it is cancelled and the user goes back to the main screen.
 */
public abstract class ConnectingToSessionActivity extends ClientActivity {

    /**
     * Set when the call is ready and the in-call screen takes over; such a call is no longer
     * cancelled from here.
     */
    protected boolean mJoiningCall;

    protected abstract void setJoiningCall(boolean joiningCall);

    @Override
    public void onUserRefreshed(RefreshUserEvent event) {
    }

    /**
     * True when the session being set up is the signed-in user's own help space.
     */
    protected boolean isMyHelpSpace() {
        return hlClient.isActiveSessionMyHelpSpace();
    }

    /**
     * Cancels the call request, shows the message (strRes formatted with args) and goes back to
     * the main screen.
     */
    protected void cancelCall(int strRes, Object... args) {
        if (!mJoiningCall) {
            hlClient.cancelCall();
        }
        showToast(strRes, args);
        goToProperMainScreen(null);
    }

    /**
     * Opens the main screen in a new task, with the given extras (for example "callable_name" and
     * "callable_id" for the unreachable-contact dialog), and closes this screen. The main screen
     * is created anew so that it reads the extras in onCreate.
     */
    protected void goToProperMainScreen(Bundle extras) {
        Intent intent = new Intent(this, AppMainScreen.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Subscribe
    public void onCallReady(CallReadyEvent event) {
        Timber.d("onCallReady");
        setJoiningCall(true);
        finish();
    }

    @Subscribe
    public void onVideoRequested(VideoRequestedEvent event) {
        if (event.getError() != null) {
            cancelCall(R.string.outgoingCallError);
        }
    }

    @Subscribe
    public void onVideoRequestAccepted(VideoRequestAcceptedEvent event) {
        // The screen stays until the call is ready.
        Timber.d("onVideoRequestAccepted");
    }

    @Subscribe
    public void onVideoRequestDeclined(VideoRequestDeclinedEvent event) {
        showToast(R.string.CALL_DECLINED, event.getContactDisplayName());
        goToProperMainScreen(null);
    }

    @Subscribe
    public void onGssSessionJoined(GssSessionJoinedEvent event) {
        if (!event.isSuccessful()) {
            cancelCall(R.string.CALL_ANSWERED_CONNECT_FAILED);
        }
    }

    @Subscribe
    public void handleReceptionRequested(ReceptionRequestedEvent event) {
        // Waiting guests are let in from the in-call screen, which asks for the reception list
        // when it opens.
        Timber.d("handleReceptionRequested");
    }

    @Subscribe
    public void onReceivedHelpSpaceSession(OnHelpSpaceSessionReceivedEvent event) {
        if (event.getError() != null) {
            showToast(R.string.invalid_link);
            goToProperMainScreen(null);
        }
    }

    /**
     * Sticky, so a rejection posted before this screen registered still arrives. Only a rejection
     * of the current user in the active session ends the call; the event is removed either way.
     */
    @Subscribe(sticky = true)
    public void onParticipantRejected(ParticipantRejectedEvent event) {
        HLVideoEntryInfo entryInfo = hlClient.getActiveHLVideoEntryInfo();
        if (entryInfo != null && Objects.equals(entryInfo.getSessionId(), event.getSessionId()) &&
                Objects.equals(String.valueOf(hlClient.getCurrentUser().getId()), event.getUserId())) {
            cancelCall(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(this));
        }
        EventBus.getDefault().removeStickyEvent(event);
    }
}
