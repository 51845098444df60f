package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import timber.log.Timber;

/**
 * Base of the telestrations drawn in the AR world of the receiver's camera.
 * <p>
 * A telestration keeps its geometry in its own frame, fixed when its pose is first set. The
 * correction matrix maps that frame into the current world: it starts as identity and follows the
 * ARCore anchor made at the hit pose, as ARCore refines its map. It is rendered as u_ModelMatrix,
 * mirrored to GSS ("correction_matrix") and taken from GSS on the other side.
 * <p>
 * Image points are pixels of the receiver's camera image (top left origin, the camera's video
 * size). Hit tests and ray casts use the camera's current frame and run on the camera thread.
 * <p>
 * A local telestration (receiver side) has the camera set by {@link #setupForLocalCamera}. A remote
 * one (drawn by another role) has no camera: its points go to the receiver as normalized image
 * points over the relay stream of its uid.
 */
public abstract class ARTelestration extends TelestrationDrawable {

    public static final float[] ORIGIN = new float[]{0, 0, 0, 1};

    static final float NEAR_PLANE = 0.001f;
    static final float FAR_PLANE = 1000f;
    /**
     * Distance in metres of the plane used when nothing is hit: it faces the camera.
     */
    static final float VIRTUAL_PLANE_DISTANCE = 0.5f;

    /**
     * False until the telestration's drawing ends; a local one keeps the camera frame locked until
     * then (see TelestrationModel).
     */
    volatile boolean drawingCompleted = false;

    protected TelestrationLockSession lockSession;
    protected boolean isRemoteTelestration;

    /**
     * Guards poseMatrix, correctionMatrix and the vertices between the camera, GL and UI threads.
     */
    protected final ReadWriteLock updateLock = new ReentrantReadWriteLock();
    protected final float[] poseMatrix = new float[16];
    protected final float[] correctionMatrix = new float[16];
    protected volatile boolean hasPoseMatrix = false;

    protected final List<WorldPoint> worldPoints = new ArrayList<>();

    /**
     * Triangles in the telestration's frame: xyzw vertices and short indices.
     */
    protected FloatBuffer vertices;
    protected ShortBuffer vertexIndices;
    protected volatile boolean hasVertices = false;

    private WeakReference<ARCamera> cameraReference;
    private Anchor anchor;
    private final float[] anchorMatrix = new float[16];

    private volatile boolean finishedReceivingNewTouchPoints = false;
    private boolean relayFinished = false;

