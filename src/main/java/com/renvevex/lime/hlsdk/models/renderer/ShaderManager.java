/*
 * Compiles and links GL programs from raw resource files, caches them by name as Shader objects,
 * and holds one orthographic projection matrix shared by all of them. updateViewMatrix rebuilds
 * that matrix when the surface size changes. activateShader binds a program and uploads the matrix
 * to its modelViewProjectionMatrix uniform. All methods issue GL calls, so they need a current GL
 * context on the calling thread, and tearDown deletes every cached program.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ShaderManager {

    private HashMap<String, Shader> mShaders;
    /**
     * All zeros until the first updateViewMatrix with a non-zero size.
     */
    private float[] mModelViewProjectionMatrix;
    private int mWidth;
    private int mHeight;

    public ShaderManager() {

        mShaders = new HashMap<>();
        mModelViewProjectionMatrix = new float[16];
        mWidth = 0;
        mHeight = 0;
    }

    public void setup() {

        // Starts with a fresh, empty program cache.
        mShaders = new HashMap<>();
    }

    public void tearDown() {

        for (Map.Entry<String, Shader> entry : mShaders.entrySet()) {
            _destroyShader(entry.getValue());
        }
        mShaders.clear();
    }

    /**
     * A cached name is returned as is, even when called with different resource ids. A failed link
     * yields a Shader with program -1, which is still cached.
     */
    public Shader createShader(String name, int vertexResourceId, int fragmentResourceId) {
        Shader shader = mShaders.get(name);
        if (shader != null) {
            return shader;
        }

        Timber.d("opengl3 shader name: %s", name);
        int program = _buildProgram(vertexResourceId, fragmentResourceId);
        shader = new Shader(program);
        mShaders.put(name, shader);
        return shader;
    }

    public void activateShader(Shader shader) {
        activateShader(shader, true);
    }

    public void activateShader(Shader shader, boolean updateMVPMatrix) {
        // glUniformMatrix4fv writes to the currently bound program, so glUseProgram has to come
        // first.
        GLES30.glUseProgram(shader.program());
        if (updateMVPMatrix) {
            GLES30.glUniformMatrix4fv(shader.getMatrixHandle(), 1, false, mModelViewProjectionMatrix, 0);
        }
    }

    public void updateViewMatrix(Rect screenSize) {
        // Width and height start at 0, so the first call with a real size always builds the
        // matrix, and later calls with the same size do nothing.
        if (screenSize.width() != mWidth || screenSize.height() != mHeight) {
            mWidth = (int) screenSize.width();
            mHeight = (int) screenSize.height();

            float[] projectionMatrix = new float[16];
            Matrix.setIdentityM(projectionMatrix, 0);
            float viewWidth = mWidth;
            float viewHeight = mHeight;
            float near = -100f;
            float far = 100f;
            // Maps pixel coordinates with a bottom-left origin onto clip space. Example for
            // 1080x1920: x from 0 to 1080 and y from 0 to 1920 both map to -1 to 1, and z from
            // -100 to 100 stays visible.
            Matrix.orthoM(projectionMatrix, 0, 0, viewWidth, 0, viewHeight, near, far);

            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);

            // The model matrix is identity, so the stored result equals the projection.
            Matrix.multiplyMM(mModelViewProjectionMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        }
    }

    private int _buildProgram(int vertexRes, int fragmentRes) {
        int vertexShader = _loadShader(GLES30.GL_VERTEX_SHADER, vertexRes);
        int fragmentShader = _loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentRes);

        int program = GLES30.glCreateProgram();

        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);

        GLES30.glLinkProgram(program);
        // Deleting the shaders after linking only flags them; GL frees them when the program is
        // deleted, and the linked program keeps working.
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);
        int[] linkStatus = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
        // On link failure the info log is written out, the program is deleted and -1 is returned.
        if (linkStatus[0] != GLES30.GL_TRUE) {
            Timber.e("Could not link program: ");
            Timber.e(GLES30.glGetProgramInfoLog(program));
            GLES30.glDeleteProgram(program);
            program = -1;
        }
        return program;
    }

    private void _destroyShader(Shader shader) {
        // 0 is never a valid program name in GL, so it is skipped.
        if (shader.program() != 0) {
            GLES30.glDeleteProgram(shader.program());
        }
    }

    private int _loadShader(int shaderType, int resourceId) {
        String shaderCode = _rawFileToString(resourceId);
        int shader = GLES30.glCreateShader(shaderType);
        GLES30.glShaderSource(shader, shaderCode);
        GLES30.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
        // Compile errors are logged together with the GL info log.
        if (compileStatus[0] == 0) {
            Timber.e("Could not compile shader " + shaderType + ":");
            Timber.e(GLES30.glGetShaderInfoLog(shader));
            GLES30.glDeleteShader(shader);
        }
        return shader;
    }

    private String _rawFileToString(int resourceId) {
        // Reads the whole resource into one byte array sized by available() and decodes it with
        // the platform default charset. try-with-resources closes the stream, and any exception is
        // logged and null returned.
        try (InputStream iS = HLGssVideoManager.getInstance().getContext().getResources().openRawResource(resourceId)) {
            int size = iS.available();
            byte[] buffer = new byte[size];
            iS.read(buffer, 0, size);
            return new String(buffer);
        } catch (Exception e) {
            Timber.e("_rawFileToString(" + resourceId + ") failed: " + e.getMessage());
        }
        return null;
    }
}
