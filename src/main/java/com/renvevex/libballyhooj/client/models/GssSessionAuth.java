package com.renvevex.libballyhooj.client.models;

/**
 * What a client needs to reach a call's GSS: the GSS token and the server URL, e.g.
 * "gss+ssl://host:port".
 */
public class GssSessionAuth {

    private final String gssToken;
    private final String gssServer;

    public GssSessionAuth(String gssToken, String gssServer) {
        this.gssToken = gssToken;
        this.gssServer = gssServer;
    }

    public String getGssToken() {
        return gssToken;
    }

    public String getGssServer() {
        return gssServer;
    }
}
