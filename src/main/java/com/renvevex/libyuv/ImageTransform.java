package com.renvevex.libyuv;

import java.nio.ByteBuffer;

/**
 * Scaling of NV21 frames: a full-size Y plane followed by one plane of interleaved V and U
 * samples, one pair per 2x2 block of pixels. Each output sample is interpolated bilinearly from
 * the four nearest input samples, pixel centres aligned, so halving a frame averages each 2x2
 * block.
 */
public class ImageTransform {

    private ImageTransform() {
    }

    /**
     * Scales the NV21 frame in {@code src} (srcWidth x srcHeight) into {@code dst} (dstWidth x
     * dstHeight). Both buffers are read and written by absolute index from 0; their positions
     * are left alone. {@code dst} must hold dstWidth * dstHeight plus the chroma plane,
     * 2 * ceil(dstWidth / 2) * ceil(dstHeight / 2) bytes.
     */
    public static void scaleYuv(ByteBuffer src, int srcWidth, int srcHeight,
                                ByteBuffer dst, int dstWidth, int dstHeight) {
        scalePlane(src, 0, srcWidth, srcHeight, 1, 0, dst, 0, dstWidth, dstHeight);
        int srcChromaWidth = (srcWidth + 1) / 2;
        int srcChromaHeight = (srcHeight + 1) / 2;
        int dstChromaWidth = (dstWidth + 1) / 2;
        int dstChromaHeight = (dstHeight + 1) / 2;
        int srcVu = srcWidth * srcHeight;
        int dstVu = dstWidth * dstHeight;
        // V at even offsets, U at odd ones.
        for (int channel = 0; channel < 2; channel++) {
            scalePlane(src, srcVu, srcChromaWidth, srcChromaHeight, 2, channel,
                    dst, dstVu, dstChromaWidth, dstChromaHeight);
        }
    }

    /**
     * Scales one channel whose samples are {@code step} bytes apart, starting {@code channel}
     * bytes into each row.
     */
    private static void scalePlane(ByteBuffer src, int srcOffset, int srcWidth, int srcHeight,
                                   int step, int channel,
                                   ByteBuffer dst, int dstOffset, int dstWidth, int dstHeight) {
        float xRatio = (float) srcWidth / dstWidth;
        float yRatio = (float) srcHeight / dstHeight;
        int srcStride = srcWidth * step;
        int dstStride = dstWidth * step;
        for (int y = 0; y < dstHeight; y++) {
            float sy = clamp((y + 0.5f) * yRatio - 0.5f, srcHeight - 1);
            int y0 = (int) sy;
            int y1 = Math.min(y0 + 1, srcHeight - 1);
            float fy = sy - y0;
            for (int x = 0; x < dstWidth; x++) {
                float sx = clamp((x + 0.5f) * xRatio - 0.5f, srcWidth - 1);
                int x0 = (int) sx;
                int x1 = Math.min(x0 + 1, srcWidth - 1);
                float fx = sx - x0;
                int row0 = srcOffset + y0 * srcStride + channel;
                int row1 = srcOffset + y1 * srcStride + channel;
                float top = sample(src, row0 + x0 * step) * (1 - fx) + sample(src, row0 + x1 * step) * fx;
                float bottom = sample(src, row1 + x0 * step) * (1 - fx) + sample(src, row1 + x1 * step) * fx;
                int value = Math.round(top * (1 - fy) + bottom * fy);
                dst.put(dstOffset + y * dstStride + x * step + channel, (byte) value);
            }
        }
    }

    private static float clamp(float value, int max) {
        return Math.max(0f, Math.min(value, max));
    }

    private static int sample(ByteBuffer buffer, int index) {
        return buffer.get(index) & 0xff;
    }
}
