package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.Resource;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory;
import com.renvevex.libballyhooj.model.Callable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Maps the values the servers send (XML-RPC structs as HashMap, arrays as Object[]) onto the
 * models. The keys per model ({..} is a nested map of the model named, [..] an array):
 *
 * Galdr
 *   Account: id, name, username, email, status, avatar{Avatar}, available, unavailable_expires_at,
 *     is_expert, is_expert_on_call, auth_type ("oauth2" | "password"), oauth2{logout_url,
 *     provider, account_url} (only with "oauth2"), disclaimer_accepted, title, location,
 *     phone_number, license_type ("team" | "expert")
 *   Avatar: url, timestamp (an absent avatar is an empty Avatar, url "")
 *   BrandingV421: enabled, product_name, accent_color ("#rrggbb"), big_logo_url,
 *     default_avatar_url
 *   BriefContact: id, name, username, avatar{Avatar}, available, title, location, team_member,
 *     is_active, favorite
 *   CallComment: comment, author_name, author_avatar_url, time
 *   ContactRequest: id, name, email, direction ("incoming" | "outgoing"), sent_at, avatar{Avatar}
 *   Disclaimer: needs_acceptance, delete_user_upon_decline, enterprise_name, disclaimer_text
 *   Enterprise: id (Integer), name, branding{BrandingV421} (optional), token, disclaimer_enabled
 *     (user_get_enterprises: [{token, ..}], only token is read)
 *   Group: id, enterprise_id, name, avatar{Avatar}, available, description, favorite
 *   GssSessionAuth: gss_token, gss_server ("gss+ssl://host:port")
 *   HLLink: url, signature
 *   LinkInfo (link_get_info): no model; the map is handed on as sent
 *   OneTimeUseLinkInviteResult (link_send): sent, sms_invite_status, email_invite_status
 *     (session_send_third_party_invite answers an array instead, read in GaldrClient)
 *   PaginatedResult: entries[BriefContact | Group], page, page_size, total_pages, total_entries
 *   PasswordPolicy: password_required_description
 *   RecentCall: callable{BriefContact | Group}, callable_type ("contact" | "on_call_group"),
 *     is_outgoing, start_time, duration, reason, is_successful, tags[String], call_id,
 *     contact_token
 *   RequestInfo: gss_session_auth{GssSessionAuth}, request_id
 *   GaldrSession: id, token, users[User], pin, updated_at, video_active
 *   User: id, name, username, avatar{Avatar}
 *   GetHelpResponse407: no keys read
 *   call_get_survey: url (read in GaldrClient)
 * GSS
 *   Access: token, permissions[String] (e.g. "owner")
 *   GssSessionJoinResponse: id, call_id, guests[ReceptionUser], extra_permissions[String]
 *     (e.g. "can_invite_contact", "can_invite_link")
 *   GssInfo (info): no model; the map is handed on as sent
 *   Resource: name, type
 *   ReceptionUser: user_id, display_name, avatar_url
 *   Organizer: user_id, display_name, enabled, recording_policy ("always_off" | "opt_in" |
 *     "opt_out")
 *   request_direct_stream: stream_id, stream_token (read in GssClient)
 *   GssStateCommand: the positional key, command (StateOperation wire name), value and flag
 *   GssSessionState: the state keys of GssSessionStateFactory / GssSessionStateDeserializer
 *
 * Values: String, Integer, Boolean as such; a missing boolean is false and a missing number 0.
 * Ids are taken as sent (Integer or String). Dates are seconds since the epoch as Integer.
 */
public final class Deserializer {
    private Deserializer() {
    }

    //region Galdr
    public static Account deserializeAccount(Map<String, Object> map) {
        Map<String, Object> oauth2 = map(map, "oauth2");
        return new Account.Builder((Serializable) map.get("id"), str(map, "name"))
                .setUsername(str(map, "username"))
                .setEmail(str(map, "email"))
                .setStatus(str(map, "status"))
                .setAvatar(deserializeAvatar(map.get("avatar")))
                .setAvailable(bool(map, "available"))
                .setUnavailableExpiresAt(date(map, "unavailable_expires_at"))
                .setExpert(bool(map, "is_expert"))
                .setExpertOnCall(bool(map, "is_expert_on_call"))
                .setAuthType(str(map, "auth_type"))
                .setOauth2(oauth2 == null ? null : new Oauth2(str(oauth2, "logout_url"),
                        str(oauth2, "provider"), str(oauth2, "account_url")))
                .setDisclaimerAccepted(bool(map, "disclaimer_accepted"))
                .setTitle(str(map, "title"))
                .setLocation(str(map, "location"))
                .setPhoneNumber(str(map, "phone_number"))
                .setLicenseType(str(map, "license_type"))
                .build();
    }

