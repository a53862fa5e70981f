// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

public class Graphics3D {
    public static final int ANTIALIAS = 2;

    private static Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() {
        return instance;
    }

    public void setDepthRange(float near, float far) {
    }

    public void resetLights() {
    }

    /**
     * Always returns 0. JSR-184 instead returns the index of the light just added.
     */
    public int addLight(Light light, Transform transform) {
        return 0;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void clear(Background background) {
    }

    public void render(Node node, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }

    public void releaseTarget() {
    }
}
