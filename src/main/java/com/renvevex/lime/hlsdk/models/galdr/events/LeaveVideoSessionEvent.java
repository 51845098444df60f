package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

/**
 * Asks the client state to leave the active video session.
 */
public class LeaveVideoSessionEvent {

    private final HLVideoEntryInfo galdrVideoEntryInfo;
    private final CallEndReason callEndReason;

    public LeaveVideoSessionEvent(HLVideoEntryInfo galdrVideoEntryInfo, CallEndReason callEndReason) {
        this.galdrVideoEntryInfo = galdrVideoEntryInfo;
        this.callEndReason = callEndReason;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return galdrVideoEntryInfo;
    }

    public CallEndReason getCallEndReason() {
        return callEndReason;
    }
}
