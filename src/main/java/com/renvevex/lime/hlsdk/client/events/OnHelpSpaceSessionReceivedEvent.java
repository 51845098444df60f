package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

/**
 * Outcome of getting the session of a help space to join. A null error means success.
 */
public class OnHelpSpaceSessionReceivedEvent extends HLSessionEvent {

    public OnHelpSpaceSessionReceivedEvent(HLVideoEntryInfo galdrVideoEntryInfo, Throwable error) {
        super(galdrVideoEntryInfo, error);
    }
}
