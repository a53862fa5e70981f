/**
 * Board dimensions held as mutable statics: nine columns, three rows and three layers.
 */
public class BoardSize {
    public static int boardColumns = 9;
    public static int boardRows = 3;
    public static int boardLayers = 3;
}
