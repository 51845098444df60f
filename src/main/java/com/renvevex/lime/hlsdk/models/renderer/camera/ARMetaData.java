/*
 * Holds one set of AR camera matrices (pose, projection, view and their product) plus mirror
 * flags, guarded by a read-write lock. `from` builds a new instance from photo metadata and
 * derives the view by inverting the mirrored pose. `update` overwrites the values under the write
 * lock and returns a deep copy taken under that same lock. `read` runs a caller's block under the
 * read lock, and `clone` copies under it. The getters hand out the live arrays without locking, so
 * reading them inside a `read` block gives a consistent set.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ARMetaData implements Cloneable {

    /**
     * Homogeneous origin point, with w = 1.
     */
    public final static float[] ORIGIN = new float[] {0, 0, 0, 1};

    private float[] poseMatrix = new float[16];

    private float[] projectionMatrix = new float[16];

    private float[] viewMatrix = new float[16];

    /**
     * Projection times view; it is recomputed only by `from` and `update`.
     */
    private float[] projectionViewMatrix = new float[16];

    private boolean mirrorX = false;

    private boolean mirrorY = false;

    /**
     * Writers in `update` and readers in `read` wait up to a bounded time; `clone` waits without
     * limit.
     */
    private ReadWriteLock accessLock = new ReentrantReadWriteLock();

    public ARMetaData() {

        Matrix.setIdentityM(poseMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionViewMatrix, 0);
    }

    /**
     * Convenience method for converting PhotoArMetaData.
     *
     * @param data Meta data.
     * @return ARMetaData, or null if data is null.
     */
    public static ARMetaData from(PhotoArMetaData data) {

        if (data == null)
            return null;

        ARMetaData arMetaData = new ARMetaData();

        float[] buf;

        buf = data.getProjectionMatrix();
        // Copied only when at least 16 values are present; extra values are ignored, and a null or
        // short array keeps the identity.
        if (buf != null && buf.length >= arMetaData.projectionMatrix.length)
            System.arraycopy(buf, 0, arMetaData.projectionMatrix, 0, arMetaData.projectionMatrix.length);

        buf = data.getPoseMatrix();
        if (buf != null && buf.length >= arMetaData.poseMatrix.length)
            System.arraycopy(buf, 0, arMetaData.poseMatrix, 0, arMetaData.poseMatrix.length);

        arMetaData.mirrorX = data.isMirrorX();
        arMetaData.mirrorY = data.isMirrorY();

        // Built from the pose as passed, not the copied one, so a null or shorter pose yields an
        // identity view.
        arMetaData.viewMatrix = buildViewMatrix(buf != null && buf.length >= arMetaData.poseMatrix.length ? buf : null, data.isMirrorX(), data.isMirrorY());

        // Android `multiplyMM` yields left times right, so points are transformed by the view
        // first and then the projection.
        Matrix.multiplyMM(arMetaData.projectionViewMatrix, 0, arMetaData.projectionMatrix, 0, arMetaData.viewMatrix, 0);

        return arMetaData;
    }

    /**
     * Returns the inverse of pose times a mirror scale of -1 on each mirrored axis. For example,
     * an identity pose with `mirrorX` gives diag(-1, 1, 1, 1), which is its own inverse.
     */
    public static float[] buildViewMatrix(float[] poseMatrix, boolean mirrorX, boolean mirrorY) {

        float[] result = new float[16];
        if (poseMatrix == null) {
            Matrix.setIdentityM(result, 0);
            return result;
        }

        float scaleX = mirrorX ? -1f : 1f;
        float scaleY = mirrorY ? -1f : 1f;
        float[] mirrorMat = new float[16];
        Matrix.setIdentityM(mirrorMat, 0);
        Matrix.scaleM(mirrorMat, 0, scaleX, scaleY, 1f);

        float [] basisMatrix = new float[16];
        Matrix.multiplyMM(basisMatrix, 0, poseMatrix, 0, mirrorMat, 0);
        Matrix.invertM(result, 0, basisMatrix, 0);

        return result;
    }

    /**
     * Updates ARMetaData and returns a clone.
     *
     * @param poseMatrix Pose matrix.
     * @param projectionMatrix Projection matrix.
     * @param viewMatrix View matrix.
     * @throws InterruptedException if the write lock can't be acquired within one second.
     */
    public ARMetaData update(float[] poseMatrix, float[] projectionMatrix, float[] viewMatrix, boolean mirrorX, boolean mirrorY) throws InterruptedException {

        // Unlike `from`, the view here is taken as given rather than derived from the pose. Every
        // array must hold at least 16 values, or `arraycopy` throws.
        Lock lock = this.accessLock.writeLock();

        // A timeout is reported as `InterruptedException` with message "TIMEOUT".
        if (!lock.tryLock(1000, TimeUnit.MILLISECONDS)) {

            throw new InterruptedException("TIMEOUT");
        }

        try {

            System.arraycopy(poseMatrix, 0, this.poseMatrix, 0, this.poseMatrix.length);
            System.arraycopy(projectionMatrix, 0, this.projectionMatrix, 0, this.projectionMatrix.length);
            System.arraycopy(viewMatrix, 0, this.viewMatrix, 0, this.viewMatrix.length);

            Matrix.multiplyMM(this.projectionViewMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);

            this.mirrorX = mirrorX;
            this.mirrorY = mirrorY;

            // Copying before the lock is released makes the returned snapshot match exactly what
            // was written.
            return doClone();

        } finally {

            lock.unlock();
        }
    }

    public interface ARMetaDataReadBlock {

        void read();
    }

    public void read(ARMetaDataReadBlock readBlock) throws InterruptedException {

        // The default wait is one second.
        read(readBlock, 1000);
    }

    public void read(ARMetaDataReadBlock readBlock, long waitTimeMs) throws InterruptedException {

        final Lock lock = this.accessLock.readLock();

        if (!lock.tryLock(waitTimeMs, TimeUnit.MILLISECONDS)) {

            throw new InterruptedException("TIMEOUT");
        }

        try {

            // The block runs while the read lock is held, so several readers can overlap but no
            // update can change the values partway through.
            readBlock.read();

        } finally {

            lock.unlock();

        }
    }

    @Override
    public Object clone() {

        final Lock lock = this.accessLock.readLock();

        // Blocks indefinitely, unlike `read`'s timed wait.
        lock.lock();

        try {

            return doClone();

        } finally {

            lock.unlock();
        }
    }

    /**
     * The caller must hold the lock. The copy gets its own arrays and its own lock, so later
     * updates do not reach it.
     */
    private ARMetaData doClone() {

        ARMetaData clone = new ARMetaData();

        System.arraycopy(poseMatrix, 0, clone.poseMatrix, 0, poseMatrix.length);
        System.arraycopy(projectionMatrix, 0, clone.projectionMatrix, 0, projectionMatrix.length);
        System.arraycopy(viewMatrix, 0, clone.viewMatrix, 0, viewMatrix.length);
        System.arraycopy(projectionViewMatrix, 0, clone.projectionViewMatrix, 0, projectionViewMatrix.length);

        clone.mirrorX = this.mirrorX;
        clone.mirrorY = this.mirrorY;

        return clone;
    }

    /**
     * Returns the internal array itself, so writes to it change this object outside the lock.
     */
    public float[] getPoseMatrix() {
        return poseMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getProjectionViewMatrix() {
        return projectionViewMatrix;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

} // ARMetaData
