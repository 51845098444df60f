/*
 * Marks a contact request that appeared; the request and its direction are kept in
 * ContactRequestEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

public class ContactRequestAddedEvent extends ContactRequestEvent {

    public ContactRequestAddedEvent(ContactRequest contactRequest, Direction direction) {
        super(contactRequest, direction);
    }
}
