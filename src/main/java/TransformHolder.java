/*
 * Wraps an M3G Transform so callers build and edit transforms through static helpers. Translate,
 * rotate and scale post-multiply, so they act in the transform's local space. addTranslation and
 * getPosition work on the translation column of the row-major matrix through one static scratch
 * array shared by all holders.
 */
import javax.microedition.m3g.Transform;

public class TransformHolder
{
	public Transform transform;
	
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
	
	public static void rotate(TransformHolder out, float degrees, int x, int y, int z)
	{
		out.transform.postRotate(degrees, x, y, z);
	}	
	
	public static void rotate(TransformHolder out, float angle, float x, float y, float z)
	{
		out.transform.postRotate(angle, x, y, z);
	}	
	
	public static void scale(TransformHolder out, float x, float y, float z)
	{
		out.transform.postScale(x,y,z);
	}	
	

	private static float[] scratchMatrix = new float[16];
	
	/**
	 * Reads elements 3, 7 and 11, the translation of the row-major matrix.
	 */
	public static void getPosition(TransformHolder transf, float[] out)
	{
		transf.transform.get(scratchMatrix);
		out[0] = scratchMatrix[3];
		out[1] = scratchMatrix[7];
		out[2] = scratchMatrix[11];
	}

	
	/**
	 * Adds to the translation directly, in parent space. After a 90 degree turn about y,
	 * translate(1,0,0) moves along the turned x axis, but addTranslation moves along the unturned
	 * one.
	 */
	public static void addTranslation(TransformHolder transf, float x, float y, float z)
	{
		transf.transform.get(scratchMatrix);
		scratchMatrix[3] += x;
		scratchMatrix[7] += y;
		scratchMatrix[11] += z;
		transf.transform.set(scratchMatrix);
		
	}
}
