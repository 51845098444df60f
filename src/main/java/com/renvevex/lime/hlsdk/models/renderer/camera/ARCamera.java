/*
 * Wraps an ARCore session as a camera for the video pipeline. The session, its OpenGL context and
 * its external texture are built and torn down by tasks posted to cameraHandler. While a preview
 * runs, a Timer fires at the capture frame rate and runs VideoCaptureTask on that handler, waiting
 * for each run to finish. Each run pulls a frame, writes its YUV image and pose metadata into
 * BufferManager's ring, and reports tracking changes and anchors to the delegate. freeze() turns
 * the latest tracked frame into a JPEG, and camera callbacks are always posted to mainHandler.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;
import com.torvator.camera.yearclass.YearClass;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

public class ARCamera implements HLCameraInterface {

    public static final int DEFAULT_TARGET_VIDEO_WIDTH = 1280;
    public static final int DEFAULT_TARGET_VIDEO_HEIGHT = 720;
    /**
     * Used by startCameraTimer when the call profile gives no positive capture rate.
     */
    public static final int DEFAULT_TARGET_VIDEO_FPS = 15;

    /**
     * Only configs facing this way are considered in the first pass of _configureCamera.
     */
    @NonNull
    private static final CameraConfig.FacingDirection TARGET_CAMERA_POSITION = CameraConfig.FacingDirection.BACK;
    /**
     * Moves from NOT_FROZEN to FREEZING in freeze() and to FROZEN once the JPEG is ready.
     * VideoCaptureTask skips every frame unless this is NOT_FROZEN, and startPreview resets it.
     */
    private FrozenState frozenState;
    /**
     * Set on the caller's thread before the resume or pause task is queued, so startPreview and
     * unlockCurrentFrame see the intended state before the handler gets to it.
     */
    private boolean sessionRunning;
    /**
     * Result of the last setup call; getNumberOfCameras reports 1 or 0 from it.
     */
    private boolean supported;

    private Context context;
    private Session session;

    /**
     * Last frame seen while the camera was tracking, because _processVideoFrame stores it only
     * then. VideoCaptureTask compares timestamps against it to skip repeated frames, and freeze
     * and createAnchor read it.
     */
    private Frame currentFrame;

    /**
     * Updated in place on every tracked frame. Clones of it go to the buffer ring on untracked
     * frames and to the freeze callback.
     */
    @NonNull
    private ARMetaData currentMetaData = new ARMetaData();

    @Nullable
    private ARCameraDelegate delegate;

    /**
     * Created in setup; until then the timer has nothing to run.
     */
    @NonNull
    private VideoCaptureTask captureTask;

    /**
     * -1 means no texture exists. Otherwise it names the external OES texture that ARCore fills
     * with camera images.
     */
    private int glTextureID;
    /**
     * These three are stored only after _configureGLES fully succeeds, and _tearDownGLES resets
     * them to the EGL_NO_* values.
     */
    private  EGLContext eglContext;
    private  EGLSurface eglSurface;
    private  EGLDisplay eglDisplay;

    /**
     * Written on the handler thread by _configureCamera and _processVideoFrame, but read by the
     * public getters from any thread.
     */
    private volatile int videoWidth;
    private  volatile int videoHeight;
    /**
     * A Surface.ROTATION_* value. It selects the mirror flags in _processVideoFrame and the EXIF
     * angle for frozen images.
     */
    private int deviceRotation;

    /**
     * The derived state after the plane check in _processTrackingState. The delegate is told only
     * when this value changes.
     */
    private TrackingState trackingState;

    /**
     * Non-null exactly while periodic capture is scheduled; isCameraOpen reports this.
     */
    private Timer cameraTimer;

    /**
     * All session and GL work is posted here. If it is null, both executeAsyncTask and
     * executeSyncTask drop their task.
     */
    private Handler cameraHandler;
    private Handler mainHandler;

    /**
     * Supplies the target capture size used to pick a camera config and the capture rate used by
     * the timer.
     */
    private CallProfile callProfile;


    public Frame getCurrentFrame() { return currentFrame; }
    /**
     * Both steps are queued on the same handler, so the session pause runs before the GL context
     * and texture are destroyed.
     */
    public void onPause () {
        pauseSession();
        executeAsyncTask(this::_tearDownGLES);
    }
    /**
     * Rebuilds the GL context and texture for the session that survived onPause, then restarts
     * capture. Here startPreview runs on the handler thread.
     */
    public void onResume () {
        executeAsyncTask(() -> {
            Session _session = session;
            if (_session != null) {
                _configureTexture (_session);
                startPreview();
            }
        });
    }

    public boolean isSupported() {
        return supported;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @NonNull
    public ARMetaData getCurrentMetaData() {
        return currentMetaData;
    }

    /**
     * Returns an empty list rather than null when no session exists.
     */
    @NonNull
    public Collection<Plane> getAllPlanes() {
        Session _session = session;
        if (_session == null) {
            return (new ArrayList<>(0));
        }
        return _session.getAllTrackables(Plane.class);
    }

    /**
     * Until openCamera supplies a profile, the device profile from YearClass.get() drives config
     * and frame-rate choices.
     */
    public ARCamera(HLCameraCallback cameraCallback, Handler cameraHandler, Handler mainHandler) {
        this.glTextureID = -1;
        this.frozenState = FrozenState.NOT_FROZEN;
        this.trackingState = TrackingState.STOPPED;
        this.cameraCallback = cameraCallback;
        this.cameraHandler = cameraHandler;
        this.mainHandler = mainHandler;
        callProfile = YearClass.get();
    }

    public void tearDown() {
        releaseCamera();
    }

    /**
     * tearDown queues a release before the build task is queued. Because the handler runs tasks in
     * order, the old session is closed before the new one is created. Only an ARCore install that
     * reports SUPPORTED_INSTALLED gets past the first check.
     */
    public boolean setup(final Context context) {
        tearDown();

        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            Timber.d("ARCore is not ready: %s", availability);
            return false;
        }


        // Carries the build result out of the handler task. The value is read after the wait of up
        // to 10000 ms ends.
        AtomicBoolean _supported = new AtomicBoolean(false);
        executeSyncTask(() -> {
            try {
                this.context = context;
                this.captureTask = new VideoCaptureTask();
                this.session = buildARSession(context);
                if (this.session != null) {
                    _supported.set(true);
                }
            } catch (Exception e) {
                Timber.d(e, "ARCamera isn't supported");
            }
        }, 10000);

        this.supported = _supported.get();
        return _supported.get();
    }


    /**** Overridden Methods from HLCameraInterface ****/
    HLCameraCallback cameraCallback;

    @Override
    public void swapCamera(HLCameraSetup cameraSetup) {
        // No-op
    }

    @Override
    public int getOpenCameraId() {
        // The same fixed id is passed to every open, error and freeze callback.
        return 101;
    }

    @Override
    public void openCamera(HLCameraSetup hlCameraSetup) {
        // When the local camera is on, the session is built if releaseCamera had cleared it, and
        // the preview is started, all on the handler. When it is off, the camera is released. In
        // both cases the new profile is adopted first, so that _configureCamera and the timer use
        // its size and rate.
        CallProfile localCallProfile = hlCameraSetup.getCallProfile();
        if (HLGssVideoManager.getInstance().isLocalCameraOn()) {
            executeAsyncTask(() -> {
                if (callProfile != localCallProfile) {
                    callProfile = localCallProfile;
                }
                try {
                    if (this.session == null) {
                        this.session = buildARSession(this.context);
                    }
                    startPreview();
                    mainHandler.post(() -> {
                        cameraCallback.onCameraOpened(getOpenCameraId());
                    });
                } catch (Exception e) {
                    Timber.e(e, "Cannot open ARCamera");
                    mainHandler.post(() -> {
                        cameraCallback.onCameraOpenError(getOpenCameraId());
                    });
                }
            });
        } else {
            if (callProfile != localCallProfile) {
                callProfile = localCallProfile;
            }
            releaseCamera();
        }
    }

    @Override
    public void releaseCamera() {
        // The timer is stopped right away so no more captures are queued. The session close and GL
        // teardown follow on the handler, and onCameraReleased is posted to the main thread
        // afterwards.
        stopCameraTimer();
        if (cameraHandler!= null) {
            executeAsyncTask(() -> {
                currentFrame = null;
                sessionRunning = false;
                destroyARSession();
                mainHandler.post(() -> {
                    cameraCallback.onCameraReleased();
                });
            });
        }
    }


    @Override
    public boolean isTorched() { return false; }

    @Override
    public boolean setTorch(boolean torchOn) { return false; }

    @Override
    public void freeze() {
        // FREEZING is set synchronously so that VideoCaptureTask stops calling session.update
        // before the image is read from the handler.
        frozenState = FrozenState.FREEZING;
        executeAsyncTask(() -> {
            Image image = null;
            try {
                Frame _currentFrame = currentFrame;
                if (_currentFrame == null) {
                    throw new NullPointerException("No current frame");
                }

                image = _currentFrame.acquireCameraImage();
                ARMetaData metaData;
                // Takes a clone rather than the shared object, because _processVideoFrame keeps
                // updating currentMetaData in place.
                if (currentMetaData != null) {
                    metaData = (ARMetaData) currentMetaData.clone();
                } else {
                    metaData = null;
                }
                int width = image.getWidth();
                int height = image.getHeight();
                // A YUV 4:2:0 frame needs width*height*3/2 bytes; for 1280x720 that is 921,600
                // luma plus 460,800 chroma, 1,382,400 in all.
                ByteBuffer buffer = ByteBuffer.allocate(width * height * 3 / 2);
                ((Buffer) buffer).position(0);
                com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum imageEnum =
                        PictureManager.getInstance().copyYUV420ImageToBuffer(image, buffer);
                // YuvImage below is created as NV21, so I420 data is converted in the same buffer.
                // Any other layout aborts the freeze through the catch block.
                switch (imageEnum) {
                    case I420: {
                        PictureManager.getInstance().convertI420ToNV21(buffer, width, height);
                        break;
                    }
                    case NV21: {
                        break;
                    }
                    default: {
                        Timber.e("Unsupported image format");
                        throw new IllegalAccessException(
                                "Unsupported image format");
                    }
                }
                byte[] data = buffer.array();
                YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();


                // Rect is the bounding box for the jpeg image. Use a 100% quality
                if (yuv.compressToJpeg(new Rect(0, 0, width, height), 100, stream)) {
                    // FROZEN is set on the main thread together with the callbacks, so listeners
                    // see the state and the JPEG in one step.
                    mainHandler.post(() -> {
                        frozenState = FrozenState.FROZEN;
                        cameraCallback.onCameraFreezeStateChanged(frozenState);
                        cameraCallback.onFrozenImageCaptured(
                                stream.toByteArray(),
                                getExifOrientationFromDeviceRotation(deviceRotation),
                                metaData);
                    });
                } else {

                    throw new IllegalAccessException("Cannot convert to JPEG image");
                }
            } catch (Exception e) {
                Timber.e(e, "Cannot generate a freeze image");
                mainHandler.post(() -> {
                    if (frozenState == FrozenState.FREEZING) { frozenState = FrozenState.NOT_FROZEN; }
                    cameraCallback.onCameraFreezeStateChanged(frozenState);
                });
            } finally {
                // The acquired image is closed on every path, which hands it back to ARCore.
                if (image != null) {
                    image.close();
                }
            }
        });
    }

    @Override
    public void startPreview() {
        Timber.d("andrsdk-360 startPreview");
        // When the callback reports that another camera is active, this one is released instead of
        // started.
        if (!cameraCallback.isThisCameraActive(this)) {
            releaseCamera();
            return;
        }

        // Resumes the session only if it is not already marked running. startCameraTimer does
        // nothing if a timer exists, so repeated calls are harmless, and a pending freeze is
        // cleared.
        if (!sessionRunning) {
            startSession();
        }
        startCameraTimer();
        frozenState = FrozenState.NOT_FROZEN;
    }

    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    private void setFrozenState(FrozenState state) {
        frozenState = state;
    }

    @Override
    public boolean isCameraOpen() { return (cameraTimer != null); }

    public int getDeviceRotation() {
        return deviceRotation;
    }

    @Override
    public int setCurrentRotation(int newRot) {
        // The rotation and the display geometry are applied later on the handler, but the EXIF
        // angle is returned at once from the new value.
        executeAsyncTask(() -> {
            Session arSession = session;
            if (arSession != null) {
                deviceRotation = newRot;
                arSession.setDisplayGeometry(deviceRotation, videoWidth, videoHeight);
            }
        });
        return getExifOrientationFromDeviceRotation(newRot);
    }

    @Override
    public int getNumberOfCameras() {
        return (supported? 1 : 0);
    }

    @Override
    public int getOnIcon() {
        return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_on);
    }

    @Override
    public int getOffIcon() {
        return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_off);
    }
    /**** END of Overridden Methods from HLCameraInterface ****/


    private int getVideoHeight(@NonNull Session session) {
        // Both helpers read the CPU image size of the session's chosen camera config.
        return session.getCameraConfig().getImageSize().getHeight();
    }

    private int getVideoWidth(@NonNull Session session) {
        return session.getCameraConfig().getImageSize().getWidth();
    }

    private void _tearDownGLES() {
        // Returns if GL was never configured. After a teardown every field holds an EGL_NO_* value
        // or -1, so a second call skips every step.
        if (eglContext == null) {
            return;
        }
        // The texture is deleted first, while the context may still be current on this thread.
        if (glTextureID >= 0) {
            int[] texId = new int[1];
            texId[0] = glTextureID;
            GLES30.glDeleteTextures(1, texId, 0);
        }
        // Release the EGL Context
        if (eglContext != EGL14.EGL_NO_CONTEXT && EGL14.eglGetCurrentContext() == eglContext) {
            // detach the context from the thread
            EGL14.eglMakeCurrent(EGL14.EGL_NO_DISPLAY, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
        }

        if (eglContext != EGL14.EGL_NO_CONTEXT && eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }

        if (eglSurface != EGL14.EGL_NO_SURFACE && eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }

        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(eglDisplay);
        }

        // The EGL_NO_* sentinels, not null, mark the torn-down state that _configureGLES and the
        // checks above compare against.
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        glTextureID = -1;
    }

    /**
     * Builds a display, config, context and pbuffer surface of the camera image size, then makes
     * them current on the calling thread. The GL texture calls in _configureTexture need this
     * context on the same thread. Any early return leaves result false, so the finally block
     * destroys whatever was partly created, and only full success is stored in the fields.
     */
    private void _configureGLES(int width, int height) {
        EGL14.eglGetCurrentContext();
        EGLSurface glSurface = null;
        EGLContext glContext = null;
        EGLDisplay glDisplay = null;
        boolean result = false;
        try {
            // Get the display
            glDisplay = EGL14.eglGetDisplay(0);
            if (glDisplay == EGL14.EGL_NO_DISPLAY) {
                Timber.w("Cannot create a EGL display: %x",
                        EGL14.eglGetError());
                return;
            }

            // Initialize the display
            result = EGL14.eglInitialize(glDisplay, new int[1], 0,new int[1], 0);
            if (!result) {
                Timber.w("Cannot initialize a EGL display: %x",
                        EGL14.eglGetError());
                return;
            }

            // Bind the API
            result = EGL14.eglBindAPI(EGL14.EGL_OPENGL_ES_API);
            if (!result) {
                Timber.w("Cannot bind API to EGL_OPENGL_ES_API: %x",
                        EGL14.eglGetError());
                return;
            }

            // Select the config
            int[] attrib = {
                    EGL14.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
                    EGL14.EGL_CONFORMANT, 4, // EGL_OPENGL_ES2_BIT
                    EGL14.EGL_SURFACE_TYPE, 1, // EGL14.EGL_PBUFFER_BIT
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 0,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_NONE
            };

            // Asks EGL for at most one matching config.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfig = new int[1];
            result = EGL14.eglChooseConfig(glDisplay, attrib, 0,
                    configs, 0, 1, numConfig, 0);
            if (!result || numConfig[0] == 0 || configs[0] == null) {
                Timber.w("Cannot find a EGL config: %x", EGL14.eglGetError());
                return;
            }
            EGLConfig eglConfig = configs[0];

            // Create a context
            int[] contextAttrs = new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                    EGL14.EGL_NONE
            };

            glContext = EGL14.eglCreateContext(
                    glDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                    contextAttrs, 0);
            if (glContext == EGL14.EGL_NO_CONTEXT) {
                Timber.w("Cannot build a EGL context: %x", EGL14.eglGetError());
                return;
            }

            // Create a surface
            int[] surfaceAttrs = new int[] {
                    EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_NO_TEXTURE,
                    EGL14.EGL_WIDTH, width,
                    EGL14.EGL_HEIGHT, height,
                    EGL14.EGL_NONE
            };
            glSurface = EGL14.eglCreatePbufferSurface(glDisplay, eglConfig,
                    surfaceAttrs, 0);
            if (glSurface == EGL14.EGL_NO_SURFACE) {
                EGL14.eglGetError();
                Timber.w("Cannot build a EGL surface: %1$x",
                        EGL14.eglGetError());
                return;
            }

            // Bind the context with the thread
            result = EGL14.eglMakeCurrent(
                    glDisplay, glSurface, glSurface, glContext);
            if (!result) {
                Timber.w("Cannot attach the context with the thread, %1$x",
                        EGL14.eglGetError());
                return;
            }

        } finally {
            if (!result) {
                if (glContext != null && glContext != EGL14.EGL_NO_CONTEXT && glDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglDestroyContext(glDisplay, glContext);
                }

                if (glSurface != null && glSurface != EGL14.EGL_NO_SURFACE && glDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglDestroySurface(glDisplay, glSurface);
                }

                if (glDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglTerminate(glDisplay);
                }
            } else {
                eglContext = glContext;
                eglSurface = glSurface;
                eglDisplay = glDisplay;
            }
        }
    }

    /**
     * Creates the GL context, then an external OES texture with edge clamping and linear
     * filtering. Its name is handed to ARCore, which writes each camera image into it during
     * session.update.
     */
    private void _configureTexture(@NonNull Session arSession) {
        if (arSession == null) {
            return;
        }
        final int videoWidth = getVideoWidth(arSession);
        final int videoHeight = getVideoHeight(arSession);
        _configureGLES(videoWidth, videoHeight);

        int[] tex = new int[1];
        GLES30.glGenTextures(1, tex, 0);
        int textureID = tex[0];
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        glTextureID = textureID;
        arSession.setCameraTextureName(glTextureID);
    }

    /**
     * Detects both horizontal and vertical planes with autofocus on. LATEST_CAMERA_IMAGE makes
     * update() return right away with the newest image instead of waiting for a new one. That is
     * why VideoCaptureTask has to skip repeated timestamps.
     */
    private void _configureSession(@NonNull Session arSession) {
        if (arSession == null) {
            return;
        }
        Config config = new Config(arSession);
        config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
        config.setFocusMode(Config.FocusMode.AUTO);
        config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
        arSession.configure(config);
        final CameraConfig cameraConfig = arSession.getCameraConfig();
        // The display geometry starts at ROTATION_0 with the image size; setCurrentRotation
        // replaces it later.
        arSession.setDisplayGeometry(
                Surface.ROTATION_0, cameraConfig.getImageSize().getWidth(),
                cameraConfig.getImageSize().getHeight());
    }

    /**
     * Picks a 30 fps config in two passes, comparing pixel counts with the profile's capture size,
     * or with 1280*720 without a profile. The first pass keeps the back-facing image size closest
     * to that target; a strict comparison keeps the earlier config on ties. For example, with a
     * target of 921,600, a 640x480 image is 614,400 away and a 1920x1080 image is 1,152,000 away,
     * so 640x480 wins.
     */
    private void _configureCamera(@NonNull Session arSession) {
        if (arSession == null) {
            return;
        }
        CameraConfigFilter filter = new CameraConfigFilter(arSession);
        filter.setTargetFps(EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30));

        CameraConfig config = null;
        List<CameraConfig> supportedCameraConfigs = arSession.getSupportedCameraConfigs(filter);
        long baseResolution = 1280 * 720;
        if (callProfile != null) {
            baseResolution = callProfile.getCapturingWidth() * callProfile.getCapturingHeight();
        }
        for (CameraConfig cameraConfig : supportedCameraConfigs) {
            if (cameraConfig.getFacingDirection() != TARGET_CAMERA_POSITION) {
                continue;
            }
            if (config == null) {
                config = cameraConfig;
            } else {
                Size cSize = cameraConfig.getImageSize();
                Size pSize = config.getImageSize();
                if (Math.abs((cSize.getWidth() * cSize.getHeight()) - baseResolution) <
                        Math.abs((pSize.getWidth() * pSize.getHeight()) - baseResolution)) {
                    config = cameraConfig;
                }
            }
        }


        if (config != null) {
            // Among configs with the same image size, prefer the texture size closest to the target resolution.
            for (CameraConfig cfg : supportedCameraConfigs) {
                if (config == cfg) {
                    continue;
                }
                Size cSize = cfg.getImageSize();
                Size pSize = config.getImageSize();
                Size cTSize = cfg.getTextureSize();
                Size pTSize = config.getTextureSize();
                if (cSize.getWidth() == pSize.getWidth() &&
                cSize.getHeight() == pSize.getHeight() &&Math.abs((cTSize.getWidth() * cTSize.getHeight()) - baseResolution) <
                        Math.abs((pTSize.getWidth() * pTSize.getHeight()) - baseResolution)) {
                    config = cfg;
                }
            }
        }

        if (config != null) {
            Timber.d("Choose camera id: %s, Image Size: %s, Texture Size: %s",
                    config.getCameraId(), config.getImageSize(), config.getTextureSize());
            arSession.setCameraConfig(config);
        }
        // The video size follows whatever config the session ended up with, even when no candidate
        // matched.
        if (arSession.getCameraConfig() != null) {
            videoWidth = arSession.getCameraConfig().getImageSize().getWidth();
            videoHeight = arSession.getCameraConfig().getImageSize().getHeight();
        }
    }

    private void _processVideoFrame(@Nullable Frame arFrame) {
        if (arFrame == null) {
            return;
        }
        // Try-with-resources closes the image after it has been copied. Failures such as no image
        // being ready yet go to the catch at the end and are only logged verbosely.
        try (Image image = arFrame.acquireCameraImage()) {
            if (videoWidth != image.getWidth() && videoHeight != image.getHeight()) {
                videoWidth = image.getWidth();
                videoHeight = image.getHeight();
            }

            Camera camera = arFrame.getCamera();

            ARMetaData metaData;

            boolean xInverseRequired = false;
            boolean yInverseRequired = false;

            // ROTATION_90 asks for a horizontal flip and ROTATION_270 for a vertical one.
            // ROTATION_0 and ROTATION_180 leave both flags false.
            if (deviceRotation == Surface.ROTATION_90) {
                xInverseRequired = true;
            } else if (deviceRotation == Surface.ROTATION_270) {
                yInverseRequired = true;
            }

            if (arFrame.getCamera(). getTrackingState() == TrackingState.TRACKING) {
                float[] viewMatrix = new float[16];
                camera.getViewMatrix(viewMatrix, 0);
                float[] projectionMatrix = new float[16];
                // Projection uses near and far planes of 0.001 and 1000 in ARCore's world units.
                camera.getProjectionMatrix(projectionMatrix, 0, 0.001f, 1000f);

                Pose cameraGlobalPose = camera.getDisplayOrientedPose();
                float[] modelMatrix = new float[16];
                cameraGlobalPose.toMatrix(modelMatrix, 0);

                // Only tracked frames become currentFrame, so freeze and createAnchor always work
                // from a frame that had a valid pose.
                this.currentFrame = arFrame;

                metaData = currentMetaData.update(modelMatrix, projectionMatrix, viewMatrix, xInverseRequired, yInverseRequired);
            } else {
                Timber.d("Camera isn't tracking, state: %s reason: %s",
                        arFrame.getCamera().getTrackingState().toString(),
                        arFrame.getCamera().getTrackingFailureReason().toString());
                // Without tracking, the last known pose is reused as a clone so that frames still
                // carry metadata.
                metaData = (ARMetaData) currentMetaData.clone();
            }

            // Every acquired image reaches the ring, tracked or not, with the same mirror flags
            // that went into the metadata.
            BufferManager.getInstance().
                    writeYUV420ImageToLocalRing(image, metaData, xInverseRequired, yInverseRequired);
        } catch (Exception e) {
            Timber.v(e, "Cannot capture a video frame");
        }
    }

    /**
     * Works out a derived state in which TRACKING needs at least one tracked plane. The delegate
     * is called only when that derived state changes, yet it receives the raw camera state.
     * Example: the camera tracks, there are no planes, and the previous state was PAUSED, so
     * nothing is sent; once a plane starts tracking, the state becomes TRACKING and the delegate
     * receives TRACKING.
     */
    private void _processTrackingState(@NonNull Frame frame) {
        Camera arCamera = frame.getCamera();
        final ARCameraDelegate _delegate = this.delegate;
        TrackingState _cameraState = arCamera.getTrackingState();
        TrackingState _trackingState = _cameraState;
        TrackingFailureReason _failureReason = TrackingFailureReason.NONE;

        if (_trackingState == TrackingState.TRACKING) {
            Collection<Plane> _trackables = session.getAllTrackables(Plane.class);

            boolean _planeTracking = false;
            if (_trackables != null) {
                for (Plane plane : _trackables) {
                    if (plane.getTrackingState() == TrackingState.TRACKING) {
                        _planeTracking = true;
                        break;
                    }
                }
            }

            // Camera tracking without any tracked plane is reported as paused
            if (!_planeTracking) {
                _trackingState = TrackingState.PAUSED;
            }
        } else {
            // The failure reason is read only when the camera itself is not tracking; otherwise it
            // stays NONE.
            _failureReason = arCamera.getTrackingFailureReason();
        }

        if (_trackingState != trackingState) {
            TrackingState prevState = trackingState;
            TrackingFailureReason failureReason = _failureReason;
            Timber.d("Tracking Status: %s -> %s, Reason: %s",
                    prevState, _trackingState, failureReason);
            trackingState = _trackingState;
            if (_delegate != null) {
                _delegate.onCameraStatusChanged(this, _cameraState, failureReason);
            }
        }
    }

    private void _processAnchors(@NonNull Frame frame) {
        final ARCameraDelegate _delegate = this.delegate;

        if (_delegate != null) {
            // Forwarded on every processed frame, even when ARCore reports an empty set.
            _delegate.onAnchorsUpdated(this, frame.getUpdatedAnchors());
        }
    }

    /**
     * The resume runs on the handler. PAUSED is reported first, so the next tracked frame counts
     * as a change and reaches the delegate. If resume fails, the error is logged and
     * sessionRunning stays true.
     */
    private void startSession() {
        sessionRunning = true;
        executeAsyncTask(() -> {
            if (session != null) {
                try {
                    trackingState = TrackingState.PAUSED;
                    if (delegate != null) {
                        delegate.onCameraStatusChanged(this, trackingState, TrackingFailureReason.NONE);
                    }
                    session.resume();
                } catch (CameraNotAvailableException e) {
                    Timber.e(e, "Cannot resume the session");
                }
            }
        });
    }

    /**
     * onCameraReleased is posted even when no session exists, so callers always get the callback.
     */
    private void pauseSession() {
        sessionRunning = false;
        executeAsyncTask(() -> {
            Session _session = session;
            if (_session != null) {
                _session.pause();
                trackingState = TrackingState.PAUSED;
                final ARCameraDelegate _delegate = delegate;
                if (_delegate != null) {
                    _delegate.onCameraStatusChanged(this, trackingState, TrackingFailureReason.NONE);
                }
            }
            mainHandler.post(() -> {
                cameraCallback.onCameraReleased();
            });
        });
    }

    /**
     * A dead looper thread is only logged; the post is still attempted.
     */
    public void executeAsyncTask(@Nullable Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Handler _handler = cameraHandler;
        if (_handler != null) {
            if (!_handler.getLooper().getThread().isAlive()) {
                Timber.d("andr-1784 DEAD THREAD");
                Thread.dumpStack();
            }
            _handler.post(runnable);
        }
    }


    /**
     * Waits until the task finishes or the timeout passes. On timeout it returns while the task
     * may still run later. If the task throws, the semaphore is never released and the caller
     * waits the full timeout. Calling it from the handler's own thread always waits the full
     * timeout, because the posted task cannot start until that thread is free.
     */
    public void executeSyncTask(@Nullable Runnable runnable, long timeoutMilli) {
        if (runnable == null) {
            return;
        }
        final Handler _handler = cameraHandler;
        if (_handler != null) {
            Semaphore semaphore = new Semaphore( 0);
            _handler.post(() -> {
                runnable.run();
                semaphore.release();
            });

            try {
                semaphore.tryAcquire(timeoutMilli, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Timber.w(ex,"Cannot complete a task");
            }
        }
    }

    @Nullable
    public ARCameraDelegate getDelegate() {
        return delegate;
    }

    /**
     * The delegate is replaced on the handler thread, in order with frame processing, so a capture
     * run never sees it change halfway.
     */
    public void setDelegate(@Nullable final ARCameraDelegate delegate) {
        executeAsyncTask(() -> {
            this.delegate = delegate;
        });
    }

    /**
     * Stopping the timer keeps currentFrame and the buffer ring from advancing until
     * unlockCurrentFrame.
     */
    public void lockCurrentFrame() {
        stopCameraTimer();
    }

    public void unlockCurrentFrame() {
        // Restarts capture only if no timer exists and the session is marked running, so an unlock
        // after a pause starts nothing.
        if (cameraTimer != null) {
            return;
        }
        if (sessionRunning) {
            startCameraTimer();
        }
    }

    private void destroyARSession () {
        Session _session = session;
        if (_session != null) {
            try {
                // A close failure is logged, and the session is dropped and the GL state torn down
                // anyway.
                _session.close();
            } catch (Exception e) {
                Timber.w(e, "Cannot close ARCore Session");
            }
        }
        session = null;
        _tearDownGLES();
    }

    /**
     * The camera config must be chosen before configure and the display geometry, and the texture
     * comes last once the image size is final. Exceptions from the Session constructor propagate,
     * and setup treats them as unsupported.
     */
    @Nullable
    private Session buildARSession (@Nullable Context context) throws Exception {
        if (context == null) {
            return null;
        }

        Session _session = new Session(context);
        _configureCamera(_session);
        _configureSession(_session);
        _configureTexture(_session);

        return _session;
    }

    private void stopCameraTimer() {
        if (cameraTimer != null) {
            cameraTimer.cancel();
            cameraTimer = null;
        }
    }

    /**
     * Period and wait are both derived from the capture rate. At 15 fps the period is 1000/15 = 66
     * ms in integer division and each run waits up to 3000/15 = 200 ms. Each run blocks the timer
     * thread until its capture finishes or the wait ends, so slow captures delay later runs, which
     * fixed-rate scheduling then fires back to back. The positive-rate check keeps both divisions
     * away from zero.
     */
    private void startCameraTimer() {
        if (cameraTimer == null) {
            cameraTimer = new Timer("ARCamera-VideoCapturing-Timer");
            int captureFPS = DEFAULT_TARGET_VIDEO_FPS;
            if (callProfile != null) {
                if (callProfile.getCapturingFPS() > 0) {
                    captureFPS = callProfile.getCapturingFPS();
                }
            }
            ARCamera self = this;
            long waitTimeout = 3000/captureFPS;
            cameraTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    executeSyncTask(self.captureTask, waitTimeout);
                }
            }, 0, 1000/captureFPS);
        }
    }

    private int getExifOrientationFromDeviceRotation(int displayRotation) {
        // Maps Surface rotations to EXIF degrees by adding a quarter turn back: ROTATION_0 (0)
        // gives 270, ROTATION_90 gives 0, ROTATION_180 gives 90, and ROTATION_270 gives 180.
        int rotationDegrees = (displayRotation + 3) * 90;

        return rotationDegrees % 360;
    }

    /**
     * Returns null unless there is a pose, a session and a current frame whose camera is still
     * tracking. The anchor is then placed at the given world pose.
     */
    public Anchor createAnchor(@Nullable Pose localPose) {
        if (localPose == null) {
            return null;
        }
        Session _session = session;
        if (_session == null) {
            return null;
        }
        Frame _currentFrame = currentFrame;
        if (_currentFrame == null) {
            return null;
        }
        if (_currentFrame.getCamera().getTrackingState() == TrackingState.TRACKING) {
            return _session.createAnchor(localPose);
        }
        return null;
    }

    /**
     * One capture step run on the handler thread. It skips frozen states, update results without a
     * frame, frames with a zero timestamp, and frames whose timestamp matches currentFrame. The
     * video frame is processed first because that step replaces currentFrame. Any Throwable,
     * including one raised while no session exists, is logged verbosely so the timer keeps
     * running.
     */
    private class VideoCaptureTask implements Runnable {

        @Override
        public void run() {
            try {
                if (frozenState != FrozenState.NOT_FROZEN) {
                    return;
                }
                Frame frame = session.update();
                if (frame == null) {
                    return;
                }
                if (frame.getTimestamp() == 0) {
                    return;
                }
                if (currentFrame != null) {
                    if (currentFrame.getTimestamp() == frame.getTimestamp()) {
                        return;
                    }
                }
                _processVideoFrame(frame);
                _processTrackingState(frame);
                _processAnchors(frame);
            } catch (Throwable thr) {
                Timber.v(thr, "Cannot capture a video frame");
            }
        }
    }

}
