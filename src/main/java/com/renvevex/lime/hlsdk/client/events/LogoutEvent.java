package com.renvevex.lime.hlsdk.client.events;

/**
 * Asks the app to log out. The flag tells a logout triggered by a push message, which the screens
 * do not act on themselves.
 */
public class LogoutEvent {

    private final boolean gcmLogout;

    public LogoutEvent() {
        this(false);
    }

    public LogoutEvent(boolean gcmLogout) {
        this.gcmLogout = gcmLogout;
    }

    public boolean isGcmLogout() {
        return gcmLogout;
    }
}
