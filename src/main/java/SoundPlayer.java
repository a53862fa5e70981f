/*
 * Plays music and sound effects through javax.microedition.media players built from resource
 * bytes. Each sound id maps through soundMap to a slot: slots below midiFiles.length are music
 * players, and the rest are effect players offset by that length. preload creates, realizes and
 * prefetches a slot's player on first use, play starts music or an effect, and unload or
 * releaseMidi closes players so they are rebuilt later. One music player and one effect are
 * tracked as current, and Config.pendingMidi holds the music that ensureMusicPlaying should
 * restart.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener, KeyHandler, DisplayConstants {
    private static Player currentMidi;
    private static String[] midiFiles;
    private static boolean[] midiLoop;
    private static Player[] midiPlayers;
    /**
     * Ids 6 and 7 share slot 6; id 9, for example, maps to slot 8, which is effect 8 - 7 = 1,
     * sfx_back.wav.
     */
    private static int[] soundMap;
    private static Player currentSfx;
    private static Player[] sfxPlayers;
    public static String[] sfxFiles = {
            "sfx_select.wav",
            "sfx_back.wav",
            "sfx_crash1.wav",
            "sfx_kudos.wav",
            "sfx_kudos_tick.wav",
            "sfx_countdown.wav"
    };

    static {
        midiFiles = new String[]{
                "title.mid",
                "london.mid",
                "cairo.mid",
                "paris.mid",
                "sanfrancisco.mid",
                "shanghai.mid",
                "win.mid"
        };
        midiLoop = new boolean[]{true, true, true, true, true, true, true};
        // sound ids to player slots; slots past the midi files are sound effects
        soundMap = new int[]{
                0, 1, 2, 3,
                4, 5, 6, 6,
                7, 8, 9, 10,
                11, 12
        };
    }

    /**
     * Creates the empty player arrays that preload, unload and play index into, so it must run
     * before any of them.
     */
    public void init() {
        midiPlayers = new Player[midiFiles.length];
        initSfx();
    }

    public void preload(int key) {
        key = soundMap[key];
        try {
            if (key >= midiFiles.length) {
                key -= midiFiles.length;
                if (sfxPlayers[key] == null) {
                    sfxPlayers[key] = Manager.createPlayer(new ByteArrayInputStream(
                            ResourceLoader.readResource(sfxFiles[key])), "audio/x-wav");
                    sfxPlayers[key].realize();
                    sfxPlayers[key].prefetch();
                }
            } else {
                if (midiPlayers[key] == null) {
                    midiPlayers[key] = Manager.createPlayer(new ByteArrayInputStream(
                            ResourceLoader.readResource(midiFiles[key])), "audio/midi");
                    midiPlayers[key].realize();
                    midiPlayers[key].prefetch();
                    try {
                        VolumeControl vc = (VolumeControl) midiPlayers[key].getControl("VolumeControl");
                        // Music is held at level 20; playSfx sets each effect to 100 before it
                        // plays.
                        if (vc != null) vc.setLevel(20);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closing clears the slot, so the next preload builds a new player.
     */
    public void unload(int key) {
        key = soundMap[key];
        try {
            if (key >= midiFiles.length) {
                key -= midiFiles.length;
                if (sfxPlayers[key] != null) {
                    sfxPlayers[key].close();
                    sfxPlayers[key] = null;
                }
            } else {
                if (midiPlayers[key] != null) {
                    midiPlayers[key].close();
                    midiPlayers[key] = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every slot still holding the current music player is cleared, so a closed player is never
     * reused.
     */
    public void releaseMidi() {
        if (currentMidi != null) {
            for (int i = 0; i < midiPlayers.length; i++) {
                if (midiPlayers[i] == currentMidi) midiPlayers[i] = null;
            }
            currentMidi.close();
            currentMidi = null;
        }
    }

    public void play(int key) {
        key = soundMap[key];
        if (key >= midiFiles.length) {
            playSfx(key - midiFiles.length);
        } else {
            // The request is recorded even when sound is off or muted, so ensureMusicPlaying can
            // start it later; every entry in midiLoop is true.
            Config.pendingMidi = midiLoop[key] ? key : -1;
            if (!Config.soundEnabled || Config.muted) return;
            try {
                stopMidi();
                if (currentMidi != null && currentMidi != midiPlayers[key]) releaseMidi();
                preload(key);
                currentMidi = midiPlayers[key];
                // A loop count of -1 repeats without end, and rewinding makes the music restart
                // from the beginning on each play.
                currentMidi.setLoopCount(midiLoop[key] ? -1 : 1);
                currentMidi.setMediaTime(0L);
                currentMidi.start();
            } catch (Exception e) {
            }
        }
    }

    public void stopMidi() {
        try {
            if (currentMidi != null) currentMidi.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when no music is wanted or it has already started; otherwise it replays
     * pendingMidi and reports whether that music is now running.
     */
    public boolean ensureMusicPlaying() {
        int key = Config.pendingMidi;
        if (Config.soundEnabled && key != -1 && !isMidiPlaying()) {
            play(key);
            return isMidiPlaying();
        }
        return true;
    }

    private boolean isMidiPlaying() {
        return currentMidi != null && currentMidi.getState() == Player.STARTED;
    }

    public void playerUpdate(Player player, String event, Object data) {
    }

    public void initSfx() {
        sfxPlayers = new Player[sfxFiles.length];
    }

    public static void playSfx(int key) {
        // Effects play only after preload; an id whose player was never created, or has been
        // unloaded, stays silent. Starting an effect stops the previous one.
        if (Config.soundEnabled && !Config.muted && sfxPlayers[key] != null) {
            try {
                if (currentSfx != null) {
                    currentSfx.stop();
                    currentSfx = null;
                }
                currentSfx = sfxPlayers[key];
                VolumeControl vc = (VolumeControl) currentSfx.getControl("VolumeControl");
                if (vc != null) vc.setLevel(100);
                // A stopped player keeps its media time, so the effect is rewound first.
                currentSfx.setMediaTime(0L);
                currentSfx.start();
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }
}
