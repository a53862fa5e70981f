import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;

public class PooledNode {

	private static PooledNode[] pool;
	private static int servePos;
	private static int allocated;
	private static int peakAllocated;
	private static short nextSerial;
	public Vector children;
	public Group group;
	public Vector renderers;
	public short serial;
	public int kind;
	public TransformHolder placement;
	public CachedAsset renderer;
	public boolean inUse;
	public Object userData;
	public int level;

	public PooledNode() {
		this(0);
		this.group = new Group();
	}

	public PooledNode(int kind) {
		this.level = 0;
		this.serial = nextSerial++;
		this.kind = kind;
		this.inUse = false;
	}

	public void render(CachedAsset renderer) {
		// Only group-less nodes render their own resource, and only for the requested renderer or
		// for any renderer when null is passed.
		if (this.group == null && (this.renderer == renderer || renderer == null)) {
			this.renderer.renderResource(this.placement, this);
		}

		if (level < 8092) {
			this.renderChildren(renderer);
		} else {
			EventDispatcher.dispatch(this);
		}
	}

	public void renderChildren(CachedAsset renderer) {
		if (this.children != null) {
			Enumeration e = this.children.elements();
			while (e.hasMoreElements()) {
				((PooledNode) e.nextElement()).render(renderer);
			}
		}
	}

	public PooledNode addChild(CachedAsset renderer, TransformHolder placement, int level) {
		PooledNode ret = this.createChild(renderer, placement, level);
		if (this.renderers == null) {
			this.renderers = new Vector();
		}
		this.renderers.addElement(renderer);
		return ret;

	}

	public PooledNode createChild(CachedAsset renderer, TransformHolder placement, int level) {
		// For mode 0, a group attaches the renderer's node directly and no child is pooled;
		// a mode of 2 never creates a child.
		if (this.group != null
				&& LayoutSettings.levelNodeModes[level] == 0) {
			Node node = renderer.toNode(this);
			if (node != null) {
				((Transformable) node).setTransform(placement.transform);
				this.group.addChild(node);
                return null;
			}
		}
		if (LayoutSettings.levelNodeModes[level] != 2) {
			PooledNode child = PooledNode.acquire(level);
			if (child == null) {
				return null;
			}
			child.placement = placement;
			child.renderer = renderer;
			child.kind = level;
			if (this.children == null) {
				this.children = new Vector();
			}
			this.children.addElement(child);
			return child;
		}
        return null;
	}

	public static PooledNode acquire(int kind) {
		PooledNode ret = null;
		int index = 0;
		int slot = -1;
		// search for a free slot from the last served position, then wrap around
		for (index = servePos; index < pool.length && slot == -1; ++index) {
			if (!pool[index].inUse) {
				slot = index;
			}
		}
		for (index = 0; index < servePos && slot == -1; ++index) {
			if (!pool[index].inUse) {
				slot = index;
			}
		}
		// On a full pool this returns null after printing a message; createChild then adds no
		// child. A reacquired node starts with no children, renderers or placement.
		if (slot != -1) {
			pool[slot].inUse = true;
			pool[slot].kind = kind;
			pool[slot].children = null;
			pool[slot].renderers = null;
			pool[slot].placement = null;
			pool[slot].renderer = null;
			ret = pool[slot];
			// Can equal pool.length, which leaves the first loop empty and lets the second loop
			// scan the whole array.
			servePos = slot + 1;
			++allocated;
			// The peak is only recorded while LayoutSettings.recordPoolPeak is true, and allocated
			// is never decreased in this class, so it counts acquisitions rather than live slots.
			if (LayoutSettings.recordPoolPeak && allocated > peakAllocated) {
				peakAllocated = allocated;
			}
		} else {
			System.out.println("Could not create an object because all cache slots are taken.");
		}
		return ret;
	}

	/**
	 * Frees every slot at once; acquire clears a node's children, placement and renderer fields
	 * when it hands the node out again.
	 */
	public static void releaseAll() {
		for (int i = 0; i < pool.length; i++) {
			pool[i].inUse = false;
		}
		servePos = 0;
	}

	public static void initPool(int size) {
		pool = new PooledNode[size];
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new PooledNode(-1);
		}
	}

}
