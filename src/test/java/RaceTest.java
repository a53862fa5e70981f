import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A race of each type on the shipped tracks, from RaceScreen.load to its end, driven through the
 * held keys (the keys the player's own steering logic asks for) and painted every tick.
 */
public class RaceTest {
    /**
     * One RaceScreen shared by all tests. Each test that drives reloads it first.
     */
    static RaceScreen race;
    static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        // No bound: RaceScreen needs the loaded resources before it is built.
        while (!Config.resourcesLoaded) {
            Thread.sleep(50);
        }
        race = new RaceScreen(null);
        // An offscreen image the size of the screen, so every paint path runs without a display.
        g = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
    }

    /** Championship 0 holds one event of each type 0-7, in this order of types. */
    static void load(int type, int car) throws Exception {
        // The type's position in the string is the event. Type 7 is event 5 and type 4 is event 7;
        // an unknown type gives -1.
        int evt = "05162734".indexOf((char) ('0' + type));
        CareerData.selectEvent(0, evt, 0, car);
        race.load(RaceScreen.trackId, RaceScreen.gameMode);
        assertEquals(type, RaceScreen.gameMode);
    }

    /** Ticks and paints as the game loop does until the end banner (phase 3) or max ticks. */
    static int drive(boolean slide, int max) {
        int ticks = 0;
        // With max 50 the body runs 50 times, and a timeout returns 51.
        while (race.phase != 3 && ticks++ < max) {
            // Bit 1 is UP (see wallsAndBrakes), so the throttle stays held on top of the steering
            // asked for.
            int keys = race.player.computeControls() | 1;
            // Bits 4 and 8 move to 256 and 512.
            if (slide && race.player.speed2 >= 15) {
                // Keys 1 and 3 instead of 4 and 6: steer into a slide.
                keys = (keys & ~12) | (keys & 12) << 6;
            }
            Config.keyState = Config.defaultInput = keys;
            race.updateRace();
            race.updateToasts();
            race.updateSpeed();
            RaceScreen.paintGame(g, ticks);
            race.paintTrack(g);
            race.paintToasts(g);
            race.paintHud(g);
        }
        // Cleared so no key stays held into the next test or the game loop.
        Config.keyState = Config.defaultInput = 0;
        return ticks;
    }

    static void laps(int cars, int laps) {
        assertEquals(cars, race.cars.length);
        for (int i = 0; i < cars; i++) {
            assertTrue(race.cars[i].lapCount >= laps);
        }
    }

    @Test
    public void streetRace() throws Exception {
        load(0, 0);
        float z = race.player.posZ2;
        // 50 ticks stay inside the countdown (phase 1). The car must not move even with UP held.
        drive(false, 50);
        assertEquals(1, race.phase);
        assertEquals(z, race.player.posZ2, 0.0F);
        drive(false, 3000);
        assertEquals(3, race.phase);
        // lapCount starts at 1 (see wallsAndBrakes), so 4 means three laps done. The others need
        // only 3.
        assertEquals(4, race.player.lapCount);
        laps(4, 3);
        assertTrue(RaceScreen.resultFinishPos >= 1 && RaceScreen.resultFinishPos <= 4);
        assertEquals(race.player.segment2, race.segmentIndex);
        assertTrue(race.currentSpeed > 100);
    }

    /** Held UP alone: the car meets the wall of the first bend and slides along it; DOWN stops it. */
    @Test
    public void wallsAndBrakes() throws Exception {
        load(5, 0);
        // 52 ticks pass the countdown before UP alone is held.
        drive(false, 52);
        int walls = 0;
        for (int i = 0; i < 300; i++) {
            Config.keyState = Config.defaultInput = 1;
            race.updateRace();
            // The two low event bits are ORed over the run. Any bit set counts as meeting the
            // wall.
            walls |= race.player.events & 3;
        }
        assertTrue(walls != 0);
        assertEquals(1, race.player.lapCount);
        assertTrue(race.player.segment2 >= 8);
        for (int i = 0; i < 90; i++) {
            Config.keyState = Config.defaultInput = 2;
            race.updateRace();
        }
        assertTrue(race.player.speed2 <= 0.0F);
        Config.keyState = Config.defaultInput = 0;
    }

    @Test
    public void cones() throws Exception {
        load(1, 0);
        assertTrue(race.gateCones.length >= 10);
        drive(false, 3000);
        assertEquals(2, race.player.lapCount);
        assertFalse(RaceScreen.wonFlag);
        // Integer division: with 12 cones the award must be 15 × 12 / 2 = 90.
        assertEquals(15 * race.gateCones.length / 2, RaceScreen.scoreAwards[2]);
    }

    @Test
    public void kudos() throws Exception {
        load(2, 0);
        drive(false, 3000);
        assertEquals(2, race.player.lapCount);
        // Kudos stop the clock: those ticks count in boostCount, not in the time.
        assertTrue(race.boostCount > 0);
        // 15 ticks per second: 450 ticks give 30000 ms.
        assertEquals(race.elapsedTicks * 1000 / 15, RaceScreen.resultTimeMs);
    }

    @Test
    public void drift() throws Exception {
        load(3, 0);
        drive(true, 3000);
        // The drift run ends on the time limit, not on laps.
        assertEquals(RaceScreen.timeLimitMs, RaceScreen.resultTimeMs);
        assertTrue(RaceScreen.scoreAwards[4] > 0);
    }

    @Test
    public void oneOnOne() throws Exception {
        load(4, 0);
        assertEquals(Track.carPools[0][Track.carPools[0].length - 1], race.cars[1].type);
        drive(false, 3000);
        assertEquals(3, race.phase);
        laps(2, 3);
    }

    @Test
    public void timedRun() throws Exception {
        load(5, 0);
        drive(false, 3000);
        assertEquals(2, race.player.lapCount);
        assertFalse(RaceScreen.wonFlag);
        assertTrue(RaceScreen.resultTimeMs < RaceScreen.timeLimitMs);
    }

    @Test
    public void hotLap() throws Exception {
        load(6, 0);
        // A hot lap starts in phase 2 and already moving.
        assertEquals(2, race.phase);
        assertTrue(race.player.speed2 > 0);
        drive(false, 3000);
        assertEquals(2, race.player.lapCount);
        assertTrue(RaceScreen.resultTimeMs > 0 && RaceScreen.resultTimeMs < RaceScreen.timeLimitMs);
    }

    @Test
    public void overtake() throws Exception {
        load(7, 3);
        assertEquals(RaceScreen.opponentLimit + 1, race.cars.length);
        drive(false, 3000);
        assertEquals(RaceScreen.opponentLimit, race.overtakeCount);
        assertFalse(RaceScreen.wonFlag);
    }

    /** A car standing on a track point, turned off the road's line, is at lane offset 0 there. */
    @Test
    public void laneOffsetOnATrackPoint() throws Exception {
        load(0, 0);
        TrackCar car = race.player;
        for (int seg = 0; seg < race.trackPoints.length - 1; seg++) {
            car.yaw = 0.5F;
            // Track points are in 1/256 units: 5120 is 20.0. The loop leaves out the last point.
            car.setPosition(race.trackPoints[seg][0] / 256.0F, car.posY, race.trackPoints[seg][1] / 256.0F, seg);
            assertEquals(0, car.laneOffset, 2);
        }
    }

    /** An action that ends the race at once, before any tick was scored. */
    @Test
    public void endAtOnce() throws Exception {
        load(0, 0);
        // Ends before any tick, so the average speed must come out 0.
        Config.pendingAction = 0;
        race.updateRace();
        assertEquals(3, race.phase);
        assertEquals(0, RaceScreen.resultAverageSpeed);
    }

    /** The depth of a point depends on where it is from the camera, not on where the camera is. */
    @Test
    public void projectionFromAMovedCamera() throws Exception {
        load(0, 0);
        CameraController cam = new CameraController();
        cam.setTarget(0, 0, -1);
        float[] p = {10, 5, -500, 1};
        cam.worldToScreen(p);
        // Camera and point both move by (100, 50, 200): the target goes from -1 to 199 and the
        // point from -500 to -300.
        cam.shiftPosition(100, 50, 200, 0);
        cam.setTarget(100, 50, 199);
        float[] q = {110, 55, -300, 1};
        cam.worldToScreen(q);
        assertArrayEquals(p, q, 0.001F);
    }

    /** The race's render pools: a release frees every slot, a node comes back empty, a full pool hands out nothing. */
    @Test
    public void renderPools() {
        CachedAsset.initPool(2);
        // Two acquires fill the pool of 2. After releasePool, two more must succeed.
        CachedAsset.acquire();
        CachedAsset.acquire();
        CachedAsset.releasePool();
        assertNotNull(CachedAsset.acquire());
        assertNotNull(CachedAsset.acquire());

        PooledNode.initPool(2);
        // The pool of 2 holds this node and one child, so the third create gives null.
        PooledNode node = new PooledNode(0).createChild(null, null, 0);
        node.createChild(null, null, 0);
        assertNull(node.createChild(null, null, 0));
        PooledNode.releaseAll();
        // The first slot is handed out again, and its children are cleared.
        assertSame(node, new PooledNode(0).createChild(null, null, 0));
        assertNull(node.children);

        QuadCache.initCache(0);
        // A cache of size 0 gives -1 for any quad.
        assertEquals(-1, QuadCache.allocateQuad(null, 0, new short[12]));

        Group model = new Group();
        Group body = new Group();
        Mesh first = new Mesh(null, null, null);
        Mesh second = new Mesh(null, null, null);
        body.addChild(first);
        model.addChild(body);
        model.addChild(second);
        assertSame(second, CachedAsset.findMesh(model, 1));
    }

    /** A time trial lap is timed and recorded, then raced again: the ghost takes the recorded poses. */
    @Test
    public void ghost() throws Exception {
        CareerData.startRace(1, 1, 1, false, false);
        race.load(RaceScreen.trackId, RaceScreen.gameMode);
        // Indexed by elapsedTicks, so a lap over 1999 ticks throws. Poses are kept for every fifth
        // tick of lap 1.
        float[][] lap = new float[2000][];
        for (int i = 0; i < 2000 && race.player.lapCount < 2; i++) {
            drive(false, 1);
            if (race.player.lapCount == 1 && race.elapsedTicks % 5 == 0) {
                lap[race.elapsedTicks] = new float[] {race.player.posX2, race.player.posZ2};
            }
        }
        // Finishing the recorded lap does not end the race: phase is 0 and a ghost exists.
        assertEquals(0, race.phase);
        assertTrue(RaceScreen.recordMs > 0);
        assertNotNull(race.ghostCar);
        // elapsedTicks starts again with the new lap, so it indexes the poses of the first lap.
        for (int i = 0; i < 300; i++) {
            drive(false, 1);
            if (race.elapsedTicks % 5 == 0) {
                assertEquals(lap[race.elapsedTicks][0], race.ghostCar.posX2, 0.001F);
                assertEquals(lap[race.elapsedTicks][1], race.ghostCar.posZ2, 0.001F);
            }
        }
        // The ghost is not one of the cars.
        assertEquals(1, race.cars.length);
    }
}
