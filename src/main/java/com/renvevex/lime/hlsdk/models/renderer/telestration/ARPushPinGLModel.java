package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;
import android.opengl.GLES30;

import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The push pin mesh, drawn once per AR push pin with the pin's colour and matrices.
 * <p>
 * {@link #load} reads a Wavefront OBJ subset: "v x y z" positions, "vn x y z" normals and "f"
 * faces of three or more corners written "v", "v/vt", "v//vn" or "v/vt/vn" (1-based, or negative
 * to count back from the last one read). Faces are split into triangle fans; a triangle whose
 * corners lack normals gets its face normal. Comments (#) and other statements are skipped. The
 * pin stands on its y axis in metres, with its tip at the origin.
 */
public class ARPushPinGLModel {

    public static final float[] AMBIENT_COLOR = new float[]{1.0f, 1.0f, 1.0f};
    public static final float[] SPECULAR_COLOR = new float[]{1.0f, 1.0f, 1.0f};

    private FloatBuffer positions;
    private FloatBuffer normals;
    private final int vertexCount;

    private ARPushPinGLModel(FloatBuffer positions, FloatBuffer normals, int vertexCount) {
        this.positions = positions;
        this.normals = normals;
        this.vertexCount = vertexCount;
    }

    public static ARPushPinGLModel load(InputStream inputStream) throws IOException {
        List<float[]> readPositions = new ArrayList<>();
        List<float[]> readNormals = new ArrayList<>();
        List<Float> outPositions = new ArrayList<>();
        List<Float> outNormals = new ArrayList<>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] tokens = line.split("\\s+");
            try {
                switch (tokens[0]) {
                    case "v":
                        readPositions.add(readVector(tokens));
                        break;
                    case "vn":
                        readNormals.add(readVector(tokens));
                        break;
                    case "f":
                        readFace(tokens, readPositions, readNormals, outPositions, outNormals);
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                throw new IOException("Bad mesh line " + lineNumber + ": " + line, e);
            }
        }

        if (outPositions.isEmpty()) {
            throw new IOException("The mesh has no faces");
        }
        return new ARPushPinGLModel(toBuffer(outPositions), toBuffer(outNormals), outPositions.size() / 3);
    }

    private static float[] readVector(String[] tokens) {
        if (tokens.length < 4) {
            throw new IllegalArgumentException("Three coordinates expected");
        }
        return new float[]{Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3])};
    }

    private static void readFace(String[] tokens, List<float[]> positions, List<float[]> normals,
                                 List<Float> outPositions, List<Float> outNormals) {
        int corners = tokens.length - 1;
        if (corners < 3) {
            throw new IllegalArgumentException("A face needs three corners");
        }
        float[][] cornerPositions = new float[corners][];
        float[][] cornerNormals = new float[corners][];
        for (int i = 0; i < corners; i++) {
            String[] parts = tokens[i + 1].split("/", -1);
            cornerPositions[i] = positions.get(resolveIndex(parts[0], positions.size()));
            if (parts.length > 2 && !parts[2].isEmpty()) {
                cornerNormals[i] = normals.get(resolveIndex(parts[2], normals.size()));
            }
        }
        for (int i = 1; i + 1 < corners; i++) {
            int[] triangle = {0, i, i + 1};
            float[] faceNormal = null;
            for (int corner : triangle) {
                float[] normal = cornerNormals[corner];
                if (normal == null) {
                    if (faceNormal == null) {
                        faceNormal = faceNormal(cornerPositions[0], cornerPositions[i], cornerPositions[i + 1]);
                    }
                    normal = faceNormal;
                }
                for (int axis = 0; axis < 3; axis++) {
                    outPositions.add(cornerPositions[corner][axis]);
                    outNormals.add(normal[axis]);
                }
            }
        }
    }

    private static int resolveIndex(String token, int count) {
        int index = Integer.parseInt(token);
        int resolved = index < 0 ? count + index : index - 1;
        if (index == 0 || resolved < 0 || resolved >= count) {
            throw new IndexOutOfBoundsException("No element " + index);
        }
        return resolved;
    }

    private static float[] faceNormal(float[] a, float[] b, float[] c) {
        float[] u = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        float[] v = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        float[] n = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
        float length = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        if (length > 0) {
            n[0] /= length;
            n[1] /= length;
            n[2] /= length;
        }
        return n;
    }

    private static FloatBuffer toBuffer(List<Float> values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Float value : values) {
            buffer.put(value);
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * Points the position and normal attributes at the mesh.
     */
    public void bind(int positionAttribute, int normalAttribute) {
        positions.position(0);
        GLES30.glVertexAttribPointer(positionAttribute, 3, GLES30.GL_FLOAT, false, 0, positions);
        GLES30.glEnableVertexAttribArray(positionAttribute);
        normals.position(0);
        GLES30.glVertexAttribPointer(normalAttribute, 3, GLES30.GL_FLOAT, false, 0, normals);
        GLES30.glEnableVertexAttribArray(normalAttribute);
    }

    /**
     * Draws one pin: the pin sets its colour, model and normal matrices, then the bound mesh is
     * drawn.
     */
    public void render(ARTelestrationDrawablePushPin pushPin, Shader shader, Rect dims) {
        pushPin.render(shader, dims);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, vertexCount);
    }

    public void unbind(int positionAttribute, int normalAttribute) {
        GLES30.glDisableVertexAttribArray(positionAttribute);
        GLES30.glDisableVertexAttribArray(normalAttribute);
    }

    /**
     * Drops the mesh buffers.
     */
    public void tearDown() {
        positions = null;
        normals = null;
    }
}
