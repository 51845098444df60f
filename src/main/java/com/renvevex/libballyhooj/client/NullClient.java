/*
 * Supplies a do-nothing implementation of both client interfaces through one shared instance, so
 * callers can hold a client reference with no connection behind it. Every operation completes
 * inside the call. The remote methods funnel through notConnected into raiseError, which produces
 * a Deferred that is already settled when returned. No arguments are read, stored or validated.
 * The lifecycle and delegate setters do nothing, so no callbacks are ever delivered and there is
 * no state to reset.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The placeholder that stands for the Galdr and the GSS client while there is no connection
 * (callers test instanceof NullClient). It sends nothing: every remote call returns a Deferred
 * already rejected with an IllegalStateException, raiseError one rejected with the given error,
 * and runBlock runs the block at once and settles with its outcome.
 */
public final class NullClient implements GaldrClientInterface, GssClientInterface {
    /**
     * Created eagerly when the class is initialized; class initialization makes this single object
     * visible to every thread without further locking.
     */
    private static final NullClient INSTANCE = new NullClient();

    /**
     * Private, so no code outside the class can create another instance, and getInstance() is the
     * only way to obtain one.
     */
    private NullClient() {
    }

    /**
     * Returns the same object on every call, with no lazy creation and no synchronization.
     */
    public static NullClient getInstance() {
        return INSTANCE;
    }

    /**
     * The delegate is discarded, not stored, so nothing passed here is ever called back; null is
     * accepted the same way.
     */
    @Override
    public void setDelegate(GaldrClientDelegate delegate) {
    }

    /**
     * Same as setDelegate: the GSS delegate is dropped and receives no events.
     */
    @Override
    public void setGssClientDelegate(GssClientDelegate delegate) {
    }

    /**
     * Has no effect and can be called any number of times, before or after any other method.
     */
    @Override
    public void stop() {
    }

    /**
     * There are no streams to close, so this returns immediately.
     */
    @Override
    public void closeAllStreams() {
    }

    /**
     * The Deferred is rejected before it is returned, so the caller never receives a pending one.
     * The exception passed in is handed to reject as it is, null included.
     */
    @Override
    public Deferred raiseError(Exception e) {
        Deferred deferred = new Deferred();
        deferred.reject(e);
        return deferred;
    }

    @Override
    public Deferred runBlock(BasicBlock block) {
        // The block runs on the caller's thread before this method returns, so all of its side
        // effects have happened by the time the Deferred is handed back.
        Deferred deferred = new Deferred();
        try {
            // Whatever run() returns, including null, becomes the resolved value.
            deferred.resolve(block.run());
        } catch (Exception e) {
            deferred.reject(e);
        }
        return deferred;
    }

    /**
     * Builds a new exception and a new Deferred on each call, so no two callers share a rejection
     * object.
     */
    private Deferred notConnected() {
        return raiseError(new IllegalStateException("No connection: the client is not started"));
    }

