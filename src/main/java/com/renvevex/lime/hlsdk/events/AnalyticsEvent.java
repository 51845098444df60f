package com.renvevex.lime.hlsdk.events;

/**
 * An analytics hit for the host app to send. The event is null when only a category is given.
 */
public class AnalyticsEvent {

    private final String category;
    private final String event;

    public AnalyticsEvent(String category) {
        this(category, null);
    }

    public AnalyticsEvent(String category, String event) {
        this.category = category;
        this.event = event;
    }

    public String getCategory() {
        return category;
    }

    public String getEvent() {
        return event;
    }
}
