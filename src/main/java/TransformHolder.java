import javax.microedition.m3g.Transform;

public class TransformHolder
{
	public Transform transform;
	
	/**
	 * Instances are made only through create.
	 */
	private TransformHolder()
	{
		transform = new Transform();
	}
	
	public void reset()
	{
		transform.setIdentity();
	}
	
	public void copyFrom(TransformHolder trf)
	{
		transform.set(trf.transform);
	}
	
	
	public static TransformHolder create()
	{
		return new TransformHolder();
	}
	
	public static void resetIdentity(TransformHolder out)
	{
		out.transform.setIdentity();
	}
	
	public static void copy(TransformHolder out, TransformHolder in)
	{
		out.transform.set(in.transform);
	}
	
	public static void translate(TransformHolder out, float x, float y, float z)
	{
		out.transform.postTranslate(x,y,z);
	}	
	
	/**
	 * Each operation post-multiplies, so it applies in the object's local frame before earlier
	 * transforms.
	 */
	public static void rotate(TransformHolder out, float degrees, int fixedAngle, int y2, int z2)
	{
		out.transform.postRotate(degrees, fixedAngle, y2, z2);
	}	
	
	public static void rotate(TransformHolder out, float angle, float y, float x, float z)
	{
		out.transform.postRotate(angle, y, x, z);
	}	
	
	public static void scale(TransformHolder out, float x, float y, float z)
	{
		out.transform.postScale(x,y,z);
	}	
	

	/**
	 * Shared scratch matrix, so these helpers are not reentrant.
	 */
	private static float[] tmp = new float[16];
	
	public static void getPosition(TransformHolder transf, float[] out)
	{
		transf.transform.get(tmp);
		// Elements 3, 7 and 11 of the row-major matrix hold the translation.
		out[0] = tmp[3];
		out[1] = tmp[7];
		out[2] = tmp[11];
	}

	
	public static void addTranslation(TransformHolder transf, float x, float y, float z)
	{
		transf.transform.get(tmp);
		tmp[3] += x;
		tmp[7] += y;
		tmp[11] += z;
		transf.transform.set(tmp);
		
	}
}
