/*
 * Checks that choosing exit from the game's menu ends the MIDlet: the test opens the exit prompt,
 * confirms, and waits for the emulator to drop the MIDlet's context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the game from its menu ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitPromptEndsTheGame() throws Exception {
        Host.start();
        while (Config.state != Config.MENU) {
            Thread.sleep(50);
        }
        MenuFlowTest.open(9);
        MenuFlowTest.waitFor(Config.MENU, 4);
        // The prompt opens on row 1; pressing 2 moves up a row before fire confirms it.
        assertEquals(1, MenuScreen.vybrany);
        MenuFlowTest.press(Canvas.KEY_NUM2);
        MenuFlowTest.press(MenuFlowTest.FIRE);
        // Polls at most 40 × 50 ms, two seconds, for the context to disappear.
        for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(MainMidlet.instance) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
    }
}
