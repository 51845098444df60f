package com.renvevex.libballyhooj.gss.models;

/**
 * An arrow placed on an AR surface: its vertices as xyzw quadruples and the correction matrix that
 * maps them into the viewer's world.
 */
public class ARArrow extends Ownable {

    private float[] vertices;
    private String color;
    private float[] correctionMatrix;

    public float[] getVertices() {
        return vertices;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }
}
