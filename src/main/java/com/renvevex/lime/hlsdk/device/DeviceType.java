/*
 * Kinds of device that a DeviceProfile reports through getDeviceType.
 */
package com.renvevex.lime.hlsdk.device;

public enum DeviceType {
    ANDROID,
    VUZIX,
    REALWEAR
}
