/*
 * Drives the running MIDlet and checks Config's start-up state, held-key handling, text formatting
 * and wrapping, the clip stack, sprite scaling and PNG palette swapping. All tests share the
 * static state that start builds, so they run against one live game loop rather than fresh
 * objects. The PNG helpers walk the raw chunk layout to locate the palette and its checksum.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Config's start-up, keys, texts, clips, palettes and a scaled sprite, on the running MIDlet. */
public class ConfigTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        // Waits at most 200 × 50 ms, ten seconds; if the menu never arrives, the first test's
        // state assertion fails instead of the run hanging.
        for (int i = 0; i < 200 && Config.state != Config.MENU; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startShowsTheFirstMenuWithTheTexts() {
        assertEquals(Config.MENU, Config.state);
        assertEquals(0, MenuScreen.screnId);
        assertEquals("LOADING...", Config.texts[249]);
        assertTrue(BitmapFont.loaded[3]);
    }

    @Test
    public void aHeldKeyMovesTheCursorOnce() throws Exception {
        int row = MenuScreen.vybrany;
        // The key is held for 400 ms, yet the cursor must move exactly one row, so holding it
        // gives no repeat within that time.
        Config.canvas.keyPressed(Canvas.KEY_NUM8);
        Thread.sleep(400);
        assertTrue(Config.isKeyHeld(2));
        assertEquals(row + 1, MenuScreen.vybrany);
        Config.canvas.keyReleased(Canvas.KEY_NUM8);
        Thread.sleep(150);
        assertFalse(Config.isKeyHeld(2));
    }

    @Test
    public void textsFormatAndWrap() {
        assertEquals("A: B", Config.format(267, new String[]{"A", "B"}));
        assertEquals("3 TIMES", Config.formatText(101, "3"));
        int width = BitmapFont.stringWidth2(1, "CAR SHOP");
        // The wrap width is exactly the width of "CAR SHOP", so "HELP" moves to the next line, and
        // the empty line between the two newlines comes back as an empty string.
        assertArrayEquals(new String[]{"CAR SHOP", "HELP", "", "EXIT"}, Config.wrapText("CAR SHOP HELP\n\nEXIT", width, 1));
    }

    @Test
    public void clipsNestAndUnwind() throws Exception {
        // The loop paints nothing while the canvas is hidden, so the stack is the test's alone.
        Config.hidden = true;
        Thread.sleep(200);
        try {
            Graphics g = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
            Config.prepareCanvas(g);
            Config.clipRect(g, 10, 10, 100, 100);
            Config.addClip(g, 0, 0, 50, 50);
            // The added clip is intersected with the current one: x and y run from 10 to 50,
            // giving 40 by 40.
            assertClip(g, 10, 10, 40, 40);
            Config.resetClip();
            // After resetClip this rectangle is taken as given, not intersected with the 10, 10,
            // 100, 100 clip still set.
            Config.clipRect(g, 0, 0, 120, 120);
            assertClip(g, 0, 0, 120, 120);
            Config.restoreClip(g);
            assertClip(g, 10, 10, 100, 100);
            // The second restore unwinds to the full screen that prepareCanvas set.
            Config.restoreClip(g);
            assertClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } finally {
            Config.hidden = false;
        }
    }

    /** A large image scaled for drawing, as the scaled texts are. */
    @Test
    public void aLargeSpriteScales() {
        Sprite sprite = new Sprite(300, 0, 0, false);
        // A new mutable MIDP image is white, so the scaled copy paints white over the black
        // background.
        sprite.image = Image.createImage(300, 200);
        sprite.height = 200;
        sprite.cachePixels(1);
        sprite.setScale(1100);
        Image out = Image.createImage(400, 300);
        Graphics g = out.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 400, 300);
        sprite.drawScaled(g, 0, 0);
        int[] rgb = new int[2];
        // The last white pixel at column 321 and the black one at 322 on row 213 pin where the
        // scaled right edge falls.
        out.getRGB(rgb, 0, 2, 321, 213, 2, 1);
        assertArrayEquals(new int[]{0xffffffff, 0xff000000}, rgb);
    }

    private static void assertClip(Graphics g, int x, int y, int w, int h) {
        assertArrayEquals(new int[]{x, y, w, h}, new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    @Test
    public void aPaletteRecoloursTheCoin() throws Exception {
        byte[] png = ResourceLoader.readResource("coin_0.png");
        byte[] palette = ResourceLoader.readResource("coin_1.plte");
        byte[] out = Config.applyPalette(png, palette);
        int p = chunk(out, "PLTE");
        CRC32 crc = new CRC32();
        // A PNG chunk's CRC covers its 4 type bytes and its data, and is stored right after the
        // data; the mask compares it as an unsigned 32-bit value.
        crc.update(out, p + 4, 4 + palette.length);
        assertEquals(crc.getValue(), readInt(out, p + 8 + palette.length) & 0xffffffffL);
        // Each pixel takes the new palette's colour at the index it had in the old one.
        int q = chunk(png, "PLTE");
        Image before = Image.createImage(png, 0, png.length);
        Image after = Image.createImage(out, 0, out.length);
        int[] a = new int[before.getWidth() * before.getHeight()];
        int[] b = new int[a.length];
        before.getRGB(a, 0, before.getWidth(), 0, 0, before.getWidth(), before.getHeight());
        after.getRGB(b, 0, after.getWidth(), 0, 0, after.getWidth(), after.getHeight());
        for (int i = 0; i < a.length; i++) {
            for (int k = 0; k < palette.length; k += 3) {
                // The old palette entry at offset k is matched to the pixel, and the new palette's
                // entry at the same offset must be its replacement; pixels matching no entry are
                // not checked.
                if ((a[i] & 0xffffff) == rgb(png, q + 8 + k)) {
                    assertEquals(rgb(palette, k), b[i] & 0xffffff);
                    break;
                }
            }
        }
    }

    private static int chunk(byte[] png, String type) {
        // Chunks start after the 8-byte signature; each spans 4 length, 4 type, its data and 4 CRC
        // bytes, hence the step of 12 plus the length.
        int p = 8;
        while (!new String(png, p + 4, 4).equals(type)) {
            p += 12 + readInt(png, p);
        }
        return p;
    }

    private static int readInt(byte[] b, int p) {
        return (b[p] & 255) << 24 | rgb(b, p + 1);
    }

    private static int rgb(byte[] b, int p) {
        return (b[p] & 255) << 16 | (b[p + 1] & 255) << 8 | b[p + 2] & 255;
    }
}
