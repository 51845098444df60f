package com.renvevex.lime.controllers.session;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.R;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestDeclinedEvent;
import com.renvevex.lime.events.VideoRequestedEvent;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.misc.AnimUtils;
import com.renvevex.lime.hlsdk.misc.PictureManager;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public abstract class OutgoingCallBase extends ConnectingToSessionActivity{

    protected OutgoingCallState mOutgoingCallState = null;

    protected String OUTGOING_CALL_STATE = "savedstate_outgoing_call_state";

    protected String mContactId = "";

    protected String mContactName = "";

    protected String mContactAvatarUrl = "";

    protected View mEndCallButtonContainer;

    protected TextView mLabel;

    protected ProgressBar mProgressContainer;

    protected TextView mTextView;

    protected MediaPlayer mMediaPlayer;

    protected enum OutgoingCallState {
        STARTING_CALL,
        OUTGOING_CALL_STARTED,
        CALL_INITIATED,
        CALL_STARTED,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaPlayer = MediaPlayer.create( this, R.raw.outgoing_call);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
            mOutgoingCallState = (OutgoingCallState) savedInstanceState.getSerializable(OUTGOING_CALL_STATE);
            if(mOutgoingCallState == null){
                mOutgoingCallState = OutgoingCallState.STARTING_CALL;
            }
            switch (mOutgoingCallState){
                case STARTING_CALL:
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mEndCallButtonContainer.setVisibility(View.GONE);
                    break;
                case OUTGOING_CALL_STARTED:
                    mProgressContainer.setVisibility(View.GONE);
                    mEndCallButtonContainer.setVisibility(View.VISIBLE);
                    break;
                case CALL_INITIATED:
                case CALL_STARTED:
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mEndCallButtonContainer.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(HLClient.getInstance().isInCall()){
            onCallReady(new CallReadyEvent());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaPlayer.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(OUTGOING_CALL_STATE, mOutgoingCallState);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        String appName = ThemeManager.getInstance().getAppName(this);
        cancelCall(R.string.CALL_ENDED, appName);
    }

    @Override
    protected void setJoiningCall(boolean joiningCall) {
        mJoiningCall = joiningCall;
    }

    public void onCancelCall(View view){
        Timber.v("onCancelCall");
        HLClient.getInstance().sendUserLogEvent(LogLevel.INFO,"onCancelCall & user touched hangup button in outgoing call.");
        String appName = ThemeManager.getInstance().getAppName(this);
        cancelCall(R.string.CALL_ENDED, appName);
        mMediaPlayer.stop();
    }

    @Override
    @Subscribe
    public void onCallReady(CallReadyEvent event) {
        mOutgoingCallState = OutgoingCallState.CALL_STARTED;
        super.onCallReady(event);
    }

    protected void setupUI() {
        // Set picture
        AppCompatImageView avatarView = (AppCompatImageView) findViewById(R.id.avatar_image);
        PictureManager.getInstance().loadImageIntoView(mContactAvatarUrl, avatarView);
    }

    @Subscribe
    @Override
    public void onVideoRequested(VideoRequestedEvent error) {
        if (error.getError() == null) {
            mOutgoingCallState = OutgoingCallState.OUTGOING_CALL_STARTED;
            AnimUtils.crossFadeViews(mEndCallButtonContainer, mProgressContainer, 300);
            mMediaPlayer.start();
            return;
        }

        String name = getString(R.string.anonymous_user);
        if (error.getName() != null) name = error.getName();

        Bundle data = null;
        if (BallyhooExceptionDB.isUserNotReachableException(error.getError())) {
            showToast(R.string.USER_NOT_REACHABLE, new Object[]{name});
            if(TextUtils.isEmpty(mContactName)){
                //fall back to the contact name carried by the event.
                mContactName = error.getName();
            }
            if(TextUtils.isEmpty(mContactId)){
                //fall back to the contact id carried by the event.
                mContactId = error.getId();
            }

            if(!TextUtils.isEmpty(mContactName)){
                try{
                    int callableId = Integer.parseInt(mContactId);
                    data = new Bundle();
                    data.putString("callable_name", mContactName);
                    data.putInt("callable_id", callableId);
                }catch(NumberFormatException nfe){
                    //non-numeric id: leave data empty
                }
            }
        } else if (BallyhooExceptionDB.isCallBusyException(error.getError())) {
            showToast(R.string.CALL_BUSY, new Object[]{name});
        } else if (BallyhooExceptionDB.isUserNotAvailableException(error.getError())) {
            String message = error.getError().getMessage();
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.CALLEE_UNAVAILABLE, name);
            }else{
                message = getString(R.string.CALLEE_UNAVAILABLE_WITH_MESSAGE, name, message);
            }
            showToast(message);
        } else if (BallyhooExceptionDB.isPermissionDeniedException(error.getError())) {
            if(this instanceof ConnectingToCallRolloverActivity){
                showToast(R.string.invalid_link);
            }
        }
        goToProperMainScreen(data);
        super.finish();
    }

    @Override
    public void onVideoRequestAccepted(VideoRequestAcceptedEvent event){
        HLClient.getInstance().sendUserLogEvent(LogLevel.DEBUG,"onCallDidInitiate");
        mOutgoingCallState = OutgoingCallState.CALL_INITIATED;
        AnimUtils.crossFadeViews(mProgressContainer, mEndCallButtonContainer, 300);
        mMediaPlayer.stop();
    }

    @Subscribe
    @Override
    public void onVideoRequestDeclined(VideoRequestDeclinedEvent error) {
        // Show error
        Timber.d("onVideoRequestDeclined");

        int errorMsg = R.string.CALL_DECLINED;

        switch (error.getReason()){
            case CALL_BUSY:
                errorMsg = R.string.CALL_BUSY;
                break;
            case CALL_NO_ANSWER_TIMEOUT:
                errorMsg = R.string.CALL_NO_ANSWER_TIMEOUT;
                break;
            case NO_EXPERTS_AVAILABLE:
                errorMsg = R.string.NO_EXPERTS_AVAILABLE;
                break;
            default:
                break;
        }

        if(isMyHelpSpace()){
            showToast(R.string.CALL_ENDED, new Object[]{ThemeManager.getInstance().getAppName(this)});
        }else{
            String stringToShow = getString(errorMsg, error.getContactDisplayName());
            showToast(stringToShow);
        }

        mMediaPlayer.stop();
        goToProperMainScreen(null);
    }

    @Subscribe
    @Override
    public void onGssSessionJoined(GssSessionJoinedEvent event) {
        if (!event.isSuccessful()) {
            if (event.isSessionUserExceeded()) {
                String name = mContactName;
                endCall(R.string.CALL_BUSY, name);
            } else {
                endCall(R.string.CALL_ANSWERED_CONNECT_FAILED);
            }
        }
    }

    protected void endCall(int error, Object... params) {
        showToast(error, params);
        super.finish();
    }

    protected void endCall(int error, String name){
        if (!isFinishing()) {
            showToast(error, new Object[]{name});
            super.finish();
        }
    }

    @Override
    protected boolean unregisterEventBusOnStop() {
        return false;
    }

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus connectionStatus) {
        switch(connectionStatus){
            case CONNECTING:
                onLostNetwork();
                break;
        }
    }

    private void onLostNetwork(){
        HLClient.getInstance().cancelCall();
        showToast(R.string.NETWORK_UNAVAILABLE);
    }
}
