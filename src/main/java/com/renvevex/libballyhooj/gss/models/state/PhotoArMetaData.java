package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.utils.Utils;

import java.util.Map;

/**
 * AR camera data of a shared photo: projection and pose matrices (16 values each) and mirroring.
 * In the state it is the map role/params/photo_ar_meta_data with the keys projection_matrix,
 * pose_matrix, mirror_x and mirror_y.
 */
public class PhotoArMetaData {

    private final float[] projectionMatrix;
    private final float[] poseMatrix;
    private final boolean mirrorX;
    private final boolean mirrorY;

    /**
     * A null map (no meta data in the state) gives null matrices and no mirroring.
     */
    public PhotoArMetaData(Map<String, Object> map) {
        if (map == null) {
            projectionMatrix = null;
            poseMatrix = null;
            mirrorX = false;
            mirrorY = false;
        } else {
            projectionMatrix = Utils.getFloatArrayFromObjectArray((Object[]) map.get("projection_matrix"));
            poseMatrix = Utils.getFloatArrayFromObjectArray((Object[]) map.get("pose_matrix"));
            mirrorX = Boolean.TRUE.equals(map.get("mirror_x"));
            mirrorY = Boolean.TRUE.equals(map.get("mirror_y"));
        }
    }

    public PhotoArMetaData(float[] projectionMatrix, float[] poseMatrix, boolean mirrorX, boolean mirrorY) {
        this.projectionMatrix = projectionMatrix;
        this.poseMatrix = poseMatrix;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getPoseMatrix() {
        return poseMatrix;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }
}
