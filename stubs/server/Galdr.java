/*
 * Answers one client's account, contact, directory, session, call and link requests against the
 * shared World, with most handlers resolving the acting user from an auth token through world.auth
 * or, for session calls, from the user bound to this connection. Sign-in, token refresh and
 * conn_register bind the connection to a user, and closing or conn_unregister unbinds it; pushTo
 * sends notifications to each connection of the users a change affects. A video request rings only
 * callees that are available, have a connection and are not busy. When none is rung outside a
 * personal room, the request closes and the call's reason is recorded before the error is thrown.
 * Accept, decline and cancel each close an open request and either grant room access or record why
 * the call ended.
 */
package server;

import static server.World.AUTH_TOKEN_EXPIRED;
import static server.World.BAD_REQUEST;
import static server.World.CALL_BUSY;
import static server.World.INVALID_E164_NUMBER;
import static server.World.INVALID_PASSWORD;
import static server.World.PERMISSION_DENIED;
import static server.World.USER_NOT_AVAILABLE;
import static server.World.USER_NOT_REACHABLE;
import static server.World.error;
import static server.World.map;
import static server.World.now;

import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import server.World.Call;
import server.World.ContactRequest;
import server.World.Group;
import server.World.Room;
import server.World.Session;
import server.World.User;
import server.World.VideoRequest;

/**
 * Stand-in for the account server: one client connection and the calls GaldrClient sends on it
 * (remote* methods, argument positions as the app sends them). A connection belongs to the user
 * who signed in or registered it; what is pushed to a user goes to each of that user's connections.
 */
final class Galdr extends Connection {
    private User me;
    private String deviceState = "";

    Galdr(World world) {
        super(world);
    }

    @Override
    void closed() {
        bind(null);
    }

    private void bind(User user) {
        if (me != null) me.connections.remove(this);
        me = user;
        if (user != null && !user.connections.contains(this)) user.connections.add(this);
    }

    /** The user this connection belongs to: calls that carry no auth token act for that user. */
    private User me() throws BallyhooException {
        if (me == null) throw error(AUTH_TOKEN_EXPIRED, "Not signed in");
        return me;
    }

    private static void pushTo(User user, String method, Object... params) {
        for (Galdr connection : user.connections) connection.push(method, params);
    }

    /** Each of the user's connections hears of the change, the one that made it too (the app reads its presence from it). */
    private void accountChanged(User user) {
        pushTo(user, "user_changed", world.accountMap(user));
    }

    private static byte[] payload(Request request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (request.hasPayloads()) Utils.transferTo(request.getPayloads()[0], bytes);
        return bytes.toByteArray();
    }

    //region accounts and tokens
    private Boolean remoteUserCreate(Request r, String name, String password, String email, String phone, String company) throws BallyhooException {
        if (!email.contains("@")) throw error(BAD_REQUEST, "Invalid email");
        if (world.byLogin(email) != null) throw error(BAD_REQUEST, "Email already in use");
        world.checkPassword(password, world.passwordPolicy);
        User user = world.newUser(name, email, password);
        user.phone = phone;
        for (ContactRequest request : world.contactRequests.values()) {
            if (request.to == null && email.equalsIgnoreCase(request.email)) request.to = user;
        }
        return true;
    }

    private Object[] remoteUserAuthenticate(Request r, String login, String password, String deviceId) throws BallyhooException {
        User user = world.byLogin(login);
        if (user == null || user.oauth || !user.password.equals(password)) throw error(INVALID_PASSWORD, "Incorrect password");
        bind(user);
        return world.issueTokens(user);
    }

    private String remoteAnonymousAuthenticate(Request r, String deviceId) {
        User user = world.newUser("Guest", "", "");
        user.anonymous = true;
        bind(user);
        return (String) world.issueTokens(user)[0];
    }

    /**
     * A new auth token; the refresh token stays valid, as the app keeps the one of its sign-in, and so does the auth
     * token it replaces: the app refreshes again (after the disclaimer check) while calls sent with it are on their way.
     */
    private Object[] remoteUserRefreshToken(Request r, String auth, String refresh) throws BallyhooException {
        User user = world.refreshTokens.get(refresh);
        if (user == null) throw error(AUTH_TOKEN_EXPIRED, "Refresh token expired");
        bind(user);
        String fresh = World.token();
        world.authTokens.put(fresh, user);
        return new Object[]{fresh, refresh};
    }

    private HashMap<String, Object> remoteUserGetInfo(Request r, String auth) throws BallyhooException {
        return world.accountMap(world.auth(auth));
    }

    private HashMap<String, Object> remoteUserPasswordPolicy(Request r) {
        return map("password_required_description", world.passwordPolicy);
    }

    private HashMap<String, Object> remoteEnterprisePasswordPolicy(Request r, String enterpriseToken) throws BallyhooException {
        enterprise(enterpriseToken);
        return map("password_required_description", world.enterprise.get("password_policy").getAsString());
    }

