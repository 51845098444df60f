/*
 * Lists video call quality presets, each pairing a capture resolution and frame rate with a
 * rendering frame rate and a short label. A preset can be found by its numeric ordinal.
 */
package com.torvator.camera;

public enum CallProfile {
    VUZIX(0, 176, 144, 10, 15, "Low"),
    VERY_LOW(1, 352, 288, 15, 30, "Low"),
    LOW(2, 480, 320, 15, 30, "360p"),
    MEDIUM(3, 640, 480, 15, 60, "480p"),
    HIGH(4, 1280, 720, 15, 60, "720p"),
    HDD(5, 1280, 720, 30, 60, "720p");
    
    private final int mCapturingFPS;
    private final int mCapturingHeight;
    private final int mCapturingWidth;
    /**
     * Set explicitly per constant, not taken from Enum.ordinal(), and lookup and maxOrdinal go by
     * this field.
     */
    private final int mOrdinal;
    private final int mRenderingFPS;
    /**
     * A label several presets share: VUZIX and VERY_LOW are both "Low", so it does not identify a
     * preset.
     */
    private final String name;

    private CallProfile(int ordinal, int capturingWidth, int capturingHeight, int capturingFPS, int renderingFPS, String name2) {
        this.mOrdinal = ordinal;
        this.mCapturingWidth = capturingWidth;
        this.mCapturingHeight = capturingHeight;
        this.mCapturingFPS = capturingFPS;
        this.mRenderingFPS = renderingFPS;
        this.name = name2;
    }

    public String getName() {
        return this.name;
    }

    public int getOrdinal() {
        return this.mOrdinal;
    }

    public int getCapturingWidth() {
        return this.mCapturingWidth;
    }

    public int getCapturingHeight() {
        return this.mCapturingHeight;
    }

    public int getCapturingFPS() {
        return this.mCapturingFPS;
    }

    public int getRenderingFPS() {
        return this.mRenderingFPS;
    }

    public String toString() {
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append("CallProfile[ordinal=");
        sb.append(getOrdinal());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Scans every preset and returns null for an ordinal without one, such as 6 or -1.
     */
    public static CallProfile lookup(int ordinal) {
        for (CallProfile p : values()) {
            if (ordinal == p.getOrdinal()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns 5, relying on HDD carrying the largest ordinal.
     */
    public static int maxOrdinal() {
        return HDD.getOrdinal();
    }
}
