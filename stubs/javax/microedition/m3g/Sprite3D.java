// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    /**
     * Arguments are ignored; M3G throws on a null image.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setCrop(int x, int y, int width, int height) {
    }
}
