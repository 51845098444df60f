/*
 * Describes display state exchanged as JSON through Gson: size, a power flag and a brightness
 * level. Its preset defaults are 640 by 400 with the display on, and brightness reads are held
 * within 0 to 3.
 */
package com.quavirix.hudservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class DisplayInfo {
    private static final String TAG = "DisplayInfo";
    @Expose
    @SerializedName("bright_lvl")
    private int brightLvl = 4;
    @Expose
    @SerializedName("height")
    private int dispHeight = 400;
    @Expose
    @SerializedName("width")
    private int dispWidth = 640;
    @Expose
    @SerializedName("display_on")
    private String displayOn = "true";

    public int getDisplayWidth() {
        return this.dispWidth;
    }

    public int getDisplayHeight() {
        return this.dispHeight;
    }

    public void setDisplayOn(boolean fOn) {
        this.displayOn = Boolean.toString(fOn);
    }

    public boolean getDisplayOn() {
        return Boolean.parseBoolean(this.displayOn);
    }

    /**
     * Clamping writes back to the field, so a level of 5 becomes 3 and stays 3 afterwards.
     */
    public int getBrightnessLevel() {
        if (this.brightLvl < 0) {
            this.brightLvl = 0;
        }
        if (this.brightLvl > 3) {
            this.brightLvl = 3;
        }
        return this.brightLvl;
    }

    public void setBrightnessLevel(int nLevel) {
        if (nLevel >= 0 && nLevel <= 3) {
            this.brightLvl = nLevel;
        }
    }

    /**
     * Built from the getters, so formatting also clamps brightness, and the default locale decides
     * how digits are written.
     */
    public String toString() {
        return String.format(Locale.getDefault(), "%s: width=%d height=%d on=%b bright=%d", new Object[]{TAG, Integer.valueOf(getDisplayWidth()), Integer.valueOf(getDisplayHeight()), Boolean.valueOf(getDisplayOn()), Integer.valueOf(getBrightnessLevel())});
    }
}
