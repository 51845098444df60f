package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * The call is set up and the in-call screen can be shown.
 */
public class CallReadyEvent {
}
