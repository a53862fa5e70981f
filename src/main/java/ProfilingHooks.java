/*
 * Benchmark hooks: once called often enough, each one times thirty repetitions of a rendering call
 * under a Profiler label. enabled is a compile-time false constant, so as written every method
 * returns at once; Config.isDisabled also blocks them, and Profiler only records while its own
 * flag is on. counter is shared by all hooks, so once the total number of calls reaches threshold,
 * every hook runs its benchmark on each call. profileObject and profileRender also remember the
 * ids they timed.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class ProfilingHooks
{
  public static final boolean enabled=false;
	/**
	 * counter counts calls across all hooks and keeps growing. With threshold 500, the 500th call
	 * is the first to benchmark.
	 */
	public static int counter, threshold = 500;
  public static Hashtable seenNames = new Hashtable();
  public static Hashtable pending = new Hashtable();
  public static Hashtable seenStates = new Hashtable();


	public static void profileEngine()
  {
		if (!enabled || Config.isDisabled())
			return;


		if (++counter < threshold)
			return;

    Profiler.begin("eng");
    // Counting down from 30 with q-- != 0 runs the body thirty times, with q from 29 down to 0.
    for(int q=30;q-- != 0;)
    {       
      RenderQueue.render();      
    }
    Profiler.end();
	}

  public static void profileS3d()
  {
		if (!enabled || Config.isDisabled())
			return;


		if (++counter < threshold)
			return;

    Profiler.begin("s3d");
    for(int q=30;q-- != 0;)
    {       
      Track.engine.render();
    }
    Profiler.end();
	}

  public static void profileBackground(Graphics g)    
  {
		if (!enabled || Config.isDisabled())
			return;


		if (++counter < threshold)
			return;

    Profiler.begin("bg");
    for(int q=0;q<30;q++)
    {
      // Unlike the other hooks this loop counts up, passing q from 0 to 29 as the second argument.
      RaceScreen.paintGame(g,q);
    }
    Profiler.end();
  }




  public static void profileClear(Graphics g)    
  {
		if (!enabled || Config.isDisabled())
			return;


		if (++counter < threshold)
			return;

    Profiler.begin("crlz");
    for(int q=30;q-- != 0;)
    {       
      RenderQueue.clearTarget(1);            
    }
    Profiler.end();
  }



  public static void profileObject(Object o,TransformHolder worldTrans,String id)    
  {
		if (!enabled || Config.isDisabled())
			return;

		if (++counter < threshold)
			return;

    Profiler.begin(id);
    for(int q=30;q-- != 0;)
    {  
      CachedAsset.renderNode(o,worldTrans,null);       
    }
    Profiler.end();
    // The id is stored as both key and value, so each id that has been timed appears once.
    seenStates.put(id,id);
  }



  public static void profileRender(CachedAsset asset,TransformHolder worldTrans,String id)    
  {
		if (!enabled || Config.isDisabled())
			return;
		if (++counter < threshold)
			return;

    Profiler.begin(id);
    for(int q=30;q-- != 0;)
    {       
      asset.renderResource(worldTrans,null);       
    }
    Profiler.end();
    seenNames.put(id,id);
  }




  
}
