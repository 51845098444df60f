/*
 * Each test starts a call through the base class's inCall and takes the helper role, then draws on
 * input_frame with its drag helper and polls the callee's copy of the session state under
 * telestration/<kind> until the expected number of entries arrives. It then checks that the local
 * TelestrationModel singleton holds a drawable for each received id. The last test runs the other
 * way: a curve created by the callee through the session server must reach the local model.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Drawing on the shared picture, sent through the session server. */
@RunWith(RobolectricTestRunner.class)
public class TelestrationTest extends InCallScreen {

    /**
     * The singleton is looked up on every call, so each read sees the model held by the manager in
     * the current test's sandbox.
     */
    private static TelestrationModel model() {
        return TelestrationManager.getInstance().getTelestrationModel();
    }

    /** The drawings of this kind as Olivia receives them, after Maria gives help and draws. */
    private Map<?, ?> drawn(String kind) {
        // The node is a map keyed by drawing id; the tests pass these keys straight to
        // getDrawable.
        return (Map<?, ?>) olivias("telestration/" + kind);
    }

    /**
     * The call must be up before role runs, because role taps the mode menu on the in-call screen.
     */
    private void helping() throws Exception {
        inCall();
        role("Give help");
    }

    @Test
    public void penCurveInEachColour() throws Exception {
        helping();
        String[] colours = {"Blue", "Green", "Yellow", "Red"};
        // Each colour is picked before its stroke, and each stroke sits 40 px below the last: the
        // first runs from (100,100) to (300,150), the fourth from (100,220) to (300,270).
        for (int i = 0; i < colours.length; i++) {
            host.tap("telestration_menu").tapDescribed(colours[i]);
            drag(100, 100 + 40 * i, 300, 150 + 40 * i);
        }
        // Curves arrive asynchronously, so all four are awaited before the map is read.
        oliviaCounts("telestration/curves", 4);
        Map<?, ?> curves = drawn("curves");
        List<Object> sent = new java.util.ArrayList<>();
        for (Map.Entry<?, ?> curve : curves.entrySet()) {
            assertEquals(maria(), ((Map<?, ?>) curve.getValue()).get("owner"));
            assertNotNull(model().getDrawable((String) curve.getKey()));
            sent.add(((Map<?, ?>) curve.getValue()).get("color"));
        }
        // containsAll ignores order, since the map's iteration order is not fixed; the message
        // shows the colours actually sent.
        assertTrue(sent.toString(), sent.containsAll(List.of("#0000FF", "#00FF00", "#FFFF00", "#FF0000")));
    }

    @Test
    public void arrow() throws Exception {
        helping();
        host.tap("telestration_menu").tapDescribed("Arrow");
        drag(100, 100, 300, 200);
        oliviaCounts("telestration/arrows", 1);
        Map<?, ?> arrows = drawn("arrows");
        // After the count check there is exactly one entry, so the first key is the arrow's id.
        assertNotNull(model().getDrawable((String) arrows.keySet().iterator().next()));
    }

    @Test
    public void pin() throws Exception {
        helping();
        host.tap("telestration_menu").tapDescribed("Pin");
        // A one-pixel drag places the pin.
        drag(200, 200, 201, 201);
        oliviaCounts("telestration/push_pins", 1);
        assertTrue(model().hasTelestration());
    }

    @Test
    public void undoTakesBackTheLastDrawing() throws Exception {
        helping();
        // No tool is picked here, and the count below expects these strokes to arrive as curves.
        drag(100, 100, 300, 150);
        drag(100, 200, 300, 250);
        oliviaCounts("telestration/curves", 2);
        host.tap("telestration_undo");
        oliviaCounts("telestration/curves", 1);
    }

    @Test
    public void clearAll() throws Exception {
        helping();
        // Four strokes, 50 px apart, to be erased together.
        for (int i = 0; i < 4; i++) drag(100, 100 + 50 * i, 300, 150 + 50 * i);
        oliviaCounts("telestration/curves", 4);
        // A second undo within 3 s pops out the undo menu; its button shares the undo item's description.
        host.tap("telestration_undo").tap("telestration_undo");
        // The popout appears asynchronously, so the test waits until it is shown before searching
        // it.
        host.until("the undo menu", () -> host.find("popout_menu").isShown());
        ArrayList<View> erase = new ArrayList<>();
        // Matching on content description finds the "Erase all" button; get(0) throws if nothing
        // matched.
        host.find("popout_menu").findViewsWithText(erase, "Erase all", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        erase.get(0).performClick();
        oliviaCounts("telestration/curves", 0);
        assertFalse(model().hasTelestration());
    }

    @Test
    public void olivasCurveIsDrawnIntoTheModel() throws Exception {
        helping();
        // The callee writes a CREATE at the curve's path, carrying a point list and a colour;
        // await blocks until the server replies.
        olivia.await(olivia.gss.updateState(olivia.gssToken, new GssStateCommand("telestration/curves/olivia-1",
                StateOperation.CREATE, new Object[]{new Object[]{new Object[]{0.2, 0.2}, new Object[]{0.6, 0.4}}, "#00FF00"})));
        // The id the model must hold is the last segment of the path written above.
        host.until("Olivia's curve in the model", () -> model().getDrawable("olivia-1") != null);
    }

}
