package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for the servers' storage: accounts, contacts, sessions, calls and session-server rooms,
 * kept in memory while the stand-in runs. The enterprise, its users, groups, call tags and
 * disclaimer come from the data file. Everything is read and changed under this object's lock;
 * the maps built here are the ones the clients' Deserializer reads.
 */
final class World {
    static final int AUTH_TOKEN_EXPIRED = 401, PERMISSION_DENIED = 403, BAD_REQUEST = 400,
            INVALID_STATE_CHANGE = 409, INVALID_PASSWORD = 1001, USER_NOT_REACHABLE = 2001,
            USER_NOT_AVAILABLE = 2002, CALL_BUSY = 2003, INVALID_E164_NUMBER = 3001;

    static final class User {
        final int id;
        String name, username, email, password, title = "", location = "", phone = "", status = "";
        /** Why the user is unavailable, kept while unavailableUntil lasts. */
        String unavailableReason = "";
        String licenseType = "team";
        boolean expert, onCall, anonymous, member, disclaimerAccepted, oauth;
        int unavailableUntil, avatarAt;
        byte[] avatar;
        final Set<Integer> contacts = new LinkedHashSet<>(), favorites = new HashSet<>(), favoriteGroups = new HashSet<>();
        final Set<String> pushIds = new HashSet<>();
        final List<Galdr> connections = new ArrayList<>();

        User(int id) { this.id = id; }
    }

    static final class Group {
        int id;
        String name, description;
        final List<User> members = new ArrayList<>();
    }

    static final class ContactRequest {
        int id, sentAt;
        User from, to;
        String email, message;
    }

    static final class Session {
        String id, token, pin;
        int updatedAt;
        final List<User> users = new ArrayList<>();
        User owner;
        Room room;
    }

    static final class VideoRequest {
        String id;
        Session session;
        User from;
        Room room;
        boolean open = true;
        /** The users it rang. */
        final List<User> rung = new ArrayList<>();
    }

    static final class Call {
        String id, reason = "";
        User caller;
        final List<User> callees = new ArrayList<>();
        int start, end;
        boolean answered;
        final List<String> tags = new ArrayList<>();
        final List<HashMap<String, Object>> comments = new ArrayList<>(), attachments = new ArrayList<>();
        final Map<Integer, Integer> ratings = new HashMap<>();
    }

    /** A session-server session: the state map of the call and its participants. */
    static final class Room {
        String id, hostPid = "";
        Call call;
        Session session;
        User organizer;
        boolean ready, ended, recording;
        int revision, zindex;
        HashMap<String, Object> state;
        final Map<String, Participant> participants = new LinkedHashMap<>();
        final Map<String, HashMap<String, Object>> resources = new LinkedHashMap<>();
        final List<String[]> drawn = new ArrayList<>();
        final Map<String, Stream> streams = new HashMap<>();
    }

    static final class Participant {
        String id, token, deviceId, name = "", avatarUrl = "";
        User user;
        Room room;
        Gss connection;
        boolean joined, waiting;
        /** A guest's join held in the reception: its arguments, and where its answer goes. */
        Object[] schemas;
        HashMap<String, Object> meta;
        BlockingQueue<Object> admission;
    }

    /** A direct stream between two participants; each end has its tokens and relaying connection. */
    static final class Stream {
        String id;
        final Participant[] ends = new Participant[2];
        final String[] connTokens = {World.token(), World.token()}, msgTokens = {World.token(), World.token()};
        final Gss[] relays = new Gss[2];
    }

    final String productName, passwordPolicy;
    final int passwordMinLength;
    final JsonObject enterprise;
    final List<String> permissions;
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> authTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<Integer, ContactRequest> contactRequests = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, VideoRequest> videoRequests = new HashMap<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final Map<String, Room> rooms = new HashMap<>();
    /** Session-server tokens handed out with a session's auth: token to [room, user]. */
    final Map<String, Object[]> gssGrants = new HashMap<>();
    final Map<String, Participant> participants = new HashMap<>();
    final Map<String, HashMap<String, Object>> links = new LinkedHashMap<>();
    /** What the clients sent to be kept: invites, analytics, log files. */
    final List<HashMap<String, Object>> sent = new ArrayList<>();
    String gssUrl, webUrl;
    private int next;

