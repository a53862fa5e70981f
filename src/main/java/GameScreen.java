/*
 * Full-screen MIDP game canvas that turns key codes into bit masks and passes key, paint and
 * visibility events to Config, which holds the shared game state. Sound goes through numbered
 * commands to one shared SoundPlayer, and platform requests go through numbered commands to
 * Config.midlet. repaintScreen renders a frame straight into the canvas buffer and flushes it.
 * drawTriangle and drawQuad fill polygons with PolygonFiller through two shared coordinate arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

public class GameScreen extends GameCanvas implements KeyHandler {

    /**
     * The centers are derived here at class load, giving 88 and 104 for the 176 by 208 defaults,
     * and the constructor derives them again.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int centerX = screenWidth / 2;
    public static int centerY = screenHeight / 2;

    public static final byte[] dataBlock = null;
    public static boolean paused = false;
    public static int pendingScreen = 0;
    public static int lastKey = 0;
    public static int lastAction = 0;
    public static boolean running = true;
    public static int frameCount = 0;
    public static boolean flagValue;

    /** Menu layout adjustments for this screen size; 0 and false keep the plain layout. */
    public static int titleBarHeight = 0;
    public static int statGap = 0;
    public static boolean tightFont = false;
    public static int detailOffsetY = 0;
    public static int carSpacing = 0;

    public static final int[] fontModes = {1, 1, 0, 0};

    public static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
    };

    public static final int[] systemFontMetrics = {9, 2, 1, -1, 12, 3, 1, 0};
    public static final int[] systemFontStyles = {1, 0xffffff, 0, 0xffffff, 1, 0xffffff, 1, 0xffffff};
    public static final String[] fontNames = {"font_block", "font_small", "font_small_numbers", "font_result_numbers"};
    public static final int[] fontResources = {0, -1, 1, -1, 2, -1, 3, -1};

    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = boldFont.getHeight();

    private static SoundPlayer midiPlayer = new SoundPlayer();
    /**
     * Same order as the masks from keyCodeToMask: 2, 8, 4 and 6 give 1, 2, 4 and 8, and 1, 3, 7
     * and 9 give 256 to 2048.
     */
    public static final String[] dpadKeys = {"2", "8", "4", "6", "1", "3", "7", "9"};

    /**
     * Scratch arrays shared by drawTriangle and drawQuad and overwritten on each call;
     * drawTriangle uses only the first three slots.
     */
    private static int[] polyX = new int[4];
    private static int[] polyY = new int[4];

    public GameScreen() {
        // False keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        // touches the MIDI player factory once; any failure is ignored
        try {
            Manager.createPlayer(null, "audio/midi");
        } catch (Exception e) {
        }
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public static int midiCommand(int cmd) {
        return midiControl(cmd, 0);
    }

    /**
     * Returns 1 only for command 2 when ensureMusicPlaying succeeds. Command 4 preloads a sound;
     * unknown commands do nothing and return 0.
     */
    public static int midiControl(int cmd, int param) {
        // Commands 0, 1, 5 and 6 run init, stopMidi, unload and releaseMidi, and command 3 plays
        // sound number param.
        switch (cmd) {
            case 0:
                midiPlayer.init();
                break;
            case 1:
                midiPlayer.stopMidi();
                break;
            case 2:
                if (midiPlayer.ensureMusicPlaying()) {
                    return 1;
                }
                return 0;
            case 3:
                midiPlayer.play(param);
                break;
            case 4:
                midiPlayer.preload(param);
                break;
            case 5:
                midiPlayer.unload(param);
                break;
            case 6:
                midiPlayer.releaseMidi();
                break;
        }
        return 0;
    }

    /**
     * Command 0 passes url to platformRequest, whose failure propagates to the caller. Command 1
     * reads url as a flag: exactly "1" sets flagValue, anything else also pauses and queues screen
     * 6, and a null url throws. The result is always 0.
     */
    public static int platformCommand(int cmd, String url) throws Exception {
        switch (cmd) {
            case 0:
                Config.midlet.platformRequest(url);
                break;
            case 1:
                flagValue = url.equals("1");
                if (!flagValue) {
                    paused = true;
                    pendingScreen = 6;
                }
                break;
        }
        return 0;
    }

    public static void vibrate(int duration) {
        if (Config.vibrationOn) {
            Display.getDisplay(MainMidlet.instance).vibrate(duration);
        }
    }

    public void setSuspended(boolean susp) {
    }

    /**
     * showNotify clears only hidden, so the pause requested here is left for Config to resolve.
     */
    public void hideNotify() {
        Config.pauseRequested = true;
        Config.hidden = true;
    }

    public void showNotify() {
        Config.lastShowTime = System.currentTimeMillis();
        Config.hidden = false;
    }

    /**
     * Specific keys are tested before getGameAction, so a digit that the device also maps to a
     * game action keeps its own bit; 2, 8, 4, 6 and 5 share bits with UP, DOWN, LEFT, RIGHT and
     * FIRE. Codes -6 and -7 give 64 and 128, swapped when Config.swapSoftKeys is set, and
     * unmatched keys give 32768.
     */
    public int keyCodeToMask(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return 16;
        }
        if (keyCode == -6) {
            return Config.swapSoftKeys ? 128 : 64;
        }
        if (keyCode == -7) {
            return Config.swapSoftKeys ? 64 : 128;
        }
        if (keyCode == KEY_NUM2) {
            return 1;
        }
        if (keyCode == KEY_NUM8) {
            return 2;
        }
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        if (keyCode == KEY_NUM6) {
            return 8;
        }
        if (keyCode == KEY_NUM1) {
            return 256;
        }
        if (keyCode == KEY_NUM3) {
            return 512;
        }
        if (keyCode == KEY_NUM7) {
            return 1024;
        }
        if (keyCode == KEY_NUM9) {
            return 2048;
        }
        if (keyCode == KEY_STAR) {
            return 4096;
        }
        if (keyCode == KEY_POUND) {
            return 8192;
        }
        if (keyCode == KEY_NUM0) {
            return 16384;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 2;
            case Canvas.FIRE:
                return 16;
            default:
                return 32768;
        }
    }

    public void keyPressed(int keyCode) {
        Config.keyDown(keyCode, keyCodeToMask(keyCode));
    }

    public void keyReleased(int keyCode) {
        Config.keyUp(keyCodeToMask(keyCode));
    }

    public void paint(Graphics g) {
        Config.paint(g);
    }

    /**
     * Draws a frame at once instead of waiting for a repaint; the clip is reset so that a clip
     * left by earlier drawing cannot cut the frame.
     */
    public static void repaintScreen() {
        Graphics g = Config.canvas.getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);
        Config.canvas.paint(g);
        Config.canvas.flushGraphics();
    }

    public static void drawTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
        polyX[0] = x0;
        polyX[1] = x1;
        polyX[2] = x2;
        polyY[0] = y0;
        polyY[1] = y1;
        polyY[2] = y2;
        PolygonFiller.fillPolygon(g, polyX, 0, polyY, 0, 3);
    }

    /**
     * Corners are taken in strip order and outlined as 0, 2, 3, 1. For example, (0,0), (10,0),
     * (0,10), (10,10) become the outline (0,0), (0,10), (10,10), (10,0), which is a square rather
     * than a crossed shape.
     */
    public static void drawQuad(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        polyX[0] = x0;
        polyX[1] = x2;
        polyX[2] = x3;
        polyX[3] = x1;
        polyY[0] = y0;
        polyY[1] = y2;
        polyY[2] = y3;
        polyY[3] = y1;
        PolygonFiller.fillPolygon(g, polyX, 0, polyY, 0, 4);
    }

    /**
     * MIDP drawRect outlines w + 1 by h + 1 pixels, one more each way than fillRectangle fills.
     */
    public static void drawRectangle(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static void fillRectangle(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }
}
