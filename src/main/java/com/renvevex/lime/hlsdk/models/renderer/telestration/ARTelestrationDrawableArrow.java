package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.SizeF;

import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

/**
 * Straight arrow lying on a surface of the AR world. The first point picks the surface (a hit
 * plane, a plane through a hit feature point, or a virtual plane facing the camera) and is the
 * arrow's start; every later point is cast onto that surface and moves the end.
 * <p>
 * Like the 2D arrow it is a body rectangle from start to end and a triangular head past the end:
 * seven xyzw vertices, triangles 0-1-2, 0-2-3 and 4-5-6. The vertices go to GSS as
 * "surface_vertices" (xyz triples) with their "surface_vertex_indices".
 */
public class ARTelestrationDrawableArrow extends ARTelestration {

    /**
     * Sizes in metres.
     */
    private static final float ARROW_BODY_WIDTH = 0.01f;
    private static final float ARROW_HEAD_WIDTH = 0.03f;
    private static final float ARROW_HEAD_LENGTH = 0.03f;

    private static final int ARROW_VERTEX_COUNT = 7;
    private static final short[] ARROW_INDICES = {0, 1, 2,
                                                  0, 2, 3,
                                                  4, 5, 6};

    /**
     * Start and end in the telestration's frame (xyzw), set on the camera thread.
     */
    private float[] startPoint;
    private float[] endPoint;
    /**
     * The xyzw values behind the vertex buffer.
     */
    private float[] vertexValues;

    public ARTelestrationDrawableArrow(String ownerID, String uid, float zIndex, String colorHex, TelestrationLockSession sessionOwner, boolean isRemote) {
        super(ownerID, uid, zIndex, colorHex, isRemote);
        mDrawableType = "ar_arrows";
        lockSession = sessionOwner;
    }

    public ARTelestrationDrawableArrow(String ownerID, String uid, float zIndex, String colorHex, TelestrationLockSession sessionOwner) {
        this(ownerID, uid, zIndex, colorHex, sessionOwner, false);
    }

    /**
     * Adds a touch point in view coordinates. A remote arrow sends it, normalized against the
     * receiver's video size; a local one places it in the world.
     */
    public void addPoint(PointF viewPoint, RectF targetRect) {
        ControlPoint controlPoint = new ControlPoint(viewPoint);
        if (isRemoteTelestration) {
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(controlPoint, targetRect,
                    TelestrationUtil.getReceiverVideoSize(HLGssVideoManager.getInstance()));
            HLGssVideoManager.getInstance().getTelestrationCommunicator().sendImagePoints(getUid(), controlPoint.getImagePoint());
            controlPoint.setState(ControlPoint.State.DRAWN);
        } else {
            ARCamera camera = getCamera();
            if (camera == null) {
                controlPoint.setState(ControlPoint.State.FAILED);
                return;
            }
            TelestrationUtil.convertScreenPointToImagePoint(controlPoint, targetRect,
                    new SizeF(camera.getVideoWidth(), camera.getVideoHeight()));
            processImagePoint(controlPoint);
        }
    }

    /**
     * Places the image point on the camera thread; points are placed in the order they come.
     */
    @Override
    public void processImagePoint(ControlPoint controlPoint) {
        if (controlPoint == null) {
            return;
        }
        ARCamera camera = getCamera();
        if (camera == null || !isValidImagePoint(controlPoint)) {
            controlPoint.setState(ControlPoint.State.FAILED);
            return;
        }
        controlPoint.setState(ControlPoint.State.TRANSLATING);
        camera.executeAsyncTask(() -> placePoint(controlPoint));
    }

