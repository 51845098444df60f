/*
 * Stand-in for the OpenTok Android SDK's Stream (the SDK's build cannot load here): what one
 * publisher sends into a session of the in-process video service, and who subscribes to it.
 */
package com.opentok.android;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final String name;
    private final Connection connection;
    private final Date creationTime = new Date();
    final List<SubscriberKit> subscribers = new CopyOnWriteArrayList<>();

    Stream(Connection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    public String getStreamId() {
        return streamId;
    }

    /** The name the publisher was built with. */
    public String getName() {
        return name;
    }

    /** The publishing participant's connection. */
    public Connection getConnection() {
        return connection;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
