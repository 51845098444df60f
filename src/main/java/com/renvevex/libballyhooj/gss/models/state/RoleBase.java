/*
 * Shared base of the RoleSchema chain. It fixes the role mode from a string at construction and
 * holds the Params object that later schemas delegate to. It answers the rest of Role with
 * defaults: null helper and receiver ids, an empty lock map, an empty matrix, no-op setters and a
 * TWO_D telestration mode. Each subclass overrides a growing subset of these as its Params schema
 * gains fields.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Collections;
import java.util.Map;

abstract class RoleBase implements Role {

    enum RoleMode {
        FACE_TO_FACE("face_to_face"),
        COOPERATION("cooperation");

        private final String name;

        RoleMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    RoleMode mRoleMode;

    /**
     * Stays null until a schema subclass constructor builds one in cooperation mode, or until
     * setParams is called. Every accessor here that reads it checks for null first, except
     * getRoleTypeFromParticipantId.
     */
    Params mParams;

    /**
     * Only an exact match with the role type string of RoleType.FACE_TO_FACE selects FACE_TO_FACE.
     * Any other value selects COOPERATION, whether it is "cooperation", an unknown string or null.
     */
    public RoleBase(String roleMode) {
        if (TextUtils.equals(roleMode, RoleType.FACE_TO_FACE.getRoleType())) {
            this.mRoleMode = RoleMode.FACE_TO_FACE;
        } else {
            this.mRoleMode = RoleMode.COOPERATION;
        }
    }

    public RoleMode getRoleMode() {
        return this.mRoleMode;
    }

    public void setRoleMode(RoleMode mode) {
        this.mRoleMode = mode;
    }

    public Params getParams() {
        return mParams;
    }

    public void setParams(Params params) {
        this.mParams = params;
    }

    public String getUsePhotoResourceId() {
        if (mParams != null) {
            return mParams.getUsePhotoResourceId();
        }
        return null;
    }

    /**
     * Reports false instead of failing when no Params has been set.
     */
    public boolean isFrozen() {
        return mParams != null && mParams.isFrozen();
    }

    public boolean isPenOnly() {
        return mParams != null && mParams.isPenOnly();
    }

    public Map<String, PhotoLockType> getPhotoLocks() {
        return Collections.emptyMap();
    }

    /**
     * Face-to-face mode ignores the id. Otherwise mParams must be set, and every id other than the
     * helper's is a RECEIVER: with helper "h", both "r" and an unknown "x" give RECEIVER.
     * TextUtils.equals treats two nulls as equal, so a null id matches a null helper id.
     */
    public RoleType getRoleTypeFromParticipantId(String participantId) {
        if (mRoleMode == RoleMode.FACE_TO_FACE) {
            return RoleType.FACE_TO_FACE;
        }
        if (TextUtils.equals(participantId, mParams.getHelperId())) {
            return RoleType.HELPER;
        } else {
            return RoleType.RECEIVER;
        }
    }

    public String getUsePhotoInitiator() {
        if (mParams != null) {
            return mParams.getUsePhotoInitiator();
        }
        return null;
    }

    public void addPhotoLock(String participantId, PhotoLockType photoLockState) {}
    public PhotoLockType removePhotoLock(String participantId) {return null;}
    public float[] getPhotoTransformationMatrix() {return new float[]{};}
    public void setPhotoTransformationMatrix(float[] usePhotoTransformationMatrix) {}

    public String getHelperId() {return null;}
    public String getReceiverId() {return null;}
    /**
     * The observer id defaults to an empty string, while the helper and receiver ids default to
     * null.
     */
    public String getObserverId() {return "";}

    //AR
    public SessionArTrackingStatus getSessionArTrackingStatus() {return null;}
    public PhotoArMetaData getPhotoArMetaData() {return null;}
    public void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus) {}
    public void setPhotoArMetaData(PhotoArMetaData photoArMetaData) {}

    //Telestration
    public SessionTelestrationMode getSessionTelestrationMode() {return SessionTelestrationMode.TWO_D;}
    public void setSessionTelestrationMode(SessionTelestrationMode telestrationMode) {}
}
