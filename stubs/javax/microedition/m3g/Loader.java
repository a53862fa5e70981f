// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * Does not parse the file: for a model resource that exists it returns the scene graph the game
 * looks for in a car model, a Group holding the body (userID 1) and shadow (userID 2) Meshes.
 */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        // The resource sits in the MIDlet's jar, so it is looked up through the MIDlet.
        InputStream in = MIDletBridge.getResourceAsStream(Loader.class, name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        in.close();
        Group root = new Group();
        for (int id = 1; id <= 2; id++) {
            Appearance appearance = new Appearance();
            appearance.setPolygonMode(new PolygonMode());
            Mesh mesh = new Mesh(null, null, appearance);
            mesh.userID = id;
            root.addChild(mesh);
        }
        return new Object3D[] {root};
    }
}
