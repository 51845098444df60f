/*
 * Carries one SessionArTrackingStatus value, stored in a final field by the constructor and handed
 * back unchanged by the getter, with no checks or conversion.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;

public class SessionArTrackingStatusChangedEvent {

    private final SessionArTrackingStatus sessionArTrackingStatus;

    public SessionArTrackingStatusChangedEvent(SessionArTrackingStatus sessionArTrackingStatus) {
        this.sessionArTrackingStatus = sessionArTrackingStatus;
    }

    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return sessionArTrackingStatus;
    }
}
