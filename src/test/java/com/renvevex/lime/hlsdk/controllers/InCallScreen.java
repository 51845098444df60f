package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.controllers.session.Callee;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import org.junit.After;
import org.robolectric.annotation.ConscryptMode;

import java.util.Map;

import host.Host;

/** The in-call screen's tests: Maria (the app) in a call with Olivia (Callee). */
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class InCallScreen {
    Host host;
    Callee olivia;

    @After
    public void stop() throws Exception {
        if (olivia != null) olivia.stop();
        host.stop();
    }

    /** The call is up. */
    void inCall() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        olivia = Callee.inCallWith(host);
    }

    /** Maria picks her role in the mode menu ("Give help", "Receive help", "Face to face"), and the call gives it to her. */
    void role(String label) {
        host.tap("mode_menu").tapText(label);
        RoleType role = label.equals("Give help") ? RoleType.HELPER : label.equals("Receive help") ? RoleType.RECEIVER : RoleType.FACE_TO_FACE;
        host.until("the role " + label, () -> HLGssVideoManager.getInstance().getLocalRoleType() == role);
    }

    /** A value of the call's state as the session server gives it to Olivia ("role/params/frozen"). */
    Object olivias(String path) {
        Object node = olivia.state();
        for (String key : path.split("/")) node = ((Map<?, ?>) node).get(key);
        return node;
    }

    /** Waits until Olivia's state holds this value at the path. */
    void awaitOlivias(String path, Object value) {
        for (int i = 0; i < 200 && !value.equals(olivias(path)); i++) host.waitFor(100);
        assertEquals(path, value, olivias(path));
    }

    /** Waits for the node at this path of Olivia's state to hold this many entries. */
    void oliviaCounts(String path, int entries) {
        for (int i = 0; i < 200 && ((Map<?, ?>) olivias(path)).size() != entries; i++) host.waitFor(100);
        assertEquals(path + ": " + olivias(path), entries, ((Map<?, ?>) olivias(path)).size());
    }

    String maria() {
        return HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId();
    }

    /** One finger drawn across the picture, held long enough to telestrate. */
    void drag(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, x0, y0);
        touch(down, 400, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(down, 500, MotionEvent.ACTION_UP, x1, y1);
    }

    void touch(long down, long after, int action, float x, float y) {
        host.find("input_frame").dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, x, y, 0));
    }

    /**
     * Two fingers spread apart on the picture, as a pinch to zoom; lifted, they end the gesture and
     * its pan/zoom lock session.
     */
    void pinch(boolean lift) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int step = 0; step < (lift ? actions.length : actions.length - 2); step++) {
            int count = actions[step] == MotionEvent.ACTION_DOWN || actions[step] == MotionEvent.ACTION_UP ? 1 : 2;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int f = 0; f < count; f++) {
                coords[f] = new MotionEvent.PointerCoords();
                // The second finger lands 150 px off the first and moves 30 px further out each step.
                coords[f].x = coords[f].y = 200 + f * (150 + 30 * Math.min(Math.max(step - 1, 0), 4));
            }
            host.find("input_frame").dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * step, actions[step], count, fingers, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

}