    World(JsonObject data) {
        productName = data.get("product_name").getAsString();
        passwordPolicy = data.get("password_policy").getAsString();
        passwordMinLength = data.get("password_min_length").getAsInt();
        permissions = strings(data.getAsJsonArray("permissions"));
        enterprise = data.getAsJsonObject("enterprise");
        for (JsonElement element : enterprise.getAsJsonArray("users")) {
            JsonObject u = element.getAsJsonObject();
            User user = newUser(u.get("name").getAsString(), u.get("email").getAsString(), u.get("password").getAsString());
            user.username = u.get("username").getAsString();
            user.title = u.get("title").getAsString();
            user.location = u.get("location").getAsString();
            user.licenseType = u.get("license_type").getAsString();
            user.expert = u.get("expert").getAsBoolean();
            user.oauth = u.has("oauth2") && u.get("oauth2").getAsBoolean();
        }
        for (JsonElement element : enterprise.getAsJsonArray("groups")) {
            JsonObject g = element.getAsJsonObject();
            Group group = new Group();
            group.id = g.get("id").getAsInt();
            group.name = g.get("name").getAsString();
            group.description = g.get("description").getAsString();
            for (String member : strings(g.getAsJsonArray("members"))) {
                group.members.add(byLogin(member));
            }
            groups.put(group.id, group);
        }
    }

    static List<String> strings(JsonArray array) {
        List<String> strings = new ArrayList<>();
        for (JsonElement element : array) strings.add(element.getAsString());
        return strings;
    }

    static int now() { return (int) (System.currentTimeMillis() / 1000); }

    static String token() { return UUID.randomUUID().toString(); }

    int next() { return ++next; }

    String nextId(String prefix) { return prefix + next(); }

    static BallyhooException error(int code, String message) { return new BallyhooException(code, message); }

    //region accounts
    User newUser(String name, String email, String password) {
        User user = new User(next());
        user.name = name;
        user.email = email;
        user.password = password;
        String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : "guest";
        user.username = byLogin(local) == null ? local : local + user.id;
        user.member = email.toLowerCase(Locale.ROOT).endsWith("@" + enterprise.get("email_domain").getAsString());
        users.put(user.id, user);
        return user;
    }

    User byLogin(String login) {
        for (User user : users.values()) {
            if (!user.anonymous && (login.equalsIgnoreCase(user.email) || login.equals(user.username))) return user;
        }
        return null;
    }

    User user(Object id) throws BallyhooException {
        User user = users.get(Integer.valueOf(String.valueOf(id)));
        if (user == null) throw error(BAD_REQUEST, "No such user: " + id);
        return user;
    }

    /** The user whose auth token this is; an unknown token has expired. */
    User auth(String token) throws BallyhooException {
        User user = authTokens.get(token);
        if (user == null) throw error(AUTH_TOKEN_EXPIRED, "Auth token expired");
        return user;
    }

    Object[] issueTokens(User user) {
        String auth = token(), refresh = token();
        authTokens.put(auth, user);
        refreshTokens.put(refresh, user);
        return new Object[]{auth, refresh};
    }

    void checkPassword(String password, String policy) throws BallyhooException {
        if (password.length() < passwordMinLength) throw error(INVALID_PASSWORD, policy);
    }

    boolean available(User user) {
        return !user.connections.isEmpty() && user.unavailableUntil <= now();
    }

