// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    Transform transform = new Transform();

    /**
     * Null throws here; M3G resets to identity.
     */
    public void setTransform(Transform transform) {
        this.transform.set(transform);
    }
}
