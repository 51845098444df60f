/*
 * Stand-in for the OpenTok Android SDK's BaseVideoCapturer (the SDK's build cannot load here): a
 * custom video source of a publisher in the in-process video service (see Session). Each frame
 * provided is turned upright (rotated clockwise by its rotation, after mirroring when asked),
 * converted to I420 and sent to the subscribers of the publisher's stream.
 */
package com.opentok.android;

import java.nio.ByteBuffer;

import timber.log.Timber;

public abstract class BaseVideoCapturer {
    /** Y plane, then interleaved V and U. */
    static final int FORMAT_NV21 = 1;
    /** Y plane, then U plane, then V plane. */
    static final int FORMAT_I420 = 3;
    /** Four bytes per pixel in the order A, R, G, B. */
    static final int FORMAT_ARGB = 10;

    /** What the capturer produces. */
    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
        public int expectedDelay;
    }

    /** The publisher this capturer feeds, set when it is built with it. */
    volatile PublisherKit publisher;

    /** Called once, before the first capture starts. */
    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * @param data     the frame from index 0 (its position is not changed)
     * @param rotation clockwise degrees, a multiple of 90
     * @param metadata not carried
     */
    public void provideBufferFrame(ByteBuffer data, int format, int width, int height, int rotation,
                                   boolean mirror, byte[] metadata) {
        ByteBuffer source = data.duplicate();
        source.clear();
        byte[] bytes = new byte[Math.min(source.remaining(), frameSize(format, width, height))];
        source.get(bytes);
        provideByteArrayFrame(bytes, format, width, height, rotation, mirror);
    }

    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation,
                                      boolean mirror) {
        PublisherKit target = publisher;
        if (target == null) {
            return;
        }
        if (data.length < frameSize(format, width, height)) {
            Timber.w("dropped a frame of format %d: %d bytes for %dx%d", format, data.length, width, height);
            return;
        }
        byte[] i420 = toI420(data, format, width, height);
        int turns = ((rotation / 90) % 4 + 4) % 4;
        boolean sideways = turns % 2 == 1;
        target.sendFrame(orient(i420, width, height, turns, mirror),
                sideways ? height : width, sideways ? width : height);
    }

    private static int frameSize(int format, int width, int height) {
        if (format == FORMAT_ARGB) {
            return width * height * 4;
        }
        if (format == FORMAT_NV21 || format == FORMAT_I420) {
            return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        }
        return Integer.MAX_VALUE;
    }

    private static byte[] toI420(byte[] data, int format, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        int ySize = width * height;
        byte[] i420 = new byte[ySize + 2 * chromaSize];
        if (format == FORMAT_I420) {
            System.arraycopy(data, 0, i420, 0, i420.length);
        } else if (format == FORMAT_NV21) {
            System.arraycopy(data, 0, i420, 0, ySize);
            for (int i = 0; i < chromaSize; i++) {
                i420[ySize + chromaSize + i] = data[ySize + 2 * i];
                i420[ySize + i] = data[ySize + 2 * i + 1];
            }
        } else {
            // BT.601 studio range; chroma from the top-left pixel of each 2x2 block
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int p = (y * width + x) * 4;
                    int r = data[p + 1] & 0xff;
                    int g = data[p + 2] & 0xff;
                    int b = data[p + 3] & 0xff;
                    i420[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if (x % 2 == 0 && y % 2 == 0) {
                        int c = (y / 2) * chromaWidth + x / 2;
                        i420[ySize + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        i420[ySize + chromaSize + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        }
        return i420;
    }

    private static byte[] orient(byte[] i420, int width, int height, int turns, boolean mirror) {
        if (turns == 0 && !mirror) {
            return i420;
        }
        byte[] out = new byte[i420.length];
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int ySize = width * height;
        int chromaSize = chromaWidth * chromaHeight;
        orientPlane(i420, 0, width, height, out, turns, mirror);
        orientPlane(i420, ySize, chromaWidth, chromaHeight, out, turns, mirror);
        orientPlane(i420, ySize + chromaSize, chromaWidth, chromaHeight, out, turns, mirror);
        return out;
    }

    /** Writes the plane at {@code offset} of {@code in} to the same offset of {@code out}. */
    private static void orientPlane(byte[] in, int offset, int width, int height, byte[] out,
                                    int turns, boolean mirror) {
        int outWidth = turns % 2 == 1 ? height : width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = mirror ? width - 1 - x : x;
                int ox;
                int oy;
                switch (turns) {
                    case 1: ox = height - 1 - y; oy = sx; break;
                    case 2: ox = width - 1 - sx; oy = height - 1 - y; break;
                    case 3: ox = y; oy = width - 1 - sx; break;
                    default: ox = sx; oy = y; break;
                }
                out[offset + oy * outWidth + ox] = in[offset + y * width + x];
            }
        }
    }
}
