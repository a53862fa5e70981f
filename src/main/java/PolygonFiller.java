/*
 * Fills a polygon with one-pixel-high spans, using the colour already set on g. fillPolygon takes
 * n vertices from xs and ys at the given offsets and puts each non-horizontal edge, clipped to the
 * screen height, into a static edge table. It sorts that table by top row, then walks the rows,
 * pairing the crossing edges from left to right and filling between each pair. The table and clip
 * size are static, taken from GameScreen's screen size when the class loads, so calls must not
 * overlap.
 */
import javax.microedition.lcdui.Graphics;

public class PolygonFiller {
    private static final int clipHeight;
    private static final int clipWidth;
    /**
     * Each row holds top row, bottom row (exclusive), the current x in 16.16 fixed point, and the
     * x step per row; the 42 rows cap the non-horizontal edges per polygon.
     */
    private static int[][] edgeTable;

    static {
        clipWidth = GameScreen.screenWidth;
        clipHeight = GameScreen.screenHeight;
        edgeTable = new int[42][4];
    }

    public static void fillPolygon(Graphics g, int[] xs, int xOff, int[] ys, int yOff, int n) {
        // Starting from the last vertex closes the polygon with the edge back to vertex 0.
        int prevX = xs[(xOff + n - 1)] + 0;
        int prevY = ys[(yOff + n - 1)] + 0;
        int maxX = prevX;
        int minX = prevX;
        int maxY = prevY;
        int minY = prevY;
        int edgeCount = 0;
        for (int i = 0; i < n; i++) {
            int currX = xs[(xOff + i)] + 0;
            int currY = ys[(yOff + i)] + 0;
            if (currX < minX) {
                minX = currX;
            } else if (currX > maxX) {
                maxX = currX;
            }
            int yTop, yBot;
            int xTop, xBot;
            // Edges are stored top to bottom whichever way the polygon runs; horizontal edges add
            // no crossings and are skipped.
            if (currY > prevY) {
                if (currY > maxY) {
                    maxY = currY;
                }
                yTop = prevY;
                yBot = currY;
                xTop = prevX;
                xBot = currX;
            } else if (currY < prevY) {
                if (currY < minY) {
                    minY = currY;
                }
                yTop = currY;
                yBot = prevY;
                xTop = currX;
                xBot = prevX;
            } else {
                prevX = currX;
                prevY = currY;
                continue;
            }
            if (yBot <= 0 || yTop >= 0 + clipHeight) {
                prevX = currX;
                prevY = currY;
                continue;
            }
            // x at the top edge and its step per scanline, in 16.16 fixed point
            int fxTop = xTop << 16;
            // For an edge from (10, -5) to (20, 5), step is (10 << 16) / 10 = 65536, one pixel per
            // row; clipping then moves its start to row 0 with fxTop at x 15.
            int step = (xBot - xTop << 16) / (yBot - yTop);
            if (yTop < 0) {
                fxTop += step * (0 - yTop);
                yTop = 0;
            }
            edgeTable[edgeCount][0] = yTop;
            edgeTable[edgeCount][1] = yBot;
            edgeTable[edgeCount][2] = fxTop;
            edgeTable[edgeCount][3] = step;
            ++edgeCount;
            prevX = currX;
            prevY = currY;
        }
        // An exchange sort by top row, so that edges become active in table order as y grows.
        for (int i = 0; i < edgeCount; ++i) {
            for (int j = i + 1; j < edgeCount; ++j) {
                if (edgeTable[i][0] > edgeTable[j][0]) {
                    int[] tmp = edgeTable[i];
                    edgeTable[i] = edgeTable[j];
                    edgeTable[j] = tmp;
                }
            }
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxY > 0 + clipHeight) {
            maxY = 0 + clipHeight;
        }
        int edgePtr = 0;
        int activeStart = 0;
        for (int y = minY; y < maxY; ++y) {
            // edgePtr advances past every edge whose top row has been reached; the edges from
            // activeStart up to edgePtr are the active ones.
            for (; edgePtr < edgeCount; ++edgePtr) {
                if (edgeTable[edgePtr][0] > y) {
                    break;
                }
            }
            for (int i = activeStart; i < edgePtr; ++i) {
                // An edge ends at its bottom row: it is overwritten with the edge at activeStart,
                // whose slot is then cleared and dropped from the active range.
                if (edgeTable[i][1] <= y) {
                    edgeTable[i][0] = edgeTable[activeStart][0];
                    edgeTable[i][1] = edgeTable[activeStart][1];
                    edgeTable[i][2] = edgeTable[activeStart][2];
                    edgeTable[i][3] = edgeTable[activeStart][3];
                    edgeTable[activeStart][0] = 0;
                    edgeTable[activeStart][1] = 0;
                    edgeTable[activeStart][2] = 0;
                    edgeTable[activeStart][3] = 0;
                    ++activeStart;
                }
            }
            int i = activeStart;
            // Each pass moves the two smallest x values into i and i + 1, fills the span between
            // them, and goes on to the next pair, so the crossings are filled as inside-outside
            // pairs.
            while (i + 1 < edgePtr) {
                int k;
                for (k = i + 1; k < edgePtr; ++k) {
                    if (edgeTable[i][2] > edgeTable[k][2]) {
                        int[] tmp = edgeTable[i];
                        edgeTable[i] = edgeTable[k];
                        edgeTable[k] = tmp;
                    }
                }
                for (k = i + 2; k < edgePtr; ++k) {
                    if (edgeTable[i + 1][2] > edgeTable[k][2]) {
                        int[] tmp = edgeTable[i + 1];
                        edgeTable[i + 1] = edgeTable[k];
                        edgeTable[k] = tmp;
                    }
                }
                int xLeft = edgeTable[i][2] >> 16;
                int xRight = edgeTable[i + 1][2] >> 16;
                if (xLeft < 0 + clipWidth && xRight > 0) {
                    if (xLeft < 0) {
                        xLeft = 0;
                    }
                    if (xRight > 0 + clipWidth) {
                        xRight = 0 + clipWidth;
                    }
                    // Fixed-point x values are truncated, and the span runs from xLeft up to but
                    // not including xRight.
                    g.fillRect(xLeft, y, xRight - xLeft, 1);
                }
                i += 2;
            }
            for (int j = activeStart; j < edgePtr; ++j) {
                edgeTable[j][2] += edgeTable[j][3];
            }
        }
    }
}
