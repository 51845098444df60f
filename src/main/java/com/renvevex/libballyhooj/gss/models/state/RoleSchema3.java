/*
 * Extends RoleSchema2 by reading the photo URI from a ParamsSchema3. It also turns setPenOnly into
 * a no-op, so isPenOnly only reflects what the Params already holds.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;

/**
 * Role backed by ParamsSchema3 in cooperation mode.
 */

class RoleSchema3 extends RoleSchema2 implements Role {

    RoleSchema3(String roleMode) {
        super(roleMode);
    }

    RoleSchema3(String roleMode, Map<String, Object> source) {
        super(roleMode);

        switch (mRoleMode) {
            case COOPERATION:
                mParams = new ParamsSchema3(source);
                break;
            default:
                break;
        }
    }

    /**
     * Face-to-face returns Uri.EMPTY instead of the null that RoleSchema1 returns. Cooperation
     * mode needs mParams to be set.
     */
    public Uri getUsePhotoUri() {
        switch (mRoleMode) {
            case COOPERATION:
                return mParams.getUsePhotoUri();
            default:
                return Uri.EMPTY;
        }
    }

    public void setPenOnly(boolean penOnly) {
        // intentionally ignored
    }

    public void setUsePhotoUri(String usePhotoUri) {
        if (mParams != null) {
            mParams.setUsePhotoUri(usePhotoUri);
        }
    }
}
