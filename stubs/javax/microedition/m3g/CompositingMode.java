// Stand-in for the M3G (JSR-184) renderer: draws nothing; only what the game calls or reads back.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private int blending = 68; // REPLACE
    private float alphaThreshold;
    private float depthOffsetFactor;
    private float depthOffsetUnits;
    private boolean alphaWrite = true;
    private boolean colorWrite = true;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    /**
     * Stores any int. JSR-184 throws IllegalArgumentException for a mode other than its five
     * blending constants.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    /**
     * Takes any value. JSR-184 throws IllegalArgumentException outside 0 to 1.
     */
    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    public float getAlphaThreshold() {
        return alphaThreshold;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    public float getDepthOffsetFactor() {
        return depthOffsetFactor;
    }

    public float getDepthOffsetUnits() {
        return depthOffsetUnits;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public boolean isAlphaWriteEnabled() {
        return alphaWrite;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public boolean isColorWriteEnabled() {
        return colorWrite;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public boolean isDepthTestEnabled() {
        return depthTest;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public boolean isDepthWriteEnabled() {
        return depthWrite;
    }
}
