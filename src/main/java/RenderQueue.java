/*
 * Front end to the 3D path. It handles per-frame pool allocation and release, forwards calls to
 * Renderer3D, and keeps a small ring buffer of textured quads. initDevice (or initQueues) must run
 * before enqueue, because it allocates the slot arrays and acquires one QuadCache handle per slot.
 * enqueue fills a slot's quad and stores a copy of its transform, its job and its tag; flushQueued
 * renders the live slots from head to tail, optionally filtered by tag. Renderer3D.bindScene reads
 * the viewport fields.
 */
import javax.microedition.lcdui.Graphics;

public class RenderQueue
{
  public static int viewportX = 0;
  public static int viewportY = 0;
  public static int viewportWidth = GameScreen.screenWidth;
  public static int viewportHeight = GameScreen.screenHeight;
  
  /**
   * head == tail means empty, so at most three of the four slots are live. Four enqueues write
   * slots 0..3; the fourth moves tail to 0, which meets head and pushes it to 1, leaving slots 1,
   * 2 and 3.
   */
  static final int rollingBuffers = 4;
  /**
   * Parallel per-slot arrays: the QuadCache handle and base offset are fixed at initQueues, while
   * the tag is set by each enqueue.
   */
  public static int[] handles, indexSlots, slotTags;
  public static TransformHolder[] transforms;
  public static int head, tail;
  public static S3dAppearance[] jobs;

  public static int clearColor = 0x220d2;
 
  public static int lightIntensity = 0;
  
  
  public static int deviceIndexSlot, deviceQuadHandle;
  
  
  /**
   * Takes one QuadCache handle and offset for its own use before the queue slots take theirs.
   */
  public static void initDevice()
    {
		  deviceIndexSlot = QuadCache.getBaseOffset();
      deviceQuadHandle = QuadCache.acquire();

      initQueues();
    }


  /**
   * Must be paired with endFrame; pool sizes come from LayoutSettings, and reqPrimitives goes to
   * MeshBufferPool.
   */
  public static void startFrame(int reqPrimitives)
  {
    // init allocations for frame
      QuadCache.initCache(LayoutSettings.quadCacheSize);
      MeshBufferPool.allocate(LayoutSettings.meshBufferCount ,reqPrimitives);
      CachedAsset.initPool(LayoutSettings.assetPoolSize);
      PooledNode.initPool(LayoutSettings.nodePoolSize);
  }

  public static void endFrame()
  {
    // release allocations for frame
      QuadCache.releaseAll();
      MeshBufferPool.releaseAll();
      CachedAsset.releasePool();
      PooledNode.releaseAll();
  }

  public static void renderScene(Graphics g, CameraController camObj)
    {
      Renderer3D.bindScene(g,camObj);
    }

  public static void clearTarget(int mode)
    {
      Renderer3D.clearBuffers(mode);
    }


  public static void render()
    {
      Renderer3D.renderRoot();    
    }

  public static void release()
    {
      Renderer3D.releaseTarget();    
    }

  public static void onPaint(Graphics g)
    {
    }

  public static void onPause()
  {
  }

  public static void finishRender()
  {
      Renderer3D.idle();

  }


  public static void onResume()
  {
  }


  /**
   * The new values take effect at the next bindScene, which reads them.
   */
  public static void setViewport(CameraController cam, int x, int y, int w, int h)
  {
    viewportX = x;
    viewportY = y;
    viewportWidth = w;
    viewportHeight = h;
  }


  /**
   * Skips the Renderer3D call when lv equals the last value set through this method.
   */
  public static void setIntensity(int lv)
    {
      if (lightIntensity != lv)
        {
          Renderer3D.setLightIntensity(lv);
          lightIntensity = lv;
        }
    }
  

