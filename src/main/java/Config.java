import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
    public static boolean running = true;
    public static boolean pauseRequested;
    public static boolean hidden;
    public static long lastShowTime;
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
    public static boolean simpleLoading;
    public static boolean hideLoadingText;
    public static boolean loadingAnimated = true;
    private static Graphics graphics;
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
        Display.getDisplay(m).setCurrent(canvas);
        new Thread(this).start();
    }

    public void run() {
        GameScreen.screenWidth = canvas.getWidth();
        GameScreen.screenHeight = canvas.getHeight();
        GameScreen.centerX = GameScreen.screenWidth >> 1;
        GameScreen.centerY = GameScreen.screenHeight >> 1;
        requestRepaint();
        ResourceLoader.loadArchive("/res_0.pak");
        try {
            // "1": the fonts in the archive draw the texts, not the system fonts.
            GameScreen.platformCommand(1, "1");
        } catch (Exception e) {
        }
        for (int i = 0; i < GameScreen.fontNames.length; i++) {
            BitmapFont.load(i);
        }
        texts = strings = loadTexts("texts.txt");
        GameScreen.midiControl(0, 0);
        try {
            softkeySprites = new Sprite("softkeys.png").splitByWidth(2);
        } catch (Exception e) {
        }
        MenuScreen.resetState();
        MenuScreen.initLoading(false);
        requestRepaint();
        MenuScreen.requestResources(true, 0);
        MenuScreen.loadResources();
        resourcesLoaded = true;
        openMenu(0);
        state = MENU;
        long next = System.currentTimeMillis();
        while (running) {
            if (pauseRequested) {
                pauseRequested = false;
                GameScreen.midiCommand(1);
                if (state == RACE) {
                    fireAction(18);
                } else {
                    interrupted = true;
                }
            }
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
            next += 1000 / 15;
            long wait = next - System.currentTimeMillis();
            if (wait < 0) {
                next -= wait;
                wait = 0;
            }
            try {
                Thread.sleep(wait + 1);
            } catch (InterruptedException e) {
            }
        }
        GameScreen.midiControl(6, 0);
        midlet.notifyDestroyed();
    }

    private static void tick() {
        latchKeys();
        ticks++;
        if (nextState != -1) {
            enterState(nextState);
        }
        if (state == MENU) {
            MenuScreen.update();
        } else if (state == RACE) {
            race.updateRace();
            race.updateToasts();
            race.updateSpeed();
        }
    }

    /** Called from GameScreen.paint. */
    static void paint(Graphics g) {
        if (state == LOADING) {
            MenuScreen.paintLoading(g);
        } else if (state == MENU) {
            MenuScreen.paintScreen(g);
            paintSoftkeys(g);
        } else if (state == RACE) {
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
        keyState |= mask;
        latched |= mask;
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
        defaultInput = keyState;
    }

    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    public static void clearKeys() {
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
            while (p <= para.length()) {
                int sp = para.indexOf(' ', p);
                if (sp < 0) {
                    sp = para.length();
                }
                String word = para.substring(p, sp);
                String joined = line.length() == 0 ? word : line + " " + word;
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
        g.clipRect(x, y, w, h);
    }

    public static void restoreClip(Graphics g) {
        clipTop -= 4;
        g.setClip(clips[clipTop], clips[clipTop + 1], clips[clipTop + 2], clips[clipTop + 3]);
    }

    /** restoreClip on the Graphics of the current frame. */
    public static void resetClip() {
        restoreClip(graphics);
    }

    public static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /** Paints the current state now and waits until it is on the screen. */
    public static void requestRepaint() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static Sprite loadSprite(String name) throws Exception {
        return new Sprite(name);
    }

    public static Animation loadAnimated(String name) throws Exception {
        return new Animation(name);
    }

    /** An AnimatedSprite whose frames RaceScreen reads as frames. */
    static class Animation extends AnimatedSprite {
        Sprite[] frames;

        Animation(String name) throws Exception {
            super(name);
            frames = sprites;
        }
    }

    /**
     * Returns a copy of an indexed-colour PNG whose PLTE chunk data is replaced by the palette
     * (RGB triples, as in a PLTE chunk), with the chunk's CRC computed anew.
     */
    public static byte[] applyPalette(byte[] png, byte[] palette) throws Exception {
        int p = 8;
        while (readInt(png, p + 4) != 0x504c5445) {
            p += 12 + readInt(png, p);
        }
        int len = readInt(png, p);
        byte[] out = new byte[png.length - len + palette.length];
        System.arraycopy(png, 0, out, 0, p + 8);
        System.arraycopy(palette, 0, out, p + 8, palette.length);
        System.arraycopy(png, p + 12 + len, out, p + 12 + palette.length, png.length - p - 12 - len);
        writeInt(out, p, palette.length);
        int crc = -1;
        for (int i = p + 4; i < p + 8 + palette.length; i++) {
            crc ^= out[i] & 255;
            for (int k = 0; k < 8; k++) {
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        writeInt(out, p + 8 + palette.length, ~crc);
        return out;
    }

    private static int readInt(byte[] b, int p) {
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

    /** The descriptor marks a demo build with "Demo: true". */
    public static boolean isDemo() {
        return "true".equals(getAttribute("Demo"));
    }

    /** Profiling is off in this build. */
    public static boolean isDisabled() {
        return true;
    }

    public static void log(String msg, boolean error) {
        (error ? System.err : System.out).println(msg);
    }

    // ---- menu flow (issue 4) ----

    public static void openMenu(int id) {
        MenuScreen.requestResources(false, id);
        MenuScreen.loadResources();
        MenuScreen.setupScreen(id, new int[]{0}, new int[][]{{1}, {2}}, null);
    }

    public static int getAction(int id, int row) {
        return id == 0 && row == 1 ? -1 : -22;
    }

    public static void selectItem(int id, int row) {
        handleAction(getAction(id, row));
    }

    public static void handleAction(int action) {
        if (action == -1) {
            running = false;
        }
    }

    public static void navigate(int code) {
    }

    public static void fireAction(int code) {
    }

    public static void openResult(int code) {
    }

    public static void changeMode(int mode) {
    }

    public static boolean isInterrupted(int n) {
        boolean b = interrupted;
        interrupted = false;
        return b;
    }

    public static boolean isPlaying() {
        return false;
    }

    public static boolean isActive() {
        return false;
    }

    static void enterState(int s) {
        nextState = -1;
        if (s == 20) {
            state = RACE;
        }
    }
}
