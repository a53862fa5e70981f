import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program core: starts the canvas and the game loop, keeps the keys, the texts, the clip
 * stack and the build flags. Everything is static; MainMidlet builds the one instance.
 */
public class Config implements Runnable {

    public static MIDlet midlet;
    public static GameScreen canvas;
    /**
     * Clearing this ends the loop in run, which then saves, stops the music and destroys the
     * MIDlet.
     */
    public static boolean running = true;
    public static boolean pauseRequested;
    public static boolean hidden;
    public static long lastShowTime;
    /**
     * -1 means no change is pending. Any other value is applied by enterState at the start of the
     * next tick.
     */
    public static int nextState = -1;

    // States of the loop: loading screen, menus, race.
    static final int LOADING = 0;
    static final int MENU = 1;
    static final int RACE = 2;
    static int state = LOADING;
    static RaceScreen race;
    static int ticks;
    static boolean interrupted;
    private static long shownAt;

    // Input, in GameScreen.keyCodeToMask's layout.
    public static int keyState;
    public static int defaultInput;
    public static int pressedKeyCode;
    public static boolean swapSoftKeys;
    public static boolean rightSide;
    public static int pendingAction = -1;
    /**
     * latched gathers the keys that went down since the last tick, on the event thread. pressed is
     * the copy that the tick reads.
     */
    private static int pressed;
    private static int latched;
    private static int latchedCode;

    // Texts.
    public static String[] texts;
    public static String[] strings;
    public static String[] alternateTexts;
    public static String[] trackNames;
    public static String trackName;
    public static String playerName;
    public static String hostName;

