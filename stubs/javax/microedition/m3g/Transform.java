// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

/** A 4x4 matrix, row-major as in JSR-184; post* operations multiply on the right. */
public class Transform {
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        m = new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    /** Rotation by angle degrees, counter-clockwise about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        // A zero axis gives NaN entries here; M3G throws unless the angle is zero.
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / len, y = ay / len, z = az / len;
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1 - c;
        postMultiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    public void transpose() {
        float[] t = new float[16];
        for (int i = 0; i < 16; i++) {
            t[i] = m[(i % 4) * 4 + i / 4];
        }
        m = t;
    }

    /** Multiplies each 4-element column vector in v by this matrix, in place. */
    public void transform(float[] v) {
        float[] r = new float[4];
        // A length not divisible by four fails with ArrayIndexOutOfBounds, not M3G's
        // IllegalArgumentException.
        for (int k = 0; k < v.length; k += 4) {
            for (int i = 0; i < 4; i++) {
                r[i] = m[i * 4] * v[k] + m[i * 4 + 1] * v[k + 1] + m[i * 4 + 2] * v[k + 2] + m[i * 4 + 3] * v[k + 3];
            }
            System.arraycopy(r, 0, v, k, 4);
        }
    }

    private void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 16; i++) {
            int row = i / 4 * 4, col = i % 4;
            r[i] = m[row] * b[col] + m[row + 1] * b[col + 4] + m[row + 2] * b[col + 8] + m[row + 3] * b[col + 12];
        }
        m = r;
    }
}
