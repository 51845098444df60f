/*
 * Holds device configuration that Gson maps to and from JSON keys such as "bright_def" and
 * "mic_en". It covers display size, three on/off flags and a default brightness. The flags are
 * stored as text and read as booleans, and brightness stays within 0 to 3.
 */
package com.quavirix.hudservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceSettings {
    private static final String TAG = "DeviceSettings";
    @Expose
    @SerializedName("bright_def")
    private int brightDef;
    @Expose
    @SerializedName("height")
    private int dispHeight;
    @Expose
    @SerializedName("width")
    private int dispWidth;
    /**
     * Flag fields hold text, and Boolean.parseBoolean reads null or anything but "true" (case
     * ignored) as false, so an absent key reads as off.
     */
    @Expose
    @SerializedName("mic_en")
    private String microphoneEnable;
    @Expose
    @SerializedName("resize_on")
    private String resizeOn;
    @Expose
    @SerializedName("splash_en")
    private String splashEnable;

    protected void setDisplayWidth(int width) {
        this.dispWidth = width;
    }

    public int getDisplayWidth() {
        return this.dispWidth;
    }

    public void setDisplayHeight(int nHeight) {
        this.dispHeight = nHeight;
    }

    public int getDisplayHeight() {
        return this.dispHeight;
    }

    public void setAutoResizeOn(boolean fOn) {
        this.resizeOn = Boolean.toString(fOn);
    }

    public boolean getAutoResizeOn() {
        return Boolean.parseBoolean(this.resizeOn);
    }

    public void setSplashEnable(boolean fSplashEnable) {
        this.splashEnable = Boolean.toString(fSplashEnable);
    }

    public boolean getSplashEnable() {
        return Boolean.parseBoolean(this.splashEnable);
    }

    public void setMicrophoneEnable(boolean fMicEnable) {
        this.microphoneEnable = Boolean.toString(fMicEnable);
    }

    public boolean getMicrophoneEnable() {
        return Boolean.parseBoolean(this.microphoneEnable);
    }

    /**
     * Clamps a value set by deserialization and saves it back, so a JSON value of 7 is stored and
     * returned as 3, and -2 as 0.
     */
    public int getBrightnessDefault() {
        if (this.brightDef < 0) {
            this.brightDef = 0;
        }
        if (this.brightDef > 3) {
            this.brightDef = 3;
        }
        return this.brightDef;
    }

    /**
     * Out-of-range input is ignored rather than clamped, so the previous value stays.
     */
    public void setBrightnessDefault(int nOn) {
        if (nOn >= 0 && nOn <= 3) {
            this.brightDef = nOn;
        }
    }
}
