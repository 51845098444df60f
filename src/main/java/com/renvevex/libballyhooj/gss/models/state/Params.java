/*
 * Declares the accessors for a role's parameters: participant ids, the frozen and pen-only flags,
 * the shared photo with its locks and transform matrix, photo AR meta data, and the AR channel,
 * tracking status and telestration mode. ParamsBase gives every method a fixed default, and each
 * ParamsSchemaN subclass overrides the subset its map format carries, so callers can work with any
 * schema through this one type.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

/**
 * Methods exposed by the role param schemas.
 */
interface Params {

    String getHelperId();
    void setHelperId(String helperId);

    String getReceiverId();
    void setReceiverId(String receiverId);

    String getObserverId();
    void setObserverId(String observerId);

    boolean isFrozen();

    void setFrozen(boolean frozen);

    boolean isPenOnly();

    void setPenOnly(boolean penOnly);

    Uri getUsePhotoUri();

    String getUsePhotoInitiator();

    PhotoModes getUsePhotoMode();

    void setUsePhotoMode(PhotoModes photoMode);

    String getUsePhotoResourceId();

    int getUsePhotoState();

    void setUsePhotoState(int usePhotoState);

    void setUsePhotoInitiator(String photoInitiatorId);

    void setUsePhotoUri(String usePhotoUriValue);

    void addPhotoLock(String photoLockId, PhotoLockType photoLockType);

    PhotoLockType removePhotoLock(String photoLockId);

    /**
     * Schema 4 and later return their live lock map; the base returns null.
     */
    Map<String, PhotoLockType> getPhotoLocks();

    void setPhotoLocks(Map<String, PhotoLockType> photoLocks);

    float[] getPhotoTransformMatrix();

    void setPhotoTransformMatrix(float[] photoTransformMatrix);

    PhotoArMetaData getPhotoArMetaData();

    void setPhotoArMetaData(PhotoArMetaData metaData);

    ARChannel getSessionArChannel();

    void setSessionArChannel(ARChannel channel);

    SessionArTrackingStatus getSessionArTrackingStatus();

    void setSessionArTrackingStatus(SessionArTrackingStatus status);

    SessionTelestrationMode getSessionTelestrationMode();

    void setSessionTelestrationMode(SessionTelestrationMode mode);
}
