/*
 * Builds one state map that holds the keys of every schema, parses it for versions 1 to 8, and
 * checks which fields each version reads. It then applies state commands as if participant p2 sent
 * them. Each test checks the changed state, the int that applyGssStateCommand returns, and the
 * calls a proxy listener records. Several tests compare the newest recorded call by its exact
 * text, so a change to how a listener argument prints shows up here.
 */
package com.renvevex.libballyhooj.gss.models.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Session state as the GSS sends it: a state map of each schema parses, and incoming state
 * commands change it the way each schema defines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GssSessionStateTest {

    /** Every listener call, as "name[args]". */
    private final List<String> calls = new ArrayList<>();
    /**
     * A dynamic proxy, so any listener method added to the interface is recorded without any
     * change to this test.
     */
    private final GssSessionStateChangedListener listener = (GssSessionStateChangedListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{GssSessionStateChangedListener.class}, (proxy, method, args) -> {
                // A call with no arguments is recorded as name[]; deepToString also prints arrays
                // inside the arguments, for example onTelestrationCleared[p2].
                calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
                return null;
            });

    /**
     * Reads the arguments as key, value pairs: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Varargs arrive as Object[], so nested arrays are Object[], the form BallyhooSerializer reads
     * arrays back as; arr() gives an empty array.
     */
    private static Object[] arr(Object... values) {
        return values;
    }

    private static HashMap<String, Object> participant(String id) {
        // Supports schemas 1 through 8; only the id, and the name and device id built from it,
        // differ per participant.
        return map("id", id, "user_id", 10, "name", "name " + id, "device_id", "d-" + id, "video_profile", 1,
                "status", "active", "supported_schemas", arr(1, 2, 3, 4, 5, 6, 7, 8));
    }

    /** One map for every schema: each schema reads the keys it knows. */
    private static HashMap<String, Object> stateMap(int version) {
        // p1 helps, p2 receives and p3 observes, though p3 is not a participant. photo_resource
        // sets the freeze photo mode while frozen is false, and p1 holds a telestration lock.
        HashMap<String, Object> params = map("helper", "p1", "receiver", "p2", "observers", arr("p3"),
                "pen_only", false, "frozen", false, "use_photo", 0, "photo_uri", "",
                "photo_resource", map("use_photo", 4, "use_mode", PhotoModes.PHOTO_MODE_FREEZE.ordinal(),
                        "photo_uri", "r9", "use_photo_initiator", "p1"),
                "photo_locks", map("p1", PhotoLockType.TELESTRATION.getLockName()),
                "session_telestration_mode", 1);
        // Telestration holds one arrow, a1 at z-index 5, and one curve, c1 with two points; both
        // are checked after parsing.
        HashMap<String, Object> state = map("version", version,
                "participants", map("p1", participant("p1"), "p2", participant("p2")),
                "features", arr("document_sharing"),
                "telestration", map("uuid", "t",
                        "arrows", map("a1", map("start", arr(0.1, 0.2), "end", arr(0.3, 0.4), "zindex", 5, "color", "red", "owner", "p1")),
                        "curves", map("c1", map("points", arr(arr(0.1, 0.1), arr(0.2, 0.2)), "zindex", 6, "color", "blue", "owner", "p2"))),
                "role", map("name", "cooperation", "params", params));
        if (version >= 6) {
            // Page 1 of 3 in mode 1, with resource r1, and p2 showing page 1.
            state.put("doc_sharing", map("uuid", "doc", "mode", 1, "presenter", "p1", "current_page", 1, "total_pages", 3,
                    "pages", map("1", map("resource_id", "r1")), "showing", map("p2", 1)));
        }
        return state;
    }

    private static GssSessionState state(int version) {
        // The test expects the parsed state's version to match the map's version key, from 1 to 8.
        return GssSessionStateFactory.getInstance().getStateFromMap(stateMap(version));
    }

    /** Applies a command as the GSS delivers it, sent by participant p2. */
    private int apply(GssSessionState state, String path, StateOperation operation, Object parameters) {
        // The command carries the state's own version. The tests expect 0 when the schema handled
        // it and -1 when no node matched.
        return state.applyGssStateCommand(listener, "gss", "node", "p2", new GssStateCommand(path, operation, parameters), state.getVersion());
    }

    @Test
    public void aStateMapOfEachSchemaParses() {
        for (int v = 1; v <= 8; v++) {
            GssSessionState s = state(v);
            String at = "schema " + v;
            assertEquals(at, v, s.getVersion());
            assertEquals(at, "name p2", s.getStateParticipants().get("p2").getName());
            assertEquals(at, RoleType.HELPER, s.getLocalRoleType("p1"));
            // Schemas before 5 read observers as receivers.
            assertEquals(at, v >= 5 ? RoleType.OBSERVER : RoleType.RECEIVER, s.getLocalRoleType("p3"));
            assertEquals(at, 5f, s.getTelestration().getArrow("a1").getzIndex(), 0f);
            assertEquals(at, 2, s.getTelestration().getCurve("c1").getPoints().size());
            // from schema 4 on, "frozen" follows the photo mode and photo locks are kept
            assertEquals(at, v >= 4, s.isFrozen());
            assertEquals(at, v >= 4 ? PhotoLockType.TELESTRATION : null, s.getPhotoLocks().get("p1"));
            // Doc sharing mode 1 reads as NAVIGATION_MODE from schema 6 on; earlier schemas leave
            // doc sharing off.
            assertEquals(at, v >= 6 ? DocSharingModes.NAVIGATION_MODE : DocSharingModes.DOC_SHARING_OFF, s.getDocSharingMode());
            DocSharingPageInfo page = s.getDocSharingPages().get(1);
            assertEquals(at, v >= 6 ? "r1" : null, page == null ? null : page.getResourceId());
            // Only schema 8 reads session_telestration_mode, and it takes 1 as THREE_D.
            assertEquals(at, v == 8 ? SessionTelestrationMode.THREE_D : SessionTelestrationMode.TWO_D, s.getSessionTelestrationMode());
        }
    }

    @Test
    public void eachSchemaReportsWhetherItHandledACommand() {
        for (int v = 1; v <= 8; v++) {
            GssSessionState s = state(v);
            String at = "schema " + v;
            assertEquals(at, 0, apply(s, "participants/p2/camera_on", StateOperation.UPDATE, false));
            // An unknown node gives -1 in every schema rather than throwing.
            assertEquals(at, -1, apply(s, "no_such_node", StateOperation.UPDATE, 1));
            // Schemas before 6 have no doc_sharing node, so this is checked from schema 6 on.
            if (v >= 6) assertEquals(at, 0, apply(s, "doc_sharing/current_page", StateOperation.UPDATE, 2));
        }
    }

    @Test
    public void participantCommandsAddUpdateAndDeleteParticipants() {
        GssSessionState s = state(7);
        // ADD takes a map from the new participant's id to its fields.
        apply(s, "participants/p3", StateOperation.ADD, map("p3", participant("p3")));
        apply(s, "participants/p3/camera_on", StateOperation.UPDATE, false);
        apply(s, "participants/p3/mirror_x", StateOperation.UPDATE, true);
        // Mixed double and int coordinates are both read as floats: index 1 becomes 2f.
        apply(s, "participants/p3/view_window", StateOperation.UPDATE, arr(0.5, 2));
        // The camera type goes over as the enum's string form.
        apply(s, "participants/p3/camera_type", StateOperation.UPDATE, CameraType.AR_CORE.toString());
        apply(s, "participants/p3/status", StateOperation.UPDATE, "disconnected");
        StateParticipant p3 = s.getStateParticipants().get("p3");
        assertFalse(p3.isCameraOn());
        assertTrue(p3.isMirrorX());
        assertEquals(2f, p3.getViewWindow()[1], 0f);
        assertEquals(CameraType.AR_CORE, p3.getCameraType());
        assertEquals("disconnected", p3.getStatus());
        // DELETE carries the participant id as its parameter and is expected to fire
        // onParticipantDeleted as the last listener call.
        apply(s, "participants/p3", StateOperation.DELETE, "p3");
        assertFalse(s.getStateParticipants().containsKey("p3"));
        assertTrue(calls.get(calls.size() - 1).startsWith("onParticipantDeleted"));

        // mirroring is a schema 3 field: schema 1 leaves it alone
        GssSessionState s1 = state(1);
        apply(s1, "participants/p1/mirror_x", StateOperation.UPDATE, true);
        assertFalse(s1.getStateParticipants().get("p1").isMirrorX());
    }

    @Test
    public void telestrationCommandsCreateUpdateAppendDeleteAndClear() {
        GssSessionState s = state(1);
        // Fetched once, before the commands: the test expects the commands to change this same
        // Telestration object.
        Telestration t = s.getTelestration();
        apply(s, "telestration/arrows/a2", StateOperation.CREATE,
                map("a2", map("start", arr(0.0, 0.0), "end", arr(0.5, 0.5), "zindex", 7, "color", "green", "owner", "p2")));
        // Updates one field of the arrow just created: end becomes (0.9, 0.8).
        apply(s, "telestration/arrows/a2/end", StateOperation.UPDATE, arr(0.9, 0.8));
        assertEquals("p2", t.getArrow("a2").getOwner());
        assertEquals(0.9f, t.getArrow("a2").getEnd().x, 1e-6f);
        // Creating a2 reports its z-index 7 to the listener as a float.
        assertTrue(calls.contains("onTelestrationDepthChanged[7.0]"));
        // APPEND takes an Object[] of points, so c1 grows from 2 points to 3.
        apply(s, "telestration/curves/c1", StateOperation.APPEND, new Object[]{arr(0.3, 0.3)});
        assertEquals(3, t.getCurve("c1").getPoints().size());
        // pointers take integer coordinates; any other shape with one is dropped
        apply(s, "telestration/pointers/p2", StateOperation.CREATE, map("p2", map("location", arr(1, 0), "color", "red", "owner", "p2")));
        apply(s, "telestration/arrows/a3", StateOperation.CREATE,
                map("a3", map("start", arr(0, 0), "end", arr(0.5, 0.5), "zindex", 1, "color", "red", "owner", "p2")));
        assertEquals(1, t.getPointers().size());
        assertNull(t.getArrow("a3"));
        // DELETE needs no parameters; the listener gets the sender p2 and the curve id.
        apply(s, "telestration/curves/c1", StateOperation.DELETE, null);
        assertNull(t.getCurve("c1"));
        assertEquals("onTelestrationDeleted[p2, c1]", calls.get(calls.size() - 1));
        // CLEAR_ALL with an empty array empties the shapes and reports only the sender.
        apply(s, "telestration", StateOperation.CLEAR_ALL, arr());
        assertTrue(t.getArrows().isEmpty());
        assertTrue(calls.contains("onTelestrationCleared[p2]"));
    }

    @Test
    public void roleParamCommandsFollowTheSchema() {
        GssSessionState s1 = state(1);
        apply(s1, "role/params/frozen", StateOperation.UPDATE, true);
        // Applied twice, but the listener should hear only the first, since the second changes
        // nothing.
        apply(s1, "role/params/frozen", StateOperation.UPDATE, true);
        assertTrue(s1.isFrozen());
        assertEquals(1, calls.stream().filter(c -> c.startsWith("onFreezeChanged")).count());
        // Pen-only mode also switches off the camera of the helper, p1.
        apply(s1, "role/params/pen_only", StateOperation.UPDATE, true);
        assertTrue(s1.isPenOnly());
        assertFalse("the helper's camera is put away", s1.getStateParticipants().get("p1").isCameraOn());

        GssSessionState s5 = state(5);
        apply(s5, "role/params/photo_locks/p2", StateOperation.CREATE, PhotoLockType.PAN_ZOOM.getLockName());
        assertEquals(PhotoLockType.PAN_ZOOM, s5.getPhotoLocks().get("p2"));
        // Deleting p2's lock leaves p1's, so one lock remains.
        apply(s5, "role/params/photo_locks/p2", StateOperation.DELETE, "");
        assertEquals(1, s5.getPhotoLocks().size());
        // An identity 4×4 matrix given as 16 ints, expected back with 16 entries.
        apply(s5, "role/params/photo_transform_matrix", StateOperation.UPDATE, arr(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1));
        assertEquals(16, s5.getPhotoTransformationMatrix().length);
        // leaving the photo drops every lock and unfreezes
        apply(s5, "role/params/photo_resource", StateOperation.UPDATE, map("use_mode", PhotoModes.PHOTO_MODE_OFF.ordinal(), "use_photo", 0));
        assertTrue(s5.getPhotoLocks().isEmpty());
        assertFalse(s5.isFrozen());
        // The listener is handed PHOTO_MODE_FREEZE, the mode stateMap set before this update.
        assertEquals("onUsePhotoStateChanged[PHOTO_MODE_FREEZE]", calls.get(calls.size() - 1));
        // Replacing the whole role switches p1 to face-to-face; onRoleModeChanged is expected to
        // get false.
        apply(s5, "role", StateOperation.UPDATE, map("name", RoleType.FACE_TO_FACE.getRoleType(), "params", map()));
        assertEquals(RoleType.FACE_TO_FACE, s5.getLocalRoleType("p1"));
        assertEquals("onRoleModeChanged[false]", calls.get(calls.size() - 1));

        // AR tracking and the telestration mode exist from schema 8 on
        GssSessionState s7 = state(7);
        // Schema 7 keeps TWO_D whatever value arrives.
        apply(s7, "role/params/session_telestration_mode", StateOperation.UPDATE, 1);
        assertEquals(SessionTelestrationMode.TWO_D, s7.getSessionTelestrationMode());
        GssSessionState s8 = state(8);
        // Schema 8 takes 0 as TWO_D, moving back from the THREE_D it parsed.
        apply(s8, "role/params/session_telestration_mode", StateOperation.UPDATE, 0);
        apply(s8, "role/params/session_ar_tracking_status", StateOperation.UPDATE, SessionArTrackingStatus.READY.getSessionArTrackingStatus());
        assertEquals(SessionTelestrationMode.TWO_D, s8.getSessionTelestrationMode());
        assertEquals(SessionArTrackingStatus.READY, s8.getSessionArTrackingStatus());
    }

    @Test
    public void docSharingCommandsChangeSchema6StateOnly() {
        GssSessionState s = state(6);
        // Mode 2 is MARKUP_MODE; the listener gets the sender and the previous mode,
        // NAVIGATION_MODE.
        apply(s, "doc_sharing/mode", StateOperation.UPDATE, 2);
        assertEquals(DocSharingModes.MARKUP_MODE, s.getDocSharingMode());
        assertEquals("onDocSharingModeChanged[p2, NAVIGATION_MODE]", calls.get(calls.size() - 1));
        apply(s, "doc_sharing/pages/2", StateOperation.UPDATE, map("resource_id", "r2"));
        apply(s, "doc_sharing/showing/p1", StateOperation.UPDATE, 2);
        // After these commands, only p1's entry is left in showing, mapped to page 2.
        apply(s, "doc_sharing/showing/p2", StateOperation.DELETE, null);
        apply(s, "doc_sharing/current_page", StateOperation.UPDATE, 2);
        assertEquals("r2", s.getDocSharingPages().get(2).getResourceId());
        assertEquals(map("p1", 2), s.getDocSharingParticipantPageShowing());
        assertEquals(2, s.getDocSharingCurrentPage());
        // Updating the whole doc_sharing node replaces every field at once, and the listener again
        // gets the previous mode, this time MARKUP_MODE.
        apply(s, "doc_sharing", StateOperation.UPDATE, map("uuid", "doc2", "mode", 0, "presenter", null,
                "current_page", 0, "total_pages", 0, "pages", map(), "showing", map()));
        assertEquals("doc2", s.getDocSharingUuid());
        assertEquals(DocSharingModes.DOC_SHARING_OFF, s.getDocSharingMode());
        assertEquals("onDocSharingChanged[p2, MARKUP_MODE]", calls.get(calls.size() - 1));

        GssSessionState s5 = state(5);
        // Schema 5 ignores doc sharing commands, so its mode stays off.
        apply(s5, "doc_sharing/mode", StateOperation.UPDATE, 2);
        assertEquals(DocSharingModes.DOC_SHARING_OFF, s5.getDocSharingMode());
    }
}