    private Boolean remoteUserSetPassword(Request r, String auth, String old, String password) throws BallyhooException {
        User user = world.auth(auth);
        if (!user.password.equals(old)) throw error(INVALID_PASSWORD, "Incorrect password");
        world.checkPassword(password, world.passwordPolicy);
        user.password = password;
        return true;
    }

    private Boolean remoteUserResetPassword(Request r, String email) {
        world.sent.add(map("kind", "password_reset", "email", email, "known", world.byLogin(email) != null));
        return true;
    }

    private Boolean remoteUserResendConfirmation(Request r, String email) {
        world.sent.add(map("kind", "confirmation", "email", email, "known", world.byLogin(email) != null));
        return true;
    }

    private Boolean change(String auth, Consumer<User> change) throws BallyhooException {
        User user = world.auth(auth);
        change.accept(user);
        accountChanged(user);
        return true;
    }

    private Boolean remoteUserSetName(Request r, String auth, String name) throws BallyhooException {
        return change(auth, user -> user.name = name);
    }

    private Boolean remoteUserSetEmail(Request r, String auth, String email) throws BallyhooException {
        User other = world.byLogin(email);
        if (!email.contains("@") || (other != null && other != world.auth(auth))) throw error(BAD_REQUEST, "Email already in use");
        return change(auth, user -> user.email = email);
    }

    private Boolean remoteUserSetUsername(Request r, String auth, String username) throws BallyhooException {
        User other = world.byLogin(username);
        if (username.isEmpty() || (other != null && other != world.auth(auth))) throw error(BAD_REQUEST, "Username already in use");
        return change(auth, user -> user.username = username);
    }

    private Boolean remoteUserSetTitle(Request r, String auth, String title) throws BallyhooException {
        return change(auth, user -> user.title = title);
    }

    private Boolean remoteUserSetLocation(Request r, String auth, String location) throws BallyhooException {
        return change(auth, user -> user.location = location);
    }

    private Boolean remoteUserSetPhone(Request r, String auth, String phone) throws BallyhooException {
        return change(auth, user -> user.phone = phone);
    }

    private Boolean remoteUserSetStatus(Request r, String auth, String status) throws BallyhooException {
        return change(auth, user -> user.status = status);
    }

    private Boolean remoteUserSetOnCall(Request r, String auth, Boolean onCall) throws BallyhooException {
        return change(auth, user -> user.onCall = onCall);
    }

    private Boolean remoteUserSetUnavailable(Request r, String auth, Integer minutes, String reason) throws BallyhooException {
        return change(auth, user -> {
            user.unavailableUntil = now() + minutes * 60;
            user.unavailableReason = reason;
        });
    }

    private Boolean remoteUserCancelUnavailable(Request r, String auth) throws BallyhooException {
        return change(auth, user -> {
            user.unavailableUntil = 0;
            user.unavailableReason = "";
        });
    }

    private HashMap<String, Object> remoteUserSetAvatar(Request r, String auth) throws BallyhooException, IOException {
        User user = world.auth(auth);
        user.avatar = payload(r);
        user.avatarAt = now();
        accountChanged(user);
        return (HashMap<String, Object>) world.userMap(user).get("avatar");
    }

    /** The path of the user's help space (the app puts it on its own link host). */
    private String remoteUserGetPersonalRoomUrl(Request r, String auth) throws BallyhooException {
        return "/meet/" + world.auth(auth).username;
    }

    private Object[] remoteUserGetPermissions(Request r, String auth) throws BallyhooException {
        return (world.auth(auth).member ? World.strings(world.enterprise.getAsJsonArray("permissions")) : world.permissions).toArray();
    }

    private Object[] remoteUserGetEnterprises(Request r, String auth) throws BallyhooException {
        return world.auth(auth).member ? new Object[]{map("token", world.enterprise.get("token").getAsString())} : new Object[0];
    }

    private HashMap<String, Object> remoteUserGetBranding(Request r, Integer userId) throws BallyhooException {
        return world.brandingMap(world.user(userId));
    }

    private void enterprise(String token) throws BallyhooException {
        if (!world.enterprise.get("token").getAsString().equals(token)) throw error(BAD_REQUEST, "No such enterprise");
    }

    private HashMap<String, Object> remoteEnterpriseGetInfo(Request r, String token) throws BallyhooException {
        enterprise(token);
        return world.enterpriseMap();
    }

    private Object[] remoteEnterpriseGetUsers(Request r, String token) throws BallyhooException {
        enterprise(token);
        List<HashMap<String, Object>> users = new ArrayList<>();
        for (User user : world.users.values()) if (user.member) users.add(world.contactMap(me, user));
        return users.toArray();
    }

