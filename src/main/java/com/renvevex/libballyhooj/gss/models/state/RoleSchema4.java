/*
 * Moves photo mode, photo locks and the photo transformation matrix into a ParamsSchema4. Each
 * accessor forwards to it when it is present, and otherwise returns OFF, null, an empty map or an
 * empty array. setFrozen becomes a no-op here, so the frozen flag can no longer be changed through
 * the role.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;

import java.util.Collections;
import java.util.Map;

/**
 * Role backed by ParamsSchema4 in cooperation mode.
 */

class RoleSchema4 extends RoleSchema3 implements Role {

    RoleSchema4(String roleMode) {
        super(roleMode);
    }

    RoleSchema4(String roleMode, Map<String, Object> source) {
        super(roleMode);

        switch (mRoleMode) {
            case COOPERATION:
                mParams = new ParamsSchema4(source);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the mode stored in Params instead of deriving it from the photo state as RoleSchema2
     * does. Cooperation mode needs mParams to be set.
     */
    public PhotoModes getUsePhotoMode() {
        switch (mRoleMode) {
            case COOPERATION:
                return mParams.getUsePhotoMode();
            default:
                return PhotoModes.PHOTO_MODE_OFF;
        }
    }

    public void setFrozen(boolean frozen) {
        // intentionally ignored
    }

    public void setUsePhotoMode(PhotoModes mode) {
        if (mParams != null) {
            mParams.setUsePhotoMode(mode);
        }
    }

    public void addPhotoLock(String participantId, PhotoLockType photoLockState) {
        if (mParams != null) {
            mParams.addPhotoLock(participantId, photoLockState);
        }
    }

    /**
     * Returns whatever lock Params removed, or null when there is no Params.
     */
    public PhotoLockType removePhotoLock(String participantId) {
        if (mParams != null) {
            return mParams.removePhotoLock(participantId);
        }
        return null;
    }

    public Map<String, PhotoLockType> getPhotoLocks() {
        if (mParams != null) {
            return mParams.getPhotoLocks();
        }
        return Collections.emptyMap();
    }

    /**
     * Maps onto Params.getPhotoTransformMatrix. Without Params, a zero-length array is returned
     * rather than null.
     */
    public float[] getPhotoTransformationMatrix() {
        if (mParams != null) {
            return mParams.getPhotoTransformMatrix();
        }
        return new float[]{};
    }

    public void setPhotoTransformationMatrix(float[] usePhotoTransformationMatrix) {
        if (mParams != null) {
            mParams.setPhotoTransformMatrix(usePhotoTransformationMatrix);
        }
    }
}
