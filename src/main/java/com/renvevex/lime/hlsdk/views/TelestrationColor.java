/*
 * Four drawing colours, each pairing a hex RGB string with a colour resource id.
 */
package com.renvevex.lime.hlsdk.views;

import com.renvevex.lime.hlsdk.R;

public enum TelestrationColor {

    RED("#FF0000", R.color.telestration_red),
    GREEN("#00FF00", R.color.telestration_green),
    YELLOW("#FFFF00", R.color.telestration_yellow),
    BLUE("#0000FF", R.color.telestration_blue);

    final String colorString;
    final int colorResource;

    TelestrationColor(String colorString, int colorResource) {
        this.colorString = colorString;
        this.colorResource = colorResource;
    }

    public String getColorString() { return colorString; }

    public int getColorResource() { return colorResource; }

}
