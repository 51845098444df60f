package com.renvevex.lime.hlsdk.models.galdr.events;

/**
 * Asks the client state to join the help space at the given URL.
 */
public class ConnectToHelpSpaceEvent {

    private final String url;

    public ConnectToHelpSpaceEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
