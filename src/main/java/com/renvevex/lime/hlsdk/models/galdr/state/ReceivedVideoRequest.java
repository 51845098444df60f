package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;

import timber.log.Timber;

/**
 * A video request came in and waits for the user's answer.
 */
public class ReceivedVideoRequest extends HLGaldrClientState {

    ReceivedVideoRequest() {
        super(States.RECEIVED_VIDEO_REQUEST);
    }

    /**
     * HAS_ACTIVE_SESSION at once, so the incoming timer no longer declines; the accept answers
     * with the session auth that the GSS join uses.
     */
    @Override
    public void acceptVideoRequest(AcceptVideoRequestEvent event) {
        final HLVideoEntryInfo info = event.getGaldrVideoEntryInfo();
        moveTo(States.HAS_ACTIVE_SESSION);
        post(new OnSessionVideoRequestAcceptedBallyhooEvent(info));
        hlGaldrClient.acceptSessionVideoRequest(info.getSessionId(), info.getRequestId()).addBlocks(auth -> {
            joinGssSession(info, (GssSessionAuth) auth);
            return true;
        }, e -> {
            Timber.e(e, "accepting the request in %s failed", info.getSessionId());
            moveTo(States.NO_ACTIVE_SESSION);
            post(new OnSessionVideoRequestCanceledBallyhooEvent(info, e));
            return e;
        });
    }

    /**
     * The user said no, or the incoming timer ran out: the caller is told with the reason.
     */
    @Override
    public void declineVideoRequest(DeclineVideoRequestEvent event) {
        HLVideoEntryInfo info = event.getGaldrVideoEntryInfo();
        hlGaldrClient.declineSessionVideoRequest(info.getSessionId(), info.getRequestId(), event.getReason(), "");
        moveTo(States.NO_ACTIVE_SESSION);
        post(new OnSessionVideoRequestDeclinedBallyhooEvent(info, event.getReason(), ""));
    }

    /**
     * The caller hung up before the answer.
     */
    @Override
    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        if (!isForActiveCall(event.getSessionId())) {
            super.onSessionVideoRequestCanceled(event);
            return;
        }
        HLVideoEntryInfo info = hlGaldrClient.getActiveGaldrCallEntryInfo();
        moveTo(States.NO_ACTIVE_SESSION);
        post(new OnSessionVideoRequestCanceledBallyhooEvent(info));
    }
}