    private Object[] remoteEnterpriseGetCallTags(Request r, String token) throws BallyhooException {
        enterprise(token);
        return World.strings(world.enterprise.getAsJsonArray("call_tags")).toArray();
    }
    //endregion

    //region contacts and directory
    private List<HashMap<String, Object>> contacts(User viewer, String query, boolean favoritesOnly, boolean team) {
        List<HashMap<String, Object>> entries = new ArrayList<>();
        for (User user : world.users.values()) {
            boolean colleague = user.member && viewer.member;
            boolean listed = team ? colleague : viewer.contacts.contains(user.id) || favoritesOnly && colleague;
            if (user != viewer && !user.anonymous && listed && World.matches(user, query)
                    && (!favoritesOnly || viewer.favorites.contains(user.id))) {
                entries.add(world.contactMap(viewer, user));
            }
        }
        return entries;
    }

    private HashMap<String, Object> remoteUserSearchContacts(Request r, String auth, String query, Integer page, Integer size) throws BallyhooException {
        return World.page(contacts(world.auth(auth), query, false, false), page, size);
    }

    private HashMap<String, Object> remoteUserSearchFavorites(Request r, String auth, String query, Integer page, Integer size) throws BallyhooException {
        return World.page(contacts(world.auth(auth), query, true, false), page, size);
    }

    private HashMap<String, Object> remoteUserSearchTeam(Request r, String auth, String query, Integer page, Integer size) throws BallyhooException {
        return World.page(contacts(world.auth(auth), query, false, true), page, size);
    }

    private HashMap<String, Object> remoteUserSearchAllContacts(Request r, String auth, String query, Integer page, Integer size) throws BallyhooException {
        User viewer = world.auth(auth);
        List<HashMap<String, Object>> entries = contacts(viewer, query, false, false);
        for (HashMap<String, Object> colleague : contacts(viewer, query, false, true)) {
            if (!viewer.contacts.contains((Integer) colleague.get("id"))) entries.add(colleague);
        }
        return World.page(entries, page, size);
    }

    private HashMap<String, Object> remoteEnterpriseSearchUsers(Request r, String enterpriseToken, String auth, String query, Integer page, Integer size) throws BallyhooException {
        enterprise(enterpriseToken);
        User viewer = world.auth(auth);
        if (!viewer.member) throw error(PERMISSION_DENIED, "Not in this enterprise");
        return World.page(contacts(viewer, query, false, true), page, size);
    }

    private HashMap<String, Object> groups(String auth, String query, boolean favoritesOnly, Integer page, Integer size) throws BallyhooException {
        User viewer = world.auth(auth);
        List<HashMap<String, Object>> entries = new ArrayList<>();
        for (Group group : world.groups.values()) {
            if (viewer.member && group.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    && (!favoritesOnly || viewer.favoriteGroups.contains(group.id))) {
                entries.add(world.groupMap(viewer, group));
            }
        }
        return World.page(entries, page, size);
    }

    private HashMap<String, Object> remoteUserSearchOnCallGroups(Request r, String auth, String query, Integer page, Integer size) throws BallyhooException {
        return groups(auth, query, false, page, size);
    }

    private HashMap<String, Object> remoteUserSearchOnCallGroupFavorites(Request r, String auth, String query, Integer page, Integer size) throws BallyhooException {
        return groups(auth, query, true, page, size);
    }

    private Object[] remoteSearchUser(Request r, String auth, String query, Integer size) throws BallyhooException {
        User viewer = world.auth(auth);
        List<HashMap<String, Object>> found = new ArrayList<>();
        for (User user : world.users.values()) {
            if (user != viewer && !user.anonymous && !query.isEmpty() && World.matches(user, query) && found.size() < size) {
                found.add(world.userMap(user));
            }
        }
        return found.toArray();
    }

    private Object[] remoteRecommendSyncAddressbook(Request r, String auth, Object[] emails) throws BallyhooException {
        User viewer = world.auth(auth);
        List<String> known = new ArrayList<>();
        for (Object email : emails) {
            User user = world.byLogin(String.valueOf(email));
            if (user != null && user != viewer && String.valueOf(email).contains("@")) {
                known.add(Utils.convertToMD5(String.valueOf(email).toLowerCase(Locale.ROOT)));
            }
        }
        return known.toArray();
    }

    private HashMap<String, Object> remoteUserGetContact(Request r, String auth, Integer id) throws BallyhooException {
        return world.contactMap(world.auth(auth), world.user(id));
    }

    private Boolean remoteContactDelete(Request r, String auth, Object id) throws BallyhooException {
        User user = world.auth(auth), other = world.user(id);
        if (!user.contacts.remove(other.id)) throw error(BAD_REQUEST, "Not a contact");
        other.contacts.remove(user.id);
        user.favorites.remove(other.id);
        other.favorites.remove(user.id);
        pushTo(other, "contact_removed", other.id, String.valueOf(user.id));
        return true;
    }

