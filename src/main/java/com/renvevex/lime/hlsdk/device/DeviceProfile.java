package com.renvevex.lime.hlsdk.device;

import com.torvator.camera.CallProfile;

/**
 * Settings that depend on the kind of device. DeviceProfileFactory picks the one for this device.
 */
public interface DeviceProfile {

    boolean isAutoAcceptIncomingCalls();

    boolean isAutoLogin();

    DeviceType getDeviceType();

    String getAutoLoginUser();

    String getAutoLoginPassword();

    String getDefaultCameraFlashMode();

    CallProfile getMaxCallProfile();

    int getPreferredCaptureWidth();

    int getPreferredCaptureHeight();
}
