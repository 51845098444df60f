/*
 * Carries an accepted video request's entry info through HLSessionEvent's constructor that takes
 * no error.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class OnSessionVideoRequestAcceptedBallyhooEvent extends HLSessionEvent {

    public OnSessionVideoRequestAcceptedBallyhooEvent(HLVideoEntryInfo galdrVideoEntryInfo) {
        super(galdrVideoEntryInfo);
    }
}