    public ARTelestration(String ownerID, String uid, float zIndex, String colorHex, boolean isRemote) {
        super(ownerID, uid, zIndex, colorHex);
        this.isRemoteTelestration = isRemote;
        Matrix.setIdentityM(poseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
        Matrix.setIdentityM(anchorMatrix, 0);
    }

    /**
     * Places the given point: a remote telestration sends it, a local one turns it into world
     * geometry on the camera thread.
     */
    public abstract void processImagePoint(ControlPoint controlPoint);

    public void setupForLocalCamera(ARCamera camera) {
        cameraReference = camera == null ? null : new WeakReference<>(camera);
        isRemoteTelestration = false;
    }

    public void setupForRemoteCamera() {
        cameraReference = null;
        isRemoteTelestration = true;
    }

    public ARCamera getCamera() {
        return cameraReference == null ? null : cameraReference.get();
    }

    @Override
    public void tearDown() {
        super.tearDown();
        detachAnchor();
    }

    /**
     * No touch point follows. A remote telestration then closes its relay stream once every touch
     * point it holds has been sent.
     */
    public void setFinishedReceivingNewTouchPoints(boolean finished) {
        finishedReceivingNewTouchPoints = finished;
        finishRelayingWhenPointsSent();
    }

    /**
     * True while touch points wait to be sent or placed.
     */
    protected boolean hasPendingTouchPoints() {
        return false;
    }

    protected synchronized void finishRelayingWhenPointsSent() {
        if (isRemoteTelestration && finishedReceivingNewTouchPoints && !relayFinished && !hasPendingTouchPoints()) {
            relayFinished = true;
            HLGssVideoManager.getInstance().getTelestrationCommunicator().finishRelayingOutputStream(getUid());
        }
    }

    // region image points

    /**
     * A point is valid when it lies inside the camera image.
     */
    public boolean isValidImagePoint(ControlPoint controlPoint) {
        ARCamera camera = getCamera();
        if (camera == null || controlPoint == null || controlPoint.getImagePoint() == null) {
            return false;
        }
        PointF point = controlPoint.getImagePoint();
        return point.x >= 0 && point.y >= 0
                && point.x <= camera.getVideoWidth() && point.y <= camera.getVideoHeight();
    }

    /**
     * Scales a point normalized to the video size (0..1) to camera image pixels; null without a
     * camera.
     */
    public PointF convertNormalizedPointToImagePoint(PointF normalizedPoint) {
        ARCamera camera = getCamera();
        if (camera == null || normalizedPoint == null) {
            return null;
        }
        return new PointF(normalizedPoint.x * camera.getVideoWidth(), normalizedPoint.y * camera.getVideoHeight());
    }

    // endregion

    // region ARCore geometry (camera thread)

    private Frame getTrackingFrame() {
        ARCamera camera = getCamera();
        if (camera == null) {
            return null;
        }
        Frame frame = camera.getCurrentFrame();
        if (frame == null || frame.getCamera().getTrackingState() != TrackingState.TRACKING) {
            return null;
        }
        return frame;
    }

    /**
     * First hit of the image point on a tracked plane (inside its polygon) or on a feature point;
     * null when there is none.
     */
    public HitResult hitTest(PointF imagePoint) {
        Frame frame = getTrackingFrame();
        if (frame == null || imagePoint == null) {
            return null;
        }
        List<HitResult> hits;
        try {
            hits = frame.hitTest(imagePoint.x, imagePoint.y);
        } catch (RuntimeException e) {
            // ARCore throws when the session is paused; this runs on the camera thread.
            Timber.w(e, "Cannot hit test");
            return null;
        }
        for (HitResult hit : hits) {
            Trackable trackable = hit.getTrackable();
            if (trackable instanceof Plane) {
                Plane plane = (Plane) trackable;
                if (plane.getTrackingState() == TrackingState.TRACKING && plane.isPoseInPolygon(hit.getHitPose())) {
                    return hit;
                }
            } else if (trackable instanceof Point) {
                return hit;
            }
        }
        return null;
    }

    /**
     * Writes a plane pose (normal along its y axis) at the feature point: with the point's own
     * orientation, or else facing the camera.
     */
    public boolean buildFeaturePointPlane(float[] outPlane, Pose pointPose, boolean useFeaturePointOrientation) {
        if (outPlane == null || pointPose == null) {
            return false;
        }
        if (useFeaturePointOrientation) {
            pointPose.toMatrix(outPlane, 0);
            return true;
        }
        Frame frame = getTrackingFrame();
        if (frame == null) {
            return false;
        }
        float[] facing = new float[16];
        buildCameraFacingRotation(facing, frame.getCamera());
        float[] position = pointPose.transformPoint(ORIGIN);
        float[] translation = new float[16];
        Matrix.setIdentityM(translation, 0);
        Matrix.translateM(translation, 0, position[0], position[1], position[2]);
        Matrix.multiplyMM(outPlane, 0, translation, 0, facing, 0);
        return true;
    }

    /**
     * Writes the pose of a plane facing the camera, VIRTUAL_PLANE_DISTANCE in front of it.
     */
    public boolean buildVirtualPlane(float[] outPlane) {
        Frame frame = getTrackingFrame();
        if (frame == null || outPlane == null) {
            return false;
        }
        float[] cameraPose = new float[16];
        frame.getCamera().getDisplayOrientedPose().toMatrix(cameraPose, 0);
        float[] offset = new float[16];
        Matrix.setIdentityM(offset, 0);
        Matrix.translateM(offset, 0, 0, 0, -VIRTUAL_PLANE_DISTANCE);
        // The plane's normal (its y axis) is turned onto the camera's +z, which points back at
        // the camera.
        Matrix.rotateM(offset, 0, 90f, 1f, 0f, 0f);
        Matrix.multiplyMM(outPlane, 0, cameraPose, 0, offset, 0);
        return true;
    }

    private static void buildCameraFacingRotation(float[] out, Camera camera) {
        float[] cameraPose = new float[16];
        camera.getDisplayOrientedPose().extractRotation().toMatrix(cameraPose, 0);
        float[] turn = new float[16];
        Matrix.setRotateM(turn, 0, 90f, 1f, 0f, 0f);
        Matrix.multiplyMM(out, 0, cameraPose, 0, turn, 0);
    }

    /**
     * Casts the ray of the image point from the camera onto the plane (point at its translation,
     * normal along its y axis). Writes the xyzw hit in world coordinates; false when the ray misses
     * the plane or runs parallel to it.
     */
    public boolean raycastOnPlane(float[] outPoint, float[] plane, PointF imagePoint) {
        ARCamera arCamera = getCamera();
        Frame frame = getTrackingFrame();
        if (arCamera == null || frame == null || outPoint == null || plane == null || imagePoint == null) {
            return false;
        }
        float width = arCamera.getVideoWidth();
        float height = arCamera.getVideoHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        float[] projection = new float[16];
        float[] view = new float[16];
        frame.getCamera().getProjectionMatrix(projection, 0, NEAR_PLANE, FAR_PLANE);
        frame.getCamera().getViewMatrix(view, 0);
        float[] viewProjection = new float[16];
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
        float[] inverse = new float[16];
        if (!Matrix.invertM(inverse, 0, viewProjection, 0)) {
            return false;
        }

        // Image y grows downwards, clip y upwards.
        float x = 2f * imagePoint.x / width - 1f;
        float y = 1f - 2f * imagePoint.y / height;
        float[] near = unproject(inverse, x, y, -1f);
        float[] far = unproject(inverse, x, y, 1f);
        float[] direction = {far[0] - near[0], far[1] - near[1], far[2] - near[2]};
        float[] normal = {plane[4], plane[5], plane[6]};
        float denominator = dot(normal, direction);
        if (Math.abs(denominator) < 1e-6f) {
            return false;
        }
        float[] toPlane = {plane[12] - near[0], plane[13] - near[1], plane[14] - near[2]};
        float t = dot(normal, toPlane) / denominator;
        if (t < 0) {
            return false;
        }
        outPoint[0] = near[0] + t * direction[0];
        outPoint[1] = near[1] + t * direction[1];
        outPoint[2] = near[2] + t * direction[2];
        if (outPoint.length > 3) {
            outPoint[3] = 1f;
        }
        return true;
    }

    private static float[] unproject(float[] inverseViewProjection, float x, float y, float z) {
        float[] result = new float[4];
        Matrix.multiplyMV(result, 0, inverseViewProjection, 0, new float[]{x, y, z, 1f}, 0);
        return new float[]{result[0] / result[3], result[1] / result[3], result[2] / result[3]};
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    // endregion

    // region pose, anchor and correction

    protected void updatePose(float[] poseTransformMatrix, Pose hitPose) {
        if (poseTransformMatrix == null) {
            return;
        }
        Lock writeLock = updateLock.writeLock();
        try {
            if (writeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                try {
                    doUpdatePose(poseTransformMatrix, hitPose);
                } finally {
                    writeLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        }
    }

    /**
     * Takes a pose given in current world coordinates, so the correction starts again from
     * identity. With a hit pose an anchor is made there; it drives the correction from then on.
     * Callers hold the write lock.
     */
    protected void doUpdatePose(float[] poseTransformMatrix, Pose hitPose) {
        System.arraycopy(poseTransformMatrix, 0, poseMatrix, 0, poseMatrix.length);
        Matrix.setIdentityM(correctionMatrix, 0);
        hasPoseMatrix = true;

        detachAnchor();
        ARCamera camera = getCamera();
        if (hitPose != null && camera != null) {
            try {
                Anchor newAnchor = camera.createAnchor(hitPose);
                if (newAnchor != null) {
                    newAnchor.getPose().toMatrix(anchorMatrix, 0);
                    anchor = newAnchor;
                }
            } catch (RuntimeException e) {
                // Without an anchor the correction stays identity.
                Timber.w(e, "Cannot create an anchor");
            }
        }
    }

    private void detachAnchor() {
        Anchor oldAnchor = anchor;
        anchor = null;
        if (oldAnchor != null) {
            oldAnchor.detach();
        }
    }

    /**
     * Sets the correction from how far the anchor moved since it was made. True when this
     * telestration's anchor is among the updated ones and tracking. Callers hold the write lock.
     */
    protected boolean updateFromAnchors(Collection<Anchor> updatedAnchors) {
        Anchor current = anchor;
        if (current == null || updatedAnchors == null || !updatedAnchors.contains(current)
                || current.getTrackingState() != TrackingState.TRACKING) {
            return false;
        }
        float[] anchorNow = new float[16];
        current.getPose().toMatrix(anchorNow, 0);
        float[] anchorThenInverse = new float[16];
        Matrix.invertM(anchorThenInverse, 0, anchorMatrix, 0);
        Matrix.multiplyMM(correctionMatrix, 0, anchorNow, 0, anchorThenInverse, 0);
        return true;
    }

    public boolean onAnchorsUpdated(ARCamera camera, Collection<Anchor> updatedAnchors) {
        boolean updated = false;
        Lock writeLock = updateLock.writeLock();
        try {
            if (writeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                try {
                    updated = updateFromAnchors(updatedAnchors);
                } finally {
                    writeLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        }
        return updated;
    }

    /**
     * Takes the correction from GSS. A null or shorter matrix is ignored.
     */
    public void setCorrectionMatrix(float[] matrix) {
        if (matrix == null || matrix.length < correctionMatrix.length) {
            return;
        }
        Lock writeLock = updateLock.writeLock();
        try {
            if (writeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                try {
                    System.arraycopy(matrix, 0, correctionMatrix, 0, correctionMatrix.length);
                } finally {
                    writeLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        }
    }

    /**
     * Queues the correction as 16 doubles under telestration/&lt;type&gt;/&lt;uid&gt;/correction_matrix.
     */
    public void sendCorrectionMatrix(TelestrationQueue queue) {
        List<Double> values = new ArrayList<>(16);
        Lock readLock = updateLock.readLock();
        try {
            if (readLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                try {
                    for (float value : correctionMatrix) {
                        values.add((double) value);
                    }
                } finally {
                    readLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        }
        if (values.size() == 16) {
            queue.addToQueue("telestration/" + getDrawableType() + "/" + getUid() + "/correction_matrix",
                    StateOperation.UPDATE, Collections.singletonList(values), TelestrationQueue.OperationType.REPLACE);
        }
    }

    // endregion

    // region world points

    /**
     * Maps a world point (xyz) into this telestration's frame, the inverse of the correction.
     */
    protected float[] toTelestrationFrame(float[] worldPoint) {
        float[] inverse = new float[16];
        if (!Matrix.invertM(inverse, 0, correctionMatrix, 0)) {
            Matrix.setIdentityM(inverse, 0);
        }
        float[] result = new float[4];
        Matrix.multiplyMV(result, 0, inverse, 0, new float[]{worldPoint[0], worldPoint[1], worldPoint[2], 1f}, 0);
        return result;
    }

    /**
     * Adds a point found in the current world to the list, in this telestration's frame, and hands
     * it to {@link #updatePointsOnGss}.
     */
    protected WorldPoint writeToWorldPoints(float[] worldPoint, List<WorldPoint> points) {
        float[] local = toTelestrationFrame(worldPoint);
        WorldPoint point = new WorldPoint(local[0], local[1], local[2]);
        synchronized (points) {
            points.add(point);
        }
        updatePointsOnGss(point);
        return point;
    }

    /**
     * Adds a point that is already in this telestration's frame (one that came from GSS).
     */
    protected WorldPoint writeToWorldPoints(WorldPoint worldPoint, List<WorldPoint> points) {
        synchronized (points) {
            points.add(worldPoint);
        }
        return worldPoint;
    }

    /**
     * Telestrations that mirror each new world point to GSS override this.
     */
    void updatePointsOnGss(WorldPoint wp) {
    }

    // endregion

    /**
     * Draws the triangles with the solid colour shader; callers hold the read lock and have set
     * u_ModelMatrix.
     */
    protected void renderTriangles(Shader shader, Rect videoRect) {
        final FloatBuffer vertexBuffer = vertices;
        final ShortBuffer indexBuffer = vertexIndices;
        if (!hasVertices || vertexBuffer == null || indexBuffer == null) {
            return;
        }
        int positionAttribute = shader.getAttribLocation("a_Position");
        GLES30.glUniform3fv(shader.getUniformLocation("u_Color"), 1, mColor);

        vertexBuffer.position(0);
        GLES30.glVertexAttribPointer(positionAttribute, 4, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glEnableVertexAttribArray(positionAttribute);

        indexBuffer.position(0);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexBuffer.limit(), GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        GLES30.glDisableVertexAttribArray(positionAttribute);
    }
}
