/*
 * Picks which of three video sources feeds the call (the standard device camera in HLCamera, the
 * ARCore-backed ARCamera, or an external Zebra camera) and reacts to activity lifecycle events,
 * camera callbacks, role changes and background checks. The shared state is activeCamera plus
 * hlCameraSetup, which carries the camera id and call profile used for every open. Each switch
 * method releases the other sources, stores the new id, makes its source active and calls
 * openActiveCamera, which opens only under its own conditions. Captured frames go to the
 * BufferManager ring, and also to the background checker while a check runs. onActivityCreated
 * must run first, because it builds hlCamera, hlCameraSetup, the handler thread and the display
 * that later calls use.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.google.ar.core.ArCoreApk;
import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;
import com.renvevex.lime.hlsdk.models.renderer.camera.HLCamera;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.zebracamera.HLZebraCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Registered for both activity lifecycle and camera callbacks; every lifecycle method ignores any
 * activity that is not an InCallActivity.
 */
class CameraController implements Application.ActivityLifecycleCallbacks, HLCameraCallback, BackgroundCheckListener, CameraControllerInterface {
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the controller; it
     * is passed to the camera objects and used for the delayed ARCore availability retries.
     */
    private final Handler mainThreadHandler = new Handler();
    private BackgroundChecker backgroundChecker;
    private HLGssVideoManager videoManager;
    private HLCamera hlCamera;
    private ARCamera arCamera;
    private HLZebraCamera zebraCamera;
    private HandlerThread handlerThread;
    private InCallActivity inCallActivity;

    /**
     * -1 matches none of the facing or source ids (0, 1, 101, 102), so the first camera opened as
     * HELPER always triggers a background check.
     */
    private int lastOpenedCameraForBackgroundCheck = -1;
    private boolean isArCoreReady = false;
    private boolean isArCoreCapable = false;
    /**
     * Passed inverted to requestInstall, so only the first request is marked as user-initiated and
     * later retries from onActivityResumed are not.
     */
    private boolean arCoreInstallRequested = false;
    /**
     * The last display rotation applied to the camera; the orientation listener compares against
     * it so rotation is only reapplied when it really changes.
     */
    private int displayRotation = Surface.ROTATION_0;
    private Display display;
    private OrientationEventListener mOrientationEventListener;

    /**
     * Handles interaction and opening of the camera - between the AR, Zebra and normal camera
     */
    public CameraController(InCallActivity activity) {
        inCallActivity = activity;
        videoManager = HLGssVideoManager.getInstance();
        backgroundChecker = new BackgroundChecker(this);
        // The Zebra object exists only when the manufacturer string contains "zebra" in any letter
        // case; elsewhere zebraCamera stays null and every Zebra branch is skipped.
        if (zebraCamera == null && Build.MANUFACTURER.toLowerCase().contains("zebra")) {
            this.zebraCamera = new HLZebraCamera(activity, this); // Create Zebra Camera object
        }
    }

    /**
     * Both Zebra forwarding methods are no-ops on devices without the Zebra object.
     */
    public void displayMessage() {
        if (this.zebraCamera != null) {
            this.zebraCamera.displayMessage();
        }
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        if (this.zebraCamera != null) {
            this.zebraCamera.setSurfaceView(surfaceView);
        }
    }

    /**
     * The source that openActiveCamera and releaseActiveCamera act on; it starts as hlCamera in
     * onActivityCreated and changes only through the switch methods and the default case of
     * onCameraSwap.
     */
    private HLCameraInterface activeCamera;
    HLCameraInterface getActiveCamera() { return this.activeCamera; }
    /**
     * The one setup passed to every open and swap; each switch and onCameraOpened rewrite its
     * camera id, and onCallProfileChanged rewrites its profile.
     */
    private HLCameraSetup hlCameraSetup;

