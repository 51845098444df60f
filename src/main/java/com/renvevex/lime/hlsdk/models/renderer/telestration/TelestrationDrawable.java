/*
 * Base class for telestration drawables. It holds the owner, uid, type key, z-index and color, and
 * provides no-op lifecycle hooks that subclasses override. The color is parsed from a hex string
 * into a direct, native-order buffer of three floats, ready for a GL uniform.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import timber.log.Timber;

/**
 *  This class will define the interface for the drawables in openGL.  An OpenGL renderer will
 *  pull from it's render queue and tell the drawable to render itself.
 */

public abstract class TelestrationDrawable {
    protected final static String DEFAULT_COLOR = "#FF0000";
    protected boolean mInitialized = false;
    protected String mOwner = "";
    protected String mUid = null;
    protected String mDrawableType = "";
    protected String mHexColor = DEFAULT_COLOR;
    protected FloatBuffer mColor = null;
    protected float mZIndex;        // mZIndex is from GSS, for depth control. (larger numbers are on top)

    public TelestrationDrawable(String ownerID, String uid, float zIndex) {
        this(ownerID, uid, zIndex, DEFAULT_COLOR);
    }

    public TelestrationDrawable(String ownerID, String uid, float zIndex, String colorHex) {
        mOwner = ownerID;
        mZIndex = zIndex;
        // A null or empty uid falls back to this object's hash code, so getUid never returns null.
        if (TextUtils.isEmpty(uid))
            mUid = String.valueOf(hashCode());
        else
            mUid = uid;

        _setColor(colorHex);
    }

    public boolean isInitialized() { return mInitialized; }
    public String getOwner() { return mOwner; }
    public String getUid() {return mUid; }
    public String getDrawableType() {return mDrawableType; }
    public void setZIndex(float zIndex) { mZIndex = zIndex; }

    public String getHexColor() {return  mHexColor; }

    public void setupForSize(Rect size) {}
    public void render(Shader shader, Rect displaySize) {}
    public void setup() {}
    public void setupGL() {mInitialized = true;}
    public void tearDown() {}

    public void setColorHex(String hexColor) {
        Timber.d(">>>>> setColorHex::%s", hexColor);
        _setColor(hexColor);
    }

    protected void _setColor(String colorHex) {
        Timber.d(">>>>> color is 1: %s", colorHex);
        // colorHex must be non-empty. A missing '#' is added, so "00FF00" and "#00FF00" parse the
        // same way. If Color.parseColor throws, mHexColor and mColor keep their old values.
        if (colorHex.charAt(0) != '#') {
            colorHex = "#" + colorHex;
        }
        Timber.d(">>>>> color is 2: %s", colorHex);

        int curColor = Color.parseColor(colorHex);
        mHexColor = colorHex;

        Timber.d(">>>>> color is 3: %s", mHexColor);
        // Alpha is dropped, and each channel is scaled to the range 0 to 1; for example, "#FF0000"
        // gives (1.0, 0.0, 0.0).
        float[] colors = {	(float)Color.red(curColor) / 255.0f,
                (float)Color.green(curColor) / 255.0f,
                (float)Color.blue(curColor) / 255.0f};

        ByteBuffer bbColor = ByteBuffer.allocateDirect(3 * 4);
        bbColor.order(ByteOrder.nativeOrder());
        mColor = bbColor.asFloatBuffer();
        // The position is reset to 0 so that glUniform3fv reads all three floats from the start.
        mColor.put(colors).position(0);
    }

    protected boolean localIsOwner() {
        // True when the owner equals the local participant's id; TextUtils.equals treats two nulls
        // as equal.
        return TextUtils.equals(mOwner, HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId());
    }
}
