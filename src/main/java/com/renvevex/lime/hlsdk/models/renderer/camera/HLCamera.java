/*
 * Drives one legacy android.hardware.Camera on a worker looper. The public methods check
 * cameraOpenState and queue CameraMessage ordinals, and handleMessage runs the matching underscore
 * method in arrival order on that looper. Opening builds HLCameraParameters from the CallProfile
 * and attaches an offscreen SurfaceTexture. Starting preview feeds a pool of NV21 buffers to
 * onPreviewFrame, which hands each frame to HLCameraCallback and recycles the buffer. Freezing
 * takes a JPEG and restarts preview without the frame callback. Most open, release and freeze
 * results reach HLCameraCallback through mainThreadHandler.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import timber.log.Timber;

/**
 * Handler bound to the camera thread. The public {@link HLCameraInterface} methods post
 * {@link CameraMessage} messages, which are handled here by the underscore-prefixed internal methods.
 */
public class HLCamera extends Handler implements HLCameraInterface, Camera.PreviewCallback {

    /**
     * Read once at construction; swapCamera and setCurrentCameraId use it to decide whether ids 0
     * and 1 can alternate.
     */
    private final int numberOfCameras = Camera.getNumberOfCameras();
    private HLCameraCallback hlCameraCallback;
    private CallProfile callProfile;
    /**
     * Degrees from compensateCameraRotation, sent with every captured frame and with the frozen
     * JPEG.
     */
    int currentRotation;
    private int currentCameraId;
    private Camera camera;
    private HLCameraParameters hlCameraParameters;
    private SurfaceTexture surfaceTexture;
    private Handler mainThreadHandler;
    /**
     * Written both by the synchronized public methods and by the message handlers on the camera
     * looper; the public methods branch on it to decide which messages to queue.
     */
    private CameraOpenState cameraOpenState = CameraOpenState.CLOSED;
    FrozenState frozenState = FrozenState.NOT_FROZEN;
    /**
     * Number of preview buffers kept in circulation; each frame in onPreviewFrame holds one until
     * it is handed back.
     */
    private static final int CAPTURE_BUFFER_COUNT = 3;

    public HLCamera(HLCameraCallback hlCameraCallback, Looper looper, Handler mainThreadHandler) {
        super(looper);
        this.hlCameraCallback = hlCameraCallback;
        this.mainThreadHandler = mainThreadHandler;
    }

    private enum CameraOpenState {
        OPENING, OPEN, RELEASING, CLOSED
    }

    private void setFrozenState(FrozenState newFrozenState) {
        this.frozenState = newFrozenState;
    }

    @Override
    public void handleMessage(Message wrapper) {
        // Every message this handler sends uses a CameraMessage ordinal as its what, so indexing
        // values() maps it back; the Runnables posted by setTorch run as callbacks and never reach
        // this method.
        switch (CameraMessage.values()[wrapper.what]) {
            case OPEN_CAMERA : 
                Timber.d("OPEN_CAMERA");
                _openCamera(wrapper.arg1); // cameraId arg;
                break;
            case RELEASE_CAMERA :
                Timber.d("RELEASE_CAMERA");
                _releaseCamera();
                break;
            case FREEZE :
                Timber.d("FREEZE");
                _freeze();
                break;
            case START_PREVIEW :
                Timber.d("START_PREVIEW");
                _startPreview();
                break;
            case STOP_PREVIEW:
                Timber.d("STOP_PREVIEW");
                _stopPreview();
            default:
        }
    }

    @Override
    public synchronized void openCamera(HLCameraSetup hlCameraSetup) {
        // A change of camera id forces a release and reopen even when the open camera already uses
        // the same call profile.
        boolean forceOpen = false;
        if(currentCameraId != hlCameraSetup.getCameraId())
            forceOpen = true;
        // The id is stored before the local-camera check, so getOpenCameraId and the rotation math
        // follow the request even when no open is queued.
        currentCameraId = hlCameraSetup.getCameraId();
        if (!HLGssVideoManager.getInstance().isLocalCameraOn()) return;
        Timber.d("openCamera");
        Message openMessage = obtainMessage(CameraMessage.OPEN_CAMERA.ordinal(), hlCameraSetup.getCameraId(), -1);
        // Example: camera 0 is open with profile P and camera 1 is requested with P. forceOpen is
        // true, so any queued release is dropped, then RELEASE_CAMERA and OPEN_CAMERA are queued
        // in that order. With the same id and the same profile string, only START_PREVIEW is
        // queued below.
        switch (cameraOpenState) {
            case OPEN:
            case OPENING:
                if (!forceOpen && callProfile != null && TextUtils.equals(callProfile.toString(), String.valueOf(hlCameraSetup.getCallProfile()))) {
                    break;
                }
                // Drops an earlier pending release so only the release queued next runs before
                // this open.
                removeMessages(CameraMessage.RELEASE_CAMERA.ordinal());
                callProfile = hlCameraSetup.getCallProfile();
                sendMessage(obtainMessage(CameraMessage.RELEASE_CAMERA.ordinal()));
                sendMessage(openMessage);
                break;
            case RELEASING:
            case CLOSED:
                callProfile = hlCameraSetup.getCallProfile();
                sendMessage(openMessage);
                break;
        }
        // START_PREVIEW is queued after OPEN_CAMERA, so the looper runs it once the camera exists;
        // if the open failed, _startPreview finds camera null and returns.
        if (HLGssVideoManager.getInstance().isLocalCameraOn()) {
            sendMessage(obtainMessage(CameraMessage.START_PREVIEW.ordinal()));
        }
    }

