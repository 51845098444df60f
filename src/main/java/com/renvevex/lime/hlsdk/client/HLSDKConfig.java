/*
 * Immutable set of service settings: two service URLs, the API key, and a host, port and TLS flag
 * for one more connection, all fixed at construction and read through getters.
 */
package com.renvevex.lime.hlsdk.client;

/**
 * Holds the service endpoints and API key used by the SDK.
 */
public class HLSDKConfig {

    private final String citronUrl;
    private final String fermataUrl;
    private final String torvaTorApiKey;
    private final String antiphonyHost;
    private final int antiphonyPort;
    private final boolean antiphonyUseTls;

    /**
     * Constructor for HLSDKConfig
     */
    public HLSDKConfig(String citronUrl, String fermataUrl, String torvaTorApiKey, String antiphonyHost, int antiphonyPort, boolean antiphonyUseTls) {
        // Values are stored as given with no checks, so a null URL or an out-of-range port only
        // shows up in whatever reads it later.
        this.citronUrl = citronUrl;
        this.fermataUrl = fermataUrl;
        this.torvaTorApiKey = torvaTorApiKey;
        this.antiphonyHost = antiphonyHost;
        this.antiphonyPort = antiphonyPort;
        this.antiphonyUseTls = antiphonyUseTls;
    }

    public String getCitronUrl() {
        return citronUrl;
    }

    public String getFermataUrl() {
        return fermataUrl;
    }

    public String getTorvaTorApiKey() {
        return torvaTorApiKey;
    }

    public String getAntiphonyHost() {
        return antiphonyHost;
    }

    public int getAntiphonyPort() {
        return antiphonyPort;
    }

    public boolean isAntiphonyUseTls() {
        return antiphonyUseTls;
    }
}