    private Boolean favorite(String auth, Object id, boolean favorite) throws BallyhooException {
        User user = world.auth(auth), other = world.user(id);
        if (!user.contacts.contains(other.id) && !(user.member && other.member)) throw error(BAD_REQUEST, "Not a contact");
        if (favorite) user.favorites.add(other.id); else user.favorites.remove(other.id);
        return true;
    }

    private Boolean remoteContactFavorite(Request r, String auth, Object id) throws BallyhooException {
        return favorite(auth, id, true);
    }

    private Boolean remoteContactUnfavorite(Request r, String auth, Object id) throws BallyhooException {
        return favorite(auth, id, false);
    }

    private Boolean groupFavorite(String auth, Object id, boolean favorite) throws BallyhooException {
        User user = world.auth(auth);
        Group group = world.groups.get(Integer.valueOf(String.valueOf(id)));
        if (group == null || !user.member) throw error(BAD_REQUEST, "No such group");
        if (favorite) user.favoriteGroups.add(group.id); else user.favoriteGroups.remove(group.id);
        return true;
    }

    private Boolean remoteGroupFavorite(Request r, String auth, Object id) throws BallyhooException {
        return groupFavorite(auth, id, true);
    }

    private Boolean remoteGroupUnfavorite(Request r, String auth, Object id) throws BallyhooException {
        return groupFavorite(auth, id, false);
    }

    private Boolean remoteContactSendInvite(Request r, String auth, Integer id) throws BallyhooException {
        User user = world.auth(auth), other = world.user(id);
        world.sent.add(map("kind", "contact_invite", "from", user.id, "to", other.id, "email", other.email));
        return true;
    }
    //endregion

    //region contact requests
    private Boolean remoteContactRequestCreate(Request r, String auth, String recipient, String message) throws BallyhooException {
        User user = world.auth(auth);
        User to = world.byLogin(recipient);
        if (to == null && recipient.matches("\\d+")) to = world.users.get(Integer.valueOf(recipient));
        if (to == null && !recipient.contains("@") || to == user) throw error(BAD_REQUEST, "Invalid recipient");
        for (ContactRequest other : world.contactRequests.values()) {
            boolean samePair = other.from == user && (to != null ? other.to == to : recipient.equalsIgnoreCase(other.email))
                    || to != null && other.from == to && other.to == user;
            if (samePair) throw error(BAD_REQUEST, "Duplicate friend request");
        }
        if (to != null && user.contacts.contains(to.id)) throw error(BAD_REQUEST, "Duplicate friend request");
        ContactRequest request = new ContactRequest();
        request.id = world.next();
        request.from = user;
        request.to = to;
        request.email = to == null ? recipient : to.email;
        request.message = message;
        request.sentAt = now();
        world.contactRequests.put(request.id, request);
        if (to != null) pushTo(to, "contact_request_added", to.id, world.requestMap(request, true));
        return true;
    }

    private Object[] remoteContactRequestGet(Request r, String auth, String direction) throws BallyhooException {
        User user = world.auth(auth);
        boolean incoming = "incoming".equals(direction);
        List<HashMap<String, Object>> requests = new ArrayList<>();
        for (ContactRequest request : world.contactRequests.values()) {
            if ((incoming ? request.to : request.from) == user) requests.add(world.requestMap(request, incoming));
        }
        return requests.toArray();
    }

    private Boolean remoteContactRequestUpdate(Request r, String auth, Object id, String action) throws BallyhooException {
        User user = world.auth(auth);
        ContactRequest request = world.contactRequests.get(Integer.valueOf(String.valueOf(id)));
        if (request == null) throw error(BAD_REQUEST, "No such contact request");
        boolean byRecipient = "accept".equals(action) || "reject".equals(action);
        if (!byRecipient && !"cancel".equals(action)) throw error(BAD_REQUEST, "Invalid action");
        if ((byRecipient ? request.to : request.from) != user) throw error(PERMISSION_DENIED, "Not your contact request");
        world.contactRequests.remove(request.id);
        User other = byRecipient ? request.from : request.to;
        if (other != null) pushTo(other, "contact_request_removed", other.id, request.id);
        pushTo(user, "contact_request_removed", user.id, request.id);
        if ("accept".equals(action)) {
            user.contacts.add(other.id);
            other.contacts.add(user.id);
            pushTo(other, "contact_added", other.id, world.contactMap(other, user));
            pushTo(user, "contact_added", user.id, world.contactMap(user, other));
        }
        return true;
    }
    //endregion

    //region disclaimer, devices, connection, diagnostics
    private HashMap<String, Object> disclaimer(User user) {
        boolean shown = user.member && world.enterprise.has("disclaimer");
        return map("needs_acceptance", shown && !user.disclaimerAccepted,
                "delete_user_upon_decline", shown && world.enterprise.getAsJsonObject("disclaimer").get("delete_user_upon_decline").getAsBoolean(),
                "enterprise_name", shown ? world.enterprise.get("name").getAsString() : "",
                "disclaimer_text", shown ? world.enterprise.getAsJsonObject("disclaimer").get("text").getAsString() : "");
    }

