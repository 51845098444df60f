package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Document sharing was started or stopped. Readers ask the video manager for the details.
 */
public class DocSharingChangedEvent {
}
