package com.symbol.zebrahud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreenDataTest {

    @Test
    public void modelAddsToItsBase() {
        ScreenData base = ScreenDataKt.createScreenData(
                "{\"showFrame\": true, \"guidelines\": [{\"name\": \"top\", \"percent\": 0.2}]}", null);

        ScreenData screen = ScreenDataKt.createScreenData("{\"frameColor\": \"#FF0000\","
                + " \"guidelines\": [{\"name\": \"middle\", \"vertical\": true, \"percent\": 0.5}],"
                + " \"widgets\": [{\"type\": \"text\", \"data\": \"Hi\", \"gravity\": \"LEFT\", \"right\": 1, \"top\": 0},"
                + " {\"type\": \"video\", \"data\": \"x\"}]}", base);

        assertEquals(Boolean.TRUE, screen.getShowFrame());
        assertEquals("#FF0000", screen.getFrameColor());
        assertEquals(2, screen.getListGuidelines().size());
        assertEquals(true, screen.getListGuidelines().get(1).isVertical());
        assertEquals(1, screen.getListWidgets().size());
        ScreenData.WidgetParsed widget = screen.getListWidgets().get(0);
        assertEquals(WidgetType.TEXT, widget.getWidget().getType());
        assertEquals(GravityType.LEFT, widget.getWidget().getGravity());
        assertEquals(-1, widget.getIndexLeftGuide());
        assertEquals(1, widget.getIndexRightGuide());
        // an unreadable model leaves the base as it was
        assertEquals(base, ScreenDataKt.createScreenData("{", base));
    }
}