    //region GaldrClientInterface
    @Override public Deferred userGetBranding(int cids) { return notConnected(); }
    /**
     * Every Galdr method from here on ignores all its parameters. Null tokens, empty strings and
     * negative limits or offsets are not checked and give the same rejection as valid values.
     */
    @Override public Deferred anonymousAuthenticate(String cid) { return notConnected(); }
    @Override public Deferred userAuthenticate(String username, String password, String cid) { return notConnected(); }
    @Override public Deferred userCreate(String username, String password, String name, String phone, String email) { return notConnected(); }
    @Override public Deferred userSetUnavailable(String token, Integer reasonCode, String reason) { return notConnected(); }
    @Override public Deferred userCancelUnavailable(String token) { return notConnected(); }
    @Override public Deferred userGetEnterprises(String token) { return notConnected(); }
    /**
     * The paging values are ignored; no empty page is produced, and the call simply rejects.
     */
    @Override public Deferred userGetContacts(String token, String query, int limit, int offset) { return notConnected(); }
    @Override public Deferred userGetContact(String token, int userId) { return notConnected(); }
    @Override public Deferred userGetOnCallGroups(String token, String entid, int limit, int offset) { return notConnected(); }
    @Override public Deferred userSearchOnCallGroupFavorites(String token, String query, int limit, int offset) { return notConnected(); }
    @Override public Deferred userSearchFavorites(String token, String query, int limit, int offset) { return notConnected(); }
    @Override public Deferred userSearchAllContacts(String token, String query, int limit, int offset) { return notConnected(); }
    @Override public Deferred searchUser(String token, String query, int limit) { return notConnected(); }
    @Override public Deferred userGetInfo(String token) { return notConnected(); }
    /**
     * The avatar bytes are neither read nor kept; the array stays entirely with the caller.
     */
    @Override public Deferred userSetAvatar(String token, byte[] avatar) { return notConnected(); }
    @Override public Deferred userSetUsername(String token, String username) { return notConnected(); }
    @Override public Deferred userSetPassword(String token, String old, String fresh) { return notConnected(); }
    @Override public Deferred userSetOnCall(String token, boolean onCall) { return notConnected(); }
    @Override public Deferred userSetTitle(String token, String title) { return notConnected(); }
    @Override public Deferred userSetName(String token, String name) { return notConnected(); }
    @Override public Deferred userSetEmail(String token, String email) { return notConnected(); }
    @Override public Deferred userSetPhone(String token, String phone) { return notConnected(); }
    @Override public Deferred userSetLocation(String token, String location) { return notConnected(); }
    @Override public Deferred userSetStatus(String token, String status) { return notConnected(); }
    @Override public Deferred userRefreshToken(String primary, String secondary) { return notConnected(); }
    @Override public Deferred userGetPersonalRoomUrl(String token) { return notConnected(); }
    @Override public Deferred userGetPermissions(String token) { return notConnected(); }
    @Override public Deferred userResendConfirmation(String token) { return notConnected(); }
    /**
     * Takes no arguments and still rejects, so even requests that need no token get no answer
     * here.
     */
    @Override public Deferred userPasswordPolicy() { return notConnected(); }
    @Override public Deferred userResetPassword(String username) { return notConnected(); }
    @Override public Deferred recommendSyncAddressbook(String token, ArrayList<String> addresses) { return notConnected(); }
    /**
     * A ping is rejected like every other call, so a ping-based liveness check reports failure
     * while this instance is in use.
     */
    @Override public Deferred connPing() { return notConnected(); }
    @Override public Deferred connRegister(String token, String gssToken) { return notConnected(); }
    @Override public Deferred connUnregister(String token, String gssToken) { return notConnected(); }
    /**
     * The log file bytes are not read, so no part of the upload is sent.
     */
    @Override public Deferred diagnosticUploadLogFile(String token, String filename, String mime, byte[] data) { return notConnected(); }
    @Override public Deferred diagnosticAnalytics(String token, HashMap<String, Object> events) { return notConnected(); }
    @Override public Deferred deviceDeletePushId(String token, String pushId) { return notConnected(); }
    @Override public Deferred deviceSetPushId(String token, String pid, String vers) { return notConnected(); }
    @Override public Deferred deviceSetState(String token) { return notConnected(); }
    @Override public Deferred contactTag(String token, Serializable id, String category) { return notConnected(); }
    /**
     * Favorite and tag changes are not recorded anywhere for sending later; they are dropped.
     */
    @Override public Deferred contactFavorite(String token, Serializable id, boolean favorite) { return notConnected(); }
    @Override public Deferred groupFavorite(String token, Serializable id, boolean favorite) { return notConnected(); }
    @Override public Deferred contactUntag(String token, Serializable id, String category) { return notConnected(); }
    @Override public Deferred contactSendInvite(String token, int id) { return notConnected(); }
    @Override public Deferred contactRequestCreate(String token, String target, String message) { return notConnected(); }
    @Override public Deferred contactRequestGetIncoming(String token) { return notConnected(); }
    @Override public Deferred contactRequestGetOutgoing(String token) { return notConnected(); }
    @Override public Deferred contactDelete(String token, Serializable id) { return notConnected(); }
    @Override public Deferred contactRequestUpdate(String token, Serializable id, ContactRequestAction action) { return notConnected(); }
    /**
     * No GSS token or server address comes back, so nothing obtained here can be used to reach a
     * GSS.
     */
    @Override public Deferred sessionGetGssSessionAuth(String token) { return notConnected(); }
    @Override public Deferred sessionSendThirdPartyInvite(String token, String sessionId, String inviterName, String mail, String number, String message) { return notConnected(); }
    @Override public Deferred sessionGetById(String token, String sessionId) { return notConnected(); }
    @Override public Deferred sessionSendGroupInvite(String token, String sessionId, int offset, int limit) { return notConnected(); }
    @Override public Deferred sessionGetRecent(String token) { return notConnected(); }
    @Override public Deferred sessionGetRecentCalls(String token) { return notConnected(); }
    @Override public Deferred sessionLeave(String token) { return notConnected(); }
    /**
     * The users array is not read or copied; an empty or null array gives the same rejection.
     */
    @Override public Deferred sessionCreate(String token, String[] users) { return notConnected(); }
    @Override public Deferred sessionGetPersonalRoomFor(String token, String uid) { return notConnected(); }
    @Override public Deferred sessionGetHelp(String token, int limit, int offset) { return notConnected(); }
    @Override public Deferred sessionAddUser(String token, String user) { return notConnected(); }
    @Override public Deferred sessionSendVideoRequest(String token) { return notConnected(); }
    @Override public Deferred sessionAcceptVideoRequest(String token, String caseId) { return notConnected(); }
    @Override public Deferred sessionDeclineVideoRequest(String token, String caseId, int target, String reason) { return notConnected(); }
    /**
     * Takes no token, unlike most of its neighbours, and rejects in exactly the same way.
     */
    @Override public Deferred sessionVideoInviteWithContact(String uid, String twilio, String muc, int expire) { return notConnected(); }
    @Override public Deferred sessionCreateWithContact(String token, int contactId) { return notConnected(); }
    @Override public Deferred sessionCancelVideoRequest(String token, String caseId) { return notConnected(); }
    @Override public Deferred sessionGetWithUsers(String token, String[] uids) { return notConnected(); }
    @Override public Deferred sessionGeneratePin(String token) { return notConnected(); }
    @Override public Deferred sessionClearPin(String token) { return notConnected(); }
    /**
     * Rejects rather than returning a Disclaimer with no text, so a caller cannot mistake this
     * result for a user who simply has no disclaimer.
     */
    @Override public Deferred disclaimerGet(String token) { return notConnected(); }
    @Override public Deferred disclaimerAccept(String token, boolean accept) { return notConnected(); }
    @Override public Deferred disclaimerGetForMeetingRoom(String token, String room) { return notConnected(); }
    @Override public Deferred disclaimerAcceptForMeetingRoom(String token, String room, boolean accept) { return notConnected(); }
    @Override public Deferred enterpriseGetInfo(String token, String id) { return notConnected(); }
    @Override public Deferred enterpriseGetUsers(String token) { return notConnected(); }
    @Override public Deferred enterpriseSearchUsers(String token, String id, String query, int offset, int limit) { return notConnected(); }
    @Override public Deferred enterpriseGetContacts(String token, String id, int offset, int limit) { return notConnected(); }
    @Override public Deferred enterprisePasswordPolicy(String token) { return notConnected(); }
    @Override public Deferred enterpriseGetCallTags(String token) { return notConnected(); }
    @Override public Deferred linkCreate(String token, LinkType type, String id) { return notConnected(); }
    @Override public Deferred linkGetInfo(String token, String linkId) { return notConnected(); }
    @Override public Deferred linkSend(String token, String lid, String recipient, String messageBefore, String messageAfter, String by_line, String extra) { return notConnected(); }
    @Override public Deferred callGetSurvey(String token, String session) { return notConnected(); }
    @Override public Deferred callSetRating(String token, String session, int rating) { return notConnected(); }
    @Override public Deferred callGetComments(String token, String session) { return notConnected(); }
    @Override public Deferred callAddComment(String token, String session, String comment) { return notConnected(); }
    @Override public Deferred callAddTags(String token, String session, String[] tags) { return notConnected(); }
    @Override public Deferred callGetTags(String token, String session) { return notConnected(); }
    @Override public Deferred callSetTags(String token, String session, String[] tags) { return notConnected(); }
    /**
     * size and bytes are never compared with each other, because neither is read.
     */
    @Override public Deferred callAddAttachment(String token, String session, String mime, String description, String filename, int size, byte[] bytes) { return notConnected(); }

