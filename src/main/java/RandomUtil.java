import java.util.Random;

public class RandomUtil {

    public static Random random = new Random();

    /**
     * The result carries the sign of nextInt, so it lies strictly between -div and div.
     */
    public static int randomSigned(int div) {
        if (div == 0) {
            return 0;
        }
        return random.nextInt() % div;
    }

    public static int randomNonNegative(int div) {
        if (div == 0) {
            return 0;
        }
        // The remainder is taken before abs, so the result stays below |div|.
        return Math.abs(random.nextInt() % div);
    }

    /**
     * Both ends are inclusive: randomRange(3, 5) yields 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        int range = 1 + (max - min);
        return randomNonNegative(range) + min;
    }
}
