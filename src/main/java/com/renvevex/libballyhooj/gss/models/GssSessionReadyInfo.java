package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

/**
 * What session_ready hands to the call: the OpenTok session id and token for the video, and the
 * session state with the revision it was taken at.
 */
public class GssSessionReadyInfo {

    private final String openTokSessionId;
    private final String openTokToken;
    private final Integer openTokTokenVersion;
    private final GssSessionState state;
    private final Integer revision;

    public GssSessionReadyInfo(String openTokSessionId, String openTokToken, Integer openTokTokenVersion,
                               GssSessionState state, Integer revision) {
        this.openTokSessionId = openTokSessionId;
        this.openTokToken = openTokToken;
        this.openTokTokenVersion = openTokTokenVersion;
        this.state = state;
        this.revision = revision;
    }

    public String getOpenTokSessionId() {
        return openTokSessionId;
    }

    public String getOpenTokToken() {
        return openTokToken;
    }

    public GssSessionState getState() {
        return state;
    }

    public Integer getRevision() {
        return revision;
    }
}
