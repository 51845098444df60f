/*
 * Session event for a canceled video request, adding a timeout flag to the entry info and error of
 * the base. Only the constructor that takes a CancelVideoRequestEvent can set the flag; every
 * other constructor fixes it to false.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;

public class OnSessionVideoRequestCanceledBallyhooEvent extends HLSessionEvent {

    private final boolean isTimeout;

    /**
     * Copies both the entry info and the timeout flag from the source event, so a null source
     * throws NullPointerException.
     */
    public OnSessionVideoRequestCanceledBallyhooEvent(CancelVideoRequestEvent cancelVideoRequestEvent) {
        super(cancelVideoRequestEvent.getGaldrVideoEntryInfo());
        isTimeout = cancelVideoRequestEvent.isTimeout();
    }

    /**
     * Carries no entry info, so getGaldrVideoEntryInfo returns null for events built this way.
     */
    public OnSessionVideoRequestCanceledBallyhooEvent(){
        super(null);
        isTimeout = false;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo) {
        super(galdrVideoEntryInfo);
        isTimeout = false;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo, Throwable throwable) {
        super(galdrVideoEntryInfo, throwable);
        isTimeout = false;
    }

    public boolean isTimeout() {
        return isTimeout;
    }

}