    public static Avatar deserializeAvatar(Object avatar) {
        if (avatar == null) return new Avatar();
        Map<String, Object> map = cast(avatar);
        return new Avatar(str(map, "url"), date(map, "timestamp"));
    }

    public static BrandingV421 deserializeBranding(HashMap<String, Object> map) {
        return new BrandingV421(bool(map, "enabled"), str(map, "product_name"),
                str(map, "accent_color"), str(map, "big_logo_url"), str(map, "default_avatar_url"));
    }

    public static BriefContact deserializeBriefContact(Map<String, Object> map) {
        BriefContact contact = new BriefContact((Serializable) map.get("id"), str(map, "name"),
                str(map, "username"), deserializeAvatar(map.get("avatar")), bool(map, "available"),
                str(map, "title"), str(map, "location"), bool(map, "team_member"),
                bool(map, "is_active"));
        contact.setFavorite(bool(map, "favorite"));
        return contact;
    }

    public static CallComment deserializeCallComment(Map<String, Object> map) {
        return new CallComment(str(map, "comment"), str(map, "author_name"),
                str(map, "author_avatar_url"), date(map, "time"));
    }

    public static ContactRequest deserializeContactRequest(Map<String, Object> map) {
        return new ContactRequest((Serializable) map.get("id"), str(map, "name"), str(map, "email"),
                str(map, "direction"), date(map, "sent_at"), deserializeAvatar(map.get("avatar")));
    }

    public static Disclaimer deserializeDisclaimer(Map<String, Object> map) {
        return new Disclaimer(bool(map, "needs_acceptance"), bool(map, "delete_user_upon_decline"),
                str(map, "enterprise_name"), str(map, "disclaimer_text"));
    }

    public static Enterprise deserializeEnterprise(Object enterprise) {
        Map<String, Object> map = cast(enterprise);
        HashMap<String, Object> branding = cast(map.get("branding"));
        return new Enterprise(integer(map, "id"), str(map, "name"),
                branding == null ? null : deserializeBranding(branding), str(map, "token"),
                bool(map, "disclaimer_enabled"));
    }

    public static Group deserializeGroup(Map<String, Object> map) {
        Group group = new Group((Serializable) map.get("id"), (Serializable) map.get("enterprise_id"),
                str(map, "name"), deserializeAvatar(map.get("avatar")), bool(map, "available"),
                str(map, "description"));
        group.setFavorite(bool(map, "favorite"));
        return group;
    }

    public static GssSessionAuth deserializeGssSessionAuth(Map<String, Object> map) {
        return new GssSessionAuth(str(map, "gss_token"), str(map, "gss_server"));
    }

    public static HLLink deserializeHLLink(Map<String, Object> map) {
        return new HLLink(str(map, "url"), str(map, "signature"));
    }

    /**
     * There is no model for a link's info: the map is handed on as sent.
     */
    public static Map<String, Object> deserializeLinkInfo(Map<String, Object> map) {
        return map;
    }

    /**
     * GaldrClient.linkSend hands on its third and fourth arguments. Its callers
     * (SendIndirectInviteFragment, HLClient.sendLink, HLGaldrClient.sendLink) fill those positions
     * with the recipient's email and phone number, whatever the parameters are called on the way.
     */
    public static OneTimeUseLinkInviteResult deserializeLinkSendResult(Map<String, Object> map,
                                                                       String email,
                                                                       String phoneNumber) {
        return new OneTimeUseLinkInviteResult(bool(map, "sent"), integer(map, "sms_invite_status"),
                integer(map, "email_invite_status"), phoneNumber, email);
    }

    /**
     * Entries are Groups when isGroups is true, BriefContacts otherwise.
     */
    public static PaginatedResult<Object> deserializePaginatedResult(Map<String, Object> map,
                                                                     boolean isGroups) {
        List<Object> entries = new ArrayList<>();
        for (Object entry : (Object[]) map.get("entries")) {
            Map<String, Object> entryMap = cast(entry);
            entries.add(isGroups ? deserializeGroup(entryMap) : deserializeBriefContact(entryMap));
        }
        return new PaginatedResult<>(entries, integer(map, "page"), integer(map, "page_size"),
                integer(map, "total_pages"), integer(map, "total_entries"));
    }

    public static PasswordPolicy deserializePasswordPolicy(Object policy) {
        return new PasswordPolicy(str(cast(policy), "password_required_description"));
    }

