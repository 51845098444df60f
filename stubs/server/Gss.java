package server;

import static server.World.AUTH_TOKEN_EXPIRED;
import static server.World.BAD_REQUEST;
import static server.World.INVALID_STATE_CHANGE;
import static server.World.PERMISSION_DENIED;
import static server.World.error;
import static server.World.map;
import static server.World.now;

import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

import server.World.Participant;
import server.World.Room;
import server.World.Stream;
import server.World.User;

/**
 * Stand-in for the session server: one client connection and the calls GssClient sends on it.
 * A participant signs in with the session-server token the account server handed out, joins,
 * and changes the room's state map; each change is applied to the stored map, gets the next
 * revision and goes to every joined participant (the sender too) as state_changed or
 * state_batch_changed. A second connection of a participant carries a direct stream.
 */
final class Gss extends Connection {
    /** The fields of a new drawing, in the order its create command lists them. */
    private static final Map<String, String[]> DRAWN_FIELDS = Map.of("pointers", new String[]{"location", "color"},
            "curves", new String[]{"points", "color"}, "arrows", new String[]{"start", "end", "color"},
            "push_pins", new String[]{"position", "color"}, "ar_curves", new String[]{"color"},
            "ar_arrows", new String[]{"color"}, "ar_push_pins", new String[]{"color"});

    Gss(World world) {
        super(world);
    }

    /** A dropped connection leaves the calls it joined. */
    @Override
    void closed() {
        for (Participant p : new ArrayList<>(world.participants.values())) {
            if (p.connection == this && (p.joined || p.waiting)) leave(p);
        }
    }

    private Participant participant(String token) throws BallyhooException {
        Participant p = world.participants.get(token);
        if (p == null) throw error(AUTH_TOKEN_EXPIRED, "Unknown participant token");
        return p;
    }

    private Participant joined(String token) throws BallyhooException {
        Participant p = participant(token);
        if (!p.joined) throw error(PERMISSION_DENIED, "Not joined");
        return p;
    }

    private static List<Participant> joined(Room room) {
        List<Participant> joined = new ArrayList<>();
        for (Participant p : room.participants.values()) if (p.joined) joined.add(p);
        return joined;
    }

