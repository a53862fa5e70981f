/*
 * Holds the one M3G Graphics3D, an empty root Group, and an ambient light added once in the static
 * block. A frame binds through bindScene, clears, renders the root group, then calls
 * releaseTarget; M3G requires each bindTarget to be released before the next bind. Each clear mode
 * creates its own Background on first use and reuses it afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;

public class Renderer3D
{
  public static Graphics3D graphics3D;        
  public static Group rootGroup;
  public static Background noColorBackground;
  public static Background colorOnlyBackground;
  public static Background colorBackground;
  public static int clearColor = 0x220d2;
  public static int renderFlags=0;
  
  public static Light light;

  public static boolean isEnabled()
  {
      return false;
  }

  static
  {
      graphics3D = Graphics3D.getInstance();
      // 0..1 is the full depth range that M3G allows.
      graphics3D.setDepthRange(0,1); // maxDepth=1        
    
      rootGroup = new Group();
    
    // Antialiasing is requested at bindTarget only when this flag is set.
    if (LayoutSettings.antialiasEnabled)
      renderFlags|= Graphics3D.ANTIALIAS;
    
    // init lightning
    light = new Light();
    light.setMode(Light.AMBIENT);
    
    graphics3D.resetLights();
    graphics3D.addLight(light, null);

    setLightIntensity(255);
    setLightColor(255, 255, 255);
  }


  /**
   * The camera is set before binding. The true argument requests a depth buffer, and the viewport
   * comes from RenderQueue's fields.
   */
  public static void bindScene(Graphics g, CameraController camObj)
    {
      camObj.bindCamera(graphics3D);
      graphics3D.bindTarget(g,true,renderFlags);      
      graphics3D.setViewport(RenderQueue.viewportX,RenderQueue.viewportY,
        RenderQueue.viewportWidth,RenderQueue.viewportHeight);
    }

  /**
   * Mode 1 clears depth only, mode 2 color only, and mode 3 both; any other mode does nothing. The
   * Backgrounds are cached, so changing clearColor after a mode's first use does not affect that
   * mode.
   */
  public static void clearBuffers(int mode)
    {
      switch (mode)
        {
          case 1:

            if (noColorBackground == null)
              {
                noColorBackground = new Background();
                noColorBackground.setColorClearEnable(false);
              }
            
            graphics3D.clear(noColorBackground);
            return;

          case 2:

            if (colorOnlyBackground == null)
              {
                colorOnlyBackground = new Background();
                colorOnlyBackground.setDepthClearEnable(false);
                colorOnlyBackground.setColor(clearColor);
              }

            graphics3D.clear(colorOnlyBackground);
            return;

          case 3:
            
            if (colorBackground == null)
              {
                colorBackground = new Background();
                colorBackground.setColor(clearColor); 
              }

            graphics3D.clear(colorBackground);
            return;

          default:            
            return;
        }



    }



  public static void renderRoot()
    {
      graphics3D.render(rootGroup, null);
    }



  public static void idle()
  {
    // intentionally blank

  }


  public static void releaseTarget()
    {
      graphics3D.releaseTarget();
    }
    
  /**
   * Each channel is clamped before packing into 0xRRGGBB; (300, 128, -5) becomes 0xFF8000.
   */
  public static int packColor(int r, int g, int b) {
		r = IntMath.clamp(r, 0, 255);
		g = IntMath.clamp(g, 0, 255);
		b = IntMath.clamp(b, 0, 255);
		return (r << 16) | (g << 8) | b;
	}

  public static void setLightColor(int r, int g, int b) {
		int color = packColor(r, g, b);
		light.setColor( color );
	}

  public static void setLightIntensity(int i) {
		// This works out to i / 128 as a float: 128 gives 1.0 and the initial 255 gives about
		// 1.99. i * 512 is computed in int arithmetic first.
		light.setIntensity(i * 512 / 65536f);
	}

}
