/*
 * Preallocates a fixed number of slots in parallel static arrays indexed by slot. Each slot has a
 * vertex buffer, a triangle strip index buffer, position and texture coordinate arrays, and face
 * scratch data. allocate must run first and sizes every slot for maxElements quads. inUse and
 * pendingFree flag slot state, and releaseAll clears both flags and resets the counters.
 * acquireMesh wraps a buffer pair in an asset taken from the CachedAsset pool.
 */
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class MeshBufferPool
{
	public static VertexBuffer[] vertexBuffers;

	public static IndexBuffer[] indexBuffers;

	public static VertexArray[] positions;
	public static VertexArray[] texCoords;
	public static short[][] quadIndices;	
	public static int[] slotCounts;	
	public static boolean[] inUse, pendingFree;
	
	public static short[][] faceData;
	
	public static int usedCount = 0;
	public static int cursor = 0;

	public static void allocate(int maxEntries, int maxElements)
	{
		vertexBuffers = new VertexBuffer[maxEntries];
		indexBuffers = new IndexBuffer[maxEntries];
		positions = new VertexArray[maxEntries];
		texCoords = new VertexArray[maxEntries];
		quadIndices = new short[maxEntries][];
		slotCounts = new int[maxEntries];
		inUse = new boolean[maxEntries];
		pendingFree = new boolean[maxEntries];
		faceData = new short[maxEntries][];
		
		for (int i=0; i < maxEntries; i++)
		{
			vertexBuffers[i] = createVertexBuffer(maxElements);
			indexBuffers[i] = createStripIndices(maxElements);

			// Four vertices per quad, with 3 and 2 components of 2 bytes each.
			positions[i] = new VertexArray(maxElements*4, 3, 2);
			texCoords[i] = new VertexArray(maxElements*4, 2, 2);
			quadIndices[i] = new short[maxElements*4*2];			
			faceData[i] = createFaceData(maxElements);
		}
	}
	
	public static void releaseAll()
	{
		for (int i=0; i < inUse.length; i++)
		{
			if (inUse[i])
			{
				freeSlot(i);
			}
		}
		
		for (int i=0; i < pendingFree.length; i++)
		{
			if (pendingFree[i])
			{
				clearPending(i);
			}
		}

		usedCount = 0;
		cursor = 0;
	}
	
	private static IndexBuffer createStripIndices(int numFaces)
	{
		int[] indexData = new int[numFaces*4];
		int[] stripLength = new int[numFaces];

		// Each quad is its own 4-index strip ordered 1, 2, 0, 3 from its base vertex, giving
		// triangles 1,2,0 and 2,0,3. Quad 1 gets 5, 6, 4, 7.
		for (int q=0; q < indexData.length; q+=4)
		{
			indexData[q+0] = (q + 1);
			indexData[q+1] = (q + 2);
			indexData[q+2] = (q + 0);
			indexData[q+3] = (q + 3);
		}		
		
		for (int i=0; i < stripLength.length; i++)
		{
			stripLength[i] = 4;
		}
		
		return new TriangleStripArray(indexData, stripLength);
	}
	
	public static VertexBuffer createVertexBuffer(int numFaces)
	{
		return new VertexBuffer();
	}
	

	public static boolean isInUse(int index)
	{
		// Out-of-range indexes report false instead of throwing. The getters below need an index
		// from 0 to maxEntries-1.
		return index < 0 || index >= inUse.length ? false : inUse[index];
	}
	
	public static VertexBuffer getVertexBuffer(int index)
	{
		return vertexBuffers[index];
	}

	public static IndexBuffer getIndexBuffer(int index)
	{
		return indexBuffers[index];
	}	

	public static short[] createFaceData(int numFaces)
	{
		return new short[numFaces*4*3];
	}
	
	/**
	 * Freeing a slot that is already free only prints a message. The flag ends up false either
	 * way.
	 */
	public static void freeSlot(int index)
	{
		if (!inUse[index])
		{
			System.out.println("already free'd " + index);
		}
		
		inUse[index] = false;
	}
	
	public static void clearPending(int index)
	{
		pendingFree[index] = false;
	}
	

	
	public static short[] zeroIndices = new short[]{0,0,0,0,0,0,0,0};
	
	/**
	 * Face data stores 12 shorts per quad: four vertices of three values each. Face 2, value 3
	 * gives index 27.
	 */
	public static int computeIndex(int faceIndex, int pairIndex)
	{
		return faceIndex*4*3+pairIndex;
	}
	
	/**
	 * Reads three consecutive shorts of a face, starting offset values into it. Face 1 with offset
	 * 3 reads entries 15 to 17.
	 */
	public static void readFace(int slot, int faceIndex, int offset, short[] outData)
	{
		int readIndex = faceIndex*3*4 + offset;
		outData[0] = faceData[slot][readIndex++];
		outData[1] = faceData[slot][readIndex++];
		outData[2] = faceData[slot][readIndex];
	}

	public static void copyFace(int slot, int readIndex, short[] outPool, int poolIndex)
	{
		outPool[poolIndex++] = faceData[slot][readIndex++];
		outPool[poolIndex++] = faceData[slot][readIndex++];
		outPool[poolIndex] = faceData[slot][readIndex];
	}
		
	/**
	 * Takes an asset from CachedAsset's pool and builds a Mesh from this pool's buffers. The
	 * handles index the slot arrays directly.
	 */
	public static CachedAsset acquireMesh(CachedAsset assetData, int vboHandle, int iboHandle, S3dAppearance app, int texId)
	{
		VertexBuffer vbuf = getVertexBuffer(vboHandle);
		IndexBuffer ibuf = getIndexBuffer(iboHandle);
		
		CachedAsset asset = CachedAsset.acquire();
		asset.initMeshFromBuffers(assetData, vbuf, ibuf, app, texId);
		return asset;
	}	
}
