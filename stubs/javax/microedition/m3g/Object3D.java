// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    /**
     * Checks only this object; M3G also searches the objects it references.
     */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    public int animate(int time) {
        return 0;
    }
}
