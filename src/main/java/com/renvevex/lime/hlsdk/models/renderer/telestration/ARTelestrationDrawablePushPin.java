/*
 * Places a 3D pin in the AR scene and keeps its model and normal matrices in step across
 * rendering, local hit tests and GSS sync. For a local drawable, a screen point becomes a camera
 * image point, and buildPushPin runs on the camera's task thread to pick a pose. That pose comes
 * from a horizontal or vertical plane, a feature point, or a virtual plane when nothing is hit. A
 * remote drawable sends the normalized image point to GSS instead. Pose, anchor and GSS updates
 * write under updateLock's write lock. Rendering, serialization and collision tests read under the
 * read lock with short timeouts, so a busy lock skips the work rather than blocking.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.SizeF;

import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

public class ARTelestrationDrawablePushPin extends ARTelestration {
    public enum Orientation {
        ANY,
        HORIZONTAL,
        VERTICAL
    }

    /**
     * These bounds describe a cylinder around the pin's local Y axis, used by detectCollision. Its
     * height runs from just below the origin (-0.005) to 0.05 above it, and its radius is 0.025.
     */
    private static final float BOUND_HEIGHT1 = -0.005f, BOUND_HEIGHT2 = 0.05f;
    private static final float BOUND_RADIUS = 0.025f;

    /**
     * Set by buildPushPin: HORIZONTAL for horizontal planes, VERTICAL for walls, and ANY for
     * feature points and the virtual plane.
     */
    private Orientation orientation = Orientation.ANY;
    /**
     * normalMatrix holds the transposed inverse of the last pose transform, uploaded as
     * u_NormalMatrix. modelMatrix holds correctionMatrix × poseMatrix, which is uploaded as
     * u_ModelMatrix and sent to GSS. Read or write both only under updateLock.
     */
    private float[] normalMatrix = new float[16];
    private float[] modelMatrix = new float[16];

    public ARTelestrationDrawablePushPin(String ownerID, String uid, float zIndex, String colorHex, TelestrationLockSession sessionOwner, boolean isRemote) {
        super(ownerID, uid, zIndex, colorHex, isRemote);
        // This type key forms part of the GSS path "telestration/ar_push_pins/<uid>/pose" built in
        // doSendUpdateToGSS.
        mDrawableType = "ar_push_pins";
        lockSession = sessionOwner;

        // set initial values
        Matrix.setIdentityM(normalMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
    }

    public ARTelestrationDrawablePushPin(String ownerID, String uid, float zIndex, String colorHex, TelestrationLockSession sessionOwner) {
        this(ownerID, uid, zIndex, colorHex, sessionOwner, false);
    }

    /**
     * Rendering waits until a pose exists; setModelMatrix is one of the places that sets
     * hasPoseMatrix.
     */
    public boolean canRender() {
        return hasPoseMatrix;
    }

    /**
     * A remote drawable only converts the point with the receiver's video size and sends it; it
     * does not change its local pose here. A local drawable maps the point into the camera's video
     * resolution and builds the pin asynchronously.
     */
    public void updatePosition(PointF viewPoint, RectF targetRect) {
        ControlPoint targetPoint = new ControlPoint(viewPoint);

        if (isRemoteTelestration) {
            //Transform viewPoint into normalized VideoImage points using the receiver's video size
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(targetPoint, targetRect,
                    TelestrationUtil.getReceiverVideoSize(HLGssVideoManager.getInstance()));
            // Send viewPoint to gss
            HLGssVideoManager.getInstance().getTelestrationCommunicator().sendImagePoints(getUid(), targetPoint.getImagePoint());
        } else {
            // getImageSize to get what camera resolution we are using.
            ARCamera camera = getCamera();
            if (camera == null) {
                // With no camera, the point is marked FAILED and dropped.
                targetPoint.setState(ControlPoint.State.FAILED);
                return;
            }
            float width = camera.getVideoWidth();
            float height = camera.getVideoHeight();

            //Transform viewPoint into VideoImage points
            TelestrationUtil.convertScreenPointToImagePoint(targetPoint, targetRect, new SizeF(width, height));
            processImagePoint(targetPoint);
        }
    }


    /**
     * Given a point in the normalized coordinate space, converts it to an image point and
     * builds the push pin from it, waiting for the processing to finish.
     *
     * @param normalizedPoint Point to be converted to image coordinates
     * @return false if the point could not be converted or processed
     */
    public boolean processNormalizedImagePoint(PointF normalizedPoint) {
        // A null result means the normalized point could not be mapped. Otherwise the control
        // point keeps the normalized point as its view point and the converted point as its image
        // point.
        PointF point = convertNormalizedPointToImagePoint(normalizedPoint);
        if (point == null)
            return false;

        ControlPoint controlPoint = new ControlPoint(normalizedPoint);
        controlPoint.setImagePoint(point);

        // The true result only means the point passed validation and the task ran or timed out; it
        // does not depend on whether buildPushPin found a surface.
        return processImagePoint(controlPoint, true);
    }

    @Override
    public void processImagePoint(ControlPoint controlPoint) {
        processImagePoint(controlPoint, false);
    }

    /**
     * Returns false for a null or invalid point, or when there is no camera. In sync mode
     * buildPushPin runs on the camera's task executor and the caller blocks for up to 10 * 1000
     * ms; in async mode the call returns at once.
     */
    public boolean processImagePoint(ControlPoint controlPoint, boolean waitForPointProcessing) {
        if (controlPoint == null)
            return false;

        if (!isValidImagePoint(controlPoint))
            return false;

        ARCamera camera = getCamera();
        if (camera == null) {
            return false;
        }
        if (waitForPointProcessing) {
            camera.executeSyncTask(() -> buildPushPin(controlPoint.getImagePoint()), 10 * 1000L);
        } else {
            camera.executeAsyncTask(() -> buildPushPin(controlPoint.getImagePoint()));
        }
        return true;
    }

    /**
     * Each branch builds a world transform for the pin and hands it to updatePose. When a step
     * fails, or the trackable is unsupported, the previous pose stays as it was.
     */
    protected void buildPushPin(PointF controlPoint) {
        if (controlPoint == null)
            return;

        HitResult result = hitTest(controlPoint);
        Trackable trackable;
        // No hit: a virtual plane is built and the screen ray is intersected with it. If either
        // step fails, nothing is updated.
        if (result == null || result.getTrackable() == null) {
            Timber.d("Draw the 3D push pin on a virtual plane");
            float[] vPlane = new float[16];
            if (!buildVirtualPlane(vPlane)) {
                return;
            }

            float[] rayHit = new float[4];
            if (!raycastOnPlane(rayHit, vPlane, controlPoint)) {
                return;
            }

            float[] poseTranslate = new float[16];
            Matrix.setIdentityM(poseTranslate, 0);
            // This is a translation only, so the pin stays upright in world axes. updatePose gets
            // a null hitPose because nothing real was hit.
            Matrix.translateM(poseTranslate, 0, rayHit[0], rayHit[1], rayHit[2]);

            updatePose(poseTranslate, null);
            orientation = Orientation.ANY;
        } else {
            trackable = result.getTrackable();
            if (trackable instanceof Plane) {
                Plane plane = (Plane) trackable;
                switch (plane.getType()) {
                    // Horizontal planes use the full hit pose, rotation included, so the pin
                    // stands along the plane's normal.
                    case HORIZONTAL_UPWARD_FACING:
                    case HORIZONTAL_DOWNWARD_FACING: {
                        float[] resultMatrix = new float[16];
                        result.getHitPose().toMatrix(resultMatrix, 0);
                        updatePose(resultMatrix, result.getHitPose());
                        orientation = Orientation.HORIZONTAL;
                        break;
                    }

                    case VERTICAL: {
                        // take the wall plane's rotation, tilt it, then move it to the hit point
                        float[] planeRotation = new float[16];
                        // Only the plane's rotation is taken here; its position is replaced by the
                        // hit point further down.
                        plane.getCenterPose().extractRotation().toMatrix(planeRotation, 0);

                        float[] centerRotation = new float[16];
                        float[] center = result.getHitPose().transformPoint(ORIGIN);

                        Matrix.setIdentityM(centerRotation, 0);
                        Matrix.translateM(centerRotation, 0, center[0], center[1], center[2]);

                        float[] rotation = new float[16];
                        Matrix.setIdentityM(rotation, 0);
                        // The tilt is -45° about the axis (1, 0, 0.2). Because transform =
                        // translate × tilt × planeRotation, a model point is rotated by the plane
                        // first, then tilted in world axes, then moved to the hit point.
                        Matrix.rotateM(rotation, 0, -45.0f, 1.0f, 0.0f, 0.2f);

                        float[] rotated = new float[16];
                        Matrix.multiplyMM(rotated, 0, rotation, 0, planeRotation, 0);
                        float[] transform = new float[16];
                        Matrix.multiplyMM(transform, 0, centerRotation, 0, rotated, 0);

                        updatePose(transform, result.getHitPose());
                        orientation = Orientation.VERTICAL;
                        break;
                    }
                }
            } else if (trackable instanceof Point) {
                // Translate to the hit point
                float[] poseTranslate = new float[16];
                // A feature point has no usable orientation, so only the hit position is kept. The
                // hit pose is still passed on, unlike the virtual-plane case.
                float[] position = result.getHitPose().transformPoint(ORIGIN);

                Matrix.setIdentityM(poseTranslate, 0);
                Matrix.translateM(poseTranslate, 0, position[0], position[1], position[2]);

                updatePose(poseTranslate, result.getHitPose());
                orientation = Orientation.ANY;
            } else {

                // Any other Trackable is ignored
                Timber.e("Unsupported Trackable");
            }
        }
    }


    @Override
    protected void updatePose(float[] poseTransformMatrix, Pose hitPose) {
        if (poseTransformMatrix == null) return;

        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try {
            if (locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                // the normal matrix is the transposed inverse of the pose transform
                float[] newModelMatrix = new float[16];
                // The normal matrix comes from the raw pose transform, before doUpdatePose and
                // before the correction is applied.
                Matrix.invertM(newModelMatrix, 0, poseTransformMatrix, 0);
                Matrix.transposeM(normalMatrix, 0, newModelMatrix, 0);
                doUpdatePose(poseTransformMatrix, hitPose);
                // This runs after doUpdatePose so that it uses the poseMatrix just written, and
                // modelMatrix becomes correction × pose.
                Matrix.multiplyMM(modelMatrix, 0, correctionMatrix, 0, poseMatrix, 0);

                doSendUpdateToGSS();
            }
        } catch (InterruptedException ex) {
            Timber.v(ex);
        } finally {
            if (locked) writeLock.unlock();
        }
    }

    /**
     * Returns 64 bytes (16 floats in stored column order, written in the given byte order), or null
     * if the read lock isn't taken within 100 ms.
     */
    public ByteBuffer getModelMatrix(ByteOrder order) {
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        ByteBuffer retVal = null;
        try {
            if (locked = readLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                retVal = ByteBuffer.allocate(64);
                retVal.order(order);
                for (int i = 0; i < modelMatrix.length; i++)
                    retVal.putFloat(modelMatrix[i]);
                // Rewinding lets the caller read all 64 bytes; without it the buffer would sit at
                // its limit with nothing left to read.
                retVal.position(0);
            }
        } catch (InterruptedException ex) {
            Timber.v(ex);
        } finally {
            if (locked) readLock.unlock();
        }
        return retVal;
    }

    /**
     * newMatrix must hold at least 16 values, or arraycopy throws. The same values go into both
     * poseMatrix and modelMatrix.
     */
    public void setModelMatrix(float[] newMatrix) {
        if (newMatrix == null) return;

        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try {
            if (locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                System.arraycopy(newMatrix, 0, poseMatrix, 0, poseMatrix.length);
                System.arraycopy(newMatrix, 0, modelMatrix, 0, modelMatrix.length);

                // reset correctionMatrix to identity matrix since we do not want to double correct
                Matrix.setIdentityM(correctionMatrix, 0);

                hasPoseMatrix = true;
                doSendUpdateToGSS();
            }
        } catch (InterruptedException ex) {
            Timber.v(ex);
        } finally {
            if (locked) writeLock.unlock();
        }
    }

    @Override
    public boolean onAnchorsUpdated(ARCamera camera, Collection<Anchor> updatedAnchors) {
        boolean updated = false;
        Lock writeLock = updateLock.writeLock();
        boolean locked = false;

        try {
            if (locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                if (updateFromAnchors(updatedAnchors)) {
                    updated = true;
                    Matrix.multiplyMM(modelMatrix, 0, correctionMatrix, 0, poseMatrix, 0);
                    sendUpdateToGSS();
                }
            }
        } catch (InterruptedException ex) {
            Timber.v(ex);
        } finally {
            if (locked) writeLock.unlock();
        }
        return updated;
    }

    @Override
    public void render(Shader shader, Rect pos) {
        // setupGL marks the drawable initialized. If the read lock times out, the two matrix
        // uniforms keep whatever values the shader last held for this draw.
        setupGL();

        // Set the object color
        GLES30.glUniform3fv(shader.getUniformLocation("u_ObjectColor"), 1, mColor);

        int attrUniformLoc = shader.getUniformLocation("u_NormalMatrix");
        final int attrModelLoc = shader.getUniformLocation("u_ModelMatrix");

        Lock readLock = updateLock.readLock();
        boolean locked = false;
        try {
            if (locked = readLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                GLES30.glUniformMatrix4fv(attrUniformLoc, 1, false, FloatBuffer.wrap(normalMatrix));
                GLES30.glUniformMatrix4fv(attrModelLoc,1, false, FloatBuffer.wrap(modelMatrix));
            }
        } catch (InterruptedException ex) {
            Timber.v(ex);
        } finally {
            if (locked) readLock.unlock();
        }
    }

    /**
     * Always returns true, even when arPushPin or its pose is null and nothing changes.
     * setModelMatrix resets the correction to identity, and the received correction is then
     * applied over it.
     */
    public boolean updateFromGss(ARPushPin arPushPin) {
        if (arPushPin != null && arPushPin.getPose() != null) {
            setModelMatrix(arPushPin.getPose());
            setCorrectionMatrix(arPushPin.getCorrectionMatrix());
        }
        return true;
    }

    public void sendUpdateToGSS() {
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        try {
            if (locked = readLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                doSendUpdateToGSS();
            }
        } catch (InterruptedException exc) {
            Timber.v(exc);
        } finally {
            if (locked) readLock.unlock();
        }
    }

    /**
     * Callers hold updateLock, either read or write, so modelMatrix cannot change while it is
     * copied. The 16 floats go as one list of doubles wrapped in a singleton list, with a REPLACE
     * operation on the pin's pose path.
     */
    protected void doSendUpdateToGSS() {
        if (hasPoseMatrix && lockSession != null) {
            List<Double> doubleModelMatrix = new ArrayList<>(16);
            for (float val : modelMatrix)
                doubleModelMatrix.add((double) val);

            if (lockSession != null) {
                lockSession.addChange("telestration/" + getDrawableType() + "/" + getUid() + "/pose",
                        StateOperation.UPDATE, Collections.singletonList(doubleModelMatrix),
                        TelestrationQueue.OperationType.REPLACE);
            }
        }
    }


    /**
     * Returns null if the read lock is not taken within 100 ms or the thread is interrupted.
     */
    public Double[] getPoseForGss() {
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        Double[] retVal;
        try {
            if (locked = readLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                retVal = new Double[16];
                for (int i = 0; i < 16; i++)
                    retVal[i] = (double) modelMatrix[i];

            } else {
                retVal = null;
            }
        } catch (InterruptedException ex) {
            Timber.v(ex);
            retVal = null;
        } finally {
            if (locked) readLock.unlock();
        }
        return retVal;
    }

    /**
     * The lock covers only inverting modelMatrix; the rest works on local arrays. ORIGIN is mapped
     * through matrixWtoC and then into the pin's model space. The result is tested against the
     * cylinder: it must lie within the height range and within the radius of the Y axis. Example:
     * a model-space point (0.01, 0.02, 0.01) gives distY 0.02 and distR ≈ 0.014, which is a hit.
     * Returns false when there is no pose, on a lock timeout, or on interrupt.
     */
    public boolean detectCollision(float[] matrixWtoC) {
        if (hasPoseMatrix) {
            float[] modelRotMatrixC = new float[16];
            Lock readLock = updateLock.readLock();
            boolean locked = false;
            try {
                if (!(locked = readLock.tryLock(100, TimeUnit.MILLISECONDS))) return false;
                Matrix.invertM(modelRotMatrixC, 0, modelMatrix, 0);
            } catch (InterruptedException ex) {
                Timber.v(ex);
                return false;
            } finally {
                if (locked) readLock.unlock();
            }
            float[] modelToC = new float[16];
            Matrix.multiplyMM(modelToC, 0, modelRotMatrixC, 0, matrixWtoC, 0);

            float[] modelOriginC = new float[4];
            Matrix.multiplyMV(modelOriginC, 0, modelToC, 0, ORIGIN, 0);

            float distY = modelOriginC[1];
            float distR = (float) Math.sqrt(modelOriginC[0] * modelOriginC[0] + modelOriginC[2] * modelOriginC[2]);
            return (distY > BOUND_HEIGHT1 && distY < BOUND_HEIGHT2 && distR < BOUND_RADIUS);
        }
        return false;
    }

}
