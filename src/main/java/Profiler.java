/*
 * Collects millisecond timings per label in a shared Hashtable while enabled is true. begin stamps
 * the start time and remembers the label; end takes the elapsed time and passes it to record,
 * which updates the count, zero count, min, max, totals and average. Only one label is open at a
 * time: a nested begin replaces currentLabel, so end records against the label begun last.
 */
import java.util.Hashtable;

public class Profiler {

    public static boolean enabled = false;
    public static Hashtable stats = new Hashtable();


    public static String currentLabel;

    static class Stats {
        public long minTime = Long.MAX_VALUE;
        public long maxTime = Long.MIN_VALUE;
        public long totalTime = 0;
        public long count = 0;
        public long zeroCount = 0;
        /**
         * Integer average, recomputed on every record; 7 ms over 2 calls gives 3. accumulated and
         * totalTime both grow by the same amounts.
         */
        public long average;
        public long startTime;
        public long accumulated;
    }

    private static Stats statsFor(String label) {
        Stats retval = (Stats)stats.get(label);
        if (retval == null) {
            retval = new Stats();
            stats.put(label, retval);
        }
        return retval;
    }
    public static void begin(String label) {
        if (!enabled) {
            return;
        }
        Stats s = statsFor(label);
        s.startTime = System.currentTimeMillis();
        currentLabel = label;
    }

    /**
     * Needs a preceding begin, because currentLabel is used as a Hashtable key and Hashtable
     * rejects null keys.
     */
    public static void end() {
        if (!enabled) {
            return;
        }
        long endTime = System.currentTimeMillis();
        Stats s = statsFor(currentLabel);
        Profiler.record(currentLabel, endTime - s.startTime);
    }

    public static void record(String label, long time) {
        if (!Profiler.enabled) {
            return;
        }
        Stats s = statsFor(label);
        s.accumulated += time;
        s.count++;
        if (time == 0) {
            s.zeroCount++;
        }
        if (time < s.minTime) {
            s.minTime = time;
        }
        if (time > s.maxTime) {
            s.maxTime = time;
        }
        s.totalTime += time;
        s.average = s.totalTime / s.count;
    }

}
