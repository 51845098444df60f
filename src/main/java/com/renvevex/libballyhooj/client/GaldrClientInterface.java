/*
 * Declares the operations a client exposes. Every method except setDelegate and stop returns a
 * Deferred, so each result is obtained through that object rather than returned directly. Most
 * request methods take a session token as the first argument, and the rest of their parameters map
 * to the request's fields. The methods that take no token are those for branding, anonymous and
 * username/password login, account creation, password policy and reset, token refresh, ping, the
 * video invite by contact, raiseError and runBlock.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public interface GaldrClientInterface {

    /**
     * The only setter here; together with stop, it is one of the two methods that return nothing.
     */
    void setDelegate(GaldrClientDelegate delegate);

    void stop();

    /**
     * Takes an int named cids, while anonymousAuthenticate and userAuthenticate take a String cid.
     */
    Deferred userGetBranding(int cids);

    Deferred anonymousAuthenticate(String cid);

    // User APIs
    Deferred userAuthenticate(String username, String password, String cid);

    Deferred userCreate(String username, String password, String name, String phone, String email);

    /**
     * reasonCode is a boxed Integer, so unlike the int parameters elsewhere it can be null.
     */
    Deferred userSetUnavailable(String token, Integer reasonCode, String reason);

    Deferred userCancelUnavailable(String token);

    Deferred userGetEnterprises(String token);

    /**
     * Paging arguments come as limit then offset here; the enterprise contact and search calls and
     * sessionSendGroupInvite take offset then limit, so check each signature.
     */
    Deferred userGetContacts(String token, String query, int limit, int offset);
    /**
     * Identifies the contact by int, unlike the tag, favorite and delete calls, which take a
     * Serializable id.
     */
    Deferred userGetContact(String token, int userId);

    Deferred userGetOnCallGroups(String token, String entid, int limit, int offset);

    Deferred userSearchOnCallGroupFavorites(String token, String query, int limit, int offset);

    Deferred userSearchFavorites(String token, String query, int limit, int offset);

    Deferred userSearchAllContacts(String token, String query, int limit, int offset);

    Deferred searchUser(String token, String query, int limit);

    Deferred userGetInfo(String token);

    Deferred userSetAvatar(String token, byte[] avatar);

    Deferred userSetUsername(String token, String username);

    Deferred userSetPassword(String token, String old, String fresh);

    Deferred userSetOnCall(String token, boolean onCall);

    Deferred userSetTitle(String token, String title);

    Deferred userSetName(String token, String name);

    Deferred userSetEmail(String token, String email);

    Deferred userSetPhone(String token, String phone);

    Deferred userSetLocation(String token, String location);

    Deferred userSetStatus(String token, String status);

    /**
     * Takes a primary and a secondary token instead of a single session token first.
     */
    Deferred userRefreshToken(String primary, String secondary);

    Deferred userGetPersonalRoomUrl(String token);

    Deferred userGetPermissions(String token);

    Deferred userResendConfirmation(String token);

    Deferred userPasswordPolicy();

    Deferred userResetPassword(String username);


    Deferred recommendSyncAddressbook(String token, ArrayList<String> addresses);

    Deferred connPing();

    Deferred connRegister(String token, String gssToken);

    Deferred connUnregister(String token, String gssToken);

    Deferred diagnosticUploadLogFile(String token, String filename, String mime, byte[] data);

    Deferred diagnosticAnalytics(String token, HashMap<String, Object> events);

    Deferred deviceDeletePushId(String token, String pushId);

    Deferred deviceSetPushId(String token, String pid, String vers);

    Deferred deviceSetState(String token);

    /**
     * The id is any Serializable, so both Integer and String values compile here;
     * contactSendInvite takes an int instead.
     */
    Deferred contactTag(String token, Serializable id, String category);

    Deferred contactFavorite(String token, Serializable id, boolean favorite);

    Deferred groupFavorite(String token, Serializable id, boolean favorite);

    Deferred contactUntag(String token, Serializable id, String category);

    Deferred contactSendInvite(String token, int id);

    Deferred contactRequestCreate(String token, String target, String message);

    Deferred contactRequestGetIncoming(String token);

    Deferred contactRequestGetOutgoing(String token);

    Deferred contactDelete(String token, Serializable id);

    Deferred contactRequestUpdate(String token, Serializable id, ContactRequestAction action);

    Deferred sessionGetGssSessionAuth(String token);

    Deferred sessionSendThirdPartyInvite(String token, String sessionId, String inviterName, String mail, String number, String message);

    Deferred sessionGetById(String token, String sessionId);

    /**
     * Takes offset before limit, the reverse of the user contact searches.
     */
    Deferred sessionSendGroupInvite(String token, String sessionId, int offset, int limit);

    Deferred sessionGetRecent(String token);

    Deferred sessionGetRecentCalls(String token);

    Deferred sessionLeave(String token);

    /**
     * Users are given as an array, like the uids array of sessionGetWithUsers.
     */
    Deferred sessionCreate(String token, String[] users);

    Deferred sessionGetPersonalRoomFor(String token, String uid);

    Deferred sessionGetHelp(String token, int limit, int offset);

    Deferred sessionAddUser(String token, String user);



    Deferred sessionSendVideoRequest(String token);

    Deferred sessionAcceptVideoRequest(String token, String caseId);

    Deferred sessionDeclineVideoRequest(String token, String caseId, int target, String reason);

    /**
     * The first argument is a uid, not a session token, and expire is an int.
     */
    Deferred sessionVideoInviteWithContact(String uid, String twilio, String muc, int expire);

    Deferred sessionCreateWithContact(String token, int contactId);

    Deferred sessionCancelVideoRequest(String token, String caseId);

    Deferred sessionGetWithUsers(String token, String[] uids);

    Deferred sessionGeneratePin(String token);

    Deferred sessionClearPin(String token);

    /**
     * Takes no token or request fields, only the exception, yet still returns a Deferred, so its
     * result is consumed like any other call's.
     */
    Deferred raiseError(Exception ex);

    /**
     * Same shape as raiseError: the only input is a BasicBlock, and the result comes back as a
     * Deferred.
     */
    Deferred runBlock(BasicBlock bb);

    Deferred disclaimerGet(String token);

    Deferred disclaimerAccept(String token, boolean accept);

    Deferred disclaimerGetForMeetingRoom(String token, String room);

    Deferred disclaimerAcceptForMeetingRoom(String token, String room, boolean accept);

    Deferred enterpriseGetInfo(String token, String id);

    Deferred enterpriseGetUsers(String token);

    /**
     * Offset precedes limit here, as in enterpriseGetContacts.
     */
    Deferred enterpriseSearchUsers(String token, String id, String query, int offset, int limit);

    Deferred enterpriseGetContacts(String token, String id, int offset, int limit);

    Deferred enterprisePasswordPolicy(String token);

    Deferred enterpriseGetCallTags(String token);

    // Link APIs
    Deferred linkCreate(String token, LinkType type, String id);

    Deferred linkGetInfo(String token, String linkId);

    /**
     * The seven strings after the token are positional, so swapping messageBefore and
     * messageAfter, or lid and recipient, still compiles.
     */
    Deferred linkSend(String token, String lid, String recipient, String messageBefore,
                      String messageAfter, String by_line, String extra);


    Deferred callGetSurvey(String token, String session);

    Deferred callSetRating(String token, String session, int rating);

    Deferred callGetComments(String token, String session);

    Deferred callAddComment(String token, String session, String comment);

    /**
     * callAddTags and callSetTags take the same arguments, an array of tag strings, and differ
     * only in name.
     */
    Deferred callAddTags(String token, String session, String[] tags);

    Deferred callGetTags(String token, String session);

    Deferred callSetTags(String token, String session, String[] tags);

    /**
     * The size is its own int argument next to the byte array, not derived from the array in this
     * signature.
     */
    Deferred callAddAttachment(String token, String session, String mime, String description, String filename, int size, byte[] bytes);
}
