/*
 * Supplies the fallback device settings: incoming calls are not auto-accepted, flash starts in
 * auto mode, the preferred capture size is 640x480, and the call profile comes from
 * YearClass.get().
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

final class DefaultDeviceProfile implements DeviceProfile {


	@Override
	public boolean isAutoAcceptIncomingCalls() {
		return false;
	}

	@Override
	public boolean isAutoLogin() {
		// Auto-login needs both a non-empty user and a non-empty password, so with both getters
		// below returning null this yields false until they return real values.
		return !TextUtils.isEmpty(getAutoLoginUser()) && !TextUtils.isEmpty(getAutoLoginPassword());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ANDROID;
	}

	@Override
	public String getAutoLoginUser() {
		return null;
	}

	@Override
	public String getAutoLoginPassword() {
		return null;
	}

	@Override
	public String getDefaultCameraFlashMode() {
		return Camera.Parameters.FLASH_MODE_AUTO;
	}

	@Override
	public CallProfile getMaxCallProfile() {
		return YearClass.get();
	}

	@Override
	public int getPreferredCaptureWidth() {
		return 640;
	}

	@Override
	public int getPreferredCaptureHeight() {
		return 480;
	}

}
