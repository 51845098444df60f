/*
 * Gives every Params method a neutral default, so a schema subclass overrides only what its format
 * carries. Getters return null, false, 0, an empty array, ARChannel.NONE or the two-dimensional
 * telestration mode, and setters drop their argument. The package-private fields are shared
 * storage that subclass constructors fill and subclass accessors read; nothing in this class reads
 * them.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

abstract class ParamsBase implements Params {

    final String BASE_PHOTO_URI_PATH = "hl://resource";
    /**
     * Schema 2 and later append the photo_uri value to this base when building usePhotoUri.
     */
    final Uri BASE_PHOTO_URI = Uri.parse(Uri.encode(BASE_PHOTO_URI_PATH));

    String mHelper;
    String mReceiver;
    String mObserver;
    boolean mFrozen;
    Uri usePhotoUri;
    String usePhotoInitiator;
    int usePhotoState;
    /**
     * Keyed by the id of the participant holding the lock; left null here and created by the
     * constructors of schema 2 and later.
     */
    Map<String, PhotoLockType> photoLocks;
    /**
     * Stays null until a schema 4 or later constructor reads a matrix or the setter runs.
     */
    float[] photoTransformMatrix;

    @Override
    public String getHelperId() {
        return null;
    }

    @Override
    public void setHelperId(String mHelper) {
        // no op
    }

    @Override
    public String getReceiverId() {
        return null;
    }

    @Override
    public void setReceiverId(String mReceiver) {
        // no op
    }

    @Override
    public String getObserverId() {
        return null;
    }

    @Override
    public void setObserverId(String mObserver) {
        // no op
    }

    @Override
    public boolean isFrozen() {
        return false;
    }

    @Override
    public void setFrozen(boolean mFrozen) {
        // no op
    }

    @Override
    public boolean isPenOnly() {
        return false;
    }

    @Override
    public void setPenOnly(boolean penOnly) {
        // no op
    }

    @Override
    public Uri getUsePhotoUri() {
        return null;
    }

    @Override
    public String getUsePhotoInitiator() {
        return null;
    }

    @Override
    public void setUsePhotoInitiator(String photoInitiatorId) {
        // no op
    }

    @Override
    public void setUsePhotoUri(String uri) {
        // no op
    }

    @Override
    public PhotoModes getUsePhotoMode() {
        return null;
    }

    @Override
    public void setUsePhotoMode(PhotoModes photoMode) {

    }

    @Override
    public void addPhotoLock(String photoLockerId, PhotoLockType photoLockType) {
        // no op
    }

    @Override
    public PhotoLockType removePhotoLock(String photoUnlockerId) {
        return null;
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        return null;
    }

    @Override
    public void setPhotoLocks(Map<String, PhotoLockType> photoLocks) {
        // no op
    }

    @Override
    public String getUsePhotoResourceId() {
        return null;
    }

    @Override
    public int getUsePhotoState() {
        return 0;
    }

    @Override
    public void setUsePhotoState(int usePhotoState) {

    }

    @Override
    public float[] getPhotoTransformMatrix() {
        // Returns an empty array rather than null, unlike most getters here, so callers can read
        // its length without a null check.
        return new float[0];
    }

    @Override
    public void setPhotoTransformMatrix(float[] photoTransformMatrix) {
        // no op
    }

    @Override
    public PhotoArMetaData getPhotoArMetaData() {
        return null;
    }

    @Override
    public void setPhotoArMetaData(PhotoArMetaData metaData) {
        // no op
    }

    @Override
    public ARChannel getSessionArChannel() {
        // NONE here and TWO_D below are what every schema shown reports, since none of them
        // overrides these two getters.
        return ARChannel.NONE;
    }

    @Override
    public void setSessionArChannel(ARChannel channel) {
        // no op
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return null;
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus status) {
        // no op
    }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return SessionTelestrationMode.TWO_D; // default mode
    }

    @Override
    public void setSessionTelestrationMode(SessionTelestrationMode mode) {
        // no op
    }

}
