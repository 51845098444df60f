/*
 * Checks that halving a 4x4 image with interleaved VU chroma averages each 2x2 block of luma and
 * each group of four chroma pairs.
 */
package com.renvevex.libyuv;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ImageTransformTest {

    @Test
    public void halvingAveragesEachBlockOfBothPlanes() {
        ByteBuffer src = ByteBuffer.wrap(new byte[] {
                0, 4, 8, 12,
                16, 20, 24, 28,
                32, 36, 40, 44,
                48, 52, 56, 60,
                // V U pairs of the four 2x2 blocks
                100, (byte) 200, 110, (byte) 210,
                120, (byte) 220, (byte) 130, (byte) 230});
        // Four luma bytes for the 2x2 result plus one VU pair, the chroma of its single 2x2 block.
        ByteBuffer dst = ByteBuffer.allocate(2 * 2 + 2);

        ImageTransform.scaleYuv(src, 4, 4, dst, 2, 2);

        // Top-left luma (0+4+16+20)/4 = 10, then 18, 42 and 50; V (100+110+120+130)/4 = 115 and U
        // (200+210+220+230)/4 = 215, so bytes are read as unsigned.
        assertArrayEquals(new byte[] {10, 18, 42, 50, 115, (byte) 215}, dst.array());
    }
}
