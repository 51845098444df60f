package com.google.ar.core;

import android.content.Context;
import android.util.Size;

import com.google.ar.core.exceptions.CameraNotAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stand-in of ARCore's Session (com.google.ar:core 1.56.0, whose classes load libarcore_sdk_jni,
 * built for Android, and need the ARCore app). Each update while resumed gives a frame with the
 * picture the device's back camera takes and the camera's pose; once the camera tracks, the
 * session finds the flat surfaces in view of the kinds its config asks for, and keeps the anchors
 * made on them. What the device's camera sees (picture, pose, surfaces) is set by the host with
 * {@link #view} and {@link #surface}.
 */
public class Session {

    private static volatile int sceneWidth;
    private static volatile int sceneHeight;
    private static volatile byte[] scenePicture;
    private static volatile Pose sceneCameraPose;
    private static final List<Plane> sceneSurfaces = new ArrayList<>();

    /** What the device's back camera sees from now on: its I420 picture and where it is; null for nothing. */
    public static void view(int width, int height, byte[] i420, Pose cameraPose) {
        sceneWidth = width;
        sceneHeight = height;
        scenePicture = i420;
        sceneCameraPose = cameraPose;
    }

    /** A flat surface of the scene, centred on the pose (normal along its y axis), extents along x and z. */
    public static void surface(Plane.Type type, Pose center, float extentX, float extentZ) {
        synchronized (sceneSurfaces) {
            sceneSurfaces.add(new Plane(type, center, extentX, extentZ));
        }
    }

    /** The scene empties: nothing in view, no surfaces. */
    public static void clearScene() {
        view(0, 0, null, null);
        synchronized (sceneSurfaces) {
            sceneSurfaces.clear();
        }
    }

    private Config config;
    private CameraConfig cameraConfig;
    private boolean resumed;
    private boolean closed;
    private final List<Plane> planes = new ArrayList<>();
    private final List<Anchor> anchors = new ArrayList<>();
    private final Collection<Anchor> changedAnchors = new LinkedHashSet<>();

    public Session(Context context) {
        config = new Config(this);
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        List<CameraConfig> configs = new ArrayList<>();
        if (sceneWidth > 0 && sceneHeight > 0) {
            for (CameraConfig.TargetFps fps : EnumSet.copyOf(filter.targetFps)) {
                configs.add(new CameraConfig("0", CameraConfig.FacingDirection.BACK, new Size(sceneWidth, sceneHeight), fps));
            }
        }
        return configs;
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public CameraConfig getCameraConfig() {
        if (cameraConfig == null) {
            List<CameraConfig> configs = getSupportedCameraConfigs(new CameraConfigFilter(this));
            cameraConfig = configs.isEmpty() ? null : configs.get(0);
        }
        return cameraConfig;
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
    }

    public void setCameraTextureName(int textureId) {
    }

    public synchronized void resume() throws CameraNotAvailableException {
        if (closed) {
            throw new CameraNotAvailableException("The session is closed");
        }
        resumed = true;
    }

    public synchronized void pause() {
        resumed = false;
    }

    public synchronized void close() {
        resumed = false;
        closed = true;
    }

    public synchronized Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new IllegalStateException("The session is paused");
        }
        byte[] picture = scenePicture;
        Pose pose = sceneCameraPose;
        int width = sceneWidth, height = sceneHeight;
        if (picture == null) {
            return new Frame(0, width, height, null, null, new ArrayList<>(planes), new ArrayList<>());
        }
        if (pose != null) {
            findPlanes();
        }
        List<Anchor> updated = new ArrayList<>(changedAnchors);
        changedAnchors.clear();
        return new Frame(System.nanoTime(), width, height, picture.clone(), pose, new ArrayList<>(planes), updated);
    }

    private void findPlanes() {
        Config.PlaneFindingMode mode = config.planeFindingMode;
        synchronized (sceneSurfaces) {
            for (Plane surface : sceneSurfaces) {
                boolean vertical = surface.getType() == Plane.Type.VERTICAL;
                boolean wanted = mode == Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                        || (mode == Config.PlaneFindingMode.VERTICAL && vertical)
                        || (mode == Config.PlaneFindingMode.HORIZONTAL && !vertical);
                if (wanted && !planes.contains(surface)) {
                    planes.add(surface);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Trackable> Collection<T> getAllTrackables(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Plane plane : planes) {
            if (type.isInstance(plane)) {
                found.add((T) plane);
            }
        }
        return found;
    }

    public synchronized Anchor createAnchor(Pose pose) {
        Anchor anchor = new Anchor(this, pose);
        anchors.add(anchor);
        changedAnchors.add(anchor);
        return anchor;
    }

    synchronized void detached(Anchor anchor) {
        if (anchors.remove(anchor)) {
            changedAnchors.add(anchor);
        }
    }
}
