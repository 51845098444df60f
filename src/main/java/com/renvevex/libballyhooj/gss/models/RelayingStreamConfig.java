package com.renvevex.libballyhooj.gss.models;

/**
 * A direct stream relayed through GSS. msgToken is known only once join_direct_stream has
 * answered; it then goes in the "relay" header of every message on the stream.
 */
public class RelayingStreamConfig {

    public final String streamId;
    public final String connToken;
    public final String connectionId;
    public String msgToken;

    public RelayingStreamConfig(String streamId, String connToken, String connectionId) {
        this.streamId = streamId;
        this.connToken = connToken;
        this.connectionId = connectionId;
    }
}
