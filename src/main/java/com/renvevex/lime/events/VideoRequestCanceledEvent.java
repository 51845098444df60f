package com.renvevex.lime.events;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;

/**
 * A video request was canceled, by a person or by the no-answer timer.
 */
public class VideoRequestCanceledEvent {

    private final boolean mTimeout;

    public VideoRequestCanceledEvent(OnSessionVideoRequestCanceledBallyhooEvent event) {
        mTimeout = event.isTimeout();
    }

    public boolean isTimeout() {
        return mTimeout;
    }
}
