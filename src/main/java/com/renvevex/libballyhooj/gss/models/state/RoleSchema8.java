/*
 * Forwards AR metadata, AR tracking status and telestration mode to a ParamsSchema8. Without
 * Params, the getters fall back to the same null and TWO_D values as RoleBase, and the setters do
 * nothing. Only the two-argument constructor exists, so mParams is built in cooperation mode and
 * stays null in face-to-face unless setParams is called.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

/**
 * Role backed by ParamsSchema8 in cooperation mode.
 */

class RoleSchema8 extends RoleSchema5 implements Role {

    /**
     * Uses the one-argument constructor of RoleSchema5, so only a ParamsSchema8 is built from the
     * source map.
     */
    RoleSchema8(String roleMode, Map<String, Object> source) {
        super(roleMode);

        switch (mRoleMode) {
            case COOPERATION:
                mParams = new ParamsSchema8(source);
                break;
            default:
                break;
        }
    }

    @Override
    public PhotoArMetaData getPhotoArMetaData() {
        if (mParams != null) {
            return mParams.getPhotoArMetaData();
        }
        return null;
    }

    @Override
    public void setPhotoArMetaData(PhotoArMetaData photoArMetaData) {
        if (mParams != null) {
            mParams.setPhotoArMetaData(photoArMetaData);
        }
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        if (mParams != null) {
            return mParams.getSessionArTrackingStatus();
        }
        return null;
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus) {
        if (mParams != null) {
            mParams.setSessionArTrackingStatus(sessionArTrackingStatus);
        }
    }

    @Override
    public void setSessionTelestrationMode(SessionTelestrationMode telestrationMode) {
        if (mParams != null) {
            mParams.setSessionTelestrationMode(telestrationMode);
        }
    }

    /**
     * Unless setParams supplied a Params, a face-to-face role has none and so reports TWO_D.
     */
    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        if (mParams != null) {
            return mParams.getSessionTelestrationMode();
        }
        return SessionTelestrationMode.TWO_D;
    }
}
