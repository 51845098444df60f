/*
 * Holds the settings DeviceProfileFactory picks when both the manufacturer and the product match,
 * tagged REALWEAR, with the same flash mode, capture size and call profile as
 * DefaultDeviceProfile.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

final class RealwearDeviceProfile implements DeviceProfile {

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.REALWEAR;
	}

	@Override
	public boolean isAutoLogin() {
		// Auto-login is fixed off here and does not depend on the credential getters, unlike
		// DefaultDeviceProfile and VuzixDeviceProfile, which derive it from them.
		return false;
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
	public boolean isAutoAcceptIncomingCalls() {
		return false;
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
