/*
 * Holds the settings DeviceProfileFactory picks on the first manufacturer match: incoming calls
 * are accepted automatically, flash starts off, and the preferred capture size is a small 170x140.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

final class VuzixDeviceProfile implements DeviceProfile {


	@Override
	public boolean isAutoAcceptIncomingCalls() {
		return true;
	}

	@Override
	public boolean isAutoLogin() {
		return !TextUtils.isEmpty(getAutoLoginUser()) && !TextUtils.isEmpty(getAutoLoginPassword());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.VUZIX;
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
		return Camera.Parameters.FLASH_MODE_OFF;
	}

	@Override
	public CallProfile getMaxCallProfile() {
		return YearClass.get();
	}

	@Override
	public int getPreferredCaptureWidth() {
		// Width 170 with height 140 gives a 17:14 aspect ratio, unlike the 4:3 ratio of 640x480 in
		// the other profiles.
		return 170;
	}

	@Override
	public int getPreferredCaptureHeight() {
		return 140;
	}
}
