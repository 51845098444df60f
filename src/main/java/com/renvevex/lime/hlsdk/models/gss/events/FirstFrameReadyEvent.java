package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * The first remote video frame has arrived.
 */
public class FirstFrameReadyEvent {
}
