package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.lime.hlsdk.client.events.OnHelpSpaceSessionReceivedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.GaldrVideoEntryInfoBuilder;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;

import timber.log.Timber;

/**
 * No call: the user can place one, open a help space or a rollover, or receive one.
 */
public class NoActiveSession extends HLGaldrClientState {

    NoActiveSession() {
        super(States.NO_ACTIVE_SESSION);
    }

    /**
     * session_create with the contact, then a video request in the new session. A failed create
     * is posted by SessionCalls.
     */
    @Override
    public void startVideoSession(StartVideoSessionEvent event) {
        final BriefContact contact = event.getContact();
        hlGaldrClient.createSession(String.valueOf(contact.getId())).addCallback((GaldrSession session) -> {
            HLVideoEntryInfo info = new GaldrVideoEntryInfoBuilder(session.getId(), session.getToken())
                    .setContactDisplayName(contact.getName())
                    .setContactAvatarUrl(contact.getAvatarUrl())
                    .setContactId(contact.getId())
                    .createGaldrVideoEntryInfo();
            post(new OnSessionCreatedBallyhooEvent(info, null));
            requestVideo(info, false);
            return true;
        });
    }

    /**
     * The help space's session, then a video request in it. Owner and guest join its GSS session
     * at once: the owner waits there and admits guests from the reception.
     */
    @Override
    public void connectToHelpSpace(ConnectToHelpSpaceEvent event) {
        hlGaldrClient.createSessionForHelpSpace(event.getUrl()).addBlocks(session -> {
            HLVideoEntryInfo info = entryInfoFor((GaldrSession) session).createGaldrVideoEntryInfo();
            post(new OnHelpSpaceSessionReceivedEvent(info, null));
            requestVideo(info, true);
            return true;
        }, e -> {
            Timber.e(e, "no session for help space %s", event.getUrl());
            post(new OnHelpSpaceSessionReceivedEvent(null, e));
            return e;
        });
    }

    /**
     * Asks the server for help from an on-call group. The session is learnt when a member accepts,
     * so the request has no entry info until then.
     */
    @Override
    public void connectToCallRollover(int enterpriseId, int groupId) {
        hlGaldrClient.sessionGetHelp(enterpriseId, groupId).addBlocks(response -> {
            moveTo(States.SENT_VIDEO_REQUEST);
            post(new OnSessionVideoRequestedBallyhooEvent(null, null));
            return true;
        }, e -> {
            post(new OnSessionVideoRequestedBallyhooEvent(null, e));
            return e;
        });
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo info) {
        hlGaldrClient.setActiveGaldrCallEntryInfo(info);
        moveTo(States.RECEIVED_VIDEO_REQUEST);
        hlGaldrClient.startCallTimerIncoming(info.getSessionId());
        post(new OnSessionVideoRequestedBallyhooEvent(info, null));
    }

    /**
     * session_send_video_request, then SENT_VIDEO_REQUEST, or for a help space HAS_ACTIVE_SESSION
     * and the GSS join with the request's session auth. Either way the outgoing timer runs.
     */
    private void requestVideo(final HLVideoEntryInfo info, final boolean helpSpace) {
        hlGaldrClient.setActiveGaldrCallEntryInfo(info);
        hlGaldrClient.sendSessionVideoRequest(info.getSessionId()).addBlocks((RequestInfo requestInfo) -> {
            info.setRequestId(requestInfo.getRequestId());
            if (helpSpace) {
                moveTo(States.HAS_ACTIVE_SESSION);
                joinGssSession(info, requestInfo.getGssSessionAuth());
            } else {
                moveTo(States.SENT_VIDEO_REQUEST);
            }
            hlGaldrClient.startCallTimerOutgoing(info.getSessionId());
            post(new OnSessionVideoRequestedBallyhooEvent(info, null));
            return true;
        }, e -> {
            Timber.e(e, "video request failed in %s", info.getSessionId());
            // Entering NO_ACTIVE_SESSION again clears the active entry info.
            moveTo(States.NO_ACTIVE_SESSION);
            post(new OnSessionVideoRequestedBallyhooEvent(info, e));
            return e;
        });
    }
}
