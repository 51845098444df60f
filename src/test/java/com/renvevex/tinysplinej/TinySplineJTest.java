package com.renvevex.tinysplinej;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class TinySplineJTest {
    private static final float[] POINTS = {
            0, 0, 0,
            1, 2, 0,
            2, -1, 1,
            3, 3, 1,
            4, 0, 2};

    @Test
    public void curveRunsFromTheFirstToTheLastPoint() {
        // as CurveSmoother asks: 10 samples per control point, step 1 / samples
        float[] out = new float[5 * 10 * 3];

        int written = TinySplineJ.createBezierCurve(3, 3, POINTS, 5, 1f / 50, out);

        assertEquals(50, written);
        assertArrayEquals(new float[] {0, 0, 0}, Arrays.copyOfRange(out, 0, 3), 1e-5f);
        assertArrayEquals(new float[] {4, 0, 2}, Arrays.copyOfRange(out, out.length - 3, out.length), 1e-5f);
    }

    @Test
    public void tooFewPointsForTheDegreeIsAnError() {
        assertTrue(TinySplineJ.createBezierCurve(3, 3, POINTS, 3, 1f / 30, new float[90]) < 0);
    }
}
