/*
 * Immutable description of one call: the session and user credentials, service URL, API key, the
 * local user's name and avatar, and whether camera and microphone start enabled. Every value is
 * fixed in the constructor and only read back through getters. The call delegate copies the two
 * auto-enable flags into the in-call screen's intent.
 */
package com.renvevex.lime.hlsdk.client;

public class HLCall {

    private final String sessionId;
    private final String sessionToken;
    private final String userToken;
    private final String gssUrl;
    private final String localUserAvatarUrl;
    private final String localUserDisplayName;
    private final String torvatorAPIKey;
    private final boolean autoEnableCamera;
    private final boolean autoEnableMicrophone;
    private final String requestId;

    /**
     * Arguments are positional, and their order differs from the field order: the API key comes
     * right after gssUrl, then the display name, then the avatar URL, so swapping two adjacent
     * strings still compiles.
     */
    public HLCall(String sessionId, String sessionToken, String userToken, String gssUrl,
            String torvatorAPIKey, String localUserDisplayName,
            String localUserAvatarUrl, boolean autoEnableCamera, boolean autoEnableMicrophone) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.userToken = userToken;
        this.gssUrl = gssUrl;
        this.localUserAvatarUrl = localUserAvatarUrl;
        this.localUserDisplayName = localUserDisplayName;
        this.torvatorAPIKey = torvatorAPIKey;
        this.autoEnableCamera = autoEnableCamera;
        this.autoEnableMicrophone = autoEnableMicrophone;

        this.requestId = "";
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getGssUrl() {
        return gssUrl;
    }

    public String getLocalUserDisplayName() {
        return localUserDisplayName;
    }

    public String getLocalUserAvatarUrl() {
        return localUserAvatarUrl;
    }

    public String getTorvatorAPIKey() {
        return torvatorAPIKey;
    }

    public boolean getAutoEnableCamera() {
        return autoEnableCamera;
    }

    public boolean getAutoEnableMicrophone() {
        return autoEnableMicrophone;
    }

    public String getRequestId() {
        return requestId;
    }
}
