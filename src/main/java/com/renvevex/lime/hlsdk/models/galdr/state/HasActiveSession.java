package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent;

/**
 * The call is taken (or it is a help space) and its GSS session is joined or being joined.
 */
public class HasActiveSession extends HLGaldrClientState {

    HasActiveSession() {
        super(States.HAS_ACTIVE_SESSION);
    }

    /**
     * The GSS session is ready; the connecting screens make way for the in-call screen.
     */
    @Override
    public void onCallReady() {
        post(new CallReadyEvent());
    }

    /**
     * The call ended: session_leave, the GSS session is left (a no-op when it already is).
     */
    @Override
    public void leaveVideoSession(LeaveVideoSessionEvent event) {
        HLVideoEntryInfo info = event.getGaldrVideoEntryInfo();
        if (info != null) {
            hlGaldrClient.leaveSession(info.getSessionToken());
        }
        HLGssVideoManager.getInstance().leaveVideoSession(event.getCallEndReason());
        moveTo(States.NO_ACTIVE_SESSION);
    }

    /**
     * The caller gave up before the call got ready, or the outgoing timer ran out. stopCurrentCall
     * drops the call's deferred and the GSS session, so the next call can start.
     */
    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        HLVideoEntryInfo info = event.getGaldrVideoEntryInfo();
        if (info != null) {
            hlGaldrClient.cancelVideoSessionRequest(info.getSessionToken(), info.getRequestId());
        }
        HLClient.getInstance().stopCurrentCall();
        moveTo(States.NO_ACTIVE_SESSION);
        post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
    }

    /**
     * The caller gave up while this side was joining. A call that is up ends through GSS only.
     */
    @Override
    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        if (!isForActiveCall(event.getSessionId()) || HLGssVideoManager.getInstance().isInCall()) {
            super.onSessionVideoRequestCanceled(event);
            return;
        }
        HLVideoEntryInfo info = hlGaldrClient.getActiveGaldrCallEntryInfo();
        HLClient.getInstance().stopCurrentCall();
        moveTo(States.NO_ACTIVE_SESSION);
        post(new OnSessionVideoRequestCanceledBallyhooEvent(info));
    }

    /**
     * A contact invited into the call said no; the in-call service shows it.
     */
    @Override
    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent event) {
        post(event);
    }
}
