package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

/**
 * Base of the added and removed contact request events, so one subscriber can take both.
 */
public abstract class ContactRequestEvent {

    private final ContactRequest contactRequest;
    private final Direction direction;

    protected ContactRequestEvent(ContactRequest contactRequest, Direction direction) {
        this.contactRequest = contactRequest;
        this.direction = direction;
    }

    public ContactRequest getContactRequest() {
        return contactRequest;
    }

    public Direction getDirection() {
        return direction;
    }
}
