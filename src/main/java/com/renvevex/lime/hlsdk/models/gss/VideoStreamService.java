package com.renvevex.lime.hlsdk.models.gss;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import java.util.List;

/**
 * Interface that handles a video call service.
 */
public interface VideoStreamService {

    /**
     * Generic video call service connection.
     */
    void connectToService(GssSessionReadyInfo gssSessionReadyInfo);

    /**
     * Sets the ring buffer that captured frames go into.
     */
    void setCaptureBufferRing(BufferRing capturedBuffer);

    /**
     * Paired with unmuteAudio; isMuted reports the current state.
     */
    void muteAudio();

    boolean isMuted();

    void unmuteAudio();

    /***
     * Enable video for the call
     */
    void enableVideo();

    /**
     * Counterpart of enableVideo.
     */
    void disableVideo();

    /**
     * Totally disconnect the service to server. This should release the associate resources.
     */
    void shutDownService();

    LiveData<Boolean> getIsPhoneCallActiveLiveData();

    LiveData<List<DebugStats>> getDebugStatsLiveData();

    /**
     * Sets the frame rate as frames per second.
     */
    void setFps(long fps);

    void setCaptureRotation(int rotation);

    void updatePublishResolution();

    String getSessionId();

    long getTotalBandwidth();
}
