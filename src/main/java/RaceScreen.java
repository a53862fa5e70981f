/*
 * Runs one race session. load reads a track file and spawns the player and opponents for a game
 * mode. resetRaceState places the cars and starts either the countdown or the waiting phase.
 * updateRace is the per-tick step that moves every car, recomputes ranks, resolves collisions,
 * scores bonus events and detects the end of the race, while the paint methods draw the sky,
 * track, HUD, minimap and banners from the same fields. A phase field (1 countdown, 2 waiting for
 * the player, 0 racing, 3 finished) gates scoring and drawing, and unloadRace drops every per-race
 * object. Static fields carry setup in and results out, and fixed-point and table helpers supply
 * angles, sines and square roots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A single instance is kept in the static instance field so static code such as paintGame can
 * reach it.
 */
public class RaceScreen implements KeyHandler {

    /**
     * Race setup read by load, resetRaceState and the HUD. timeLimitMs and bestTimeMs are
     * milliseconds and are turned into ticks at 15 per second, so 60000 ms becomes 900 ticks.
     */
    public static int trackId;
    public static int themeId;
    public static int gameMode;
    public static int difficulty;
    public static int timeLimitMs;
    public static int targetScore;
    public static int targetPlace;
    public static int opponentLimit;
    public static int bestTimeMs;
    public static boolean accuracyMode;
    public static int playerCarId;
    /**
     * Results written by finishRace, with recordMs set when a time-trial lap beats the best. Being
     * static, they remain readable after unloadRace has cleared the per-race fields.
     */
    public static int resultFinishPos;
    public static int resultTimeMs;
    public static int resultOvertakeCount;
    public static int resultScore;
    public static int recordMs;
    /**
     * Highest currentSpeed seen while racing, reset by resetRaceState.
     */
    public static int maxSpeed;
    public static int resultAverageSpeed;
    public static int resultDistance;
    public static int resultBestDrift;
    public static boolean resultNewBest;
    /**
     * Indexed by event type 0 to 7. scoreAwards sums queued and accumulated values in 1/1024
     * points and is shifted down to whole points in finishRace; awardCounts counts how often each
     * type was queued.
     */
    public static int[] scoreAwards;
    public static int[] awardCounts;
    // label ids shown in the HUD for each game mode
    public static final byte[][] hudLayouts = {
        {0, 1},
        {10, 3},
        {11, 12},
        {3, 10},
        {0, 1},
        {11},
        {4, 5},
        {8, 9, 10},
        {4, 13}
    };

