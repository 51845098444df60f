/*
 * Immutable holder for one HLVideoEntryInfo, stored as given at construction and read back through
 * its getter.
 */
package com.renvevex.lime.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class VideoRequestAcceptedEvent {
    private final HLVideoEntryInfo mGaldrVideoEntryInfo;

    public VideoRequestAcceptedEvent(HLVideoEntryInfo videoUrl) {
        mGaldrVideoEntryInfo = videoUrl;
    }

    public HLVideoEntryInfo getGaldrVideoEntryInfo() {
        return mGaldrVideoEntryInfo;
    }
}
