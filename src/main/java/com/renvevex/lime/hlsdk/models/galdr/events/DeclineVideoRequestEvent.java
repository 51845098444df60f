package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

/**
 * Asks the client state to decline the incoming video request for the given reason.
 */
public class DeclineVideoRequestEvent {

    private final HLVideoEntryInfo galdrVideoEntryInfo;
    private final NoAnswerReason reason;

    public DeclineVideoRequestEvent(HLVideoEntryInfo galdrVideoEntryInfo, NoAnswerReason reason) {
        this.galdrVideoEntryInfo = galdrVideoEntryInfo;
        this.reason = reason;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return galdrVideoEntryInfo;
    }

    public NoAnswerReason getReason() {
        return reason;
    }
}
