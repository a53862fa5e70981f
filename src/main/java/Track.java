import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The race world: segments built from RaceScreen's track points, the car models, the chase camera
 * and the 3D frame. World units are the track points' units / 256.
 *
 * The rest of an L file, after the point table, is one signed byte per point: the racing line's
 * offset from the centre, in 1/128 of the half-width, positive to the left.
 */
public class Track {
    public static RenderQueue engine;
    public static CameraController camera;
    public static CameraController projector;
    public static TrackCar playerCar;
    /** The current track, for the car models. */
    public static Track modelBank;
    /** Opponent car ids per championship; the last is the one-on-one rival. */
    public static final int[][] carPools = {{1, 2, 0}, {0, 2, 1}, {1, 3, 2}, {0, 1, 3}, {2, 1, 3}};
    /** Name text id per track id (CareerData counts races and keeps best times per track id). */
    public static final int[] trackNameIds = Tracks.trackNameIds;
    /** Track name text id per championship. */
    public static final int[] trackIconIds = {37, 38, 39, 40, 41};
    public static CachedAsset sparkTexture;
    /** Half-width and half-length per car type, in 1/1024 units. */
    public static final int[] carSizes = {9728, 19456, 10240, 20480, 10240, 21504, 10752, 22528};
    /** Texture crop rectangles of track.png: 0-5 the cone's faces and the road, 5 sparks, 6 skid marks. */
    public static final short[] crop = new short[28];

    public Segment[] segments;
    public int segmentCount;
    public float[] pointX;
    public float[] pointZ;
    /** [1] is a vertical camera bounce, set by the player's landings. */
    public float[] cameraBounce = new float[2];
    /** RaceScreen's phase; in 2 (the run-up to the line) the camera sits in the player's car. */
    public int raceState;
    public CachedAsset trackAsset;
    public S3dAppearance trackAppearance;
    public CachedAsset[] models = new CachedAsset[carSizes.length / 2];
    /** The cone model. */
    public CachedAsset coneModel;
    public CachedAsset road;
    /** Ghost poses x, y, z, yaw, segment: the last frame read and the one before. */
    public float[] ghostPrev = new float[5];
    public float[] ghostNext = new float[5];
    /** Sparks: x, y, z, vx, vy, vz, ticks left. */
    public float[][] sparks = new float[16][7];
    public int sparkIndex;
    public TransformHolder sparkPlace = TransformHolder.create();

    static {
        // This fills seven 4-short entries. For entry k the shorts are 8k, 0, 8k + 8 and 8.
        // Example: k = 2 gives 16, 0, 24, 8.
        for (int i = 0; i < 28; i += 4) {
            crop[i] = (short) (i * 2);
            crop[i + 2] = (short) (i * 2 + 8);
            crop[i + 3] = 8;
        }
    }

    public Track() {
        modelBank = this;
    }

    public void readFrom(DataInputStream in) throws Exception {
        RaceScreen rs = RaceScreen.instance;
        int n = rs.trackPoints.length;
        // Consecutive points bound a segment, so n points give n - 1 segments.
        segmentCount = n - 1;
        pointX = new float[n];
        pointZ = new float[n];
        for (int i = 0; i < n; i++) {
            pointX[i] = rs.trackPoints[i][0] / 256.0F;
            pointZ[i] = rs.trackPoints[i][1] / 256.0F;
        }
        // Per point: left x, z, right x, z, racing line x, z. The sides lie along the normal of
        // the direction from the previous point to the next, so neighbouring segments share them.
        float[][] side = new float[n][6];
        for (int i = 0; i < n; i++) {
            // Point 0 takes n - 2 as its previous point, and point n - 1 takes 1 as its next. The
            // ends therefore behave as if points 0 and n - 1 coincide.
            int prev = i > 0 ? i - 1 : n - 2;
            int next = i < n - 1 ? i + 1 : 1;
            float dx = pointX[next] - pointX[prev];
            float dz = pointZ[next] - pointZ[prev];
            float len = MathUtil.sqrt(dx * dx + dz * dz);
            // Half-width as the minimap draws it: width * 32 / 96 in 1/1024 track units.
            float w = rs.trackWidths[i] * 4.0F / 3.0F / len;
            // One byte is read per point, in point order, giving line in [-1, 127/128]. A stream
            // shorter than n bytes throws EOFException.
            float line = in.readByte() / 128.0F;
            // The left side lies at (+dz, -dx) * w and the right at the opposite. A negative line
            // value scales the left offset towards the right.
            side[i][0] = pointX[i] + dz * w;
            side[i][1] = pointZ[i] - dx * w;
            side[i][2] = pointX[i] - dz * w;
            side[i][3] = pointZ[i] + dx * w;
            side[i][4] = pointX[i] + dz * w * line;
            side[i][5] = pointZ[i] - dx * w * line;
        }
        segments = new Segment[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            // Heights are doubled into world units.
            float y0 = rs.trackHeights[i] * 2.0F;
            float y1 = rs.trackHeights[i + 1] * 2.0F;
            float[] s = side[i];
            float[] e = side[i + 1];
            // Corner order is end-left, end-right, start-right, start-left, matching Segment's
            // codes 0, 3, 6 and 9.
            segments[i] = new Segment(new float[] {e[0], y1, e[1], e[2], y1, e[3], s[2], y0, s[3], s[0], y0, s[1]},
                    new float[] {pointX[i], y0, pointZ[i], pointX[i + 1], y1, pointZ[i + 1]}, e[4], e[5]);
            // Points marked in the file's checkpoint byte start the sections of the clean-run bonus.
            if (rs.checkpointY != null && rs.checkpointY[i] != 0) {
                rs.addStopPoint(i);
            }
        }
    }

