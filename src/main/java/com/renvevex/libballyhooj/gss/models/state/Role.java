/*
 * Declares what a session role exposes. This covers its face-to-face or cooperation mode, its
 * frozen and pen-only flags, and its photo-sharing state: resource id, initiator, URI, state,
 * mode, locks and transformation matrix. It also covers the mapping from a participant id to a
 * RoleType, the helper, receiver and observer ids, and AR and telestration state. RoleBase
 * supplies defaults, and the RoleSchema classes fill in more of this by delegating to a Params
 * object.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

/**
 * Role Mode determines whether the role is Face To Face or not (ie. Cooperation).
 */

interface Role {

    RoleBase.RoleMode getRoleMode();
    void setFrozen(boolean frozen);
    void setPenOnly(boolean penOnly);

    boolean isFrozen();
    boolean isPenOnly();

    String getUsePhotoResourceId();
    String getUsePhotoInitiator();
    Uri getUsePhotoUri();
    int getUsePhotoState();
    PhotoModes getUsePhotoMode();

    void setUsePhotoUri(String use_photo_uri);
    void setUsePhotoInitiator(String participantId);
    /**
     * Takes a boxed Integer; from RoleSchema2 on, it is passed straight to
     * Params.setUsePhotoState.
     */
    void setUsePhotoState(Integer state);
    void setUsePhotoMode(PhotoModes state);

    void addPhotoLock(String participantId, PhotoLockType photoLockState);
    PhotoLockType removePhotoLock(String participantId);
    Map<String, PhotoLockType> getPhotoLocks();
    void setPhotoTransformationMatrix(float[] usePhotoTransformationMatrix);
    float[] getPhotoTransformationMatrix();

    /**
     * Results depend on the schema. Before RoleSchema5, every id that is not the helper's maps to
     * RECEIVER; from RoleSchema5 on, an id matching neither the helper nor the receiver maps to
     * OBSERVER.
     */
    RoleType getRoleTypeFromParticipantId(String participantId);

    String getHelperId();
    String getReceiverId();
    String getObserverId();

    //AR
    SessionArTrackingStatus getSessionArTrackingStatus();
    PhotoArMetaData getPhotoArMetaData();
    void setPhotoArMetaData(PhotoArMetaData photoARMetaData);
    void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus);

    //Telestration
    SessionTelestrationMode getSessionTelestrationMode();
    void setSessionTelestrationMode(SessionTelestrationMode telestrationMode);
}