    private static void pushJoined(Room room, String method, Object... params) {
        for (Participant p : joined(room)) p.connection.push(method, params);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> node(Object map, String key) {
        return (HashMap<String, Object>) ((Map<String, Object>) map).get(key);
    }

    //region signing in, joining and leaving
    private HashMap<String, Object> remoteAuthenticate(Request r, String gssToken, String auth, String deviceId) throws BallyhooException {
        Object[] grant = world.gssGrants.get(gssToken);
        if (grant == null || world.authTokens.get(auth) != grant[1]) throw error(AUTH_TOKEN_EXPIRED, "Invalid session token");
        Room room = (Room) grant[0];
        if (room.ended) throw error(2004, "Call ended");
        Participant p = new Participant();
        p.id = world.nextId("p");
        p.token = World.token();
        p.deviceId = deviceId;
        p.user = (User) grant[1];
        p.room = room;
        p.connection = this;
        world.participants.put(p.token, p);
        room.participants.put(p.id, p);
        return map("token", p.token, "permissions", new Object[]{p.user == room.organizer ? "owner" : "guest"});
    }

    /**
     * A guest of a help space whose owner is in it waits in the reception: the owner is told, and
     * the join is answered when the owner lets the guest in (or not).
     */
    private Object remoteJoin(Request r, String token, String name, Object[] schemas, String avatarUrl,
                              HashMap<String, Object> meta, String requestId) throws BallyhooException {
        Participant p = participant(token);
        Room room = p.room;
        if (p.waiting) throw error(PERMISSION_DENIED, "Waiting for reception");
        p.connection = this;
        if (room.session.owner != null && p.user != room.organizer && joined(room).stream().anyMatch(q -> q.user == room.organizer)) {
            p.waiting = true;
            p.name = name;
            p.avatarUrl = avatarUrl;
            p.schemas = schemas;
            p.meta = meta;
            p.admission = new LinkedBlockingQueue<>();
            pushJoined(room, "reception_requested", room.id, p.id, map("user_id", p.id, "display_name", name, "avatar_url", avatarUrl));
            return p.admission;
        }
        return join(p, name, schemas, avatarUrl, meta);
    }

    private HashMap<String, Object> join(Participant p, String name, Object[] schemas, String avatarUrl,
                                         HashMap<String, Object> meta) throws BallyhooException {
        Room room = p.room;
        if (room.ended) throw error(2004, "Call ended");
        TreeSet<Object> common = new TreeSet<>(Arrays.asList(schemas));
        for (Participant other : joined(room)) common.retainAll(Arrays.asList((Object[]) node(node(room.state, "participants"), other.id).get("supported_schemas")));
        if (common.isEmpty() || room.ready && !common.contains(room.state.get("version"))) {
            throw error(INVALID_STATE_CHANGE, "No common state schema");
        }
        if (!room.ready) room.state.put("version", common.last());
        p.joined = true;
        p.name = name;
        p.avatarUrl = avatarUrl;
        if (room.hostPid.isEmpty() || p.user == room.organizer) room.hostPid = p.id;
        HashMap<String, Object> entry = map("id", p.id, "user_id", p.user.id, "name", name, "device_id", p.deviceId,
                "status", "active", "camera_on", true, "stream_id", "", "mirror_x", false, "mirror_y", false,
                "supported_schemas", schemas, "ar_channel", meta.getOrDefault("ar_channel", new Object[0]),
                "ar_capable", Boolean.TRUE.equals(meta.get("ar_capable")));
        node(room.state, "participants").put(p.id, entry);
        changed(room, p, "participants/" + p.id, "add", map(p.id, entry));
        List<Participant> joined = joined(room);
        if (joined.size() >= 2) {
            for (Participant q : room.ready ? List.of(p) : joined) {
                q.connection.push("session_ready", room.id, room.hostPid, room.session.id, "ot-" + room.id, "ot-" + q.id,
                        1, room.state, room.call.id, room.revision);
            }
            if (!room.ready) room.call.start = now();
            room.ready = true;
            room.call.answered = true;
        }
        return map("id", p.id, "call_id", room.call.id, "guests", reception(room),
                "extra_permissions", new Object[]{"can_invite_contact", "can_invite_link"});
    }

    private Boolean remoteLeave(Request r, String token) throws BallyhooException {
        leave(participant(token));
        return true;
    }

    private void leave(Participant p) {
        Room room = p.room;
        if (p.waiting) {
            p.waiting = false;
            pushJoined(room, "reception_cancelled", room.id, p.id, room.session.id);
        }
        if (!p.joined) return;
        p.joined = false;
        node(room.state, "participants").remove(p.id);
        for (Stream stream : new ArrayList<>(room.streams.values())) {
            if (stream.ends[0] == p || stream.ends[1] == p) closeStream(room, stream, p);
        }
        changed(room, p, "participants", "delete", p.id);
        List<Participant> left = joined(room);
        if (left.size() < 2 && (room.ready || left.isEmpty()) && !room.ended) {
            room.ended = true;
            room.call.end = now();
            pushJoined(room, "session_video_ended", room.id, room.hostPid, room.session.id);
        }
    }

    private Boolean remoteCheckPendingCall(Request r, String token) throws BallyhooException {
        Room room = participant(token).room;
        for (World.VideoRequest request : world.videoRequests.values()) {
            if (request.room == room && request.open) return true;
        }
        return false;
    }
    //endregion

    //region the state map
    private Object[] remoteGetState(Request r, String token) throws BallyhooException {
        Room room = participant(token).room;
        return new Object[]{copy(room.state), room.revision};
    }

    /** A copy of the state's maps (the only nodes changed in place): the answer is written out after the World's lock is let go. */
    private static Object copy(Object node) {
        if (node instanceof Map) {
            HashMap<Object, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) copy.put(entry.getKey(), copy(entry.getValue()));
            return copy;
        }
        return node;
    }

    private Boolean remoteUpdateState(Request r, String token, String path, String operation, Object params) throws BallyhooException {
        Participant p = joined(token);
        Object value = apply(p, path, operation, params);
        if (path.startsWith(PHOTO_RESOURCE + "/")) {
            changed(p.room, p, PHOTO_RESOURCE, "update", photoResource(p.room));
        } else {
            changed(p.room, p, path, operation, value);
        }
        return true;
    }

    private static final String PHOTO_RESOURCE = "role/params/photo_resource";

    /** A change inside the photo resource goes out as the whole resource, the node the clients read. */
    private static HashMap<String, Object> photoResource(Room room) {
        return new HashMap<>(node(node(node(room.state, "role"), "params"), "photo_resource"));
    }

