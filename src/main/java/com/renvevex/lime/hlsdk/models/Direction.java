package com.renvevex.lime.hlsdk.models;

/**
 * Direction of a contact request, as seen by the current user. The server sends it as text,
 * which is upper-cased and mapped with valueOf.
 */
public enum Direction {
    INCOMING,
    OUTGOING
}
