/**
 * Static helpers on 3-element float vectors. The mutating ones write into their first argument,
 * and the point-to-segment distance works in the xz plane using static scratch vectors.
 */
public class VecMath
{
	public static final float[] UNIT_X = new float[] {1,0,0};
	public static final float[] UNIT_Z = new float[] {0,0,1};
	public static final float[] NEG_X = new float[] {-1,0,0};
	public static final float[] NEG_Z = new float[] {0,0,-1};
	
	
	public static float length(float[] a)
	{
		return MathUtil.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
	}
	
	public static void normalize(float[] a)
	{
		float length = MathUtil.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
		
		// a zero vector cannot be normalized
		if (length == 0.0) 
		{
			return;
		}
		
		float scalar = 1f / length;

		a[0] *= scalar;
		a[1] *= scalar;
		a[2] *= scalar;
	}
	
	public static float distance(float[] a, float[] b)
	{
		return MathUtil.sqrt(distanceSquared(a, b));
	}
	
	public static float squaredDistance(float[] a, float[] b)
	{
		float dx = b[0] - a[0];
		float dy = b[1] - a[1];
		float dz = b[2] - a[2];
		
		return dx*dx + dy*dy + dz*dz;
	}
	
	public static float distanceSquared(float[] a, float[] b)
	{
		float dx = b[0] - a[0];
		float dy = b[1] - a[1];
		float dz = b[2] - a[2];
		
		return (dx*dx + dy*dy + dz*dz);
	}
	
	public static float dot(float[] a, float[] b)
	{
		return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
	}
	
	/**
	 * c must be an array separate from a and b, because c[0] is written before a and b are read
	 * again.
	 */
	public static void cross(float[] a, float[] b, float[] c)
	{
		c[0] = a[1]*b[2] - a[2]*b[1];
		c[1] = a[2]*b[0] - a[0]*b[2];
		c[2] = a[0]*b[1] - a[1]*b[0];
	}
	
	public static void copy(float[] src, float[] dest)
	{
		dest[0] = src[0];
		dest[1] = src[1];
		dest[2] = src[2];
	}
	
	public static void add(float[] a, float[] b)
	{
		a[0] += b[0];
		a[1] += b[1];
		a[2] += b[2];
	}
	
	public static void subtract(float[] a, float[] b)
	{
		a[0] -= b[0];
		a[1] -= b[1];
		a[2] -= b[2];
	}
	
	public static void scale(float[] a, float s)
	{
		a[0] *= s;
		a[1] *= s;
		a[2] *= s;
	}

	//lerp
	public static void lerp(float[] a, float[] b, float r)
	{
		// Moves a toward b by fraction r in place: r 0 leaves a, r 1 makes it b, and 0.5 gives the
		// midpoint.
		a[0] += (b[0] - a[0]) * r;
		a[1] += (b[1] - a[1]) * r;
		a[2] += (b[2] - a[2]) * r;
	}

	// works on the xz plane
	public static float distanceToSegmentXZ(float[] a, float[] b, float[] p, boolean clamp)
	{
        // With clamp, the result is the distance to the nearest point of segment a to b. With a =
        // 0,0,0, b = 10,0,0 and p = 15,0,3, t = 150/100 clamps to 1 and the result is the square
        // root of 34.
        if (clamp)
        {
			float vx, vy, wx, wy;
			vx = b[0] - a[0];
			vy = b[2] - a[2];
			wx = p[0] - a[0];
			wy = p[2] - a[2];

			float c1 = vx*wx + vy*wy;

			float c2 = vx*vx + vy*vy;

			// Projection parameter along a to b: 0 at a, 1 at b, clamped to the segment; a
			// zero-length segment measures to a.
			float t = c2 > 0 ? c1 / c2 : 0;
			if (t < 0) t = 0;
			else if (t > 1) t = 1;
			float pbX = p[0] - (a[0] + t * vx);
			float pbY = p[2] - (a[2] + t * vy);
			return MathUtil.sqrt(pbX*pbX + pbY*pbY);
        }
        else
        {
			// Without clamp, -1 means p projects before a and -2 means at or past b. Otherwise the
			// result is the perpendicular distance, so p = 4,0,3 on the same segment gives 3.
			tmpA[0] = p[0] - a[0];
			tmpA[1] = 0;
			tmpA[2] = p[2] - a[2];
			tmpB[0] = b[0] - a[0];
			tmpB[1] = 0;
			tmpB[2] = b[2] - a[2];
			float num;
			float den;
			if ((num = dot(tmpA, tmpB)) < 0) // left of A
			{
				return -1;
			}
			else if ((den = dot(tmpB, tmpB)) <= num) // right of B
			{
				return -2;
			}
			num /= den;
			
			// The foot point takes p's y, so only the xz offset counts.
			return distance(p, new float[] {a[0] + num * tmpB[0], p[1], a[2] + num * tmpB[2]});
		}
    }
    
	/**
	 * Shared scratch for distanceToSegmentXZ, overwritten by each unclamped call.
	 */
	public static float[] tmpA = new float[3];
	public static float[] tmpB = new float[3];
    
    
    public static void printVector(String title, float[] a)
    {
		System.out.println(title + " = " + MathUtil.format(a[0]) + ", " + MathUtil.format(a[1]) + ", " + MathUtil.format(a[2]));
	}
    
}