    private HashMap<String, Object> remoteDisclaimerGet(Request r, String auth) throws BallyhooException {
        return disclaimer(world.auth(auth));
    }

    private HashMap<String, Object> remoteDisclaimerGetForMeetingRoom(Request r, String auth, String room) throws BallyhooException {
        User user = world.auth(auth);
        // An on-call group's link (its query names the group) has the enterprise's disclaimer, as the caller's own.
        return disclaimer(room.contains("group_id=") ? user : roomOwner(room));
    }

    private Boolean accept(User user, Boolean accept) {
        user.disclaimerAccepted = accept;
        if (!accept && (Boolean) disclaimer(user).get("delete_user_upon_decline")) {
            world.users.remove(user.id);
            world.authTokens.values().removeIf(u -> u == user);
        }
        return true;
    }

    private Boolean remoteDisclaimerAccept(Request r, String auth, Boolean accept) throws BallyhooException {
        return accept(world.auth(auth), accept);
    }

    private Boolean remoteDisclaimerAcceptForMeetingRoom(Request r, String auth, String room, Boolean accept) throws BallyhooException {
        User user = world.auth(auth);
        world.sent.add(map("kind", "room_disclaimer", "user", user.id, "room", room, "accepted", accept));
        return true;
    }

    private Boolean remoteDeviceSetState(Request r, String state) {
        deviceState = state;
        return true;
    }

    private Boolean remoteDeviceSetPushId(Request r, String auth, byte[] pushId, String type, String deviceId) throws BallyhooException {
        world.auth(auth).pushIds.add(new String(pushId, StandardCharsets.UTF_8));
        return true;
    }

    private Boolean remoteDeviceDeletePushId(Request r, String auth, String pushId) throws BallyhooException {
        return world.auth(auth).pushIds.remove(pushId);
    }

    private Boolean remoteConnPing(Request r) {
        return true;
    }

    private Boolean remoteConnRegister(Request r, String auth, String deviceId) throws BallyhooException {
        bind(world.auth(auth));
        return true;
    }

    private Boolean remoteConnUnregister(Request r, String auth, String deviceId) throws BallyhooException {
        if (world.auth(auth) == me) bind(null);
        return true;
    }

    private Boolean remoteDiagnosticAnalytics(Request r, String auth, HashMap<String, Object> analytics) throws BallyhooException {
        world.sent.add(map("kind", "analytics", "user", world.auth(auth).id, "device_state", deviceState, "data", analytics));
        return true;
    }

    private Boolean remoteDiagnosticUploadLogFile(Request r, String auth, String deviceId, String uploadId) throws BallyhooException, IOException {
        world.sent.add(map("kind", "log_file", "user", world.auth(auth).id, "device_id", deviceId, "upload_id", uploadId, "data", payload(r)));
        return true;
    }
    //endregion

    //region sessions and video requests
    private Session mine(String sessionId) throws BallyhooException {
        Session session = world.session(sessionId);
        if (!session.users.contains(me())) throw error(PERMISSION_DENIED, "Not in this session");
        return session;
    }

    private HashMap<String, Object> created(Session session, User creator) {
        for (User user : session.users) {
            if (user != creator) pushTo(user, "session_created", user.id, world.sessionMap(session));
        }
        return world.sessionMap(session);
    }

    private HashMap<String, Object> remoteSessionCreate(Request r, String auth, Object[] userIds) throws BallyhooException {
        User user = world.auth(auth);
        List<User> users = new ArrayList<>(List.of(user));
        for (Object id : userIds) if (!users.contains(world.user(id))) users.add(world.user(id));
        return created(world.newSession(users), user);
    }

    private HashMap<String, Object> remoteSessionCreateWithContact(Request r, String auth, Integer contactId) throws BallyhooException {
        User user = world.auth(auth), contact = world.user(contactId);
        for (Session session : world.sessions.values()) {
            if (session.owner == null && session.users.size() == 2 && session.users.contains(user) && session.users.contains(contact)) {
                return world.sessionMap(session);
            }
        }
        return created(world.newSession(List.of(user, contact)), user);
    }

    private Object[] sessionMaps(User user, Set<User> exactly) {
        List<HashMap<String, Object>> found = new ArrayList<>();
        List<Session> sessions = new ArrayList<>(world.sessions.values());
        sessions.sort((a, b) -> b.updatedAt - a.updatedAt);
        for (Session session : sessions) {
            if (session.users.contains(user) && (exactly == null || exactly.equals(new HashSet<>(session.users)))) {
                found.add(world.sessionMap(session));
            }
        }
        return found.toArray();
    }

