/**
 * Global game settings held as mutable static fields, plus a square grid area derived from the
 * GameScreen size. Static initializers run in textual order, so a field that copies an earlier one
 * takes its value once at class load, and the static block then squares the grid.
 */
public class GameConfig {
    public static int cellSize = 8;
    public static int cellMargin = 2;
    public static int cellPadding = 2;
    public static int cellBorder = 2;
    public static boolean showHints = true;
    public static boolean showGrid = true;
    public static boolean animating = false;
    public static boolean paused = false;
    public static boolean soundOn = true;
    /**
     * Copies cellSize once at class load, so this field and startLevel stay 8 even if cellSize
     * changes later.
     */
    public static int initialLevel = cellSize;
    public static int startLevel = initialLevel;
    public static boolean wrapBoards = true;
    public static boolean allowUndo = true;
    public static boolean autoSave = true;
    public static boolean debugMode = false;
    public static int maxLives = 4;
    public static boolean invertedInput = false;
    public static int lineWidth = 4;
    public static int difficulty = 1;
    public static boolean fastMode = false;
    public static boolean hintsEnabled = false;
    public static boolean carMeshesEnabled = true;
    public static int scoreMultiplier = 1;
    public static int timeLimit = 4;
    public static int carViewRange = cellSize;
    public static byte carCompositingMode = 5;
    public static byte frameSkip = 5;
    public static boolean carsFromModelBank = false;
    public static int startingRows = 2;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int gridWidth = GameScreen.screenWidth;
    /**
     * Reading GameScreen here initializes that class first; with its 176 by 208 defaults the grid
     * starts 176 wide and (208 - 0) - 28 = 180 high.
     */
    public static int gridHeight = (GameScreen.screenHeight - offsetY) - 28;
    public static int cursorStep = 1;
    public static int snapStep = 1;
    public static int moveSpeed = 2;
    public static int quadFlags = 1;

    // make the grid square and center the shorter side
    static {
        // With those defaults, 176 is not above 180, so diff is 4, gridWidth becomes 180 and
        // offsetX becomes -2, while offsetY stays 0.
        if (gridWidth > gridHeight) {
            int diff = gridWidth - gridHeight;
            gridHeight = gridWidth;
            offsetY = -diff / 2;
        } else {
            int diff = gridHeight - gridWidth;
            gridWidth = gridHeight;
            offsetX = -diff / 2;
        }
    }
}
