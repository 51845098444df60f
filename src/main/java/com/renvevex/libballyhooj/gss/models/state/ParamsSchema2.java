/*
 * Adds the use_photo state, its initiator and the photo URI to the schema 1 fields; they are read
 * straight from the param map and can be set afterwards.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamsSchema2 extends ParamsSchema1 implements Params {

    ParamsSchema2() {
    }

    /**
     * use_photo
     */
    ParamsSchema2(Map<String, Object> params) {
        // Re-reads the schema 1 keys itself, because the implicit super() runs the empty
        // ParamsSchema1 constructor, which sets nothing.
        mHelper = params.containsKey("helper") ? (String)params.get("helper") : "";
        mReceiver = params.containsKey("receiver") ? (String)params.get("receiver") : "";
        mPenOnly = params.containsKey("pen_only") && (boolean)params.get("pen_only");
        mFrozen = params.containsKey("frozen") && (boolean)params.get("frozen");
        // use_photo defaults to 0 when absent; a value that is present must be a boxed Integer.
        usePhotoState = params.containsKey("use_photo") ? (int)params.get("use_photo") : 0;
        usePhotoInitiator = params.containsKey("use_photo_initiator") ? (String)params.get("use_photo_initiator") : "";
        String photoUrl = params.containsKey("photo_uri") ? (String)params.get("photo_uri") : "";
        // photo_uri is appended as a path of BASE_PHOTO_URI; a missing key appends an empty
        // string.
        usePhotoUri = Uri.withAppendedPath(BASE_PHOTO_URI, photoUrl);
        // Starts empty, so photoLocks is never null once this constructor has run.
        photoLocks = new ConcurrentHashMap<>(0);
    }


    @Override
    public int getUsePhotoState() {
        return usePhotoState;
    }

    @Override
    public void setUsePhotoState(int usePhotoState) {
        this.usePhotoState = usePhotoState;
    }

    @Override
    public String getUsePhotoInitiator() {
        return usePhotoInitiator;
    }

    @Override
    public void setUsePhotoInitiator(String usePhotoInitiator) {
        this.usePhotoInitiator = usePhotoInitiator;
    }

    @Override
    public Uri getUsePhotoUri() {
        return usePhotoUri;
    }

    @Override
    public void setUsePhotoUri(String photoUri) {
        this.usePhotoUri = Uri.withAppendedPath(BASE_PHOTO_URI, photoUri);
    }

    @Override
    public String getUsePhotoResourceId() {
        // Needs at least two path segments and returns the last one: segments [x, y] give y, while
        // a single segment gives an empty string.
        if (usePhotoUri != null && usePhotoUri.getPathSegments().size() > 1) {
            return usePhotoUri.getLastPathSegment();
        } else {
            return "";
        }
    }
}
