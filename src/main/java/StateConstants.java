public class StateConstants {
    public static int defaultState = 0;
    /**
     * -1 marks no valid index.
     */
    public static int invalidIndex = -1;
}