  public static int getIntensity()
    {
      return lightIntensity;
    }
  
  
  /**
   * Loads the texture asset with the crop, builds an appearance from it, builds the mesh from the
   * texture with the index order and dimensions, and then attaches the appearance. Any load
   * exception reaches the caller.
   */
  public static CachedAsset loadMesh(String meshName, short[] crop, int[] dimensions)
      throws Exception
  {
		// The index order handed to initFromSource.
		int[] indexes = new int[] { 0, 4, 3, 1, 2, 5 };
		CachedAsset texture = new CachedAsset();
		texture.loadTexture(meshName, crop, 0);

	  CachedAsset mesh = new CachedAsset();
		S3dAppearance job = RenderQueue.createJob(texture);
      
		job.applyFlags(82);
		job.setMode(3);

    mesh.initFromSource(texture, 
        0, false, indexes,dimensions,4);

		mesh.setAppearance(job);
		
    return mesh;
  }

  public static S3dAppearance createJob(CachedAsset asset)
    {
      S3dAppearance job=new S3dAppearance();
      job.setTextureSource(0,asset);
      return job;
    }

  /**
   * Same as createJob, except the appearance mode is set to 1.
   */
  public static S3dAppearance createCompositeJob(CachedAsset asset)
    {
      S3dAppearance job=new S3dAppearance();
      job.setTextureSource(0,asset);
      job.setMode(1);
      return job;
    }

  public static void initQueues()
  {
    // initialize internal buffer
    handles = new int[rollingBuffers];
    indexSlots = new int[rollingBuffers];
    slotTags = new int[rollingBuffers];
    transforms = new TransformHolder[rollingBuffers];
    jobs = new S3dAppearance[rollingBuffers];

    for(int j=0;j<rollingBuffers;j++)
    {
      handles[j] = QuadCache.acquire();
      indexSlots[j] = QuadCache.getBaseOffset();
      transforms[j] = TransformHolder.create();
    }

    // Both pointers at 0 means the queue is empty.
    head=tail=0;
  }

  /**
   * Four x,y,z triples at plus or minus 4 in x and z with y at 0, which are the corners of a
   * square in the xz plane.
   */
  public static short[] offsets =
    {
      4,0,-4,
      4,0,4,
      -4,0,4,
      -4,0,-4
    };

  /**
   * Returns the slot index written, or -1 when transform or job is null, in which case nothing
   * changes. The other arguments go to fillQuad together with GameConfig.quadFlags.
   */
  public static int enqueue(CachedAsset asset, int texFrame, short[] quadCoords, TransformHolder transform, 
            S3dAppearance job, int tag, int flip)
  {
    if(transform==null || job==null)
      return -1;
    

    int curr=tail;
    // The transform is copied into the slot's own TransformHolder, so the caller may reuse its object
    // afterwards.
    transforms[tail].copyFrom(transform);    
    jobs[tail]=job;
    slotTags[tail]=tag;

    if(++tail>=rollingBuffers)
        tail=0;

    // when full, the oldest slot is overwritten
    if(tail==head)    
      if(++head>=rollingBuffers)
        head=0;

    

		// Uses curr, captured before tail moved, so the quad lands in the slot whose transform and
		// job were just stored.
		QuadCache.fillQuad(handles[curr], asset, texFrame, quadCoords, GameConfig.quadFlags);

    return curr;
  }

  /**
   * A queueTag of -1 renders every live slot. Slots are not removed, so the same quads render
   * again on the next flush until enqueue overwrites them.
   */
  public static void flushQueued(int queueTag)
    {
      if(head==tail) // nothing here
        return;

      if(head<tail) // regular case      
        {
          for(int j=head;j<tail;j++)
            {
              if(queueTag==-1 || queueTag==slotTags[j])
                {
                  QuadCache.render(handles[j], indexSlots[j], jobs[j], transforms[j]);
                }
            }
        }
      else // wrapped      
        {
          
          // Wrapped example: with head 1 and tail 0, this loop renders slots 1..3 and the second
          // loop renders none.
          for(int j=head;j<rollingBuffers;j++)
            {
              if(queueTag==-1 || queueTag==slotTags[j])
                QuadCache.render(handles[j], indexSlots[j], jobs[j], transforms[j]);
            }

          for(int j=0;j<tail;j++)
          {
            if(queueTag==-1 || queueTag==slotTags[j])
                QuadCache.render(handles[j], indexSlots[j], jobs[j], transforms[j]);
          }
        }
    }

}