    public void setup(int trackId, int mode) throws Exception {
        trackAsset = new CachedAsset();
        trackAsset.loadTexture("track", crop, 0);
        trackAppearance = RenderQueue.createCompositeJob(trackAsset);
        sparkTexture = new CachedAsset();
        sparkTexture.initSprite(trackAsset, trackAppearance, 5, 0);
        coneModel = RenderQueue.loadMesh("track", crop, new int[] {3, 10, 3});
        if (mode == 1) {
            // Cone gates at the start of every 8th segment, three quarters of the way from the
            // racing line to each wall.
            RaceScreen rs = RaceScreen.instance;
            float[] p = new float[2];
            // There are (segmentCount - 4) / 8 gates with two cones each. Example: 100 segments
            // give 12 gates at segments 4, 12, up to 92, so 24 cones.
            rs.gateCones = new Car[(segmentCount - 4) / 8 * 2];
            for (int i = 0; i < rs.gateCones.length; i++) {
                int seg = 4 + i / 2 * 8;
                // The previous segment's line end point is where this segment's line starts.
                segments[seg - 1].getPointAlong(p, 4);
                // Even cones take the start-left corner and odd cones the start-right corner.
                int c = (i & 1) == 0 ? 9 : 6;
                Cone cone = new Cone();
                cone.placeOnTrack((p[0] + segments[seg].corners[c] * 3.0F) / 4.0F, (p[1] + segments[seg].corners[c + 2] * 3.0F) / 4.0F, seg);
                rs.addRacer(cone);
                rs.gateCones[i] = cone;
            }
        }
    }

    public TrackCar spawnCar(int carId, boolean isPlayer) throws Exception {
        loadCarModel(carId, isPlayer);
        TrackCar car = new TrackCar(null, carId);
        if (isPlayer) {
            playerCar = car;
        }
        return car;
    }

    /** Loads the car's model, so the car can be spawned later, as the ghost is mid-race. */
    public void loadCarModel(int carId, boolean isPlayer) throws Exception {
        if (models[carId] == null) {
            models[carId] = new CachedAsset();
            models[carId].loadMesh("car" + carId, 0);
        }
    }

    public void prepare() throws Exception {
        RenderQueue.startFrame(segmentCount);
        RenderQueue.initDevice();
        TrackCar.clearModelTags();
        // The camera and the projector are one object.
        camera = projector = new CameraController();
        RenderQueue.setViewport(camera, 0, 0, GameScreen.screenWidth, RaceScreen.gameAreaHeight);
        camera.applyProjection();
        // The road: one quad per segment, start-left, start-right, end-right, end-left, in
        // MeshBufferPool slot 0.
        short[] quads = new short[segmentCount * 12];
        short[] uvs = new short[segmentCount * 8];
        for (int i = 0; i < segmentCount; i++) {
            for (int k = 0; k < 12; k++) {
                // k / 3 picks vertices 9, 6, 3, 0 in turn, and k % 3 picks x, y or z. Example: k =
                // 4 reads corners[7], the start-right y. The short cast drops fractions.
                quads[i * 12 + k] = (short) segments[i].corners[(9 - k / 3 * 3 + 12) % 12 + k % 3];
            }
            trackAsset.copyTexCoords(0, uvs, i * 8);
        }
        MeshBufferPool.positions[0].set(0, segmentCount * 4, quads);
        MeshBufferPool.vertexBuffers[0].setPositions(MeshBufferPool.positions[0], 1.0F, null);
        MeshBufferPool.texCoords[0].set(0, segmentCount * 4, uvs);
        // Scaling by 1 / width turns texel coordinates into the [0, 1] range.
        MeshBufferPool.vertexBuffers[0].setTexCoords(0, MeshBufferPool.texCoords[0], 1.0F / trackAsset.getWidth(), null);
        MeshBufferPool.inUse[0] = true;
        road = MeshBufferPool.acquireMesh(trackAsset, 0, 0, RenderQueue.createJob(trackAsset), 0);
    }

