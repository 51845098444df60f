package com.google.ar.core;

/**
 * Stand-in of ARCore's Pose (see ArCoreApk): a rigid transform, a translation and a rotation
 * quaternion (x, y, z, w), from the local frame to the world.
 */
public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public Pose extractRotation() {
        return new Pose(new float[3], rotation);
    }

    /** Column-major 4x4 matrix, as OpenGL and android.opengl.Matrix take it. */
    public void toMatrix(float[] dest, int offset) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                translation[0], translation[1], translation[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    /** The point (x, y, z) of the local frame in the world. */
    public float[] transformPoint(float[] point) {
        float[] m = new float[16];
        toMatrix(m, 0);
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            out[i] = m[i] * point[0] + m[4 + i] * point[1] + m[8 + i] * point[2] + m[12 + i];
        }
        return out;
    }

    /** The world point (x, y, z) in the local frame. */
    float[] inverseTransformPoint(float[] point) {
        float[] m = new float[16];
        toMatrix(m, 0);
        float[] d = {point[0] - translation[0], point[1] - translation[1], point[2] - translation[2]};
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            out[i] = m[4 * i] * d[0] + m[4 * i + 1] * d[1] + m[4 * i + 2] * d[2];
        }
        return out;
    }

    float[] rotationQuaternion() {
        return rotation.clone();
    }

    float[] translation() {
        return translation.clone();
    }
}
