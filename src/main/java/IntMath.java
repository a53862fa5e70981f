/**
 * Integer helpers for maximum, clamping, wrapping into a range, stepping toward a target and
 * linear remapping.
 */
public class IntMath {

    public static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /**
     * Moves by step without overshooting: current 0, target 5 and step 2 give 2, while current 4
     * gives 5; a step of 0 or less jumps straight to target.
     */
    public static int stepToward(int current, int target, int step) {
        if (step <= 0) {
            return target;
        }
        if (current + step < target) {
            return current + step;
        }
        if (current - step > target) {
            return current - step;
        }
        return target;
    }

    public static int remap(int value, int inMin, int inMax, int outMin, int outMax) {
        if (value < inMin) {
            value = inMin;
        }
        if (value > inMax) {
            value = inMax;
        }
        if (inMin == inMax) {
            return inMin;
        }
        // Clamps first, then multiplies before dividing so integer division loses less: remap(5,
        // 0, 10, 0, 100) gives 50.
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    public static int wrap(int value, int min, int max) {
        // For example, wrap(-1, 0, 3) adds the range of 4 once and gives 3.
        int range = max - min + 1;
        while (value < min) {
            value += range;
        }
        while (value > max) {
            value -= range;
        }
        return value;
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
