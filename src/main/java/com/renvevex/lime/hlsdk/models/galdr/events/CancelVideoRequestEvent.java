package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

/**
 * Asks the client state to cancel the outgoing video request. The flag tells a cancel caused by
 * the no-answer timer from one the user asked for.
 */
public class CancelVideoRequestEvent {

    private final HLVideoEntryInfo galdrVideoEntryInfo;
    private final boolean timeout;

    public CancelVideoRequestEvent(HLVideoEntryInfo galdrVideoEntryInfo) {
        this(galdrVideoEntryInfo, false);
    }

    public CancelVideoRequestEvent(HLVideoEntryInfo galdrVideoEntryInfo, boolean timeout) {
        this.galdrVideoEntryInfo = galdrVideoEntryInfo;
        this.timeout = timeout;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return galdrVideoEntryInfo;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
