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
import com.google.ar.core.Trackable;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

/**
 * Draws the curve in world space as a tube with a triangular cross-section. Each sampled point
 * gets a ring of 3 vertices, and each ring is joined to the previous one by quads.
 */
public class ARTelestrationDrawableCurve extends ARTelestration implements SmoothableCurve {

    private static final int RL_VERTICES_PER_POINT = 3;
    /**
     * 3 vertices of 4 floats (x, y, z, w) at 4 bytes each gives 48 bytes per ring.
     */
    private static final int RL_VERTEX_BYTES_PER_POINT = RL_VERTICES_PER_POINT * 4
            * 4; //Vertices * bytes_per_float * floats_per_vertex

    /**
     * Joining two 3-vertex rings pairs every edge of one with every edge of the other: 3 × 3 = 9
     * quads, 54 shorts, 108 bytes per ring.
     */
    private static final int RL_INDEX_BYTES_PER_POINT = 9 * 6 * 2; //Quads * indices_per_quad * bytes_per_short
    private static final float DEFAULT_LINE_WIDTH = 0.004f;
    /**
     * The tube's ring radius is half the line width, so the default gives 0.002.
     */
    private float rlRadius = DEFAULT_LINE_WIDTH / 2;

    private LinkedList<ControlPoint> controlPoints = new LinkedList<>();
    private int pointsIndex;

    private volatile FloatBuffer mScreenPointsBuffer = null;

    private boolean mNeedsUpdate = false;

    /**
    * Creates an ARCurve from the given saved color and points
    *
    * @param id
    * @param randomUid
    * @param worldPoints
    * @param strokeWidth
    * @param colorHex
    */
    public ARTelestrationDrawableCurve(String id, String randomUid,
                                       List<WorldPoint> worldPoints, float strokeWidth,
                                       String colorHex, TelestrationLockSession lockSession, boolean isRemote) {
        super(id, randomUid, strokeWidth, colorHex, isRemote);

        if (worldPoints != null) {
            addWorldPoints(worldPoints);
        }
        // The lock session is assigned after the initial points are added, and addWorldPoints
        // never sends to GSS. Constructor points are therefore local only.
        this.lockSession = lockSession;

        mDrawableType = "ar_curves";

    }

    public ARTelestrationDrawableCurve(String id, String randomUid, float strokeWidth, String colorHex) {
        this(id, randomUid, null, strokeWidth, colorHex);
    }

    public ARTelestrationDrawableCurve(String id, String randomUid,
                                       List<WorldPoint> worldPoints, float strokeWidth,
                                       String colorHex) {
        this(id, randomUid, worldPoints, strokeWidth, colorHex, null, false);
    }

    /**
     * Add the given set of control points to the telestration
     * @param pointList the list of control points to add
     */
    public void addPoints(List<PointF> pointList) {
        synchronized (this) {
            for (PointF point : pointList) {
                this.controlPoints.add(new ControlPoint(point));
            }
        }
    }

    /**
     * Add the given control point to the telestration
     * @param newPoint the new point to add
     */
    public void addControlPoint(ControlPoint newPoint){
        if (newPoint == null){
            return;
        }
        synchronized (this){
            this.controlPoints.add(newPoint);
            setNeedsUpdate(true);
        }
    }

    /**
     * add and update world point for a user
     * @param worldPoint world point
     */
    public void addWorldPoint(WorldPoint worldPoint) {
         synchronized (this){
            this.worldPoints.add(worldPoint);
            // Points are pushed to GSS only while a lock session is present.
            if (lockSession != null) {
                updatePointsOnGss(worldPoint);
            }
            setNeedsUpdate(true);
        }
    }

    /**
     * send the entire world points to GSS
     */
    private void updateAllWorldPointsOnGSS() {
        // The payload is one list of flattened triplets. For example, two points give [[x1, y1,
        // z1, x2, y2, z2]], which UPDATE uses to replace the whole stored list.
        final String gssPath = "telestration/" + getDrawableType() + "/" + getUid() + "/world_points";
        ArrayList<Double> wpValues = new ArrayList<>();
        for (WorldPoint wp: worldPoints) {
            wpValues.add((double) wp.x);
            wpValues.add((double) wp.y);
            wpValues.add((double) wp.z);
        }
        ArrayList<Object> values = new ArrayList<>();
        values.add(wpValues);

        final GssStateCommand command = new GssStateCommand(gssPath, StateOperation.UPDATE, values);
        // Send the entire curve to GSS
        List<GssStateCommand> commands = Collections.singletonList(command);
        HLGssVideoManager.getInstance()
                         .getTelestrationCommunicator()
                         .sendTelestrationMessages(commands);
    }

