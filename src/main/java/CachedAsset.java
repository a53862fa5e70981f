/*
 * Holds one loaded rendering resource per slot of a fixed static pool: a texture with its crop
 * rectangles, a sprite cut from such a texture, a loaded node tree, a mesh, or a vertex and index
 * buffer pair with its appearance. Callers run initPool once, take a slot with acquire, fill it
 * through one of the load or init methods, and free every slot at once with releasePool. The kind
 * of resource is not stored separately. Every query and the render path test the runtime type of
 * data[0] to decide how to read the other data entries. Sprites and source-built meshes refer back
 * to a texture asset and read its image and crop array through getImage and getCrop.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public class CachedAsset
{
	/**
	 * Fixed set of reusable assets. Slots are handed out again rather than reallocated, and inUse
	 * marks the ones taken.
	 */
	private static CachedAsset[] pool;
	/**
	 * Slot where the next acquire starts searching. It holds the last slot handed out, so the scan
	 * resumes from there.
	 */
	private static int poolCursor;
	public boolean inUse;

	public static void initPool(int size)
	{
		pool = new CachedAsset[size];
		for (int i=0; i < pool.length; i++)
		{
			pool[i] = new CachedAsset();
		}
		poolCursor = 0;
	}
	
	/**
	 * Searches for a free slot from poolCursor to the end, then wraps to the front, marks the slot
	 * used and makes it the new cursor. initPool must have run first. In a pool of 4 where slots 2
	 * and 3 are taken and the cursor is 2, the first loop finds nothing and the second returns
	 * slot 0. When every slot is used it prints a message and returns null.
	 */
	public static CachedAsset acquire()
	{
		for (int i=poolCursor; i < pool.length; i++)
		{
			if (!pool[i].inUse)
			{
				pool[i].inUse = true;
				poolCursor = i;
				return pool[i];
			}
		}
		
		// try front
		for (int i=0; i < poolCursor; i++)
		{
			if (!pool[i].inUse)
			{
				pool[i].inUse = true;
				poolCursor = i;
				return pool[i];
			}
		}
		
		System.out.println("Could not create a resource because all cache slots are taken.");
		return null;
	}
	
	public void setParameter(String name, float value)
	{
	}
	
	/**
	 * Frees every slot whether or not its holder is done, and sets each data to null. A released
	 * asset then draws nothing in renderResource, and acquire may hand it out again.
	 */
	public static void releasePool()
	{
		for (int i=0; i < pool.length; i++)
		{
			pool[i].data = null;
			pool[i].inUse = false;
		}
		
		poolCursor = 0;
	}
	
	/**
	 * Time passed to animate. advanceAnimation accumulates it and resets it to 0 when animate
	 * returns nonzero.
	 */
	public int animTime;
	/**
	 * Index buffer handle stored by initMeshFromPool.
	 */
	public int indexSlot;
	/**
	 * Read by selectLod. When null, lod 0 is always chosen.
	 */
	public float[] lodDistances; // squared distances for level-of-detail selection
	public static float[] defaultVertices = new float[] {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};

	
	// scratch
	public float[] scratchPoint = new float[3];
	public float[] scratchCameraPoint = new float[3];
	
	// main cache object, content varies by asset type
	// [0] texture/image2d/node/sprite/index buffer
	// [1] crop data, source asset or texture
	// [2] texture image or appearance
	// [3] crop data
	// [4] vertex buffer
	// [5] shared appearance for buffered mesh
	// [6] shared app object
	
	public Object[] data;
	/**
	 * Meaning depends on the asset kind: texture width for textures, crop index for sprites,
	 * vertex buffer handle for pooled meshes, and -1 for meshes built from given buffers.
	 */
	public int width;
	
	public CachedAsset()
	{
		inUse = false;
	}
	

	/**
	 * Fills data as [0] Texture2D, [1] a copy of crop, [2] the Image2D. The image is loaded by the
	 * M3G Loader or built from Sprite.loadImage, depending on LayoutSettings.useM3gLoader. crop
	 * holds four shorts per rectangle: x0, y0, x1, y1.
	 */
	public void loadTexture(String textureName, short[] crop, int blendFlags) throws Exception 
	{
		data = new Object[3];
		if (LayoutSettings.useM3gLoader)
		{
			data[2] = (Image2D)Loader.load("/"+textureName+".png")[0];
		}
		else
		{
			data[2] = new Image2D(Image2D.RGBA, Sprite.loadImage(textureName + ".png"));
		}
		
		width = ((Image2D)data[2]).getWidth();
		data[1] = new short[crop.length];
		// Copying keeps later changes to the caller's array out of this asset.
		System.arraycopy(crop, 0, data[1], 0, crop.length);
		Texture2D tex = new Texture2D((Image2D)data[2]);
		// The blend function comes from the first set flag in the order 1, 4, 8, 0x10. So
		// blendFlags 0x0C has both 4 and 8 set and gets FUNC_ADD, while 0 or 2 falls through to
		// FUNC_DECAL.
		data[0] = tex;

		// blending
		if ((blendFlags & 1) != 0)
		{
			tex.setBlending(Texture2D.FUNC_REPLACE);
		}
		else if ((blendFlags & 4) != 0)
		{
			tex.setBlending(Texture2D.FUNC_ADD);
		}
		else if ((blendFlags & 8) != 0)
		{
			tex.setBlending(Texture2D.FUNC_BLEND);
		}
		else if ((blendFlags & 0x10) != 0)
		{
			tex.setBlending(Texture2D.FUNC_MODULATE);
		}
		else
		{
			tex.setBlending(Texture2D.FUNC_DECAL);
		}
		
		// filtering
		tex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
		
		// wrapping
		tex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
	}
	
	
	/**
	 * Writes the four corners of crop rectangle index as eight shorts, x0,y0, x1,y0, x1,y1, x0,y1,
	 * starting at uvOffset. With crop {10,20,30,40} and index 0 the output is
	 * 10,20,30,20,30,40,10,40. Does nothing unless this asset is a texture, and outUVs needs eight
	 * entries from uvOffset.
	 */
	public void copyTexCoords(int index, short[] outUVs, int uvOffset)
	{
		if (!isTexture())
		{
			return;
		}
		
		short[] uvs = (short[]) data[1]; 
		// expand the crop rectangle into four corner coordinates
		int offset = index<<2;
		
		outUVs[uvOffset++] = uvs[offset++];
		outUVs[uvOffset++] = uvs[offset++];
		outUVs[uvOffset++] = uvs[offset++];

		// After three increments offset points at y1, so offset-3 is x0, offset-2 is y0 and
		// offset-1 is x1.
		outUVs[uvOffset++] = uvs[offset-2];
		outUVs[uvOffset++] = uvs[offset-1];
		outUVs[uvOffset++] = uvs[offset];
		outUVs[uvOffset++] = uvs[offset-3];
		outUVs[uvOffset  ] = uvs[offset];		
	}
	

	/**
	 * Returns -1 for any non-texture asset, because width holds other values for those kinds.
	 */
	public int getWidth()
	{
		return isTexture() ? width : -1;
	}
	
	
	// ************************* MESH SPECIFIC
	
	public void loadMesh(String modelName, int frameIdx) throws Exception
	{		
		// load content from a .m3g file
		try
		{
			// only load the .m3g file when there is no .msh description
			if (ResourceLoader.readLines(modelName + ".msh") == null)
			{
				// Stores the root node in [0] and its first mesh, found depth first, in [1]. When
				// a .msh description exists, data is left as it was.
				data = new Object[2];
				Node rootNode = (Node) Loader.load("/" + modelName + ".m3g")[0];
				data[0] = rootNode;
				data[1] = findMesh(rootNode);
			}
		}
		catch (Exception e)
		{
			// The exception is logged and then rethrown, so the caller still sees the failure.
			Config.log("loadMesh exception: " + e.getMessage(), true);
			throw e;
		}
	}
	
	/**
	 * Keeps the crop index in width, the texture asset in [1] and the M3G appearance in [2].
	 * createSprite reads these to build the Sprite3D stored in [0].
	 */
	public void initSprite(CachedAsset assetData, S3dAppearance app, int cropIdx, int mirrorMode)
	{
		data = new Object[3];
		width = cropIdx;
		data[1] = assetData;
		data[2] = app.appearance;

		data[0] = createSprite();
	}
	
	/**
	 * Builds a new scaled Sprite3D on each call from the texture asset's image and the stored
	 * appearance. toNode relies on this to give each caller its own sprite.
	 */
	public Sprite3D createSprite()
	{
		int cropIdx = width;
		Sprite3D s3d = new Sprite3D(true, ((CachedAsset)data[1]).getImage(), (Appearance)data[2]);
		
		// apply the crop rectangle
		setSpriteCrop(s3d, cropIdx);
		
		return s3d;
	}
	
	/**
	 * Crop entries come four per index as x0, y0, x1, y1, while Sprite3D.setCrop takes x, y,
	 * width, height. For cropIdx 1 with entries 4..7 equal to 8,0,24,16, the crop becomes
	 * 8,0,16,16.
	 */
	public void setSpriteCrop(Sprite3D sprite, int cropIdx)
	{
		short[] cropData = ((CachedAsset)data[1]).getCrop();
		sprite.setCrop(cropData[(cropIdx<<2) + 0],
						 cropData[(cropIdx<<2) + 1], 
						 cropData[(cropIdx<<2) + 2]-cropData[(cropIdx<<2) + 0], 
						 cropData[(cropIdx<<2) + 3] - cropData[(cropIdx<<2) + 1]);
		cropData = null;
	}
	
	
	// takes a texture asset and converts it to a mesh/buffer
	public void initFromSource(CachedAsset assetData, int texId, boolean buffered, int[] faces, int[] dimensions, int flags) throws Exception
	{
		// create new dataset
		data = new Object[7];
		// For a source that is not a texture, getCrop and getTexture return null.
		data[2] = assetData.getImage(); 
		data[3] = assetData.getCrop();
		data[1] = assetData.getTexture();	
	
		// Buffered assets keep an IndexBuffer in [0], which is how isIndexBuffered and
		// renderResource recognise them. [4] holds the vertex buffer, [5] the M3G appearance and
		// [6] its wrapper. Otherwise [0] is a complete Mesh.
		if (buffered)
		{
			S3dAppearance app = new S3dAppearance();
			app.setTexture(0, (Texture2D)data[1]);
			data[0] = SpriteMeshFactory.getIndexBuffer((Texture2D)data[1],
												(short[])data[3],
												faces
												);
			data[4] = SpriteMeshFactory.buildVertexBuffer((Texture2D)data[1], 
											(short[])data[3], 
											faces, 
											dimensions, 
											flags);
			data[5] = app.appearance;
			data[6] = app;
		}
		else
		{
			// build mesh from the cropped texture
			data[0] = SpriteMeshFactory.buildMesh((Texture2D)data[1],
												(short[])data[3],
												faces, 
												dimensions, 
												flags
											);
		}
	}
	

	/**
	 * Wraps the given buffers in a Mesh stored in [0]. width is set to -1 because there is no
	 * texture width or pool handle.
	 */
	public void initMeshFromBuffers(CachedAsset assetData, VertexBuffer vbuf, IndexBuffer ibuf, S3dAppearance app, int texId)
	{
			// create new dataset
			data = new Object[1];

			// build mesh from the given buffers
			data[0] = new Mesh(vbuf, ibuf, app.appearance);
			width = -1;
	}	
	
	// builds from the quad cache
	public void initMeshFromPool(CachedAsset assetData, int vboHandle, int iboHandle, S3dAppearance app, int texId)
	{
			// create new dataset
			// build mesh from the given buffers
			VertexBuffer vbuf = QuadCache.getVertexBuffer(vboHandle);
			IndexBuffer ibuf = QuadCache.getIndexBuffer(iboHandle);
			
			data = new Object[1];
			data[0] = new Mesh(vbuf, ibuf, app.appearance);
			// Keeps the two QuadCache handles in width and indexSlot.
			width = vboHandle;
			indexSlot = iboHandle;
	}
	
	
	/**
	 * Returns the highest index whose threshold the node's squared distance to the camera reaches.
	 * It returns 0 when no threshold is reached, when lodDistances is null, or when trf is null.
	 * With thresholds {0, 100, 400} and a squared distance of 250, index 2 fails and 1 is
	 * returned. renderResource uses the result directly as a data index, so every index this can
	 * return must hold a Node.
	 */
	public int selectLod(TransformHolder trf)
	{
		if (lodDistances == null || trf == null)
		{
			return 0;
		}
		
		// position of the node
		TransformHolder.getPosition(trf, scratchPoint);
		
		// find the distance to the camera
		Track.camera.getPosition(scratchCameraPoint);
		float distance = VecMath.squaredDistance(scratchPoint, scratchCameraPoint);

		// search from the end for the first entry the distance reaches,
		// that is the mesh that will be rendered.
		int i = lodDistances.length;
		while (i-- > 0)
		{
			if (distance >= lodDistances[i])
			{
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * state -1 leaves the setting unchanged, 0 enables perspective correction for submesh index,
	 * and any other value disables it. node must be null or a Mesh, since the cast happens before
	 * the null check.
	 */
	public static void setPerspectiveCorrection(Object node, int index, byte state)
	{
		Mesh mesh = (Mesh)node;
		if (mesh == null || state == -1) return;
		mesh.getAppearance(index).getPolygonMode().setPerspectiveCorrectionEnable(state == 0);		
	}
	
	public void resetAnimation(int start, int loop)
	{
		animTime = 0;
	}
	
	/**
	 * data[0] must be a Node. When animate returns nonzero the accumulated time restarts at 0, so
	 * the next call animates again from deltaT.
	 */
	public void advanceAnimation(int deltaT)
	{
		Node modelspace = (Node)data[0];
		animTime += deltaT;
		int finished = modelspace.animate(animTime);
		if (finished != 0)
		{
			animTime = 0;
		}
	}
		
	// sets the compositing mode of the given submesh appearance
	public static void setCompositing(Object node, int index, int modeRef)
	{
		// Only modes 0, 1 and 5 change anything. Other values leave the appearance as it is.
		Mesh mesh = (Mesh)node;
		
		if (mesh == null)
		{
			return;
		}
		
		Appearance app = mesh.getAppearance(index);
		switch (modeRef)
		{
			case 0:// replace
					app.setCompositingMode(S3dAppearance.replaceMode);
				break;

			case 1:// alpha
					app.setCompositingMode(S3dAppearance.alphaMode);
					// The threshold is set on the mode object just assigned, which is a static
					// field of S3dAppearance. So the 0.5 threshold applies to every appearance
					// sharing that object.
					app.getCompositingMode().setAlphaThreshold(0.5f);
				break;

			case 5:// add alpha
					app.setCompositingMode(S3dAppearance.alphaAddMode);
					app.getCompositingMode().setAlphaThreshold(0.5f);
				break;

		}
	}
	
	
	// ********************* RENDERING S3D
	
	public static void renderNode(Object ref, TransformHolder trf, Object appRef)
	{
		// A null ref draws nothing. A null trf renders with no extra transform.
		if (ref != null)
		{
			Renderer3D.graphics3D.render((Node)ref, trf == null ? null : trf.transform);
		}
	}
	
	/**
	 * Looks up an object by user ID in the loaded node tree. data[0] must be a Node.
	 */
	public Object findChild(int index)
	{
		return ((Node)data[0]).find(index);
	}
	
	/**
	 * Chooses how to draw from the type of data[0]: a vertex and index buffer pair, a Sprite3D, or
	 * otherwise the Node picked by selectLod. Each path is gated by one bit of
	 * StateConstants.renderMask. An asset with null data draws nothing.
	 */
	public void renderResource(TransformHolder trf, PooledNode pooledNode)
	{
		if (data == null)
		{
			return;
		}
		
		// check what type of rendering to use
		if (data[0] instanceof IndexBuffer)
		{
			// Each bit of renderMask enables one render kind: 4 buffered meshes, 2 sprites, 1
			// nodes.
			if ((StateConstants.renderMask & 4) == 0)
			{
				return;
			}

			// A non-null userData on the pooled node replaces the shared appearance for this draw
			// only, so one buffer pair can be drawn with different appearances.
			if (pooledNode != null && pooledNode.userData != null)
			{
				Renderer3D.graphics3D.render((VertexBuffer)data[4], (IndexBuffer)data[0], (Appearance)pooledNode.userData,
									  trf==null ? null : trf.transform);
			}
			else
			{
				Renderer3D.graphics3D.render((VertexBuffer)data[4], (IndexBuffer)data[0], (Appearance)data[5],
									  trf==null ? null : trf.transform);
			}
		}
		else if (data[0] instanceof Sprite3D)
		{
			if ((StateConstants.renderMask & 2) == 0)
			{
				return;
			}
			
			Renderer3D.graphics3D.render((Sprite3D)data[0],
									  trf==null ? null : trf.transform); 
		}
		else
		{
			if ((StateConstants.renderMask & 1) == 0)
			{
				return;
			}
			
			int lod = selectLod(trf);
			Renderer3D.graphics3D.render((Node)data[lod],
									  trf==null ? null : trf.transform); 
		}
	}
	
	/**
	 * Buffered assets and sprites get a new Node on each call, and buffered ones use the pooled
	 * node's userData as appearance when it is present. Any other asset returns its stored node
	 * itself, so changes to that result affect every user of this asset.
	 */
	public Node toNode(PooledNode pooledNode)
	{
		Node newData;
		if (data[0] instanceof IndexBuffer)
		{
			if (pooledNode == null || pooledNode.userData == null)
			{
				newData = new Mesh((VertexBuffer)data[4], (IndexBuffer)data[0], (Appearance)data[5]);
			}
			else
			{
				newData = new Mesh((VertexBuffer)data[4], (IndexBuffer)data[0], (Appearance)pooledNode.userData);
			}
		}
		else if (data[0] instanceof Sprite3D)
		{
			newData = createSprite();
		}
		else
		{
			newData = (Node)data[0];
		}
		
		return newData;
	}
	
	/**
	 * Buffered assets only swap the appearance used for drawing, and a stored Mesh gets it on
	 * submesh 0. Other node kinds, such as sprites, are not changed.
	 */
	public void setAppearance(S3dAppearance app)
	{
		if (isIndexBuffered())
		{
			data[5] = app.appearance;
		}
		else if (isMesh())
		{
			if (data[0] instanceof Mesh)
			{
				((Mesh)data[0]).setAppearance(0, app.appearance);
			}
			else if (data[0] instanceof IndexBuffer)
			{
				data[5] = app.appearance;
				data[6] = app;
			}
		}
	}
	
	public static Mesh findMesh(Node node)
	{
		return findMesh(node, 0);
	}
	
	/**
	 * Depth-first search for the index-th Mesh, counting meshes in pre-order from 0. A mesh that
	 * is not the wanted one uses up one count. A group's children are then searched in order with
	 * the remaining index.
	 */
	public static Mesh findMesh(Node node, int index)
	{
		if (node == null)
		{
			return null;
		}
		else if (node instanceof Mesh)
		{
			if (index == 0)
			{
				return (Mesh)node;
			}
			else
			{
				index--;
			}
		}
		
		// recurse group
		if (node instanceof World || node instanceof Group)
		{
			Group group = (Group)node;
			Node child;
			Mesh childResult;
			// With children A, a group holding two meshes, and B, a mesh, a search for index 2
			// fails in A. A's two meshes bring the index to 0, and B is returned.
			for (int i=0; i < group.getChildCount(); i++)
			{
				child = group.getChild(i);
				childResult = findMesh(child, index);
				if (childResult != null)
				{
					return childResult;
				}				
				else
				{
					// Each mesh in a child's subtree that did not match uses up one of the index
					// count here.
					for (int n=0; findMesh(child, n) != null; n++)
					{
						index--;
					}
				}
			}
		}
		
		// child was not a group, or result wasn't found	
		return null;
	}

	
	// ***********************************************************
	//  UTILITY STUFF
	// ***********************************************************
	public boolean isImage()
	{
		// These checks read data[0], so data must be set; they do not work on a released asset.
		return data[0] instanceof Image2D;
	}
	
	public boolean isTexture()
	{
		return data[0] instanceof Texture2D;
	}

	/**
	 * True for buffered assets and for any Node, which includes Sprite3D and group roots from
	 * loadMesh. So it does not mean data[0] is a Mesh.
	 */
	public boolean isMesh()
	{
		if (data[0] instanceof IndexBuffer)
		{
			return true;
		}
		else if (data[0] instanceof Node)
		{
			return true;
		}
		
		return false;
	}

	public boolean isIndexBuffered()
	{
		return data[0] instanceof IndexBuffer;
	}
	
	/**
	 * Image assets return [0] and texture assets return the image kept in [2]. Other kinds return
	 * null.
	 */
	public Image2D getImage()
	{
		if (isImage())
		{
			return (Image2D)data[0];
		}
		else if (isTexture())
		{
			return (Image2D)data[2];
		}
		
		return null;	
	}
		
	public short[] getCrop()
	{
		return isTexture() ? (short[])data[1] : null;	
	}
	
	public Texture2D getTexture()
	{
		return isTexture() ? (Texture2D)data[0] : null;	
	}	
}