    public static RecentCall deserializeRecentCall(Map<String, Object> map) {
        Map<String, Object> callableMap = map(map, "callable");
        Callable callable = "on_call_group".equals(map.get("callable_type"))
                ? deserializeGroup(callableMap) : deserializeBriefContact(callableMap);
        Object[] tags = (Object[]) map.get("tags");
        return new RecentCall(callable, bool(map, "is_outgoing"), date(map, "start_time"),
                integer(map, "duration"), str(map, "reason"), bool(map, "is_successful"),
                tags == null ? new String[0] : Arrays.copyOf(tags, tags.length, String[].class),
                str(map, "call_id"), str(map, "contact_token"));
    }

    public static RequestInfo deserializeRequestInfo(Map<String, Object> map) {
        return new RequestInfo(deserializeGssSessionAuth(map(map, "gss_session_auth")),
                str(map, "request_id"));
    }

    public static GaldrSession deserializeSession(Map<String, Object> map) {
        Object[] rawUsers = (Object[]) map.get("users");
        User[] users = new User[rawUsers == null ? 0 : rawUsers.length];
        for (int i = 0; i < users.length; i++) {
            users[i] = deserializeUser(cast(rawUsers[i]));
        }
        return new GaldrSession(str(map, "id"), str(map, "token"), users, str(map, "pin"),
                date(map, "updated_at"), bool(map, "video_active"));
    }

    public static User deserializeUser(Map<String, Object> map) {
        return new User((Serializable) map.get("id"), str(map, "name"), str(map, "username"),
                deserializeAvatar(map.get("avatar")));
    }

    public static GetHelpResponse407 deserializeGetHelpResponse407(Object response) {
        return new GetHelpResponse407();
    }
    //endregion

    //region GSS
    public static Access deserializeGssAccessInfo(Map<String, Object> map) {
        return new Access(str(map, "token"), strings(map.get("permissions")));
    }

    public static GssSessionJoinResponse deserializeGssSessionJoinResponse(Map<String, Object> map) {
        List<ReceptionUser> guests = new ArrayList<>();
        Object[] rawGuests = (Object[]) map.get("guests");
        if (rawGuests != null) {
            for (Object guest : rawGuests) {
                guests.add(deserializeReceptionUser(cast(guest)));
            }
        }
        return new GssSessionJoinResponse(str(map, "id"), str(map, "call_id"), guests,
                strings(map.get("extra_permissions")).toArray(new String[0]));
    }

    /**
     * There is no model for a session's info: the map is handed on as sent.
     */
    public static HashMap<String, Object> deserializeGssInfo(HashMap<String, Object> map) {
        return map;
    }

    public static Resource deserializeResource(Map<String, Object> map) {
        return new Resource(str(map, "name"), str(map, "type"));
    }

    public static ReceptionUser deserializeReceptionUser(Map<String, Object> map) {
        return new ReceptionUser(str(map, "user_id"), str(map, "display_name"), str(map, "avatar_url"));
    }

    /**
     * Null when the session has no organizer (no map).
     */
    public static Organizer deserializeOrganizer(Map<String, Object> map) {
        if (map == null) return null;
        String policy = str(map, "recording_policy");
        return new Organizer(map.get("user_id"), str(map, "display_name"), bool(map, "enabled"),
                policy == null ? null : Organizer.RecordingPolicy.valueOf(policy.toUpperCase(Locale.ROOT)));
    }

    /**
     * command is the wire name of the StateOperation (update_state sends the same names).
     */
    public static GssStateCommand deserializeGssStateCommand(String key, String command, Object value,
                                                             Boolean isPersistent) {
        for (StateOperation operation : StateOperation.values()) {
            if (operation.getStateOperation().equals(command)) {
                return new GssStateCommand(key, operation, value, Boolean.TRUE.equals(isPersistent));
            }
        }
        throw new IllegalArgumentException("Unknown state operation: " + command);
    }

    public static GssSessionState deserializeGssSessionState(Map<String, Object> map) {
        return GssSessionStateFactory.getInstance().getStateFromMap(map);
    }
    //endregion

    //region helpers
    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    private static Map<String, Object> map(Map<String, Object> map, String key) {
        return cast(map.get(key));
    }

    private static String str(Map<String, Object> map, String key) {
        return (String) map.get(key);
    }

    private static boolean bool(Map<String, Object> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    private static int integer(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    private static Date date(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : new Date(((Number) value).longValue() * 1000L);
    }

    private static List<String> strings(Object array) {
        List<String> strings = new ArrayList<>();
        if (array != null) {
            for (Object value : (Object[]) array) {
                strings.add((String) value);
            }
        }
        return strings;
    }
    //endregion
}
