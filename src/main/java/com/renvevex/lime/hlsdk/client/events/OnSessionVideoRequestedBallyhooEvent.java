package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

/**
 * A video request, sent or received. A null error means the request went through.
 */
public class OnSessionVideoRequestedBallyhooEvent extends HLSessionEvent {

    public OnSessionVideoRequestedBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo, Throwable error) {
        super(galdrVideoEntryInfo, error);
    }
}