    /** Puts every car on its grid segment and clears what the last race left. */
    public void resetTrack() {
        RaceScreen rs = RaceScreen.instance;
        for (int i = 0; i < rs.cars.length; i++) {
            TrackCar car = rs.cars[i];
            car.placeOnTrack();
            car.lean = car.steerVel = car.steerSpin = 0.0F;
            // At rest, or already rolling on a flying start (phase 2).
            car.setControlState(car.speed2 > 0.0F ? 1 : 4, 0);
        }
        for (int i = 0; i < rs.gateCones.length; i++) {
            Cone cone = (Cone) rs.gateCones[i];
            cone.tipping = false;
            cone.tiltAngle = 0.0F;
            cone.updateTransform();
        }
        for (int i = 0; i < sparks.length; i++) {
            sparks[i][6] = 0.0F;
        }
        // This empties the render queue.
        RenderQueue.head = RenderQueue.tail = 0;
        cameraBounce[1] = 0.0F;
        raceState = 0;
    }

    public void release() {
        RenderQueue.endFrame();
        playerCar = null;
        modelBank = null;
    }

    public void beginFrame() {
        // The bounce halves every frame, so 8, then 4, then 2.
        cameraBounce[1] /= 2.0F;
    }

    public void updateTrackState() {
        for (int i = 0; i < sparks.length; i++) {
            float[] s = sparks[i];
            if (s[6] > 0.0F) {
                s[0] += s[3];
                s[1] += s[4];
                s[2] += s[5];
                // vy loses 0.8 per tick, and a spark lives the 6 ticks spawnSpark gives it.
                s[4] -= 0.8F;
                s[6]--;
            }
        }
    }

    /** Moves the chase camera behind the player and tells RaceScreen where it looks. */
    public void updateCamera() {
        RaceScreen rs = RaceScreen.instance;
        TrackCar p = playerCar;
        rs.segmentIndex = p.segment2;
        rs.cameraHeading = p.heading;
        float dx = MathUtil.cos(p.heading2);
        // z is negated to match Segment's yaw, where a positive angle turns towards -z.
        float dz = -MathUtil.sin(p.heading2);
        // In phase 2 the camera sits at the car, 8 up. Otherwise it is 70 behind and 30 up, and it
        // always looks 60 ahead at height 8.
        float back = raceState == 2 ? 0.0F : 70.0F;
        camera.shiftPosition(p.posX2 - dx * back, p.posY + (raceState == 2 ? 8.0F : 30.0F) + cameraBounce[1], p.posZ2 - dz * back, 0);
        camera.setTarget(p.posX2 + dx * 60.0F, p.posY + 8.0F, p.posZ2 + dz * 60.0F);
    }

    public void setPhase(int phase) {
        raceState = phase;
    }

    /** Reads the next ghost frame; the one read before becomes the frame the ghost leaves. */
    public void readRecordFrame(DataInputStream in) throws Exception {
        System.arraycopy(ghostNext, 0, ghostPrev, 0, 5);
        for (int i = 0; i < 4; i++) {
            ghostNext[i] = in.readFloat();
        }
        // A frame is four floats and a short, 18 bytes, in the order writeRecordFrame writes them.
        ghostNext[4] = in.readShort();
    }

    /** A frame: x, y, z, heading as floats, then the segment as a short. */
    public void writeRecordFrame(DataOutputStream out, TrackCar car) {
        try {
            out.writeFloat(car.posX2);
            out.writeFloat(car.posY);
            out.writeFloat(car.posZ2);
            out.writeFloat(car.heading2);
            out.writeShort(car.segment2);
        } catch (IOException e) {
        }
    }

