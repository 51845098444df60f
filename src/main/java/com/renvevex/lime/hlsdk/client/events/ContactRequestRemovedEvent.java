/*
 * Marks a contact request that was removed; the request and its direction live in
 * ContactRequestEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

public class ContactRequestRemovedEvent extends ContactRequestEvent {

    public ContactRequestRemovedEvent(ContactRequest contactRequest, Direction direction) {
        super(contactRequest, direction);
    }
}
