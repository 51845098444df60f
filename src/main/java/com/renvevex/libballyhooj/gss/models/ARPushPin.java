package com.renvevex.libballyhooj.gss.models;

/**
 * A pin placed in AR world space by its pose matrix, with the correction matrix that maps it into
 * the viewer's world.
 */
public class ARPushPin extends Ownable {

    private float zIndex;
    private String color;
    private float[] pose;
    private float[] correctionMatrix;

    public void setzIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float[] getPose() {
        return pose;
    }

    public void setPose(float[] pose) {
        this.pose = pose;
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }
}