    // label id -> index of the label image
    public static final byte[] labelImageIds = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 3, 1};
    /**
     * One label image per HUD row of the current mode, in hudLayouts order; paintHud indexes it
     * with the same row counter.
     */
    public Sprite[] labelSprites;

    /**
     * Lap target per game mode. A positive value L ends the race when the player's lap count
     * reaches L + 1, and -1 leaves the end to the mode's other rules.
     */
    public static final byte[] lapLimits = {3, 1, 1, -1, 3, 1, 1, -1, -1};
    /**
     * Race clock in ticks. In mode 2 it pauses while boostTimer is positive, and in mode 8 it
     * restarts at each lap.
     */
    public int elapsedTicks;
    /**
     * Player speed in display units, recomputed each update as |speed * 200 / 36864|, so a speed
     * of 184320 shows as 1000.
     */
    public int currentSpeed;
    public int timeLimitTicks;
    public String timeText;
    public String lapText;
    public int overtakeCount;
    public int lapLimit = -1;
    /**
     * Receives finishRace's failed argument; paintEndBanner picks string 253 when it is true and
     * 254 otherwise.
     */
    public static boolean wonFlag;
    /**
     * speedSum / speedSamples gives resultAverageSpeed; both grow once per racing tick.
     */
    public int speedSum;
    public int speedSamples;
    public int previousPosition;   //previous car position
    public int previousSegment;    //previous segment
    /**
     * Steering state of the previous tick, used to notice the tick a drift ends so bestDrift can
     * be updated.
     */
    public boolean previouslyDrifting;
    /**
     * Sum of forward distance covered, in track units where one segment spans 32768; finishRace
     * scales it into resultDistance.
     */
    public int totalDelta;
    /**
     * bestDrift keeps the longest distance covered in one unbroken steering spell; currentDrift is
     * the spell in progress.
     */
    public int bestDrift;
    public int currentDrift;
    /**
     * In mode 2, boostTimer banks new event value and drains 1706 per tick, and boostCount counts
     * the ticks the clock was held.
     */
    public int boostCount;
    public int boostTimer;
    /**
     * Event-value total seen on the previous tick in mode 2, so that only the increase feeds
     * boostTimer.
     */
    public int lastEventSum;
    /**
     * Best lap of the time-trial mode in ticks; zero or less means there is no best lap yet.
     */
    public int bestLapTicks;
    public String recordText;
    public int lastLap;
    /**
     * Recorded ghost lap: byte 0 is the car id, byte 1 the frame step, then the frames produced by
     * track.writeRecordFrame.
     */
    public static byte[] bestLapRecording;
    /**
     * Ticks between ghost frames, read from byte 1 of the recording.
     */
    public int recordStep;
    public DataOutputStream recordWriter;
    public ByteArrayOutputStream recordBuffer;
    public DataInputStream recordReader;
    /**
     * Ticks since the last ghost frame was read; reset on each read.
     */
    public int playbackFrame;
    public TrackCar ghostCar;

    /**
     * Height of the track view: the screen minus a 28-pixel bar at the bottom. On a 208-pixel
     * screen it is 180.
     */
    public static final int gameAreaHeight = GameScreen.screenHeight - 0 - 28;
    public static final int halfScreenWidth = GameScreen.screenWidth >> 1;
    /**
     * HUD anchor row: 64 pixels above the bottom of the view when the view is taller than 65, else
     * fixed at 16. With a view height of 180, hudTop is 116 and hudBarY is 180, the top of the
     * bottom bar.
     */
    public static final int hudTop = 0 + (gameAreaHeight > 65 ? gameAreaHeight - 64 : 16);
    public static final int hudBarY = hudTop + 64;
    private static final int hudBottom = hudTop + 64;
    /**
     * Eight pixels below hudTop; paintSky uses it as the base of the horizon row.
     */
    public static final int hudScorePad = hudTop + 8;

    public int bgScrollBase;
    /**
     * Vertical sky offset in 1/1024 pixels; paintGame sets it to 0 before painting.
     */
    public int bgScroll;
    public int pitchOffset;
    /**
     * Camera heading in degrees, used to scroll sky layers and to rotate the minimap.
     */
    public int cameraHeading;
    /**
     * Track point the minimap is built around; the map spans from 5 points behind it to 15 ahead.
     */
    public int segmentIndex;
    public int sessionTick;
    /**
     * Race phase: 1 countdown, 2 waiting for the player's lap count to start, 0 racing, 3 finished
     * with the result banner showing.
     */
    public int phase;
    public byte[] trackBytes;
    public byte[][] trackData;
    public AnimatedSprite speedGauge;
    public AnimatedSprite tachGauge;
    public AnimatedSprite boostGauge;
    public AnimatedSprite auxGauge;
    public AnimatedSprite[] gaugeSprites;
    /**
     * Per car id, whether randomCarNumber has handed it out in this race.
     */
    public boolean[] carUsed;
    public AnimatedSprite spd;
    public AnimatedSprite revMeter;
    public Sprite lapIconSprite;
    public Sprite comboSprite;
    public Sprite extraSprite;
    public Sprite arrowSprite;
    public Sprite bgSprite;
    public Sprite bgLayer1;
    public Sprite bgLayer2;
    /**
     * Colour sets indexed by themeId, one row per theme; themeTints fills the sky behind the
     * background layers.
     */
    public static final int[][] themePalette = {{5065546, 5065546, 8605504}, {11314568, 11314568, 16703660},
            {10582353, 10582353, 8412471}, {7174778, 7174778, 7174778}, {6187353, 6187353, 6187353}};
    public static final int[] themeTints = {8227720, 10212585, 13614066, 9428222, 14940159};
    public static final int[][][] themeGradients = {{{9720130, 2822668}, {7956306, 2498330}}, {{11565662, 15974800}},
            {{11971720, 4467236}, {8027525, 4473421}}, {{8436986, 4218493}, {8811861, 4405802}},
            {{10789794, 5722978}, {7428964, 6044233}}};
    public static final int[] themeBaseColors = {4933960, 12301207, 9794121, 7376012, 5726546};
    public static final int[][] themeEdgeColors = {{11646383, 9673883, 3623503}, {11646383, 9673883, 3623503},
            {11636584, 6509116, 2106136}, {9214620, 6583683, 2110542}, {8028018, 5002067, 2699827}};
    public int[][] trackPoints;
    public short[] trackHeights;
    public short[] trackWidths;
    public byte[] trackTypes;
    public byte[] checkpointY;
    public byte[][] segmentData;
    public byte[][][] segmentLayers;
    public byte[][] trackNeighbors;
    private byte[] sectionCounts;
    /**
     * Ten depth buckets of up to seven cars each, kept sorted by insertSorted. sectionCounts holds
     * each bucket's fill and is cleared at the start of every update.
     */
    public Car[][] sections;
    public TrackCar player;
    public boolean raceOver;
    /**
     * Cars that race and rank, with index 0 the player after load. racers holds these plus any
     * other Car objects, up to 200, for update, collision and screen placement.
     */
    public TrackCar[] cars = new TrackCar[0];
    public Car[] gateCones = new Car[0];
    public Car[] racers = new Car[200];
    public int racerCount;
    /**
     * Up to 30 animated pop-ups, advanced and drawn from the end of the array backwards.
     */
    public AnimatedSprite[] toasts;
    public int toastCount;
    public byte[][] tmpData;
    public int[] laneSections;
    public int[] trackSections;
    public int[] sectionMarksA;
    public int[] sectionMarksB;
    /**
     * Band sprite behind countdown and result text, loaded by ensureCountdownStrip;
     * countdownHeight is the band height.
     */
    public AnimatedSprite countdownStrip;
    public int countdownHeight;
    public int countdownTicks;
    public boolean showCountdown;
    /**
     * Bonus name ids indexed by event type. Types 6 and 7 hold -1, so paintEventBar shows no name
     * for them.
     */
    public static int[] bonusIds = {256, 257, 258, 259, 260, 261, -1, -1};
    /**
     * Event currently highlighted in the HUD, with its list index and value; -1 means none.
     * eventTimer counts down the ticks it stays shown.
     */
    public byte lastEvent = -1;
    public int lastEventValue;
    public int lastEventIndex;
    public Sprite wastedSprite;
    public Sprite[] kudosSprites;
    /**
     * Banked score; flushEvents adds pending combo values to it.
     */
    public int scoreBase;
    public int eventTimer;
    /**
     * Ticks left after a crash during which no bonus is earned or queued; a crash sets it to 30.
     */
    public int penaltyTimer;
    /**
     * Parallel arrays for the current combo, holding the type and value of each entry, with values
     * in 1/1024 points.
     */
    public byte[] eventTypes = new byte[0];
    public int[] eventValues = new int[0];
    /**
     * Ticks the combo list stays still before scrolling away; each new or growing entry resets it
     * to 20.
     */
    public int eventHold;
    /**
     * Upward scroll of the combo list in pixels, zero or negative. A negative value also means the
     * combo is closing.
     */
    public int scrollOffset;
    public int eventCount;
    /**
     * Per car index, whether its overtake has already been counted, so passing the same car twice
     * scores once.
     */
    public boolean[] carPassed;
    /**
     * Set by any crash in the race; finishRace reports resultNewBest as its negation.
     */
    public boolean crashed;
    /**
     * Segment numbers kept ascending by addStopPoint; consecutive entries bound the ranges that
     * updateEvents walks through in a cycle.
     */
    public short[] stopPoints = new short[0];
    public int stopIndex;
    public boolean stopCrashed;
    public boolean stopArmed;
    /**
     * Index of the next gate pair in gateCones.
     */
    public int crossPos;
    /**
     * displaySpeed eases toward targetSpeed for the rev bar; gearIndex is the zero-based gear
     * shown in the HUD.
     */
    public int displaySpeed;
    public int maxSpeedScale;
    public int targetSpeed;
    public int gearIndex;
    /**
     * True from reset until the player's revs first reach 80 percent of the scale while moving;
     * until then updateSpeed holds the needle near the top.
     */
    public boolean firstBoost;
    /**
     * Track and mode currently loaded. load compares them to skip reloading, and -1 means nothing
     * is loaded.
     */
    public int trackIdLoaded = -1;
    public int modeLoaded = -1;
    /**
     * When true, load skips its sound commands; unloadRace with preserveState clears it.
     */
    public boolean raceEnded;
    /**
     * Pending combo points, and the level at which the last bonus sound played. A sound plays for
     * every rise of 5 or more.
     */
    public int bonusPoints;
    public int lastBonus;
    /**
     * Sound id to play at the end of the next update, or -1. finishTimer counts the stopped ticks
     * before the result screen and is -1 while not counting.
     */
    public int pendingSound = -1;
    public int finishTimer = -1;
    /**
     * Shared Track for the loaded race; unloadRace releases it and sets it to null.
     */
    public static Track track;
    public static RaceScreen instance;
    public int introTimer;
    /**
     * Distance to the car directly ahead, or -1, refreshed each update by findOvertakeDistance.
     */
    public int closestDistance;
    /**
     * Y below the last HUD row, written by paintHud and read by paintEventBar so that the bonus
     * text stays below it.
     */
    public int hudBottomY;
    public int[] historyX = new int[50];
    public int[] historyY = new int[50];
    public int maxRacers = 10;
    public int[][] rankRows = new int[10][3];

    private static final int[] sideColors = {4553832, 14079931, 14337116, 4086904};
    private static final int[] speedThresholds = {0, 10, 25, 45, 70, 100, 135, 175, 220, 270};
    private static final int[] comboScores = {10, 20, 40, 80, 120};
    private byte[][] carOffsets =
            {{-32, 0, 0}, {32, 0, 0}, {-32, 64, 0}, {32, 64, 0},
            {-16, 0, 0}, {16, 0, 0}, {16, 0, 32}, {-16, 0, 32},
            {-16, 32, 0}, {16, 32, 0}, {16, 32, 32}, {-16, 32, 32}};
    private int[] laneColors = {0xff0000, 0x00aa00, 0x000066};
    private byte[][] sectionLinks =
    {
        {2, 0, 4, 0}, //0
        {4, 8, 2, 0}, //1
        {9, 10, 6, 0}, //2
        {6, 5, 9, 0}, //3
        {10, 9, 8, 0}, //4
        {8, 11, 10, 0}, //5
        {4, 7, 11, 0}, //6
        {11, 8, 4, 0}, //7
        {5, 1, 3, 0}, //8
        {3, 9, 5, 0}, //9
        {3, 2, 8, 0}, //10
        {8, 9, 3, 0} //11
    };
    /**
     * Fixed-point format state, where fixedPointBits is the count of fraction bits. The
     * constructor leaves it at 10, so fixedOne is 1024, matching the >> 10 scaling used
     * throughout.
     */
    public static int fixedPointBits = 0;
    private static int fixedMask = 0;
    private static int radToDeg;
    private static int degToRad;
    private static int scaleBase = 1;
    private static int scaleFull;
    public static int fixedOne;
    public static int fixedHalf; //0.5
    public static int fixedTwo;
    public static int sqrtCoefA;
    /**
     * pi in the current format; at 10 bits it is 205887 >> 6 = 3216.
     */
    public static int piFixed;

    private static int sqrtCoefB;
    private static int atanCoefA;
    private static int asinCoefA;
    private static int asinCoefB;
    private static int asinCoefC;
    private static int asinCoefD;
    private static int atanCoefF;
    private static int atanCoefG;
    /**
     * Coefficients given for 16 fraction bits; initFixedPoint shifts each one right by 16 - bits
     * into the scaled arrays.
     */
    private static final int[] reciprocalCoefs = {43690, 26214, 18724, 14563, 11916, 10036, 9698};
    private static int[] reciprocalScaled = new int[reciprocalCoefs.length];
    private static final int[] sinCoefs = {10922, -182, 4};
    private static int[] sinScaled = new int[sinCoefs.length];
    /**
     * 400 whole-degree arctangent values from initTables, indexed in angleOf by two ratio steps of
     * 0 to 19.
     */
    private static byte[] angleTable;
    /**
     * Sine per whole degree 0 to 359, in 1/1024 units, built by initSine.
     */
    private static short[] sineTable;

    static {
        // Makes scaleBase 10^4 = 10000 and scaleFull 100000, then selects 13 fraction bits; the
        // constructor later switches to 10.
        for (int i = 0; i < 4; i++) {
            scaleBase *= 10;
        }
        scaleFull = scaleBase * 10;

        initFixedPoint(13);
    }

    /**
     * Builds the sine table, then calls initTables, which switches fixed point to 10 bits before
     * filling the angle table. Registers this instance for the static paint path and as Car.math,
     * and preloads font-3 text for the two result strings, the start string and the countdown
     * digits 1 to 3.
     */
    public RaceScreen(Config g) throws Exception {
        initSine();
        initTables();
        instance = this;
        Car.math = this;

        BitmapFont.preloadText(3, Config.strings[253]);
        BitmapFont.preloadText(3, Config.strings[254]);
        BitmapFont.preloadText(3, Config.strings[252]);
        BitmapFont.preloadText(3, "123");
    }

    /**
     * Reloads with the current static trackId and gameMode; when they match what is loaded, load
     * only resets the race.
     */
    public void restartRace() throws Exception {
        load(trackId, gameMode);
    }

    public static byte[] getRecordBytes() {
        return bestLapRecording;
    }

    /**
     * Replaces the ghost recording. With null, mode 8 starts with no ghost until a lap is kept.
     */
    public static void setRecordBytes(byte[] bytes) {
        bestLapRecording = bytes;
    }

    /**
     * If the same track and mode are loaded, it only resets state. Otherwise it unloads the
     * previous race, reads the track file, spawns cars for the mode, tunes and orders them, loads
     * HUD and background images, and ends with resetRaceState. It must run before updateRace or
     * any paint method, since those read the arrays it allocates.
     */
    public void load(int trackId, int mode) throws Exception {
        if (trackIdLoaded == trackId && modeLoaded == mode) {
            resetRaceState();
            return;
        }
        if (trackIdLoaded != -1 || modeLoaded != -1) {
            unloadRace(false);
        }
        track = new Track();

        // Track file "L" plus the id, from the res_1.pak archive: a version byte, a point count,
        // then per point two ints of position and unsigned width, height and type bytes, plus a
        // checkpoint byte in version 1 files.
        ResourceLoader.loadArchive("/res_1.pak");
        DataInputStream in = new DataInputStream(ResourceLoader.openStream(new StringBuffer().append("L").append(trackId).toString()));
        byte version = in.readByte();
        short points = in.readShort();
        int[][] segments = this.trackPoints = new int[points][2];
        this.trackWidths = new short[points];
        this.trackHeights = new short[points];
        this.trackTypes = new byte[points];
        this.trackNeighbors = new byte[points][2];
        this.gateCones = new Car[0];
        this.stopPoints = new short[0];
        if (version == 1) {
            this.checkpointY = new byte[points];
        }
        for (int i = 0; i < points; i++) {
            segments[i][0] = in.readInt();
            segments[i][1] = in.readInt();
            // in.read returns 0 to 255, so width and height stay unsigned in the shorts, while a
            // type above 127 wraps negative in the byte array.
            this.trackWidths[i] = (short) in.read();
            this.trackHeights[i] = (short) in.read();
            this.trackTypes[i] = (byte) in.read();
            if (version == 1) {
                this.checkpointY[i] = (byte) in.read();
            }
            // Neighbour links start at -1 for every point.
            this.trackNeighbors[i][0] = -1;
            this.trackNeighbors[i][1] = -1;
        }
        // The rest of the stream after the point table is read by the Track object.
        track.readFrom(in);
        in.close();

        track.setup(RaceScreen.trackId, mode);

        // Time limit in 15-per-second ticks: 90000 ms gives 1350 ticks. timeText keeps the
        // formatted limit for the HUD.
        timeLimitTicks = timeLimitMs * 15 / 1000;
        timeText = formatTime(timeLimitMs, true, false);
        // lapText holds the target place, as an ordinal string from MenuScreen when the flag is
        // set, and as plain digits otherwise.
        if (GameScreen.flagValue) {
            lapText = MenuScreen.formatPlace(targetPlace);
        } else {
            lapText = "" + targetPlace;
        }

        lapLimit = lapLimits[mode];
        // Fresh used-car flags for this race, so randomCarNumber does not repeat opponents.
        carUsed = new boolean[CareerData.carNameIds.length];
        for (int i = 0; i < carUsed.length; i++) {
            carUsed[i] = false;
        }
        // The player is added first, so cars[0] and racers[0] are the player car.
        player = track.spawnCar(playerCarId, true);
        addCar(player);  // 0) player car

        // Opponents per mode: three random cars in mode 0, opponentLimit random cars in mode 7 and
        // the last car of the track's pool in mode 4. Mode 8 adds none and only loads car models
        // for the ghost and the player.
        if (mode == 0) {
            for (int i = 0; i < 3; i++) {
                int carId = randomCarNumber();
                addCar(track.spawnCar(carId, false));
            }
        } else if (mode == 7) {
            for (int i = 0; i < opponentLimit; i++) {
                int carId = randomCarNumber();
                addCar(track.spawnCar(carId, false));
            }
        } else if (mode == 4) {
            int trackIndex = CareerData.currentTrack;
            int carId = Track.carPools[trackIndex][Track.carPools[trackIndex].length - 1];
            addCar(track.spawnCar(carId, false));
        } else if (mode == 8) {
            if (bestLapRecording != null) {// first byte is the car id
                track.loadCarModel(bestLapRecording[0], false);
            }

            track.loadCarModel(playerCarId, false);
        }

        // adjust difficulty for car acceleration
        for (int i = 0; i < cars.length; i++) {
            // Opponent acceleration scales with difficulty by (difficulty + 17) / 22, so
            // difficulty 0 gives 17/22 and 3 gives 20/22; 4 and above use 23/24. Each opponent
            // also takes the player's size, which the overtake check compares against.
            TrackCar car = cars[i];
            if (car != player) {
                if (difficulty >= 4) {
                    car.accel = car.accel * 23 / 24;
                } else {
                    car.accel = car.accel * (difficulty + 17) / 22;
                }
                car.size = player.size;
            }
        }

        // insertion sort by X, descending, keeping index 0 in place
        for (int i = 1; i < cars.length; i++) {
            // For each car from index 1, finds the first earlier slot j >= 1 holding a smaller
            // posX, shifts slots j to i-1 right by one and drops the car in. Example: posX 5 at
            // index 1 and 9 at index 2 become 9, 5.
            TrackCar key = cars[i];
            int j = 1;
            while (j < i) {
                if (key.posX > cars[j].posX) {
                    //shift array elements
                    for (int k = i; k > j; k--) {
                        cars[k] = cars[k - 1];
                    }
                    cars[j] = key;
                    break;
                }
                j++;
            }
        }

        // Frees memory before the HUD sprites are loaded.
        System.gc();
        System.gc();
        revMeter = new AnimatedSprite("revmeter");
        spd = Config.loadAnimated("gear_patch");
        lapIconSprite = Config.loadSprite("lap.png");
        arrowSprite = new Sprite("arrow.png");

        // One label sprite per HUD row. Each row's label id picks an image through labelImageIds;
        // for example label 10 loads label2.png.
        labelSprites = new Sprite[hudLayouts[mode].length];
        for (int i = 0; i < hudLayouts[mode].length; i++) {
            int lbl = hudLayouts[mode][i];
            int lblId = labelImageIds[lbl];
            labelSprites[i] = Config.loadSprite(new StringBuffer().append("label").append(lblId).append(".png").toString());
        }
        kudosSprites = Config.loadAnimated("kudos").sprites;
        wastedSprite = Config.loadSprite("wasted.png");
        comboSprite = Config.loadSprite("combo.png");
        System.gc();

        //load theme background data
        bgSprite = new Sprite(new StringBuffer().append("bg").append(themeId).append("_0.png").toString());
        // Layer 1 is tried for every theme and layer 2 only for themes 1 and 2. A failed load is
        // swallowed and leaves the field null, which paintSky and paintLayerArc check.
        try {
            bgLayer1 = new Sprite(new StringBuffer().append("bg").append(themeId).append("_1.png").toString());
            if (themeId == 1 || themeId == 2) {
                bgLayer2 = new Sprite(new StringBuffer().append("bg").append(themeId).append("_2.png").toString());
            }
        } catch (Exception e) {
        }

        // Ten depth buckets of seven slots for insertSorted.
        this.sectionCounts = new byte[10];
        this.sections = new Car[10][7];
        // This is the top of the speed scale: top speed times the ratio of the highest gear.
        // updateSpeed and the rev bar are measured against it.
        this.maxSpeedScale = player.getTopSpeed() * player.gearRatios[player.gearRatios.length - 1];

        // Set only after every load step above has succeeded.
        this.trackIdLoaded = trackId;
        this.modeLoaded = mode;

        // Sends command 4 for the theme's id and a fixed list of ids; unloadRace sends command 5
        // for the same list.
        if (!raceEnded) {
            GameScreen.midiControl(4, 1 + themeId);

            GameScreen.midiControl(4, 6);
            GameScreen.midiControl(4, 7);
            GameScreen.midiControl(4, 10);
            GameScreen.midiControl(4, 11);
            GameScreen.midiControl(4, 12);
            GameScreen.midiControl(4, 13);
        }
        // The track is prepared before resetRaceState, which places the cars and runs one update.
        track.prepare();
        resetRaceState();
    }

    /**
     * Inserts point into stopPoints in ascending order, with an equal value going before the
     * existing one. Example: with {4, 10}, adding 7 gives {4, 7, 10}, while adding 12 falls
     * through to the append at the end.
     */
    public void addStopPoint(int point) {
        int k = 0;
        int p = 0;
        while (p < stopPoints.length) {
            if (point > stopPoints[p]) {
                p++;
            } else {
                short[] pointsNew = new short[stopPoints.length + 1];
                System.arraycopy(stopPoints, 0, pointsNew, 0, p);
                System.arraycopy(stopPoints, p, pointsNew, p + 1,
                        stopPoints.length - p);
                pointsNew[p] = (short) point;
                stopPoints = pointsNew;
                break;
            }
        }
        // Reached when no larger or equal entry exists, including when the array is empty.
        if (p >= stopPoints.length) {
            short[] pointsNew = new short[stopPoints.length + 1];
            System.arraycopy(stopPoints, 0, pointsNew, 0,
                    stopPoints.length);
            pointsNew[stopPoints.length] = (short) point;
            stopPoints = pointsNew;
        }
    }

    // picks a random car of the current track that has not been used yet
    public int randomCarNumber() {
        int trackIndex = CareerData.currentTrack;
        int count = 0;
        for (int i = 0; i < Track.carPools[trackIndex].length; i++) {
            int carId = Track.carPools[trackIndex][i];
            if (!carUsed[carId]) {
                count++;
            }
        }
        if (count == 0) {
            for (int i = 0; i < carUsed.length; i++) {
                carUsed[i] = false;
            }
            count = Track.carPools[trackIndex].length;
        }

        int randNum = Config.nextRandom(count);
        for (int i = 0; i < Track.carPools[trackIndex].length; i++) {
            int carId = Track.carPools[trackIndex][i];
            if (!carUsed[carId]) {
                if (randNum == 0) {
                    carUsed[carId] = true;
                    return carId;
                } else {
                    randNum--;
                }
            }
        }
        // Reached only when the loop finds no unused car for the drawn number.
        return -1;
    }

    /**
     * Sets the frozen flag on every car in cars; the countdown sets it and the start of racing
     * clears it.
     */
    public void setAutoDrive(boolean enabled) {
        for (int i = 0; i < cars.length; i++) {
            cars[i].frozen = enabled;
        }
    }

    /**
     * Returns the loaded race to its start. It clears counters and results, chooses the countdown
     * or waiting phase, places the cars for the mode, and resets events and the track. It then
     * runs one updateRace so positions and the camera are current before the first paint.
     */
    public void resetRaceState() {
        pendingSound = -1;
        sessionTick = 0;
        stopIndex = 0;
        stopCrashed = false;
        stopArmed = false;
        crossPos = 0;
        firstBoost = true;
        targetSpeed = 0;
        gearIndex = 0;
        toastCount = 0;
        toasts = new AnimatedSprite[30];

        for (int i = 0; i < racerCount; i++) {
            racers[i].resetState();
        }

        // Modes 6 and 8 skip the countdown: cars are released at once, and phase 2 waits for the
        // player's lap count to become positive. Other modes run a 67-tick countdown with the cars
        // frozen.
        if (gameMode != 6 && gameMode != 8) {
            countdownTicks = 67;
            setAutoDrive(true);
            showCountdown = true;
            raceOver = false;
            phase = 1;//countdown phase
        } else {
            introTimer = 0;
            setAutoDrive(false);
            showCountdown = false;
            raceOver = true;
            phase = 2;//waiting for the player to start
        }

        maxSpeed = 0;
        scoreAwards = new int[8];
        awardCounts = new int[8];
        speedSum = 0;
        speedSamples = 0;
        previousPosition = -1;
        previousSegment = -1;
        totalDelta = 0;
        currentDrift = 0;
        bestDrift = 0;
        elapsedTicks = 0;
        currentSpeed = 0;
        overtakeCount = 0;
        boostCount = 0;
        boostTimer = 0;
        if (gameMode == 8) {
            lastLap = 0;
            recordMs = -1;
            // Stored best time in ticks; 0 ms gives 0 and the placeholder text.
            bestLapTicks = bestTimeMs * 15 / 1000;
            if (bestLapTicks <= 0) {
                recordText = "-:--.-";
            } else {
                recordText = formatTime(bestTimeMs, true, false);
            }
        }

        // Start grid. In mode 0 the opponents sit at points length-2, -3 and -4 with lateral
        // offsets -15, 15, -15, and the player is behind them at length-5. Mode 7 spreads
        // opponents every 4 points from point 4 with one lap already counted, and mode 4 puts the
        // rival beside the player. The waiting modes start the player 15 points before the end of
        // the point list, and other modes start it at length-2.
        if (gameMode == 0) {
            for (int i = 0; i < 3; i++) {
                AiCar opponent = cars[i + 1];
                if ((i & 1) == 0) {
                    opponent.place(trackPoints.length - 2 - i, -15);
                } else {
                    opponent.place(trackPoints.length - 2 - i, 15);
                }
            }
            player.place(trackPoints.length - 2 - 3, 15);
        } else if (gameMode == 7) {
            for (int i = 0; i < opponentLimit; i++) {
                AiCar opponent = cars[i + 1];
                opponent.place((i + 1) * 4, 0);
                opponent.lapCount = 1;
            }
            player.place(trackPoints.length - 2, 0);
        } else if (gameMode == 4) {
            cars[1].place(trackPoints.length - 2, -15);
            player.place(trackPoints.length - 3, 15);
        } else if (phase == 2) {
            player.place(trackPoints.length - 15, 0);
            player.resetSpeed();
        } else {
            player.place(trackPoints.length - 2, 0);
        }

        // -1 means the stop-and-wait before the result screen has not begun.
        finishTimer = -1;
        ensureCountdownStrip();
        resetEvents();
        Config.clearInput();
        track.resetTrack();
        System.gc();
        // pendingSound is still -1 during this update, so no sound plays; the theme sound set
        // afterwards plays at the end of the next update.
        updateRace();
        pendingSound = 1 + themeId;
    }

    /**
     * Drops every per-race array, sprite and stream and forgets the loaded track and mode, so the
     * next load reads everything again. preserveState true, passed when a finished race hands over
     * to the result screen, also clears raceEnded and sends command 5 for the theme and the fixed
     * id list.
     */
    public void unloadRace(boolean preserveState) {
        trackIdLoaded = -1;
        modeLoaded = -1;

        trackPoints = null;
        trackHeights = null;
        trackWidths = null;
        trackTypes = null;
        segmentLayers = null;
        trackNeighbors = null;
        segmentData = null;
        gateCones = null;
        stopPoints = null;
        speedGauge = null;
        tachGauge = null;
        boostGauge = null;
        auxGauge = null;
        gaugeSprites = null;
        trackBytes = null;
        trackData = null;
        timeText = null;
        lapText = null;
        ghostCar = null;

        // Errors from close are ignored, and the reader is dropped either way.
        if (recordReader != null) {
            try {
                recordReader.close();
            } catch (Exception e) {
            }
            recordReader = null;
        }
        if (recordWriter != null) {
            try {
                recordWriter.close();
            } catch (Exception e) {
            }
            // Only the buffer and writer are dropped. bestLapRecording holds the last kept
            // recording and survives the unload.
            recordBuffer = null;
            recordWriter = null;
        }
        player = null;
        cars = new TrackCar[0];
        gateCones = new Car[0];
        // Clears only the filled slots of racers; the 200-slot array itself is reused.
        for (int i = 0; i < racerCount; i++) {
            racers[i] = null;
        }
        racerCount = 0;
        toasts = null;
        toastCount = 0;
        tmpData = null;
        sectionMarksA = null;
        sectionMarksB = null;
        laneSections = null;
        trackSections = null;
        extraSprite = null;
        revMeter = null;
        spd = null;
        lapIconSprite = null;
        arrowSprite = null;
        labelSprites = null;
        kudosSprites = null;
        wastedSprite = null;
        comboSprite = null;
        bgSprite = null;
        bgLayer1 = null;
        bgLayer2 = null;
        countdownStrip = null;
        sectionCounts = null;
        sections = null;
        toasts = null;
        if (preserveState) {
            raceEnded = false;

            GameScreen.midiControl(5, 1 + themeId);

            GameScreen.midiControl(5, 6);
            GameScreen.midiControl(5, 7);
            GameScreen.midiControl(5, 10);
            GameScreen.midiControl(5, 11);
            GameScreen.midiControl(5, 12);
            GameScreen.midiControl(5, 13);
        }
        // Releases and drops the shared Track; the next load builds a new one.
        track.release();
        track = null;
        System.gc();
    }

    /**
     * Grows cars by one slot per call and also registers the car in racers, so every racing car is
     * updated and placed with the other racers.
     */
    public void addCar(TrackCar car) {
        TrackCar[] newCars = new TrackCar[this.cars.length + 1];
        System.arraycopy(this.cars, 0, newCars, 0, this.cars.length);
        newCars[this.cars.length] = car;
        this.cars = newCars;
        addRacer(car);
    }

    /**
     * Appends to racers; racerCount is the number of live entries.
     */
    public void addRacer(Car rect) {
        racers[racerCount++] = rect;
    }

    /**
     * Drops the toast silently when 30 are already shown.
     */
    public void addToast(AnimatedSprite toast) {
        if (toastCount < 30) {
            toasts[toastCount++] = toast;
        }
    }

    /**
     * Shifts the later toasts down one slot; slot 29 has no successor and is cleared instead.
     * Example: removing index 1 of [a, b, c] leaves [a, c].
     */
    public void removeToast(int index) {
        toasts[index] = null;
        for (int i = index; i < toastCount; i++) {
            if (i == 29) {
                toasts[i] = null;
            } else {
                toasts[i] = toasts[i + 1];
            }
        }
        toastCount--;
    }

    /**
     * One game tick, in a fixed order. Cars move before ranks are computed, ranks come before the
     * overtake and slipstream checks, and collisions come before the camera and screen placement.
     * Events come before the speed and scoring that read them. Finishing has two stages:
     * finishRace starts phase 3, and once Config.isRaceFinished and Config.isActive both hold, the
     * player is stopped and a 30-tick wait leads to the result screen.
     */
    public void updateRace() {
        // Key mask 64 hands control to action 18 and skips the rest of the tick.
        if (Config.isKeyPressed(64)) {
            Config.fireAction(18);
            return;
        }

        // Pending action 0 forces a finish with every target met: rank 1, score at target, zero
        // time and all overtakes. Mode 8 ignores it.
        if (Config.pendingAction == 0) {
            Config.pendingAction = -1;
            if (gameMode == 8) {
                return;
            }
            player.rank = 1;
            scoreBase = targetScore;
            elapsedTicks = 0;
            overtakeCount = opponentLimit;
            finishRace(false);
            Config.endRace(-4);
            return;
        }
        // Pending action 1 forces a failed finish just short of every target: one place behind,
        // one point under, time over the limit and one overtake short.
        if (Config.pendingAction == 1) {
            Config.pendingAction = -1;
            player.rank = targetPlace + 1;
            scoreBase = targetScore - 1;
            elapsedTicks = timeLimitMs + 1;
            overtakeCount = opponentLimit - 1;
            finishRace(true);
            Config.endRace(-4);
            return;
        }
        // Collision flags from before the move, compared later so the hit sound plays only on the
        // tick a collision starts.
        int collState = player.collisionFlags;
        // Depth buckets are refilled during the frame, so their counts start at zero.
        for (int i = 0; i < 10; i++) {
            sectionCounts[i] = 0;
        }

        track.beginFrame();
        for (int i = 0; i < racerCount; i++) {
            racers[i].update();
        }
        track.updateTrackState();
        updateRanks();

        // Distance to the car ranked just ahead within reach, or -1.
        closestDistance = findOvertakeDistance();
        // Flag 0x200 marks the player as close behind the next car. isSlipstreaming reads this
        // flag.
        if (closestDistance != -1 && player.speed > 0) {
            player.events |= 0x200;
        }

        // check collisions
        for (int i = 0; i < cars.length; i++) {
            TrackCar car = cars[i];
            if (car.active) {
                // j starts after i, so each pair of racing cars collides once per tick.
                for (int j = i + 1; j < cars.length; j++) {
                    Car other = cars[j];
                    if (other.active) {
                        car.collideWith(other);
                    }
                }
                // Racers that are not TrackCar instances test themselves against each active
                // racing car.
                for (int j = 0; j < racerCount; j++) {
                    Car other = racers[j];
                    if (!(other instanceof TrackCar) && other.active) {
                        other.collideWith(car);
                    }
                }
            }
        }
        track.updateCamera();
        for (int i = 0; i < racerCount; i++) {
            racers[i].updateScreen();
        }

        // The countdown sound plays on ticks divisible by 15 (60, 45, 30 and 15 from the start of
        // 67), and the overlay hides when the count reaches 0.
        if (showCountdown) {
            if (countdownTicks % 15 == 0) {
                GameScreen.midiControl(3, 13);
            }

            if (--countdownTicks <= 0) {
                showCountdown = false;
            }
        }
        if (phase == 1) {
            // Racing begins at tick 14, when paintCountdown switches from digits to string 252, or
            // at once on key mask 16, which also jumps the countdown to 14.
            if (countdownTicks == 14 || Config.isKeyPressed(16)) {
                setAutoDrive(false);
                introTimer = 0;
                countdownTicks = 14;
                phase = 0;
            }
        } else if (phase == 2) {
            // The waiting phase ends when the player's lapCount becomes positive.
            if (player.lapCount > 0) {
                this.raceOver = false;
                phase = 0;
            }
        } else if (phase == 3) {
            // The finish banner runs 75 ticks from finishRace, then control leaves through
            // Config.endRace(-4).
            if (--countdownTicks == 0) {
                Config.endRace(-4);
                return;
            }
        }
        if (gameMode != 8) {
            updateEvents();
        }
        currentSpeed = Math.abs(player.speed * 200 / 36864);
        updateScoring();

        if (collState == 0 && player.collisionFlags != 0) {
            GameScreen.midiControl(3, 10);
        }

        // Plays the bonus sound each time the pending score has risen by at least 5 since the last
        // sound, and an empty combo resets the level. Example: 3, 6, 9, 11 sound at 6 and 11.
        this.bonusPoints = computePendingScore();
        if (bonusPoints == 0) {
            this.lastBonus = 0;
        } else if (bonusPoints - lastBonus >= 5) {
            GameScreen.midiControl(3, 12);
            lastBonus = bonusPoints;
        }
        if (pendingSound != -1) {
            GameScreen.midiControl(3, pendingSound);
            pendingSound = -1;
        }
        track.setPhase(phase);
        // The rest runs only while the race is finished and active.
        if (!Config.isRaceFinished() || !Config.isActive()) {
            return;
        }
        // With finishTimer at -1 the player is frozen, and the wait starts only when its speed
        // reaches 0; the 30 ticks then count down to the unload and the result screen.
        if (finishTimer <= 0) {
            player.frozen = true;
            if (player.speed == 0) {
                finishTimer = 30;
            }
        } else if (--finishTimer == 0) {
            unloadRace(true);
            GameScreen.midiCommand(1);
            Config.openResult(3);
        }
    }

    /**
     * Walks backwards so the left shift in removeToast does not skip the next toast.
     */
    public void updateToasts() {
        for (int i = toastCount - 1; i >= 0; i--) {
            AnimatedSprite toast = toasts[i];
            toast.advanceFrame();
            if (toast.finished && toast.active) {
                removeToast(i);
            }
        }
    }

    /**
     * Looks for the car ranked one place ahead of the player, on the same or next segment and
     * within player.size laterally. It returns that car's distance if it is at most 49152 (48.0 in
     * the 10-bit format), else keeps looking, and returns -1 when no car qualifies.
     */
    public int findOvertakeDistance() {
        for (int i = 0; i < cars.length; i++) {
            TrackCar car = cars[i];
            if (car != player && car.rank == player.rank - 1 && (car.segment == player.segment || car.segment == player.nextSegment(player.segment)) && Math.abs(car.laneOffset - player.laneOffset) <= player.size) {
                int distance = computeDistance(player, car);
                if (distance <= 49152) {
                    return distance;
                }
            }
        }
        return -1;
    }

    /**
     * Remembers the uncounted car one rank ahead of the player, recomputes every rank, and counts
     * an overtake if that car has dropped behind the player.
     */
    public void updateRanks() {
        int aheadIndex = -1;
        for (int i = 0; i < cars.length; i++) {
            if (!carPassed[i] && cars[i].rank == player.rank - 1) {
                aheadIndex = i;
                break;
            }
        }
        // A car's rank is 1 plus the number of cars ahead of it. A car is ahead if it has more
        // laps, or the same lap and a higher segment, or the same segment and a smaller distance
        // to the next point. Cars tied on all three share a rank.
        for (int i = 0; i < cars.length; i++) {
            TrackCar car = cars[i];
            car.rank = 1;
            for (int j = 0; j < cars.length; j++) {
                if (i != j) {
                    TrackCar other = cars[j];
                    if (other.lapCount > car.lapCount) {
                        car.rank++;
                    } else if (other.lapCount == car.lapCount && (other.segment > car.segment || (other.segment == car.segment && other.distToNext < car.distToNext))) {
                        car.rank++;
                    }
                }
            }
        }
        if (aheadIndex != -1 && cars[aheadIndex].rank > player.rank) {
            overtakeCount++;
            carPassed[aheadIndex] = true;
            queueEventType((byte) 5);
        }
    }

    /**
     * Drives the gear number and the rev bar. targetSpeed is speed times the current gear ratio.
     * The gear shifts up above maxSpeedScale plus 5 percent, and down when the next lower gear
     * would stay under maxSpeedScale. Example with a scale of 1000: 1060 shifts up, while a
     * lower-gear value of 990 shifts down.
     */
    public void updateSpeed() {
        targetSpeed = player.speed * player.gearRatios[gearIndex];
        if (targetSpeed > maxSpeedScale + maxSpeedScale / 20) {
            if (gearIndex < player.gearRatios.length - 1) {
                gearIndex++;
                targetSpeed = player.speed * player.gearRatios[gearIndex];
            }
        } else if (gearIndex >= 1) {
            int lower = player.speed * player.gearRatios[gearIndex - 1];
            if (lower < maxSpeedScale) {
                targetSpeed = lower;
                gearIndex--;
            }
        }
        // While the player is frozen, or before firstBoost clears, the needle is pinned near the
        // top. firstBoost clears once moving at 80 percent of the scale, or once flag 0x1000 is
        // already set from an earlier moving tick.
        if (player.frozen || firstBoost) {
            if (player.speed > 0) {
                if (targetSpeed >= maxSpeedScale * 80 / 100 || (player.events & 0x1000) != 0) {
                    firstBoost = false;
                }
                player.events |= 0x1000;
            }
            // keep the needle jittering near the top of the scale
            if (targetSpeed == maxSpeedScale) {
                targetSpeed = maxSpeedScale * (Config.nextRandom(5) + 90) / 100;
            } else {
                targetSpeed = maxSpeedScale;
            }
        }
        // displaySpeed moves half the remaining gap each tick, by at least one unit. Example: a
        // target of 100 from 90 steps to 95, and from 99 the half is 0, so it steps by 1. When the
        // two are equal it steps by -1.
        int inertia = targetSpeed - this.displaySpeed >> 1;
        if (inertia == 0) {
            if (targetSpeed > displaySpeed) {
                inertia = 1;
            } else {
                inertia = -1;
            }
        }
        this.displaySpeed += inertia;
    }

    /**
     * Runs only in phase 0. Advances the mode's clock, records speed and distance statistics,
     * tracks drift spells and handles the ghost lap in mode 8. It calls finishRace when the mode's
     * lap, time, score or overtake condition is met.
     */
    public void updateScoring() {
        if (phase != 0) {
            return;
        }
        if (gameMode == 2) {
            // Mode 2: new event value banks into boostTimer, and each tick with boostTimer
            // positive drains 1706 and counts a boost tick instead of a clock tick. Example: a
            // gain of 5120 holds the clock for 4 ticks (5120, 3414, 1708 and 2 are all positive).
            // During a penalty the bank is emptied.
            int eventSum = 0;
            if (penaltyTimer > 0) {
                boostTimer = 0;
            } else {
                for (int i = 0; i < eventValues.length; i++) {
                    eventSum += eventValues[i];
                }
                int eventGain = eventSum - lastEventSum;
                if (eventGain > 0) {
                    boostTimer += eventGain;
                }
            }
            lastEventSum = eventSum;
            if (boostTimer > 0) {
                boostTimer -= 1706;
                boostCount++;
            } else {
                elapsedTicks++;
            }
        } else if (gameMode == 8) {
            if (player.lapCount >= 1) {
                elapsedTicks++;
                if (lastLap != player.lapCount) {
                    if (lastLap >= 1 && (bestLapTicks <= 0 || elapsedTicks < bestLapTicks)) {
                        bestLapTicks = elapsedTicks;
                        recordText = formatTicks(bestLapTicks, true);
                        // Ticks to milliseconds: 900 ticks give 60000 ms.
                        recordMs = elapsedTicks * 1000 / 15;
                        bestLapRecording = recordBuffer.toByteArray();
                    }
                    if (bestLapRecording != null) {
                        if (recordReader != null) {
                            try {
                                recordReader.close();
                            } catch (Exception e) {
                            }
                        }
                        // A failed read or spawn leaves no ghost for this lap.
                        try {//read car id and frame step
                            recordReader = new DataInputStream(new ByteArrayInputStream(bestLapRecording));
                            int id = recordReader.read();
                            recordStep = recordReader.read();
                            ghostCar = track.spawnCar(id, false);
                            ghostCar.place(0, 0);
                            track.readRecordFrame(recordReader);
                        } catch (Exception e) {
                            ghostCar = null;
                        }
                    }
                    if (recordWriter != null) {
                        try {
                            recordWriter.close();
                        } catch (Exception e) {
                        }
                    }
                    // Header bytes: the car id, then the frame step of 5, which matches the write
                    // interval below.
                    this.recordBuffer = new ByteArrayOutputStream();
                    this.recordWriter = new DataOutputStream(this.recordBuffer);
                    this.recordBuffer.write(playerCarId);// write car id
                    this.recordBuffer.write(5);
                    this.elapsedTicks = 0;
                    this.lastLap = player.lapCount;
                }

                // One frame every 5 ticks, matching the step written in the header.
                if (elapsedTicks % 5 == 0) {
                    track.writeRecordFrame(this.recordWriter, player);
                }

                // Reads the next ghost frame every recordStep ticks and drops the ghost once the
                // recording runs out; between reads, stepRecording advances it each tick.
                if (this.ghostCar != null) {
                    if (elapsedTicks % this.recordStep == 0) {
                        try {
                            if (this.ghostCar != null) {
                                if (this.recordReader.available() <= 0) {
                                    this.ghostCar = null;
                                } else {
                                    track.readRecordFrame(this.recordReader);
                                    this.playbackFrame = 0;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (this.ghostCar != null) {
                        track.stepRecording();
                        this.playbackFrame = this.playbackFrame + 1;
                    }
                }
            }
        } else {
            elapsedTicks++;
        }

        if (currentSpeed > maxSpeed) {
            maxSpeed = currentSpeed;
        }
        speedSum += currentSpeed;
        speedSamples++;
        // Forward distance since the last tick. Within a segment, distToNext falls. Across a
        // boundary, the distance is what was left of the old segment plus the progress into the
        // new one, with 32768 per segment. Example: 1000 left, then 32000 to go in the new
        // segment, gives 1000 + 768 = 1768.
        if (previousSegment != -1) {
            int distanceDelta;
            if (player.segment == previousSegment) {
                distanceDelta = previousPosition - player.distToNext;
            } else {
                distanceDelta = previousPosition + (32768 - player.distToNext);
            }
            totalDelta += distanceDelta;
            // Distance covered while steering builds the current drift spell, which is compared
            // with the best only on the tick steering stops.
            if (player.steering) {
                currentDrift += distanceDelta;
            } else if (previouslyDrifting) {
                if (currentDrift > bestDrift) {
                    bestDrift = currentDrift;
                }
                currentDrift = 0;
            }
        }

        previousPosition = player.distToNext;
        previousSegment = player.segment;
        previouslyDrifting = player.steering;
        // Lap end: with lapLimit 3 the race ends when lapCount reaches 4. Mode 6 counts as failed
        // if its time has also run out.
        if (lapLimit > 0 && player.lapCount >= lapLimit + 1) {
            if (gameMode == 6 && timeLimitTicks - elapsedTicks <= 0) {
                finishRace(true);
            } else {
                finishRace(false);
            }
            return;
        }
        // The timed modes fail when the clock reaches the limit.
        if (gameMode == 1 || gameMode == 2 || gameMode == 5 || gameMode == 7) {
            if (timeLimitTicks - elapsedTicks <= 0) {
                finishRace(true);
            }
        } else if (gameMode == 3) {
            if (timeLimitTicks - elapsedTicks <= 0) {
                // When time runs out in mode 3, reaching targetScore points calls finishRace(false),
                // and falling short calls it with true.
                if (scoreBase + computePendingScore() >= targetScore) {
                    finishRace(false);
                } else {
                    finishRace(true);
                }
            }
        }
        // Mode 7 succeeds once overtakes reach opponentLimit.
        if (gameMode == 7 && overtakeCount >= opponentLimit) {
            finishRace(false);
        }
    }

    /**
     * Enters phase 3 with a 75-tick banner, adds end-of-race bonuses through resetLapEvents, and
     * copies the results into the static fields. The pending combo is included in resultScore but
     * not banked.
     */
    public void finishRace(boolean failed) {
        phase = 3;
        raceOver = true;
        wonFlag = failed;
        countdownTicks = 75;
        ensureCountdownStrip();
        resetLapEvents();
        resultScore = scoreBase + computePendingScore();
        resultFinishPos = player.rank;
        // Ticks to milliseconds: 450 ticks give 30000 ms.
        resultTimeMs = elapsedTicks * 1000 / 15;
        resultOvertakeCount = overtakeCount;
        resultAverageSpeed = speedSamples == 0 ? 0 : speedSum / speedSamples;
        resultNewBest = !crashed;
        // Example: a totalDelta of 2059520 times 25/32 is 1609000, and dividing by 1609 gives
        // 1000. bestDrift takes the same 25/32 factor.
        resultDistance = totalDelta * 25 / 32 / 1609;
        resultBestDrift = bestDrift * 25 / 32;
        // Award totals move from 1/1024 points to whole points, so 15360 becomes 15.
        for (int i = 0; i < scoreAwards.length; i++) {
            scoreAwards[i] = scoreAwards[i] >> 10;
        }
        if (failed) {
            GameScreen.midiControl(3, 7);
        } else {
            GameScreen.midiControl(3, 6);
        }
    }

    /**
     * Loads the strip once. A load error is ignored, and the band height then comes from font 3's
     * cell height plus 4.
     */
    public void ensureCountdownStrip() {
        if (countdownStrip == null) {
            try {
                countdownStrip = new AnimatedSprite("countdown_strip");
            } catch (Exception e) {
            }
            if (countdownStrip == null) {
                countdownHeight = BitmapFont.cellHeight[3] + 4;
            } else {
                countdownHeight = countdownStrip.getHeight();
            }
        }
    }

    /**
     * Formats a 10-bit fixed value with two truncated decimals: 1536 gives "1.50" and 1034 gives
     * "1.00".
     */
    public static String formatFixed(int value) {
        int i = value >> 10;
        String s = new StringBuffer().append(i).append(".").toString();
        int j = (value - (i << 10)) * 100 >> 10;
        return new StringBuffer().append(s).append(j < 10 ? "0" : "").append(j).toString();
    }

    /**
     * Clears the combo, penalties, banked score and overtake marks. carPassed is sized to the
     * current cars, so this must run after all cars are added.
     */
    public void resetEvents() {
        carPassed = new boolean[cars.length];
        crashed = false;
        scoreBase = 0;
        lastEvent = (byte) -1;
        lastEventIndex = -1;
        lastEventValue = 0;
        eventTimer = 0;
        penaltyTimer = 0;
        eventTypes = new byte[0];
        eventValues = new int[0];
        eventHold = 0;
        scrollOffset = 0;
        eventCount = 0;
    }

    /**
     * At the finish of mode 0, a rank better than targetPlace queues event 6, and drifting at the
     * line queues event 7. Because the penalty is cleared only afterwards, queueEventType skips
     * both during a penalty.
     */
    public void resetLapEvents() {
        if (gameMode == 0) {
            if (player.rank < targetPlace) {
                queueEventType((byte) 6);
            }
            if (isDrifting(player)) {
                queueEventType((byte) 7);
            }
        }
        lastEvent = (byte) -1;
        lastEventIndex = -1;
        lastEventValue = 0;
        eventTimer = 0;
        penaltyTimer = 0;
    }

    /**
     * Per-tick combo logic: expires the highlight, checks gates and stop ranges, adds continuous
     * bonuses, starts a penalty on a crash, and scrolls the list away once its hold runs out,
     * banking it into scoreBase.
     */
    public void updateEvents() {
        if (lastEvent != -1 && --eventTimer < 0) {
            lastEvent = (byte) -1;
            lastEventIndex = -1;
            lastEventValue = 0;
        }
        if (phase == 0) {
            // gateCones holds pairs. Pair n is at 2n and 2n + 1, and crossPos wraps over length /
            // 2 pairs.
            if (gateCones.length > 0) {// checked in pairs
                int next = crossPos + 1;
                if (next >= gateCones.length >> 1) {
                    next = 0;
                }
                // The pair is judged when the player is between this gate and the next. passedGate
                // decides whether it was cleared, and the index moves on either way.
                if (isInRange(player.segment, this.gateCones[crossPos << 1].segment, this.gateCones[next << 1].segment)) {
                    Car r1 = this.gateCones[crossPos << 1];
                    Car r2 = this.gateCones[(crossPos << 1) + 1];
                    if (track.passedGate(r1, r2)) {
                        queueEventType((byte) 2);
                    }
                    crossPos = next;
                }
            }

            if (stopPoints.length > 1) {
                int nextStop = stopIndex + 1;
                if (nextStop >= stopPoints.length) {
                    nextStop = 0;
                }
                // Stop points come in a cycle. Entering a range with stopArmed set and no penalty
                // since (stopCrashed false) queues event 1. Otherwise it arms the next range.
                if (isInRange(player.segment, stopPoints[stopIndex], stopPoints[nextStop])) {
                    if (this.stopArmed) {
                        if (!stopCrashed) {
                            queueEventType((byte) 1);
                        }
                        stopArmed = false;
                    } else {
                        stopArmed = true;
                        stopCrashed = false;
                    }
                    stopIndex = nextStop;
                }
            }

            // Continuous bonuses, one per tick, in priority order: airborne (type 0), drifting
            // (4), slipstreaming (3).
            int bonus = -1;
            if (penaltyTimer <= 0) {
                if (isAirborne(player)) {
                    bonus = 0;
                } else if (isDrifting(player)) {
                    bonus = 4;
                } else if (isSlipstreaming(player)) {
                    bonus = 3;
                }
                if (bonus != -1) {
                    // A new bonus after the hold has expired banks the old combo first, so a fresh
                    // list starts.
                    if (eventValues.length > 0 && eventHold <= 0) {
                        flushEvents();
                        scrollOffset = 0;
                    }
                    boolean notFound = true;
                    // An entry of the same type grows by a per-tick amount. Airborne adds 5120 (5
                    // points). Slipstream adds 2048 scaled by how far inside 49152 the gap is,
                    // reaching 2048 when the gap equals player.size. Drift adds |steerAngle| *
                    // 4096 / 60, so an angle of 15 adds 1024.
                    for (int i = 0; i < eventValues.length; i++) {
                        if (bonus != eventTypes[i]) {
                            continue;
                        }
                        int scoreMod = 0;
                        switch (eventTypes[i]) {
                            case 0:
                                scoreMod = 5120;
                                break;
                            case 3:
                                scoreMod = 2048 * (49152 - closestDistance) / (49152 - player.size);
                                break;
                            case 4:
                                scoreMod = Math.abs((player.steerAngle << 10) * 4 / 60);
                                break;
                        }
                        eventValues[i] += scoreMod;
                        scoreAwards[eventTypes[i]] += scoreMod;
                        notFound = false;
                        eventHold = 20;
                        // The highlight follows this entry, or moves to it only when the current
                        // highlight is a continuous bonus or empty, so a one-shot event stays
                        // highlighted for its 10 ticks.
                        if (lastEventIndex == i) {
                            lastEventValue = eventValues[i];
                            eventTimer = 10;
                        } else if (lastEvent == 4 || lastEvent == 0 || lastEvent == 3 || lastEvent == -1) {
                            lastEvent = (byte) bonus;
                            lastEventIndex = i;
                            lastEventValue = eventValues[i];
                            eventTimer = 10;
                        }
                        break;
                    }
                    // On the first tick of a bonus type, a new entry starts at 0.
                    if (notFound) {
                        queueEvent((byte) bonus, 0);
                    }
                }
            } else {
                penaltyTimer--;
            }

            // Collision flag bit 2 starts a 30-tick penalty and marks the crash. A combo whose
            // hold has expired is banked, while a combo still held is discarded.
            if (penaltyTimer <= 0) {
                if ((player.collisionFlags & 2) != 0) {
                    penaltyTimer = 30;
                    crashed = true;
                    stopCrashed = true;
                    lastEventValue = 0;
                    lastEvent = (byte) -1;
                    lastEventIndex = -1;
                    if (eventValues.length > 0 && eventHold <= 0) {
                        flushEvents();
                        scrollOffset = 0;
                    } else {
                        eventValues = new int[0];
                        eventTypes = new byte[0];
                    }
                }
            }
        }

        // After the hold, the list scrolls up half a font-2 cell per tick until all rows are off,
        // and is then banked. With a 10-pixel cell and 3 rows it stops after 7 ticks, at -35, past
        // the -33 limit.
        if (eventValues.length > 0) {
            if (eventHold <= 0) {
                scrollOffset -= BitmapFont.cellHeight[2] >> 1;
                if (scrollOffset <= -(BitmapFont.cellHeight[2] + 1) * eventValues.length) {
                    flushEvents();
                }
            } else {
                eventHold--;
            }
        } else if (scrollOffset < 0) {
            if (eventHold-- <= -10) {
                scrollOffset = 0;
                eventCount = 0;
            }
        }
    }

    /**
     * Banks the pending combo into scoreBase, clears the list and highlight, and plays sound 11.
     */
    public void flushEvents() {
        scoreBase += computePendingScore();
        eventValues = new int[0];
        eventTypes = new byte[0];
        lastEvent = (byte) -1;
        lastEventIndex = -1;
        lastEventValue = 0;
        GameScreen.midiControl(3, 11);
    }

    /**
     * Sums each entry's whole points times the number of entries, so longer combos multiply:
     * values 2048 and 5120 give (2 + 5) * 2 = 14. Fractions below 1024 are dropped per entry.
     */
    public int computePendingScore() {
        int score = 0;
        for (int i = 0; i < eventValues.length; i++) {
            score += (eventValues[i] >> 10) * eventValues.length;
        }
        return score;
    }

    /**
     * One-shot events with fixed values in 1/1024 points: gate 15, overtake 40, stop range 85,
     * place 425, drift at the finish 100. They are ignored during a penalty, and other types are
     * ignored.
     */
    public void queueEventType(byte eventType) {
        if (penaltyTimer > 0) {
            return;
        }
        if (eventType == 2) {
            queueEvent(eventType, 15360);
        } else if (eventType == 5) {
            queueEvent(eventType, 40960);
        } else if (eventType == 1) {
            queueEvent(eventType, 87040);
        } else if (eventType == 6) {
            queueEvent(eventType, 435200);
        } else if (eventType == 7) {
            queueEvent(eventType, 102400);
        }
    }

    /**
     * Appends one entry. If the previous list had started scrolling away, it is banked first, so
     * the new event begins a new combo. The entry is highlighted for 10 ticks, the hold restarts
     * at 20, and the per-type award total and count grow.
     */
    public void queueEvent(byte bonusType, int score) {
        if (scrollOffset < 0) {
            flushEvents();
        }
        int[] newValues = new int[eventValues.length + 1];
        byte newTypes[] = new byte[eventTypes.length + 1];
        System.arraycopy(eventValues, 0, newValues, 0, eventValues.length);
        newValues[eventValues.length] = score;
        eventValues = newValues;
        System.arraycopy(eventTypes, 0, newTypes, 0, eventTypes.length);
        newTypes[eventTypes.length] = bonusType;
        eventTypes = newTypes;
        eventHold = 20;
        scrollOffset = 0;
        eventCount = eventTypes.length;
        lastEvent = bonusType;
        lastEventIndex = eventTypes.length - 1;
        lastEventValue = score;
        eventTimer = 10;
        scoreAwards[bonusType] += score;
        awardCounts[bonusType]++;
    }

    public boolean isAirborne(TrackCar car) {
        return car.airborne;
    }

    public boolean isDrifting(TrackCar car) {
        return car.steering;
    }

    /**
     * Reads flag 0x200, which updateRace sets while findOvertakeDistance finds a car and the
     * player is moving forward.
     */
    public boolean isSlipstreaming(TrackCar car) {
        return (car.events & 0x200) != 0;
    }

    /**
     * Euclidean distance in the 10-bit format. Multiplying by the shifted copy keeps the square in
     * 10-bit scale: dx 3072 (3.0) and dz 4096 (4.0) give 9216 + 16384 = 25600 (25.0), whose root
     * is about 5120 (5.0).
     */
    public int computeDistance(TrackCar a, TrackCar b) {
        int dx = a.posX - b.posX;
        int dz = a.posZ - b.posZ;
        int distanceSquared = dx * (dx >> 10) + dz * (dz >> 10);
        return fixedSqrt(distanceSquared);
    }

    /**
     * Converts milliseconds to [h:]m:ss.cc, truncating to hundredths. Example: 83456 ms gives 8345
     * hundredths and 83 s, so "1:23.45", or "23.45" without showMin. Hours appear only when asked
     * for and nonzero.
     */
    public static String formatTime(int cl, boolean showMin, boolean showHours) {
        int totalHundredths = cl / 10;
        int seconds = totalHundredths / 100;
        cl = totalHundredths - seconds * 100;
        int minutes = seconds / 60;
        seconds = seconds - minutes * 60;

        StringBuffer sb = new StringBuffer();
        if (showHours) {
            int hours = minutes / 60;
            if (hours > 0) {
                minutes -= hours * 60;
                sb.append(hours);
                sb.append(':');
            }
        }
        if (showMin) {
            sb.append(minutes);
            sb.append(':');
        }
        if (seconds < 10) {
            sb.append(0);
        }
        sb.append(seconds);
        sb.append('.');
        if (cl < 10) {
            sb.append(0);
        }
        sb.append(cl);
        return sb.toString();
    }

    /**
     * Ticks at 15 per second: 30 ticks give "0:02.00" with minutes and "02.00" without.
     */
    public String formatTicks(int ticks, boolean showMin) {
        return formatTime(ticks * 1000 / 15, showMin, false);
    }

    /**
     * Clips to the track view above the bottom bar before the Track draws.
     */
    public void paintTrack(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, gameAreaHeight);
        track.renderTrack(g);
    }

    public void paintToasts(Graphics g) {
        for (int i = toastCount - 1; i >= 0; i--) {
            toasts[i].draw(g);
        }
    }

    /**
     * Draws the bottom bar and minimap, the mode's label rows down the left, the lap counter, gear
     * and speed, the rev bar, the bonus panel, and the countdown, waiting or finish overlay. It
     * records hudBottomY, which paintEventBar reads later in the same call.
     */
    public void paintHud(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0x000000);//draw mini map panel
        g.fillRect(0, hudBarY, GameScreen.screenWidth, 28);
        paintMiniMap(g, 20, hudBarY - 20);

        // Rows get a wider gap when the mode shows two rows or fewer.
        int lineHeight = MenuScreen.scaleHeight(1);
        int padInterval = lineHeight;
        if (hudLayouts[gameMode].length <= 2) {
            padInterval = MenuScreen.scaleHeight(2);
        }
        int fontId = 3;
        int rowY = 2;

        for (int i = 0; i < hudLayouts[gameMode].length; i++) {
            labelSprites[i].draw(g, 2, rowY);
            int textY = rowY + (labelSprites[i].height + lineHeight);
            // Row value by label id: 0 rank, 1 target place, 2 banked score, 3 target score, 4
            // elapsed time, 5 time limit, 8 overtakes, 9 opponents to pass, 10 and 11 time left
            // clamped at zero, 12 boost ticks as a time, 13 best lap.
            switch (hudLayouts[gameMode][i]) {
                case 0:
                    if (GameScreen.flagValue) {
                        BitmapFont.drawString(fontId, g, MenuScreen.formatPlace(player.rank), 2, textY, 20);
                        break;
                    }
                    BitmapFont.drawString(fontId, g, String.valueOf(player.rank), 2, textY, 20);
                    break;
                case 1:
                    BitmapFont.drawString(fontId, g, lapText, 2, textY, 20);
                    break;
                case 2:
                    BitmapFont.drawString(fontId, g, String.valueOf(scoreBase), 2, textY, 20);
                    break;
                case 3:
                    BitmapFont.drawString(fontId, g, String.valueOf(targetScore), 2, textY, 20);
                    break;
                case 4:
                    BitmapFont.drawString(fontId, g, formatTicks(elapsedTicks, true), 2, textY, 20);
                    break;
                case 5:
                    BitmapFont.drawString(fontId, g, timeText, 2, textY, 20);
                    break;
                case 8:
                    if (GameScreen.flagValue) {
                        BitmapFont.drawString(fontId, g, new StringBuffer().append(overtakeCount).append(" ").append(Config.strings[192]).toString(), 2, textY, 20);
                        break;
                    }
                    BitmapFont.drawString(fontId, g, String.valueOf(overtakeCount), 2, textY, 20);
                    break;
                case 9:
                    if (GameScreen.flagValue) {
                        BitmapFont.drawString(fontId, g, new StringBuffer().append(opponentLimit).append(" ").append(Config.strings[192]).toString(), 2, textY, 20);
                        break;
                    }
                    BitmapFont.drawString(fontId, g, String.valueOf(opponentLimit), 2, textY, 20);
                    break;
                case 10:
                case 11:
                    BitmapFont.drawString(fontId, g, formatTicks(Math.max(0, timeLimitTicks - elapsedTicks), true), 2, textY, 20);
                    break;
                case 12:
                    BitmapFont.drawString(fontId, g, formatTicks(boostCount, true), 2, textY, 20);
                    break;
                case 13:
                    BitmapFont.drawString(fontId, g, recordText, 2, textY, 20);
                    break;
                default:
                    break;
            }
            rowY = textY + (BitmapFont.lineHeight[fontId] + padInterval);
        }
        this.hudBottomY = rowY;

        // The bottom rows sit above the arrow sprite. The lap count is clamped to lapLimit, so the
        // final crossing reads 3/3 rather than 4/3.
        int padLaps = arrowSprite.height + 1;
        if (lapLimit > 0) {
            int laps = player.lapCount;
            if (laps > lapLimit) {
                laps = lapLimit;
            }
            lapIconSprite.drawAnchored(g, 2, GameScreen.screenHeight - padLaps - BitmapFont.lineHeight[3] - 1, 36);

            String str = new StringBuffer().append(laps).append("/").toString();
            BitmapFont.drawString(3, g, str, 2, GameScreen.screenHeight - padLaps, 36);
            int width = BitmapFont.stringWidth2(3, str) + 2;
            BitmapFont.drawString(2, g, String.valueOf(lapLimit), width, GameScreen.screenHeight - padLaps, 36);
        }

        // Gear and speed are placed at offsets stored in frame 0 of the gear sprite, with bytes 0
        // and 1 for the gear digit and bytes 2 and 3 for the speed.
        int iconX = GameScreen.screenWidth - 2 - spd.getWidth();
        int iconY = GameScreen.screenHeight - padLaps - spd.getHeight();

        spd.drawAt(g, iconX, iconY);
        byte[] gearData = spd.getFrameData(0);
        int xPad = gearData[0];
        int yPad = gearData[1];
        BitmapFont.drawString(2, g, String.valueOf(gearIndex + 1), iconX + xPad, iconY + yPad, 3);
        xPad = gearData[2];
        yPad = gearData[3];
        BitmapFont.drawString(2, g, String.valueOf(currentSpeed), iconX + xPad, iconY + yPad, 40);

        if (Config.rightSide) {
            arrowSprite.drawAnchored(g, GameScreen.screenWidth - 1, GameScreen.screenHeight, 40);
        } else {
            arrowSprite.drawAnchored(g, 1, GameScreen.screenHeight, 36);
        }
        int revX = iconX - MenuScreen.scaleWidth(1) - revMeter.getWidth();
        int revY = GameScreen.screenHeight - padLaps - revMeter.getHeight();
        revMeter.drawAt(g, revX, revY);
        byte[] revData = revMeter.getFrameData(0);
        g.setColor(0xff0000);
        if (revData != null) {
            // Bar width is displaySpeed's share of maxSpeedScale, capped at the full width in
            // revData[2]: at half the scale a 40-pixel bar draws 20.
            int speedWidth = Math.min(revData[2], revData[2] * displaySpeed / maxSpeedScale);
            g.fillRect(revX + revData[0], revY + revData[1], speedWidth, revData[3]);
        }
        // Mode 8 shows no combo panel.
        if (gameMode != 8) {
            paintEventBar(g, iconY);
        }
        if (showCountdown) {
            paintCountdown(g);
        } else if (phase == 2) {
            paintCountdownBackground(g);
            String[] lines = Config.wrapText(Config.strings[251], GameScreen.screenWidth, 3);
            int startY = GameScreen.centerY - (lines.length * BitmapFont.lineHeight[3] >> 1);
            for (int i = 0; i < lines.length; i++) {
                if (!GameScreen.flagValue) {
                    BitmapFont.drawSystemString(3, g, lines[i], GameScreen.centerX, startY, 17);
                } else {
                    BitmapFont.drawString(3, g, lines[i], GameScreen.centerX, startY, 17);
                }
                startY += BitmapFont.lineHeight[3];
            }
        } else if (phase == 3) {
            paintEndBanner(g);
        }
    }

    /**
     * Static entry for the sky. It resets the vertical scroll and paints through the registered
     * instance, so a RaceScreen must have been constructed.
     */
    public static void paintGame(Graphics g, int time) {
        instance.bgScroll = 0;
        instance.paintSky(g);
    }

    /**
     * Fills the sky, tiles bgSprite from the top, then fills from the horizon row down to the bar
     * and draws the other layers on it. With bgScroll 0 the horizon is at hudScorePad + (-143 >>
     * 2) = hudScorePad - 36. Theme 1 places two layers by heading arc, theme 2 one arc layer plus
     * a tiled layer, and other themes one tiled layer.
     */
    public void paintSky(Graphics g) {
        g.setColor(themeTints[themeId]);
        g.fillRect(0, 0, GameScreen.screenWidth, hudBarY - 0);
        tileLayer(g, bgSprite, 0, GameScreen.screenWidth);
        int top = 0 + hudScorePad + ((bgScroll >> 10) - 15 - 128 >> 2);
        g.setColor(themeTints[themeId]);
        g.fillRect(0, top, GameScreen.screenWidth, hudBarY - top);
        if (themeId == 1) {
            paintLayerArc(g, bgLayer1, 45, 315, top);
            paintLayerArc(g, bgLayer2, 270, 90, top);
        } else if (themeId == 2) {
            paintLayerArc(g, bgLayer1, 45, 315, top);
            if (bgLayer2 != null) {
                tileLayer(g, bgLayer2, top - bgLayer2.height, GameScreen.screenWidth * 2);
            }
        } else if (bgLayer1 != null) {
            tileLayer(g, bgLayer1, top - bgLayer1.height, GameScreen.screenWidth * 2);
        }
    }

    /**
     * Scrolls a repeated sprite with the heading, so one full turn moves it by the layer width
     * rounded up to whole tiles. Example: width 100 and layer 240 give 3 tiles, and heading 90
     * gives ((300 << 10) / 360 * 90) >> 10 = 74. Drawing then starts at x = -74 and repeats every
     * 100 pixels across the screen.
     */
    public void tileLayer(Graphics g, Sprite sprite, int yBase, int layerWidth) {
        int spritesPerLayer = layerWidth / sprite.width;
        if (layerWidth % sprite.width != 0) {
            spritesPerLayer++;
        }
        int offsetPx = -((spritesPerLayer * sprite.width << 10) / 360 * cameraHeading >> 10) % sprite.width;
        while (offsetPx < GameScreen.screenWidth) {
            sprite.draw(g, offsetPx, yBase);
            offsetPx += sprite.width;
        }
    }

    /**
     * Shows a layer only while the heading is inside [min, max), sliding it from the right edge at
     * min to fully off the left at max. A range with max below min wraps past 0: for 270 to 90,
     * max becomes 450 and a heading of 0 is treated as 360.
     */
    public void paintLayerArc(Graphics g, Sprite layer, int min, int max, int topY) {
        if (layer == null) {
            return;
        }
        int heading = cameraHeading;
        if (max < min) {
            if (heading < max) {
                heading += 360;
            }
            max += 360;
        }
        if (heading >= min && heading < max) {
            int scrWidth = GameScreen.screenWidth + layer.width;
            int xPos = scrWidth - ((heading - min) * ((scrWidth << 10) / (max - min)) >> 10) - layer.width;
            layer.draw(g, xPos, topY - layer.height);
        }
    }

    /**
     * Draws the road from 15 points ahead of segmentIndex back to 5 behind as white quads, rotated
     * by the camera heading around the player and shrunk by 2^14. Then it draws the racer dots,
     * the red start line if point 0 is in view, and the player's triangle at the centre.
     */
    public void paintMiniMap(Graphics g, int mapCenterX, int mapCenterY) {
        int zoomShift = 4;
        int mapSize = 40;
        int mapHeight = 40;
        int screenLeft = mapCenterX - mapSize / 2;
        int screenTop = mapCenterY - mapSize / 2;
        int screenRight = mapCenterX + mapSize / 2;
        int screenBottom = mapCenterY + mapSize / 2;
        int curScreenX = mapCenterX;
        int curScreenY = mapCenterY + 5;
        int startScreenRX1 = -1;
        int startScreenRY1 = -1;
        int startScreenRX2 = -1;
        int startScreenRY2 = -1;
        int biasAngle = 0;
        int firstSegment = segmentIndex + 15;
        int unusedX = 0;
        int unusedY = 0;
        int prevRX1 = 0;
        int prevRY1 = 0;
        int prevRX2 = 0;
        int prevRY2 = 0;
        int nextPoint = firstSegment + 1;
        if (nextPoint >= trackPoints.length) {
            nextPoint -= trackPoints.length;
        }
        int unusedIndex = 0;
        int segmentSpan = firstSegment - segmentIndex + 6;
        for (int segmentRef = firstSegment; segmentRef > segmentIndex - 6; segmentRef--) {
            int currentSegment = segmentRef;
            if (currentSegment < 0) {
                currentSegment = trackPoints.length + currentSegment;
            } else if (currentSegment >= trackPoints.length) {
                currentSegment -= trackPoints.length;
            }
            // Each point's rails lie width * 32 / 96 to either side, offset by that amount times
            // the cosine and sine of the angle from this point to nextPoint, the point drawn just
            // before.
            int currentGridX = trackPoints[currentSegment][0];
            int currentGridY = trackPoints[currentSegment][1];
            int halfWidth = trackWidths[currentSegment] * 32 / 96;
            int markerAngle = angleOf(trackPoints[nextPoint][0],
                    trackPoints[nextPoint][1], currentGridX, currentGridY);

            int dx = halfWidth * cosDeg(markerAngle);
            int dy = halfWidth * sinDeg(markerAngle);

            int ax1 = currentGridX - dx;
            int ay1 = currentGridY - dy;
            int ax2 = currentGridX + dx;
            int ay2 = currentGridY + dy;

            // rotate and project each rail
            int rx1 = ax1 - player.posX;
            int ry1 = player.posZ - ay1;
            int rx2 = ax2 - player.posX;
            int ry2 = player.posZ - ay2;

            int cosC = cosDeg(cameraHeading);
            int sinC = sinDeg(cameraHeading);

            int rotRX1 = rx1 * cosC - ry1 * sinC >> 10;
            int rotRY1 = rx1 * sinC + ry1 * cosC >> 10;
            int rotRX2 = rx2 * cosC - ry2 * sinC >> 10;
            int rotRY2 = rx2 * sinC + ry2 * cosC >> 10;

            int screenRX1 = (rotRX1 >> zoomShift >> 10) + curScreenX;
            int screenRY1 = curScreenY - (rotRY1 >> zoomShift >> 10);
            int screenRX2 = (rotRX2 >> zoomShift >> 10) + curScreenX;
            int screenRY2 = curScreenY - (rotRY2 >> zoomShift >> 10);
            // Quads join each point's rails to the previous point's, so the first point only
            // primes the prev values.
            if (segmentRef != firstSegment) {
                g.setColor(0xffffff);
                GameScreen.drawQuad(g, screenRX1, screenRY1, screenRX2, screenRY2, prevRX1,
                        prevRY1, prevRX2, prevRY2);
            }
            nextPoint = currentSegment;

            prevRX1 = screenRX1;
            prevRY1 = screenRY1;
            prevRX2 = screenRX2;
            prevRY2 = screenRY2;

            // Point 0 marks the start line, and its angle relative to the camera tilts the red
            // bar.
            if (currentSegment == 0) {
                startScreenRX1 = screenRX1;
                startScreenRY1 = screenRY1;
                startScreenRX2 = screenRX2;
                startScreenRY2 = screenRY2;
                biasAngle = markerAngle - cameraHeading;
            }
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        for (int drawRef = 0; drawRef < cars.length; drawRef++) {
            TrackCar carDraw = this.cars[drawRef];
            if (carDraw != player) {
                paintRacerDot(g, carDraw, curScreenX, curScreenY, drawRef);
            }
        }
        if (this.ghostCar != null) {
            paintRacerDot(g, this.ghostCar, curScreenX, curScreenY, 0);
        }

        // start line
        if (startScreenRX1 != -1) {
            // The red bar is 2 pixels thick, offset from the rails by (2 sin, -2 cos) of
            // biasAngle.
            int outdx = 2 * cosDeg(biasAngle) >> 10;
            int outdy = 2 * sinDeg(biasAngle) >> 10;
            g.setColor(0xff0000);
            GameScreen.drawQuad(g, startScreenRX1 + outdy, startScreenRY1 - outdx, startScreenRX2 + outdy, startScreenRY2 - outdx,
                    startScreenRX1, startScreenRY1, startScreenRX2, startScreenRY2);
        }
        g.setColor(0xff981a);
        GameScreen.drawTriangle(g, curScreenX, curScreenY - 4, curScreenX - 4, curScreenY + 4, curScreenX + 4, curScreenY + 4);
    }

    /**
     * Draws a 6-pixel dot for a car inside the minimap window, with the same rotation and scale as
     * the road. Each index shifts the grey by 0x050505 so the dots differ slightly. The window
     * bounds wrap by length - 1 points.
     */
    public void paintRacerDot(Graphics g, Car car, int mapCenterX, int mapCenterY, int index) {
        int rangeMin = segmentIndex - 6;
        if (rangeMin < 0) {
            rangeMin += trackPoints.length - 1;
        }
        int rangeMax = segmentIndex + 15;
        if (rangeMax >= trackPoints.length - 1) {
            rangeMax -= trackPoints.length - 1;
        }
        if (isInRange(car.segment, rangeMin, rangeMax)) {
            int worldDX = car.posX - player.posX;
            int worldDY = player.posZ - car.posZ;
            int rotatedX = worldDX * cosDeg(cameraHeading) - worldDY * sinDeg(cameraHeading) >> 10;
            int rotatedY = worldDX * sinDeg(cameraHeading) + worldDY * cosDeg(cameraHeading) >> 10;
            rotatedX /= 16;
            rotatedY /= 16;
            int screenX = (rotatedX >> 10) + mapCenterX;
            int screenY = mapCenterY - (rotatedY >> 10);
            int color = 0x808080;
            g.setColor(color + 0x050505 * index);
            g.fillArc(screenX - 3, screenY - 3, 6, 6, 0, 360);
        }
    }

    /**
     * Inclusive range check that wraps when min > max: isInRange(97, 95, 3) and isInRange(2, 95,
     * 3) are true, while isInRange(50, 95, 3) is false.
     */
    public boolean isInRange(int value, int min, int max) {
        if (min > max) {
            return value >= min || value <= max;
        }
        return (value >= min && value <= max);
    }

    /**
     * Draws a full-width band centred vertically. Strip frame 0 goes at the left, frame 1 at the
     * right, and the gap between is filled with the band colour; without the strip a plain band is
     * filled.
     */
    public void paintCountdownBackground(Graphics g) {
        if (countdownStrip == null) {
            int boxY = GameScreen.centerY - (countdownHeight >> 1);
            g.setColor(0xf5861e);
            g.fillRect(0, boxY, GameScreen.screenWidth, countdownHeight);
        } else {
            int boxY = GameScreen.centerY - (countdownStrip.getHeight() >> 1);
            countdownStrip.drawFrame(g, 0, 0, boxY, 20);
            int middleWidth = GameScreen.screenWidth - (countdownStrip.getWidth() << 1);
            if (middleWidth > 0) {
                g.setColor(0xf5861e);
                g.fillRect(countdownStrip.getWidth(), boxY, middleWidth, countdownStrip.getHeight());
            }
            countdownStrip.drawFrame(g, 1, GameScreen.screenWidth, boxY, 24);
        }
    }

    /**
     * Shown for ticks 75 down to 15 of phase 3. In the last 10 of those ticks the band closes
     * toward the centre and the text grows from scale 1024 toward 1536; at frame 5 the scale is
     * 1280 and half the band shows.
     */
    public void paintEndBanner(Graphics g) {
        if (countdownTicks >= 15) {
            int frame = countdownTicks - 15;
            int scale = 1024;
            final int span = 10;
            if (frame < span) {
                scale = 1024 + (span - frame) * 512 / span;
                int clipHeight = countdownHeight * frame / span;
                g.setClip(0, (GameScreen.screenHeight - clipHeight) / 2, GameScreen.screenWidth, clipHeight);
            }
            paintCountdownBackground(g);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            String msg;
            if (wonFlag) {
                msg = Config.strings[253];
            } else {
                msg = Config.strings[254];
            }
            if (!GameScreen.flagValue) {
                BitmapFont.drawSystemString(3, g, msg, GameScreen.centerX, GameScreen.centerY, 3);
            } else {
                BitmapFont.drawStringScaled(3, g, msg, GameScreen.centerX, GameScreen.centerY, 3, scale);
            }
        }
    }

    /**
     * count = ticks / 15: nothing shows while it is 4 or more (ticks 60 to 67), then 3, 2 and 1,
     * and below 15 ticks string 252. Within each 15-tick step, the last 10 ticks close the band
     * and enlarge the text the same way as the end banner.
     */
    public void paintCountdown(Graphics g) {
        int count = countdownTicks / 15;
        if (count > 3) {
            return;
        }
        int frame = countdownTicks % 15;
        int scale = 1024;
        final int span = 10;
        if (frame < span) {
            scale = 1024 + (span - frame) * 512 / span;
            int clipHeight = countdownHeight * frame / span;
            g.setClip(0, (GameScreen.screenHeight - clipHeight) / 2, GameScreen.screenWidth, clipHeight);
        }

        paintCountdownBackground(g);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        String text;
        if (count == 0) {//draw text
            text = Config.strings[252];
            // Without the flag, string 252 is drawn in the system font without scaling.
            if (!GameScreen.flagValue) {
                BitmapFont.drawSystemString(3, g, text, GameScreen.centerX, GameScreen.centerY, 3);
                return;
            }
        } else {//draw counter
            text = new StringBuffer().append("").append(count).toString();
        }
        BitmapFont.drawStringScaled(3, g, text, GameScreen.centerX, GameScreen.centerY, 3, scale);
    }

    /**
     * Draws the banked score at the top right. Below it comes either the crash sprite with the
     * remaining penalty time, or the highlighted bonus name and value with the combo counter and
     * list. The text row sits at two fifths of the view but never above hudBottomY.
     */
    public void paintEventBar(Graphics g, int barY) {
        int fontId = 3;
        int colorExtra = 0;

        if (scrollOffset != 0) {
            colorExtra = 1;
        }
        // Kudos frame 1 while the combo list is scrolling, frame 0 otherwise.
        kudosSprites[colorExtra].drawAnchored(g, GameScreen.screenWidth - 2, 2, 24);
        BitmapFont.drawString(fontId, g, String.valueOf(scoreBase), GameScreen.screenWidth - 2, 4 + kudosSprites[0].height, 24);

        int effectiveRow = Math.max(hudBottomY, gameAreaHeight * 2 / 5 - BitmapFont.lineHeight[fontId] - GameScreen.fontHeight);
        if (penaltyTimer > 0) {
            wastedSprite.drawAnchored(g, GameScreen.centerX, effectiveRow, 17);
            int textY = effectiveRow + GameScreen.fontHeight;
            g.setColor(0xff0000);
            // 30 penalty ticks read "02.00".
            BitmapFont.drawString(fontId, g, formatTicks(penaltyTimer, false), GameScreen.centerX, textY, 17);
        } else {
            if (lastEventValue > 0 && bonusIds[lastEvent] != -1) {
                String text = String.valueOf(lastEventValue >> 10);
                int centerX = GameScreen.centerX;
                g.setFont(GameScreen.boldFont);
                g.setColor(0x000000);
                // Shadow one pixel down-right, then the name in orange; anchor 17 is TOP |
                // HCENTER.
                g.drawString(Config.bonusName(bonusIds[lastEvent]), centerX + 1, effectiveRow + 1, 17);
                g.setColor(0xf5861e);
                g.drawString(Config.bonusName(bonusIds[lastEvent]), centerX, effectiveRow, 17);
                int textY = effectiveRow + GameScreen.fontHeight;
                BitmapFont.drawString(fontId, g, text, GameScreen.centerX, textY, 17);
            }

            int countY = 1 + BitmapFont.lineHeight[3] * 2;
            if (eventValues.length > 0 || scrollOffset < 0) {
                comboSprite.drawAnchored(g, GameScreen.screenWidth - 1, countY, 24);
                BitmapFont.drawString(2, g, new StringBuffer().append("").append(eventCount).toString(), GameScreen.screenWidth - 1, countY, 24);
            }

            // Rows are clipped below the counter and offset by scrollOffset. The highlighted entry
            // gets an orange box, and drawing stops before a row would reach barY.
            if (eventValues.length > 0) {
                int listTop = countY + (comboSprite.height + 1);
                g.setClip(0, listTop, GameScreen.screenWidth, GameScreen.screenHeight - listTop);
                int rowY = listTop + scrollOffset;
                for (int i = 0; i < eventValues.length; i++) {
                    String valueStr = String.valueOf(eventValues[i] >> 10);
                    if (i == lastEventIndex) {
                        g.setColor(0xf5861e);
                        int valueWidth = BitmapFont.stringWidth2(2, valueStr);
                        g.fillRect(GameScreen.screenWidth - valueWidth - 4, rowY - 1, valueWidth + 4, BitmapFont.cellHeight[2] + 2);
                    }
                    BitmapFont.drawString(2, g, valueStr, GameScreen.screenWidth - 1, rowY, 24);

                    rowY += BitmapFont.cellHeight[2] + 1;
                    if (rowY + BitmapFont.cellHeight[2] + 1 >= barY) {
                        return;
                    }
                }
            }
        }
    }

    // keeps each bucket sorted by view depth, deepest first
    public void insertSorted(Car rect, int bucket) {
        byte count = sectionCounts[bucket];
        for (int i = 0; i < count; i++) {
            if (rect.viewDepth > sections[bucket][i].viewDepth) {
                System.arraycopy(sections[bucket], i, sections[bucket], i + 1, count - i);
                sections[bucket][i] = rect;
                sectionCounts[bucket]++;
                return;
            }
        }
        sections[bucket][sectionCounts[bucket]++] = rect;
    }

    /**
     * Switches every fixed-point helper to x fraction bits; values above 13 or below 0 are
     * ignored. Constants are written for 16 bits and shifted right by 16 - x. Values already
     * stored in another format are not converted.
     */
    public static void initFixedPoint(int x) {
        if (x > 13 || x < 0) {
            return;
        }
        fixedPointBits = x;
        // At x = 10: fixedOne 1024, fixedHalf 512, fixedTwo 2048, piFixed 3216.
        piFixed = 205887 >> 16 - x;
        fixedOne = 1 << x;
        fixedHalf = x > 0 ? (1 << x - 1) : 0;
        fixedTwo = 1 << x + 1;
        sqrtCoefA = 178145 >> 16 - x;
        sqrtCoefB = 498 >> 16 - x;
        atanCoefA = 10882 >> 16 - x;
        asinCoefA = -1228 >> 16 - x;
        asinCoefB = 4866 >> 16 - x;
        asinCoefC = 13901 >> 16 - x;
        asinCoefD = 102939 >> 16 - x;
        atanCoefF = 45426 >> 16 - x;
        atanCoefG = 94548 >> 16 - x;

        for (int i = 0; i < reciprocalCoefs.length; i++) {
            reciprocalScaled[i] = reciprocalCoefs[i] >> 16 - x;
        }

        for (int i = 0; i < sinCoefs.length; i++) {
            sinScaled[i] = sinCoefs[i] >> 16 - x;
        }

        // Mask of the fraction bits, used by fixedMul.
        fixedMask = fixedOne - 1;
        // degToRad is pi/180 and radToDeg is 180/pi, both in the current fixed format.
        degToRad = fixedDiv(piFixed, toFixed(180));
        radToDeg = fixedDiv(toFixed(180), piFixed);
    }

    /**
     * Shifts an integer into the current format. Negatives shift their magnitude, so -3 becomes
     * -3072 at 10 bits.
     */
    public static int toFixed(int x) {
        if (x < 0) {
            return -(-x << fixedPointBits);
        } else {
            return x << fixedPointBits;
        }
    }

    /**
     * Multiplies in four parts, from the integer and fraction halves, so the product never needs
     * 64 bits. Example at 10 bits: 1536 (1.5) times 2048 (2.0) gives (2 << 10) + 512 * 2 = 3072
     * (3.0). Signs are removed first and reapplied.
     */
    public static int fixedMul(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        boolean xNeg = false;
        boolean yNeg = false;
        if (x < 0) {
            xNeg = true;
            x = -x;
        }
        if (y < 0) {
            yNeg = true;
            y = -y;
        }

        int xHigh = x >> fixedPointBits;
        int xLow = x & fixedMask;
        int yHigh = y >> fixedPointBits;
        int yLow = y & fixedMask;
        int result = (xHigh * yHigh << fixedPointBits) + (xLow * yHigh) + (xHigh * yLow) + (xLow * yLow >> fixedPointBits);
        if (xNeg ^ yNeg) {
            result = -result;
        }
        return result;
    }

    /**
     * Divides magnitudes after moving x up until bit 30 is set and y down past its trailing zero
     * bits, then shifts the quotient back by the net amount. Example at 10 bits: 3072 / 2048
     * shifts x left 19 and y right 11, divides to 1610612736, and shifts right 20 to 1536 (1.5).
     * Division by zero prints a notice and returns the largest magnitude with x's sign.
     */
    public static int fixedDiv(int x, int y) {
        if (x == 0) {
            return 0;
        } else if (y == 0) {
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            System.out.println("x: " + x + " y: " + y);
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            return x < 0 ? -2147483647 : Integer.MAX_VALUE;
        }
        boolean xNeg = false;
        boolean yNeg = false;
        if (x < 0) {
            xNeg = true;
            x = -x;
        }
        if (y < 0) {
            yNeg = true;
            y = -y;
        }
        int xShift = 0;
        int yShift = 0;
        while ((x & 1 << 30 - xShift) == 0) {
            xShift++;
        }
        while ((y & 1 << yShift) == 0) {
            yShift++;
        }
        int shift = fixedPointBits - (xShift + yShift);
        int result = (x << xShift) / (y >> yShift);
        if (shift > 0) {
            result <<= shift;
        } else {
            result >>= -shift;
        }
        if (xNeg ^ yNeg) {
            result = -result;
        }
        return result;
    }

    /**
     * Eight Newton steps from (x + fixedOne) / 2. For 4096 (4.0) at 10 bits it starts at 2560,
     * then (2560 + 1638) / 2 = 2099, heading toward 2048.
     */
    public static int fixedSqrt(int x) {
        int z = x + fixedOne >> 1;
        for (int i = 0; i < 8; i++) {
            z = z + fixedDiv(x, z) >> 1;
        }
        return z;
    }

    /**
     * Computes pi/2 minus sqrt(1 - |x|) times a cubic in |x|, then restores the sign; the input
     * belongs in [-1, 1] of the current format.
     */
    public static int fixedAsin(int x) {
        boolean neg = false;
        if (x < 0) {
            neg = true;
            x = -x;
        }
        int sqrt = fixedSqrt(fixedOne - x);
        int poly = fixedMul(fixedMul(fixedMul(asinCoefA, x) + asinCoefB, x) - asinCoefC, x) + asinCoefD;
        int result = piFixed / 2 - fixedMul(sqrt, poly);
        if (neg) {
            result = -result;
        }
        return result;
    }

    /**
     * x/sqrt(1+x²) is passed to fixedAsin. For example, ratio 1 gives about pi/4.
     */
    public static int fixedAtan(int x) {
        return fixedAsin(fixedDiv(x, fixedSqrt(fixedOne + fixedMul(x, x))));
    }

    /**
     * Radians to degrees in the same format, through the radToDeg factor from initFixedPoint.
     */
    public static int toDegrees(int x) {
        return fixedMul(x, radToDeg);
    }

    /**
     * Whole-degree direction of point 1 as seen from point 2. The axis cases return 0, 180, 270 or
     * 90 directly. Otherwise each quadrant adds 0, 90, 180 or 270 to a table angle looked up from
     * |dx| and |dy| as twentieths of |dx| + |dy|. Example: dx -5, dy 5 gives steps 10 and 10 and
     * entry 210, filled by initTables with atan(11/11), about 45.
     */
    public static int angleOf(int x1, int y1, int x2, int y2) {
        int cosSign = 1;
        int sinSign = 1;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx == 0) {
            return dy >= 0 ? 0 : 180;
        }
        if (dy == 0) {
            return dx >= 0 ? 270 : 90;
        }
        if (dy < 0) {
            sinSign = 0;
        }
        if (dx < 0) {
            cosSign = 0;
        }
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int perimeter = absDx + absDy;
        int dxScaled = (absDx * 20) / perimeter;
        int dyScaled = (absDy * 20) / perimeter;
        if (cosSign == 0 && sinSign != 0) {
            return angleTable[dxScaled * 20 + dyScaled];
        } else if (cosSign == 0 && sinSign == 0) {
            return 90 + angleTable[dyScaled * 20 + dxScaled];
        } else if (cosSign != 0 && sinSign == 0) {
            return 180 + angleTable[dxScaled * 20 + dyScaled];
        } else if (cosSign != 0 && sinSign != 0) {
            return 270 + angleTable[dyScaled * 20 + dxScaled];
        } else {
            return -1;
        }
    }

    /**
     * Switches to 10 fraction bits, then fills angleTable[i * 20 + j] with atan((i + 1) / (j + 1))
     * in degrees, rounded by adding 512 before the shift.
     */
    public void initTables() {
        initFixedPoint(10);
        angleTable = new byte[400];
        int index = 0;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                int result = fixedAtan((i + 1 << 10) / (j + 1));
                angleTable[index] = (byte) (toDegrees(result) + 512 >> 10);
                index++;
            }
        }
    }

    // sine table in 1/1024 units, one entry per degree
    private void initSine() {
        sineTable = new short[360];
        int div = 57;
        int v = 1024 * div;
        int a = 0;
        // An integer recurrence: each step takes the emitted value from v and adds v / div to a,
        // so a rises like a sine while v falls like a cosine, over 91 steps for 0 to 90 degrees.
        for (int i = 0; i <= 90; i++) {
            int val = a / div;
            sineTable[i] = (short) val;
            v -= val;
            a += v / div;
        }
        // Degrees 91 to 180 mirror 89 down to 0, and 181 to 359 are the negatives of 1 to 179.
        for (int i = 1; i <= 90; i++) {
            sineTable[i + 90] = sineTable[90 - i];
        }
        for (int i = 1; i < 180; i++) {
            sineTable[i + 180] = (short) (-sineTable[i]);
        }
    }

    /**
     * Wraps the angle into 0 to 359 and reads the table: sinDeg(390) reads entry 30, and
     * sinDeg(-30) reads entry 330, the negative of entry 150.
     */
    public static int sinDeg(int x) {
        if (x >= 360) {
            x %= 360;
        } else if (x < 0) {
            if (x < -360) {
                x %= 360;
            }
            x += 360;
        }
        return sineTable[x];
    }

    /**
     * Cosine as the sine 90 degrees further on: cosDeg(0) reads entry 90, and cosDeg(-120) reads
     * entry 330.
     */
    public static int cosDeg(int x) {
        x += 90;
        if (x >= 360) {
            x %= 360;
        } else if (x < 0) {
            if (x < -360) {
                x %= 360;
            }
            x += 360;
        }
        return sineTable[x];
    }
}
