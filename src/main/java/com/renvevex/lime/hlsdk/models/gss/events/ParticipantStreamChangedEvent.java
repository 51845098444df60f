package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * A participant's video stream started, stopped or changed.
 */
public class ParticipantStreamChangedEvent {
}
