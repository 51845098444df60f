package com.renvevex.lime.hlsdk.events;

/**
 * A telestration was added.
 */
public class TelestrationCreatedEvent {
}
