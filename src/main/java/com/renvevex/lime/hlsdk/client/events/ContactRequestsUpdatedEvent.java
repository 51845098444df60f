package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.models.Direction;

/**
 * Posted after the list of incoming or outgoing contact requests has been fetched again. It is
 * only posted when the fetch succeeded, so isSuccess is always true.
 */
public class ContactRequestsUpdatedEvent {

    private final Direction direction;

    public ContactRequestsUpdatedEvent(Direction direction) {
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isSuccess() {
        return true;
    }
}
