package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.events.VideoInviteResultEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * House all Galdr session operations.
 */
class SessionCalls {

    private final HLGaldrClient hlGaldrClient;

    SessionCalls(HLGaldrClient hlGaldrClient) {
        this.hlGaldrClient = hlGaldrClient;
    }

    /**
     * Create a session with one other participant.
     * @param contactId The id of the other participant.
     * @return A Deferred.
     */
    public Deferred createSession(final String contactId) {
        return createSession(new String[]{contactId});
    }

    /**
     * Create a session with other participants.
     * @param contactIds The ids of the participants.
     * @return A Deferred.
     */
    public Deferred createSession(final String[] contactIds) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> {
                        Timber.d("createSession with "+contactIds.length+" contacts.");
                        return hlGaldrClient.getGaldrClient().sessionCreate(
                                hlGaldrClient.getCurrentUser().getAuthToken(),
                                contactIds);
        }, true).call();
        deferred.addBlocks(o -> {
                        Timber.d("successfully created session. Will be handled in clientSessionCreated");
                        return o;
                    },
                new Errback() {
                    @Override
                    public Object eb(Throwable err) throws Exception {
                        Timber.e(err, "Error creating session");
                        EventBus.getDefault().post(
                                new OnSessionCreatedBallyhooEvent(null, err));
                        throw (Exception)err;
                    }
                });
        return deferred;
    }

    /**
     * Create a session with one other contact.
     * @param contactId The contact id.
     * @return A Deferred which contains the GaldrSession.
     */
    public Deferred createSessionWithContact(final int contactId) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient,
                () -> hlGaldrClient.getGaldrClient().sessionCreateWithContact(
                        hlGaldrClient.getCurrentUser().getAuthToken(), contactId), true).call();
        deferred.addBlocks(
                o -> {
                    Timber.d("successfully created session. Will be handled in clientSessionCreated");
                    return o;
                },
                new Errback() {
                    public Object eb(Throwable err) throws Exception {
                        Timber.e(err, "Error creating session");
                        EventBus.getDefault().post(
                                new OnSessionCreatedBallyhooEvent(null, err));
                        throw (Exception)err;
                    }
                });
        return deferred;
    }

    /**
     * Create a session associated with the help space at helpUrl.
     * @param helpUrl The url for the help space.
     * @return A Deferred.
     */
    public Deferred createSessionForHelpSpace(final String helpUrl) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("createSessionForHelpSpace with URL %s", helpUrl);
            return hlGaldrClient.getGaldrClient().sessionGetPersonalRoomFor(
                    hlGaldrClient.getCurrentUser().getAuthToken(), helpUrl);
        }).call();
    }

    /**
     * Add a user with a user id to a room with a session id.
     * @param sessionId The unique id of the session.
     * @param userId The user id of the participant that will be added.
     * @return A Deferred.
     */
    public Deferred sessionAddUser(final String sessionId, final String userId) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("sessionAddUser");
            return hlGaldrClient.getGaldrClient().sessionAddUser(sessionId, userId);
        }).call();
    }

    /**
     * Update recent session user info.
     * Refresh the recent session info for this user.
     * @return A Deferred of true in case of success, false otherwise.
     */
    Deferred updateRecentSessions() {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("updateRecentSessions");
            return hlGaldrClient.getGaldrClient().sessionGetRecent(
                    hlGaldrClient.getCurrentUser().getAuthToken());
        }, true).call();
        deferred.addBlocks(o -> {
                        GaldrSession[] recentGaldrSessions = (GaldrSession[])o;
                        HashMap<String, GaldrSession> sessions =
                                new HashMap<>();
                        for (GaldrSession session : recentGaldrSessions) {
                            sessions.put(session.getId(), session);
                        }
                        hlGaldrClient.getCurrentUser().setRecentGaldrSessions(
                                sessions);
                        return true;
                    },
                new Errback() {
                    public Object eb(Throwable err) throws Exception {
                        return false;
                    }
                });
        return deferred;
    }

    /**
     * Get a session by id.
     * @param sessionId The id of the session.
     * @return A Deferred that contains the GaldrSession.
     */
    public Deferred getSessionById(final String sessionId) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("getSessionById");
            return hlGaldrClient.getGaldrClient().sessionGetById(
                    hlGaldrClient.getCurrentUser().getAuthToken(), sessionId);
        }).call();
        deferred.addCallback(new Callback<GaldrSession>() {
            public GaldrSession cb(GaldrSession session) throws Exception {
                // Update cache if the session is not present.
                if(!hlGaldrClient.getRecentGaldrSessions().containsKey(session.getId())) {
                    updateRecentSessions();
                }
                return session;
            }
        });
        return deferred;
    }

    /**
     * Send a video session request.
     * @param sessionId The session id.
     * @return A Deferred.
     */
    public Deferred sendSessionVideoRequest(final String sessionId) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("sendSessionVideoRequest");
            return hlGaldrClient.getGaldrClient().sessionSendVideoRequest(sessionId);
        }).call();
    }

    /**
     * Invite another contact to the room.
     * @param sessionToken The session token.
     * @param roomId the room ID.
     * @param contactId The id of the contact to invite.
     * @param requestId The requestID to differentiate requests.
     * @return A deferred of true on success, false on failure.
     */
    public Deferred sessionVideoInviteWitchContact(final String sessionToken,
            final String roomId, final int contactId, final String requestId){
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> {
                    Timber.d("sessionVideoInviteWithContact");
                    return hlGaldrClient.getGaldrClient()
                            .sessionVideoInviteWithContact(
                                    hlGaldrClient.getCurrentUser().getAuthToken(),
                                    sessionToken, roomId, contactId);
                }
        ).call();
        deferred.addBlocks(
                o -> {
                    EventBus.getDefault().post(
                            new VideoInviteResultEvent(requestId));
                    return true;
                },
                new Errback() {
                    @Override
                    public Object eb(Throwable err) throws Exception {
                        EventBus.getDefault().post(
                                new VideoInviteResultEvent(err, requestId));
                        return false;
                    }
                });
        return deferred;
    }

    /**
     * Accept a video session request.
     * @param sessionId The ID of the session.
     * @param requestId The ID of the request.
     * @return A Deferred for this call.
     */
    public Deferred acceptSessionVideoRequest(final String sessionId, final String requestId) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("jedi_acceptSessionVideoRequest");
            return hlGaldrClient.getGaldrClient().
                    sessionAcceptVideoRequest(sessionId, requestId);
        }).call();
    }

    /**
     * Leave a session given its session token.
     * @param sessionToken The id of the session.
     * @return A Deferred.
     */
    public Deferred leaveSession(final String sessionToken) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("leaveSession");
            Deferred deferred = hlGaldrClient.getGaldrClient().sessionLeave(sessionToken);
            // Clear the active call info if it belongs to this session.
            if (hlGaldrClient.getActiveGaldrCallEntryInfo() != null
                    && TextUtils.equals(hlGaldrClient.getActiveGaldrCallEntryInfo().getSessionToken(),
                    sessionToken)) {
                hlGaldrClient.setActiveGaldrCallEntryInfo(null);
            }
            return deferred;
        }).call();
    }

    /**
     * Decline the session request with the given reason.
     * @param sessionId The session ID.
     * @param requestId The request ID.
     * @param noDecline The reason for declining.
     * @param message An additional message for the decline.
     * @return A deferred.
     */
    public Deferred declineSessionVideoRequest(final String sessionId,
                                               final String requestId,
                                               final NoAnswerReason noDecline,
                                               final String message) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("declineSessionVideoRequest");
            return hlGaldrClient.getGaldrClient().sessionDeclineVideoRequest(
                    sessionId,
                    requestId,
                    noDecline.getCode(),
                    message);
        }).call();
    }

    /**
     * Cancel a video session request.
     * @param sessionToken The session id.
     * @param requestId The request id.
     * @return A Deferred.
     */
    public Deferred cancelVideoSessionRequest(final String sessionToken, final String requestId) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("cancelVideoSessionRequest");
            return hlGaldrClient.getGaldrClient().sessionCancelVideoRequest(sessionToken, requestId);
        }).call();
    }

    public Deferred getGssSessionAuth(final String sessionToken) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("getGssSessionAuth");
            return hlGaldrClient.getGaldrClient().sessionGetGssSessionAuth(sessionToken);
        }).call();
    }
    /**
     * Send a one-time-use link invite.
     * @param sessionId The session id.
     * @param name The contact name
     * @param link The primary link to send.
     * @param recoveryLink The recovery link. Optional.
     * @param metadata Any metadata for the call. Optional.
     * @return A Deferred.
     */
    public Deferred sendThirdPartyInvite(final String link,
                                         final String recoveryLink,
                                         final String name,
                                         final String sessionId,
                                         final String metadata) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () ->
                hlGaldrClient.getGaldrClient().sessionSendThirdPartyInvite(
                        hlGaldrClient.getCurrentUser().getAuthToken(),
                        link,
                        recoveryLink,
                        name,
                        sessionId,
                        metadata), true).call();
        deferred.addBlocks((OneTimeUseLinkInviteResult oneTimeUseLinkInviteResult) -> {
            EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(oneTimeUseLinkInviteResult));
            return true;
        }, new Errback() {
            @Override
            public Object eb(Throwable err) throws Exception {
                EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(
                        null,
                        Optional.of(BallyhooExceptionDB.getErrorCode(err))
                                .filter(integer -> integer > 0)
                                .orElse(BallyhooExceptionDB.GENERIC_EXCEPTION.getCode()))
                );
                return null;
            }
        });
        return deferred;
    }

    /**
     * Call the GALDR sessionGetHelp method.
     * @param helpType The type of help being requested.
     * @param familyId The id of the family for whom help is being requested.
     * @return A deferred.
     */
    public Deferred sessionGetHelp(final int helpType, final int familyId) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient,
                () -> hlGaldrClient.getGaldrClient().
                        sessionGetHelp(hlGaldrClient.getCurrentUser().getAuthToken(), helpType, familyId)
        ).call();
        deferred.addBlocks(new Callback<GetHelpResponse407>() {
            public Object cb(GetHelpResponse407 o) throws Exception {
                Timber.d("andr-1405 got requestInfo");
                return o;
            }
        }, new Errback() {
            public Object eb(Throwable err) throws Exception {
                Timber.e(err, "andr-1405 error getting help");
                throw (Exception)err;
            }
        });
        return deferred;
    }

    /**
     * Tell the ballyhoo server to send a group invite to the current group chat session.
     * @param sessionToken The current session token.
     * @return A deferred.
     */
    public Deferred sessionSendGroupInvite(String sessionToken, int successParam, int successCode) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () ->
                hlGaldrClient.getGaldrClient().sessionSendGroupInvite(
                        hlGaldrClient.getCurrentUser().getAuthToken(),
                        sessionToken,
                        successParam,
                        successCode)).call();
        deferred.addBlocks(new Callback<Map<String, Object>>() {
            @Override
            public Map<String, Object> cb(Map<String, Object> map) throws Exception {
                return map;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable err) throws Exception {
                Timber.e(err, "fwd - error sending session_send_group_invite");
                throw (Exception) err;
            }
        });
        return deferred;
    }

    /**
     * Callback from galdr, fired when a client successfully creates a session.
     * @param token bh token for requesting completion.
     * @param session_info galdr session info.
     * @return True if the session was stored, false otherwise.
     */
    public boolean clientSessionCreated(Serializable token, GaldrSession session_info) {
        Timber.d(">>>>>>> clientSessionCreated: %s", session_info.getId());
        if (!hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) return false;
        hlGaldrClient.getCurrentUser().getRecentGaldrSessions().put(
            session_info.getId(), session_info);
        return true;
    }

    /**
     * Called when a session is removed.
     * @param token The bh token.
     * @param session_id The removed session.
     * @return Always false.
     */
    public boolean clientSessionRemoved(Serializable token, String session_id) {
        Timber.d("clientSessionRemoved");
        if (!hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) return false;
        return false;
    }

    /**
     * Update a session.
     * @param token The bh token.
     * @param session_info The galdr session info of the session.
     * @return True if handled, false otherwise.
     */
    public boolean clientSessionUpdated(Serializable token, GaldrSession session_info) {
        if (!hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) return false;
        GaldrSession session =
                hlGaldrClient.getCurrentUser().getRecentGaldrSessions()
                        .get(session_info.getId());
        if (session != null) {
            session.setUsers(session_info.getUsers());
            session.setVideoActive(session_info.isVideoActive());
        }
        return true;
    }

    /**
     * Handles a forced session video request. If the requester is the current user,
     * the current user's name and avatar are used.
     * @param token bhToken so we can send success/error back.
     * @param session_id The session ID.
     * @param requester_id The id of the requesting user.
     * @param requester_display_name The display name of the requester.
     * @param requester_avatar_url The avatar URL of the requester.
     * @param room_id The room id.
     * @param request_id The video request id.
     */
    public void forcedClientSessionVideoRequested(Serializable token, String session_id,
            String requester_id, String requester_display_name, String requester_avatar_url,
            String room_id, String request_id) {
        Timber.d("forcedClientSessionVideoRequested");
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) return;
        Timber.d("my id: " + hlGaldrClient.getCurrentUser().getId() + " " + "userId: " + token + " " +
                "requesterId: " + requester_id);
        if (!TextUtils.equals(requester_id,
                String.valueOf(hlGaldrClient.getCurrentUser().getId()))) {
            // The requester IS not us
            if (TextUtils.isEmpty(requester_display_name))
                requester_display_name =
                        hlGaldrClient.getContext().getString(R.string.anonymous_user);
            if (TextUtils.isEmpty(requester_avatar_url)) {
                // An empty avatar URL is passed on as is.
            }
        } else {
            // The requester is us
            requester_display_name = hlGaldrClient.getCurrentUser().getName();
            requester_avatar_url = hlGaldrClient.getCurrentUser().getAvatar().getUrl();
        }
        receivedVideoRequest(token, session_id, request_id, requester_id, requester_display_name,
                requester_avatar_url, room_id);
    }

    /**
     * Received a new session video request.
     * @param token The bh token.
     * @param session_id The session id.
     * @param room_id The room id.
     * @param request_id The request id.
     * @param sendingContact The contact that is sending the request.
     * @return True if handled, false otherwise.
     */
    public boolean clientSessionVideoRequested(Serializable token, String session_id,
            String room_id, String request_id, BriefContact sendingContact) {
        Timber.d("andr-2090 clientSessionVideoRequested");
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) {
            Timber.d("clientSessionVideoRequested not today");
            return false;
        }
        Timber.d("my id: " + hlGaldrClient.getCurrentUser().getId() + " " + "userId: " + token);
        String displayName = null;
        String avatarUrl = null;
        try {
            displayName = sendingContact.getName();
            avatarUrl = sendingContact.getAvatarUrl();
        } catch (NumberFormatException | NullPointerException e) {
            displayName = hlGaldrClient.getContext().getString(R.string.anonymous_user);
        }
        receivedVideoRequest(token, session_id, request_id,
                sendingContact != null ? String.valueOf(sendingContact.getId()) : null,
                displayName, avatarUrl, room_id);
        return true;
    }

    /**
     * We've received a new video request. Build its entry info and hand it to the client state.
     * @param token The bh token.
     * @param session_id The session id.
     * @param request_id The request id.
     * @param requester_id The requester's id.
     * @param requester_display_name The requester's name.
     * @param requester_avatar_url The requester's avatarUrl.
     * @param room_id The room id.
     */
    private void receivedVideoRequest(Serializable token, String session_id, String request_id,
                                      String requester_id, String requester_display_name,
                                      String requester_avatar_url, String room_id) {
        Timber.d("andr-2090 receivedVideoRequest");
        HLVideoEntryInfo info = new GaldrVideoEntryInfoBuilder(
                session_id, room_id)
            .setContactDisplayName(requester_display_name)
            .setContactAvatarUrl(requester_avatar_url)
            .setContactId(requester_id)
            .setRequestId(request_id)
            .createGaldrVideoEntryInfo();
        hlGaldrClient.getClientState().onVideoRequestReceived(info);
    }

    /**
     * Video request was accepted!
     * @param token The bh token.
     * @param session_id The session id.
     * @param request_id The request id.
     * @return True if handled, false otherwise.
     */
    public boolean clientSessionVideoRequestAccepted(Serializable token,
                                                     String session_id, String request_id) {
        Timber.d("clientSessionVideoRequestAccepted");
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) return false;
        hlGaldrClient.getClientState().onSessionVideoRequestAccepted(
                new SessionVideoRequestAcceptedEvent(token, session_id,
                        request_id));
        return true;
    }

    /**
     * Video request was declined!
     * @param token The bh token.
     * @param session_id The session id.
     * @param decliner_id The id of the declining user.
     * @param request_id The request id.
     * @param decline_code The decline code.
     * @param noDeclineMessage The decline message.
     * @return True if handled, false otherwise.
     */
    public boolean clientSessionVideoRequestDeclined(Serializable token,
                                                     String session_id,
                                                     String decliner_id,
                                                     String request_id,
                                                     int decline_code,
                                                     String noDeclineMessage) {
        Timber.d("clientSessionVideoRequestDeclined");
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) return false;
        try {
            int contact_id = Integer.parseInt(decliner_id);
            // A negative id has no contact to look up, so a generic name is used.
            if (contact_id < 0) {
                clientSessionVideoRequestDeclined(token,
                        session_id, decliner_id, "User",
                        request_id, decline_code, noDeclineMessage);
                return true;
            } else {
                // The contact ID is not negative. I don't know who declined,
                // so I have to go get the contact display name.
                hlGaldrClient.getContact(contact_id).addBlocks(
                        new Callback<BriefContact>() {
                            public Object cb(BriefContact brief_contact) throws Exception {
                                clientSessionVideoRequestDeclined(token,
                                        session_id,
                                        decliner_id,
                                        brief_contact.getName(),
                                        request_id,
                                        decline_code,
                                        noDeclineMessage);
                                return true;
                            }

                        },
                        new Errback() {
                            // Fall back to a generic name if the contact can't be fetched.
                            public Object eb(Throwable err) throws Exception {
                                clientSessionVideoRequestDeclined(token,
                                        session_id,
                                        decliner_id,
                                        "User",
                                        request_id,
                                        decline_code,
                                        noDeclineMessage);
                                return false;
                            }
                        });
            }
        } catch (NumberFormatException e) {
            Timber.e(e, "declinerId is not an integer.");
        }
        return true;
    }

    /**
     * Callback for when someone declines our video request.
     * @param token Bally token.
     * @param session_id The session ID associated with this request.
     * @param decliner_id The id of the person who declined it.
     * @param declinerDisplayName The display name of the person who declined it.
     * @param request_id the request id.
     * @param declineCode The reason for the decline.
     * @param noDeclineMessage An optional message for this decline.
     */
    protected void clientSessionVideoRequestDeclined(Serializable token,
                                                   String session_id,
                                                   String decliner_id,
                                                   String declinerDisplayName,
                                                   String request_id,
                                                   int declineCode,
                                                   String noDeclineMessage) {
        if (hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) {
            // Publish the event through the client state.
            SessionVideoRequestDeclinedEvent event = new SessionVideoRequestDeclinedEvent(
                    token, session_id, decliner_id, declinerDisplayName, request_id,
                    declineCode, noDeclineMessage);
            hlGaldrClient.getClientState().onSessionVideoRequestDeclined(event);
        }
    }

    /**
     * The video session was canceled.
     * @param token The bh token.
     * @param session_id The session id.
     * @param canceling_part_id The canceling parts id.
     * @param request_id The request id.
     * @return True if handled, false otherwise.
     */
    public boolean clientSessionVideoRequestCanceled(Serializable token,
                                                     String session_id,
                                                     String canceling_part_id,
                                                     String request_id) {
        Timber.d("andr-2078 clientSessionVideoRequestCanceled canceler Id: %s, myId: %s",
            canceling_part_id, hlGaldrClient.getCurrentUser().getId());
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) return false;
        hlGaldrClient.getClientState().onSessionVideoRequestCanceled(
                new SessionVideoRequestCanceledEvent(token, session_id,
                        canceling_part_id));
        return true;
    }
}
