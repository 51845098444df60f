/*
 * A use_mode index selects a PhotoModes value, and the frozen state is derived from that mode
 * rather than stored. Switching the mode off, or setting the photo state to 0, clears all locks,
 * so locks only live while a photo is active.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;
import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.Maps;

public class ParamsSchema4 extends ParamsSchema3 implements Params {

    ParamsSchema4() {
    }

    /**
     * Reads the nested photo_resource map, the photo locks and the photo transform matrix.
     */
    ParamsSchema4(Map<String, Object> params) {
        mHelper = params.containsKey("helper") ? (String)params.get("helper") : "";
        mReceiver = params.containsKey("receiver") ? (String)params.get("receiver") : "";

        // photo_resource is required: without it the reads below throw a NullPointerException.
        // mFrozen is not read from the map in this schema.
        Map<String, Object> photoResource = (Map<String, Object>)params.get("photo_resource");

        this.usePhotoState = (int)photoResource.get("use_photo");
        this.usePhotoInitiator = (String)photoResource.get("use_photo_initiator");
        this.usePhotoUri = Uri.withAppendedPath(BASE_PHOTO_URI, (String)photoResource.get("photo_uri"));

        int usePhotoMode = (int)photoResource.get("use_mode");
        PhotoModes[] photoModes = PhotoModes.values();
        // An out-of-range use_mode keeps the PHOTO_MODE_OFF set by the field initializer, which
        // runs before this body. For example, -1, or a value equal to the number of modes, keeps
        // OFF, while 1 selects the second mode.
        if (usePhotoMode >= 0 && usePhotoMode < photoModes.length) {
            photoMode = photoModes[usePhotoMode];
        }

        if (params.containsKey("photo_locks")) {
            Map<String, Object> photoLockMap = (Map<String, Object>)params.get("photo_locks");
            if (photoLockMap != null && !photoLockMap.isEmpty()) {
                photoLocks = new ConcurrentHashMap<>(photoLockMap.size());
                // Each value's toString is taken as a lock name and converted by
                // PhotoLockType.fromLockName.
                Maps.forEach(photoLockMap, (k, v) -> photoLocks.put(k, PhotoLockType.fromLockName(v.toString())));
            } else {
                photoLocks = new ConcurrentHashMap<>(0);
            }
        } else {
            photoLocks = new ConcurrentHashMap<>(0);
        }

        if (params.containsKey("photo_transform_matrix")) {
            Object[] photoTransformMatrixArray = (Object[])params.get("photo_transform_matrix");
            if (photoTransformMatrixArray != null) {
                // Keeps the incoming length and converts each Number to float; an absent key
                // leaves the matrix null.
                photoTransformMatrix = new float[photoTransformMatrixArray.length];
                for (int x = 0; x < photoTransformMatrixArray.length; x++) {
                    photoTransformMatrix[x] = ((Number)photoTransformMatrixArray[x]).floatValue();
                }
            }
        }
    }

    PhotoModes photoMode = PhotoModes.PHOTO_MODE_OFF;

    @Override
    public boolean isFrozen() {
        // Frozen only in PHOTO_MODE_FREEZE; the stored mFrozen is not consulted.
        return photoMode == PhotoModes.PHOTO_MODE_FREEZE;
    }

    @Override
    public PhotoModes getUsePhotoMode() {
        return photoMode;
    }

    @Override
    public void setUsePhotoMode(PhotoModes photoMode) {
        this.photoMode = photoMode;
        if (photoMode == PhotoModes.PHOTO_MODE_OFF) {
            photoLocks.clear();
        }
    }

    @Override
    public void setUsePhotoState(int usePhotoState) {
        super.setUsePhotoState(usePhotoState);
        if (usePhotoState == 0) {
            photoLocks.clear();
        }
    }

    @Override
    public void addPhotoLock(String photoLockerId, PhotoLockType photoLockType) {
        // A second lock from the same participant replaces the first; a null id or type throws,
        // because ConcurrentHashMap rejects nulls.
        photoLocks.put(photoLockerId, photoLockType);
    }

    @Override
    public PhotoLockType removePhotoLock(String photoUnlockerId) {
        return photoLocks.remove(photoUnlockerId);
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        return photoLocks;
    }

    @Override
    public void setPhotoLocks(Map<String, PhotoLockType> photoLocks) {
        // A null map is replaced by an empty one; any other map is kept as given and becomes the
        // live lock map.
        this.photoLocks = photoLocks != null ? photoLocks : new ConcurrentHashMap<>(0);
    }

    @Override
    public float[] getPhotoTransformMatrix() {
        return photoTransformMatrix;
    }

    @Override
    public void setPhotoTransformMatrix(float[] photoTransformMatrix) {
        // Fall back to the identity matrix when none is given
        if (photoTransformMatrix == null) {
            photoTransformMatrix = new float[16];
            Matrix.setIdentityM(photoTransformMatrix, 0);
        }
        // Stores a copy, so later changes to the caller's array do not reach this state.
        this.photoTransformMatrix = photoTransformMatrix.clone();
    }
}