    private Object[] remoteSessionGetRecent(Request r, String auth) throws BallyhooException {
        return sessionMaps(world.auth(auth), null);
    }

    private Object[] remoteSessionGetWithUsers(Request r, String auth, Object[] userIds) throws BallyhooException {
        User user = world.auth(auth);
        Set<User> users = new HashSet<>(List.of(user));
        for (Object id : userIds) users.add(world.user(id));
        return sessionMaps(user, users);
    }

    private HashMap<String, Object> remoteSessionGetById(Request r, String auth, String id) throws BallyhooException {
        world.auth(auth);
        return world.sessionMap(mine(id));
    }

    private User roomOwner(String url) throws BallyhooException {
        User owner = world.byLogin(url.substring(url.lastIndexOf('/') + 1));
        if (owner == null) throw error(BAD_REQUEST, "No such room: " + url);
        return owner;
    }

    /** The personal room of a user: one session owned by that user, joined by whoever enters it. */
    private Session personalRoom(User owner) {
        for (Session session : world.sessions.values()) if (session.owner == owner) return session;
        Session session = world.newSession(List.of(owner));
        session.owner = owner;
        return session;
    }

    private HashMap<String, Object> remoteSessionGetPersonalRoomFor(Request r, String auth, String url) throws BallyhooException {
        User user = world.auth(auth);
        Session session = personalRoom(roomOwner(url));
        if (!session.users.contains(user)) session.users.add(user);
        return world.sessionMap(session);
    }

    private HashMap<String, Object> remoteSessionGeneratePin(Request r, String auth) throws BallyhooException {
        Session session = personalRoom(world.auth(auth));
        session.pin = String.format(Locale.ROOT, "%06d", Math.abs(World.token().hashCode()) % 1_000_000);
        return world.sessionMap(session);
    }

    private HashMap<String, Object> remoteSessionClearPin(Request r, String auth) throws BallyhooException {
        Session session = personalRoom(world.auth(auth));
        session.pin = null;
        return world.sessionMap(session);
    }

    private void updated(Session session) {
        session.updatedAt = now();
        for (User user : session.users) pushTo(user, "session_updated", user.id, world.sessionMap(session));
    }

    private HashMap<String, Object> remoteSessionAddUser(Request r, String sessionId, String userId) throws BallyhooException {
        Session session = mine(sessionId);
        User user = world.user(userId);
        if (!session.users.contains(user)) {
            session.users.add(user);
            updated(session);
        }
        return world.sessionMap(session);
    }

    private Boolean remoteSessionLeave(Request r, String sessionToken) throws BallyhooException {
        Session session = mine(sessionToken);
        session.users.remove(me);
        updated(session);
        pushTo(me, "session_removed", me.id, session.id);
        return true;
    }

    private HashMap<String, Object> request(Session session, User from, List<User> to) throws BallyhooException {
        Room room = world.room(session, from);
        VideoRequest request = new VideoRequest();
        request.id = world.nextId("r");
        request.session = session;
        request.from = from;
        request.room = room;
        world.videoRequests.put(request.id, request);
        int sent = 0, busy = 0, away = 0;
        String reason = "";
        for (User user : to) {
            if (user.unavailableUntil > now()) {
                away++;
                reason = user.unavailableReason;
                continue;
            }
            if (user.connections.isEmpty()) continue;
            if (world.busy(user)) {
                busy++;
                continue;
            }
            pushTo(user, "session_video_requested", user.id, session.id, room.id, request.id, world.contactMap(user, from));
            request.rung.add(user);
            sent++;
        }
        // A help space needs nobody rung: its owner may wait in it, or come when rung later.
        if (sent == 0 && session.owner == null) {
            request.open = false;
            // Refused as unavailable, with the reason given, only when every callee is.
            boolean unavailable = away > 0 && away == to.size();
            room.call.reason = busy > 0 ? "busy" : unavailable ? "not_available" : "not_reachable";
            if (unavailable) throw error(USER_NOT_AVAILABLE, reason);
            throw busy > 0 ? error(CALL_BUSY, "Call busy") : error(USER_NOT_REACHABLE, "User not reachable");
        }
        return map("request_id", request.id, "gss_session_auth", world.grant(room, from));
    }

    private HashMap<String, Object> remoteSessionSendVideoRequest(Request r, String sessionId) throws BallyhooException {
        Session session = mine(sessionId);
        // In a help space only its owner is rung, not the guests who came before.
        List<User> others = new ArrayList<>(session.owner != null ? List.of(session.owner) : session.users);
        others.remove(me);
        return request(session, me, others);
    }

