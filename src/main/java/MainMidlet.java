/*
 * MIDlet entry point: the constructor publishes instance and creates the game, pauseApp only flags
 * a pause request in Config, and destroyApp clears Config.running.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static MainMidlet instance;
    private Config game;

    public MainMidlet() {
        instance = this;
        game = new Config(this);
    }

    public void startApp() {
    }

    public void pauseApp() {
        if (game != null) {
            Config.pauseRequested = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        Config.running = false;
    }
}
