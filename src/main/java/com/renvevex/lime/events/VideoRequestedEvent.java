package com.renvevex.lime.events;

/**
 * A video request went out or came in, or failed. A null error means success.
 */
public class VideoRequestedEvent {

    private final Throwable mError;
    private final String mName;
    private final String mId;

    public VideoRequestedEvent(Throwable error, String name, String id) {
        mError = error;
        mName = name;
        mId = id;
    }

    public Throwable getError() {
        return mError;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }
}
