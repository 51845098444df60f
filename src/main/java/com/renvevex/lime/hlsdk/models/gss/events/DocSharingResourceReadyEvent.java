package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * The image of the current shared page is ready.
 */
public class DocSharingResourceReadyEvent {
}
