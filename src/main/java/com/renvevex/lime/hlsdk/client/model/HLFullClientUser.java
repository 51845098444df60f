package com.renvevex.lime.hlsdk.client.model;

/**
 * Marks the user types of the full client (HLUser and NullUser).
 */
public interface HLFullClientUser {
}