    //endregion

    //region GssClientInterface
    @Override public Deferred authenticate(String gssToken, String userToken, String deviceId) { return notConnected(); }
    /**
     * The GSS methods follow the same rule as the Galdr ones: parameters are ignored, including
     * the capabilities array and metadata map given to join, which are neither read nor changed.
     */
    @Override public Deferred join(String gssId, String token, Integer[] capabilities, String audioToken, Map<String, Object> metadata, String pinCode) { return notConnected(); }
    @Override public Deferred leave(String gssId) { return notConnected(); }
    @Override public Deferred info(String gssId) { return notConnected(); }
    /**
     * Neither the single command nor the list given to updateBatchState is applied; there is no
     * local state for them to change.
     */
    @Override public Deferred updateState(String gssId, GssStateCommand command) { return notConnected(); }
    @Override public Deferred updateBatchState(String gssId, List<GssStateCommand> commands) { return notConnected(); }
    @Override public Deferred getState(String gssId) { return notConnected(); }
    @Override public Deferred sendVideoStreamId(String gssId, String videoStreamId) { return notConnected(); }
    @Override public Deferred sendCommand(String gssId, String name, Object[] args) { return notConnected(); }
    @Override public Deferred castCommand(String gssId, String name, Object[] args) { return notConnected(); }
    @Override public Deferred requestDirectStream(String gssId, String connectionId) { return notConnected(); }
    @Override public Deferred joinDirectStream(String gssId, String streamId) { return notConnected(); }
    @Override public Deferred leaveDirectStream(String gssId, String streamId) { return notConnected(); }
    /**
     * The payload stream is neither read nor closed here, so the caller still owns it and must
     * close it. The timeout is ignored, and the rejection is immediate rather than coming after
     * any wait.
     */
    @Override public Deferred sendDirectStream(String streamId, String messageType, Object[] params, InputStream payload, Integer timeout) { return notConnected(); }
    /**
     * As with sendDirectStream, the resource stream is left open and unread, and the caller stays
     * responsible for closing it.
     */
    @Override public Deferred uploadResource(String gssId, String resourceName, String resourceType, InputStream resource) { return notConnected(); }
    @Override public Deferred getResources(String gssId) { return notConnected(); }
    @Override public Deferred getResource(String gssId, String resourceName) { return notConnected(); }
    /**
     * Rejects as well, so a caller cannot learn through this whether a call is pending.
     */
    @Override public Deferred checkPendingCall(String gssId) { return notConnected(); }
    @Override public Deferred receptionJoin(String gssId, String token, String name) { return notConnected(); }
    @Override public Deferred receptionAccept(String gssId, String token) { return notConnected(); }
    @Override public Deferred receptionReject(String gssId, String token) { return notConnected(); }
    @Override public Deferred receptionList(String gssId) { return notConnected(); }
    @Override public Deferred documentEnter(String gssId, Integer documentId) { return notConnected(); }
    /**
     * The page data stream is likewise left unread and unclosed.
     */
    @Override public Deferred documentUploadPage(String gssId, String token, Integer page, InputStream data) { return notConnected(); }
    @Override public Deferred documentSetMarkupMode(String gssId, String token, Integer page) { return notConnected(); }
    @Override public Deferred documentSetNavigationMode(String gssId, String token) { return notConnected(); }
    @Override public Deferred documentPageReady(String gssId, String token, Integer page) { return notConnected(); }
    @Override public Deferred documentExit(String gssId, String token) { return notConnected(); }
    @Override public Deferred telestrationUndo(String gssId) { return notConnected(); }
    @Override public Deferred telestrationClearAll(String gssId) { return notConnected(); }
    @Override public Deferred getRecordingSettings(String gssId) { return notConnected(); }
    @Override public Deferred setRecordingSettings(String gssId, Boolean enabled) { return notConnected(); }
    @Override public Deferred getSessionHostId(String gssId) { return notConnected(); }
    @Override public Deferred getSessionOrganizerId(String gssId) { return notConnected(); }

    //endregion
}
