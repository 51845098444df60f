/*
 * Shows the caller's waiting screen while an outgoing video request is pending, and updates or
 * closes it as event-bus callbacks arrive. onCreate binds the views into fields inherited from
 * OutgoingCallBase and reads the contact's id, name and avatar URL from the intent extras.
 * onRestoreInstanceState redraws the screen from the inherited mOutgoingCallState. The event
 * handlers either end the call with a message or switch to the caller layout through
 * setupCallerUI. The restore path and the handlers rely on onCreate having bound mTextView and
 * mLabel first.
 */
package com.renvevex.lime.controllers.session;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvevex.lime.R;
import com.renvevex.lime.annotation.CallHandling;
import com.renvevex.lime.events.SessionCreatedEvent;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestCanceledEvent;
import com.renvevex.lime.events.VideoRequestDeclinedEvent;
import com.renvevex.lime.events.VideoRequestedEvent;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

@CallHandling
public class OutgoingCallActivity extends OutgoingCallBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting_to_help_space);
        mLabel = (TextView) findViewById(R.id.call_label);
        mProgressContainer = (ProgressBar) findViewById(R.id.join_call_progress);
        mEndCallButtonContainer = findViewById(R.id.hangup_button);
        mTextView = (TextView) findViewById(R.id.contact_display_name);
        findViewById(R.id.help_space_text).setVisibility(View.GONE);

        // Without extras, the contact fields are not assigned here, so later uses of mContactName
        // see whatever value they already held.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            mContactId = bundle.getString("id");
            mContactName = bundle.getString("name");
            mContactAvatarUrl = bundle.getString("avatarUrl");
        }

        mTextView.setText(getResources().getString(R.string.calling));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState){
        super.onRestoreInstanceState(savedState);
        if(savedState != null){
            // A missing state is treated as STARTING_CALL, so the switch always has a case to run.
            if(mOutgoingCallState == null){
                mOutgoingCallState = OutgoingCallState.STARTING_CALL;
            }
            switch (mOutgoingCallState){
                case STARTING_CALL:
                    mTextView.setText(getResources().getString(R.string.calling));
                    break;
                case OUTGOING_CALL_STARTED:
                    setupCallerUI();
                    break;
                case CALL_INITIATED:
                    setupCallerUI();
                    mLabel.setText(getResources().getString(R.string.joining_call));
                    break;
            }
        }
    }

    @Subscribe
    public void onSessionCreated(SessionCreatedEvent event) {
        Timber.d(">>>> onSessionCreated");
        // Only a failed session ends the call here; a successful one waits for the video request
        // callbacks.
        if (event.getError() != null) endCall(R.string.outgoingCallError);
    }

    @Subscribe
    public void onVideoRequestCanceled(VideoRequestCanceledEvent event){
        Timber.d("onSessionVideoRequestCanceled");
        // A timeout message names the contact; any other cancel names the app, as ThemeManager
        // reports it.
        if (event.isTimeout()) {
            endCall(R.string.CALL_NO_ANSWER_TIMEOUT, mContactName);
        } else {
            endCall(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(this));
        }
    }

    @Subscribe
    @Override
    public void onVideoRequested(VideoRequestedEvent event) {
        super.onVideoRequested(event);
        // On error only the base class handling runs, and the waiting screen stays as it was.
        if(event.getError() == null){
            HLClient.getInstance().sendUserLogEvent(LogLevel.DEBUG, "onOutgoingCallDidStart & success: true");
            setupCallerUI();
        }
    }

    @Subscribe
    @Override
    public void onVideoRequestAccepted(VideoRequestAcceptedEvent event) {
        Timber.d(">>>> onCallDidInitiate");
        // The label changes to "joining" before the base class handles the acceptance.
        mLabel.setText(getResources().getString(R.string.joining_call));
        super.onVideoRequestAccepted(event);
    }

    @Subscribe
    @Override
    public void onVideoRequestDeclined(VideoRequestDeclinedEvent event){
        Timber.d(">>>> onSessionVideoRequestDeclined");
        super.onVideoRequestDeclined(event);
    }

    private void setupCallerUI() {
        HLGssVideoManager.getInstance().getGssSessionState();
        HLClient client = HLClient.getInstance();
        //no active video entry means the video request was canceled.
        if(client.getActiveHLVideoEntryInfo() == null){
            // finish() only asks the activity to close, so the lines below it still run.
            finish();
            Timber.d("Leave startOutgoingCall cb when cancel");
        }
        mTextView.setText(mContactName);
        // The contact name is set before the base layout setup runs.
        super.setupUI();
    }
}