    private void placePoint(ControlPoint controlPoint) {
        PointF imagePoint = controlPoint.getImagePoint();
        if (!hasPoseMatrix && !chooseSurface(imagePoint)) {
            controlPoint.setState(ControlPoint.State.FAILED);
            return;
        }

        boolean surfaceChanged = false;
        float[] local = null;
        Lock writeLock = updateLock.writeLock();
        try {
            if (writeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                try {
                    float[] surface = new float[16];
                    Matrix.multiplyMM(surface, 0, correctionMatrix, 0, poseMatrix, 0);
                    float[] hit = new float[4];
                    if (raycastOnPlane(hit, surface, imagePoint)) {
                        local = toTelestrationFrame(hit);
                        if (startPoint == null) {
                            startPoint = local;
                        } else {
                            endPoint = local;
                        }
                        surfaceChanged = buildArrow();
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        }

        if (local == null) {
            controlPoint.setState(ControlPoint.State.FAILED);
            return;
        }
        controlPoint.setTranslatedPoint(new WorldPoint(local[0], local[1], local[2]));
        controlPoint.setState(ControlPoint.State.TRANSLATED);
        if (surfaceChanged) {
            sendSurfaceToGss();
        }
    }

    /**
     * Sets the arrow's pose from the first point: the hit plane's centre pose, a camera-facing
     * plane through a hit feature point, or a virtual plane when nothing is hit.
     */
    private boolean chooseSurface(PointF imagePoint) {
        float[] pose = new float[16];
        HitResult hit = hitTest(imagePoint);
        if (hit != null && hit.getTrackable() instanceof Plane) {
            ((Plane) hit.getTrackable()).getCenterPose().toMatrix(pose, 0);
            updatePose(pose, hit.getHitPose());
        } else if (hit != null && hit.getTrackable() instanceof Point) {
            if (!buildFeaturePointPlane(pose, ((Point) hit.getTrackable()).getPose(), false)) {
                return false;
            }
            updatePose(pose, hit.getHitPose());
        } else {
            Timber.d("Draw the 3D arrow on a virtual plane");
            if (!buildVirtualPlane(pose)) {
                return false;
            }
            updatePose(pose, null);
        }
        return hasPoseMatrix;
    }

    /**
     * Rebuilds the seven vertices in the surface plane. Callers hold the write lock. False while
     * the end is missing or on the start.
     */
    private boolean buildArrow() {
        if (startPoint == null || endPoint == null) {
            return false;
        }
        float[] normal = normalize(new float[]{poseMatrix[4], poseMatrix[5], poseMatrix[6]});
        float[] direction = {endPoint[0] - startPoint[0], endPoint[1] - startPoint[1], endPoint[2] - startPoint[2]};
        // Keep the direction in the plane.
        float along = dot(normal, direction);
        for (int i = 0; i < 3; i++) {
            direction[i] -= normal[i] * along;
        }
        float length = (float) Math.sqrt(dot(direction, direction));
        if (length < 1e-5f) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            direction[i] /= length;
        }
        float[] side = normalize(cross(normal, direction));

        float[] end = {startPoint[0] + direction[0] * length,
                       startPoint[1] + direction[1] * length,
                       startPoint[2] + direction[2] * length};
        float[] tip = {end[0] + direction[0] * ARROW_HEAD_LENGTH,
                       end[1] + direction[1] * ARROW_HEAD_LENGTH,
                       end[2] + direction[2] * ARROW_HEAD_LENGTH};

        float[] values = new float[ARROW_VERTEX_COUNT * 4];
        putVertex(values, 0, startPoint, side, -ARROW_BODY_WIDTH / 2f);
        putVertex(values, 1, startPoint, side, ARROW_BODY_WIDTH / 2f);
        putVertex(values, 2, end, side, ARROW_BODY_WIDTH / 2f);
        putVertex(values, 3, end, side, -ARROW_BODY_WIDTH / 2f);
        putVertex(values, 4, end, side, ARROW_HEAD_WIDTH / 2f);
        putVertex(values, 5, end, side, -ARROW_HEAD_WIDTH / 2f);
        putVertex(values, 6, tip, side, 0f);
        setVertices(values);
        return true;
    }

    private static void putVertex(float[] values, int index, float[] origin, float[] side, float offset) {
        values[index * 4] = origin[0] + side[0] * offset;
        values[index * 4 + 1] = origin[1] + side[1] * offset;
        values[index * 4 + 2] = origin[2] + side[2] * offset;
        values[index * 4 + 3] = 1f;
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static float[] normalize(float[] v) {
        float length = (float) Math.sqrt(dot(v, v));
        return length == 0 ? v : new float[]{v[0] / length, v[1] / length, v[2] / length};
    }

    /**
     * Callers hold the write lock. The arrow indices need all seven vertices.
     */
    private void setVertices(float[] xyzw) {
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(xyzw.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(xyzw).position(0);
        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(ARROW_INDICES.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(ARROW_INDICES).position(0);
        vertexValues = xyzw;
        vertices = vertexBuffer;
        vertexIndices = indexBuffer;
        hasVertices = xyzw.length / 4 >= ARROW_VERTEX_COUNT;
    }

    private void sendSurfaceToGss() {
        final TelestrationLockSession session = lockSession;
        final float[] values = vertexValues;
        if (session == null || values == null) {
            return;
        }
        List<Double> xyz = new ArrayList<>(values.length / 4 * 3);
        for (int i = 0; i + 3 < values.length; i += 4) {
            xyz.add((double) values[i]);
            xyz.add((double) values[i + 1]);
            xyz.add((double) values[i + 2]);
        }
        List<Integer> indices = new ArrayList<>(ARROW_INDICES.length);
        for (short index : ARROW_INDICES) {
            indices.add((int) index);
        }
        final String gssPath = "telestration/" + getDrawableType() + "/" + getUid();
        session.addChange(gssPath + "/surface_vertices", StateOperation.UPDATE,
                Collections.singletonList(xyz), TelestrationQueue.OperationType.REPLACE);
        session.addChange(gssPath + "/surface_vertex_indices", StateOperation.UPDATE,
                Collections.singletonList(indices), TelestrationQueue.OperationType.REPLACE);
    }

    @Override
    public void render(Shader shader, Rect videoRect) {
        setupGL();
        Lock readLock = updateLock.readLock();
        try {
            // Without the read lock within 100 ms nothing is drawn this frame.
            if (readLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                try {
                    GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_ModelMatrix"), 1, false,
                            FloatBuffer.wrap(correctionMatrix));
                    renderTriangles(shader, videoRect);
                } finally {
                    readLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        }
    }

    /**
     * Takes the vertices, colour and correction of the arrow as GSS holds it. True when the
     * vertices or the colour changed.
     */
    public boolean updateFromGss(ARArrow arArrow) {
        if (arArrow == null) {
            return false;
        }
        boolean changed = false;
        Lock writeLock = updateLock.writeLock();
        try {
            if (writeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                try {
                    float[] newVertices = arArrow.getVertices();
                    if (newVertices != null && !Arrays.equals(newVertices, vertexValues)) {
                        setVertices(newVertices.clone());
                        changed = true;
                    }
                    if (arArrow.getColor() != null && !TextUtils.equals(arArrow.getColor(), mHexColor)) {
                        setColorHex(arArrow.getColor());
                        changed = true;
                    }
                    float[] newCorrection = arArrow.getCorrectionMatrix();
                    if (newCorrection != null && newCorrection.length >= correctionMatrix.length) {
                        System.arraycopy(newCorrection, 0, correctionMatrix, 0, correctionMatrix.length);
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        }
        return changed;
    }
}