    /** Each command [path, operation, parameters] is applied; one that can't be is sent as failed. */
    private Boolean remoteUpdateBatchState(Request r, String token, Object[] commands) throws BallyhooException {
        Participant p = joined(token);
        Room room = p.room;
        Object[] changes = new Object[commands.length];
        for (int i = 0; i < commands.length; i++) {
            Object[] command = (Object[]) commands[i];
            String path = (String) command[0], operation = (String) command[1];
            try {
                changes[i] = new Object[]{path, operation, apply(p, path, operation, command[2]), true};
                if (path.startsWith(PHOTO_RESOURCE + "/")) changes[i] = new Object[]{PHOTO_RESOURCE, "update", photoResource(room), true};
            } catch (BallyhooException | RuntimeException e) {
                changes[i] = new Object[]{path, operation, "", false};
            }
        }
        room.revision++;
        for (Participant q : joined(room)) {
            q.connection.push("state_batch_changed", room.id, String.valueOf(p.user.id), p.id, changes, "batch-" + room.revision, room.revision);
        }
        return true;
    }

    /** A change already applied: the next revision, told to every joined participant. */
    private static void changed(Room room, Participant sender, String path, String operation, Object value) {
        room.revision++;
        for (Participant q : joined(room)) {
            q.connection.push("state_changed", room.id, String.valueOf(sender.user.id), sender.id, path, operation, value,
                    "state", room.revision);
        }
    }

