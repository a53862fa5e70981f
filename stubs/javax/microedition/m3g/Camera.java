// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

public class Camera extends Node {
    private float[] projection = new float[16];

    /** The JSR-184 perspective matrix; fovy in degrees. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        // Bad arguments pass here, while JSR-184 throws IllegalArgumentException.
        float h = (float) Math.tan(Math.toRadians(fovy / 2));
        projection = new float[] {
            1 / (aspectRatio * h), 0, 0, 0,
            0, 1 / h, 0, 0,
            0, 0, -(near + far) / (far - near), -2 * near * far / (far - near),
            0, 0, -1, 0};
    }

    public int getProjection(Transform transform) {
        transform.set(projection);
        return 50; // PERSPECTIVE
    }
}
