/*
 * Turns a CallProfile into settings on a Camera.Parameters object. These are preview size and
 * frame rate nearest the profile, picture size nearest 1280x720, NV21 preview, JPEG quality 100,
 * the device profile's flash mode and continuous video focus. The constructor and both setters
 * rerun configureCaptureSize, so the stored sizes follow the current parameters and profile. The
 * camera only sees these settings once a caller passes getParameters() to Camera.setParameters. It
 * also records torch support and whether torch mode was last set.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;

import com.torvator.camera.CallProfile;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;

import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class HLCameraParameters {
	private Parameters parameters;
	private CallProfile callProfile;
	/**
	 * -1 means not yet chosen; the constructor replaces it right away.
	 */
	private int captureWidth = -1;
	private int captureHeight = -1;

	private int freezeWidth = -1;
	private int freezeHeight = -1;

	private boolean cameraHasTorch;
	private String defaultFlashMode;

	/**
	 * Set only by changeFlashMode; configureCaptureSize leaves it unchanged.
	 */
	private boolean isTorch;

	/**
	 * Both arguments must be non-null, since configureCaptureSize dereferences them immediately.
	 */
	public HLCameraParameters(Parameters parameters, CallProfile callProfile) {
		this.parameters = parameters;
		this.callProfile = callProfile;
		configureCaptureSize(this.callProfile.getCapturingWidth(), this.callProfile.getCapturingHeight());
	}

	public Parameters getParameters() {
		return parameters;
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
		configureCaptureSize(this.callProfile.getCapturingWidth(), this.callProfile.getCapturingHeight());
	}

	public CallProfile getCallProfile() {
		return callProfile;
	}

	public void setCallProfile(CallProfile callProfile) {
		this.callProfile = callProfile;
		configureCaptureSize(this.callProfile.getCapturingWidth(), this.callProfile.getCapturingHeight());
	}

	public int getCaptureWidth() {
		return this.captureWidth;
	}

	public int getCaptureHeight() {
		return this.captureHeight;
	}

	public int getFreezeWidth() {
		return this.freezeWidth;
	}

	public int getFreezeHeight() {
		return this.freezeHeight;
	}

	public boolean isCameraHasTorch() {
		return this.cameraHasTorch;
	}

	public String getDefaultFlashMode() {
		return this.defaultFlashMode;
	}

	/**
	 * Sizes are matched by area, not by aspect ratio. The device profile's flash mode is applied
	 * only if the camera lists it. defaultFlashMode records whatever mode the parameters hold
	 * afterwards.
	 */
	private void configureCaptureSize(int width, int height) {
		List<Size> cameraPreviewSizes = this.parameters.getSupportedPreviewSizes();
		int frameRate = findClosestFPS(this.parameters.getSupportedPreviewFrameRates(), this.callProfile.getCapturingFPS());

		Size previewSize = findClosestSize(cameraPreviewSizes, width, height);
		Size pictureSize = findClosestSize(this.parameters.getSupportedPictureSizes(), 1280, 720); // 16:9

		this.captureWidth = previewSize.width;
		this.captureHeight = previewSize.height;
		this.freezeWidth = pictureSize.width;
		this.freezeHeight = pictureSize.height;

		this.parameters.setPreviewSize(this.captureWidth, this.captureHeight);
		this.parameters.setPictureSize(this.freezeWidth, this.freezeHeight);

		Timber.d("andr-1887 %s preview res: %s x %s", Build.MODEL, this.captureWidth, this.captureHeight);

		this.parameters.setJpegQuality(100);
		this.parameters.setPreviewFormat(ImageFormat.NV21);
		this.parameters.setPreviewFrameRate(frameRate);

		// flash
		List<String> supportedFlashModes = this.parameters.getSupportedFlashModes();
		String overrideDefaultFlashMode = DeviceProfileFactory.getInstance().getDeviceProfile().getDefaultCameraFlashMode();
		if (supportedFlashModes != null && supportedFlashModes.contains(overrideDefaultFlashMode)) {
			this.parameters.setFlashMode(overrideDefaultFlashMode);
		}

		this.cameraHasTorch = (supportedFlashModes != null && supportedFlashModes.contains(Parameters.FLASH_MODE_TORCH));
		this.defaultFlashMode = this.parameters.getFlashMode();

		// Continuous video focus is set when offered; otherwise the existing focus mode stays.
		if (this.parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			this.parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
	}

	/**
	 * The first entry is removed from the given list and becomes the starting best without the
	 * square and multiple-of-16 filters. Example: for a 640x480 target (307200), 720x480 (345600,
	 * off by 38400) beats 352x288 (101376, off by 205824). On a tie the earlier size stays, since
	 * the comparison is strict.
	 */
	private Size findClosestSize(List<Size> sizes, int width, int height) {
		int wantedSize = width * height;
		int bestSize = 0;
		Size bestSupportedSize = sizes.remove(0);
		bestSize = bestSupportedSize.width * bestSupportedSize.height;

		for (Size currentSize : sizes) {
			if (currentSize.width == currentSize.height) {
				continue;
			}

			if ((currentSize.width % 16 != 0) || (currentSize.height % 16 != 0)) {
				continue;
			}

			int currentDistance = currentSize.width * currentSize.height;
			if (Math.abs(currentDistance - wantedSize) < Math.abs(bestSize - wantedSize)) {
				bestSize = currentSize.width * currentSize.height;
				bestSupportedSize = currentSize;
			}
		}

		return bestSupportedSize;
	}

	/**
	 * A missing or non-positive target picks the highest listed rate, or 0 when the list is null.
	 * Otherwise the nearest rate wins, keeping the earlier one on a tie; for example, target 25
	 * with [15, 24, 30] gives 24.
	 */
	private int findClosestFPS(List<Integer> supportedPreviewFrameRates, Integer fps) {
		if (fps == null || fps <= 0) {
			int maxFps = 0;
			if (supportedPreviewFrameRates != null) {
				for (Integer currentFPS : supportedPreviewFrameRates) {
					if (currentFPS > maxFps) {
						maxFps = currentFPS;
					}
				}
			}
			return maxFps;
		}

		int bestSupportedFrameRate = Integer.MAX_VALUE;
		if (supportedPreviewFrameRates != null) {
			for (Integer currentFrameRate : supportedPreviewFrameRates) {
				if (Math.abs(currentFrameRate - fps) < Math.abs(bestSupportedFrameRate - fps)) {
					bestSupportedFrameRate = currentFrameRate;
				}
			}
		}

		return bestSupportedFrameRate;
	}

	/**
	 * @return Whether the torch was turned on.
	 */
	public boolean changeFlashMode(String newMode) {
		// isTorch becomes true only when TORCH is both requested and supported. Any other call
		// clears it, and an unsupported mode leaves the flash mode unchanged.
		List<String> supportedFlashModes = this.parameters.getSupportedFlashModes();
		if (supportedFlashModes != null && supportedFlashModes.contains(newMode)) {
			this.parameters.setFlashMode(newMode);
			if (Objects.equals(newMode, Camera.Parameters.FLASH_MODE_TORCH)) {
				isTorch = true;
				return true;
			}
		}
		isTorch = false;
		return false;
	}

	public boolean isTorch() {
		return this.isTorch;
	}
}