    static boolean matches(User user, String query) {
        String q = query.toLowerCase(Locale.ROOT);
        return q.isEmpty() || user.name.toLowerCase(Locale.ROOT).contains(q)
                || user.username.toLowerCase(Locale.ROOT).contains(q) || user.email.toLowerCase(Locale.ROOT).contains(q);
    }
    //endregion

    //region maps the clients read
    static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private void putAvatar(HashMap<String, Object> map, User user) {
        if (user.avatar != null) {
            map.put("avatar", map("url", webUrl + "/avatars/" + user.id + "?t=" + user.avatarAt, "timestamp", user.avatarAt));
        }
    }

    HashMap<String, Object> userMap(User user) {
        HashMap<String, Object> map = map("id", user.id, "name", user.name, "username", user.username);
        putAvatar(map, user);
        return map;
    }

    HashMap<String, Object> contactMap(User viewer, User user) {
        HashMap<String, Object> map = userMap(user);
        map.put("available", available(user));
        map.put("title", user.title);
        map.put("location", user.location);
        map.put("team_member", viewer != null && viewer.member && user.member);
        map.put("is_active", true);
        map.put("favorite", viewer != null && viewer.favorites.contains(user.id));
        return map;
    }

    HashMap<String, Object> accountMap(User user) {
        HashMap<String, Object> map = userMap(user);
        map.putAll(map("email", user.email, "status", user.status, "available", available(user),
                "is_expert", user.expert, "is_expert_on_call", user.expert && user.onCall, "auth_type", user.oauth ? "oauth2" : "password",
                "disclaimer_accepted", user.disclaimerAccepted, "title", user.title, "location", user.location,
                "phone_number", user.phone, "license_type", user.licenseType));
        if (user.unavailableUntil > now()) map.put("unavailable_expires_at", user.unavailableUntil);
        // The identity provider is the HTTP server's /oauth pages: its account page and sign-out.
        if (user.oauth) map.put("oauth2", map("provider", webUrl, "account_url", webUrl + "/oauth/account?login_hint=" + user.username,
                "logout_url", webUrl + "/oauth/logout"));
        return map;
    }

    HashMap<String, Object> groupMap(User viewer, Group group) {
        boolean available = false;
        for (User member : group.members) available |= available(member);
        return map("id", group.id, "enterprise_id", enterprise.get("id").getAsInt(), "name", group.name,
                "description", group.description, "available", available, "favorite", viewer.favoriteGroups.contains(group.id));
    }

    HashMap<String, Object> requestMap(ContactRequest request, boolean incoming) {
        User other = incoming ? request.from : request.to;
        HashMap<String, Object> map = map("id", request.id, "direction", incoming ? "incoming" : "outgoing",
                "sent_at", request.sentAt, "name", other == null ? request.email : other.name,
                "email", other == null ? request.email : other.email);
        if (other != null) putAvatar(map, other);
        return map;
    }

    HashMap<String, Object> sessionMap(Session session) {
        Object[] users = new Object[session.users.size()];
        for (int i = 0; i < users.length; i++) users[i] = userMap(session.users.get(i));
        HashMap<String, Object> map = map("id", session.id, "token", session.token, "users", users,
                "updated_at", session.updatedAt, "video_active", session.room != null && session.room.ready && !session.room.ended);
        if (session.pin != null) map.put("pin", session.pin);
        return map;
    }

    HashMap<String, Object> brandingMap(User user) {
        if (user.member) return jsonMap(enterprise.getAsJsonObject("branding"));
        return map("enabled", false, "product_name", productName, "accent_color", "", "big_logo_url", "", "default_avatar_url", "");
    }

    HashMap<String, Object> enterpriseMap() {
        return map("id", enterprise.get("id").getAsInt(), "name", enterprise.get("name").getAsString(),
                "token", enterprise.get("token").getAsString(), "branding", jsonMap(enterprise.getAsJsonObject("branding")),
                "disclaimer_enabled", enterprise.has("disclaimer"));
    }

