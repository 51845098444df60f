package com.renvevex.lime.hlsdk.misc.theme;

/**
 * The theme's main color changed.
 */
public class MainColorChangedEvent {
}
