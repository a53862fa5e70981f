/*
 * Drives the running MIDlet's menus by sending key events to Config.canvas, then checks the shared
 * statics the game keeps: Config.state, MenuScreen.screnId and vybrany, and the CareerData tables.
 * Before each test, toMainMenu presses BACK until the game shows main menu screen 0. After that,
 * open picks a row and waitFor polls until the expected state and screen appear. Host starts the
 * MIDlet only once, so any money, unlocks or settings a test changes stay in place for the tests
 * that run after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The menus and what their rows do, driven with the keys on the running MIDlet. */
public class MenuFlowTest {

    /**
     * SELECT and BACK are the raw negative key codes -6 and -7. The canvas gets them exactly as
     * passed.
     */
    static final int FIRE = Canvas.KEY_NUM5, DOWN = Canvas.KEY_NUM8, SELECT = -6, BACK = -7;

    /**
     * The key is held for 150 ms and released for 150 ms. This lets the game's own loop see it
     * down and then up before the next press starts.
     */
    static void press(int key) throws Exception {
        Config.canvas.keyPressed(key);
        Thread.sleep(150);
        Config.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /**
     * Because && binds tighter than ||, the screen id is only compared when the state is MENU.
     * Polling stops after 300 rounds of 50 ms, about 15 s. The asserts then fail with the values
     * actually reached.
     */
    static void waitFor(int state, int screen) throws Exception {
        for (int i = 0; i < 300 && (Config.state != state || state == Config.MENU && MenuScreen.screnId != screen); i++) {
            Thread.sleep(50);
        }
        assertEquals(state, Config.state);
        if (state == Config.MENU) {
            assertEquals(screen, MenuScreen.screnId);
        }
    }

    /** Opens main menu row `row`. */
    static void open(int row) throws Exception {
        // There is no cap on presses, so this relies on DOWN eventually highlighting the row.
        while (MenuScreen.vybrany != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Before
    public void toMainMenu() throws Exception {
        Host.start();
        // Polls up to 200 times, 50 ms apart. On any poll where a menu is shown with
        // MenuScreen.levels above 0, it presses BACK, climbing until screen 0 is reached.
        for (int i = 0; i < 200 && (Config.state != Config.MENU || MenuScreen.screnId != 0); i++) {
            Thread.sleep(50);
            if (Config.state == Config.MENU && MenuScreen.levels > 0) {
                press(BACK);
            }
        }
        assertEquals(0, MenuScreen.screnId);
    }

    @Test
    public void mainMenuRowsOpenTheirScreens() throws Exception {
        // screens[row] is the screen that main menu row opens. For example, row 3 opens screen 24.
        // Each one is closed with BACK before the next row is tried.
        int[] screens = {1, 10, 3, 24, 23, 26, 27, 54, 38, 4};
        for (int row = 0; row < screens.length; row++) {
            open(row);
            waitFor(Config.MENU, screens[row]);
            press(BACK);
            waitFor(Config.MENU, 0);
        }
        open(3);
        assertEquals(25, CareerData.statValues.length);
        assertEquals("RACES", Config.texts[MenuScreen.rows[1][0]]);
    }

    @Test
    public void careerEventIsRacedAndItsResultAndEarningsAreKept() throws Exception {
        open(0);
        press(FIRE);
        press(FIRE);
        waitFor(Config.MENU, 5);
        press(FIRE);
        waitFor(Config.MENU, 14);
        // Money is stats[0] and races run is stats[2]. They are read just before the race so the
        // asserts can check the win added getTrackValue(0, 2) to money and exactly one race.
        int money = CareerData.stats[0], races = CareerData.stats[2];
        press(FIRE);
        waitFor(Config.RACE, 0);
        // Fire ends the countdown; then the race is won at once, as pendingAction 0 does.
        press(FIRE);
        Thread.sleep(300);
        Config.pendingAction = 0;
        waitFor(Config.MENU, 6);
        press(FIRE);
        press(FIRE);
        waitFor(Config.MENU, 7);
        press(FIRE);
        press(FIRE);
        waitFor(Config.MENU, 2);
        int reward = CareerData.getTrackValue(0, 2);
        assertEquals(money + reward, CareerData.stats[0]);
        assertEquals(races + 1, CareerData.stats[2]);
        // The event shows the difficulty won (row 2 of screen 5 is difficulty 2).
        assertEquals(2, MenuScreen.rows[MenuScreen.vybrany][2]);
    }

    @Test
    public void carIsBoughtWithTheMoneyOrRefused() throws Exception {
        // Money is set to exactly carCost[1]. Buying the car on row 1 should then leave 0 money
        // and set bit 1 of the mask, giving 2. A second purchase with 0 money must leave screen 3
        // and the mask unchanged.
        CareerData.unlockedMask = 0;
        CareerData.stats[0] = CareerData.carCost[1];
        open(2);
        waitFor(Config.MENU, 3);
        press(DOWN);
        press(FIRE);
        waitFor(Config.MENU, 50);
        assertEquals(0, CareerData.stats[0]);
        assertEquals(2, CareerData.unlockedMask);
        press(FIRE);
        waitFor(Config.MENU, 3);
        press(DOWN);
        press(FIRE);
        Thread.sleep(300);
        assertEquals(3, MenuScreen.screnId);
        assertEquals(2, CareerData.unlockedMask);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        open(0);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor(Config.RACE, 0);
        press(SELECT);
        waitFor(Config.MENU, 18);
        press(BACK);
        waitFor(Config.RACE, 0);
        Thread.sleep(500);
        // Read after 500 ms of racing, so the restart through pause row 1 must put the countdown
        // back above this value.
        int countdown = Config.race.countdownTicks;
        press(SELECT);
        press(DOWN);
        press(FIRE);
        waitFor(Config.MENU, 19);
        press(Canvas.KEY_NUM2);
        press(FIRE);
        waitFor(Config.RACE, 0);
        assertTrue(Config.race.countdownTicks > countdown);
        quitRace();
        waitFor(Config.MENU, 2);
    }

    @Test
    public void timeTrialRecordIsNamedAndListed() throws Exception {
        open(1);
        waitFor(Config.MENU, 10);
        int location = CareerData.currentLocation;
        press(FIRE);
        // FIRE on screen 10 moves to the next of 5 locations, wrapping around: location 4 becomes
        // 0.
        assertEquals((location + 1) % 5, CareerData.currentLocation);
        // This is the shipped track index for the chosen location and track. The saved record must
        // end up in bestTimes at this index.
        int track = Tracks.trackIndex[CareerData.currentLocation][CareerData.currentTrack];
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitFor(Config.RACE, 0);
        assertEquals(8, RaceScreen.gameMode);
        // As a lap driven faster than the best time leaves them.
        RaceScreen.recordMs = 31000;
        RaceScreen.setRecordBytes(new byte[]{0, 5});
        quitRace();
        waitFor(Config.MENU, 8);
        press(FIRE);
        press(FIRE);
        waitFor(Config.MENU, 16);
        // A letter typed and cleared at once, then another.
        press(Canvas.KEY_NUM2);
        press(BACK);
        press(Canvas.KEY_NUM3);
        press(SELECT);
        waitFor(Config.MENU, 47);
        assertEquals("D", Config.playerName);
        press(FIRE);
        waitFor(Config.MENU, 31);
        // Screen 31 lists the new 31000 ms record in row 0, column 1. Going back to screen 10 then
        // stores it for the track.
        assertEquals(31000, MenuScreen.rows[0][1]);
        press(FIRE);
        waitFor(Config.MENU, 10);
        assertEquals(31000, CareerData.bestTimes[track]);
        assertEquals(track, CareerData.recordTrack);
    }

    @Test
    public void settingsSwitchSoundAndVibration() throws Exception {
        // Vibration is only read, to prove the sound row leaves it alone. Sound is forced on so
        // that one FIRE turns it off, and it is set on again at the end for later tests.
        boolean vibration = Config.vibrationOn;
        Config.soundEnabled = true;
        open(5);
        press(FIRE);
        waitFor(Config.MENU, 15);
        press(DOWN);
        press(FIRE);
        waitFor(Config.MENU, 29);
        press(FIRE);
        waitFor(Config.MENU, 26);
        assertFalse(Config.soundEnabled);
        assertEquals(vibration, Config.vibrationOn);
        // After the toggle, texts[30] is expected to hold alternateTexts[0].
        assertEquals(Config.texts[30], Config.alternateTexts[0]);
        Config.soundEnabled = true;
    }

    /** Pause menu, quit race, yes. */
    private static void quitRace() throws Exception {
        press(SELECT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // The confirmation takes KEY_NUM2 and then FIRE, the same keys the restart confirmation
        // uses.
        press(Canvas.KEY_NUM2);
        press(FIRE);
    }
}
