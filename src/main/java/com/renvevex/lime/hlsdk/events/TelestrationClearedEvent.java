package com.renvevex.lime.hlsdk.events;

/**
 * All telestrations were cleared.
 */
public class TelestrationClearedEvent {
}
