// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private int width;

    /**
     * Only the width is kept here.
     */
    public Image2D(int format, Object image) {
        width = ((Image) image).getWidth();
    }

    public int getWidth() {
        return width;
    }
}
