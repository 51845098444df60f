package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.model.Callable;

import java.io.Serializable;

/**
 * Posted when a contact or a group of the current user changes. Both are Callables.
 */
public class CallableInfoChangedEvent {

    private final Callable<Serializable> callable;

    public CallableInfoChangedEvent(Callable<Serializable> callable) {
        this.callable = callable;
    }

    public Callable<Serializable> getCallable() {
        return callable;
    }
}
