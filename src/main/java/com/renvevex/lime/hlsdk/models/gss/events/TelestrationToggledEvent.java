package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Telestration was turned on or off.
 */
public class TelestrationToggledEvent {
}
