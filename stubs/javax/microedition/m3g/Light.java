// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;

    /**
     * These are ignored here, while JSR-184 keeps them.
     */
    public void setMode(int mode) {
    }

    public void setColor(int rgb) {
    }

    public void setIntensity(float intensity) {
    }
}