    /**
     * Runs on the camera looper. Failures while setting parameters or the texture are only logged,
     * and the camera still reports OPEN. A failure in Camera.open or in building the parameters
     * releases any handle and resets the state to CLOSED. It then calls onCameraOpenError directly
     * on this thread rather than through mainThreadHandler.
     */
    private synchronized void _openCamera(int cameraId) {
        cameraOpenState = CameraOpenState.OPENING;
        Timber.d("_openCamera: cameraId = %s", cameraId);
        try {
            camera = Camera.open(cameraId);
            hlCameraParameters = new HLCameraParameters(camera.getParameters(), callProfile);
            try {
                camera.setParameters(hlCameraParameters.getParameters());
            } catch (RuntimeException e) {
                Timber.e(e, "Error setting parameters");
                e.printStackTrace();
            }

            try {
                // Each open creates its own preview target, so the previous texture is released
                // before it is replaced.
                if (surfaceTexture != null)
                    surfaceTexture.release();
                // Frames are read through the buffer callback, but preview still needs a target,
                // so an offscreen texture is attached.
                surfaceTexture = new SurfaceTexture(42);
                camera.setPreviewTexture(surfaceTexture);
            } catch (Exception e) {
                Timber.e(e, "Error creating surface texture");
                e.printStackTrace();
            }
            cameraOpenState = CameraOpenState.OPEN;
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    hlCameraCallback.onCameraOpened(cameraId);
                }

            });
        } catch (Exception e) {
            Timber.e(e, "andrsdk-105 error opening camera");
            if (camera != null)
                camera.release();
            camera = null;
            cameraOpenState = CameraOpenState.CLOSED;
            hlCameraCallback.onCameraOpenError(cameraId);
        }
    }

    /**
     * On a device with a single camera the id is pinned to 0 whatever is asked.
     */
    private synchronized void setCurrentCameraId(int cameraId) {
        if (numberOfCameras > 1)
            this.currentCameraId = cameraId;
        else
            this.currentCameraId = 0;
    }

    @Override
    public synchronized void releaseCamera() {
        Timber.d("releaseCamera: " + "\nisCameraOpen: " + cameraOpenState + " " + "\ncameraId: " + currentCameraId);
        // stopPreview queues STOP_PREVIEW first and marks the state RELEASING at once. From then
        // on isCameraOpen is false, so freeze, startPreview and setTorch queue nothing while the
        // release is pending.
        if (cameraOpenState != CameraOpenState.CLOSED) {
            stopPreview();
            sendMessage(obtainMessage(CameraMessage.RELEASE_CAMERA.ordinal()));
        }
    }

    private synchronized void _releaseCamera() {
        Timber.d("_releaseCamera: " + "\nisCameraOpen: " + cameraOpenState + " " + "\ncameraId: " + currentCameraId);
        // When the state is already CLOSED, only the state write and the onCameraReleased post
        // happen.
        if (cameraOpenState != CameraOpenState.CLOSED) {
            cameraOpenState = CameraOpenState.RELEASING;
            if (camera != null)
                camera.release();
            camera = null;
        }
        cameraOpenState = CameraOpenState.CLOSED;
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                hlCameraCallback.onCameraReleased();
            }
        });
    }

    @Override
    public void swapCamera(HLCameraSetup hlCameraSetup) {
        // Swaps only from OPEN or CLOSED; requests that arrive during OPENING or RELEASING are
        // ignored.
        if (cameraOpenState == CameraOpenState.OPEN || cameraOpenState == CameraOpenState.CLOSED) {
            // With two or more cameras, id 0 becomes 1 and any other id becomes 0. With one camera
            // the target is always 0, so a swap from 0 does nothing.
            int newCameraId = (numberOfCameras > 1) ? (currentCameraId == 0 ? 1 : 0) : 0;
            if(newCameraId!=currentCameraId) {
                hlCameraSetup.setCameraId(newCameraId);
                openCamera(hlCameraSetup);
            }
        }
    }

    @Override
    public void freeze() {
        // Only an open or opening camera can be frozen; any other state ignores the call.
        switch (cameraOpenState) {
            case OPEN:
            case OPENING:
                sendMessage(obtainMessage(CameraMessage.FREEZE.ordinal()));
                break;
        }
    }

    /**
     * Runs on the camera looper and sets FREEZING until the JPEG arrives, then FROZEN; only the
     * JPEG callback does work. A null camera or a takePicture error lands in the catch, which
     * moves FREEZING back to NOT_FROZEN and reports the state.
     */
    private void _freeze() {
        setFrozenState(FrozenState.FREEZING);
        try {
            camera.takePicture(() -> {
            }, null, null, (byte[] jpegData, Camera camera) -> {
                setFrozenState(FrozenState.FROZEN);
                // takePicture stops the preview. It is restarted here without the frame callback,
                // so onPreviewFrame gets no more frames until _startPreview reattaches it.
                camera.setPreviewCallbackWithBuffer(null);
                camera.startPreview();
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hlCameraCallback.onCameraFreezeStateChanged(frozenState);
                        hlCameraCallback.onFrozenImageCaptured(jpegData, currentRotation, null);
                    }
                });
            });
        } catch (Exception e) {
            Timber.e("Error while freezing: %s", e.getMessage());
            if (frozenState.equals(FrozenState.FREEZING))
                setFrozenState(FrozenState.NOT_FROZEN);

            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    hlCameraCallback.onCameraFreezeStateChanged(frozenState);
                }
            });
        }
    }

    @Override
    public void startPreview() {
        Timber.d("startPreview");
        // Queues START_PREVIEW only while the camera is open or opening.
        switch (cameraOpenState) {
            case OPEN:
            case OPENING:
                sendMessage(obtainMessage(CameraMessage.START_PREVIEW.ordinal()));
                break;
        }
    }

    /**
     * Buffers are added before the buffered callback is set, because with
     * setPreviewCallbackWithBuffer the camera only fills queued buffers. It also clears a freeze,
     * setting NOT_FROZEN even when startPreview threw.
     */
    private void _startPreview() {
        Timber.d("_startPreview");
        Timber.v("startCapture");
        if (camera == null) {
            return;
        }
        createCaptureBuffer();
        camera.setPreviewCallbackWithBuffer(this);
        try {
            camera.startPreview();
        } catch (Exception e) {
            Timber.e("Error starting preview: %s", e.getMessage());
        }
        setFrozenState(FrozenState.NOT_FROZEN);
    }


    /**
     * Called only from releaseCamera. The state becomes RELEASING whatever it was, which stops
     * freeze, startPreview and setTorch from queueing work before RELEASE_CAMERA runs.
     */
    private void stopPreview() {
        switch (cameraOpenState) {
            case OPEN:
            case OPENING:
                sendMessage(obtainMessage(CameraMessage.STOP_PREVIEW.ordinal()));
                break;
            case CLOSED:
            default:
        }
        cameraOpenState = CameraOpenState.RELEASING;
    }

    /**
     * Detaches the frame callback only; the camera itself is released later by _releaseCamera.
     */
    private void _stopPreview() {
        if (cameraOpenState != CameraOpenState.CLOSED && camera != null) {
                camera.setPreviewCallbackWithBuffer(null);
        }
    }

    @Override
    public boolean setTorch(boolean isTorch) {
        // Needs parameters with torch support and an open or opening camera. A true result means
        // the change was queued, not applied, and isTorched changes only when the queued Runnable
        // runs.
        if ((hlCameraParameters != null && hlCameraParameters.isCameraHasTorch() && isCameraOpen())) {
            if (isTorch) {
                post(new Runnable() {
                    public void run() {
                        if (camera != null) {
                            // changeFlashMode updates the cached Parameters, and setParameters
                            // then pushes them to the camera.
                            hlCameraParameters.changeFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(hlCameraParameters.getParameters());
                        }
                    }
                });
                return true;
            } else {
                post(new Runnable() {
                    public void run() {
                        if (camera != null) {
                            hlCameraParameters.changeFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(hlCameraParameters.getParameters());
                        }
                    }
                });
                // Reapplies the same parameters 100 ms after the flash-off change is queued.
                postDelayed(new Runnable() {
                    public void run() {
                        if (camera != null) {
                            camera.setParameters(hlCameraParameters.getParameters());
                        }
                    }
                }, 100);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTorched() {
        // Reads the flag that changeFlashMode sets on the camera looper, so right after setTorch
        // it can still show the old value.
        return hlCameraParameters != null && hlCameraParameters.isTorch();
    }

    @Override
    public int getOpenCameraId() {
        return currentCameraId;
    }

    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    @Override
    public boolean isCameraOpen() {
        return (cameraOpenState == CameraOpenState.OPEN || cameraOpenState == CameraOpenState.OPENING);
    }

    @Override
    public synchronized int setCurrentRotation(int rotation) {
        currentRotation = compensateCameraRotation(rotation);
        return currentRotation;
    }

    /**
     * Converts a Surface rotation constant to degrees and combines it with the sensor orientation;
     * an unknown constant counts as 0. Example: a back camera with orientation 90 and ROTATION_90
     * gives (90 - 90 + 360) % 360 = 0. A front camera with orientation 270 and ROTATION_90 gives
     * (360 - (360 % 360)) % 360 = 0.
     */
    private int compensateCameraRotation(int uiRotation) {
        int degrees = 0;
        switch (uiRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int cameraRotation = getNaturalCameraOrientation();
        // The front-facing formula is chosen when the id equals the CAMERA_FACING_FRONT constant.
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((cameraRotation + degrees) % 360)) % 360;
        } else {
            return (cameraRotation - degrees + 360) % 360;
        }
    }

    /**
     * If getCameraInfo throws, the fresh CameraInfo is returned untouched, so the result is 0.
     */
    private int getNaturalCameraOrientation() {

        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(currentCameraId, info);
        } catch (Exception e) {
            Timber.e(e, "andrsdk-105 error getting rotation with cameraId %s", currentCameraId);
        }

        return info.orientation;
    }

    private void createCaptureBuffer() {
        if(camera==null || hlCameraParameters==null){
            Timber.w("No camera to add callback buffers to.");
            return;
        }
        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(ImageFormat.NV21, pixelFormat);
        // NV21 uses 12 bits per pixel, so 640x480 needs 640 * 480 * 12 / 8 = 460800 bytes. That
        // matches the width * height * 3 / 2 length that onPreviewFrame checks.
        int bufferSize = hlCameraParameters.getCaptureWidth() * hlCameraParameters.getCaptureHeight() * pixelFormat.bitsPerPixel / 8;

        for (int i = 0; i < CAPTURE_BUFFER_COUNT; i++) {
            byte[] buffer = new byte[bufferSize];
            camera.addCallbackBuffer(buffer);
        }
    }

    /**
     * Called when a new camera frame arrives.
     * <p/>
     * The buffer is handed back to the camera once the frame has been processed.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After a reopen the old camera may still deliver a queued frame. Such a frame is dropped
        // before the try, so its buffer is not handed back.
        if (camera != this.camera) {
            Timber.w("Cameras are out of sync. Skip these images because the orientation might be off.");
            return;
        }
        try {
            // Frames whose length does not match the configured preview size are logged and
            // skipped rather than passed on with the wrong dimensions.
            if (data.length != hlCameraParameters.getCaptureWidth() * hlCameraParameters.getCaptureHeight() * 3 / 2) {
                Timber.v("Wrong data length: %s", data.length);
            } else {
                hlCameraCallback.onFrameCaptured(data, hlCameraParameters.getCaptureWidth(), hlCameraParameters.getCaptureHeight(), currentRotation, currentCameraId);
            }
        } catch (Exception e) {
            Timber.e(e, "Exception: %s", e.getMessage());
        } finally {
            // Handing the buffer back keeps the CAPTURE_BUFFER_COUNT pool cycling. Without it,
            // frames stop once all three buffers are held.
            camera.addCallbackBuffer(data);
        }
    }


    @Override
    public int getNumberOfCameras() {
        return this.numberOfCameras;
    }

    @Override
    public int getOnIcon() {
        // Chooses the front or back icon by comparing the id with CAMERA_FACING_FRONT, then lets
        // ThemeManager map it to the themed drawable.
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_front_on);
        } else {
            return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_on);
        }
    }

    @Override
    public int getOffIcon() {
        // Makes the same front/back choice as getOnIcon, for the off state.
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_front_off);
        } else {
            return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_off);
        }
    }
}
