/*
 * Reads the same fields as schema 4 plus an observers array, keeping its first entry as the
 * observer id and exposing it through a getter and setter. toString gives a multi-line dump of the
 * main fields for logging.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.Maps;

import timber.log.Timber;

/**
 * Support for observers in GSS.
 */
public class ParamsSchema5 extends ParamsSchema4 implements Params {

    /**
     * There is no no-arg constructor, so only a param map can build this schema. The implicit
     * super() runs the empty ParamsSchema4 constructor, and every field is filled below.
     */
    ParamsSchema5(Map<String, Object> params) {
        mHelper = params.containsKey("helper") ? (String)params.get("helper") : "";
        mReceiver = params.containsKey("receiver") ? (String)params.get("receiver") : "";

        Object[] observers = (Object[])params.get("observers");
        // observers is required and must be an Object array. Only the first entry is used, through
        // String.valueOf, and an empty array leaves the observer null.
        if (observers.length > 0) {
            mObserver = String.valueOf(observers[0]);
        }

        Timber.d("params: %s", params);

        // From here on the parsing matches ParamsSchema4, including the PHOTO_MODE_OFF fallback
        // for an out-of-range use_mode.
        Map<String, Object> photoResource = (Map<String, Object>)params.get("photo_resource");

        this.usePhotoState = (int)photoResource.get("use_photo");
        this.usePhotoInitiator = (String)photoResource.get("use_photo_initiator");
        this.usePhotoUri = Uri.withAppendedPath(BASE_PHOTO_URI, (String)photoResource.get("photo_uri"));

        int usePhotoMode = (int)photoResource.get("use_mode");
        PhotoModes[] photoModes = PhotoModes.values();
        if (usePhotoMode >= 0 && usePhotoMode < photoModes.length) {
            photoMode = photoModes[usePhotoMode];
        }

        if (params.containsKey("photo_locks")) {
            Map<String, Object> photoLockMap = (Map<String, Object>)params.get("photo_locks");
            if (photoLockMap != null && !photoLockMap.isEmpty()) {
                photoLocks = new ConcurrentHashMap<>(photoLockMap.size());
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
                photoTransformMatrix = new float[photoTransformMatrixArray.length];
                for (int x = 0; x < photoTransformMatrixArray.length; x++) {
                    photoTransformMatrix[x] = ((Number)photoTransformMatrixArray[x]).floatValue();
                }
            }
        }
    }


    @Override
    public String getObserverId() {
        // A null observer is reported as an empty string.
        return mObserver != null ? mObserver : "";

    }

    @Override
    public void setObserverId(String observerId) {
        mObserver = observerId;
    }

    @Override
    public String toString() {
        // Builds one tab-separated label and value line per field after a header naming the
        // concrete class.
        String s = ">>>>>>> Params " + this.getClass().getSimpleName() + "\n";
        s += String.format("Photo Mode \t%s\n", photoMode);
        s += String.format("Helper \t%s\n", mHelper);
        s += String.format("Receiver \t%s\n", mReceiver);
        s += String.format("Observer \t%s\n", mObserver);
        s += String.format("Frozen \t%s\n", mFrozen);
        s += String.format("Photo State \t%s\n", usePhotoState);
        return s;
    }
}
