/*
 * Keeps a fixed pool of M3G vertex buffers, one quad each, that all share a single four-index
 * triangle strip. initCache must run before any other call, since it builds the arrays that
 * acquire, release and fillQuad index. allocateQuad takes a slot through acquire and loads the
 * positions and texture coordinates through fillQuad. render draws a slot through
 * Renderer3D.graphics3D, and release or releaseAll return slots to the pool. Slot search starts at
 * the last slot handed out and wraps around.
 */
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class QuadCache {

    public static TriangleStripArray quadStrip;
    /**
     * One strip of four vertices, which draws the quad as two triangles.
     */
    private static final int[] sStripIdx = {1, 0, 2, 3};
    private static final int[] sStripLen = {4};

    public static VertexBuffer[] vertexBuffers;
    public static VertexArray[] positions;
    public static short[][] uvs;
    public static VertexArray[] texCoords;
    public static boolean[] inUse;
    public static int lastAllocated = 0;

    static {
        quadStrip = new TriangleStripArray(sStripIdx, sStripLen);
    }

    public static void initCache(int count) {
        vertexBuffers = new VertexBuffer[count];
        positions     = new VertexArray[count];
        uvs           = new short[count][];
        texCoords      = new VertexArray[count];
        inUse         = new boolean[count];
        for (int i = 0; i < count; i++) {
            vertexBuffers[i] = new VertexBuffer();
            // Four vertices of three 16-bit components each; texCoords hold two per vertex.
            positions[i]     = new VertexArray(4, 3, 2);
            uvs[i]           = new short[8];
            texCoords[i]      = new VertexArray(4, 2, 2);
        }
        lastAllocated = 0;
    }

    public static void releaseAll() {
        for (int i = 0; i < inUse.length; i++) {
            if (inUse[i]) release(i);
        }
        lastAllocated = 0;
    }

    public static int findFreeSlot() {
        // Searching from lastAllocated to the end, then from the start, tends to hand out slots in
        // order; -1 means every slot is taken.
        for (int i = lastAllocated; i < inUse.length; i++) {
            if (!inUse[i]) return i;
        }
        for (int i = 0; i < lastAllocated; i++) {
            if (!inUse[i]) return i;
        }
        return -1;
    }

    public static int getBaseOffset() {
        return 0;
    }

    public static int acquire() {
        int slot = findFreeSlot();
        if (slot != -1) {
            inUse[slot] = true;
            lastAllocated = slot;
            return slot;
        }
        System.err.println("Out of Quad.VB cache entries");
        return -1;
    }

    public static VertexBuffer getVertexBuffer(int slot) {
        if (slot == -1) return null;
        return vertexBuffers[slot];
    }

    public static IndexBuffer getIndexBuffer(int slot) {
        // Every slot shares the same strip, so the slot argument is ignored.
        return quadStrip;
    }

    /**
     * If acquire returned -1, no quad is filled and -1 is returned.
     */
    public static int allocateQuad(CachedAsset asset, int texFrame, short[] quadCoords) {
        int slot = acquire();
        if (slot != -1) {
            fillQuad(slot, asset, texFrame, quadCoords, 1);
        }
        return slot;
    }

    public static void release(int slot) {
        // A double release only prints a message; the slot simply stays free.
        if (!inUse[slot]) {
            System.out.println("already free'd " + slot);
        }
        inUse[slot] = false;
    }

    public static void fillQuad(int slot, CachedAsset asset, int texFrame,
                         short[] quadCoords, int flags) {
        VertexBuffer vb = getVertexBuffer(slot);

        // Positions
        positions[slot].set(0, quadCoords.length / 3, quadCoords);
        vb.setPositions(positions[slot], 1.0f, null);

        // Texture coords
        asset.copyTexCoords(texFrame, uvs[slot], 0);
        int width = asset.getWidth();
        texCoords[slot].set(0, uvs[slot].length / 2, uvs[slot]);
        // Texture coordinates are copied in texel units and scaled by 1/width when rendered.
        vb.setTexCoords(0, texCoords[slot], 1.0f / width, null);
    }

    public static void render(int vbSlot, int ibSlot, S3dAppearance appearance, TransformHolder tf) {
        Renderer3D.graphics3D.render(
            getVertexBuffer(vbSlot),
            getIndexBuffer(ibSlot),
            appearance.appearance,
            (tf == null) ? null : tf.transform);
    }

    public static CachedAsset createQuad(CachedAsset asset, int vboHandle, int iboHandle,
                           S3dAppearance appearance, int texId) {
        CachedAsset quad = CachedAsset.acquire();
        quad.initMeshFromPool(asset, vboHandle, iboHandle, appearance, texId);
        return quad;
    }
}
