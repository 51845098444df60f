package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * The shared document moved to another page.
 */
public class DocSharingCurrentPageChangedEvent {
}
