/*
 * Adds photo-state support on top of RoleSchema1. The state, initiator and URI setters forward to
 * a ParamsSchema2, and the photo mode is derived from the stored state.
 */
package com.renvevex.libballyhooj.gss.models.state;

import java.util.Map;

/**
 * Role backed by ParamsSchema2 in cooperation mode.
 */

class RoleSchema2 extends RoleSchema1 implements Role {

    public RoleSchema2(String roleMode) {
        super(roleMode);
    }

    public RoleSchema2(String roleMode, Map<String, Object> source) {
        super(roleMode);

        switch (mRoleMode) {
            case COOPERATION:
                mParams = new ParamsSchema2(source);
                break;
            default:
                break;
        }
    }

    @Override
    public PhotoModes getUsePhotoMode() {
        // Any positive state means GHOP: 1 or 3 give PHOTO_MODE_GHOP, while 0 or a negative value
        // give PHOTO_MODE_OFF.
        return getUsePhotoState() > 0 ? PhotoModes.PHOTO_MODE_GHOP : PhotoModes.PHOTO_MODE_OFF;
    }

    /**
     * In cooperation mode this reads mParams directly, so mParams must already be set, either by
     * the two-argument constructor or by setParams.
     */
    public int getUsePhotoState() {
        switch (mRoleMode) {
            case COOPERATION:
                return mParams.getUsePhotoState();
            default:
                return 0;
        }
    }

    public void setUsePhotoState(Integer state) {
        if (mParams != null) {
            mParams.setUsePhotoState(state);
        }
    }

    public void setUsePhotoInitiator(String participantId) {
        if (mParams != null) {
            mParams.setUsePhotoInitiator(participantId);
        }
    }

    public void setUsePhotoUri(String usePhotoUri) {
        if (mParams != null) {
            mParams.setUsePhotoUri(usePhotoUri);
        }
    }
}
