/*
 * Wraps a linked GL program id and caches uniform and attribute locations by name, so repeated
 * lookups skip the GL query. The model-view-projection uniform location is looked up once in the
 * constructor, and ShaderManager uploads the matrix through it.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.opengl.GLES30;

import java.util.HashMap;
import java.util.Map;

public class Shader {
    private int mProgram = -1;
    private int mMatrixHandle = -1;
    private final Map<String, Integer> uniformLocations = new HashMap<>();
    private final Map<String, Integer> attributeLocations = new HashMap<>();

    public Shader(int program) {
        this.mProgram = program;
        // GL returns -1 if the program has no active uniform with this name, and uploads to -1 are
        // ignored.
        mMatrixHandle = GLES30.glGetUniformLocation(mProgram, "modelViewProjectionMatrix");
    }

    public int program() {
        return mProgram;
    }

    /**
     * Queries the location on every call instead of using the attribute cache.
     */
    public void disableVertexAttrib(String handle) {
        int mLocation = GLES30.glGetAttribLocation(mProgram, handle);
        GLES30.glDisableVertexAttribArray(mLocation);
    }

    public int getUniformLocation(String name) {
        if (name == null) {
            return -1;
        }
        Integer uniformLocation = uniformLocations.get(name);
        if (uniformLocation != null) {
            return uniformLocation;
        }
        int newLocation = GLES30.glGetUniformLocation(mProgram, name);
        // Misses are cached too, including -1 for unknown names, so each name is queried at most
        // once per Shader. A null name returns -1 without a query.
        uniformLocations.put(name, newLocation);
        return newLocation;
    }

    public int getAttribLocation(String name) {
        if (name == null) {
            return -1;
        }
        Integer attributeLocation = attributeLocations.get(name);
        if (attributeLocation != null) {
            return attributeLocation;
        }
        int newLocation = GLES30.glGetAttribLocation(mProgram, name);
        attributeLocations.put(name, newLocation);
        return newLocation;
    }

    public int getMatrixHandle() {
        return mMatrixHandle;
    }
}
