package com.renvevex.lime.hlsdk.client.events;

/**
 * Posted (sticky) when a personal contact was added or removed on the server. It is only posted
 * for a change that happened, so isSuccess is always true.
 */
public class PersonalContactsUpdatedEvent {

    public boolean isSuccess() {
        return true;
    }
}
