package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

/**
 * Asks the client state to accept the incoming video request.
 */
public class AcceptVideoRequestEvent {

    private final HLVideoEntryInfo galdrVideoEntryInfo;

    public AcceptVideoRequestEvent(HLVideoEntryInfo galdrVideoEntryInfo) {
        this.galdrVideoEntryInfo = galdrVideoEntryInfo;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return galdrVideoEntryInfo;
    }
}
