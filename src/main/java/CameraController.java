/*
 * Keeps a perspective camera and a 4x4 row-major matrix. Elements 3, 7 and 11 hold the camera
 * position, and the first three columns are rebuilt from a look-at target. Position and target
 * changes only set dirty, and bindCamera and worldToScreen rebuild the rotation on demand before
 * using the matrix. The projection comes from the field of view, the near and far planes, and the
 * aspect ratio of RenderQueue's viewport.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class CameraController
{
	public static final int DEFAULT_FOV = 60;		// in degrees
	public static final int DEFAULT_NEAR_PLANE = 26;
	public static final int DEFAULT_FAR_PLANE = 9600;
	public float nearPlane;
	public float farPlane;
	public float fov;
	public Camera camera;
	public boolean dirty;
	public float[] viewMatrix;
	public float[] target = new float[] {0,0,0};
	public float[] up = new float[] {0,1,0};
	
	// for camera positioning
	public Transform projection = new Transform();
	public float[] forward = new float[3];
	public float[] right = new float[3];
	public float[] upVector = new float[3];

	// for viewmatrix
	public Transform viewTransform;
	/**
	 * Scratch matrix for worldToScreen, reused so no array is allocated per call.
	 */
	public float[] rotationMatrix = new float[16];
	

	public CameraController()
	{
		camera = new Camera();
		viewMatrix = new float[16];
		viewTransform = new Transform();
		
		Matrix4Util.setIdentity(viewMatrix);
		dirty = true;
		
		setFrustum(DEFAULT_FOV, DEFAULT_NEAR_PLANE, DEFAULT_FAR_PLANE);
	}
	
	public void setFrustum(float theFov, float near, float far)
	{
		fov = theFov;
		nearPlane = near;
		farPlane = far;
		applyProjection();
	}
	
	public void setNearPlane(float near)
	{
		nearPlane = near;
		applyProjection();
	}
	
	/**
	 * The aspect ratio is read only here, so this must run again after the viewport size changes.
	 */
	public void applyProjection()
	{
		float aspect = (float)RenderQueue.viewportWidth / (float)RenderQueue.viewportHeight;
		camera.setPerspective(fov, aspect, nearPlane, farPlane);
	}
	
	public void bindCamera(Graphics3D g3d)
	{
		if (dirty)
		{
			updateViewMatrix();
			dirty = false;
		}
		
		// viewTransform also serves as scratch in worldToScreen, so it is reloaded from viewMatrix
		// on every bind.
		viewTransform.set(viewMatrix);
		g3d.setCamera(camera, viewTransform);
	}
	
	// transforms the given 4d vector into screen coords
	public void worldToScreen(float[] pos)
	{
		// pos holds x, y, z, w, with w equal to 1 on entry. On return, x and y are pixel
		// coordinates in the viewport and z is the depth after the perspective divide. Only the
		// first vector is converted to screen space.
		if (dirty)
		{
			updateViewMatrix();
			dirty = false;
		}
		
		if (pos.length % 4 != 0)
		{
			System.out.println("The position vector is wrongly size. Must be 4n");
			return;
		}
		
		{
			// make the position relative to the camera
			int vecOffset = 0;

			pos[vecOffset+0] -= viewMatrix[3];
			pos[vecOffset+1] -= viewMatrix[7];
			pos[vecOffset+2] -= viewMatrix[11];
			
			// now transform into camera space (use a transpose of the view matrix's rotation; the
			// camera position in elements 3, 7 and 11 is left out)
			System.arraycopy(viewMatrix, 0, rotationMatrix, 0, 16);
			rotationMatrix[3] = rotationMatrix[7] = rotationMatrix[11] = 0;
			viewTransform.set(rotationMatrix);
			// Transposing the pure rotation inverts it, which turns world offsets into camera
			// space.
			viewTransform.transpose();
			viewTransform.transform(pos);

			// now convert to screen coordinates
			camera.getProjection(projection);
			projection.transform(pos);
			
			// Screen-Space conversion
			pos[vecOffset+0] /= pos[vecOffset+3];
			pos[vecOffset+1] /= pos[vecOffset+3];
			pos[vecOffset+2] /= pos[vecOffset+3];
			
			// Maps -1..1 onto the viewport with y flipped. In a 240 by 320 viewport at 0,0, the
			// point 0.5, 0.5 becomes x 180 and y 80.
			pos[vecOffset+0] *= (RenderQueue.viewportWidth / 2);
			pos[vecOffset+0] += (RenderQueue.viewportWidth / 2) + RenderQueue.viewportX;
			
			pos[vecOffset+1] *= (-RenderQueue.viewportHeight / 2); 
			pos[vecOffset+1] += (RenderQueue.viewportHeight / 2);
			pos[vecOffset+1] += RenderQueue.viewportY;
		}
	}
	
	
	/**
	 * sign 1 moves the camera by x, y, z, and sign 0 places it at x, y, z. The rotation must then
	 * be rebuilt because forward depends on the position.
	 */
	public void shiftPosition(float x, float y, float z, int sign)
	{
		viewMatrix[3] = x + sign*viewMatrix[3];
		viewMatrix[7] = y + sign*viewMatrix[7];
		viewMatrix[11] = z + sign*viewMatrix[11];
		dirty = true;
	}
	
	public void getPosition(float[] out)
	{
		out[0] = viewMatrix[3];
		out[1] = viewMatrix[7];
		out[2] = viewMatrix[11];
	}
	
	public void setTarget(float x, float y, float z)
	{
		target[0] = x;
		target[1] = y;
		target[2] = z;
		dirty = true;
	}
	
	
	public static final float[] defaultValues = new float[] {1, 0, 0, 1, 0};
	
	public void updateViewMatrix()
	{
		// forward
		forward[0] = target[0] - viewMatrix[3];
		forward[1] = target[1] - viewMatrix[7];
		forward[2] = target[2] - viewMatrix[11];
		VecMath.normalize(forward);

		// right
		VecMath.cross(forward, up, right);
		// When the target lies straight above or below the camera, forward is parallel to up and
		// right becomes a zero vector, which normalize leaves unchanged.
		VecMath.normalize(right);

		// rebuild the up vector
		VecMath.cross(right, forward, upVector);

		// Columns hold right, up and -forward, because the M3G camera looks down its negative z
		// axis. upVector is the cross of two orthogonal unit vectors, so it is already unit
		// length.
		viewMatrix[ 0] = right[0];
		viewMatrix[ 4] = right[1];
		viewMatrix[ 8] = right[2];

		viewMatrix[ 1] = upVector[0];
		viewMatrix[ 5] = upVector[1];
		viewMatrix[ 9] = upVector[2];

		viewMatrix[ 2] = -forward[0];
		viewMatrix[ 6] = -forward[1];
		viewMatrix[10] = -forward[2];		
	}
}
