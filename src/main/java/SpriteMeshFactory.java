/*
 * Builds a textured box mesh by scaling one unit box template by a size for each axis. The
 * template holds six faces of four vertices, each face a four-index triangle strip, and every mesh
 * shares one index buffer. buildVertexBuffer scales the positions into byte or short arrays and
 * fills texture coordinates either from per-face rectangles or from the whole texture. It uses the
 * static texCoords array, which every call overwrites. buildMesh joins both buffers with a
 * textured appearance.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class SpriteMeshFactory {

    /**
     * x and z run from -1 to 1 and y from 0 to 1, so a scaled box stands on y = 0, with
     * half-widths dimensions[0] and dimensions[2] and height dimensions[1].
     */
    private static final byte[] unitCubeCorners = {
        -1, 0, 1,  1, 0, 1,  -1, 1, 1,  1, 1, 1,
        1, 0, -1,  -1, 0, -1,  1, 1, -1,  -1, 1, -1,
        1, 0, 1,  1, 0, -1,  1, 1, 1,  1, 1, -1,
        -1, 0, -1,  -1, 0, 1,  -1, 1, -1,  -1, 1, 1,
        -1, 1, 1,  1, 1, 1,  -1, 1, -1,  1, 1, -1,
        -1, 0, -1,  1, 0, -1,  -1, 0, 1,  1, 0, 1
    };

    /**
     * Indices 0 to 23 in order, so each four-vertex face forms one strip of two triangles.
     */
    private static final int[] cubeIndices = {
        0, 1, 2, 3, 4, 5, 6, 7,
        8, 9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23
    };

    private static int[] stripLengths = {4, 4, 4, 4, 4, 4};

    public static TriangleStripArray cubeStrips = new TriangleStripArray(cubeIndices, stripLengths);
    public static short[] texCoords = new short[48];

    /**
     * Ignores its arguments and returns the shared strips, since every box uses the same vertex
     * order.
     */
    public static IndexBuffer getIndexBuffer(Texture2D texture, short[] uvInfo, int[] faceOrder) {
        return cubeStrips;
    }

    public static VertexBuffer buildVertexBuffer(Texture2D texture, short[] uvInfo, int[] faceOrder,
                                                  int[] dimensions, int flags) {
        VertexBuffer buffer = new VertexBuffer();
        VertexArray vertexData = null;
        VertexArray texCoordData = null;

        // With flag value 2 the box ends up shifted down by a quarter of its height; otherwise it
        // stays on y = 0. Height 40 gives -10, so y spans -10 to 30.
        int yOffset = (flags & 0x02) == 0x02 ? -dimensions[1] / 2 : 0;
        if ((flags & 0x02) == 0x02) {
            yOffset = -dimensions[1] / 4;
        }

        // small boxes fit into byte positions, larger ones need shorts
        if (dimensions[0] <= 127 && dimensions[1] <= 127 && dimensions[2] <= 127) {
            // Products stay within -127..127 here, and the downward shift is at most a quarter of
            // the height, so every value still fits in a byte.
            byte[] verts = new byte[unitCubeCorners.length];
            vertexData = new VertexArray(unitCubeCorners.length / 3, 3, 1);
            for (int i = 0; i < unitCubeCorners.length; i += 3) {
                verts[i + 0] = (byte) (unitCubeCorners[i + 0] * dimensions[0]);
                verts[i + 1] = (byte) (unitCubeCorners[i + 1] * dimensions[1]);
                verts[i + 2] = (byte) (unitCubeCorners[i + 2] * dimensions[2]);
                verts[i + 1] += yOffset;
            }
            vertexData.set(0, verts.length / 3, verts);
            buffer.setPositions(vertexData, 1.0f, null);
        } else {
            short[] verts = new short[unitCubeCorners.length];
            vertexData = new VertexArray(unitCubeCorners.length / 3, 3, 2);
            for (int i = 0; i < unitCubeCorners.length; i += 3) {
                verts[i + 0] = (short) (unitCubeCorners[i + 0] * dimensions[0]);
                verts[i + 1] = (short) (unitCubeCorners[i + 1] * dimensions[1]);
                verts[i + 2] = (short) (unitCubeCorners[i + 2] * dimensions[2]);
                verts[i + 1] += yOffset;
            }
            vertexData.set(0, verts.length / 3, verts);
            buffer.setPositions(vertexData, 1.0f, null);
            vertexData = null;
        }

        // Becomes the scale 1/texWidth for both texture axes, so coordinates are measured in
        // texels of the width: with width 64, a value of 64 maps to 1.0.
        short texWidth = (short) texture.getImage().getWidth();
        int idx = 0;

        if (faceOrder != null) {
            for (int face = 0; face < 6; face++) {
                // Each uvInfo entry is four shorts e0 to e3, and the face's vertices get (e0,e3),
                // (e2,e3), (e0,e1) and (e2,e1). Entry {0, 0, 16, 32} gives (0,32), (16,32), (0,0)
                // and (16,0).
                int off = faceOrder[face] * 4;
                texCoords[idx + 0] = uvInfo[off + 0];
                texCoords[idx + 1] = uvInfo[off + 3];
                texCoords[idx + 2] = uvInfo[off + 2];
                texCoords[idx + 3] = uvInfo[off + 3];
                texCoords[idx + 4] = uvInfo[off + 0];
                texCoords[idx + 5] = uvInfo[off + 1];
                texCoords[idx + 6] = uvInfo[off + 2];
                texCoords[idx + 7] = uvInfo[off + 1];
                idx += 8;
            }
        } else {
            for (int face = 0; face < 6; face++) {
                // Every face gets the same corners (0,w), (w,w), (0,0) and (w,0), where w is the
                // texture width.
                texCoords[idx + 0] = 0;
                texCoords[idx + 1] = texWidth;
                texCoords[idx + 2] = texWidth;
                texCoords[idx + 3] = texWidth;
                texCoords[idx + 4] = 0;
                texCoords[idx + 5] = 0;
                texCoords[idx + 6] = texWidth;
                texCoords[idx + 7] = 0;
                idx += 8;
            }
        }

        texCoordData = new VertexArray(texCoords.length / 2, 2, 2);
        texCoordData.set(0, texCoords.length / 2, texCoords);
        buffer.setTexCoords(0, texCoordData, 1.0f / texWidth, null);

        vertexData = null;
        texCoordData = null;
        return buffer;
    }

    public static Mesh buildMesh(Texture2D texture, short[] uvInfo, int[] faceOrder, int[] dimensions, int flags) {
        IndexBuffer indices = getIndexBuffer(texture, uvInfo, faceOrder);
        VertexBuffer vertices = buildVertexBuffer(texture, uvInfo, faceOrder, dimensions, flags);

        Appearance appearance = new Appearance();
        appearance.setTexture(0, texture);
        PolygonMode polyMode = new PolygonMode();
        polyMode.setShading(164);
        appearance.setPolygonMode(polyMode);

        Mesh mesh = new Mesh(vertices, indices, appearance);
        vertices = null;
        indices = null;
        polyMode = null;
        return mesh;
    }
}
