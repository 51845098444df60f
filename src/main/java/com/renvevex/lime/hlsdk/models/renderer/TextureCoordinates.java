/*
 * Makes direct, native-order float buffers of texture coordinates, the form GL vertex attribute
 * pointers read from client memory.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class TextureCoordinates {

    private TextureCoordinates() {
    }

    static FloatBuffer newInstance() {
        return newInstance(TEXTURES_DEFAULT);
    }

    static FloatBuffer newInstance(float[] coordinates) {
        if (coordinates == null) {
            return null;
        }

        // Eight floats of four bytes each, that is four (s, t) pairs for one quad. An array longer
        // than eight floats makes put throw, and null input returns null.
        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 8);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer textureCoords = bb.asFloatBuffer();
        textureCoords.put(coordinates).position(0);
        return textureCoords;
    }

    /**
     * Corner pairs (0,1), (0,0), (1,0), (1,1).
     */
    private static final float[] TEXTURES_DEFAULT = new float[]{0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f};
}
