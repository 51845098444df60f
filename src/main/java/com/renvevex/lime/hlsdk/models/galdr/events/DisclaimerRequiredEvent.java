package com.renvevex.lime.hlsdk.models.galdr.events;

/**
 * Posted when the user must accept the enterprise disclaimer before going on.
 */
public class DisclaimerRequiredEvent {
}
