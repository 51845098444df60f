/*
 * First cooperation role schema. Flags and participant ids are delegated to a ParamsSchema1, while
 * every photo-sharing query reports mode off, state 0 or a null URI, and the photo setters do
 * nothing.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;

/**
 * Role backed by ParamsSchema1 in cooperation mode.
 */

class RoleSchema1 extends RoleBase implements Role {

    RoleSchema1(String roleMode) {
        super(roleMode);
    }

    /**
     * Calls the one-argument super constructor, so no parent class builds its own Params. It then
     * creates a ParamsSchema1 only in cooperation mode. Face-to-face leaves mParams null, so the
     * setters below do nothing and the getters return their fallbacks.
     */
    RoleSchema1(String roleMode, Map<String, Object> source) {
        super(roleMode);

        switch (mRoleMode) {
            case COOPERATION:
                mParams = new ParamsSchema1(source);
                break;
            default:
                break;
        }
    }

    public PhotoModes getUsePhotoMode() {
        return PhotoModes.PHOTO_MODE_OFF;
    }

    public void setFrozen(boolean frozen) {
        if (mParams != null) {
            mParams.setFrozen(frozen);
        }
    }

    public void setPenOnly(boolean penOnly) {
        if (mParams != null) {
            mParams.setPenOnly(penOnly);
        }
    }

    public String getHelperId() {
        if (mParams != null) {
            return mParams.getHelperId();
        }
        return null;
    }

    @Override
    public String getReceiverId() {
        if (mParams != null) {
            return mParams.getReceiverId();
        }
        return null;
    }

    /**
     * Falls back to an empty string, not null, matching RoleBase.
     */
    public String getObserverId() {
        if (mParams != null) {
            return mParams.getObserverId();
        }
        return "";
    }

    public int getUsePhotoState() {
        return 0;
    }

    public Uri getUsePhotoUri() {
        return null;
    }

    public void setUsePhotoUri(String usePhotoUri) {}
    public void setUsePhotoInitiator(String participantId) {}
    public void setUsePhotoState(Integer state) {}
    public void setUsePhotoMode(PhotoModes mode) {}
}
