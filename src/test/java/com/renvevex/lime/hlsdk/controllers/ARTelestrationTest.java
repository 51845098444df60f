package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

/** Telestration on the field: Maria receives help through her AR camera and draws on the floor it tracks. */
@RunWith(RobolectricTestRunner.class)
public class ARTelestrationTest extends InCallScreen {

    /**
     * A device with the ARCore app installed whose call profile is HDD, the same on any machine
     * the tests run on (the profile is not worked out from this machine's cores and memory), in a
     * sandbox of its own, as in DeviceProfileTest.
     */
    public static class OnARCoreDevice extends LimeApp {
        @Override
        public void onCreate() {
            PackageInfo arcore = new PackageInfo();
            arcore.packageName = "com.google.ar.core";
            shadowOf(getPackageManager()).installPackage(arcore);
            try {
                Field profile = YearClass.class.getDeclaredField("profile");
                profile.setAccessible(true);
                profile.set(null, CallProfile.HDD);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @After
    public void clearScene() {
        Session.clearScene();
    }

    /** Olivia's one drawing of this kind, once it has the field (waiting up to 20 s). */
    private Map<?, ?> drawing(String kind, String field) {
        Map<?, ?> drawing = Map.of();
        for (int i = 0; i < 200 && !drawing.containsKey(field); i++) {
            host.waitFor(100);
            Map<?, ?> drawn = (Map<?, ?>) olivias("telestration/" + kind);
            if (drawn.size() == 1) drawing = (Map<?, ?>) drawn.values().iterator().next();
        }
        assertTrue(kind + " without " + field + ": " + drawing, drawing.containsKey(field));
        return drawing;
    }

    /** Maria draws with the tool; her finger stays down until Olivia has the drawing with the field. */
    private Map<?, ?> draw(String tool, String kind, String field, float x0, float y0, float x1, float y1) {
        host.tap("telestration_menu").tapDescribed(tool);
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, x0, y0);
        touch(down, 400, MotionEvent.ACTION_MOVE, x1, y1);
        Map<?, ?> drawing = drawing(kind, field);
        touch(down, 500, MotionEvent.ACTION_UP, x1, y1);
        assertEquals(maria(), drawing.get("owner"));
        return drawing;
    }

    private static void assertIdentity(Object matrix) {
        Object[] values = (Object[]) matrix;
        for (int i = 0; i < 16; i++) assertEquals(i % 5 == 0 ? 1 : 0, (Double) values[i], 1e-4);
    }

    @Test
    @Config(instrumentedPackages = "arcore", application = OnARCoreDevice.class)
    public void arrowPinAndCurveDrawnOnTheTrackedFloorReachTheHelper() throws Exception {
        // The back camera, 1.5 m up and tilted 45 degrees down, sees a 4 m floor.
        Session.view(64, 48, new byte[64 * 48 * 3 / 2], new Pose(new float[]{0, 1.5f, 0}, new float[]{-0.38268343f, 0, 0, 0.9238795f}));
        Session.surface(Plane.Type.HORIZONTAL_UPWARD_FACING, new Pose(new float[]{0, 0, -1.5f}, new float[]{0, 0, 0, 1}), 4, 4);
        inCall();
        // Olivia's side turns 3D telestration on; this app only follows it.
        olivia.await(olivia.gss.updateState(olivia.gssToken,
                new GssStateCommand("role/params/session_telestration_mode", StateOperation.UPDATE, 1)));
        role("Receive help");
        Field controller = InCallActivity.class.getDeclaredField("cameraController");
        controller.setAccessible(true);
        assertTrue(((CameraController) controller.get(host.top())).getActiveCamera() instanceof ARCamera);
        assertEquals("ar_core", olivias("participants/" + maria() + "/camera_type"));
        for (int i = 0; i < 200 && !host.texts().contains("3D"); i++) host.waitFor(100);
        assertTrue("the 3D label of a tracking AR camera", host.texts().contains("3D"));

        // The picture's lower half is the floor (the input frame shows the video's middle).
        // The anchors made on the floor give each drawing its correction once the finger is up.
        Object[] vertices = (Object[]) draw("Arrow", "ar_arrows", "surface_vertices", 80, 300, 170, 400).get("surface_vertices");
        assertEquals(21, vertices.length);
        for (int i = 1; i < vertices.length; i += 3) assertEquals(0, (Double) vertices[i], 1e-3);
        assertIdentity(drawing("ar_arrows", "correction_matrix").get("correction_matrix"));

        Object[] pose = (Object[]) draw("Pin", "ar_push_pins", "pose", 124, 350, 125, 351).get("pose");
        assertEquals(0, (Double) pose[13], 1e-3);
        assertIdentity(drawing("ar_push_pins", "correction_matrix").get("correction_matrix"));

        // Without a GL frame the curve is only created: the renderer's pass
        // (TelestrationModel.renderARTelestrations) places its points on the floor as world_points.
        draw("Pen", "ar_curves", "color", 80, 250, 170, 300);
    }
}
