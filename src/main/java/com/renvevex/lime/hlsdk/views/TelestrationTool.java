package com.renvevex.lime.hlsdk.views;

/**
 * Drawing tools, in the order the telestration menu shows them.
 */
public enum TelestrationTool {
    PIN,
    ARROW,
    PEN
}