    // Drawing.
    public static Sprite[] softkeySprites;
    public static boolean resourcesLoaded;
    public static boolean simpleLoading = true;
    public static boolean hideLoadingText;
    public static boolean loadingAnimated = true;
    private static boolean repainting;
    private static Graphics graphics;
    /**
     * The stack holds ten nested clips of four ints each. An eleventh push without a restore
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int[] clips = new int[40];
    private static int clipTop;

    // Sound and build flags.
    public static boolean soundEnabled = true;
    public static boolean muted;
    public static int pendingMidi = -1;
    public static boolean vibrationOn = true;
    public static boolean fullFeatures;
    public static int variant;

    public Config(MainMidlet m) {
        midlet = m;
        fullFeatures = !isDemo();
        canvas = new GameScreen();
        // The screen size is final before MenuScreen, RaceScreen and GameConfig first load.
        GameScreen.screenWidth = canvas.getWidth();
        GameScreen.screenHeight = canvas.getHeight();
        GameScreen.centerX = GameScreen.screenWidth >> 1;
        GameScreen.centerY = GameScreen.screenHeight >> 1;
        Display.getDisplay(m).setCurrent(canvas);
        // The game loop runs on its own thread, so the constructor returns to the MIDlet at once.
        new Thread(this).start();
    }

    public void run() {
        MenuScreen.initLoading(false);
        // Painting before the archive loads puts the loading screen up during the long reads
        // below.
        requestRepaint();
        ResourceLoader.loadArchive("/res_0.pak");
        // If the platform command fails, loading simply goes on.
        try {
            // "1": the fonts in the archive draw the texts, not the system fonts.
            GameScreen.platformCommand(1, "1");
        } catch (Exception e) {
        }
        for (int i = 0; i < GameScreen.fontNames.length; i++) {
            BitmapFont.load(i);
        }
        // texts and strings refer to one array. If the file can't be read, both are null.
        texts = strings = loadTexts("texts.txt");
        GameScreen.midiControl(0, 0);
        // If the sprite fails to load, softkeySprites stays null and paintSoftkeys draws nothing.
        try {
            softkeySprites = new Sprite("softkeys.png").splitByWidth(2);
        } catch (Exception e) {
        }
        MenuScreen.resetState();
        requestRepaint();
        MenuScreen.requestResources(true, 0);
        MenuScreen.loadResources();
        resourcesLoaded = true;
        openMenu(0);
        state = MENU;
        GameScreen.midiControl(3, 0);
        // The first load has no header yet: its loading screen is the text alone. Later ones
        // show the header and the loader bar under it.
        simpleLoading = false;
        long next = System.currentTimeMillis();
        while (running) {
            // In a race the pause request opens the pause menu (18). Elsewhere it only sets
            // interrupted, which isInterrupted reports once.
            if (pauseRequested) {
                pauseRequested = false;
                GameScreen.midiCommand(1);
                if (state == RACE) {
                    fireAction(18);
                } else {
                    interrupted = true;
                }
            }
            // While hidden there are no ticks and no paints, but the timer below keeps running.
            if (!hidden) {
                if (shownAt != lastShowTime) {
                    // Back on screen: keys held while hidden are dropped and the music resumes.
                    shownAt = lastShowTime;
                    clearInput();
                    GameScreen.midiControl(2, 0);
                }
                tick();
                requestRepaint();
            }
            // 1000 / 15 is 66 in integer arithmetic, so the loop runs slightly faster than 15
            // ticks a second.
            next += 1000 / 15;
            long wait = next - System.currentTimeMillis();
            // When the loop is late, next is moved up to the present time. The lost time is
            // dropped instead of being caught up with a burst of ticks.
            if (wait < 0) {
                next -= wait;
                wait = 0;
            }
            try {
                // The extra millisecond means every pass sleeps for some time, so even a late tick
                // gives the event thread a turn.
                Thread.sleep(wait + 1);
            } catch (InterruptedException e) {
            }
        }
        CareerData.save();
        GameScreen.midiControl(6, 0);
        midlet.notifyDestroyed();
    }

    private static void tick() {
        latchKeys();
        ticks++;
        // A pending state change comes after the keys are latched and before any screen updates,
        // so the new state sees this tick's presses.
        if (nextState != -1) {
            enterState(nextState);
        }
        if (state == MENU) {
            MenuScreen.update();
        } else if (state == RACE) {
            race.updateRace();
            // updateRace may have left the race: to the pause menu or, unloaded, to the result.
            if (state == RACE) {
                race.updateToasts();
                race.updateSpeed();
            }
        }
    }

    /**
     * Called from GameScreen.paint. Only the repaints that requestRepaint asks for draw, while the
     * loop thread waits for them.
     */
    static void paint(Graphics g) {
        if (!repainting) {
            return;
        }
        if (state == LOADING) {
            MenuScreen.paintLoading(g);
        } else if (state == MENU) {
            MenuScreen.paintScreen(g);
            paintSoftkeys(g);
        } else if (state == RACE) {
            // Each call draws over the one before it, so the HUD ends up on top.
            RaceScreen.paintGame(g, ticks);
            race.paintTrack(g);
            race.paintToasts(g);
            race.paintHud(g);
        }
    }

