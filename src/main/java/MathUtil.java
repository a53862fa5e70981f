/**
 * Float maths for the 3D track code (CLDC 1.1 has no atan2 or acos). Angles are in radians.
 */
public class MathUtil {
    /**
     * Callers can test this constant to leave out debug output.
     */
    public static final boolean debug = false;

    public static float sin(float a) {
        return (float) Math.sin(a);
    }

    public static float cos(float a) {
        return (float) Math.cos(a);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static float abs(float v) {
        return v < 0.0F ? -v : v;
    }

    public static float min(float a, float b) {
        return a < b ? a : b;
    }

    public static float max(float a, float b) {
        return a > b ? a : b;
    }

    /** Arc tangent of y/x in [0, 2pi), from a polynomial for atan on [0, 1]. */
    public static float atan2(float y, float x) {
        float ax = abs(x), ay = abs(y);
        if (ax == 0.0F && ay == 0.0F) {
            return 0.0F;
        }
        // The smaller magnitude over the larger keeps t in [0, 1], the only range the polynomial
        // covers. The divisor is non-zero because the all-zero case has already returned.
        float t = min(ax, ay) / max(ax, ay);
        float s = t * t;
        float a = ((-0.0464964749F * s + 0.15931422F) * s - 0.327622764F) * s * t + t;
        if (ay > ax) {
            // When the angle is steeper than 45 degrees, the ratio was x/y, so the result is the
            // complement.
            a = 1.5707964F - a;
        }
        if (x < 0.0F) {
            a = 3.1415927F - a;
        }
        // Example: atan2(-1, 0) gives t = 0, then pi/2 from the swap, then 2pi - pi/2 = 3pi/2.
        return y < 0.0F ? 6.2831855F - a : a;
    }

    /** Arc cosine in [0, pi]; the argument is clamped to [-1, 1]. */
    public static float acos(float x) {
        // The clamp keeps 1 - x * x at zero or above, so sqrt never gets a negative argument.
        // Because y is never negative, the result stays in [0, pi].
        x = max(-1.0F, min(1.0F, x));
        return atan2(sqrt(1.0F - x * x), x);
    }

    public static float approach(float current, float target, float step) {
        // The result never passes target, as long as step is not negative.
        if (current < target) {
            return min(current + step, target);
        }
        return max(current - step, target);
    }

    /** Linear map of v from [inA, inB] to [outA, outB]; v is clamped into the input range. */
    public static float mapRange(float v, float inA, float inB, float outA, float outB) {
        float t = (v - inA) / (inB - inA);
        t = max(0.0F, min(1.0F, t));
        // Example: mapRange(5, 0, 10, 100, 200) gives t = 0.5, so the result is 150.
        return outA + (outB - outA) * t;
    }

    /** Piecewise linear map: outA at inA, outMid half way, outB at inB. */
    public static float mapRange(float v, float inA, float inB, float outA, float outMid, float outB) {
        float mid = (inA + inB) / 2.0F;
        // The sign test works whichever way round inA and inB are. A v exactly at mid takes the
        // second half, which also gives outMid.
        if ((v - mid) * (inB - inA) < 0.0F) {
            return mapRange(v, inA, mid, outA, outMid);
        }
        return mapRange(v, mid, inB, outMid, outB);
    }

    /** Wraps value into [min, max). */
    public static float wrap(float value, float min, float max) {
        float span = max - min;
        // span must be positive or these loops never end. Each pass moves value by one span, so a
        // value far out of range costs many passes.
        while (value < min) {
            value += span;
        }
        while (value >= max) {
            value -= span;
        }
        return value;
    }

    public static float distance2d(float x1, float z1, float x2, float z2) {
        return sqrt((x2 - x1) * (x2 - x1) + (z2 - z1) * (z2 - z1));
    }

    public static String format(float v) {
        return String.valueOf(v);
    }

    public static void printFloat(String name, float v) {
        System.out.println(name + " = " + format(v));
    }
}
