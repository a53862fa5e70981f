public class StateConstants {
    public static int defaultState = 0;
    /**
     * One bit per kind of object that is rendered; -1 renders every kind.
     */
    public static int renderMask = -1;
}
