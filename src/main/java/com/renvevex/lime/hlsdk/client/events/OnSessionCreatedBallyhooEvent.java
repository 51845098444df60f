package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

/**
 * Outcome of creating a session. A null error means success.
 */
public class OnSessionCreatedBallyhooEvent extends HLSessionEvent {

    public OnSessionCreatedBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo, Throwable error) {
        super(galdrVideoEntryInfo, error);
    }
}
