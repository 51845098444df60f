package com.renvevex.tinysplinej;

/**
 * Evaluates a clamped B-spline: a smooth curve drawn by its control points that starts at the
 * first one and ends at the last one (with degree 3, a cubic curve whose inner control points
 * pull it without being on it).
 */
public class TinySplineJ {
    /** The degree is not below the number of control points, or negative. */
    public static final int ERROR_DEGREE = -1;
    /** Dimension below 1, too few coordinates in the control points, or no room for output. */
    public static final int ERROR_INPUT = -2;

    private TinySplineJ() {
    }

    /**
     * Samples the clamped uniform B-spline of {@code degree} over the first {@code controlPointCount}
     * points of {@code controlPoints} (each {@code dimension} floats) into {@code out}: as many
     * points as {@code out} holds, the first at the curve's start, then one every {@code step} of
     * the curve's parameter (0 to 1), spread wider if needed so the last one is the curve's end.
     *
     * @return the number of points written, or a negative ERROR_ value
     */
    public static int createBezierCurve(int dimension, int degree, float[] controlPoints,
                                        int controlPointCount, float step, float[] out) {
        if (degree < 0 || degree >= controlPointCount) {
            return ERROR_DEGREE;
        }
        int count = dimension < 1 ? 0 : out.length / dimension;
        if (dimension < 1 || controlPoints.length < controlPointCount * dimension || count < 1) {
            return ERROR_INPUT;
        }
        float[] knots = clampedKnots(controlPointCount, degree);
        float spacing = count > 1 ? Math.max(step, 1f / (count - 1)) : 0f;
        float[] work = new float[(degree + 1) * dimension];
        for (int i = 0; i < count; i++) {
            float u = Math.min(1f, i * spacing);
            evaluate(controlPoints, dimension, degree, knots, controlPointCount, u, work);
            System.arraycopy(work, 0, out, i * dimension, dimension);
        }
        return count;
    }

    /**
     * degree + 1 zeros, evenly spaced inner knots, degree + 1 ones.
     */
    private static float[] clampedKnots(int n, int degree) {
        float[] knots = new float[n + degree + 1];
        int segments = n - degree;
        for (int i = 0; i < knots.length; i++) {
            int k = Math.min(Math.max(i - degree, 0), segments);
            knots[i] = (float) k / segments;
        }
        return knots;
    }

    /**
     * De Boor's algorithm; the point at {@code u} is left in the first {@code dimension} floats of
     * {@code work}.
     */
    private static void evaluate(float[] ctrl, int dim, int degree, float[] knots, int n, float u,
                                 float[] work) {
        // knot span k with knots[k] <= u < knots[k + 1]; u = 1 takes the last non-empty span
        int k = degree;
        while (k < n - 1 && u >= knots[k + 1]) {
            k++;
        }
        for (int j = 0; j <= degree; j++) {
            System.arraycopy(ctrl, (k - degree + j) * dim, work, j * dim, dim);
        }
        for (int r = 1; r <= degree; r++) {
            for (int j = degree; j >= r; j--) {
                int i = k - degree + j;
                float denominator = knots[i + degree - r + 1] - knots[i];
                float alpha = denominator == 0 ? 0 : (u - knots[i]) / denominator;
                for (int d = 0; d < dim; d++) {
                    work[j * dim + d] = (1 - alpha) * work[(j - 1) * dim + d] + alpha * work[j * dim + d];
                }
            }
        }
        System.arraycopy(work, degree * dim, work, 0, dim);
    }
}
