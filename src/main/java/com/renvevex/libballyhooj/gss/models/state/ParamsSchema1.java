/*
 * Holds the helper and receiver ids and the pen-only and frozen flags read from a schema 1 param
 * map. Every photo query gets an empty value and photo setters are ignored, so this schema cannot
 * carry a shared photo.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;

public class ParamsSchema1 extends ParamsBase implements Params {

    ParamsSchema1() {
    }

    ParamsSchema1(Map<String, Object> params) {
        // A missing key gives an empty id or false; a key present with a null value leaves the id
        // null, while a null flag value fails when unboxed.
        mHelper = params.containsKey("helper") ? (String)params.get("helper") : "";
        mReceiver = params.containsKey("receiver") ? (String)params.get("receiver") : "";
        mPenOnly = params.containsKey("pen_only") && (boolean)params.get("pen_only");
        mFrozen = params.containsKey("frozen") && (boolean)params.get("frozen");
    }

    /**
     * Declared here rather than in ParamsBase; schema 3 still inherits it, but its getter no
     * longer reads it.
     */
    boolean mPenOnly;

    @Override
    public String getHelperId() {
        return mHelper;
    }

    @Override
    public void setHelperId(String helperId) {
        mHelper = helperId;
    }

    @Override
    public String getReceiverId() {
        return mReceiver;
    }

    @Override
    public void setReceiverId(String receiverId) {
        mReceiver = receiverId;
    }

    @Override
    public boolean isFrozen() {
        return mFrozen;
    }

    @Override
    public void setFrozen(boolean mFrozen) {
        this.mFrozen = mFrozen;
    }

    @Override
    public boolean isPenOnly() {
        return mPenOnly;
    }

    @Override
    public void setPenOnly(boolean mPenOnly) {
        this.mPenOnly = mPenOnly;
    }

    @Override
    public Uri getUsePhotoUri() {
        // Returns Uri.EMPTY and, below, empty strings instead of the base class's null, so callers
        // get a non-null value when there is no photo.
        return Uri.EMPTY;
    }

    @Override
    public String getUsePhotoInitiator() {
        return "";
    }

    @Override
    public void setUsePhotoInitiator(String photoInitiatorId) {
        // noop
    }

    @Override
    public PhotoModes getUsePhotoMode() {
        return null;
    }

    @Override
    public void setUsePhotoMode(PhotoModes photoMode) {
        // noop
    }

    @Override
    public String getUsePhotoResourceId() {
        return "";
    }

    @Override
    public int getUsePhotoState() {
        return 0;
    }

    @Override
    public void setUsePhotoState(int usePhotoState) {
        //noop
    }

    @Override
    public void setUsePhotoUri(String uri) {
        // noop
    }
}