    private static void paintSoftkeys(Graphics g) {
        if (softkeySprites == null) {
            return;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Both soft key sprites sit on the bottom edge, aligned by the first sprite's height.
        int y = GameScreen.screenHeight - softkeySprites[0].height;
        // Select is on soft key -6 (left), back on -7 (right), unless swapSoftKeys exchanges them.
        if ((MenuScreen.softKeys & 2) != 0) {
            softkeySprites[0].draw(g, swapSoftKeys ? GameScreen.screenWidth - softkeySprites[0].width : 0, y);
        }
        if ((MenuScreen.softKeys & 1) != 0) {
            softkeySprites[1].draw(g, swapSoftKeys ? 0 : GameScreen.screenWidth - softkeySprites[1].width, y);
        }
    }

    // ---- input ----

    static synchronized void keyDown(int keyCode, int mask) {
        // keyUp clears only keyState, so a key pressed and released within one tick still counts
        // as a press.
        keyState |= mask;
        latched |= mask;
        // Only the last key code of a tick is kept.
        latchedCode = keyCode;
    }

    static synchronized void keyUp(int mask) {
        keyState &= ~mask;
    }

    /** Once a tick: the keys that went down since the last tick become this tick's presses. */
    private static synchronized void latchKeys() {
        pressed = latched;
        latched = 0;
        pressedKeyCode = latchedCode;
        latchedCode = 0;
        // The held keys are sampled once per tick, so input stays steady while the tick runs even
        // if keyState changes.
        defaultInput = keyState;
    }

    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    public static void clearKeys() {
        // Only this tick's presses are cleared. Keys latched since the tick began still arrive
        // next tick.
        pressed = 0;
    }

    public static synchronized void clearKeyStates() {
        pressed = 0;
        latched = 0;
        pressedKeyCode = 0;
        latchedCode = 0;
    }

    public static synchronized void clearInput() {
        clearKeyStates();
        keyState = 0;
        defaultInput = 0;
    }

    // ---- texts ----

    /**
     * The text table is UTF-8, one text per line, the line number being the text id. "\n" in a
     * line stands for a line break and {0}, {1} for the arguments of format.
     */
    private static String[] loadTexts(String name) {
        String s;
        try {
            s = new String(ResourceLoader.readResource(name), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // '\r' is dropped, so files with CRLF line ends give the same ids.
            if (c == '\n') {
                lines.addElement(sb.toString());
                sb.setLength(0);
            } else if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        // The text after the last '\n' is kept even when it is empty. For example, "a\nb\n" gives
        // {"a", "b", ""}.
        lines.addElement(sb.toString());
        String[] t = new String[lines.size()];
        lines.copyInto(t);
        return t;
    }

    public static String getText(int id) {
        return texts[id];
    }

    public static String format(int id, String[] args) {
        String s = texts[id];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only one-digit placeholders, {0} to {9}, are replaced. For example, "Lap {0}" with
            // {"3"} gives "Lap 3".
            if (c == '{' && i + 2 < s.length() && s.charAt(i + 2) == '}') {
                sb.append(args[s.charAt(i + 1) - '0']);
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String formatOne(int id, String arg) {
        return format(id, new String[]{arg});
    }

    public static String formatText(int id, String arg) {
        return formatOne(id, arg);
    }

    /** Lines no wider than width in the given font; '\n' always starts a new line. */
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String para = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int p = 0;
            // Using <= handles the word after the last space, and it still gives an empty
            // paragraph one empty line.
            while (p <= para.length()) {
                int sp = para.indexOf(' ', p);
                if (sp < 0) {
                    sp = para.length();
                }
                String word = para.substring(p, sp);
                String joined = line.length() == 0 ? word : line + " " + word;
                // The first word of a line is always placed, so a word wider than width stands
                // alone and is never broken.
                if (line.length() > 0 && BitmapFont.stringWidth2(font, joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                p = sp + 1;
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    public static int indexOfChar(char[] arr, char c) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public static String bonusName(int id) {
        return texts[id];
    }

    public static String getAttribute(String name) {
        return midlet.getAppProperty(name);
    }

    // ---- drawing ----

    /** Starts a menu frame: an empty clip stack and the whole screen as the clip. */
    public static void prepareCanvas(Graphics g) {
        graphics = g;
        // Resetting the top drops any pushes left over from the last frame.
        clipTop = 0;
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private static void pushClip(Graphics g) {
        clips[clipTop++] = g.getClipX();
        clips[clipTop++] = g.getClipY();
        clips[clipTop++] = g.getClipWidth();
        clips[clipTop++] = g.getClipHeight();
    }

    /** Pushes the current clip and sets a new one. */
    public static void clipRect(Graphics g, int x, int y, int w, int h) {
        pushClip(g);
        g.setClip(x, y, w, h);
    }

    /** Pushes the current clip and narrows it. */
    public static void addClip(Graphics g, int x, int y, int w, int h) {
        pushClip(g);
        // Graphics.clipRect intersects with the current clip, while clipRect above replaces it
        // with setClip.
        g.clipRect(x, y, w, h);
    }

    public static void restoreClip(Graphics g) {
        // Each call must match one earlier push. Popping more than was pushed gives a negative
        // index.
        clipTop -= 4;
        g.setClip(clips[clipTop], clips[clipTop + 1], clips[clipTop + 2], clips[clipTop + 3]);
    }

    /** restoreClip on the Graphics of the current frame. */
    public static void resetClip() {
        // This uses the Graphics stored by prepareCanvas, which is null before the first frame.
        restoreClip(graphics);
    }

    public static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /** Paints the current state now and waits until it is on the screen. */
    public static void requestRepaint() {
        // serviceRepaints returns only after paint has run, and the flag is up only for that span.
        // Repaints the system asks for at other times draw nothing.
        repainting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        repainting = false;
    }

    public static Sprite loadSprite(String name) throws Exception {
        return new Sprite(name);
    }

    public static AnimatedSprite loadAnimated(String name) throws Exception {
        return new AnimatedSprite(name);
    }

    /**
     * Returns a copy of an indexed-colour PNG whose PLTE chunk data is replaced by the palette
     * (RGB triples, as in a PLTE chunk), with the chunk's CRC computed anew.
     */
    public static byte[] applyPalette(byte[] png, byte[] palette) throws Exception {
        // Chunks start after the 8-byte PNG signature. Each chunk is length (4), type (4), data,
        // CRC (4), so the next one starts 12 + length further on.
        int p = 8;
        // 0x504c5445 is the chunk type PLTE in ASCII. A PNG without that chunk runs the scan past
        // the end of the array, which throws.
        while (readInt(png, p + 4) != 0x504c5445) {
            p += 12 + readInt(png, p);
        }
        int len = readInt(png, p);
        // The output differs from the input only in the data length. For example, 48 palette bytes
        // replaced by 30 make the output 18 bytes shorter.
        byte[] out = new byte[png.length - len + palette.length];
        System.arraycopy(png, 0, out, 0, p + 8);
        System.arraycopy(palette, 0, out, p + 8, palette.length);
        // Everything after the old CRC is copied, leaving a 4-byte gap for the new CRC.
        System.arraycopy(png, p + 12 + len, out, p + 12 + palette.length, png.length - p - 12 - len);
        writeInt(out, p, palette.length);
        // This is CRC-32 as PNG uses it. It covers the type and the data but not the length,
        // starts from all ones and is inverted at the end.
        int crc = -1;
        for (int i = p + 4; i < p + 8 + palette.length; i++) {
            crc ^= out[i] & 255;
            for (int k = 0; k < 8; k++) {
                // -(crc & 1) is all ones when the low bit is set, so the polynomial is xored in
                // only then.
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        writeInt(out, p + 8 + palette.length, ~crc);
        return out;
    }

    private static int readInt(byte[] b, int p) {
        // The value is read big-endian, as PNG stores it. & 255 undoes Java's sign extension of
        // each byte.
        return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | b[p + 3] & 255;
    }

    private static void writeInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
    }

    // ---- sound ----

    /** Sound plays only on the music and effect players; channels 1 and 2 carry nothing. */
    public static void stopChannel(int channel) {
    }

    // ---- random numbers ----

    /** 0 to n-1. */
    public static int nextRandom(int n) {
        return RandomUtil.randomNonNegative(n);
    }

    /** 0 to n-1, 0 when n is 0. */
    public static int randomInt(int n) {
        return RandomUtil.randomNonNegative(n);
    }

    /** 0 to |n|-1, 0 when n is 0. */
    public static int randomBelow(int n) {
        return RandomUtil.randomNonNegative(n);
    }

    /** Strictly between -n and n. */
    public static int randomRange(int n) {
        return RandomUtil.randomSigned(n);
    }

    // ---- build flags, debugging ----

    /** The build is a demo unless its descriptor says "Demo: false". */
    public static boolean isDemo() {
        // A missing attribute gives null, which means demo. Any value other than exactly "false"
        // also means demo.
        return !"false".equals(getAttribute("Demo"));
    }

    /** Profiling is off in this build. */
    public static boolean isDisabled() {
        return true;
    }

    public static void log(String msg, boolean error) {
        (error ? System.err : System.out).println(msg);
    }

    // ---- menu flow ----

    /** Main menu rows (text ids) and the screen each one opens. */
    private static final int[] mainRows = {1, 2, 3, 5, 32, 6, 7, 105, 8, 9};
    /**
     * mainRows and mainScreens pair up by index, so both arrays must keep the same length.
     */
    private static final int[] mainScreens = {1, 10, 3, 24, 23, 26, 27, 54, 38, 4};
    /** Time trial setup rows: the track (chosen in place), its best times, start (car select). */
    private static final int[] trialRows = {147, 211, 104};
    private static final int[] trialScreens = {-1, 17, 14};
    private static final int[] pauseRows = {19, 20, 21};
    private static final int[] yesNo = {15, 16};
    /** True when the menus lead to a time trial (main menu row 1), false for a career event. */
    static boolean timeTrial;
    /** Set by endRace(-4) once the race has ended; the player's car then coasts to the result. */
    static boolean finished;
    /** The values of the result screen (6 or 8) and of the earnings screen (7). */
    private static int[] result;
    private static int[] earnings;
    /** Per track id, the time trial records set on it, the best first: {rank, time in ms, car}. */
    private static int[][][] times = new int[Tracks.trackNameIds.length][0][];

    /** Builds screen id from the game state; it also rebuilds the current screen after an interruption. */
    public static void openMenu(int id) {
        int[] values = {0};
        int[][] items = null;
        boolean[] unlocked = null;
        // t and e are the rows last selected on the track list (screen 1) and the event list
        // (screen 2).
        int t = MenuScreen.savedPositions[1];
        int e = MenuScreen.savedPositions[2];
        switch (id) {
            case 0:
                items = column(mainRows);
                break;
            case 1:
                items = CareerData.getTrackSummaries();
                unlocked = CareerData.getTrackUnlocked();
                break;
            case 2:
                items = CareerData.getEventSummaries(t);
                unlocked = CareerData.getEventUnlocked(t);
                break;
            case 3:
            case 14:
                items = CareerData.getCarSummaries();
                unlocked = CareerData.getCarUnlocked();
                break;
            case 5:
                // The detail panel is titled with the event's type. Row r is difficulty 4 - r, the
                // hardest first, as paintDetail's coin coinSprites[4 - r] shows.
                values = new int[]{31, 47 + CareerData.getEventType(t, e)};
                items = new int[5][];
                for (int r = 0; r < 5; r++) {
                    // Row 0 is text 75 with difficulty 4, and row 4 is text 71 with difficulty 0.
                    items[r] = new int[]{75 - r, CareerData.getEventValue(t, e, 4 - r), CareerData.getTrackValue(t, 4 - r)};
                }
                break;
            case 6:
            case 8:
                values = result;
                break;
            case 7:
                values = earnings;
                break;
            case 10:
                values[0] = 2;
                items = column(trialRows);
                break;
            case 16:
                // One cell per character of the name NameInput holds.
                values[0] = 45;
                String name = NameInput.getName();
                items = new int[8][];
                for (int i = 0; i < 8; i++) {
                    // Names shorter than eight characters are padded with spaces, and longer names
                    // are cut to eight.
                    items[i] = new int[]{i < name.length() ? name.charAt(i) : ' '};
                }
                break;
            case 17:
            case 31:
                items = CareerData.timeRecords = timesOf(trialTrack());
                // placements copies the rank column of the records.
                CareerData.placements = new int[items.length];
                for (int i = 0; i < items.length; i++) {
                    CareerData.placements[i] = items[i][0];
                }
                MenuScreen.timeDisplayMode = 1;
                break;
            case 18:
                values[0] = 18;
                items = column(pauseRows);
                break;
            case 4:
            case 15:
            case 19:
            case 20:
            case 29:
                // Leave the game? Sound? Restart the race? Quit the race? Vibration?
                values[0] = id == 4 ? 17 : id == 15 ? 22 : id == 19 ? 35 : id == 20 ? 34 : 23;
                items = column(yesNo);
                break;
            case 23:
                values[0] = 32;
                break;
            case 24:
                values[0] = 5;
                items = CareerData.buildLabelRows(CareerData.updateStats());
                break;
            case 26:
                values[0] = 6;
                items = new int[][]{{22}, {23}};
                alternateTexts = new String[]{texts[soundEnabled ? 29 : 30], texts[vibrationOn ? 29 : 30]};
                break;
            case 27:
                values[0] = 7;
                items = new int[][]{{36}};
                break;
            case 38:
                values[0] = 8;
                items = new int[][]{{234}};
                break;
            case 47:
                values[0] = 195;
                items = new int[][]{{285}};
                break;
            case 54:
                values[0] = 105;
                items = new int[][]{{235}};
                break;
        }
        MenuScreen.requestResources(false, id);
        if (id == 10) {
            // Screen 10's track info box wipes its pages with the car screens' ticker strips.
            MenuScreen.requestResources(false, 3);
        }
        MenuScreen.loadResources();
        MenuScreen.setupScreen(id, values, items, unlocked);
    }

    private static int[][] column(int[] ids) {
        int[][] items = new int[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            items[i] = new int[]{ids[i]};
        }
        return items;
    }

    /** The global track id of the time trial's location and track. */
    private static int trialTrack() {
        return Tracks.trackIndex[CareerData.currentLocation][CareerData.currentTrack];
    }

    /** The records of track t; a best time kept from an earlier session is the first of them. */
    private static int[][] timesOf(int t) {
        if (times[t].length == 0 && CareerData.bestTimes[t] != -1) {
            times[t] = new int[][]{{1, CareerData.bestTimes[t], CareerData.bestTimeCars[t]}};
        }
        return times[t];
    }

    /** -22: the row does nothing; otherwise the screen it opens, or -1 when selectItem acts. */
    public static int getAction(int id, int row) {
        switch (id) {
            case 0:
                return mainScreens[row];
            case 1:
                return 2;
            case 2:
                return 5;
            case 5:
                return 14;
            case 3:
                // A car owned is not bought again.
                return (CareerData.unlockedMask & 1 << row) != 0 ? -22 : 50;
            case 6:
                return 7;
            case 10:
                // The best times row does nothing on a track whose best time is -1.
                return row == 1 && CareerData.bestTimes[trialTrack()] == -1 ? -22 : trialScreens[row];
            case 15:
                return 29;
            case 16:
                return 47;
            case 18:
                // Resume here; 19 and 20 ask before restarting or quitting.
                return row == 0 ? -1 : 18 + row;
            case 26:
                return 15;
            case 17:
            case 23:
            case 24:
            case 27:
            case 38:
            case 54:
                return -22;
            default:
                return -1;
        }
    }

    /** MenuScreen.update has already pushed the screen and row on the history, where it does. */
    public static void selectItem(int id, int row) {
        int next = getAction(id, row);
        switch (id) {
            case 0:
                timeTrial = row == 1;
                if (timeTrial) {
                    // A career race leaves its championship in currentTrack; a location has one track.
                    CareerData.currentTrack = 0;
                }
                break;
            case 3:
                // The car's cost comes off stats[0], and the set bit makes getAction return -22
                // for this row from then on.
                CareerData.stats[0] -= CareerData.carCost[row];
                CareerData.unlockedMask |= 1 << row;
                break;
            case 4:
            case 19:
            case 20:
                if (row == 1) {
                    // No: back to the screen that asked.
                    MenuScreen.popHistory(1);
                    MenuScreen.back();
                } else if (id == 4) {
                    running = false;
                } else if (id == 19) {
                    // The race goes on under the history of the menus that started it.
                    MenuScreen.popHistory(2);
                    restartRace();
                } else {
                    quitRace();
                }
                return;
            case 7:
                // From the earnings back to the championship's events.
                MenuScreen.setHistoryMain();
                next = 2;
                GameScreen.midiControl(3, 0);
                break;
            case 8:
                GameScreen.midiControl(3, 0);
                if (!CareerData.recordBroken) {
                    showTimes();
                    return;
                }
                NameInput.setName(playerName);
                next = 16;
                break;
            case 10:
                if (row == 0) {
                    // The next track of the location, else the first one of the next location.
                    if (++CareerData.currentTrack == Tracks.trackIndex[CareerData.currentLocation].length) {
                        CareerData.currentTrack = 0;
                        // After the last location, play wraps to location 0.
                        CareerData.currentLocation = (byte) ((CareerData.currentLocation + 1) % Tracks.trackIndex.length);
                    }
                    MenuScreen.popHistory(1);
                    next = 10;
                }
                break;
            case 14:
                startRace(row);
                return;
            case 15:
                soundEnabled = row == 0;
                if (soundEnabled) {
                    GameScreen.midiControl(2, 0);
                } else {
                    GameScreen.midiCommand(1);
                }
                break;
            case 29:
                vibrationOn = row == 0;
                // Back to the settings, which show the new values.
                MenuScreen.popHistory(2);
                MenuScreen.back();
                return;
            case 16:
                playerName = NameInput.getName();
                MenuScreen.clearHistory();
                break;
            case 47:
                MenuScreen.clearHistory();
                showTimes();
                return;
            case 31:
                MenuScreen.setHistoryRoot();
                next = 10;
                break;
            case 18:
                if (row == 0) {
                    MenuScreen.popHistory(1);
                    // The race resumes through enterState at the start of the next tick, not
                    // within this call.
                    nextState = 20;
                }
                break;
            case 50:
                MenuScreen.back();
                return;
        }
        // -1 and -22 open nothing.
        if (next >= 0) {
            openMenu(next);
            if (next == 15 || next == 29) {
                // The prompt starts on the setting's present value.
                MenuScreen.select((next == 15 ? soundEnabled : vibrationOn) ? 0 : 1, 0);
            }
        }
    }

    /** The times lists hold one page: running off one end goes on at the other. */
    public static void handleAction(int action) {
        if (action == -27) {
            MenuScreen.select(MenuScreen.savedPositions[MenuScreen.screnId] == 0 ? CareerData.timeRecords.length - 1 : 0, 0);
        }
    }

    /** After a time trial: the ranking of the track's records, or the setup when it has none. */
    private static void showTimes() {
        if (timesOf(trialTrack()).length == 0) {
            MenuScreen.setHistoryRoot();
            openMenu(10);
        } else {
            openMenu(31);
        }
    }

    /** Car select confirmed: sets up the career event or the time trial and loads the race. */
    private static void startRace(int car) {
        if (timeTrial) {
            int t = trialTrack();
            CareerData.startRace(car, CareerData.currentLocation, t, true, false);
            if (CareerData.recordTrack != t) {
                // The ghost kept was driven on another track.
                RaceScreen.setRecordBytes(null);
            }
        } else {
            // Row r on screen 5 is difficulty 4 - r, matching how openMenu builds that screen.
            CareerData.selectEvent(MenuScreen.savedPositions[1], MenuScreen.savedPositions[2], 4 - MenuScreen.savedPositions[5], car);
        }
        // The loading tip draws the race's challenge icon in gradient corners; the large menu sets
        // are dropped while the race is on.
        MenuScreen.requestResources(false, 2);
        MenuScreen.loadResources();
        MenuScreen.initLoading(true);
        MenuScreen.releaseResources();
        MenuScreen.loadResources();
        // The race loads on this thread, so the loading screen must be painted before load starts.
        state = LOADING;
        resourcesLoaded = false;
        requestRepaint();
        try {
            // The RaceScreen is built once and reused for later races.
            if (race == null) {
                race = new RaceScreen(null);
            }
            race.load(RaceScreen.trackId, RaceScreen.gameMode);
            finished = false;
            state = RACE;
        } catch (Exception ex) {
            log("race: " + ex, true);
            state = MENU;
            MenuScreen.back();
        }
        resourcesLoaded = true;
    }

    private static void restartRace() {
        try {
            race.restartRace();
        } catch (Exception ex) {
            log("restart: " + ex, true);
        }
        // The state becomes RACE even if the restart threw.
        finished = false;
        state = RACE;
    }

    private static void quitRace() {
        race.unloadRace(true);
        GameScreen.midiCommand(1);
        if (RaceScreen.gameMode == 8) {
            // A time trial has no last lap: leaving it ends it with the best lap driven.
            openResult(3);
        } else {
            MenuScreen.setHistoryMain();
            openMenu(2);
            GameScreen.midiControl(3, 0);
        }
    }

    /** RaceScreen: the race has ended (its banner has run); the car now coasts to a stop. */
    public static void endRace(int code) {
        finished = true;
    }

    /** RaceScreen: the soft key opens the pause menu (18) over the race. */
    public static void fireAction(int id) {
        GameScreen.midiCommand(1);
        state = MENU;
        openMenu(id);
    }

    /** RaceScreen, after the race was unloaded: keeps the outcome and shows it. */
    public static void openResult(int code) {
        state = MENU;
        MenuScreen.clearHistory();
        GameScreen.midiControl(3, 6);
        if (RaceScreen.gameMode == 8) {
            result = CareerData.getResultDisplay(true);
            if (CareerData.recordBroken) {
                int t = RaceScreen.trackId;
                int[][] old = timesOf(t);
                // The new record goes first with rank 1, and the older records move down one place
                // and are renumbered. For example, ranks 1 and 2 become 2 and 3.
                times[t] = new int[old.length + 1][];
                times[t][0] = new int[]{1, RaceScreen.recordMs, RaceScreen.playerCarId};
                for (int i = 0; i < old.length; i++) {
                    times[t][i + 1] = old[i];
                    old[i][0] = i + 2;
                }
                CareerData.bestTimes[t] = RaceScreen.recordMs;
                CareerData.bestTimeCars[t] = RaceScreen.playerCarId;
                // The ghost is kept together with its track id, so startRace can drop it when a
                // different track is chosen.
                CareerData.primaryBuffer = RaceScreen.getRecordBytes();
                CareerData.recordTrack = t;
            }
            openMenu(8);
        } else {
            boolean won = CareerData.isEventWon();
            CareerData.recordResult(RaceScreen.resultScore);
            result = CareerData.getResultDisplay(false);
            earnings = new int[]{won ? CareerData.getTrackValue(CareerData.currentTrack, CareerData.currentDifficulty) : 0, CareerData.stats[0],
                    RaceScreen.resultScore, CareerData.stats[17], 46};
            openMenu(6);
        }
        CareerData.save();
    }

    /** Screens 21 and 28, the only ones that call it, are not in this menu tree. */
    public static void changeMode(int mode) {
    }

    public static boolean isInterrupted(int n) {
        // An interruption is reported only once, because reading the flag clears it.
        boolean b = interrupted;
        interrupted = false;
        return b;
    }

    public static boolean isRaceFinished() {
        return finished;
    }

    public static boolean isActive() {
        return state == RACE;
    }

    static void enterState(int s) {
        // Any s other than 20 only clears the pending change.
        nextState = -1;
        if (s == 20) {
            // Back from the pause menu to the race.
            state = RACE;
            GameScreen.midiControl(2, 0);
        }
    }
}