    static HashMap<String, Object> jsonMap(JsonObject object) {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.getAsJsonPrimitive().isBoolean() ? (Object) value.getAsBoolean() : value.getAsString());
        }
        return map;
    }

    /** One page (from 1) of entries, as the clients' PaginatedResult reads it. */
    static HashMap<String, Object> page(List<HashMap<String, Object>> entries, int page, int pageSize) {
        int size = Math.max(pageSize, 1), from = Math.max(page - 1, 0) * size;
        List<HashMap<String, Object>> slice = entries.subList(Math.min(from, entries.size()), Math.min(from + size, entries.size()));
        return map("entries", slice.toArray(), "page", page, "page_size", pageSize,
                "total_pages", (entries.size() + size - 1) / size, "total_entries", entries.size());
    }
    //endregion

    //region sessions and the session server
    Session newSession(List<User> users) {
        Session session = new Session();
        session.id = nextId("s");
        session.token = token();
        session.updatedAt = now();
        session.users.addAll(users);
        sessions.put(session.id, session);
        return session;
    }

    /** A session by its id or its token. */
    Session session(String idOrToken) throws BallyhooException {
        Session session = sessions.get(idOrToken);
        for (Session s : sessions.values()) if (s.token.equals(idOrToken)) session = s;
        if (session == null) throw error(BAD_REQUEST, "No such session: " + idOrToken);
        return session;
    }

    /** The session's live session-server room, made (with its call) when there is none. */
    Room room(Session session, User organizer) {
        if (session.room != null && !session.room.ended) return session.room;
        Room room = new Room();
        room.id = nextId("g");
        room.session = session;
        room.organizer = session.owner != null ? session.owner : organizer;
        room.call = new Call();
        room.call.id = nextId("c");
        room.call.caller = organizer;
        room.call.start = now();
        for (User user : session.users) if (user != organizer) room.call.callees.add(user);
        calls.put(room.call.id, room.call);
        // A room starts without recording: RECORD_SESSION joins the features when it is turned on.
        room.state = map("version", 8, "participants", new HashMap<>(), "features",
                strings(enterprise.getAsJsonArray("gss_features")).stream().filter(f -> !f.equals(RECORD_SESSION)).toArray(),
                "disabled_features", new Object[0],
                "telestration", map("uuid", token(), "pointers", new HashMap<>(), "arrows", new HashMap<>(),
                        "curves", new HashMap<>(), "push_pins", new HashMap<>(), "ar_curves", new HashMap<>(),
                        "ar_arrows", new HashMap<>(), "ar_push_pins", new HashMap<>()),
                "role", map("name", "face_to_face", "params", map("helper", "", "receiver", "", "observers", new Object[0],
                        "pen_only", false, "frozen", false, "use_photo", 0, "photo_uri", "",
                        "photo_resource", map("use_photo", 0, "use_mode", 0, "photo_uri", "", "use_photo_initiator", ""),
                        "photo_locks", new HashMap<>(), "session_ar_channel", "video",
                        "photo_transform_matrix", new Object[]{1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0})),
                "doc_sharing", docSharing("", 0, "", 0));
        rooms.put(room.id, room);
        session.room = room;
        return room;
    }

    static final String RECORD_SESSION = "record_session";

    static HashMap<String, Object> docSharing(String uuid, int mode, String presenter, int pages) {
        return map("uuid", uuid, "mode", mode, "presenter", presenter, "current_page", 0,
                "total_pages", pages, "pages", new HashMap<>(), "showing", new HashMap<>());
    }

    /** A session-server token for the user in the room, with the server to present it to. */
    HashMap<String, Object> grant(Room room, User user) {
        String token = token();
        gssGrants.put(token, new Object[]{room, user});
        return map("gss_token", token, "gss_server", gssUrl);
    }

    boolean busy(User user) {
        for (Participant p : participants.values()) {
            if (p.user == user && p.joined && !p.room.ended) return true;
        }
        return false;
    }
    //endregion
}