    /**
     * add world points from an external source
     * @param worldPoints points to add
     */
    private void addWorldPoints(List<WorldPoint> worldPoints) {
        synchronized (this) {
            this.worldPoints.addAll(worldPoints);
            setNeedsUpdate(true);
        }
    }

    /**
     * render if world points were already added
     * @param shader shader
     * @param videoRect video rect
     */
    @Override
    public void render(Shader shader, Rect videoRect) {
        setupGL();
        Lock readlock = updateLock.readLock();
        boolean locked = false;
        try {
            // If the read lock is not obtained within 100 ms, nothing is drawn this frame.
            if (locked = readlock.tryLock(100, TimeUnit.MILLISECONDS)) {
                GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_ModelMatrix"), 1, false,
                        FloatBuffer.wrap(correctionMatrix));
                renderTriangles(shader, videoRect);
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) readlock.unlock();
        }
    }

    /**
     * Update GSS with the given point information
     * @param wp
     */
    @Override
    void updatePointsOnGss(WorldPoint wp) {
        super.updatePointsOnGss(wp);
        if (lockSession != null) {
            ArrayList<Double> wpValues = new ArrayList<>();
            wpValues.add((double) wp.x);
            wpValues.add((double) wp.y);
            wpValues.add((double) wp.z);

            final ArrayList<Object> value = new ArrayList<>();
            value.add(wpValues);
            final String gssPath = "telestration/" + getDrawableType() + "/" + getUid() + "/world_points";
            // APPEND sends only this point's triplet, wrapped in a list, through the lock session.
            lockSession.addChange(gssPath, StateOperation.APPEND, value, TelestrationQueue.OperationType.ADD);
        }
    }

    @Override
    public void putNewPointsInTargetSpace(Rect videoRect, ControlPoint controlPoint) {
        pointListToWorldCoordinates(videoRect, controlPoint);
    }

    @Override
    protected boolean hasPendingTouchPoints() {
        for (ControlPoint controlPoint : controlPoints) {
            if (controlPoint.getState() == ControlPoint.State.ADDED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPointsIndex() {
        return pointsIndex;
    }

    @Override
    public void setPointsIndex(int pointsIndex) {
        this.pointsIndex = pointsIndex;
    }

    @Override
    public FloatBuffer getTranslatedPointsBuffer() {
        return mScreenPointsBuffer;
    }

    @Override
    public void setTranslatedPointsBuffer(FloatBuffer buffer) {
        mScreenPointsBuffer = buffer;
    }

    @Override
    public LinkedList<ControlPoint> getControlPoints() {
        return controlPoints;
    }

    @Override
    public List<WorldPoint> getWorldPoints() {
        return worldPoints;
    }

    @Override
    public boolean isNeedsUpdate() {
        return mNeedsUpdate;
    }

    @Override
    public void setNeedsUpdate(boolean needsUpdate) {
        mNeedsUpdate = needsUpdate;
    }

    @Override
    public void generateTriangles() {
        buildInterpolatedRoundLine();
    }

    /**
     * Handle the new point that was added
     * @param videoRect Screen coordinates of the new point
     * @param controlPoint control point of the new point
     */
    private void pointListToWorldCoordinates(Rect videoRect, ControlPoint controlPoint){

        //If this is a telestration then convert it as a telestration.
        if (isRemoteTelestration){

            // Remote strokes are sent as normalized image points and are not placed in the world
            // here. The point is marked DRAWN as soon as it has been sent.
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(
                    controlPoint,
                    new RectF(videoRect),
                    TelestrationUtil.getReceiverVideoSize(HLGssVideoManager.getInstance()));

            //send anchor point to telestrator
            controlPoint.setState(ControlPoint.State.TRANSLATING);
            HLGssVideoManager.getInstance().getTelestrationCommunicator()
                    .sendImagePoints(getUid(), controlPoint.getImagePoint());
            controlPoint.setState(ControlPoint.State.DRAWN);
            finishRelayingWhenPointsSent();
        }
        else{

            ARCamera arCamera = getCamera();
            // Without a camera, the image size is unknown, so the point fails.
            if (arCamera == null) {
                controlPoint.setState(ControlPoint.State.FAILED);
                return;
            }

            final float videoWidth = arCamera.getVideoWidth();
            final float videoHeight = arCamera.getVideoHeight();

            TelestrationUtil.convertScreenPointToImagePoint(
                    controlPoint,
                    new RectF(videoRect),
                    new SizeF(videoWidth, videoHeight));

            processImagePoint(controlPoint);
        }
    }

    /**
     * Convert a normalized image point to a WorldPoint
     * @param point
     * @return
     */
    public WorldPoint convertNormalizedImagePoint(PointF point) {
        point = convertNormalizedPointToImagePoint(point);

        if (point == null) {
            return null;
        }

        WorldPoint wp = null;
        Future<WorldPoint> pointCreationTask = buildWorldPoint(point);
        try {
            // Waits at most 1 s. A timeout or failure returns null.
            wp = pointCreationTask.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Timber.w(e);
        }

        return wp;
    }

    /**
     * Convert image point to pose
     * @param point
     * @return
     */
    private float[] convertImagePoint(PointF point) {
        if (!hasPoseMatrix) {
            return null;
        }
        float[] poseMatrix = this.poseMatrix;
        float[] outpose = new float[4];
        if (raycastOnPlane(outpose, poseMatrix, point)) {
            return outpose;
        }
        return null;
    }

    /**
     * Processes an image point
     * @param controlPoint the point to be processed
     */
    @Override
    public void processImagePoint(final ControlPoint controlPoint) {

        Timber.v("processImagePoint: %s - %s - %s", controlPoint,
                controlPoint != null ? controlPoint.getImagePoint() : null,
                controlPoint != null ? controlPoint.getTouchPoint() : null);

        if (controlPoint == null || controlPoint.getState() == ControlPoint.State.FAILED) {
            return;
        }

        if (!isValidImagePoint(controlPoint)) {
            controlPoint.setState(ControlPoint.State.FAILED);
            return;
        }

        controlPoint.setState(ControlPoint.State.TRANSLATING);

        WorldPoint translatedPoint = null;
        // A null future (no camera), a timeout or a task exception all land in the catch, so
        // translatedPoint stays null and the point is marked FAILED below.
        final Future<WorldPoint> task = buildWorldPoint(controlPoint.getImagePoint());
        try {
            translatedPoint = task.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Timber.w(e);
        }

        if (translatedPoint != null) {
            controlPoint.setTranslatedPoint(translatedPoint);
            controlPoint.setState(ControlPoint.State.TRANSLATED);
        } else {
            controlPoint.setState(ControlPoint.State.FAILED);
        }

    }

    /**
     * build world point from image point
     * @param point image point
     * @return a future for the world point
     */
    protected Future<WorldPoint> buildWorldPoint(final PointF point) {
        ARCamera arCamera = getCamera();
        if (arCamera == null) {
            return null;
        }
        // Only the first successful point picks the drawing plane: a hit plane's center pose, a
        // plane built from a hit feature point, or a virtual plane when nothing is hit. After
        // hasPoseMatrix is set, every point is raycast onto that same plane.
        FutureTask<WorldPoint> task = new FutureTask<>(() -> {
            if (!hasPoseMatrix) {
                float[] pose = new float[16];

                HitResult hit = hitTest(point);
                if (hit != null && hit.getTrackable() != null) {
                    Trackable trackable = hit.getTrackable();
                    if (trackable instanceof Plane) {
                        //Let's use the "center" of this plane instead.
                        Plane plane = (Plane) trackable;
                        plane.getCenterPose().toMatrix(pose, 0);
                        updatePose(pose, hit.getHitPose());
                    } else if (trackable instanceof Point) {
                        //Okay, we'd like to work for raw points too...
                        if (buildFeaturePointPlane(pose, ((Point) trackable).getPose(), false)) {
                            updatePose(pose, hit.getHitPose());
                        } else {
                            return null;
                        }
                    } else {
                        // Hits on other trackable types yield a null result.
                        return null;
                    }
                } else {
                    Timber.d("Draw the 3D curve on a virtual plane");
                    if (buildVirtualPlane(pose)) {
                        updatePose(pose, null);
                    } else {
                        return null;
                    }
                }
            }

            WorldPoint worldPoint = null;
            if (hasPoseMatrix) {
                float[] planeIntersectResult = convertImagePoint(point);
                if (planeIntersectResult != null) {
                    worldPoint = writeToWorldPoints(planeIntersectResult, worldPoints);
                    setNeedsUpdate(true);
                }
            }

            return worldPoint;
        });
        // The task runs on the camera's executor. Callers block on the returned future with their
        // own timeouts.
        arCamera.executeAsyncTask(() -> task.run());
        return task;
    }

    /**
     * add world point for a remote change
     * @param worldPoint world point that was just added
     */
    public void addWorldPointFromReceiver(WorldPoint worldPoint) {
        writeToWorldPoints(worldPoint, worldPoints);
        setNeedsUpdate(true);
    }

    private void buildInterpolatedRoundLine() {
        // The buffers are sized for 10 samples per world point, so 5 world points give 50
        // segments, 2400 vertex bytes and 5400 index bytes. mScreenPointsBuffer must hold at least
        // segments × 3 floats, or the reads below underflow.
        final int segments = worldPoints.size() * 10;

        //A circle of vertices is created for each point, and triangles join it to the previous circle
        final FloatBuffer vertices = ByteBuffer.allocateDirect(segments * RL_VERTEX_BYTES_PER_POINT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        final ShortBuffer indices = ByteBuffer.allocateDirect(segments * RL_INDEX_BYTES_PER_POINT).order(ByteOrder.nativeOrder()).asShortBuffer();

        float[] start4 = new float[4];
        start4[3] = 1;
        float[] end4 = new float[4];
        end4[3] = 1;
        float[] tmp4 = null;
        Lock lock = updateLock.writeLock();
        boolean locked = false;
        try {
            // If the write lock is not taken within 500 ms, no new geometry is built and the
            // previous vertices stay in use.
            if (locked = lock.tryLock(500, TimeUnit.MILLISECONDS)) {
                //Create the individual vertices
                for (int i = 0; i < segments; i++) {
                    if (i < segments - 1) {
                        // Each step reads 6 consecutive floats: sample i into start4 and sample
                        // i+1 into end4. The w component stays 1 from the setup above.
                        mScreenPointsBuffer.position(i * 3);
                        mScreenPointsBuffer.get(start4, 0, 3);
                        mScreenPointsBuffer.get(end4, 0, 3);
                    } else {
                        //Swap start and end for the last segment
                        tmp4 = new float[4];
                        System.arraycopy(start4, 0, tmp4, 0, 4);
                        System.arraycopy(end4, 0, start4, 0, 4);
                        System.arraycopy(tmp4, 0, end4, 0, 4);
                    }
                    buildRoundLineVertices(start4, end4, vertices, indices);
                }

                //Restrict the safe limits on each buffer, and reset the position to the beginning, ready for usage
                vertices.limit(vertices.position());
                indices.limit(indices.position());
                vertices.position(0);
                indices.position(0);
                //Update the instance variables to the newer data.

                this.vertices = vertices;
                this.vertexIndices = indices;
                hasVertices = true;
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) lock.unlock();
        }
    }

    private void buildRoundLineVertices(float[] start4, float[] end4, FloatBuffer vertices, ShortBuffer indices) {
        //Index of the first vertex of this circle (4 floats per vertex)
        final int currentIndex = vertices.position() / 4;

        final float xDiff = end4[0] - start4[0];
        final float yDiff = end4[1] - start4[1];
        final float zDiff = end4[2] - start4[2];

        //Planar rotation means rotation around the Y axis.
        float planeDist = (float) Math.sqrt(xDiff * xDiff + zDiff * zDiff);
        // The sign is negated because a positive rotation about Y turns +X toward -Z.
        float planeRotationRad = (float) -Math.atan2(zDiff, xDiff);
        float topRotationRad = (float) Math.atan2(yDiff, planeDist);

        //Circle vertices around the start point
        buildCircleVertices(start4, rlRadius, planeRotationRad, topRotationRad, vertices);

        // Fewer than 3 vertices means this is the first ring, so there is nothing to join it to
        // yet.
        if (currentIndex < 3) {
            //Don't do anything if we don't have a preceding circle
            return;
        }
        int previousIndex = currentIndex - 3;
        //Indices of the previous circle kept nicely contained in an array
        short[] firstIndices = new short[3];
        for (int i = 0; i < 3; i++) {
            firstIndices[i] = (short) (previousIndex + i);
        }

        //Indices of the circle we just created kept in an array for easier reference later
        short[] secondIndices = new short[3];
        for (int i = 0; i < 3; i++) {
            secondIndices[i] = (short) (currentIndex + i);
        }

        // Each (i, j) pair emits two triangles that form the quad between edge i of the previous
        // ring and edge j of this ring. The loop adds 54 indices per ring.
        for (int i = 0; i < 3; i++) {
            int i_n = (i + 1) % 3;
            for (int j = 0; j < 3; j++) {
                int j_n = (j + 1) % 3;
                indices.put(firstIndices[i]).put(firstIndices[i_n]).put(secondIndices[j])   // ** .
                       .put(secondIndices[j]).put(secondIndices[j_n]).put(firstIndices[i_n]);  // . **
            }
        }
    }

    /**
     * Each vertex is the radius offset along Z, spun about X by 0°, 120° or 240°, pitched about Z,
     * yawed about Y and moved to origin. The matrices apply right to left.
     */
    private void buildCircleVertices(float[] origin, float radius, float planeRotationRad, float topRotationRad, FloatBuffer vertices) {
        //All operations move the radius out, rotate it around the X axis, then the Z and Y axes, then translate it to the origin

        //Translation along the z axis by the radius
        float[] radiusMatrix = new float[16];
        Matrix.setIdentityM(radiusMatrix, 0);
        Matrix.translateM(radiusMatrix, 0, 0, 0, radius);

        //Planar rotation (Y-Axis) matrix
        float[] planarRotationMatrix = new float[16];
        Matrix.setIdentityM(planarRotationMatrix, 0);
        Matrix.setRotateM(planarRotationMatrix, 0, (float) Math.toDegrees(planeRotationRad), 0, 1, 0);

        //Top rotation (Z-axis) matrix
        float[] topRotationMatrix = new float[16];
        Matrix.setIdentityM(topRotationMatrix, 0);
        Matrix.setRotateM(topRotationMatrix, 0, (float) Math.toDegrees(topRotationRad), 0, 0, 1);

        //Translation to the given origin
        float[] translateToOriginMatrix = new float[16];
        Matrix.setIdentityM(translateToOriginMatrix, 0);
        Matrix.translateM(translateToOriginMatrix, 0, origin[0], origin[1], origin[2]);

        //Generate the vertex by applying all of the above matrices
        float[] point = new float[4];
        float[] pointMod = new float[16];
        float[] rotationMatrix = new float[16];

        for (int i = 0; i < 3; i++) {
            Matrix.setIdentityM(rotationMatrix, 0);
            Matrix.setRotateM(rotationMatrix, 0, 120 * i, 1, 0, 0);
            Matrix.multiplyMM(pointMod, 0, rotationMatrix, 0, radiusMatrix, 0);
            // Android's multiplyMM is undefined when the result overlaps an input, so the
            // accumulated matrix is cloned before each step.
            Matrix.multiplyMM(pointMod, 0, topRotationMatrix, 0, pointMod.clone(), 0);
            Matrix.multiplyMM(pointMod, 0, planarRotationMatrix, 0, pointMod.clone(), 0);
            Matrix.multiplyMM(pointMod, 0, translateToOriginMatrix, 0, pointMod.clone(), 0);
            Matrix.multiplyMV(point, 0, pointMod, 0, ORIGIN, 0);
            vertices.put(point);
        }
    }

    public boolean update(ARCurve arCurve) {
        boolean retVal = false;
        Lock lock = updateLock.writeLock();
        boolean locked = false;
        try {
            if (locked = lock.tryLock(500, TimeUnit.MILLISECONDS)) {
                boolean didPointsChange = false;
                // A full replacement clears the flag so it is handled once. It also drops the
                // control points and resets the smoothing index before taking the new points.
                if (arCurve.isAllNewPoints()) {
                    arCurve.setIsAllNewPoints(false);
                    worldPoints.clear();
                    controlPoints.clear();
                    setPointsIndex(0);
                    addWorldPoints(arCurve.getPoints());
                    didPointsChange = true;
                } else if (arCurve.getPoints().size() != worldPoints.size()){
                    // The points are copied before worldPoints is cleared, so they survive even if
                    // getPoints() returns that same list.
                    List<WorldPoint> newPoints = new ArrayList<>(arCurve.getPoints());
                    worldPoints.clear();
                    controlPoints.clear();
                    addWorldPoints(newPoints);
                    didPointsChange = true;
                }

                // The method returns true when the color or the points changed. A new correction
                // matrix alone returns false.
                if (!TextUtils.equals(arCurve.getColor(), mHexColor)) {
                    setColorHex(arCurve.getColor());
                    setNeedsUpdate(true);
                    retVal = true;
                } else {
                    retVal = didPointsChange;
                }

                //Update the correction matrix
                float[] newCorrectedMatrix = arCurve.getCorrectionMatrix();
                // A matrix shorter than the current one is ignored. Extra trailing values are
                // dropped.
                if (newCorrectedMatrix != null && newCorrectedMatrix.length >= correctionMatrix.length) {
                    System.arraycopy(newCorrectedMatrix, 0, correctionMatrix, 0, correctionMatrix.length);
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
            retVal = false;
        } finally {
            if (locked) lock.unlock();
        }
        return retVal;
    }
}
