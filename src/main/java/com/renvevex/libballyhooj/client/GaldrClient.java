/*
 * Wraps a remote API: each public method builds a Request from a remote method name and a
 * positional argument array, sends it with the inherited doRemoteMethod, and returns that Deferred
 * after appending a callback and errback pair. The callback turns the raw Response into what
 * callers receive: a model from Deserializer, an array of models, the raw payload, or just true. A
 * second group of private remote* handlers takes server-pushed payloads, deserializes them where
 * needed, and hands them to the GaldrClientDelegate, returning its boolean answer. The connection
 * callbacks forward to the same delegate, so it must be set with setDelegate before any traffic
 * starts.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.deferred.RemoteCommand;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * The same Deferred that doRemoteMethod creates is returned, with the mapping block already
 * appended, so any callback a caller adds afterwards receives the mapped value (an Account, an
 * array, true and so on), not the Response.
 */
public class GaldrClient
        extends Client
        implements RclMiddleMan.RequestCallback, GaldrClientInterface {
    /**
     * Ignores the reply and yields true, so calls that only need to succeed resolve to true
     * whatever the server sent back; it is stateless, so one shared instance serves every method.
     */
    private static final Callback<Response<?>> DEFAULT_RESPONSE = m -> true;

    /**
     * Passes the configuration straight to Client; apart from the delegate this class keeps no
     * state of its own.
     */
    public GaldrClient(ConnectionConfiguration config) {
        super(config);
    }

    /**
     * Stores into a field declared in Client; nothing in this class reads it afterwards.
     */
    public void setFnCommand(FnCommand f) {
        mFnCommand = f;
    }

    /**
     * Like setFnCommand, this only stores the value in a field declared in Client.
     */
    public void setRemoteCommand(RemoteCommand r) {
        mRemoteCommand = r;
    }

    /**
     * Stays null until setDelegate is called. Every remote* handler and every connection callback
     * below dereferences it without a check, so a null delegate there throws NullPointerException.
     */
    private GaldrClientDelegate mGaldrClientDelegate = null;

    /**
     * Replaces any earlier delegate; passing null puts the client back into the unset state
     * described on the field.
     */
    @Override
    public void setDelegate(GaldrClientDelegate c) {
        mGaldrClientDelegate = c;
    }

    //region user methods
    @Override
    public Deferred userCreate(String client_id, String username,
                               String password, String email, String phone) {
        // The five arguments are positional, so their order must match what the server expects for
        // user_create. This uses the two-argument doRemoteMethod with 100, as several search,
        // upload and token calls here do.
        Deferred d_request = doRemoteMethod(new Request("user_create",
                new Object[]{client_id, username, password, email, phone}), 100);

        // The server's reply is dropped and the Deferred resolves to true. Failures go to an
        // errback from getDefaultErrback, labeled with the given message.
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error creating new user"));
        return d_request;
    }

    /**
     * Sends only the client id. Response::getResponse unwraps the payload without deserializing
     * it, so callers get whatever raw structure the server returned.
     */
    @Override
    public Deferred anonymousAuthenticate(String client_id) {
        Deferred d_request = doRemoteMethod(new Request(
                "anonymous_authenticate", new Object[]{client_id}));
        // Instead of getDefaultErrback this logs the error and rethrows it, casting it to
        // Exception so it can be thrown from the lambda; the failure stays a failure rather than
        // becoming a value.
        d_request.addBlocks((Callback<Response<?>>) Response::getResponse, (e) -> {
            Timber.e(e, "Error authenticating anonymously");
            throw (Exception) e;
        });
        return d_request;
    }

    @Override
    public Deferred userAuthenticate(String client_id, String username, String password) {
        // The payload is handed back raw, as in anonymousAuthenticate; no Deserializer step is
        // applied.
        Deferred d_request = doRemoteMethod(new Request(
                "user_authenticate", new Object[]{client_id, username, password}));
        d_request.addBlocks((Callback<Response<?>>) Response::getResponse,
                getDefaultErrback("Error authenticating"));
        return d_request;
    }

    @Override
    public Deferred userCancelUnavailable(String token) {
        // The token is the only argument, and the raw payload is returned unchanged.
        Deferred d_request = doRemoteMethod(new Request(
                "user_cancel_unavailable", new Object[]{token}));
        d_request.addBlocks((Callback<Response<?>>) Response::getResponse,
                getDefaultErrback("Error cancelling unavailable"));
        return d_request;
    }

    @Override
    public Deferred userRefreshToken(String auth_token, String old_token) {
        // Argument order is auth token first, then the token being replaced; swapping them sends
        // the wrong token in each slot.
        Deferred d_request = doRemoteMethod(new Request(
                "user_refresh_token", new Object[]{auth_token, old_token}), 100);
        d_request.addBlocks((Callback<Response<?>>) Response::getResponse,
                getDefaultErrback("Error refreshing token"));
        return d_request;
    }

    @Override
    public Deferred userPasswordPolicy() {
        // An empty Object[0], not null, is used when there are no arguments. The reply goes
        // through the same deserializePasswordPolicy call as enterprisePasswordPolicy, so both
        // policies come back in the same form.
        Deferred d_request = doRemoteMethod(new Request("user_password_policy", new Object[0]));

        d_request.addBlocks((Response<?> m) -> Deserializer.deserializePasswordPolicy(m.getResponse()),
                getDefaultErrback("Error getting personal user password policy"));
        return d_request;
    }

    @Override
    public Deferred userGetPersonalRoomUrl(String token) {
        // The payload is returned raw, without deserialization.
        Deferred d_request = doRemoteMethod(new Request(
                "user_get_personal_room_url", new Object[]{token}));

        d_request.addBlocks((Callback<Response<?>>) Response::getResponse, getDefaultErrback("Error getting user personal room url"));
        return d_request;
    }

    @Override
    public Deferred userGetInfo(final String auth_token) {
        // The reply map becomes an Account through deserializeAccount, the same call
        // remoteUserChanged uses for pushed changes, so fetched and pushed user data give the same
        // model type.
        Deferred d_request = doRemoteMethod(
                new Request("user_get_info", new Object[]{auth_token}));

        d_request.addBlocks((Response<Map<String, Object>> m) ->
                Deserializer.deserializeAccount(m.getResponse()), getDefaultErrback("Error getting user info"));
        return d_request;
    }

    @Override
    public Deferred userSetAvatar(String auth_token, byte[] avatarBytes) {
        // The avatar bytes travel as a separate InputStream array, not inside the arguments, which
        // hold only the token. A null avatarBytes throws NullPointerException from the
        // ByteArrayInputStream constructor before any request is built.
        InputStream request_stream = new ByteArrayInputStream(avatarBytes);
        Request userSetAvatarRequest = new Request("user_set_avatar", new Object[]{auth_token},
                new InputStream[]{request_stream});

        // The server's reply is turned into an avatar value by deserializeAvatar rather than
        // discarded.
        Deferred d_request = doRemoteMethod(userSetAvatarRequest, 100);
        d_request.addBlocks((Response<?> m) ->
                Deserializer.deserializeAvatar(m.getResponse()), getDefaultErrback("Error setting avatar"));
        return d_request;
    }

    @Override
    public Deferred userSetEmail(String auth_token, String email) {
        // Like the other user_set_* calls that follow, this resolves to true through
        // DEFAULT_RESPONSE, and the server's own reply value is discarded.
        Deferred d_request = doRemoteMethod(new Request("user_set_email", new Object[]{auth_token, email}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting email"));
        return d_request;
    }

    @Override
    public Deferred userSetLocation(String token, String location) {
        Deferred d_request = doRemoteMethod(new Request("user_set_location", new Object[]{token, location}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting location"));
        return d_request;
    }

    @Override
    public Deferred userSetName(String auth_token, String name) {
        Deferred d_request = doRemoteMethod(new Request("user_set_name", new Object[]{auth_token, name}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting name"));
        return d_request;
    }

    @Override
    public Deferred userSetOnCall(String token, boolean on_call) {
        // The boolean is autoboxed into the Object array, so the server receives a Boolean in the
        // second slot.
        Deferred d_request = doRemoteMethod(new Request("user_set_on_call", new Object[]{token, on_call}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting on-call"));
        return d_request;
    }

    @Override
    public Deferred userSetPassword(String token, String oldPassword, String newPassword) {
        // Argument order is token, old password, new password; the old password is sent alongside
        // the new one in the same request.
        Deferred d_request = doRemoteMethod(
                new Request("user_set_password", new Object[]{token, oldPassword, newPassword}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting password"));
        return d_request;
    }

    @Override
    public Deferred userSetPhone(String token, String phone) {
        Deferred d_request = doRemoteMethod(new Request("user_set_phone", new Object[]{token, phone}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting phone number"));
        return d_request;
    }

    @Override
    public Deferred userSetTitle(String token, String title) {
        Deferred d_request = doRemoteMethod(new Request("user_set_title", new Object[]{token, title}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting title"));
        return d_request;
    }

    @Override
    public Deferred userSetUnavailable(String token, Integer duration_multiplier, String reason) {
        // duration_multiplier is a boxed Integer, so a null passes into the arguments unchecked,
        // as does reason.
        Deferred d_request = doRemoteMethod(
                new Request("user_set_unavailable", new Object[]{token, duration_multiplier, reason}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting unavailable"));
        return d_request;
    }

    @Override
    public Deferred userSetUsername(String token, String username) {
        Deferred d_request = doRemoteMethod(new Request("user_set_username", new Object[]{token, username}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting username"));
        return d_request;
    }

    @Override
    public Deferred userSetStatus(String token, String status) {
        Deferred d_request = doRemoteMethod(new Request("user_set_status", new Object[]{token, status}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting status"));
        return d_request;
    }

    @Override
    public Deferred userResetPassword(String email) {
        // Only the email is sent; unlike the other user_* calls this takes no token.
        Deferred d_request = doRemoteMethod(new Request("user_reset_password", new Object[]{email}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error resetting password"));
        return d_request;
    }

    @Override
    public Deferred userResendConfirmation(String token) {
        Deferred d_request = doRemoteMethod(new Request("user_resend_confirmation", new Object[]{token}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error resending confirmation"));
        return d_request;
    }

    @Override
    public Deferred userGetEnterprises(String token) {
        // Resolves in one of two shapes: the Deferred returned by enterpriseGetInfo when the list
        // is non-empty, or false when it is empty, so callers must handle both.
        Deferred d_request = doRemoteMethod(new Request("user_get_enterprises", new Object[]{token}), 100);
        d_request.addBlocks((Response<Object[]> m) -> {
            /*
            * Only the first enterprise in the list is used.
            * */
            Object[] enterprises = m.getResponse();
            // Example: a reply of three enterprise maps uses only element 0; the other two are
            // ignored. An empty array skips the second request entirely.
            if (enterprises.length > 0) {
                Map<String, Object> enterprise = (Map<String, Object>) enterprises[0];
                // The enterprise's "token" entry becomes the second argument of enterpriseGetInfo,
                // while the user token stays the first; the cast throws ClassCastException if that
                // entry is not a String.
                Deferred d = enterpriseGetInfo(token, (String) enterprise.get("token"));
                // An identity callback: the Enterprise produced by enterpriseGetInfo's own block
                // passes through unchanged.
                d.addCallback(new Callback<Enterprise>() {
                    @Override
                    public Object cb(Enterprise m) throws Exception {
                        return m;
                    }
                });
                // The callback returns the inner Deferred d itself as its value.
                return d;
            } else {
                return false;
            }
        }, getDefaultErrback("Error getting enterprises"));
        return d_request;
    }

    @Override
    public Deferred userGetOnCallGroups(String token, String query, int offset, int limit) {
        // The remote method name is user_search_on_call_groups. The true flag passed to
        // deserializePaginatedResult matches the other group searches; contact searches pass
        // false.
        Deferred d_request = doRemoteMethod(new Request("user_search_on_call_groups",
                new Object[]{token, query, offset, limit}), 100);

        d_request.addBlocks((Response<Map<String, Object>> m) ->
                Deserializer.deserializePaginatedResult(m.getResponse(), true),
                getDefaultErrback("Error getting on-call groups"));
        return d_request;
    }

    @Override
    public Deferred userGetBranding(int id) {
        // Passes 10 as the second doRemoteMethod argument. The payload is cast to HashMap
        // specifically, so a reply held in another Map type would throw ClassCastException.
        Deferred d_request = doRemoteMethod(
                new Request("user_get_branding", new Object[]{id}), 10);

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got branding");

            return Deserializer.deserializeBranding(
                    (HashMap<String, Object>) m.getResponse());
        }, getDefaultErrback("Error getting branding"));
        return d_request;
    }

    @Override
    public Deferred userGetContact(String auth_token, int id) {
        // Same shape as userGetBranding: a HashMap cast, then deserializeBriefContact on the
        // single contact map.
        Deferred d_request = doRemoteMethod(
                new Request("user_get_contact", new Object[]{auth_token, id}), 10);

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got contact");

            return Deserializer.deserializeBriefContact(
                    (HashMap<String, Object>) m.getResponse());
        }, getDefaultErrback("Error getting contact"));
        return d_request;
    }

    @Override
    public Deferred userGetContacts(String auth_token, String query, int offset, int limit) {
        // The remote method is user_search_contacts; offset and limit are passed unchanged, and
        // the paginated result is built with the false flag used for contacts.
        Deferred d_request = doRemoteMethod(new Request("user_search_contacts",
                new Object[]{auth_token, query, offset, limit}), 100);

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got all contacts");
            return Deserializer.deserializePaginatedResult(
                    (Map<String, Object>) m.getResponse(), false);
        }, getDefaultErrback("Error getting contacts"));
        return d_request;
    }

    @Override
    public Deferred userSearchAllContacts(String auth_token, String query, int offset, int limit) {
        // A null query is replaced by an empty string here, so this request never carries a null
        // query; the other search methods pass query through unchanged.
        if (query == null) query = "";
        Deferred d_request = doRemoteMethod(new Request("user_search_all_contacts",
                new Object[]{auth_token, query, offset, limit}), 100);

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got all contacts");
            return Deserializer.deserializePaginatedResult(
                    (Map<String, Object>) m.getResponse(), false);
        }, getDefaultErrback("Error getting contacts"));
        return d_request;
    }

    @Override
    public Deferred userSearchFavorites(String auth_token, String query, int offset, int limit) {
        // Same paging arguments and deserialization as userGetContacts, against
        // user_search_favorites.
        Deferred d_request = doRemoteMethod(new Request("user_search_favorites",
                new Object[]{auth_token, query, offset, limit}), 100);

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got all favorite contacts");
            return Deserializer.deserializePaginatedResult(
                    (Map<String, Object>) m.getResponse(), false);
        }, getDefaultErrback("Error getting favorite contacts"));
        return d_request;
    }

    @Override
    public Deferred userSearchOnCallGroupFavorites(String auth_token, String query, int offset, int limit) {
        // Group search, so deserializePaginatedResult gets true, matching userGetOnCallGroups.
        Deferred d_request = doRemoteMethod(new Request("user_search_on_call_group_favorites",
                new Object[]{auth_token, query, offset, limit}), 100);

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got all favorite on call groups");

            return Deserializer.deserializePaginatedResult(
                    (Map<String, Object>) m.getResponse(), true);
        }, getDefaultErrback("Error getting favorite on call groups"));
        return d_request;
    }

    @Override
    public Deferred userGetPermissions(String token) {

        // The permissions payload is returned raw for the caller to interpret.
        Deferred d_request = doRemoteMethod(new Request("user_get_permissions",
                new Object[]{token}), 100);

        d_request.addBlocks((Callback<Response<?>>) Response::getResponse, getDefaultErrback("Error getting permissions"));
        return d_request;
    }
    //endregion

    //region contact request methods
    @Override
    public Deferred contactRequestCreate(String token, String recipient_id, String message) {
        // The reply is ignored: after logging the recipient id the callback returns true, the same
        // value DEFAULT_RESPONSE would produce.
        Deferred d_request = doRemoteMethod(new Request("contact_request_create",
                new Object[]{token, recipient_id, message}), 100);

        d_request.addBlocks(m -> {
            Timber.v("Contact request sent to %s", recipient_id);
            return true;
        }, getDefaultErrback("Error creating contact request"));
        return d_request;
    }

    @Override
    public Deferred contactRequestGetIncoming(String token) {
        // contactRequestGet returns a Deferred whose pass-through callback already ran, so this
        // block still receives the Response. Each element map becomes one ContactRequest at the
        // same index; an empty reply gives an empty array, and a non-Map element throws
        // ClassCastException.
        Deferred d_contact_request = contactRequestGet(token, "incoming");
        d_contact_request.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            ContactRequest[] contact_requests = new ContactRequest[response.length];
            for (int i = 0; i < response.length; i++) {
                contact_requests[i] = Deserializer.deserializeContactRequest(
                        (Map<String, Object>) response[i]);
            }

            return contact_requests;
        }, getDefaultErrback("Error getting incoming contact requests"));

        return d_contact_request;
    }

    @Override
    public Deferred contactRequestGetOutgoing(String token) {
        // Identical conversion to the incoming variant; only the direction string passed to
        // contactRequestGet differs.
        Deferred d_contact_request = contactRequestGet(token, "outgoing");
        d_contact_request.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            ContactRequest[] contact_requests = new ContactRequest[response.length];
            for (int i = 0; i < response.length; i++) {
                contact_requests[i] = Deserializer.deserializeContactRequest(
                        (Map<String, Object>) response[i]);
            }

            return contact_requests;
        }, getDefaultErrback("Error getting outgoin contact requests"));

        return d_contact_request;
    }

    /**
     * The identity callback passes the Response on unchanged, so the blocks that
     * contactRequestGetIncoming and contactRequestGetOutgoing add afterwards still see the raw
     * Response. This helper adds no errback of its own; those callers supply it.
     */
    private Deferred contactRequestGet(String token, String direction) {
        Deferred d_request = doRemoteMethod(new Request(
                "contact_request_get", new Object[]{token, direction}));
        d_request.addCallback((v) -> v);
        return d_request;
    }

    @Override
    public Deferred contactRequestUpdate(String token, Serializable request_id, ContactRequestAction action) {
        // Maps each enum constant to the lowercase word the server expects. A null action throws
        // NullPointerException at the switch, before any request is sent.
        String request_action = "";
        switch (action) {
            case ACCEPT:
                request_action = "accept";
                break;
            case REJECT:
                request_action = "reject";
                break;
            case CANCEL:
                request_action = "cancel";
                break;
        }

        // request_id is a Serializable placed into the arguments as given, so its type is whatever
        // the caller chose.
        Deferred d_request = doRemoteMethod(new Request("contact_request_update",
                new Object[]{token, request_id, request_action}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error updating contact request"));
        return d_request;
    }
    //endregion

    @Override
    public Deferred contactSendInvite(String auth_token, int contact_id) {
        // The cast to Callback<Response<Boolean>> only fixes the compile-time type; the payload is
        // returned unchanged, not converted.
        Deferred d_request = doRemoteMethod(new Request("contact_send_invite",
                        new Object[]{auth_token, contact_id})
        );

        d_request.addBlocks((Callback<Response<Boolean>>) Response::getResponse,
                getDefaultErrback("error sending invite to contact"));

        return d_request;
    }

    //region disclaimer methods
    @Override
    public Deferred disclaimerAccept(String token, boolean accept) {
        // The boolean accept flag is sent as given, and the callback ignores the reply and
        // resolves to true either way.
        Deferred deferred = doRemoteMethod(new Request("disclaimer_accept",
                new Object[]{token, accept}));

        deferred.addBlocks((Callback<Response<Boolean>>) (m -> true),
                getDefaultErrback("error accepting disclaimer."));

        return deferred;
    }

    @Override
    public Deferred disclaimerAcceptForMeetingRoom(String token, String MeetingRoomToken, boolean accept) {
        // Same as disclaimerAccept, with the meeting room token inserted between the user token
        // and the flag.
        Deferred deferred = doRemoteMethod(new Request("disclaimer_accept_for_meeting_room",
                new Object[]{token, MeetingRoomToken, accept}));

        deferred.addBlocks((Callback<Response<Boolean>>) (m -> true),
                getDefaultErrback("error accepting disclaimer for meeting room."));

        return deferred;
    }

    @Override
    public Deferred disclaimerGet(String token) {
        // The reply map becomes a disclaimer model through deserializeDisclaimer, the same call
        // the meeting-room variant uses.
        Deferred deferred = doRemoteMethod(new Request("disclaimer_get",
                new Object[]{token}));

        deferred.addBlocks((Callback<Response<Map<String, Object>>>) (
                m -> Deserializer.deserializeDisclaimer(m.getResponse()))
                , getDefaultErrback("error getting disclaimer"));

        return deferred;
    }

    @Override
    public Deferred disclaimerGetForMeetingRoom(String token, String MeetingRoomToken) {
        // Same deserialization as disclaimerGet; only the remote method and the extra meeting room
        // token differ.
        Deferred deferred = doRemoteMethod(new Request("disclaimer_get_for_meeting_room",
                new Object[]{token, MeetingRoomToken}));

        deferred.addBlocks((Callback<Response<Map<String, Object>>>) (
                m -> Deserializer.deserializeDisclaimer(m.getResponse())), getDefaultErrback("error disclaimer "));

        return deferred;
    }
    //endregion

    @Override
    public Deferred searchUser(String auth_token, String query, int page_size) {
        // page_size is the only paging value, with no offset. Each reply element is deserialized
        // as a user and appended in reply order to an ArrayList<Object>. As in
        // anonymousAuthenticate, the errback logs and rethrows instead of using getDefaultErrback.
        Deferred deferred = doRemoteMethod(new Request("search_user",
                new Object[]{auth_token, query, page_size}));

        deferred.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            ArrayList<Object> users = new ArrayList<>();
            for (Object obj : response) {
                users.add(Deserializer.deserializeUser((Map<String, Object>) obj));
            }
            return users;
        }, (e) -> {
            Timber.e(e, "Error searching for users");
            throw (Exception) e;
        });

        return deferred;
    }

    @Override
    public Deferred recommendSyncAddressbook(String auth_token, ArrayList<String> emails) {
        // Builds a lookup from MD5 hash to original address. Lowercasing with Locale.ROOT keeps
        // the hash independent of the device locale; under a Turkish default locale, "I" would
        // otherwise lowercase to a dotless i and hash differently. Two addresses that differ only
        // in case share a key, and the later one in the list wins.
        final HashMap<String, String> email_md5_pairs = new HashMap<>();

        for (String email : emails) {
            email_md5_pairs.put(Utils.convertToMD5(email.toLowerCase(Locale.ROOT)), email);
        }

        // The original email list is what the server receives; the hash map built above is used
        // only to read the reply.
        Deferred deferred = doRemoteMethod(new Request("recommend_sync_addressbook",
                new Object[]{auth_token, emails}));

        deferred.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            ArrayList<String> recommended_emails = new ArrayList<>();
            for (Object o : response) {
                if (email_md5_pairs.get(String.valueOf(o)) != null) {
                    recommended_emails.add(email_md5_pairs.get(o));
                }
            }
            return recommended_emails;
        }, getDefaultErrback("Error getting recommended contacts"));
        return deferred;
    }

    @Override
    public Deferred contactDelete(String auth_token, Serializable contact_id) {
        // contact_id is Serializable, so an int or a String id both pass into the arguments as
        // given.
        Deferred d_request = doRemoteMethod(new Request("contact_delete",
                new Object[]{auth_token, contact_id}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error deleting contact"));
        return d_request;
    }

    @Override
    public Deferred contactFavorite(String auth_token, Serializable contact_id, boolean is_favorite) {
        // The flag chooses between two remote methods instead of being sent as an argument; the
        // argument list is identical either way.
        String command;
        if (is_favorite)
            command = "contact_favorite";
        else
            command = "contact_unfavorite";
        Deferred d_request = doRemoteMethod(new Request(command,
                new Object[]{auth_token, contact_id}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error toggling contact favorite"));
        return d_request;
    }

    @Override
    public Deferred contactTag(String auth_token, Serializable contact_id, String tag) {
        // Paired with contactUntag, which sends the same three arguments to contact_untag.
        Deferred d_request = doRemoteMethod(new Request("contact_tag",
                new Object[]{auth_token, contact_id, tag}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error tagging contact"));
        return d_request;
    }

    @Override
    public Deferred contactUntag(String auth_token, Serializable contact_id, String tag) {
        Deferred d_request = doRemoteMethod(new Request("contact_untag",
                new Object[]{auth_token, contact_id, tag}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error removing tag"));
        return d_request;
    }

    @Override
    public Deferred groupFavorite(String auth_token, Serializable group_id, boolean is_favorite) {
        // Same pattern as contactFavorite: the flag picks group_favorite or group_unfavorite and
        // is not sent itself.
        String command;
        if (is_favorite)
            command = "group_favorite";
        else
            command = "group_unfavorite";
        Deferred d_request = doRemoteMethod(new Request(command,
                new Object[]{auth_token, group_id}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error toggling group favorite"));
        return d_request;
    }

    //region enterprise methods
    @Override
    public Deferred enterpriseGetInfo(String auth_token, String token) {
        // The reply becomes an Enterprise through deserializeEnterprise; userGetEnterprises chains
        // to this method for the first enterprise it finds.
        Deferred d_request = doRemoteMethod(new Request("enterprise_get_info",
                new Object[]{token}));

        d_request.addBlocks((Response<?> m) ->
                Deserializer.deserializeEnterprise(m.getResponse()), getDefaultErrback("Error getting enterprise info"));
        return d_request;
    }

    @Override
    public Deferred enterprisePasswordPolicy(String auth_token) {
        // Uses the same deserializePasswordPolicy call as userPasswordPolicy, so the two policy
        // results have the same form.
        Deferred d_request = doRemoteMethod(new Request("enterprise_password_policy",
                new Object[]{auth_token}));

        d_request.addBlocks((Response<?> m) -> Deserializer.deserializePasswordPolicy(m.getResponse()),
                getDefaultErrback("Error getting enterprise password policy"));
        return d_request;
    }

    @Override
    public Deferred enterpriseSearchUsers(String auth_token, String enterprise_token, String query, int offset, int limit) {
        // Both the user's token and the enterprise token are sent, followed by the query and
        // paging values; contact-style pagination uses the false flag.
        Deferred d_request = doRemoteMethod(new Request("enterprise_search_users",
                new Object[]{auth_token, enterprise_token, query, offset, limit}), 100);

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got enterprise users");

            return Deserializer.deserializePaginatedResult(
                    (Map<String, Object>) m.getResponse(), false);
        }, getDefaultErrback("Error getting enterprise users"));
        return d_request;
    }

    @Override
    public Deferred enterpriseGetContacts(String auth_token, String query, int offset, int limit) {
        // The remote method used here is user_search_team, not an enterprise_* name; its reply is
        // paged like the contact searches.
        Deferred d_request = doRemoteMethod(new Request("user_search_team",
                new Object[]{auth_token, query, offset, limit}), 100);

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got all enterprise contacts");

            return Deserializer.deserializePaginatedResult(
                    (Map<String, Object>) m.getResponse(), false);
        }, getDefaultErrback("Error getting enterprise contacts"));
        return d_request;
    }

    @Override
    public Deferred enterpriseGetUsers(String auth_token) {
        // Takes no paging arguments and returns the raw payload without deserialization.
        Deferred d_request = doRemoteMethod(new Request("enterprise_get_users",
                new Object[]{auth_token}));

        d_request.addBlocks((Response<?> m) -> {
            Timber.v("got all enterprise users");
            return m.getResponse();
        }, getDefaultErrback("Error getting enterprise users"));
        return d_request;
    }

    @Override
    public Deferred enterpriseGetCallTags(String token) {
        // Each element is cast to String into an array of the same length. A null element stays
        // null, and any non-String element throws ClassCastException.
        Deferred d_request = doRemoteMethod(new Request("enterprise_get_call_tags", new Object[]{token}));
        d_request.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            String[] tags = new String[response.length];
            for (int i = 0; i < response.length; i++)
                tags[i] = (String) response[i];
            return tags;
        }, getDefaultErrback("Error getting enterprise call tags"));
        return d_request;
    }
    //endregion

    @Override
    public Deferred deviceSetState(String state) {
        // This is the only device call here whose argument list holds the state alone, with no
        // token.
        Deferred d_request = doRemoteMethod(new Request("device_set_state",
                new Object[]{state}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting device state"));
        return d_request;
    }

    @Override
    public Deferred deviceDeletePushId(String auth_token, String push_id) {
        // The push id goes as a String here, while deviceSetPushId sends it as UTF-8 bytes.
        Deferred d_request = doRemoteMethod(new Request("device_delete_push_id",
                new Object[]{auth_token, push_id}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error deleting push id"));
        return d_request;
    }

    @Override
    public Deferred deviceSetPushId(String token, String pushId, String deploymentPushType) {
        // String.getBytes(String) declares the checked UnsupportedEncodingException, so the call
        // has to be wrapped. On that path the method returns raiseError(ex) rather than throwing.
        try {
            // A null pushId throws NullPointerException here, outside the catch, before any
            // request is built.
            byte[] pushIdArr = pushId.getBytes("UTF-8");
            Deferred deferred = doRemoteMethod(new Request("device_set_push_id",
                    new Object[]{token, pushIdArr, "GCM", deploymentPushType}));
            deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting push id"));
            return deferred;
        } catch (UnsupportedEncodingException ex) {
            Timber.e(ex, "exception while setting push id");
            return raiseError(ex);
        }
    }

    @Override
    public Deferred connPing() {
        // Only a callback is added, with no errback, unlike every other call in this class; a
        // successful ping resolves to true.
        Deferred d_request = doRemoteMethod(new Request("conn_ping", new Object[0]));
        d_request.addCallback(DEFAULT_RESPONSE);

        return d_request;
    }

    @Override
    public Deferred connRegister(String auth_token, String conn_id) {
        // Registers conn_id under auth_token; connUnregister sends the same two arguments to
        // conn_unregister.
        Deferred d_request = doRemoteMethod(new Request("conn_register",
                new Object[]{auth_token, conn_id}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error registering connection"));

        return d_request;
    }

    @Override
    public Deferred connUnregister(String auth_token, String conn_id) {
        Deferred d_request = doRemoteMethod(new Request("conn_unregister",
                new Object[]{auth_token, conn_id}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error unregistering connection"));

        return d_request;
    }

    @Override
    public Deferred diagnosticAnalytics(String token, HashMap<String, Object> analytics) {
        // The analytics map is placed in the arguments as given, without copying or conversion.
        Deferred d_request = doRemoteMethod(new Request("diagnostic_analytics",
                new Object[]{token, analytics}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error sending analytics"));
        return d_request;
    }

    @Override
    public Deferred diagnosticUploadLogFile(String token, String user_id, String device_id, byte[] stream) {
        // The log bytes travel as an InputStream, while the token and the two ids go in the
        // arguments; a null byte array throws NullPointerException while the stream is built.
        Deferred d_request = doRemoteMethod(new Request("diagnostic_upload_log_file",
                new Object[]{token, user_id, device_id},
                new InputStream[]{new ByteArrayInputStream(stream)}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error uploading log file"));
        return d_request;
    }

    @Override
    public Deferred callAddComment(String token, String call_id, String comment) {
        Deferred d_request = doRemoteMethod(new Request("call_add_comment",
                new Object[]{token, call_id, comment}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding call comment"));
        return d_request;
    }

    @Override
    public Deferred callAddTags(String token, String call_id, String[] tags) {
        // Sends the same arguments as callSetTags, but to call_add_tags; the tags array is one
        // argument, not spread out.
        Deferred d_request = doRemoteMethod(new Request("call_add_tags",
                new Object[]{token, call_id, tags}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding call tags"));
        return d_request;
    }

    @Override
    public Deferred callGetComments(String token, String call_id) {
        // Each element map becomes one CallComment at the same index, so an empty reply gives an
        // empty array.
        Deferred d_request = doRemoteMethod(new Request("call_get_comments",
                new Object[]{token, call_id}));

        d_request.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            CallComment[] comments = new CallComment[response.length];

            for (int i = 0; i < response.length; i++) {
                comments[i] = Deserializer.deserializeCallComment(
                        (Map<String, Object>) response[i]);
            }

            return comments;
        }, getDefaultErrback("Error getting call comments"));

        return d_request;
    }

    @Override
    public Deferred callGetSurvey(String token, String call_id) {
        // Resolves to the "url" entry of the reply map; if the key is missing, Map.get returns
        // null and that null is the result.
        Deferred d_request = doRemoteMethod(new Request("call_get_survey",
                new Object[]{token, call_id}));
        d_request.addBlocks((Response<Map<String, Object>> m) -> m.getResponse().get("url"),
                getDefaultErrback("Error getting call survey"));
        return d_request;
    }

    @Override
    public Deferred callSetTags(String token, String call_id, String[] tags) {
        Deferred d_request = doRemoteMethod(new Request("call_set_tags",
                new Object[]{token, call_id, tags}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting call tags"));
        return d_request;
    }

    @Override
    public Deferred callGetTags(String token, String call_id) {
        // Same conversion as enterpriseGetCallTags: a String[] of equal length, with
        // ClassCastException on a non-String element.
        Deferred d_request = doRemoteMethod(new Request("call_get_tags",
                new Object[]{token, call_id}));

        d_request.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            String[] tags = new String[response.length];

            for (int i = 0; i < response.length; i++) {
                tags[i] = (String) response[i];
            }

            return tags;
        }, getDefaultErrback("Error getting call tags"));

        return d_request;
    }

    @Override
    public Deferred callSetRating(String token, String call_id, int rating) {
        // The rating is sent as given, with no range check in this method.
        Deferred d_request = doRemoteMethod(new Request("call_set_rating",
                new Object[]{token, call_id, rating}));
        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting rating"));
        return d_request;
    }

    @Override
    public Deferred callAddAttachment(String auth_token,
                                      String call_id,
                                      String filename,
                                      String content_type,
                                      String comment,
                                      int total_file_size,
                                      byte[] attachment_data)
    {

        // total_file_size is passed as supplied and is not derived from attachment_data, so the
        // caller provides both. The file bytes go in the stream array, and the other five values
        // in the arguments.
        Deferred d_request = doRemoteMethod(new Request("call_add_attachment",
                new Object[]{
                        auth_token,
                        call_id,
                        filename,
                        content_type,
                        comment,
                        total_file_size
                },
                new InputStream[]
                        {
                                new ByteArrayInputStream(attachment_data)
                        }
        ), 100);

        d_request.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding attachment to call"));
        return d_request;
    }

    //region Gss interface methods
    @Override
    public Deferred sessionCreate(String auth_token, String[] user_ids) {
        // The user id array is sent as a single argument. The reply map becomes a GaldrSession,
        // and its id is logged before it is returned.
        Deferred d_request = doRemoteMethod(new Request("session_create",
                new Object[]{auth_token, user_ids}));

        d_request.addBlocks((Response<?> m) -> {
            GaldrSession gss = Deserializer.deserializeSession((Map<String, Object>) m.getResponse());

            Timber.d("got session %s", gss.getId());
            return gss;
        }, getDefaultErrback("Error creating session"));

        return d_request;
    }

    @Override
    public Deferred sessionCreateWithContact(String auth_token, int contact_id) {

        Thread.dumpStack();

        // The contact id replaces the user id array; the reply is handled exactly as in
        // sessionCreate.
        Deferred d_request = doRemoteMethod(new Request(
                "session_create_with_contact", new Object[]{auth_token, contact_id}));

        d_request.addBlocks((Response<?> m) -> {
            GaldrSession gss = Deserializer.deserializeSession((Map<String, Object>) m.getResponse());

            Timber.d("got session %s", gss.getId());
            return gss;

        }, getDefaultErrback("Error creating session"));

        return d_request;
    }

    @Override
    public Deferred sessionGetRecent(String auth_token) {
        // Each reply element becomes a GaldrSession at the same index; an empty reply gives an
        // empty array.
        Deferred d_request = doRemoteMethod(new Request(
                "session_get_recent", new Object[]{auth_token}));

        d_request.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            GaldrSession[] sessions = new GaldrSession[response.length];

            for (int i = 0; i < response.length; i++) {
                sessions[i] = Deserializer.deserializeSession(
                        (Map<String, Object>) response[i]);
            }

            return sessions;

        }, getDefaultErrback("Error getting recent sessions"));

        return d_request;
    }

    @Override
    public Deferred sessionGetRecentCalls(String auth_token) {
        // Same loop as sessionGetRecent, but each element goes through deserializeRecentCall, so
        // the array holds RecentCall objects despite the local name sessions.
        Deferred d_request = doRemoteMethod(new Request(
                "session_get_recent_calls", new Object[]{auth_token}));

        d_request.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            RecentCall[] sessions = new RecentCall[response.length];

            for (int i = 0; i < response.length; i++) {
                sessions[i] = Deserializer.deserializeRecentCall(
                        (Map<String, Object>) response[i]);
            }

            return sessions;

        }, getDefaultErrback("Error getting recent calls"));

        return d_request;
    }

    @Override
    public Deferred sessionGetById(String auth_token, String id) {
        // The requested id is appended to the errback message when the blocks are attached, so the
        // logged failure names the session.
        Deferred d_request = doRemoteMethod(new Request(
                "session_get_by_id", new Object[]{auth_token, id}));

        d_request.addBlocks((Response<?> m) -> {
            GaldrSession gss = Deserializer.deserializeSession((Map<String, Object>) m.getResponse());

            Timber.d("got session by id %s", id);

            return gss;

        }, getDefaultErrback("Error getting session by id " + id));

        return d_request;
    }

    @Override
    public Deferred sessionGeneratePin(String auth_token) {
        // The reply is a full session map, deserialized like the others, not just the pin value.
        Deferred d_request = doRemoteMethod(new Request("session_generate_pin",
                new Object[]{auth_token}));

        d_request.addBlocks((Response<?> m) -> {
            GaldrSession gss = Deserializer.deserializeSession((Map<String, Object>) m.getResponse());

            Timber.d("Generated session with Pin");
            return gss;
        }, getDefaultErrback("Error generating pin for session"));

        return d_request;
    }

    @Override
    public Deferred sessionClearPin(String auth_token) {
        // Like sessionGeneratePin, this returns the updated GaldrSession from the reply.
        Deferred d_request = doRemoteMethod(new Request("session_clear_pin", new Object[]{auth_token}));
        d_request.addBlocks((Response<?> m) -> {
            GaldrSession gss = Deserializer.deserializeSession((Map<String, Object>) m.getResponse());

            Timber.d("Cleared pin from session.");
            return gss;
        }, getDefaultErrback("Error clearing pin from session"));
        return d_request;
    }

    @Override
    public Deferred sessionGetWithUsers(String token, String[] user_ids) {
        // The same array conversion as sessionGetRecent, for sessions matching the given user ids.
        Deferred d_request = doRemoteMethod(new Request("session_get_with_users",
                new Object[]{token, user_ids}));
        d_request.addBlocks((Response<Object[]> m) -> {
            Object[] response = m.getResponse();
            GaldrSession[] sessions = new GaldrSession[response.length];
            for (int i = 0; i < response.length; i++)
                sessions[i] = Deserializer.deserializeSession((Map<String, Object>) response[i]);
            return sessions;
        }, getDefaultErrback("Error getting sessions with users"));
        return d_request;
    }

    @Override
    public Deferred sessionAddUser(String auth_token, String user_id) {
        // Resolves to the session as the server returns it after the user is added.
        Deferred d_request = doRemoteMethod(new Request("session_add_user",
                new Object[]{auth_token, user_id}));

        d_request.addBlocks((Response<?> m) -> {
            GaldrSession gss = Deserializer.deserializeSession((Map<String, Object>) m.getResponse());

            Timber.d("Added user to session.");
            return gss;

        }, getDefaultErrback("Error adding user to session"));

        return d_request;
    }

    @Override
    public Deferred sessionLeave(String auth_token) {
        // The raw reply is returned after logging, with no deserialization.
        Deferred d_request = doRemoteMethod(new Request(
                "session_leave", new Object[]{auth_token}));

        d_request.addBlocks((Response<?> m) -> {
            Timber.d("successfully left session");
            return m.getResponse();
        }, getDefaultErrback("Error leaving session"));

        return d_request;
    }

    @Override
    public Deferred sessionVideoInviteWithContact(String token,
                                                  String session_id,
                                                  String meeting_room_id,
                                                  int contact_id) {

        // The argument order is token, session id, meeting room id, contact id. The callback logs
        // the reply and then returns it unchanged.
        Deferred d_request = doRemoteMethod(new Request(
                "session_video_invite_with_contact",
                new Object[]{token, session_id, meeting_room_id, contact_id}));

        d_request.addBlocks((Response<?> m) -> {
            Timber.d("session_video_invite_with_contact response: "
                    + (Boolean) m.getResponse());
            return m.getResponse();
        }, getDefaultErrback("Error sending session video invite"));

        return d_request;
    }

    @Override
    public Deferred sessionSendVideoRequest(String auth_token) {
        // The reply map becomes request info through deserializeRequestInfo, not a session.
        Deferred d_request = doRemoteMethod(new Request(
                "session_send_video_request", new Object[]{auth_token}));

        d_request.addBlocks((Response<?> m) -> {
            Timber.d("requested video");
            return Deserializer.deserializeRequestInfo((Map<String, Object>) m.getResponse());
        }, getDefaultErrback("Error sending video request"));

        return d_request;
    }

    @Override
    public Deferred sessionAcceptVideoRequest(String auth_token, String request_id) {
        // The reply is cast to HashMap and deserialized as session auth, the same conversion
        // sessionGetGssSessionAuth uses.
        Deferred d_request = doRemoteMethod(new Request(
                "session_accept_video_request", new Object[]{auth_token, request_id}));

        d_request.addBlocks((Response<?> m) -> {
            Timber.d("accepted video request.");
            return Deserializer.deserializeGssSessionAuth((HashMap<String, Object>) m.getResponse());
        }, getDefaultErrback("Error accepting video request"));

        return d_request;
    }

    @Override
    public Deferred sessionDeclineVideoRequest(String auth_token, String request_id,
                                               int reason_code, String reason) {
        // The numeric reason code and the free-text reason are both sent, after the request id.
        Deferred d_request = doRemoteMethod(new Request(
                "session_decline_video_request", new Object[]{auth_token,
                request_id, reason_code, reason}));

        d_request.addBlocks((Response<?> m) -> {
            Timber.d("successfully declined video request.");
            return m.getResponse();
        }, getDefaultErrback("Error declining video request"));

        return d_request;
    }

    @Override
    public Deferred sessionCancelVideoRequest(String token, String requestId) {
        // Objects.requireNonNull throws NullPointerException at once if either value is null, so
        // no request is sent. On success the Deferred resolves to false, not true, whatever the
        // reply.
        Deferred d_request = doRemoteMethod(new Request(
                "session_cancel_video_request",
                new Object[]{Objects.requireNonNull(token), Objects.requireNonNull(requestId)}));

        d_request.addBlocks(m -> false, getDefaultErrback("Error canceling video request"));

        return d_request;
    }

    @Override
    public Deferred sessionGetGssSessionAuth(String auth_token) {
        // A null Response resolves to false instead of being deserialized; otherwise the payload
        // is cast to HashMap and converted into session auth.
        Deferred d_request = doRemoteMethod(new Request("session_get_session_auth",
                new Object[]{auth_token}));
        d_request.addBlocks((Response<?> m) -> {
            if (m != null) {
                return Deserializer.deserializeGssSessionAuth((HashMap<String, Object>) m.getResponse());
            } else
                return false;
        }, getDefaultErrback("Error getting session auth"));
        return d_request;
    }

    @Override
    public Deferred sessionGetPersonalRoomFor(String token, String url) {
        // Follows the same null rule as sessionGetGssSessionAuth, but the payload becomes a
        // GaldrSession. The url is included in the error message.
        Deferred d_request = doRemoteMethod(new Request("session_get_personal_room_for",
                new Object[]{token, url}));
        d_request.addBlocks((Response<?> m) -> {
            if (m != null)
                return Deserializer.deserializeSession((Map<String, Object>) m.getResponse());
            else
                return false;
        }, getDefaultErrback("Error getting personal room for url " + url));
        return d_request;
    }

    @Override
    public Deferred sessionSendThirdPartyInvite(String auth_token,
                                                String token,
                                                String guest_name,
                                                String guest_email,
                                                String guest_phone,
                                                String guest_company) {
        // The six arguments are positional: the caller's auth token, the session token, then the
        // four guest fields.
        Deferred d_request = doRemoteMethod(new Request("session_send_third_party_invite",
                new Object[]{auth_token, token, guest_name, guest_email, guest_phone, guest_company}));
        d_request.addBlocks((Response<?> m) -> {
            Object[] response = (Object[]) m.getResponse();
            // Reads slots 0, 2 and 3 of the reply array; slot 1 is not read. Slot 0 becomes true
            // only if its text equals "true" in any case, and slots 2 and 3 must be Integers. Name
            // and email come from the arguments, not the reply. A reply shorter than four elements
            // throws ArrayIndexOutOfBoundsException.
            return new OneTimeUseLinkInviteResult(Boolean.valueOf(response[0].toString()), (Integer) response[2], (Integer) response[3], guest_name, guest_email);
        }, getDefaultErrback("Error sending one time use link"));
        return d_request;
    }

    @Override
    public Deferred sessionGetHelp(String token, int help_type, int help_level) {
        // help_type and help_level are sent as ints; the reply goes through
        // deserializeGetHelpResponse407 as is.
        Deferred d_request = doRemoteMethod(new Request("session_get_help",
                new Object[]{token, help_type, help_level}));
        d_request.addBlocks((Response<?> m) -> {
            Timber.d("requested help");
            return Deserializer.deserializeGetHelpResponse407(m.getResponse());
        }, getDefaultErrback("Error requesting help"));
        return d_request;
    }

    @Override
    public Deferred sessionSendGroupInvite(String token, String meetingRoomId, int groupId, int accessLevel) {
        // The raw reply is returned after logging; groupId and accessLevel are sent as given.
        Deferred d_request = doRemoteMethod(new Request("session_send_group_invite",
                new Object[]{token, meetingRoomId, groupId, accessLevel}));
        d_request.addBlocks((Response<?> m) -> {
            Timber.d("invited a group to a session");
            return m.getResponse();
        }, getDefaultErrback("Error inviting a group to a session"));
        return d_request;
    }
    //endregion

    @Override
    public Deferred linkCreate(String token, LinkType type, String token2) {
        // The enum is sent as its getLinkString value, so a null type throws NullPointerException
        // before the request is built.
        Deferred d_request = doRemoteMethod(new Request("link_create",
                new Object[]{token, type.getLinkString(), token2}));
        d_request.addBlocks((Response<?> m) ->
                        Deserializer.deserializeHLLink((Map<String, Object>) m.getResponse())
                , getDefaultErrback("Error creating link"));
        return d_request;
    }

    @Override
    public Deferred linkGetInfo(String token, String target) {
        // The reply map becomes link info through deserializeLinkInfo.
        Deferred d_request = doRemoteMethod(new Request("link_get_info",
                new Object[]{token, target}));
        d_request.addBlocks((Response<?> m) ->
                        Deserializer.deserializeLinkInfo((Map<String, Object>) m.getResponse())
                , getDefaultErrback("Error getting link info"));
        return d_request;
    }

    @Override
    public Deferred linkSend(String token, String link, String name, String email, String phone, String company, String message) {
        // The caller's name and email are also passed to the deserializer, so the result carries
        // them alongside the parsed reply, just as sessionSendThirdPartyInvite copies them into
        // its result.
        Deferred d_request = doRemoteMethod(new Request("link_send",
                new Object[]{token, link, name, email, phone, company, message}));
        d_request.addBlocks((Response<?> m) ->
                        Deserializer.deserializeLinkSendResult((Map<String, Object>) m.getResponse(), name, email)
                , getDefaultErrback("Error sending link"));
        return d_request;
    }


    //region Remote methods that appear on the client.
    private boolean remoteGlobalRefresh(Request req) {
        // Each remote* handler takes the Request first and the pushed values after it, and returns
        // whatever boolean the delegate gives. This one has no payload to convert.
        Timber.d("remoteGlobalRefresh");
        return mGaldrClientDelegate.clientGlobalRefresh();
    }

    private boolean remoteUserRefresh(Request req, Serializable tk) {
        // The token goes to the delegate as the Serializable it arrived as.
        Timber.d("remoteUserRefresh");
        return mGaldrClientDelegate.clientUserRefresh(tk);
    }

    private boolean remoteUserChanged(Request req, HashMap<String, Object> user_details) {
        // The pushed map goes through deserializeAccount, the same call userGetInfo uses, so the
        // delegate gets an Account.
        Timber.d("remoteUserChanged");
        Account u = Deserializer.deserializeAccount(user_details);
        return mGaldrClientDelegate.clientAccountChanged(u);
    }

    private boolean remoteGroupChanged(Request req, Serializable token, HashMap<String, Object> group_details, String s) {
        // The group map becomes a Group before it reaches the delegate, together with the token.
        Timber.d("remoteGroupChanged");
        Group g = Deserializer.deserializeGroup(group_details);
        return mGaldrClientDelegate.clientGroupChanged(token, g);
    }

    private boolean remoteContactRequestRefresh(Request req, Serializable user_token) {
        // Passes only the user token, and the delegate decides what to reload.
        Timber.d("remoteContactRequestRefresh");
        return mGaldrClientDelegate.clientContactRequestRefresh(user_token);
    }

    private boolean remoteContactRequestAdded(Request req, Serializable user_token, HashMap<String, Object> contact_request) {
        // Deserializes before logging, so a malformed map fails before the log line is written.
        ContactRequest c_request = Deserializer.deserializeContactRequest(contact_request);
        Timber.d("remoteContactRequestAdded");
        return mGaldrClientDelegate.clientContactRequestAdded(user_token, c_request);
    }

    private boolean remoteContactRequestRemoved(Request req, Serializable user_token, Integer request_id) {
        // The request id arrives as an Integer and is forwarded without conversion.
        Timber.d("remoteContactRequestRemoved");
        return mGaldrClientDelegate.clientContactRequestRemoved(user_token, request_id);
    }

    private boolean remoteContactRefresh(Request req, Serializable user_token) {
        // Like remoteContactRequestRefresh, this passes only the token on.
        Timber.d("remoteContactRefresh");
        return mGaldrClientDelegate.clientContactRefresh(user_token);
    }

    private boolean remoteContactChanged(Request req, Serializable user_token, HashMap<String, Object> contact_details) {
        // Uses deserializeBriefContact, the same call as userGetContact, and logs the Request
        // itself through its string form.
        BriefContact c = Deserializer.deserializeBriefContact(contact_details);
        Timber.d("remoteContactChanged: " + req);
        return mGaldrClientDelegate.clientContactChanged(user_token, c);
    }

    private boolean remoteContactAdded(Request req, Serializable user_token, HashMap<String, Object> contact_details) {
        // Shares its conversion with remoteContactChanged; only the delegate method differs.
        BriefContact c = Deserializer.deserializeBriefContact(contact_details);
        Timber.d("remoteContactAdded");
        return mGaldrClientDelegate.clientContactAdded(user_token, c);
    }

    private boolean remoteContactRemoved(Request req, Serializable user_token, Serializable contact_token) {
        // Both tokens are forwarded as they arrived, with no deserialization.
        Timber.d("remoteContactRemoved");
        return mGaldrClientDelegate.clientContactRemoved(user_token, contact_token);
    }

    private boolean remoteEnterpriseRefresh(Request req, Serializable token) {
        // Carries only a token, with no enterprise payload.
        Timber.d("remoteEnterpriseRefresh");
        return mGaldrClientDelegate.clientEnterpriseRefresh(token);
    }

    private boolean remoteEnterpriseChanged(Request req, Serializable user_token, HashMap<String, Object> enterprise) {
        // Uses deserializeEnterprise, as enterpriseGetInfo does, so pushed and fetched enterprises
        // produce the same type.
        Enterprise e = Deserializer.deserializeEnterprise(enterprise);
        Timber.d("remoteEnterpriseChanged");
        return mGaldrClientDelegate.clientEnterpriseChanged(user_token, e);
    }

    private boolean remoteEnterpriseContactRefresh(Request req, Serializable user_token, Integer enterprise_id) {
        // The enterprise id is an Integer here, while enterprise calls made by the client use
        // string tokens.
        Timber.d("remoteEnterpriseContactRefresh");
        return mGaldrClientDelegate.clientEnterpriseContactRefresh(user_token, enterprise_id);
    }

    private boolean remoteConnPong(Request req) {
        // The only handler that does not touch the delegate: it logs and answers true.
        Timber.d("remoteConnPong");
        return true;
    }

    private boolean remoteDiagnosticGetLogs(Request req, String token) {
        // Returns the delegate's boolean for the log request.
        Timber.d("remoteDiagnosticGetLogs");
        return mGaldrClientDelegate.clientDiagnosticGetLogs(token);
    }

    private HashMap<String, Object> remoteDiagnosticGetSummary(Request req) {
        // Unlike the boolean handlers, this returns the delegate's map itself as the handler
        // result.
        Timber.d("remoteDiagnosticGetSummary");
        return mGaldrClientDelegate.clientDiagnosticGetSummary();
    }

    private byte[] remoteDiagnosticScreenshot(Request req) {
        Timber.d("remoteDiagnosticScreenshot");
        // The screenshot bytes from the delegate are returned as the handler result, unchanged.
        byte[] screenshot = mGaldrClientDelegate.clientDiagnosticScreenshot();
        return screenshot;
    }

    private boolean remoteSessionCreated(Request r, Serializable user_token,
                                         HashMap<String, Object> session) {
        // Deserializes the pushed session map into a GaldrSession, as the session_* calls do with
        // their replies.
        Timber.d("Session created");
        GaldrSession g = Deserializer.deserializeSession(session);
        return mGaldrClientDelegate.clientSessionCreated(user_token, g);
    }

    private boolean remoteSessionRemoved(Request r, Serializable user_token,
                                         String session_id) {
        // Only the session id string is forwarded, with no session map.
        Timber.d("Session removed");
        return mGaldrClientDelegate.clientSessionRemoved(user_token, session_id);
    }

    private boolean remoteSessionUpdated(Request r, Serializable user_token,
                                         HashMap<String, Object> session) {
        // Same conversion as remoteSessionCreated, routed to clientSessionUpdated.
        Timber.d("Session updated");
        GaldrSession g = Deserializer.deserializeSession(session);
        return mGaldrClientDelegate.clientSessionUpdated(user_token, g);
    }

    private boolean remoteSessionVideoRequested(Request r,
                                                Serializable user_token,
                                                String from_id,
                                                String request_id,
                                                String session_id,
                                                HashMap<String, Object> from_contact) {
        // The sender's contact map is deserialized inline with deserializeBriefContact and passed
        // after the three ids.
        Timber.d("Session video requested");
        return mGaldrClientDelegate.clientSessionVideoRequested(user_token, from_id, request_id, session_id, Deserializer.deserializeBriefContact(from_contact));
    }

    private boolean remoteSessionVideoRequestAccepted(
            Request r,
            Serializable user_token,
            String request_id,
            String from_id,
            String session_id) {
        // Forwards the user token, request id and sender id to the delegate.
        Timber.d("Session video request accepted");
        return mGaldrClientDelegate.clientSessionVideoRequestAccepted(user_token, request_id, from_id);
    }

    private boolean remoteSessionVideoRequestDeclined(Request r, Serializable user_token,
                                                      String request_id,
                                                      String from_id,
                                                      String session_id,
                                                      Integer reason_code,
                                                      String reason) {
        // All six values after the Request go to the delegate in the order they arrived.
        Timber.d("Session video request declined");
        return mGaldrClientDelegate.clientSessionVideoRequestDeclined(user_token, request_id, from_id, session_id, reason_code, reason);
    }

    private boolean remoteSessionVideoRequestCanceled(Request r, Serializable user_token,
                                                      String request_id,
                                                      String from_id,
                                                      String session_id) {
        // Forwards the token, request id, sender id and session id to
        // clientSessionVideoRequestCanceled.
        Timber.d("The video session was canceled.");
        return mGaldrClientDelegate.clientSessionVideoRequestCanceled(user_token, request_id, from_id, session_id);
    }

    //endregion

    @Override
    public void onConnectingToServer() {
        // Forwards the connection event to the delegate; with no delegate set, this throws
        // NullPointerException.
        mGaldrClientDelegate.onGaldrClientConnecting();
    }

    @Override
    public void onConnectedToServer() {
        // Same rule as onConnectingToServer: the delegate must already be set.
        mGaldrClientDelegate.onGaldrClientConnected();
    }

    @Override
    public void onProtocolError(String message) {
        // The protocol error message is passed through unchanged.
        mGaldrClientDelegate.onGaldrClientProtocolError(message);
    }
}
