/*
 * Stand-in for the OpenTok Android SDK's Connection (the SDK's build cannot load here): one
 * participant's connection to a session of the in-process video service (see Session).
 */
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Connection {
    private final String connectionId = UUID.randomUUID().toString();
    private final Date creationTime = new Date();

    Connection() {
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