    private Boolean remoteSessionVideoInviteWithContact(Request r, String auth, String sessionToken, String roomId, Integer contactId) throws BallyhooException {
        User user = world.auth(auth), contact = world.user(contactId);
        Session session = mine(sessionToken);
        // The app names the room by the id of its call.
        if (session.room == null || !session.room.id.equals(roomId) && !session.room.call.id.equals(roomId)) throw error(BAD_REQUEST, "No such room: " + roomId);
        if (!session.users.contains(contact)) {
            session.users.add(contact);
            session.room.call.callees.add(contact);
            updated(session);
        }
        request(session, user, List.of(contact));
        return true;
    }

    private VideoRequest openRequest(Session session, String requestId) throws BallyhooException {
        VideoRequest request = world.videoRequests.get(requestId);
        if (request == null || request.session != session || !request.open) throw error(BAD_REQUEST, "No such video request");
        return request;
    }

    private HashMap<String, Object> remoteSessionAcceptVideoRequest(Request r, String sessionId, String requestId) throws BallyhooException {
        Session session = mine(sessionId);
        VideoRequest request = openRequest(session, requestId);
        if (request.from == me) throw error(BAD_REQUEST, "Own video request");
        request.open = false;
        request.room.call.answered = true;
        pushTo(request.from, "session_video_request_accepted", request.from.id, session.id, request.id, String.valueOf(me.id));
        // The others it rang (an on-call group's members) stop ringing, as when the caller cancels.
        for (User user : request.rung) {
            if (user != me) pushTo(user, "session_video_request_canceled", user.id, session.id, String.valueOf(request.from.id), request.id);
        }
        return world.grant(request.room, me);
    }

    private Boolean remoteSessionDeclineVideoRequest(Request r, String sessionId, String requestId, Integer code, String reason) throws BallyhooException {
        Session session = mine(sessionId);
        VideoRequest request = openRequest(session, requestId);
        request.open = false;
        request.room.call.reason = new String[]{"declined", "busy", "no_answer", "no_experts"}[Math.max(0, Math.min(code, 3))];
        pushTo(request.from, "session_video_request_declined", request.from.id, session.id, String.valueOf(me.id), request.id, code, reason);
        return true;
    }

    private Boolean remoteSessionCancelVideoRequest(Request r, String sessionToken, String requestId) throws BallyhooException {
        Session session = mine(sessionToken);
        VideoRequest request = openRequest(session, requestId);
        if (request.from != me) throw error(PERMISSION_DENIED, "Not your video request");
        request.open = false;
        request.room.call.reason = "canceled";
        for (User user : session.users) {
            if (user != me) pushTo(user, "session_video_request_canceled", user.id, session.id, String.valueOf(me.id), request.id);
        }
        return true;
    }

    /** A call to an on-call group: a session with its other members, all of them rung; the first to accept takes it. */
    private HashMap<String, Object> remoteSessionGetHelp(Request r, String auth, Integer enterpriseId, Integer groupId) throws BallyhooException {
        User user = world.auth(auth);
        Group group = world.groups.get(groupId);
        if (group == null || enterpriseId != world.enterprise.get("id").getAsInt()) throw error(BAD_REQUEST, "No such group: " + groupId);
        List<User> experts = new ArrayList<>(group.members);
        experts.remove(user);
        List<User> users = new ArrayList<>(List.of(user));
        users.addAll(experts);
        return request(world.newSession(users), user, experts);
    }

    private HashMap<String, Object> remoteSessionGetSessionAuth(Request r, String sessionToken) throws BallyhooException {
        Session session = mine(sessionToken);
        return world.grant(world.room(session, me), me);
    }

    private Object[] remoteSessionGetRecentCalls(Request r, String auth) throws BallyhooException {
        User user = world.auth(auth);
        List<HashMap<String, Object>> recent = new ArrayList<>();
        for (Call call : world.calls.values()) {
            boolean outgoing = call.caller == user;
            if (!outgoing && !call.callees.contains(user) || call.callees.isEmpty()) continue;
            User other = outgoing ? call.callees.get(0) : call.caller;
            recent.add(0, map("callable", world.contactMap(user, other), "callable_type", "contact",
                    "is_outgoing", outgoing, "start_time", call.start,
                    "duration", call.end > 0 ? call.end - call.start : 0, "reason", call.reason,
                    "is_successful", call.answered, "tags", call.tags.toArray(), "call_id", call.id,
                    "contact_token", String.valueOf(other.id)));
        }
        return recent.toArray();
    }
    //endregion

    //region after a call
    private Call call(String auth, String callId) throws BallyhooException {
        User user = world.auth(auth);
        Call call = world.calls.get(callId);
        if (call == null) throw error(BAD_REQUEST, "No such call");
        if (call.caller != user && !call.callees.contains(user)) throw error(PERMISSION_DENIED, "Not your call");
        return call;
    }

    private Boolean remoteCallAddComment(Request r, String auth, String callId, String comment) throws BallyhooException {
        Call call = call(auth, callId);
        HashMap<String, Object> entry = map("comment", comment, "author_name", me.name, "time", now());
        if (me.avatar != null) entry.put("author_avatar_url", ((HashMap<?, ?>) world.userMap(me).get("avatar")).get("url"));
        call.comments.add(entry);
        return true;
    }

