import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator in this JVM, once, with no display, and starts MainMidlet the
 * way the emulator does (descriptor target/racer.jad, record stores in memory, the game's classes
 * from the test class path so tests see the same statics).
 * Usage: call Host.start() before touching MIDP classes, e.g. in @BeforeClass; later calls
 * return the same running MainMidlet.
 */
public class Host {
    public static MainMidlet start() {
        if (MainMidlet.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "MainMidlet", "--propertiesjad", "target/racer.jad"});
        }
        // Returns without waiting for the game to load; callers poll Config.state for the menu.
        return MainMidlet.instance;
    }
}
