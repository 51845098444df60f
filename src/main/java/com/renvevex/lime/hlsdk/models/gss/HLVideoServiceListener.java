/*
 * Callbacks for a video stream being created, received, destroyed or failing, and for its first
 * frame.
 */
package com.renvevex.lime.hlsdk.models.gss;

public interface HLVideoServiceListener {
    void onStreamCreated(String streamId);

    void onStreamReceived(String streamId);

    void onStreamDestroyed();

    void onStreamError(String error);

    void onFirstFrameReceived();
}
