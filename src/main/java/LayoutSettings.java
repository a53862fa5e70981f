/**
 * Seven parallel per-level tables, display and rendering toggles, and pool and cache sizes chosen
 * by screen class.
 */
public class LayoutSettings {

    public static int[] levelNodeModes = {1, 1, 1, 2, 2, 2, 3};
    public static int[] levelHeights = {1, 1, 1, 2, 2, 2, 1};
    public static int[] levelFlags = {0, 0, 1, 0, 0, 1, 0};
    public static boolean[] levelLocked = {false, false, false, false, false, false, false};

    public static boolean fullscreenEnabled = false;
    public static boolean soundEnabled = true;
    public static int currentLevel = 0;
    public static boolean useM3gLoader = false;
    public static boolean perspectiveCorrectionEnabled = true;
    public static boolean antialiasEnabled = false;

    public static boolean isLargeScreen = false;

    /**
     * isLargeScreen is read once at class load, while it is still false, so these stay 45, 10, 30
     * and 80 even if the flag is set later.
     */
    public static final int quadCacheSize = isLargeScreen ? 650 : 45;
    public static final int meshBufferCount = isLargeScreen ? 220 : 10;
    public static final int assetPoolSize = isLargeScreen ? 560 : 30;
    public static final int nodePoolSize = isLargeScreen ? 800 : 80;

    public static boolean recordPoolPeak = true;
}
