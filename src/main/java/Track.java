import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

/**
 * The race world: segments built from the track points, the cars' models and the 3D frame.
 */
public class Track {
    public static RenderQueue engine;
    public static CameraController camera;
    public static CameraController projector;
    public static TrackCar playerCar;
    public static Track modelBank;
    public static int[][] carPools;
    public static int[] carNameIds;
    public static int[] trackIconIds;
    public static CachedAsset sparkTexture;
    public static int[] skyTones;
    public static int[] carSizes;

    public Segment[] segments;
    public int segmentCount;
    public float[] pointX;
    public float[] pointZ;
    public float[] driftHint = new float[2];
    public int raceState;
    public CachedAsset trackAsset;
    public S3dAppearance trackAppearance;
    public CachedAsset[] models;
    public CachedAsset sceneRenderer;

    public void readFrom(DataInputStream in) throws Exception {
    }

    public void setup(int trackId, int mode) throws Exception {
    }

    public TrackCar spawnCar(int carId, boolean isPlayer) throws Exception {
        return null;
    }

    public void placeCar(int carId, boolean isPlayer) throws Exception {
    }

    public void prepare() throws Exception {
    }

    public void resetTrack() {
    }

    public void release() {
    }

    public void beginFrame() {
    }

    public void updateTrackState() {
    }

    public void updateScreens() {
    }

    public void setPhase(int phase) {
    }

    public void readRecordFrame(DataInputStream in) throws Exception {
    }

    public void writeRecordFrame(DataOutputStream out, TrackCar car) {
    }

    public void stepRecording() {
    }

    public boolean checkOvertake(Car r1, Car r2) {
        return false;
    }

    public void renderTrack(Graphics g) {
    }

    public int nextIndex(int seg) {
        return seg + 1 < segmentCount ? seg + 1 : 0;
    }

    public int prevIndex(int seg) {
        return seg > 0 ? seg - 1 : segmentCount - 1;
    }

    public boolean isValidIndex(int seg) {
        return seg >= 0 && seg < segmentCount;
    }

    public boolean isVisible(int seg, int range) {
        return true;
    }

    public int lapProgressOf(int seg) {
        return 0;
    }

    public int headingIndex(int yawDegrees) {
        return ((90 - yawDegrees) % 360 + 360) % 360;
    }

    public boolean hasWall(int seg) {
        return false;
    }

    public void spawnSpark(float x, float y, float z, float vx, float vy, float vz, CachedAsset tex) {
    }

    public int selectLod(TransformHolder trf) {
        return 0;
    }
}
