/*
 * Keeps the telestration drawables (curves, arrows and push pins) in two families, each held in
 * maps keyed by uid: 2D ones drawn over a photo in normalized coordinates, and AR ones placed in
 * world space with ARCore anchors. setup registers on the EventBus, creates the shaders and resets
 * the AR matrices to identity, and tearDown undoes that; pause and resume drop and recreate the
 * shader references around it. render draws the 2D set and rebuilds its projection only after a
 * photo-transform event marks it dirty. renderARTelestrations draws the AR set with depth testing,
 * using view and projection matrices copied from AR metadata whenever its timestamp advances.
 * Local AR drawables lock the camera's current frame until every AR curve and arrow reports its
 * drawing complete, and anchor updates batch correction matrices into one telestration message
 * send.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Renderable;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class TelestrationModel {
    /**
     * Together with mHeight this defines the photo frame used by makePoint and
     * pointToScreenCoordinates: 720 pixels high and 720 * 16/9 = 1280 wide.
     */
    private float mAspectRatio = 16.f / 9.f; // 720p
    private int mHeight = 720;

    /**
     * Each drawable map is keyed by the drawable's own uid, so a later put with the same uid
     * replaces the earlier entry.
     */
    private HashMap<String, TelestrationDrawableCurve> mCurves = new HashMap<>();
    private HashMap<String, TelestrationDrawableArrow> mArrows = new HashMap<>();
    private HashMap<String, TelestrationDrawablePushPin> pushPins = new HashMap<>();
    /**
     * These shaders are null before setup, after pause and after tearDown, and are recreated by
     * setup and resume.
     */
    private Shader mArrowShader = null, mTextureShader = null;

    /**
     * Starts true so the first render computes mvpMatrix; triggerUpdate sets it again and
     * updateTelestrationCoordinates clears it.
     */
    private boolean needUpdateTelestrations = true;
    /**
     * Stays null until updateMVPMatrix runs, which render guarantees by calling
     * updateTelestrationCoordinates first.
     */
    private float[] mvpMatrix;
    /**
     * Maps pixel coordinates into the unit square once updateScaleMatrix has run; allocated in
     * setup and nulled in tearDown.
     */
    private float[] scaleMatrix;

    // AR stuff
    private WeakReference<ARCamera> cameraReference;
    private HashMap<String, ARTelestrationDrawableCurve> arCurves = new HashMap<>();
    private HashMap<String, ARTelestrationDrawableArrow> arArrows = new HashMap<>();
    private HashMap<String, ARTelestrationDrawablePushPin> arPushPins = new HashMap<>();
    private Shader arTelestrationShader = null;
    private Shader arPushPinShader = null;
    private ARPushPinGLModel arPushPinGLModel;
    /**
     * The projection, view, camera-pose and light-pose matrices are filled from ARMetaData in
     * updateARMetaData, the transform matrix is derived from the photo transform in
     * updateMVPMatrix, and the model matrix stays identity.
     */
    private float[] arProjectionMatrix;
    private float[] arModelMatrix;
    private float[] arViewMatrix;
    private float[] arTransformMatrix;
    private float[] arCameraPoseMatrix;
    private float[] arLightPoseMatrix;
    /**
     * Timestamp of the last AR metadata applied; zero means any positive metadata time triggers
     * the first copy.
     */
    private long arMatrixUpdateTime = 0;
    private long arAnchorsUpdateTime = 0;
    /**
     * Volatile because isDrawingCompleted reads it without the lock; true when no AR curve or
     * arrow is still being drawn.
     */
    private volatile boolean drawingCompleted;

    /**
     * Passing null drops the reference, after which AR frame locking and local-camera setup get a
     * null camera.
     */
    public void setARCamera(ARCamera camera) {
        if (camera == null) {
            cameraReference = null;
        } else {
            this.cameraReference = new WeakReference<>(camera);
        }
    }

    public ARCamera getARCamera() {
        return cameraReference == null ? null : cameraReference.get();
    }

    /**
     * Clears only the 2D maps; AR drawables survive until clear. It registers on the EventBus, so
     * tearDown must run before another setup.
     */
    public synchronized void setup() {
        Timber.v("setup");
        mCurves.clear();
        mArrows.clear();
        pushPins.clear();

        createShaders();
        EventBus.getDefault().register(this);

        // AR stuff
        arProjectionMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(arProjectionMatrix, 0);
        arModelMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(arModelMatrix, 0);
        arViewMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(arViewMatrix, 0);
        arCameraPoseMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(arCameraPoseMatrix, 0);
        arLightPoseMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(arLightPoseMatrix, 0);
        arTransformMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(arTransformMatrix, 0);
        scaleMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(scaleMatrix, 0);
        arMatrixUpdateTime = 0;
        // No AR drawing is in progress after setup, so the camera frame is not considered locked.
        drawingCompleted = true;
    }

    /**
     * Recreates the shader references dropped by pause and forwards resume to each non-null 2D
     * push pin; AR push pins are not notified.
     */
    public void resume() {
        Timber.v("setup");
        createShaders();
        StreamSupport
                .stream(pushPins.values())
                .filter(Objects::nonNull)
                .forEach(TelestrationDrawablePushPin::resume);
    }

    /**
     * Pins are paused before the shader references are dropped, the reverse of resume.
     */
    public void pause() {
        Timber.v("tearDown");
        StreamSupport
                .stream(pushPins.values())
                .filter(Objects::nonNull)
                .forEach(TelestrationDrawablePushPin::pause);
        destroyShaders();
    }

    /**
     * Unregisters first so no photo-transform event arrives mid-teardown, then clear tears down
     * every drawable and posts TelestrationClearedEvent before the push pin model is released.
     */
    public synchronized void tearDown() {
        Timber.v("tearDown");
        EventBus.getDefault().unregister(this);
        clear();
        if (arPushPinGLModel != null) {
            arPushPinGLModel.tearDown();
            arPushPinGLModel = null;
        }
        destroyShaders();

        // Only these three matrices are nulled; view, pose and light matrices keep their values
        // until the next setup replaces them.
        arProjectionMatrix = null;
        arTransformMatrix = null;
        arMatrixUpdateTime = 0;
        scaleMatrix = null;
    }

    /**
     * Only marks the 2D matrices dirty; the recomputation happens on the render thread in the next
     * updateTelestrationCoordinates.
     */
    @Subscribe
    public void handlePhotoTransformationMatrixChangedEvent(PhotoTransformationMatrixChangedEvent event) {
        triggerUpdate();
    }

    /**
     * Smooths each AR curve's points against the view size, then draws with the matrices last
     * copied from AR metadata.
     */
    public synchronized void renderARTelestrations(Rect dims) {
        StreamSupport.stream(arCurves.values()).forEach(curve -> CurveSmoother.processPoints(curve, dims));
        renderARTelestrations(dims, arViewMatrix, arProjectionMatrix, arTransformMatrix);
    }

    /**
     * Returns without drawing while shaders are absent. Depth testing with GL_LESS lets nearer AR
     * fragments hide farther ones across curves, arrows and pins, and it is switched off at the
     * end so later 2D drawing is not depth-tested.
     */
    public synchronized void renderARTelestrations(Rect dims, float[] viewMatrix, float[] projectionMatrix, float[] transformMatrix) {
        if (arTelestrationShader == null) {
            return;
        }
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthFunc(GLES30.GL_LESS);

        // Curves and arrows share the same uniforms, so the shader is activated and loaded once
        // before both loops.
        setupARTelestrationShader(arTelestrationShader, arModelMatrix, viewMatrix, projectionMatrix, transformMatrix);

        final Shader shader = arTelestrationShader;
        StreamSupport.stream(arCurves.values()).forEach(curve -> curve.render(shader, dims));
        StreamSupport.stream(arArrows.values()).forEach(arrow -> arrow.render(shader, dims));

        // Push pins are drawn before depth testing is disabled, so they are occluded consistently
        // with the curves and arrows.
        renderARPushPins(dims, viewMatrix, projectionMatrix, transformMatrix);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }

    /**
     * Loads the pin model lazily on the first call; if loading fails the error is logged, nothing
     * is drawn, and the load is retried on the next call.
     */
    public void renderARPushPins(Rect dims, float[] viewMatrix, float[] projectionMatrix, float[] transformMatrix) {
        if (arPushPinGLModel == null) {
            final Resources resources = HLGssVideoManager.getInstance().getContext().getResources();
            // The try-with-resources blocks close both streams even when load throws.
            try (InputStream modelInputStream = resources.openRawResource(R.raw.thumbtack)) {
                try (InputStream textureInputStream = resources.openRawResource(R.raw.thumbtack)) {
                    arPushPinGLModel = ARPushPinGLModel.load(modelInputStream);
                }
            } catch (Exception ex) {
                Timber.e(ex, "Cannot load the push pin model");
            }
        }

        if (arPushPinGLModel == null) {
            return;
        }

        final Shader shader = arPushPinShader;
        // The pin shader is made current here, so the attribute locations below are looked up on
        // the active program.
        setupARPushPinShader(shader, viewMatrix, projectionMatrix, transformMatrix);
        final int arLocation = shader.getAttribLocation("a_Position");
        final int anLocation = shader.getAttribLocation("a_Normal");

        // The model's buffers are bound once, reused for every pin, and unbound once after the
        // loop.
        arPushPinGLModel.bind(arLocation, anLocation);
        StreamSupport.stream(arPushPins.values())
                .forEach(pushPin -> {
                    // A pin is drawn only when canRender is true and detectCollision against the
                    // current camera pose returns false.
                    if (pushPin.canRender() && !pushPin.detectCollision(arCameraPoseMatrix)) {
                        arPushPinGLModel.render(pushPin, shader, dims);
                    }
                });
        arPushPinGLModel.unbind(arLocation, anLocation);
    }

    /**
     * Scales pixel x by 1/width and y by 1/height, so for a 1920x1080 view the point (960, 540)
     * becomes (0.5, 0.5). setup must have allocated scaleMatrix, and a zero width or height yields
     * infinite scale factors.
     */
    public synchronized void updateScaleMatrix(Rect dims) {
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, 1.f / (float) dims.width(), 1.f / (float) dims.height(), 1.0f);
    }

    /**
     * Refreshes the dirty 2D matrices before drawing three passes: curves and arrows with the
     * arrow shader, then push pins with the texture shader. The arrow shader is activated again
     * before arrows and only the MVP uniform is reloaded; transformationMatrix keeps the value set
     * before the curves, since uniforms persist per program.
     */
    public synchronized void render(Rect dims) {
        updateTelestrationCoordinates(dims);
        RenderModel.getInstance().getShaderManager().activateShader(mArrowShader, false);

        GLES30.glUniformMatrix4fv(mArrowShader.getMatrixHandle(), 1, false, mvpMatrix, 0);
        GLES30.glUniformMatrix4fv(mArrowShader.getUniformLocation("transformationMatrix"), 1, false, scaleMatrix, 0);

        StreamSupport.stream(mCurves.values()).forEach(curve -> curve.render(mArrowShader, dims));
        RenderModel.getInstance().getShaderManager().activateShader(mArrowShader, false);
        GLES30.glUniformMatrix4fv(mArrowShader.getMatrixHandle(), 1, false, mvpMatrix, 0);
        StreamSupport.stream(mArrows.values()).forEach(arrow -> arrow.render(mArrowShader, dims));

        RenderModel.getInstance().getShaderManager().activateShader(mTextureShader, false);
        GLES30.glUniformMatrix4fv(mTextureShader.getMatrixHandle(), 1, false, mvpMatrix, 0);
        GLES30.glUniformMatrix4fv(mTextureShader.getUniformLocation("transformationMatrix"), 1, false, scaleMatrix, 0);
        StreamSupport
                .stream(pushPins.values())
                .filter(Objects::nonNull)
                .forEach(pushPin -> pushPin.render(mTextureShader, dims));
    }

    /**
     * Each map's drawables are torn down before the map is emptied; the depth manager is reset so
     * z-indices restart, and the cleared event is posted even when nothing was stored.
     */
    public synchronized void clear() {
        // 2D
        StreamSupport.stream(mCurves.values()).forEach(TelestrationDrawable::tearDown);
        mCurves.clear();
        StreamSupport.stream(mArrows.values()).forEach(TelestrationDrawable::tearDown);
        mArrows.clear();
        StreamSupport
                .stream(pushPins.values())
                .filter(Objects::nonNull)
                .forEach(TelestrationDrawable::tearDown);
        pushPins.clear();

        // AR
        StreamSupport
                .stream(arCurves.values())
                .filter(Objects::nonNull)
                .forEach(TelestrationDrawable::tearDown);
        arCurves.clear();
        StreamSupport
                .stream(arArrows.values())
                .filter(Objects::nonNull)
                .forEach(TelestrationDrawable::tearDown);
        arArrows.clear();
        StreamSupport
                .stream(arPushPins.values())
                .filter(Objects::nonNull)
                .forEach(TelestrationDrawable::tearDown);
        arPushPins.clear();

        TelestrationManager.getInstance().getDepthManager().reset();
        EventBus.getDefault().post(new TelestrationClearedEvent());
    }

    /**
     * True when any of the six maps, 2D or AR, holds at least one drawable.
     */
    public synchronized boolean hasTelestration() {
        return mCurves.size() > 0
                || mArrows.size() > 0
                || pushPins.size() > 0
                || arCurves.size() > 0
                || arArrows.size() > 0
                || arPushPins.size() > 0;

    }

    /**
     * Builds the four programs through the shader manager under fixed names; called from setup and
     * resume.
     */
    private void createShaders() {
        mTextureShader = RenderModel.getInstance().getShaderManager().createShader("texture",
                R.raw.texture_vert, R.raw.texture_frag);
        mArrowShader = RenderModel.getInstance().getShaderManager().createShader("arrow",
                R.raw.arrow_vert, R.raw.arrow_frag);
        arTelestrationShader = RenderModel.getInstance().getShaderManager().createShader("ar_telestration",
                R.raw.ar_telestration_solidcolor_vert, R.raw.ar_telestration_solidcolor_frag);
        arPushPinShader = RenderModel.getInstance().getShaderManager().createShader("ar_push_pin",
                R.raw.ar_push_pin_vert, R.raw.ar_push_pin_frag);
    }

    /**
     * Only drops the references; the programs themselves are left to the shader manager.
     */
    private void destroyShaders() {
        mTextureShader = null;
        mArrowShader = null;
        arTelestrationShader = null;
        arPushPinShader = null;
    }

    /**
     * Looks the uid up in the six maps in a fixed order and removes it from the first map that
     * holds it. Push pins are torn down by removePushPin, while curves and arrows are handed back
     * without tearDown and AR removals re-evaluate the frame lock.
     */
    public TelestrationDrawable removeDrawable(String uid) {
        TelestrationDrawable removed;
        if (getCurve(uid) != null)
            removed = removeCurve(uid);
        else if (getArrow(uid) != null)
            removed = removeArrow(uid);
        else if (getPushPin(uid) != null)
            removed = removePushPin(uid);
        else if (getARCurve(uid) != null)
            removed = removeARCurve(uid);
        else if (getARArrow(uid) != null)
            removed = removeARArrow(uid);
        else if (getARPushPin(uid) != null)
            removed = removeARPushPin(uid);
        else
            removed = null;

        // Fires whenever these six maps are empty after the call, including when the uid matched
        // nothing.
        if (mArrows.isEmpty() &&
                mCurves.isEmpty() &&
                arArrows.isEmpty() &&
                arCurves.isEmpty() &&
                arPushPins.isEmpty() &&
                pushPins.isEmpty()) {
            EventBus.getDefault().post(new TelestrationClearedEvent());
        }

        return removed;
    }

    /**
     * Searches only 2D curves, then 2D arrows; a push pin or any AR drawable returns null.
     */
    public TelestrationDrawable getDrawable(String uid) {
        if (getCurve(uid) != null)
            return getCurve(uid);
        else
            return getArrow(uid);
    }

    /**
     * Uses a null sender and asks the depth manager for the next z-index before delegating.
     */
    public TelestrationDrawablePushPin newPushPin(PointF ptStart, String uid) {
        return newPushPin(null, ptStart, TelestrationManager.getInstance().getDepthManager().getNextZIndex(), uid);
    }

    /**
     * Fills in the local participant as owner.
     */
    public TelestrationDrawablePushPin newPushPin(String senderId, PointF ptStart, float zIndex, String uid) {
        return newPushPin(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), senderId, ptStart, zIndex, uid);
    }

    /**
     * Stores the pin before setup, then scales it by 1/photoScale so it keeps its on-screen size
     * when the photo is zoomed; with photoScale 2 the scale is 0.5.
     */
    public synchronized TelestrationDrawablePushPin newPushPin(String ownerId, String senderId, PointF ptStart, float zIndex, String uid) {
        TelestrationDrawablePushPin pushPin = new TelestrationDrawablePushPin(ownerId, senderId, ptStart, uid);
        pushPins.put(pushPin.getUid(), pushPin);
        pushPin.setup();
        pushPin.setScale(getTelestrationLineWidthScaleFactor());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return pushPin;
    }

    /**
     * Returns null when no pin has that uid; otherwise the pin is torn down before it is returned.
     */
    public synchronized TelestrationDrawable removePushPin(String pushpinUid) {
        TelestrationDrawablePushPin pushPin = pushPins.remove(pushpinUid);
        if (pushPin != null) {
            pushPin.tearDown();
        }

        return pushPin;
    }

    /**
     * Uses a null sender and the depth manager's next z-index, then delegates with the local
     * participant as owner.
     */
    public TelestrationDrawableCurve newCurve(ArrayList<PointF> pts, String uid) {
        return newCurve(null, pts, TelestrationManager.getInstance().getDepthManager().getNextZIndex(), uid);
    }

    public TelestrationDrawableCurve newCurve(String senderId, List<PointF> pts, float zIndex, String uid) {
        return newCurve(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), senderId, pts, zIndex, uid);
    }

    /**
     * The curve is stored before setup, and its line width scale is set to 1/photoScale right
     * away, not just after the next dirty update.
     */
    public synchronized TelestrationDrawableCurve newCurve(String ownerId, String senderId, List<PointF> pts, float zIndex, String uid) {
        TelestrationDrawableCurve curve = new TelestrationDrawableCurve(ownerId, senderId, pts, zIndex, uid);
        mCurves.put(curve.getUid(), curve);
        curve.setup();
        curve.setLineWidthTransformScale(getTelestrationLineWidthScaleFactor()); // During setup, we want to setup the scale as current
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return curve;
    }

    /**
     * Hands back the curve without tearing it down, so the caller decides its fate.
     */
    public synchronized TelestrationDrawable removeCurve(String curveUid) {
        return mCurves.remove(curveUid);
    }

    public synchronized TelestrationDrawableCurve getCurve(String curveUid) {
        return mCurves.get(curveUid);
    }

    /**
     * Uses a null sender and the depth manager's next z-index before delegating.
     */
    public TelestrationDrawableArrow newArrow(PointF ptStart, PointF ptEnd, String uid) {
        return newArrow(null, ptStart, ptEnd, TelestrationManager.getInstance().getDepthManager().getNextZIndex(), uid);
    }

    public TelestrationDrawableArrow newArrow(String senderId, PointF ptStart, PointF ptEnd, float zIndex, String uid) {
        return newArrow(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), senderId, ptStart, ptEnd, zIndex, uid);
    }

    /**
     * Same pattern as newCurve: store, set up, apply the current 1/photoScale width scale, then
     * post the created event.
     */
    public synchronized TelestrationDrawableArrow newArrow(String ownerId, String senderId, PointF ptStart, PointF ptEnd, float zIndex, String uid) {
        TelestrationDrawableArrow arrow = new TelestrationDrawableArrow(ownerId, senderId, ptStart, ptEnd, zIndex, uid);
        mArrows.put(arrow.getUid(), arrow);
        arrow.setup();
        arrow.setArrowWidthScale(getTelestrationLineWidthScaleFactor());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return arrow;
    }

    /**
     * The 2D part runs only while the dirty flag is set: it rebuilds mvpMatrix and pushes the
     * current 1/photoScale to every 2D drawable. The AR part runs on every call but copies
     * metadata only when its timestamp is newer than the last one applied.
     */
    public synchronized void updateTelestrationCoordinates(Rect dims) {
        if (needUpdateTelestrations) {
            updateMVPMatrix(dims);
            float telestrationLineScale = getTelestrationLineWidthScaleFactor();
            StreamSupport
                    .stream(mCurves.values())
                    .forEach(curve -> curve.setLineWidthTransformScale(telestrationLineScale));
            StreamSupport
                    .stream(mArrows.values())
                    .forEach(arrow -> arrow.setArrowWidthScale(telestrationLineScale));
            StreamSupport
                    .stream(pushPins.values())
                    .forEach(pushPin -> pushPin.setScale(telestrationLineScale));

            needUpdateTelestrations = false;
        }

        // Update AR bits as necessary

        final HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        if (videoManager.isArTelestrationEnabled()) {
            long matrixUpdateTime = videoManager.getArMatrixUpdateTime();
            if (arMatrixUpdateTime < matrixUpdateTime) {
                updateARMetaData(videoManager.getArMetaData(), dims);
                // The timestamp is advanced even when updateARMetaData returns early or its read
                // is interrupted, so that metadata is not retried until a newer one arrives.
                arMatrixUpdateTime = matrixUpdateTime;
            }
        }
    }

    /**
     * The orthographic projection maps the unit square to clip space, with a -100 to 100 depth
     * range for z-indices, and is multiplied by the photo transform. With AR enabled,
     * arTransformMatrix becomes S(2)·T(-0.5)·photo·T(0.5)·S(0.5): clip x = -1 maps to 0, the photo
     * transform acts in unit space, and the result maps back, so an identity photo transform
     * yields identity.
     */
    public synchronized void updateMVPMatrix(Rect dims) {
        float[] projectionMatrix = new float[16];
        Matrix.orthoM(projectionMatrix, 0, 0, 1f, 0, 1f, -100f, 100f);
        float[] transformationMatrix = updatePhotoTransformMatrix(dims);
        mvpMatrix = new float[16];
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, transformationMatrix, 0);

        if (HLGssVideoManager.getInstance().isArTelestrationEnabled()) {
            final float[] mat = arTransformMatrix;
            final float[] tmp = new float[16];
            android.opengl.Matrix.setIdentityM(mat, 0);
            android.opengl.Matrix.setIdentityM(tmp, 0);
            android.opengl.Matrix.scaleM(tmp, 0, 0.5f, 0.5f, 1.f);
            // The right operand is cloned because Matrix.multiplyMM gives undefined results when
            // the result array overlaps an input.
            android.opengl.Matrix.multiplyMM(mat, 0, tmp, 0, mat.clone(), 0);

            android.opengl.Matrix.setIdentityM(tmp, 0);
            android.opengl.Matrix.translateM(tmp, 0, 0.5f, 0.5f, 0.f);
            android.opengl.Matrix.multiplyMM(mat, 0, tmp, 0, mat.clone(), 0);

            android.opengl.Matrix.multiplyMM(mat, 0, transformationMatrix, 0, mat.clone(), 0);

            android.opengl.Matrix.setIdentityM(tmp, 0);
            android.opengl.Matrix.translateM(tmp, 0, -0.5f, -0.5f, 0.f);
            android.opengl.Matrix.multiplyMM(mat, 0, tmp, 0, mat.clone(), 0);

            android.opengl.Matrix.setIdentityM(tmp, 0);
            android.opengl.Matrix.scaleM(tmp, 0, 2.f, 2.f, 1.f);
            android.opengl.Matrix.multiplyMM(mat, 0, tmp, 0, mat.clone(), 0);

            Timber.d("AR Matrix: " + Arrays.toString(transformationMatrix) + ", " + Arrays.toString(arTransformMatrix));
        }
    }

    /**
     * Returns T(t)·S(h)·P·S(1/h)·T(-t), which applies the photo transform P inside the horizontal
     * band [t, t+h] of the view. For a 4:3 receiver on a 16:9 view, h = 0.75 and t = 0.125, so
     * view x 0.125 maps to 0 before P and back to 0.125 after it.
     */
    private float[] updatePhotoTransformMatrix(Rect dims) {
        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        float[] transform = videoManager.getPhotoTransformationMatrix();

        // Recompute the horizontal scaling factor to match the receiver's aspect ratio.
        float viewAR = (float) dims.width() / (float) dims.height();
        float receiverAR = getReceiverAspectRatio();
        float horizontalFactor = receiverAR / viewAR;
        float t = (1 - horizontalFactor) * 0.5f;
        float[] scaleFactor = new float[16];
        android.opengl.Matrix.setIdentityM(scaleFactor, 0);
        android.opengl.Matrix.translateM(scaleFactor, 0, t, 0.f, 0.f);
        android.opengl.Matrix.scaleM(scaleFactor, 0, horizontalFactor, 1.f, 1.f);

        android.opengl.Matrix.multiplyMM(transform, 0, scaleFactor, 0, transform.clone(), 0);
        // end computing of the scale factor

        android.opengl.Matrix.scaleM(transform, 0, 1.f / horizontalFactor, 1.f, 1.f);
        android.opengl.Matrix.translateM(transform, 0, -t, 0.f, 0.f);

        return transform;
    }

    /**
     * Falls back to 4/3 when the receiver has no renderable; a null pointer from the lookup is
     * caught and printed, and the default is used.
     */
    private float getReceiverAspectRatio() {
        // Defaults to 4/3; uses the receiver's actual aspect ratio when available.
        float AR = 4.f / 3.f;
        try {
            RenderModel renderer = RenderModel.getInstance();
            String receiverId = HLGssVideoManager.getInstance().getReceiverId();
            // requireNonNull turns a missing renderable manager into the NullPointerException
            // caught below.
            Renderable renderable = java.util.Objects.requireNonNull(renderer.getRenderableManager())
                    .getRenderableFromParticipantId(receiverId);
            if (renderable != null) {
                AR = renderable.getRenderableAspectRatio();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return AR;
    }

    /** Takes the specified point, in parent coordinates, and maps it into the scale-relative system
     * implied by the container
     * @param ptParent The point to be mapped, in parent coordinates
     * @param targetRect The rectangle (in parent coordinate system - e.g. the coords of the ImageView within its parent)
     *                   that is made up of the surface for touch events
     */
    public PointF makePoint(PointF ptParent, RectF targetRect) {
        // The point is first taken relative to the target's left and top. The photo frame is 720
        // high and 1280 wide (16:9). Example: a 960x720 target at the origin gives targetWidth 960,
        // scale 1 and offsX 160, so x = 480 maps to (480 + 160) / 1280 = 0.5.
        final float arTarget = targetRect.width() / targetRect.height();
        final float ar = mAspectRatio;

        // Width of the photo frame in pixels: 720 * 16/9 = 1280.
        float photoWidth = mHeight * ar;

        // Scale the target into photo pixels at photo height, centred horizontally within the photo width
        float targetWidth = mHeight * arTarget;
        // Equals mHeight / targetRect.height(), converting target pixels to photo pixels; a
        // 1440x1080 target gives 0.667.
        float scale = targetWidth / targetRect.width();

        // Negative when the target is wider than 16:9: a 2100x900 target gives targetWidth 1680
        // and offsX -200.
        float offsX = (photoWidth - targetWidth) / 2.0f;

        // Not clamped, so a touch outside the target yields x outside [0, 1].
        float x = (((ptParent.x - targetRect.left) * scale) + offsX) / photoWidth;

        float photoHeight = targetRect.height();
        // Flips y so the bottom of the target is 0 and the top is 1, matching the lower-left
        // origin used by curves and arrows.
        float y = (photoHeight - (ptParent.y - targetRect.top)) / targetRect.height();

        return new PointF(x, y);
    }

    /**
     * Inverse of the current photo zoom, used to keep line widths and pin sizes constant on
     * screen; a photoScale of zero gives infinity.
     */
    private float getTelestrationLineWidthScaleFactor() {
        final float currentPhotoScale = HLGssVideoManager.getInstance().getPhotoScale();
        return 1.0f / currentPhotoScale;
    }

    /**
     * Returns the arrow without tearing it down, like removeCurve.
     */
    public synchronized TelestrationDrawable removeArrow(String arrowUid) {
        TelestrationDrawable drawable = mArrows.remove(arrowUid);
        return drawable;
    }

    public synchronized TelestrationDrawableArrow getArrow(String uid) {
        TelestrationDrawableArrow result = mArrows.get(uid);
        return result;
    }

    // ptNorm is (0,0) at the lower left, (1,1) at upper right (same as curve and arrow).
    // The return value is in screen coordinates of the given dimensions.
    PointF pointToScreenCoordinates(PointF ptNorm, Rect dimensions) {
        float scaleW = (float) dimensions.height() / (float) mHeight;  // in other words, screenpixels = photopixels * scaleW
        float photoWidth = mHeight * mAspectRatio * scaleW;
        float offsTransformedX = (dimensions.width() - photoWidth) / 2.0f;

        float x = photoWidth * ptNorm.x + offsTransformedX;
        float y = ptNorm.y * dimensions.height();
        PointF result = new PointF(x, y);
        return result;
    }

    /**
     * Not synchronized, unlike the other lookups; it is read by removeDrawable.
     */
    TelestrationDrawablePushPin getPushPin(String uid) {
        return pushPins.get(uid);
    }

    /**
     * These getters return copies so callers can iterate without holding this object's lock while
     * drawables change.
     */
    synchronized Collection<TelestrationDrawablePushPin> getPushPins() {
        return new ArrayList<>(pushPins.values());
    }

    synchronized Collection<TelestrationDrawableArrow> getArrows() {
        return new ArrayList<>(mArrows.values());
    }

    synchronized Collection<TelestrationDrawableCurve> getCurves() {
        return new ArrayList<>(mCurves.values());
    }

    public synchronized Collection<ARTelestrationDrawableArrow> getARArrows() {
        return new ArrayList<>(arArrows.values());
    }

    public synchronized Collection<ARTelestrationDrawableCurve> getARCurves() {
        return new ArrayList<>(arCurves.values());
    }

    public synchronized Collection<ARTelestrationDrawablePushPin> getARPushPins() {
        return new ArrayList<>(arPushPins.values());
    }

    /**
     * Only sets the flag; the work happens in the next updateTelestrationCoordinates.
     */
    void triggerUpdate() {
        needUpdateTelestrations = true;
    }

    /**
     * Returns without effect for a null shader; otherwise it activates the shader through the
     * shader manager and loads the four matrices as single column-major 4x4 uniforms.
     */
    protected void setupARTelestrationShader(Shader shader, float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, float[] transformationMatrix) {
        if (shader == null) {
            return;
        }
        RenderModel.getInstance().getShaderManager().activateShader(shader, false);
        int uModel = shader.getUniformLocation("u_ModelMatrix");
        int uView = shader.getUniformLocation("u_ViewMatrix");
        int uProj = shader.getUniformLocation("u_ProjectionMatrix");
        int uTransform = shader.getUniformLocation("u_TransformationMatrix");
        GLES30.glUniformMatrix4fv(uModel, 1, false, FloatBuffer.wrap(modelMatrix));
        GLES30.glUniformMatrix4fv(uView, 1, false, FloatBuffer.wrap(viewMatrix));
        GLES30.glUniformMatrix4fv(uProj, 1, false, FloatBuffer.wrap(projectionMatrix));
        GLES30.glUniformMatrix4fv(uTransform, 1, false, FloatBuffer.wrap(transformationMatrix));
    }

    /**
     * Binds the program directly with glUseProgram and loads the camera matrices plus lighting:
     * the light position comes from the light pose, the view position from the camera pose, then
     * ambient 0.4, diffuse 1.0, specular 1.0 and shininess 32.
     */
    protected void setupARPushPinShader(Shader shader, float[] viewMatrix, float[] projectionMatrix, float[] transformationMatrix) {
        GLES30.glUseProgram(shader.program());

        int uView = shader.getUniformLocation("u_ViewMatrix");
        int uProj = shader.getUniformLocation("u_ProjectionMatrix");
        int uTransform = shader.getUniformLocation("u_TransformationMatrix");
        GLES30.glUniformMatrix4fv(uView, 1, false, FloatBuffer.wrap(viewMatrix));
        GLES30.glUniformMatrix4fv(uProj, 1, false, FloatBuffer.wrap(projectionMatrix));
        GLES30.glUniformMatrix4fv(uTransform, 1, false, FloatBuffer.wrap(transformationMatrix));

        float[] lightPos = new float[4];
        // Each position is a four-element result, but glUniform3fv with count 1 reads only its
        // first three components.
        Matrix.multiplyMV(lightPos, 0, arLightPoseMatrix, 0, ARTelestration.ORIGIN, 0);
        int uLightPos = shader.getUniformLocation("u_LightPos");
        GLES30.glUniform3fv(uLightPos, 1, FloatBuffer.wrap(lightPos));

        float[] cameraPos = new float[4];
        Matrix.multiplyMV(cameraPos, 0, arCameraPoseMatrix, 0, ARTelestration.ORIGIN, 0);
        int uViewPos = shader.getUniformLocation("u_ViewPos");
        GLES30.glUniform3fv(uViewPos, 1, FloatBuffer.wrap(cameraPos));

        int uAmbientCoefficient = shader.getUniformLocation("u_AmbientCoefficient");
        GLES30.glUniform1f(uAmbientCoefficient, 0.4f);
        int uAmbientColor = shader.getUniformLocation("u_AmbientColor");
        GLES30.glUniform3fv(uAmbientColor, 1, FloatBuffer.wrap(ARPushPinGLModel.AMBIENT_COLOR));

        int uDiffuseCoefficient = shader.getUniformLocation("u_DiffuseCoefficient");
        GLES30.glUniform1f(uDiffuseCoefficient, 1.0f);

        int uSpecularCoefficient = shader.getUniformLocation("u_SpecularCoefficient");
        GLES30.glUniform1f(uSpecularCoefficient, 1.0f);
        int uSpecularColor = shader.getUniformLocation("u_SpecularColor");
        GLES30.glUniform3fv(uSpecularColor, 1, FloatBuffer.wrap(ARPushPinGLModel.SPECULAR_COLOR));
        int uShininess = shader.getUniformLocation("u_Shininess");
        GLES30.glUniform1f(uShininess, 32.0f);
    }

    /**
     * Returns silently when dims or metadata are missing. The projection is left-multiplied by a
     * horizontal scale of receiverAR / viewAR, which is 0.75 for a 4:3 receiver on a 16:9 view,
     * matching the 2D band in updatePhotoTransformMatrix.
     */
    private void updateARMetaData(ARMetaData arMetaData, Rect dims) {
        if (dims == null || arMetaData == null) {
            return;
        }

        float viewAR = (float) dims.width() / (float) dims.height();
        float receiverAR = getReceiverAspectRatio();
        float horizontalFactor = receiverAR / viewAR;
        final float[] scale = new float[16];
        android.opengl.Matrix.setIdentityM(scale, 0);
        android.opengl.Matrix.scaleM(scale, 0, horizontalFactor, 1.f, 1.f);

        float[] invert = new float[16];
        Matrix.setIdentityM(invert, 0);
        // The light pose is this translation by 0.2 in x and y applied after the camera pose, so
        // the light is placed relative to the camera.
        Matrix.translateM(invert, 0, 0.2f, 0.2f, 0.f);

        try {
            // All four matrices are copied inside one read call; if it is interrupted the error is
            // logged and the previous matrices stay in use.
            arMetaData.read(
                    () -> {
                        android.opengl.Matrix.multiplyMM(arProjectionMatrix, 0, scale, 0, arMetaData.getProjectionMatrix(), 0);
                        System.arraycopy(arMetaData.getViewMatrix(), 0, arViewMatrix, 0, arViewMatrix.length);
                        System.arraycopy(arMetaData.getPoseMatrix(), 0, arCameraPoseMatrix, 0, arCameraPoseMatrix.length);

                        Matrix.multiplyMM(arLightPoseMatrix, 0, invert, 0, arMetaData.getPoseMatrix(), 0);
                    });
        } catch (InterruptedException ex) {
            Timber.e(ex, "Cannot update the AR meta data");
        }
    }

    /**
     * AR curves from this path always get z-index 1, while local AR arrows and pins ask the depth
     * manager.
     */
    public synchronized ARTelestrationDrawableCurve newLocalARCurve(String uid, TelestrationLockSession lockSession) {
        return newLocalARCurve(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), null, 1f, uid, lockSession);
    }

    /**
     * Created as a local drawing, attached to the current AR camera, then
     * beginDrawingARTelestration locks the camera frame if the curve is not yet complete.
     */
    public synchronized ARTelestrationDrawableCurve newLocalARCurve(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession) {
        final ARTelestrationDrawableCurve curve = newARCurve(ownerId, senderId, zIndex, uid, lockSession, false);
        curve.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(curve);
        return curve;
    }

    public synchronized ARTelestrationDrawableCurve newRemoteARCurve(String uid, TelestrationLockSession lockSession) {
        return newRemoteARCurve(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), null, 1f, uid, lockSession);
    }

    /**
     * Remote curves are set up without a camera and never lock the local frame here.
     */
    public synchronized ARTelestrationDrawableCurve newRemoteARCurve(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession) {
        final ARTelestrationDrawableCurve curve = newARCurve(ownerId, senderId, zIndex, uid, lockSession, true);
        curve.setupForRemoteCamera();
        return curve;
    }

    public synchronized ARTelestrationDrawableCurve newARCurve(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession, boolean remoteSender) {
        return newARCurve(ownerId, senderId, (List<WorldPoint>) null, zIndex, uid, lockSession, remoteSender);
    }

    /**
     * The curve is stored before setup and may start with a null point list; the created event
     * follows setup.
     */
    public synchronized ARTelestrationDrawableCurve newARCurve(String ownerId, String senderId, List<WorldPoint> pts, float zIndex, String uid, TelestrationLockSession lockSession, boolean remoteSender) {
        ARTelestrationDrawableCurve curve = new ARTelestrationDrawableCurve(ownerId, senderId, pts, zIndex, uid, lockSession, remoteSender);
        arCurves.put(curve.getUid(), curve);
        curve.setup();
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return curve;
    }

    /**
     * A removed curve may have been the last one in progress, so the frame lock is re-evaluated;
     * the curve is not torn down here.
     */
    public synchronized ARTelestrationDrawableCurve removeARCurve(String uid) {
        final ARTelestrationDrawableCurve curve = arCurves.remove(uid);
        if (curve != null) {
            updateARCameraCurrentFrameLock();
        }
        return curve;
    }

    public synchronized ARTelestrationDrawableCurve getARCurve(String uid) {
        return arCurves.get(uid);
    }

    public synchronized ARTelestrationDrawableArrow newLocalARArrow(String uid, TelestrationLockSession lockSession) {
        final float zIndex = TelestrationManager.getInstance().getDepthManager().getNextZIndex();
        return newLocalARArrow(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), null, zIndex, uid, lockSession);
    }

    /**
     * Same sequence as newLocalARCurve: create as local, attach the camera, then lock the frame
     * while drawing is open.
     */
    public synchronized ARTelestrationDrawableArrow newLocalARArrow(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession) {
        final ARTelestrationDrawableArrow arrow = newARArrow(ownerId, senderId, zIndex, uid, lockSession, false);
        arrow.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(arrow);
        return arrow;
    }

    public synchronized ARTelestrationDrawableArrow newRemoteARArrow(String uid, TelestrationLockSession lockSession) {
        return newRemoteARArrow(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), null, 1f, uid, lockSession);
    }

    /**
     * Remote arrows skip the camera attachment and frame lock.
     */
    public synchronized ARTelestrationDrawableArrow newRemoteARArrow(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession) {
        final ARTelestrationDrawableArrow arrow = newARArrow(ownerId, senderId, zIndex, uid, lockSession, true);
        arrow.setupForRemoteCamera();
        return arrow;
    }

    /**
     * Stored before setup, then the created event is posted.
     */
    public synchronized ARTelestrationDrawableArrow newARArrow(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession, boolean remoteSender) {
        ARTelestrationDrawableArrow arrow = new ARTelestrationDrawableArrow(ownerId, senderId, zIndex, uid, lockSession, remoteSender);
        arArrows.put(arrow.getUid(), arrow);
        arrow.setup();
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return arrow;
    }

    /**
     * The lock is re-evaluated only when an arrow was actually removed.
     */
    public synchronized ARTelestrationDrawableArrow removeARArrow(String uid) {
        final ARTelestrationDrawableArrow arrow = arArrows.remove(uid);
        if (arrow != null) {
            updateARCameraCurrentFrameLock();
        }
        return arrow;
    }

    public synchronized ARTelestrationDrawableArrow getARArrow(String uid) {
        return arArrows.get(uid);
    }

    public synchronized ARTelestrationDrawablePushPin newLocalARPushPin(String uid, TelestrationLockSession lockSession) {
        final float zIndex = TelestrationManager.getInstance().getDepthManager().getNextZIndex();
        return newLocalARPushPin(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), null, zIndex, uid, lockSession);
    }

    /**
     * Same local sequence as curves and arrows, including the frame lock.
     */
    public synchronized ARTelestrationDrawablePushPin newLocalARPushPin(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession) {
        final ARTelestrationDrawablePushPin pushPin = newARPushPin(ownerId, senderId, zIndex, uid, lockSession, false);
        pushPin.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(pushPin);
        return pushPin;
    }

    public synchronized ARTelestrationDrawablePushPin newRemoteARPushPin(String uid, TelestrationLockSession lockSession) {
        return newRemoteARPushPin(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), null, 1f, uid, lockSession);
    }

    public synchronized ARTelestrationDrawablePushPin newRemoteARPushPin(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession) {
        final ARTelestrationDrawablePushPin pushPin = newARPushPin(ownerId, senderId, zIndex, uid, lockSession, true);
        pushPin.setupForRemoteCamera();
        return pushPin;
    }

    /**
     * Unlike curves and arrows, the pin is set up before it is stored.
     */
    public synchronized ARTelestrationDrawablePushPin newARPushPin(String ownerId, String senderId, float zIndex, String uid, TelestrationLockSession lockSession, boolean remoteSender) {
        ARTelestrationDrawablePushPin pushPin = new ARTelestrationDrawablePushPin(ownerId, senderId, zIndex, uid, lockSession, remoteSender);
        pushPin.setup();
        arPushPins.put(pushPin.getUid(), pushPin);
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return pushPin;
    }

    /**
     * Re-evaluates the frame lock when a pin was removed, even though the lock scan checks only
     * curves and arrows.
     */
    public synchronized ARTelestrationDrawablePushPin removeARPushPin(String uid) {
        final ARTelestrationDrawablePushPin pushPin = arPushPins.remove(uid);
        if (pushPin != null) {
            updateARCameraCurrentFrameLock();
        }
        return pushPin;
    }

    public synchronized ARTelestrationDrawablePushPin getARPushPin(String uid) {
        return arPushPins.get(uid);
    }

    /**
     * Unsynchronized read of the volatile flag.
     */
    public boolean isDrawingCompleted() {
        return drawingCompleted;
    }

    /**
     * Sets the drawable's flag; the frame lock is re-evaluated only when the local role is
     * RECEIVER, and for other roles only the flag changes.
     */
    public void updateDrawingCompleted(ARTelestration telestration, boolean drawingCompleted) {
        if (telestration == null) {
            return;
        }

        telestration.drawingCompleted = drawingCompleted;
        if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER) {
            updateARCameraCurrentFrameLock();
        }
    }

    /**
     * Does nothing for a drawable already marked complete. The model flag turns false before the
     * camera check, so without a camera the model reports drawing in progress but no frame is
     * locked.
     */
    public void beginDrawingARTelestration(ARTelestration telestration) {
        if (telestration == null) {
            return;
        }

        if (!telestration.drawingCompleted) {
            drawingCompleted = false;

            final ARCamera arCamera = getARCamera();
            if (arCamera == null) {
                return;
            }

            arCamera.lockCurrentFrame();
        }
    }

    /**
     * Marks the drawable complete and unlocks the frame if nothing else is still being drawn.
     */
    public synchronized void finishDrawingARTelestration(ARTelestration telestration) {
        if (telestration == null) {
            return;
        }

        telestration.drawingCompleted = true;
        updateARCameraCurrentFrameLock();
    }

    /**
     * Scans AR curves, then arrows, skipping null entries; push pins are not checked. The flag is
     * always updated, but the camera is only ever unlocked here, never locked, and only when every
     * scanned drawable is complete.
     */
    public synchronized void updateARCameraCurrentFrameLock() {
        boolean completed = true;
        for (final ARTelestrationDrawableCurve curve : arCurves.values()) {
            if (curve != null && !curve.drawingCompleted) {
                completed = false;
                break;
            }
        }

        if (completed) {
            for (ARTelestrationDrawableArrow arrow : arArrows.values()) {
                if (arrow != null && !arrow.drawingCompleted) {
                    completed = false;
                    break;
                }
            }
        }

        drawingCompleted = completed;
        final ARCamera arCamera = getARCamera();
        if (arCamera == null) {
            return;
        }

        if (drawingCompleted) {
            arCamera.unlockCurrentFrame();
        }
    }

    /**
     * Works on copies from the synchronized getters, so the drawables' anchor callbacks run
     * without this object's lock. Drawables whose onAnchorsUpdated returns true each add their
     * correction matrix to one queue, which is sent as a single batch; nothing is sent when none
     * return true.
     */
    public void onAnchorsUpdated(ARCamera arCamera, Collection<Anchor> anchors) {
        final List<ARTelestration> telestrationsToSend = new ArrayList<>();
        StreamSupport.stream(getARCurves())
                .forEach(item -> {
                    if (item.onAnchorsUpdated(arCamera, anchors)) {
                        telestrationsToSend.add(item);
                    }
                });

        StreamSupport.stream(getARArrows())
                .forEach(item -> {
                    if (item.onAnchorsUpdated(arCamera, anchors)) {
                        telestrationsToSend.add(item);
                    }
                });

        StreamSupport.stream(getARPushPins())
                .forEach(item -> {
                    if (item.onAnchorsUpdated(arCamera, anchors)) {
                        telestrationsToSend.add(item);
                    }
                });

        if (!telestrationsToSend.isEmpty()) {
            final TelestrationQueue queue = new TelestrationQueue();
            StreamSupport.stream(telestrationsToSend).forEach(item -> item.sendCorrectionMatrix(queue));
            List<GssStateCommand> messages = queue.getCommandQueue();
            HLGssVideoManager.getInstance().getTelestrationCommunicator().sendTelestrationMessages(messages);
        }
    }
}
