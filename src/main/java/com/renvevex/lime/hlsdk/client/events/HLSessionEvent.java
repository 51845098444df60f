/*
 * Carries the video entry info of a session together with an optional error, and subclasses add
 * event-specific detail on top of this base.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class HLSessionEvent {

    private final HLVideoEntryInfo galdrVideoEntryInfo;
    private final Throwable error;

    /**
     * Leaves the error null, so getError returns null for events that carry no failure.
     */
    public HLSessionEvent(HLVideoEntryInfo galdrVideoEntryInfo) {
        this(galdrVideoEntryInfo, null);
    }

    public HLSessionEvent(HLVideoEntryInfo galdrVideoEntryInfo, Throwable error) {
        this.galdrVideoEntryInfo = galdrVideoEntryInfo;
        this.error = error;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return galdrVideoEntryInfo;
    }

    public Throwable getError() {
        return error;
    }
}
