/*
 * Extends the SDK in-call service with app behaviour: it sets itself as the client delegate on
 * every start, handles call-end, screen-capture and third-participant callbacks, and is subscribed
 * to EventBus from onCreate to onDestroy. Video-invite results, declined requests and analytics
 * events become toasts or analytics calls. A successful third-party invite arms a one-minute
 * timeout on the handler that shows a no-answer toast, unless another participant is added, a
 * newer invite replaces it, or the service is destroyed first.
 */
package com.renvevex.lime.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.SendInviteToCallActivity;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.events.VideoInviteResultEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.services.InCallService;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class HLInCallService extends InCallService {

    /**
     * Bound to the looper of the thread that creates the service; used only to run the invitation
     * timeout.
     */
    private final Handler mainThreadHandler = new Handler();
    /**
     * The last scheduled timeout; it stays set after it fires or is cancelled, and removing it
     * again then has no effect.
     */
    private InvitationTimeOut invitationTimeOut;

    public HLInCallService(){
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The delegate is set again on every start command, before the base class handles the
        // intent.
        HLClient.getInstance().setHLClientDelegate(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregister in onDestroy, so subscriptions last exactly the service's
        // lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending timeout is removed so no no-answer toast appears after the service is gone.
        cancelInvitationTimer();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCallEnded(HLCall call, String message) {
        Timber.d("onCallEnded");
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public void onScreenCaptured(HLCall call, Bitmap bitmap) {
        Timber.d("onScreenCaptured");

        try {
            // The bitmap is saved to a file for its path and also JPEG-encoded in memory; both go
            // with the current call id to the attachment call.
            String path = PictureManager.getInstance().createImageFileForScreenCapture(HLClient.getInstance().getHLGaldrClient().getContext(), bitmap);
            // The JPEG bytes use quality 35 on the 0–100 scale; their length is the size sent with them.
            byte[] jpeg = PictureManager.getInstance().getJpegByteArrayFromBitmap(bitmap, 35);
            HLClient.getInstance().getHLGaldrClient().addCallAttachment(HLClient.getInstance().getHLCallId(), path, "image/jpeg", "incall", jpeg.length, jpeg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInviteThirdParticipant() {
        Timber.d("onInviteThirdParticipant");
        Intent i = new Intent(HLInCallService.this, SendInviteToCallActivity.class);
        // NEW_TASK is needed to start an activity from a service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Subscribe
    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent declinedEvent) {
        Timber.d("onSessionVideoRequestDeclined");
        String contactDisplayName = declinedEvent.getDeclinerName();
        try {
            // The id is parsed only so a non-numeric id gets logged; the parsed value is not used.
            Integer.parseInt(declinedEvent.getDeclinerId());
        } catch (NumberFormatException e) {
            Timber.d("could not get the decliner id %s", declinedEvent.getDeclinerId());
        }

        // Names longer than 18 characters keep their first 15 plus three dots, so a 20-character
        // name becomes 18 characters long.
        if (contactDisplayName.length() > 18) { //lets have a cap on the name for now.
            contactDisplayName = contactDisplayName.substring(0, 15) + "...";
        }
        int resourceString;
        // Any reason other than busy or no-answer timeout, declined included, uses the declined
        // string.
        switch (declinedEvent.getReason()) {
            case CALL_BUSY:
                resourceString = R.string.CALL_BUSY;
                break;
            case CALL_NO_ANSWER_TIMEOUT:
                resourceString = R.string.CALL_NO_ANSWER_TIMEOUT;
                break;
            case CALL_DECLINED:
            default:
                resourceString = R.string.CALL_DECLINED;
                break;
        }

        // Each chosen string takes the possibly shortened name as its format argument.
        Toast.makeText(this, getString(resourceString, contactDisplayName), Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onAnalyticsEvent(AnalyticsEvent analyticsEvent) {
        // With an empty event name only the category is sent; otherwise both category and event go
        // out.
        if (TextUtils.isEmpty(analyticsEvent.getEvent())) {
            VIPAnalytics.getInstance().sendGAEvent(this, analyticsEvent.getCategory());
        } else {
            VIPAnalytics.getInstance().sendGAEvent(this, analyticsEvent.getCategory(), analyticsEvent.getEvent());
        }
    }

    @Subscribe
    public void onVideoInviteResult(VideoInviteResultEvent inviteVideoResultEvent) {
        Timber.d("onVideoInviteResult");
        // Success sends analytics, shows a toast and starts the no-answer timeout for the invitee.
        if (inviteVideoResultEvent.isSuccess()) {
            VIPAnalytics.getInstance().sendGAEvent(this, "ThreeParticipantCall", "invitationsent");
            Toast.makeText(HLInCallService.this, getString(R.string.three_p_c_invitation_sent_successfully, inviteVideoResultEvent.getName()), Toast.LENGTH_SHORT).show();
            startInvitationTimer(inviteVideoResultEvent.getName());
        } else {
            // The unavailable case shows its own message, with the server text when there is one,
            // and then still reaches the busy check below; the not-reachable case returns right
            // after its toast.
            if (BallyhooExceptionDB.isUserNotAvailableException(inviteVideoResultEvent.getError())) {
                String errorMessage = inviteVideoResultEvent.getError().getMessage();
                String displayErrorMessage;
                if (TextUtils.isEmpty(errorMessage)) {
                    displayErrorMessage = getString(R.string.CALLEE_UNAVAILABLE, inviteVideoResultEvent.getName());
                } else {
                    displayErrorMessage = getString(R.string.CALLEE_UNAVAILABLE_WITH_MESSAGE, inviteVideoResultEvent.getName(), errorMessage);
                }

                Toast.makeText(HLInCallService.this, displayErrorMessage, Toast.LENGTH_SHORT).show();
            } else if (BallyhooExceptionDB.isUserNotReachableException(inviteVideoResultEvent.getError())) {
                Toast.makeText(HLInCallService.this, getString(R.string.USER_NOT_REACHABLE, inviteVideoResultEvent.getName()), Toast.LENGTH_SHORT).show();
                return;
            }
            // Reached after the unavailable case and for errors matching neither check above; the
            // busy toast is shown only when the error matches that kind.
            if (BallyhooExceptionDB.isCallBusyException(inviteVideoResultEvent.getError()))
                Toast.makeText(HLInCallService.this, getString(R.string.CALL_BUSY, inviteVideoResultEvent.getName()), Toast.LENGTH_SHORT).show();

        }
    }

    @Subscribe
    public void onParticipantAdded(ParticipantAddedEvent participantAddedEvent) {
        // User ids are compared as strings; the timeout is cancelled only when the added
        // participant is not the current user.
        if (!TextUtils.equals(String.valueOf(HLClient.getInstance().getCurrentUser().getId()), String.valueOf(participantAddedEvent.getStateParticipant().getUserId()))) {//you're not the one that got added.
            cancelInvitationTimer();//todo: kill popup if it is there
        }
    }

    /**
     * Posted by startInvitationTimer; when it runs it shows the no-answer toast naming the
     * invitee.
     */
    private class InvitationTimeOut implements Runnable {
        private String mContactDisplayName;

        InvitationTimeOut(String contactDisplayName) {
            mContactDisplayName = contactDisplayName;
        }

        @Override
        public void run() {
            Toast.makeText(HLInCallService.this, getString(R.string.CALL_NO_ANSWER_TIMEOUT, mContactDisplayName), Toast.LENGTH_SHORT).show();
        }
    }

    private void startInvitationTimer(String contactName) {
        // Cancelling first means only the newest invitation can time out; 60 * 1000 ms is one
        // minute.
        cancelInvitationTimer();
        invitationTimeOut = new InvitationTimeOut(contactName);
        mainThreadHandler.postDelayed(invitationTimeOut, 60 * 1000);
    }

    private void cancelInvitationTimer() {
        if (invitationTimeOut != null)
            mainThreadHandler.removeCallbacks(invitationTimeOut);
    }
}