    /** Puts the ghost between its last two frames, playbackFrame ticks after the older one. */
    public void stepRecording() {
        RaceScreen rs = RaceScreen.instance;
        TrackCar ghost = rs.ghostCar;
        // t is 0 at the older frame and 1 at the newer one.
        float t = (float) rs.playbackFrame / rs.recordStep;
        // turn is the signed short-way difference in [-pi, pi). Example: 6.1 to 0.1 gives 0.283,
        // not -6.0.
        float turn = MathUtil.wrap(ghostNext[3] - ghostPrev[3] + 3.1415927F, 0.0F, 6.2831855F) - 3.1415927F;
        ghost.yaw = ghost.heading2 = MathUtil.wrap(ghostPrev[3] + turn * t, 0.0F, 6.2831855F);
        float y = ghostPrev[1] + (ghostNext[1] - ghostPrev[1]) * t;
        ghost.surfaceY = y;
        ghost.setPosition(ghostPrev[0] + (ghostNext[0] - ghostPrev[0]) * t, y,
                ghostPrev[2] + (ghostNext[2] - ghostPrev[2]) * t, (int) (t < 0.5F ? ghostPrev[4] : ghostNext[4]));
    }

    /** Whether the player went through the gate between the two cones. */
    public boolean passedGate(Car r1, Car r2) {
        Cone a = (Cone) r1;
        Cone b = (Cone) r2;
        float dx = b.worldX - a.worldX;
        float dz = b.worldZ - a.worldZ;
        // t is the player's projection onto the line from a to b, as a fraction. It is inside the
        // gate when strictly between 0 and 1, whatever the distance from that line.
        float t = ((playerCar.posX2 - a.worldX) * dx + (playerCar.posZ2 - a.worldZ) * dz) / (dx * dx + dz * dz);
        return t > 0.0F && t < 1.0F;
    }

    public void renderTrack(Graphics g) {
        RaceScreen rs = RaceScreen.instance;
        RenderQueue.renderScene(g, camera);
        // Depth only: the sky painted before stays.
        RenderQueue.clearTarget(1);
        road.renderResource(null, null);
        for (int i = 0; i < rs.cars.length; i++) {
            rs.cars[i].render();
        }
        if (rs.ghostCar != null) {
            rs.ghostCar.render();
        }
        for (int i = 0; i < rs.gateCones.length; i++) {
            ((Cone) rs.gateCones[i]).render();
        }
        for (int i = 0; i < sparks.length; i++) {
            if (sparks[i][6] > 0.0F) {
                TransformHolder.resetIdentity(sparkPlace);
                TransformHolder.translate(sparkPlace, sparks[i][0], sparks[i][1], sparks[i][2]);
                sparkTexture.renderResource(sparkPlace, null);
            }
        }
        RenderQueue.flushQueued(-1);
        RenderQueue.release();
    }

    public int nextIndex(int seg) {
        // The last segment wraps to 0, and prevIndex wraps the other way.
        return seg + 1 < segmentCount ? seg + 1 : 0;
    }

    public int prevIndex(int seg) {
        return seg > 0 ? seg - 1 : segmentCount - 1;
    }

    public boolean isValidIndex(int seg) {
        return seg >= 0 && seg < segmentCount;
    }

    /** Whether seg is within range segments of the camera's segment. */
    public boolean isVisible(int seg, int range) {
        int d = Math.abs(seg - RaceScreen.instance.segmentIndex);
        // The second test covers the wrap. Example: with 100 segments, a camera at 98 and range 3,
        // segment 1 has d = 97, which is at least 97, so it is visible.
        return d <= range || d >= segmentCount - range;
    }

    /** The lap progress at the start of a segment: TrackCar.lapProgress is the distance into the segment, so 0. */
    public int lapProgressOf(int seg) {
        return 0;
    }

    /** Float yaw (0 = +x) in degrees to Car.heading's whole degrees (0 = -z). */
    public int headingIndex(int yawDegrees) {
        // The double modulo maps negative results into [0, 360). Example: 0 gives 90, 180 gives
        // 270, and -90 gives 180.
        return ((90 - yawDegrees) % 360 + 360) % 360;
    }

    public boolean hasWall(int seg) {
        return RaceScreen.instance.trackTypes[seg] != 0;
    }

    public void spawnSpark(float x, float y, float z, float vx, float vy, float vz, CachedAsset tex) {
        float[] s = sparks[sparkIndex];
        // The ring of 16 overwrites the oldest spark when all are live.
        sparkIndex = (sparkIndex + 1) % sparks.length;
        s[0] = x;
        s[1] = y;
        s[2] = z;
        s[3] = vx;
        s[4] = vy;
        s[5] = vz;
        s[6] = 6.0F;
    }

    /** The car models have one level of detail. */
    public int selectLod(TransformHolder trf) {
        return 0;
    }
}
