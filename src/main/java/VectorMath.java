/**
 * Two-dimensional vector helpers on float arrays of length 2 that either change their first
 * argument in place or write into an out array; the segment functions treat the components as X
 * and Z. distanceToSegmentXZ works in the shared scratchA and scratchB arrays, so overlapping
 * calls overwrite each other's values.
 */
public class VectorMath {

    public static float[] scratchA = new float[2];
    public static float[] scratchB = new float[2];

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }

    public static void scale(float[] v, float scalar) {
        v[0] *= scalar;
        v[1] *= scalar;
    }

    /**
     * Multiplies by the reciprocal; a divisor of 0 gives infinite or NaN components.
     */
    public static void divide(float[] v, float divisor) {
        float inv = 1.0f / divisor;
        v[0] *= inv;
        v[1] *= inv;
    }

    public static float length(float[] v) {
        return MathUtil.sqrt(v[0] * v[0] + v[1] * v[1]);
    }

    public static float lengthSquared(float[] v) {
        return v[0] * v[0] + v[1] * v[1];
    }

    public static void negate(float[] v) {
        v[0] = -v[0];
        v[1] = -v[1];
    }

    public static void add(float[] v, float[] other) {
        v[0] += other[0];
        v[1] += other[1];
    }

    public static void subtract(float[] v, float[] other) {
        v[0] -= other[0];
        v[1] -= other[1];
    }

    public static void difference(float[] out, float[] a, float[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    /**
     * Takes source first and destination second, unlike difference, which takes its output first.
     */
    public static void copy(float[] src, float[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static float distance(float[] a, float[] b) {
        return MathUtil.sqrt(distanceSquared(a, b));
    }

    /**
     * Skips the square root, for comparisons where the squared value is enough.
     */
    public static float distanceSquared(float[] a, float[] b) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        return dx * dx + dy * dy;
    }

    /**
     * Solves a0 + r(a1 - a0) = b0 + s(b1 - b0) and needs both fractions in 0..1, endpoints
     * included. For example, (0,0)-(2,2) against (0,2)-(2,0) gives denom -8, rn -4 and sn -4, so r
     * = s = 0.5 and the point is (1,1).
     */
    public static boolean segmentIntersect(float[] a0, float[] a1, float[] b0, float[] b1, float[] out) {
        float denom = (a1[0] - a0[0]) * (b1[1] - b0[1]) - (a1[1] - a0[1]) * (b1[0] - b0[0]);
        float rn = (a0[1] - b0[1]) * (b1[0] - b0[0]) - (a0[0] - b0[0]) * (b1[1] - b0[1]);
        float sn = (a0[1] - b0[1]) * (a1[0] - a0[0]) - (a0[0] - b0[0]) * (a1[1] - a0[1]);
        float r = rn / denom;
        float s = sn / denom;
        // parallel segments give NaN here and count as no intersection
        if (r >= 0.0f && r <= 1.0f && s >= 0.0f && s <= 1.0f) {
            if (MathUtil.debug) {
                System.out.println("v3_LineIntersectionXZ:");
                System.out.println("va = " + MathUtil.format(a0[0]) + ", " + MathUtil.format(a0[1]));
                System.out.println("vb = " + MathUtil.format(a1[0]) + ", " + MathUtil.format(a1[1]));
                System.out.println("vc = " + MathUtil.format(b0[0]) + ", " + MathUtil.format(b0[1]));
                System.out.println("vd = " + MathUtil.format(b1[0]) + ", " + MathUtil.format(b1[1]));
                MathUtil.printFloat("rn", rn);
                MathUtil.printFloat("sn", sn);
                MathUtil.printFloat("r", r);
                MathUtil.printFloat("s", s);
            }
            // out may be null when only the yes or no answer is needed.
            if (out != null) {
                out[0] = a0[0] + r * (a1[0] - a0[0]);
                out[1] = a0[1] + r * (a1[1] - a0[1]);
            }
            return true;
        }
        return false;
    }

    // Returns the distance from point to the segment, squared when isSquared is set, -1 if the point lies before start, -2 if past end.
    public static float distanceToSegmentXZ(float[] start, float[] end, float[] point, boolean isSquared) {
        scratchA[0] = point[0] - start[0];
        scratchA[1] = point[1] - start[1];
        scratchB[0] = end[0] - start[0];
        scratchB[1] = end[1] - start[1];
        float dot = dot(scratchA, scratchB);
        if (dot < 0.0f) {
            return -1.0f;
        }
        float lenSq = lengthSquared(scratchB);
        // Uses >=, so a point projecting exactly onto end also returns -2, as does every point
        // when start equals end, since dot and lenSq are then both 0.
        if (dot >= lenSq) {
            return -2.0f;
        }
        // Example: start (0,0), end (4,0) and point (1,3) give dot 4, lenSq 16 and t 0.25, so the
        // foot is (1,0) and the squared result is 9.
        float t = dot / lenSq;
        float dx = point[0] - (start[0] + t * scratchB[0]);
        float dz = point[1] - (start[1] + t * scratchB[1]);
        return isSquared ? dx * dx + dz * dz : MathUtil.sqrt(dx * dx + dz * dz);
    }

    /**
     * t is not clamped: 0 keeps v, 1 reaches target, and values outside that range extrapolate.
     */
    public static void lerpInPlace(float[] v, float[] target, float t) {
        v[0] += (target[0] - v[0]) * t;
        v[1] += (target[1] - v[1]) * t;
    }

    public static void lerp(float[] a, float[] b, float t, float[] out) {
        out[0] = a[0] + (b[0] - a[0]) * t;
        out[1] = a[1] + (b[1] - a[1]) * t;
    }
}