    /**
     * Applies one command to the stored state and returns the value the participants are sent.
     * The clients send an operation's arguments as a list: one argument is the value itself.
     */
    private Object apply(Participant p, String path, String operation, Object params) throws BallyhooException {
        Room room = p.room;
        Object[] args = params instanceof Object[] ? (Object[]) params : new Object[]{params};
        Object value = args.length == 1 ? args[0] : args;
        String[] segments = path.split("/");
        if (path.equals("role") && operation.equals("update")) {
            value = role(room, args);
        } else if (segments[0].equals("telestration") && segments.length == 3 && operation.equals("create")) {
            String[] fields = DRAWN_FIELDS.get(segments[1]);
            if (fields == null) throw error(INVALID_STATE_CHANGE, "Unknown drawing: " + segments[1]);
            HashMap<String, Object> drawn = map("owner", p.id);
            if (!segments[1].equals("pointers")) drawn.put("zindex", ++room.zindex);
            for (int i = 0; i < fields.length && i < args.length; i++) drawn.put(fields[i], args[i]);
            room.drawn.add(new String[]{segments[1], segments[2], p.id});
            value = map(segments[2], drawn);
        } else if (path.startsWith("role/params/photo_locks/") && operation.equals("create")) {
            for (String holder : node(node(node(room.state, "role"), "params"), "photo_locks").keySet()) {
                if (!holder.equals(segments[3])) throw error(INVALID_STATE_CHANGE, "Photo is locked by " + holder);
            }
        }
        HashMap<String, Object> parent = room.state;
        for (int i = 0; i < segments.length - 1; i++) {
            Object child = parent.get(segments[i]);
            if (!(child instanceof HashMap)) throw error(INVALID_STATE_CHANGE, "No such state: " + path);
            parent = node(parent, segments[i]);
        }
        String key = segments[segments.length - 1];
        Object current = parent.get(key);
        switch (operation) {
            case "update":
                parent.put(key, value);
                break;
            case "create":
            case "add":
                parent.put(key, value instanceof Map && ((Map<?, ?>) value).containsKey(key) ? ((Map<?, ?>) value).get(key) : value);
                break;
            case "append":
                List<Object> items = new ArrayList<>(current instanceof Object[] ? Arrays.asList((Object[]) current) : List.of());
                items.addAll(value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value));
                parent.put(key, items.toArray());
                break;
            case "delete":
                if (current instanceof Map && ((Map<?, ?>) current).containsKey(value)) ((Map<?, ?>) current).remove(value);
                else parent.remove(key);
                break;
            case "clear_all":
                if (!(current instanceof Map)) throw error(INVALID_STATE_CHANGE, "Nothing to clear: " + path);
                for (Object collection : ((Map<?, ?>) current).values()) if (collection instanceof Map) ((Map<?, ?>) collection).clear();
                room.drawn.clear();
                break;
            default:
                throw error(BAD_REQUEST, "Unknown operation: " + operation);
        }
        if (path.startsWith(PHOTO_RESOURCE + "/")) photoHandshake(p, key);
        return value;
    }

    /**
     * The server's steps of the photo handshake (use_photo: 0 off, 1 requested, 2 accepted,
     * 3 fetching, 4 fetched, 5 shown; the clients take the others): a photo mode is requested by
     * its sender, who initiates it; once the photo's uri is set, help on a photo is accepted (the
     * receiver then fetches it) and a freeze that the receiver accepted is fetched by the helper;
     * the mode off ends it and clears the photo's uri.
     */
    private static void photoHandshake(Participant p, String key) {
        HashMap<String, Object> photo = node(node(node(p.room.state, "role"), "params"), "photo_resource");
        int mode = (Integer) photo.get("use_mode"), usePhoto = (Integer) photo.get("use_photo");
        if (key.equals("use_mode")) {
            photo.put("use_photo", mode == 0 ? 0 : 1);
            photo.put("use_photo_initiator", mode == 0 ? "" : String.valueOf(p.user.id));
            if (mode == 0) photo.put("photo_uri", "");
        } else if (key.equals("photo_uri") && mode != 0) {
            int next = mode == 1 ? 2 : 3;
            if (usePhoto < next) photo.put("use_photo", next);
        }
    }

    /** [name, [helper, receiver]]: the role map; everyone else joined observes a cooperation. */
    private static HashMap<String, Object> role(Room room, Object[] args) {
        Object[] ids = args.length > 1 && args[1] instanceof Object[] ? (Object[]) args[1] : new Object[0];
        HashMap<String, Object> params = new HashMap<>(node(node(room.state, "role"), "params"));
        params.put("helper", ids.length > 0 ? ids[0] : "");
        params.put("receiver", ids.length > 1 ? ids[1] : "");
        List<Object> observers = new ArrayList<>();
        for (Participant p : joined(room)) {
            if (ids.length > 0 && !Arrays.asList(ids).contains(p.id)) observers.add(p.id);
        }
        params.put("observers", observers.toArray());
        return map("name", args[0], "params", params);
    }

    private Boolean remoteTelestrationUndo(Request r, String token) throws BallyhooException {
        Participant p = joined(token);
        for (int i = p.room.drawn.size() - 1; i >= 0; i--) {
            String[] drawn = p.room.drawn.get(i);
            if (drawn[2].equals(p.id) && node(node(p.room.state, "telestration"), drawn[0]).containsKey(drawn[1])) {
                p.room.drawn.remove(i);
                String path = "telestration/" + drawn[0] + "/" + drawn[1];
                changed(p.room, p, path, "delete", apply(p, path, "delete", ""));
                return true;
            }
        }
        return false;
    }

    private Boolean remoteTelestrationClearAll(Request r, String token) throws BallyhooException {
        Participant p = joined(token);
        changed(p.room, p, "telestration", "clear_all", apply(p, "telestration", "clear_all", new Object[0]));
        return true;
    }
    //endregion

    //region resources and document sharing
    private String store(Room room, String type, String name, Request r) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (r.hasPayloads()) Utils.transferTo(r.getPayloads()[0], data);
        String id = world.nextId("res");
        room.resources.put(id, map("name", id, "type", type, "file_name", name, "data", data.toByteArray()));
        return id;
    }

    private String remoteUploadResource(Request r, String token, String type, String name) throws BallyhooException, IOException {
        return store(joined(token).room, type, name, r);
    }

    private Object[] remoteGetResources(Request r, String token) throws BallyhooException {
        List<HashMap<String, Object>> resources = new ArrayList<>();
        for (HashMap<String, Object> resource : joined(token).room.resources.values()) {
            resources.add(map("name", resource.get("name"), "type", resource.get("type")));
        }
        return resources.toArray();
    }

    private Response<Boolean> remoteGetResource(Request r, String token, String id) throws BallyhooException {
        HashMap<String, Object> resource = joined(token).room.resources.get(id);
        if (resource == null) throw error(BAD_REQUEST, "No such resource: " + id);
        Response<Boolean> response = new Response<>(true);
        response.setPayloads(new InputStream[]{new ByteArrayInputStream((byte[]) resource.get("data"))});
        return response;
    }

    private Participant sharing(String token, String uuid) throws BallyhooException {
        Participant p = joined(token);
        if (uuid.isEmpty() || !uuid.equals(node(p.room.state, "doc_sharing").get("uuid"))) {
            throw error(INVALID_STATE_CHANGE, "Not the shared document");
        }
        return p;
    }

    private void docChange(Participant p, String path, Object value) throws BallyhooException {
        changed(p.room, p, path, "update", apply(p, path, "update", new Object[]{value}));
    }

    private String remoteDocumentEnter(Request r, String token, Integer pages) throws BallyhooException {
        Participant p = joined(token);
        if ((Integer) node(p.room.state, "doc_sharing").get("mode") != 0) throw error(INVALID_STATE_CHANGE, "Already sharing");
        String uuid = World.token();
        docChange(p, "doc_sharing", World.docSharing(uuid, 1, p.id, pages));
        return uuid;
    }

    private String remoteDocumentUploadPage(Request r, String token, String uuid, Integer page) throws BallyhooException, IOException {
        Participant p = sharing(token, uuid);
        String id = store(p.room, "image/jpeg", "page " + page, r);
        docChange(p, "doc_sharing/pages/" + page, map("resource_id", id));
        return id;
    }

    private Boolean remoteDocumentSetMarkupMode(Request r, String token, String uuid, Integer page) throws BallyhooException {
        Participant p = sharing(token, uuid);
        docChange(p, "doc_sharing/current_page", page);
        docChange(p, "doc_sharing/mode", 2);
        return true;
    }

    private Boolean remoteDocumentSetNavigationMode(Request r, String token, String uuid) throws BallyhooException {
        docChange(sharing(token, uuid), "doc_sharing/mode", 1);
        return true;
    }

    private Boolean remoteDocumentPageReady(Request r, String token, String uuid, Integer page) throws BallyhooException {
        Participant p = sharing(token, uuid);
        docChange(p, "doc_sharing/showing/" + p.id, page);
        return true;
    }

    private Boolean remoteDocumentExit(Request r, String token, String uuid) throws BallyhooException {
        docChange(sharing(token, uuid), "doc_sharing", World.docSharing("", 0, "", 0));
        return true;
    }
    //endregion

    //region reception, recording, host and organizer
    private static Object[] reception(Room room) {
        List<HashMap<String, Object>> waiting = new ArrayList<>();
        for (Participant p : room.participants.values()) {
            if (p.waiting) waiting.add(map("user_id", p.id, "display_name", p.name, "avatar_url", p.avatarUrl));
        }
        return waiting.toArray();
    }

    private Boolean remoteReceptionJoin(Request r, String token, String name, String avatarUrl) throws BallyhooException {
        Participant p = participant(token);
        if (p.joined) throw error(INVALID_STATE_CHANGE, "Already joined");
        p.waiting = true;
        p.name = name;
        p.avatarUrl = avatarUrl;
        pushJoined(p.room, "reception_requested", p.room.id, p.id, map("user_id", p.id, "display_name", name, "avatar_url", avatarUrl));
        return true;
    }

    private Participant guest(String token, String guestId) throws BallyhooException {
        Participant owner = joined(token);
        if (owner.user != owner.room.organizer) throw error(PERMISSION_DENIED, "Only the organizer lets guests in");
        Participant guest = owner.room.participants.get(guestId);
        if (guest == null || !guest.waiting) throw error(BAD_REQUEST, "No such guest: " + guestId);
        guest.waiting = false;
        return guest;
    }

    private Boolean remoteReceptionAccept(Request r, String token, String guestId) throws BallyhooException {
        Participant guest = guest(token, guestId);
        if (guest.admission != null) {
            try {
                guest.admission.add(new Response<>(join(guest, guest.name, guest.schemas, guest.avatarUrl, guest.meta)));
            } catch (BallyhooException e) {
                guest.admission.add(e);
            }
        }
        return true;
    }

    private Boolean remoteReceptionReject(Request r, String token, String guestId) throws BallyhooException {
        Participant guest = guest(token, guestId);
        guest.room.participants.remove(guest.id);
        world.participants.remove(guest.token);
        if (guest.admission != null) guest.admission.add(error(PERMISSION_DENIED, "Guest rejected by owner"));
        guest.connection.push("participant_rejected", guest.room.id, guest.token, "guest", 1002, "Guest rejected by owner", "");
        return true;
    }

    private Object[] remoteReceptionList(Request r, String token) throws BallyhooException {
        return reception(joined(token).room);
    }

    private HashMap<String, Object> organizer(Room room) {
        return map("user_id", room.organizer.id, "display_name", room.organizer.name, "enabled", room.recording,
                "recording_policy", "opt_in");
    }

    private HashMap<String, Object> remoteGetRecordingSettings(Request r, String token) throws BallyhooException {
        return organizer(joined(token).room);
    }

    /** The state's features hold "record_session" while the room records: a change goes to everyone. */
    private HashMap<String, Object> remoteSetRecordingSettings(Request r, String token, Boolean enabled) throws BallyhooException {
        Participant p = joined(token);
        Room room = p.room;
        if (room.recording != enabled) {
            room.recording = enabled;
            List<Object> features = new ArrayList<>(Arrays.asList((Object[]) room.state.get("features")));
            if (enabled) features.add(World.RECORD_SESSION);
            else features.remove(World.RECORD_SESSION);
            room.state.put("features", features.toArray());
            changed(room, p, "features", "update", room.state.get("features"));
        }
        return organizer(room);
    }

    private String remoteGetSessionHostId(Request r, String token) throws BallyhooException {
        return participant(token).room.hostPid;
    }

    private String remoteGetSessionOrganizerId(Request r, String token) throws BallyhooException {
        return String.valueOf(participant(token).room.organizer.id);
    }
    //endregion

    //region direct streams
    private HashMap<String, Object> remoteRequestDirectStream(Request r, String token, String participantId) throws BallyhooException {
        Participant p = joined(token);
        Participant other = p.room.participants.get(participantId);
        if (other == null || !other.joined || other == p) throw error(BAD_REQUEST, "No such participant: " + participantId);
        Stream stream = new Stream();
        stream.id = world.nextId("st");
        stream.ends[0] = p;
        stream.ends[1] = other;
        p.room.streams.put(stream.id, stream);
        other.connection.push("direct_stream_request", p.room.id, String.valueOf(p.user.id), p.id, stream.id, stream.connTokens[1]);
        return map("stream_id", stream.id, "stream_token", stream.connTokens[0]);
    }

    private Stream stream(String id) throws BallyhooException {
        for (Room room : world.rooms.values()) if (room.streams.containsKey(id)) return room.streams.get(id);
        throw error(BAD_REQUEST, "No such stream: " + id);
    }

    private static int end(String[] tokens, Object token) throws BallyhooException {
        int end = Arrays.asList(tokens).indexOf(token);
        if (end < 0) throw error(PERMISSION_DENIED, "Not an end of this stream");
        return end;
    }

    /** Arrives on the participant's relaying connection: the answer is the end's message token. */
    private String remoteJoinDirectStream(Request r, String token, String streamId, String connToken) throws BallyhooException {
        Stream stream = stream(streamId);
        int end = end(stream.connTokens, connToken);
        stream.relays[end] = this;
        return stream.msgTokens[end];
    }

    private Boolean remoteLeaveDirectStream(Request r, String token, String streamId, String connToken) throws BallyhooException {
        Stream stream = stream(streamId);
        Participant p = stream.ends[end(stream.connTokens, connToken)];
        closeStream(p.room, stream, p);
        return true;
    }

    private static void closeStream(Room room, Stream stream, Participant leaving) {
        room.streams.remove(stream.id);
        Participant other = stream.ends[stream.ends[0] == leaving ? 1 : 0];
        if (other.joined) {
            other.connection.push("direct_stream_closed", room.id, String.valueOf(leaving.user.id), leaving.id, stream.id);
        }
    }

    /** Passes the message and its payload on to the other end; its answer is the answer. */
    private Object remoteDirectStreamMessage(Request r, String type, Integer level, Object[] params) throws BallyhooException {
        Stream stream = stream((String) r.getHeader(Request.HEADER_STREAM_ID));
        int other = 1 - end(stream.msgTokens, r.getHeader(Request.HEADER_RELAY));
        if (stream.relays[other] == null) return false;
        Request relayed = new Request("direct_stream_message", new Object[]{type, level, params}, r.getPayloads());
        relayed.addHeader(Request.HEADER_RELAY, stream.msgTokens[other]);
        relayed.addHeader(Request.HEADER_STREAM_ID, stream.id);
        return stream.relays[other].call(relayed);
    }

    /** The relaying connections' keep-alive. */
    private Boolean remoteConnPong(Request r) {
        return true;
    }
    //endregion
}
