package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * The pan and zoom of the shared photo changed.
 */
public class PhotoTransformationMatrixChangedEvent {
}