    //region Lifecycle Callbacks

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        if (!(activity instanceof InCallActivity)) return;
        inCallActivity = (InCallActivity) activity;
        // Background-priority thread whose looper runs HLCamera and ARCamera work; it is quit in
        // onActivityDestroyed.
        handlerThread = new HandlerThread("hl_camera_thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        WindowManager mWindowManager = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
        display = mWindowManager.getDefaultDisplay();
        mOrientationEventListener = createOrientationListener(activity);
        mOrientationEventListener.enable();

        // Zebra Camera
        if (this.zebraCamera != null) {
            this.zebraCamera.onActivityCreated(activity, bundle);
        }

        // A fresh HLCamera is made on each creation, with a default setup of the back camera and
        // the call's current profile.
        this.hlCamera = new HLCamera(this, handlerThread.getLooper(), mainThreadHandler);
        hlCameraSetup = new HLCameraSetup(CameraInfo.CAMERA_FACING_BACK, videoManager.getCurrentCallProfile());
        this.activeCamera = hlCamera;

        // The AR check comes last because buildARCamera needs handlerThread and display, both set
        // above.
        mayUseAr();
    }
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        timber.log.Timber.d("ZEBRA onActivityStarted: %s", activity.getLocalClassName());
        if (!(activity instanceof InCallActivity)) return;
        if (this.zebraCamera != null) {
            this.zebraCamera.onActivityStarted(activity);
        }
    }
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityResumed: %s", activity.getLocalClassName());
        if (!(activity instanceof InCallActivity)) return;
        inCallActivity = (InCallActivity) activity;
        mOrientationEventListener.enable();

        // When the device can run ARCore but it was not ready, for example after an install
        // prompt, the install request is retried on return to the activity, where requestInstall
        // may now report INSTALLED.
        if (!this.isArCoreReady && this.isArCoreCapable) {
            requestArCore();
        }
        if (this.zebraCamera != null) {
            this.zebraCamera.onActivityResumed(activity);
        }
    }
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityPaused: %s", activity.getLocalClassName());
        if (!(activity instanceof InCallActivity)) return;
        inCallActivity = (InCallActivity) activity;
        mOrientationEventListener.disable();
        // The camera is released on pause; onActivityResumed does not reopen it.
        releaseActiveCamera();
        if (this.zebraCamera != null) {
            this.zebraCamera.onActivityPaused(activity);
        }
    }
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityStopped: %s", activity.getLocalClassName());
        if (!(activity instanceof InCallActivity)) return;
        if (this.zebraCamera != null) {
            this.zebraCamera.onActivityStopped(activity);
        }
    }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        if (!(activity instanceof InCallActivity)) return;
        inCallActivity = (InCallActivity) activity;
    }
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityDestroyed: %s", activity.getLocalClassName());
        if (!(activity instanceof InCallActivity)) return;
        // The AR camera is torn down before the thread quits because its handler runs on that
        // thread's looper; quitSafely still runs messages already queued.
        if (this.arCamera != null) {
            this.arCamera.tearDown();
            this.arCamera = null;
        }
        handlerThread.quitSafely();

        if (this.zebraCamera != null) {
            this.zebraCamera.onActivityDestroyed(activity);
        }
    }
    @Override
    public void onCameraReleased() { }

    //endregion

    @Override
    public void onCameraSwap() {
        // Swap cycle by the current source id: back goes to Zebra if connected, else to AR for a
        // receiver with an AR camera, else to the other facing; front goes to AR or the other
        // facing; AR (101) goes to Zebra or front; Zebra (102) goes to front. For a receiver with
        // AR and no Zebra, starting from back gives back, AR, front, AR, front.
        Timber.d("ZEBRA cameraSwap %s", activeCamera.getOpenCameraId());

        switch (activeCamera.getOpenCameraId()) {
            case CameraInfo.CAMERA_FACING_BACK:
                if (zebraCamera != null && zebraCamera.isConnected()) {
                    Timber.d("ZEBRA switchToZebraCam");
                    EventBus.getDefault().post(new AnalyticsEvent("hd4000_monocle_cam", "selected"));
                    switchToZebraCam();
                } else if (arCamera != null && videoManager.getLocalRoleType() == RoleType.RECEIVER) {
                    switchToARCamera();
                } else {
                    activeCamera.swapCamera(hlCameraSetup);
                }
                break;
            case CameraInfo.CAMERA_FACING_FRONT:
                if (arCamera != null && videoManager.getLocalRoleType() == RoleType.RECEIVER) {
                    switchToARCamera();
                } else {
                    activeCamera.swapCamera(hlCameraSetup);
                }
                break;
            case 101: // AR camera
                if (zebraCamera != null && zebraCamera.isConnected()) {
                    Timber.d("ZEBRA switchToZebraCam");
                    EventBus.getDefault().post(new AnalyticsEvent("hd4000_monocle_cam", "selected"));
                    switchToZebraCam();
                } else {
                    switchToHlCam(CameraInfo.CAMERA_FACING_FRONT);
                }
                break;
            case 102: // Zebra camera
                switchToHlCam(CameraInfo.CAMERA_FACING_FRONT);
                break;
            // An unknown id falls back to the standard camera after releasing whatever is open.
            default:
                releaseActiveCamera();
                activeCamera = hlCamera;
                activeCamera.swapCamera(hlCameraSetup);
                break;
        }
        // Rotation is reapplied because the newly active source computes its own capture rotation.
        setRotation();
    }

    @Override
    public FrozenState getFrozenState() {
        return getActiveCamera().getFrozenState();
    }

    @Override
    public void openActiveCamera() {
        Timber.d("andrsdk-97 openActiveCamera %s %s %s",
                videoManager.isCameraControlsAvailable(),
                videoManager.isLocalCameraOn(),
                backgroundChecker.getBackgroundCheckState().equals(BackgroundChecker.BackgroundCheckState.CHECKING));
        // The camera opens only when camera controls are available and either the local camera is
        // on or a background check is running, since a check needs frames even while the camera is
        // off.
        if (videoManager.isCameraControlsAvailable()) {
            if (videoManager.isLocalCameraOn() || backgroundChecker.getBackgroundCheckState().equals(BackgroundChecker.BackgroundCheckState.CHECKING)) {

                Timber.d("andrsdk-97 openActiveCamera for real");

                // The open id is mapped to the CameraType reported to the video manager before the
                // camera opens.
                switch(activeCamera.getOpenCameraId()) {
                    case CameraInfo.CAMERA_FACING_BACK:
                        videoManager.setCameraType(CameraType.BACK);
                        break;
                    case CameraInfo.CAMERA_FACING_FRONT:
                        videoManager.setCameraType(CameraType.FRONT);
                        break;
                    case 101: // AR camera
                        videoManager.setCameraType(CameraType.AR_CORE);
                        break;
                    case 102: // Zebra camera
                        videoManager.setCameraType(CameraType.ZEBRA);
                        break;
                    default:
                        videoManager.setCameraType(CameraType.DEFAULT);
                        break;
                }
                activeCamera.openCamera(hlCameraSetup);
                videoManager.enableVideo();
            }
        }
    }

    @Override
    public boolean isTorched() {
        return getActiveCamera().isTorched();
    }

    @Override
    public boolean toggleTorch() {
        // Asks for the opposite of the current torch state; the result is whatever the active
        // camera's setTorch reports.
        return this.getActiveCamera().setTorch(!this.isTorched());
    }

    /**
     * Throws when no Zebra object exists. The other sources are released first so that only one
     * holds the camera hardware, then the setup takes the Zebra id before the open.
     */
    private void switchToZebraCam() {
        if (this.zebraCamera == null) {
            throw new IllegalArgumentException("null Zebra Camera");
        }
        videoManager.setCameraType(CameraType.ZEBRA);
        if (this.hlCamera != null && this.hlCamera.isCameraOpen()) {
            this.hlCamera.releaseCamera();
        }
        if (this.arCamera != null && this.arCamera.isCameraOpen()) {
            this.arCamera.releaseCamera();
        }

        hlCameraSetup.setCameraId(zebraCamera.getOpenCameraId());
        this.activeCamera = zebraCamera;
        openActiveCamera();
    }

    /**
     * Throws when AR is unavailable. The other sources are released, but if the AR camera is
     * already open nothing more happens: activeCamera and the setup id stay as they were.
     */
    private void switchToARCamera() {
        if (this.arCamera == null) {
            throw new IllegalStateException("Trying to switch to AR Camera, but it is null");
        }
        videoManager.setCameraType(CameraType.AR_CORE);
        if (this.hlCamera != null && this.hlCamera.isCameraOpen()) {
            this.hlCamera.releaseCamera();
        }
        if (this.zebraCamera != null && this.zebraCamera.isCameraOpen()) {
            this.zebraCamera.releaseCamera();
        }

        if (arCamera.isCameraOpen()) {
            return;
        }
        hlCameraSetup.setCameraId(this.arCamera.getOpenCameraId());
        this.activeCamera = this.arCamera;
        openActiveCamera();
    }

    void switchToHlCam() {
        // Ids other than front or back, such as 101 or 102, are reset to back; for example, coming
        // from the AR camera gives the back camera.
        if (hlCameraSetup.getCameraId() != CameraInfo.CAMERA_FACING_BACK &&
                hlCameraSetup.getCameraId() != CameraInfo.CAMERA_FACING_FRONT) {
            hlCameraSetup.setCameraId(CameraInfo.CAMERA_FACING_BACK);
        }
        switchToHlCam(hlCameraSetup.getCameraId());
    }

    /**
     * Any id other than front or back sets no camera type here, though openActiveCamera still maps
     * it. hlCamera is released as well, so a change of facing reopens it with the new id.
     */
    private void switchToHlCam(int cameraID) {
        if (cameraID == CameraInfo.CAMERA_FACING_FRONT) {
            videoManager.setCameraType(CameraType.FRONT);
        } else if (cameraID == CameraInfo.CAMERA_FACING_BACK){
            videoManager.setCameraType(CameraType.BACK);
        }
        if (this.zebraCamera != null && this.zebraCamera.isCameraOpen()) {
            this.zebraCamera.releaseCamera();
        }
        if (this.arCamera != null && this.arCamera.isCameraOpen()) {
            this.arCamera.releaseCamera();
        }
        if (this.hlCamera.isCameraOpen()) {
            this.hlCamera.releaseCamera();
        }

        this.activeCamera = hlCamera;
        hlCameraSetup.setCameraId(cameraID);
        openActiveCamera();
    }

    @Override
    public void toggleCameraOnOff(boolean activate, boolean doNothingInBackground) {
        // With doNothingInBackground set, the call is ignored while a background check runs, so
        // the check keeps its frames.
        if (doNothingInBackground &&
                backgroundChecker.getBackgroundCheckState().equals(BackgroundChecker.BackgroundCheckState.CHECKING)) {
            return;
        }
        if (activate) {
            openActiveCamera();
        } else {
            releaseActiveCamera();
        }
    }

    @Override
    public void onEnteredPhotoState5(PhotoModes currentImageState) {
        // For receivers the camera is released on entering this photo state, unless the active
        // source is the AR camera in freeze mode, which stays open.
        if (videoManager.getLocalRoleType() == RoleType.RECEIVER) {
            if (!(getActiveCamera() instanceof ARCamera) || currentImageState != PhotoModes.PHOTO_MODE_FREEZE) {
                getActiveCamera().releaseCamera();
            }
        }
    }

    private void mayUseAr() {
        // AR is considered only when field telestration is enabled and the call profile's ordinal
        // is at least that of HDD.
        if (videoManager.isTelestrationOnFieldEnabled() &&
                (HLGssVideoManager.getInstance().getCurrentCallProfile().getOrdinal() >= CallProfile.HDD.getOrdinal())) {

            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(inCallActivity);
            // A transient availability (ARCore still checking) reschedules this check 200 ms
            // later; this pass then takes the default branch and marks the device as not capable
            // until a later pass decides.
            if (availability.isTransient()) {
                mainThreadHandler.postDelayed(this::mayUseAr, 200);
            }
            switch (availability) {
                case SUPPORTED_INSTALLED:
                    isArCoreCapable = true;
                    setArCoreReady(true);
                    buildARCamera();
                    break;
                case SUPPORTED_APK_TOO_OLD:
                case SUPPORTED_NOT_INSTALLED:
                    isArCoreCapable = true;
                    setArCoreReady(false);
                    requestArCore();
                    break;
                default:
                    isArCoreCapable = false;
                    setArCoreReady(false);
                    break;
            }
        }
    }

    /**
     * The capable flag, not the ready flag, is what reaches the video manager, so callers set
     * isArCoreCapable before calling this.
     */
    private void setArCoreReady(boolean isReady) {
        this.isArCoreReady = isReady;
        videoManager.updateIsArCapable(isArCoreCapable);
    }

    private void buildARCamera() {
        // Builds the AR camera at most once. If the device is unsupported it is torn down and
        // cleared from the telestration model; otherwise it gets the display rotation, is
        // registered with the telestration model and reports to the video manager.
        if (this.arCamera != null) return;
        this.arCamera = new ARCamera(this, new Handler(handlerThread.getLooper()), mainThreadHandler);
        this.arCamera.setup(inCallActivity);
        if (!this.arCamera.isSupported()) {
            this.arCamera.tearDown();
            this.arCamera = null;
            TelestrationManager.getInstance().getTelestrationModel().setARCamera(null);
        } else {
            this.arCamera.setCurrentRotation(display.getRotation());
            TelestrationManager.getInstance().getTelestrationModel().setARCamera(this.arCamera);
            this.arCamera.setDelegate(HLGssVideoManager.getInstance());
        }
    }

    private void requestArCore() {
        try {
            // INSTALL_REQUESTED means ARCore has started its install flow and the activity will
            // pause; the next resume retries. Any exception is only logged and leaves the AR flags
            // as they were.
            switch (ArCoreApk.getInstance().requestInstall(inCallActivity, !this.arCoreInstallRequested)) {
                case INSTALL_REQUESTED:
                    this.arCoreInstallRequested = true;
                    return;
                case INSTALLED:
                    setArCoreReady(true);
                    buildARCamera();
                    Timber.d("andr-1715 arcore installed");
                    break;
            }
        } catch (Exception e) {
            Timber.e(e, "error requesting ARCore install");
        }
    }

    private OrientationEventListener createOrientationListener(Context context) {
        return new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The listener fires for small sensor changes in degrees, but acts only when the
                // display's rotation constant changes, for example from ROTATION_0 to ROTATION_90.
                if (displayRotation != display.getRotation()) {
                    Timber.d("onOrientationChanged orientation: " + orientation + " display: " + display.getRotation());
                    setRotation();
                }
            }
        };
    }

    private void setRotation() {
        displayRotation = display.getRotation();
        // The active camera turns the display rotation into a capture rotation, which goes to the
        // stream service only when one exists.
        int rotation = activeCamera.setCurrentRotation(displayRotation);
        Timber.d("rotation: " + rotation);
        if (videoManager.getVideoStreamService() != null) {
            videoManager.getVideoStreamService().setCaptureRotation(rotation);
        }
    }

    private boolean isZebraCameraAppropriate() {
        // Face-to-face calls never use the Zebra or AR source.
        return videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE && zebraCamera != null && zebraCamera.isConnected();
    }

    private boolean isArCameraAppropriate() {
        return videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE && isArCoreReady && arCamera != null;
    }

    @Override
    public void onCameraFreezeStateChanged(FrozenState state) {
        if (videoManager.getVideoStreamService() == null) {
            return;
        }
        // Only for receivers: when the camera reports NOT_FROZEN while the video manager still
        // counts as frozen, the activity is asked to apply the local freeze again.
        if (videoManager.getLocalRoleType().equals(RoleType.RECEIVER)) {
            switch (state) {
                case NOT_FROZEN:
                    if (videoManager.isFrozen()) {
                        inCallActivity.toggleLocalFreeze(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFrameCaptured(byte[] data, int width, int height, int rotation, int facing) {
        // Every frame goes to the ring; while a check runs, each frame is also handed to the
        // background checker as NV21 first.
        switch (backgroundChecker.getBackgroundCheckState()) {
            case NOT_CHECKING:
            case BAD_BACKGROUND:
                BufferManager.getInstance().writeNV21ToRing(data, width, height, rotation, facing);
                break;
            case CHECKING:
                backgroundChecker.processImage(data, width, height, ImageFormat.NV21);
                BufferManager.getInstance().writeNV21ToRing(data, width, height, rotation, facing);
                break;
        }
    }

    @Override
    public void onFrozenImageCaptured(byte[] data, int rotation, @Nullable Object aRMetaData) {
        PictureManager picManager = PictureManager.getInstance();
        // Schemas below 4 shrink the photo, convert it to NV21 and write it into the ring as one
        // frame; schema 4 and above saves a file with EXIF orientation and uploads a rotated
        // bitmap.
        if (videoManager.getSchema() < 4) {
            Bitmap original = picManager.resizeForUpload(data);
            byte[] resized = picManager.getNV21(original);
            BufferManager.getInstance().writeNV21ToRing(resized,
                    original.getWidth(), original.getHeight(), rotation, getActiveCamera().getOpenCameraId());
            // The bitmap can be recycled here because the ring was given the converted NV21 bytes,
            // not the bitmap.
            original.recycle();
            inCallActivity.showInCallToast(inCallActivity.getString(R.string.imageFrozenHeader), inCallActivity.getString(R.string.localFrozenImage));
        } else if (videoManager.getSchema() >= 4) {
            try {
                int orientAttr = picManager.getExifOrientationFromRotation(rotation);
                File file = picManager.createTmpImageFile(videoManager.getContext());
                Uri uri = inCallActivity.setPhotoUri(file);
                try (FileOutputStream fos=new FileOutputStream(file)) {
                    fos.write(data);
                }
                // The EXIF orientation is written after the raw bytes so that saveAttributes
                // updates the saved file, which is then read back through its uri to get the
                // rotation to apply.
                ExifInterface bob = new ExifInterface(file.getPath());
                bob.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientAttr));
                bob.saveAttributes();

                // resampled rotated image from exif orientation
                int correctedRotation = picManager.getRotationFromExifOrientation(inCallActivity.getContentResolver(), uri);
                Bitmap bitmap = picManager.rotateBitmap(picManager.getBitmapFromUri(inCallActivity, uri), correctedRotation);

                Deferred deferred = videoManager.uploadResourceForFreeze("Frozen Image", bitmap);

                // The AR metadata is applied only once the upload's Deferred resolves; the
                // callback returns the result unchanged for any later callbacks.
                if (aRMetaData != null && aRMetaData instanceof ARMetaData) {
                    deferred.addCallback(result -> {
                        videoManager.updatePhotoArMetaData((ARMetaData) aRMetaData);
                                return result;
                            });
                }
            } catch (IOException | NullPointerException | OutOfMemoryError e) {
                e.printStackTrace();
                inCallActivity.showToast(R.string.error_saving_image);
                videoManager.exitPhotoMode();
            }
        }
    }

    @Override
    public boolean isCameraOn() {
        return videoManager.isLocalCameraOn();
    }

    @Override
    public void onCameraOpenError(int errorType) {
        inCallActivity.alertDialog(
                inCallActivity.getString(R.string.camera_open_error_title),
                inCallActivity.getString(R.string.camera_open_error_message, ThemeManager.getInstance().getAppName(inCallActivity)));
    }

    @Override
    public void onCameraOpened(int facing) {
        Timber.d("andrsdk-97 onCameraOpened: %s", facing);
        // Without a stream service it returns early, so the setup id and rotation are not updated
        // for this open.
        if (videoManager.getVideoStreamService() == null) {
            return;
        }

        if (videoManager.getLocalRoleType() == RoleType.HELPER) {
            // Helpers get a new background check only when the facing differs from the last one
            // checked; going from back to front checks again, while reopening the same facing does
            // not.
            if (facing != lastOpenedCameraForBackgroundCheck) {
                checkBackground();
            }
        }

        setRotation();

        if (isCameraOn()) {
            videoManager.enableVideo();
        }

        // Storing the opened facing keeps later opens and swaps on the camera that actually
        // opened.
        hlCameraSetup.setCameraId(facing);

        HLGssVideoManager.getInstance().updateVideoBufferRing();
        inCallActivity.updateCameraMenuIcon(activeCamera);
    }

    @Override
    public void onExternalCameraConnected(int cameraSource) {
        // Source 102 is the Zebra camera; connecting it makes it active and disconnecting it
        // returns to the back camera, except in face-to-face calls.
        if (cameraSource == 102) {
            if (videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE) {
                switchToZebraCam();
            }
        }
    }

    @Override
    public void onExternalCameraDisconnected(int cameraSource) {
        if (cameraSource == 102) {
            if (videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE) {
                switchToHlCam(CameraInfo.CAMERA_FACING_BACK);
            }
        }
    }

    @Override
    public boolean isThisCameraActive(HLCameraInterface camera) {
        return camera.equals(activeCamera);
    }

    @Override
    public void onCallProfileChanged(CallProfileChanged event) {
        hlCameraSetup.setCallProfile(event.getCallProfile());
        // The new profile is applied by reopening, and only when the active camera is already
        // open.
        if (activeCamera.isCameraOpen()) {
            openActiveCamera();
        }
    }

    @Override
    public void changeToRole(boolean takeAction, RoleType role) {
        boolean isTakeActionDone = false;

        // The branch is chosen by the video manager's current local role; the role argument is
        // read only in the helper branch. takeAction false picks the role's default source, while
        // true keeps the current source where possible. isTakeActionDone records whether a switch
        // has already opened a camera; if not, openActiveCamera runs at the end.
        switch (videoManager.getLocalRoleType()) {
            case HELPER:
                // Helpers with the camera on start a background check unless one is already
                // running or the role argument is HELPER.
                if (videoManager.isLocalCameraOn()
                        && videoManager.isCameraControlsAvailable()
                        && backgroundChecker.getBackgroundCheckState() != BackgroundChecker.BackgroundCheckState.CHECKING
                        && !RoleType.HELPER.equals(role)) {
                    checkBackground();
                }
                if (!takeAction) {
                    if (isZebraCameraAppropriate()) {
                        switchToZebraCam();
                    } else {
                        switchToHlCam(CameraInfo.CAMERA_FACING_BACK);
                    }
                    isTakeActionDone = true;
                } else {
                    if (!(activeCamera instanceof HLCamera)) {
                        switchToHlCam();
                        isTakeActionDone = true;
                    }
                }
                break;
            case RECEIVER:
                backgroundChecker.setBackgroundCheckState(BackgroundChecker.BackgroundCheckState.NOT_CHECKING);
                if (!takeAction) {
                    if (isZebraCameraAppropriate()) {
                        switchToZebraCam();
                    } else if (isArCameraAppropriate()) {
                        switchToARCamera();
                    } else {
                        switchToHlCam(CameraInfo.CAMERA_FACING_BACK);
                    }
                    isTakeActionDone = true;
                } else {
                    if (isArCameraAppropriate() && hlCameraSetup.getCameraId() != CameraInfo.CAMERA_FACING_FRONT) {
                        switchToARCamera();
                        isTakeActionDone = true;
                    }
                }
                break;
            // Observers stop any check, reset to the back camera when takeAction is false, and
            // release the camera; isTakeActionDone stays false, so openActiveCamera still runs and
            // reopens only if its own conditions hold.
            case OBSERVER:
                backgroundChecker.setBackgroundCheckState(BackgroundChecker.BackgroundCheckState.NOT_CHECKING);
                if (!takeAction) {
                    hlCameraSetup.setCameraId(CameraInfo.CAMERA_FACING_BACK);
                }
                videoManager.disableVideo();
                releaseActiveCamera();
                break;
            case FACE_TO_FACE:
                backgroundChecker.setBackgroundCheckState(BackgroundChecker.BackgroundCheckState.NOT_CHECKING);
                if (!takeAction) {
                    // Face-to-face uses the front camera when the device has more than one camera,
                    // otherwise the back one.
                    switchToHlCam(Camera.getNumberOfCameras() > 1
                            ? CameraInfo.CAMERA_FACING_FRONT
                            : CameraInfo.CAMERA_FACING_BACK);
                    isTakeActionDone = true;
                }
                break;
        }

        if (!isTakeActionDone) {
            openActiveCamera();
        }

        setRotation();
    }

    private void releaseActiveCamera() {
        // A running check is cancelled because no frames will arrive after the release.
        if (backgroundChecker.getBackgroundCheckState() == BackgroundChecker.BackgroundCheckState.CHECKING) {
            backgroundChecker.setBackgroundCheckState(BackgroundChecker.BackgroundCheckState.NOT_CHECKING);
        }
        activeCamera.releaseCamera();
        videoManager.disableVideo();
    }

    boolean shouldToggleFreeze(boolean newFreezeState) {
        // True only when the requested state differs from the camera's: freezing a NOT_FROZEN
        // camera, or unfreezing one in any other state. For example, a freeze request on an
        // already frozen camera gives false.
        return (newFreezeState && getActiveCamera().getFrozenState().equals(FrozenState.NOT_FROZEN))
                || (!newFreezeState && !getActiveCamera().getFrozenState().equals(FrozenState.NOT_FROZEN));
    }

    @Override
    public void toggleLocalFreeze(boolean isLocalFrozen) {
        // Acts only on an open camera; unfreezing restarts the preview and tells the activity.
        if (getActiveCamera().isCameraOpen() && shouldToggleFreeze(isLocalFrozen)) {
            if (isLocalFrozen) {
                getActiveCamera().freeze();
            } else {
                getActiveCamera().startPreview();
                inCallActivity.onLocalFieldUnfrozen();
            }
        }
    }

    private void checkBackground() {
        // The id is recorded so that onCameraOpened does not check the same facing again.
        lastOpenedCameraForBackgroundCheck = activeCamera.getOpenCameraId();
        if (backgroundChecker.getBackgroundCheckState() != BackgroundChecker.BackgroundCheckState.CHECKING) {
            backgroundChecker.setBackgroundCheckState(BackgroundChecker.BackgroundCheckState.CHECKING);
        }
    }

    @Override
    public void onBackgroundCheckComplete(boolean passed) {
        // A failed check for a helper leaves BAD_BACKGROUND, where frames still reach the ring,
        // and shows a hint; a pass, or any non-helper result, turns the camera on and ends the
        // check.
        if (!passed && videoManager.getLocalRoleType().equals(RoleType.HELPER)) {
            backgroundChecker.setBackgroundCheckState(BackgroundChecker.BackgroundCheckState.BAD_BACKGROUND);
            inCallActivity.showGiverCameraControlHint();
        } else {
            videoManager.turnOnCamera();
            backgroundChecker.setBackgroundCheckState(BackgroundChecker.BackgroundCheckState.NOT_CHECKING);
        }
    }

    @Override
    public void onUserFinishedBackgroundDialog() {
        // Resets the check state, which also clears BAD_BACKGROUND.
        backgroundChecker.setBackgroundCheckState(BackgroundChecker.BackgroundCheckState.NOT_CHECKING);
    }
}
