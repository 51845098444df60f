/*
 * Chooses one DeviceProfile when the class loads, by matching Build.MANUFACTURER (and
 * Build.PRODUCT for the second case) case-insensitively, and hands that same profile to every
 * getInstance caller.
 */
package com.renvevex.lime.hlsdk.device;

import android.os.Build;

public class DeviceProfileFactory {

	private final DeviceProfile deviceProfile;

	private static final DeviceProfileFactory INSTANCE = new DeviceProfileFactory();

	/**
	 * The first matching check wins, and any device that matches neither gets
	 * DefaultDeviceProfile.
	 */
	private DeviceProfileFactory() {
		if (Build.MANUFACTURER.equalsIgnoreCase("vuzix")) {
			deviceProfile = new VuzixDeviceProfile();
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Realwear inc.") && Build.PRODUCT.equalsIgnoreCase("HMT-1")) {
			deviceProfile = new RealwearDeviceProfile();
		} else {
			deviceProfile = new DefaultDeviceProfile();
		}
	}

	public static DeviceProfileFactory getInstance() {
		return INSTANCE;
	}

	public DeviceProfile getDeviceProfile() {
		return deviceProfile;
	}
}
