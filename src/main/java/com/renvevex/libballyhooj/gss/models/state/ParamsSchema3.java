/*
 * Reads the same map keys as schema 2 apart from pen_only.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamsSchema3 extends ParamsSchema2 implements Params {

    ParamsSchema3() {
    }

    ParamsSchema3(Map<String, Object> params) {
        // Like schema 2, this fills the fields itself on top of the empty parent constructor.
        // setPenOnly still stores into the inherited field, but isPenOnly ignores it.
        mHelper = params.containsKey("helper") ? (String)params.get("helper") : "";
        mReceiver = params.containsKey("receiver") ? (String)params.get("receiver") : "";
        mFrozen = params.containsKey("frozen") && (boolean)params.get("frozen");
        usePhotoState = params.containsKey("use_photo") ? (int)params.get("use_photo") : 0;
        usePhotoInitiator = params.containsKey("use_photo_initiator") ? (String)params.get("use_photo_initiator") : "";
        String photoUrl = params.containsKey("photo_uri") ? (String)params.get("photo_uri") : "";
        usePhotoUri = Uri.withAppendedPath(BASE_PHOTO_URI, photoUrl);
        photoLocks = new ConcurrentHashMap<>(0);
    }


    // Pen only mode is no longer supported in this schema.
    @Override
    public boolean isPenOnly() {
        return false;
    }

}
