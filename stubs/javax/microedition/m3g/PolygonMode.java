// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    /**
     * These setters ignore their arguments; M3G stores them and throws on invalid modes.
     */
    public void setCulling(int mode) {
    }

    public void setWinding(int mode) {
    }

    public void setShading(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