    private Object[] remoteCallGetComments(Request r, String auth, String callId) throws BallyhooException {
        return call(auth, callId).comments.toArray();
    }

    private Boolean remoteCallAddTags(Request r, String auth, String callId, Object[] tags) throws BallyhooException {
        Call call = call(auth, callId);
        for (Object tag : tags) if (!call.tags.contains(String.valueOf(tag))) call.tags.add(String.valueOf(tag));
        return true;
    }

    private Boolean remoteCallSetTags(Request r, String auth, String callId, Object[] tags) throws BallyhooException {
        call(auth, callId).tags.clear();
        return remoteCallAddTags(r, auth, callId, tags);
    }

    private Object[] remoteCallGetTags(Request r, String auth, String callId) throws BallyhooException {
        return call(auth, callId).tags.toArray();
    }

    private Boolean remoteCallSetRating(Request r, String auth, String callId, Integer rating) throws BallyhooException {
        Call call = call(auth, callId);
        if (rating < 0 || rating > 5) throw error(BAD_REQUEST, "Rating out of range");
        call.ratings.put(me.id, rating);
        return true;
    }

    private HashMap<String, Object> remoteCallGetSurvey(Request r, String auth, String callId) throws BallyhooException {
        return map("url", world.webUrl + "/survey/" + call(auth, callId).id);
    }

    private Boolean remoteCallAddAttachment(Request r, String auth, String callId, String description, String name, String type, Integer size) throws BallyhooException, IOException {
        Call call = call(auth, callId);
        byte[] data = payload(r);
        if (data.length != size) throw error(BAD_REQUEST, "Attachment size mismatch");
        call.attachments.add(map("description", description, "name", name, "type", type, "data", data, "user", me.id));
        return true;
    }
    //endregion

    //region links and invites
    private HashMap<String, Object> remoteLinkCreate(Request r, String auth, String type, String options) throws BallyhooException {
        User user = world.auth(auth);
        if (!Arrays.asList("otu", "mhs", "tpi").contains(type)) throw error(BAD_REQUEST, "Invalid link type");
        String id = world.nextId("l");
        HashMap<String, Object> link = map("id", id, "type", type, "url", world.webUrl + "/links/" + id,
                "signature", Utils.convertToMD5(World.token()), "owner_id", user.id, "owner_name", user.name,
                "options", options, "created_at", now(), "sent", 0);
        world.links.put(id, link);
        return map("url", link.get("url"), "signature", link.get("signature"));
    }

    private HashMap<String, Object> link(String idOrUrl) throws BallyhooException {
        for (HashMap<String, Object> link : world.links.values()) {
            if (link.get("id").equals(idOrUrl) || link.get("url").equals(idOrUrl)) return link;
        }
        throw error(BAD_REQUEST, "No such link");
    }

    private HashMap<String, Object> remoteLinkGetInfo(Request r, String auth, String linkId) throws BallyhooException {
        world.auth(auth);
        return new HashMap<>(link(linkId));
    }

    /** [sent, sms status, email status]: 0 sent, 1 nothing to send to, else the error code. */
    private Object[] invite(String kind, String name, String email, String phone, String message, Object about) {
        int sms = phone.isEmpty() ? 1 : phone.matches("\\+[1-9]\\d{6,14}") ? 0 : INVALID_E164_NUMBER;
        int mail = email.isEmpty() ? 1 : email.matches("[^@\\s]+@[^@\\s]+") ? 0 : BAD_REQUEST;
        world.sent.add(map("kind", kind, "from", me.id, "name", name, "email", email, "phone", phone,
                "message", message, "about", about, "sms_invite_status", sms, "email_invite_status", mail));
        return new Object[]{sms == 0 || mail == 0, sms, mail};
    }

    private HashMap<String, Object> remoteLinkSend(Request r, String auth, String name, String email, String phone, String message, String url, String signature) throws BallyhooException {
        world.auth(auth);
        HashMap<String, Object> link = link(url);
        if (!link.get("signature").equals(signature)) throw error(PERMISSION_DENIED, "Invalid link signature");
        Object[] result = invite("link", name, email, phone, message, link.get("id"));
        if ((Boolean) result[0]) link.put("sent", (Integer) link.get("sent") + 1);
        return map("sent", result[0], "sms_invite_status", result[1], "email_invite_status", result[2]);
    }

    private Object[] remoteSessionSendThirdPartyInvite(Request r, String auth, String sessionId, String name, String email, String phone, String body) throws BallyhooException {
        world.auth(auth);
        Object[] result = invite("third_party", name, email, phone, body, mine(sessionId).id);
        return new Object[]{result[0], "", result[1], result[2]};
    }
    //endregion
}
