/*
 * Builds each frame from one I420 picture, its camera pose and a snapshot of the session's planes.
 * Hit tests cast a ray through an image pixel and intersect it with those plane rectangles.
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in of ARCore's Frame (see ArCoreApk): what one session update saw, the camera's picture
 * (I420) and pose, with hit tests against the planes the session tracks.
 */
public class Frame {
    private final long timestamp;
    private final int width;
    private final int height;
    private final byte[] i420;
    private final Camera camera;
    private final List<Plane> planes;
    private final Collection<Anchor> updatedAnchors;

    Frame(long timestamp, int width, int height, byte[] i420, Pose cameraPose, List<Plane> planes, Collection<Anchor> updatedAnchors) {
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.i420 = i420;
        this.camera = new Camera(cameraPose, height == 0 ? 1f : (float) width / height);
        this.planes = planes;
        this.updatedAnchors = updatedAnchors;
    }

    /** Nanoseconds of the camera picture; 0 when the frame has none. */
    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    public Collection<Anchor> getUpdatedAnchors() {
        return updatedAnchors;
    }

    /** The camera picture as a YUV_420_888 image of three planes. */
    public Image acquireCameraImage() {
        // Throws IllegalStateException when the frame has no picture, where ARCore throws
        // NotYetAvailableException.
        if (i420 == null) {
            throw new IllegalStateException("No camera image in this frame");
        }
        return new CameraImage();
    }

    /**
     * The planes met by the ray from the camera through the image pixel (x, y), inside their
     * rectangles, nearest first.
     */
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return hits;
        }
        float[] projection = new float[16], view = new float[16], viewProjection = new float[16], inverse = new float[16];
        camera.getProjectionMatrix(projection, 0, 0.001f, 1000f);
        camera.getViewMatrix(view, 0);
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
        Matrix.invertM(inverse, 0, viewProjection, 0);
        // The stub takes x and y as pixels of the camera image, not of the display as ARCore does,
        // and its hits are only planes, never feature points.
        float clipX = 2f * x / width - 1f, clipY = 1f - 2f * y / height;
        float[] near = unproject(inverse, clipX, clipY, -1f), far = unproject(inverse, clipX, clipY, 1f);
        float[] direction = {far[0] - near[0], far[1] - near[1], far[2] - near[2]};
        float length = (float) Math.sqrt(dot(direction, direction));
        for (Plane plane : planes) {
            float[] m = new float[16];
            plane.getCenterPose().toMatrix(m, 0);
            float[] normal = {m[4], m[5], m[6]};
            float denominator = dot(normal, direction);
            if (Math.abs(denominator) < 1e-9f) {
                continue;
            }
            float t = dot(normal, new float[]{m[12] - near[0], m[13] - near[1], m[14] - near[2]}) / denominator;
            if (t < 0) {
                continue;
            }
            float[] rotation = plane.getCenterPose().extractRotation().rotationQuaternion();
            Pose hitPose = new Pose(new float[]{near[0] + t * direction[0], near[1] + t * direction[1], near[2] + t * direction[2]}, rotation);
            if (plane.isPoseInPolygon(hitPose)) {
                hits.add(new HitResult(plane, hitPose, t * length));
            }
        }
        hits.sort((a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return hits;
    }

    private static float[] unproject(float[] inverse, float x, float y, float z) {
        float[] r = new float[4];
        Matrix.multiplyMV(r, 0, inverse, 0, new float[]{x, y, z, 1f}, 0);
        return new float[]{r[0] / r[3], r[1] / r[3], r[2] / r[3]};
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private class CameraImage extends Image {
        private final Plane[] imagePlanes = {
                new ImagePlane(0, width * height, width),
                new ImagePlane(width * height, width * height / 4, width / 2),
                new ImagePlane(width * height * 5 / 4, width * height / 4, width / 2)};

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return imagePlanes; }
        /**
         * Closing does nothing in this stub, so the planes stay readable afterwards, unlike a
         * closed android.media.Image.
         */
        @Override public void close() { }
    }

    private class ImagePlane extends Image.Plane {
        private final int offset, length, rowStride;

        ImagePlane(int offset, int length, int rowStride) {
            this.offset = offset;
            this.length = length;
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(i420, offset, length).slice(); }
    }
}
