/*
 * Galdr client state while an outgoing video request waits for an answer. Each answer from the
 * session (accepted, declined or canceled) that belongs to the active call moves the client to
 * HAS_ACTIVE_SESSION or NO_ACTIVE_SESSION, then posts the matching Ballyhoo event to the app.
 * Answers that isForActiveCall rejects go to the inherited handler instead. A local cancel tells
 * the server when entry info is given, and in every case resets to NO_ACTIVE_SESSION. The state
 * always moves before the event is posted.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;

/**
 * The caller's video request is out and waits for an answer.
 */
public class SentVideoRequest extends HLGaldrClientState {

    /**
     * Package-private, so only this package creates the state.
     */
    SentVideoRequest() {
        super(States.SENT_VIDEO_REQUEST);
    }

    /**
     * The callee took the call: HAS_ACTIVE_SESSION and the GSS join. A rollover request learns
     * its session here.
     */
    @Override
    public void onSessionVideoRequestAccepted(SessionVideoRequestAcceptedEvent event) {
        // An answer for another session is left to the inherited handling.
        if (!isForActiveCall(event.getSessionId())) {
            super.onSessionVideoRequestAccepted(event);
            return;
        }
        final HLVideoEntryInfo active = hlGaldrClient.getActiveGaldrCallEntryInfo();
        // The move happens before the session lookup below, so the client is already
        // HAS_ACTIVE_SESSION while the session is still being fetched.
        moveTo(States.HAS_ACTIVE_SESSION);
        if (active != null) {
            post(new OnSessionVideoRequestAcceptedBallyhooEvent(active));
            joinGssSession(active);
            return;
        }
        // No active entry info yet, as for a rollover request. The session is fetched by id, and
        // its entry info is built with the request id from this event.
        hlGaldrClient.getSessionById(event.getSessionId()).addCallback((GaldrSession session) -> {
            HLVideoEntryInfo info = entryInfoFor(session).setRequestId(event.getRequestId()).createGaldrVideoEntryInfo();
            // The info is stored as the active call before the event and the join, so later
            // handlers reading getActiveGaldrCallEntryInfo find it.
            hlGaldrClient.setActiveGaldrCallEntryInfo(info);
            post(new OnSessionVideoRequestAcceptedBallyhooEvent(info));
            joinGssSession(info);
            return true;
        });
    }

    /**
     * Declined, busy, no answer or no expert: the reason goes to the app.
     */
    @Override
    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent event) {
        if (!isForActiveCall(event.getSessionId())) {
            super.onSessionVideoRequestDeclined(event);
            return;
        }
        HLVideoEntryInfo info = hlGaldrClient.getActiveGaldrCallEntryInfo();
        moveTo(States.NO_ACTIVE_SESSION);
        // The server's reason and its no-decline message are passed on as received.
        post(new OnSessionVideoRequestDeclinedBallyhooEvent(info, event.getReason(), event.getNoDeclineMessage()));
    }

    /**
     * A cancel from the session for the active call ends the request with a canceled event built
     * from the active entry info.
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

    /**
     * The caller gave up, or the outgoing timer ran out (the event says which).
     */
    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        HLVideoEntryInfo info = event.getGaldrVideoEntryInfo();
        // Without entry info the server is not told, but the state still resets and the app is
        // still told.
        if (info != null) {
            hlGaldrClient.cancelVideoSessionRequest(info.getSessionToken(), info.getRequestId());
        }
        moveTo(States.NO_ACTIVE_SESSION);
        // The event is built from the cancel event itself rather than from the entry info.
        post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
    }
}
