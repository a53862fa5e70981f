/*
 * Wraps one M3G Appearance per drawable, starting from shared CompositingMode presets built once
 * in the static block. setMode points the appearance at a shared preset. Any setter that changes
 * compositing first calls ensureOwnCompositingMode, so the preset is copied instead of altered for
 * every other user. Polygon settings go into one PolygonMode per instance, created on first use,
 * and applyFlags splits a packed flag word among the cull, winding, shading and perspective
 * setters.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public class S3dAppearance {

    /**
     * Shared by every instance that selects the matching mode, so a change to one of them reaches
     * them all; the setters copy before they modify.
     */
    public static CompositingMode alphaMode;
    public static CompositingMode alphaAddMode;
    public static CompositingMode modulateMode;
    public static CompositingMode decalMode;
    /**
     * The only preset created in its declaration; the static block, which runs after it, sets its
     * blending.
     */
    public static CompositingMode replaceMode = new CompositingMode();
    public static CompositingMode noDepthMode;
    public static CompositingMode plainMode;

    /**
     * Updated only by setTextureSource; setTexture leaves it as it was, so it can name a texture
     * no longer in use.
     */
    public CachedAsset sourceTexture;
    public Appearance appearance;
    public PolygonMode polygonMode;
    /**
     * True once the appearance holds its own copy; setMode clears it because it installs a shared
     * preset again, even for an unknown mode.
     */
    public boolean modeCopied;

    public S3dAppearance() {
        this.appearance = new Appearance();
        setMode(0);
    }

    public void setMode(int mode) {
        switch (mode) {
            case 0:
                this.appearance.setCompositingMode(replaceMode);
                break;
            case 1:
                this.appearance.setCompositingMode(alphaMode);
                break;
            case 2:
                this.appearance.setCompositingMode(decalMode);
                break;
            case 3:
                this.appearance.setCompositingMode(noDepthMode);
                break;
            case 4:
                this.appearance.setCompositingMode(modulateMode);
                break;
            case 5:
                this.appearance.setCompositingMode(alphaAddMode);
                break;
            default:
                System.err.println(new StringBuffer().append("S3dAppearance.setMode has unknown mode '").append(mode).append("'").toString());
                break;
        }
        this.modeCopied = false;
    }

    // Replaces the shared compositing mode with a private copy so it can be modified.
    public void ensureOwnCompositingMode() {
        // Copies threshold, blending, depth offset and the four enable flags; without this step
        // setAlphaThreshold would change a preset used by every other instance.
        if (!this.modeCopied) {
            CompositingMode copy = new CompositingMode();
            CompositingMode existing = this.appearance.getCompositingMode();
            copy.setAlphaThreshold(existing.getAlphaThreshold());
            copy.setBlending(existing.getBlending());
            copy.setDepthOffset(existing.getDepthOffsetFactor(), existing.getDepthOffsetUnits());
            copy.setAlphaWriteEnable(existing.isAlphaWriteEnabled());
            copy.setColorWriteEnable(existing.isColorWriteEnabled());
            copy.setDepthTestEnable(existing.isDepthTestEnabled());
            copy.setDepthWriteEnable(existing.isDepthWriteEnabled());
            this.appearance.setCompositingMode(copy);
            this.modeCopied = true;
        }
    }

    public void setTextureSource(int index, CachedAsset asset) {
        this.appearance.setTexture(index, asset.getTexture());
        this.sourceTexture = asset;
    }

    public void setTexture(int index, Texture2D texture) {
        this.appearance.setTexture(index, texture);
    }

    /**
     * Created at most once per instance and attached to the appearance, so later polygon setters
     * change that same object in place.
     */
    private void ensurePolygonMode() {
        if (this.polygonMode == null) {
            this.polygonMode = new PolygonMode();
            this.appearance.setPolygonMode(this.polygonMode);
        }
    }

    public void setAlphaThreshold(int alpha) {
        ensureOwnCompositingMode();
        // Clamped to 0..255 and scaled to 0..1: 128 gives about 0.502, and 300 is clamped to 255,
        // giving 1.0.
        alpha = IntMath.clamp(alpha, 0, 255);
        this.appearance.getCompositingMode().setAlphaThreshold((float) alpha / 255.0f);
    }

    public void setCullMode(int mode) {
        ensurePolygonMode();
        // From applyFlags the mode is flags & 3, so only 1, 2 or 3 arrive, each selecting a
        // different culling constant.
        switch (mode) {
            case 1:
                this.polygonMode.setCulling(160);
                break;
            case 2:
                this.polygonMode.setCulling(161);
                break;
            case 3:
                this.polygonMode.setCulling(162);
                break;
            default:
                System.err.println(new StringBuffer().append("S3dAppearance.setCullMode has unknown mode '").append(mode).append("'").toString());
                break;
        }
    }

    public void setWindingMode(int mode) {
        ensurePolygonMode();
        // Receives flags & 12, so 4, 8 or 12; only 4 picks the first winding constant, and 8 and
        // 12 both pick the other.
        if (mode == 4) {
            this.polygonMode.setWinding(168);
        } else {
            this.polygonMode.setWinding(169);
        }
    }

    public void setShadingMode(int mode) {
        ensurePolygonMode();
        // Receives flags & 48, so 16, 32 or 48; only 16 picks the first shading constant.
        if (mode == 16) {
            this.polygonMode.setShading(164);
        } else {
            this.polygonMode.setShading(165);
        }
    }

    /**
     * The second argument is not read. Correction is on only when bit 64 is set and
     * LayoutSettings.perspectiveCorrectionEnabled is true.
     */
    public void setPerspectiveCorrection(int enable, int unused) {
        ensurePolygonMode();
        if ((enable & 64) != 0) {
            this.polygonMode.setPerspectiveCorrectionEnable(LayoutSettings.perspectiveCorrectionEnabled);
        } else {
            this.polygonMode.setPerspectiveCorrectionEnable(false);
        }
    }

    public void applyFlags(int flags) {
        // Each bit group is acted on only when it is non-zero, so a zero group leaves that setting
        // as it was. For example, flags 69 is 64 + 4 + 1, which gives cull mode 1, winding mode 4
        // and perspective value 64, while shading is untouched.
        if ((flags & 3) != 0) {
            setCullMode(flags & 3);
        }
        if ((flags & 12) != 0) {
            setWindingMode(flags & 12);
        }
        if ((flags & 48) != 0) {
            setShadingMode(flags & 48);
        }
        if ((flags & 240) != 0) {
            setPerspectiveCorrection(flags & 240, 0);
        }
    }

    static {
        // The four blended presets enable color writes, depth test and depth writes but not alpha
        // writes. decalMode matches alphaMode except for its depth offset, and noDepthMode sets
        // only the two depth flags, leaving everything else at its defaults.
        replaceMode.setBlending(68);
        alphaMode = new CompositingMode();
        alphaMode.setBlending(64);
        alphaMode.setAlphaThreshold(1.0f);
        alphaMode.setColorWriteEnable(true);
        alphaMode.setAlphaWriteEnable(false);
        alphaMode.setDepthTestEnable(true);
        alphaMode.setDepthWriteEnable(true);
        alphaAddMode = new CompositingMode();
        alphaAddMode.setBlending(65);
        alphaAddMode.setAlphaThreshold(0.5f);
        alphaAddMode.setColorWriteEnable(true);
        alphaAddMode.setAlphaWriteEnable(false);
        alphaAddMode.setDepthTestEnable(true);
        alphaAddMode.setDepthWriteEnable(true);
        modulateMode = new CompositingMode();
        modulateMode.setBlending(66);
        modulateMode.setAlphaThreshold(1.0f);
        modulateMode.setColorWriteEnable(true);
        modulateMode.setAlphaWriteEnable(false);
        modulateMode.setDepthTestEnable(true);
        modulateMode.setDepthWriteEnable(true);
        decalMode = new CompositingMode();
        decalMode.setBlending(64);
        decalMode.setAlphaThreshold(1.0f);
        decalMode.setColorWriteEnable(true);
        decalMode.setAlphaWriteEnable(false);
        decalMode.setDepthTestEnable(true);
        decalMode.setDepthWriteEnable(true);
        decalMode.setDepthOffset(1.0f, 5.0f);
        noDepthMode = new CompositingMode();
        noDepthMode.setDepthTestEnable(false);
        noDepthMode.setDepthWriteEnable(false);
        plainMode = new CompositingMode();
    }
}
