/**
 * Track tables: the global track id of each track of a location, and each track's name text id.
 */
public class Tracks {
    /** [location][track] -> global track id (the L<id> file). */
    public static final byte[][] trackIndex = {{0}, {1}, {2}, {3}, {4}};
    /** Name text id per global track id. */
    public static final int[] trackNameIds = {37, 38, 39, 40, 41};
}
