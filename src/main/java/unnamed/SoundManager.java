package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The phone's alert output for notices (vibration): a notice may start it, and a key released
 * by the user stops it.
 */
public final class SoundManager {

    private static SoundManager instance;

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /** Stops the vibration a notice started. */
    public void stop() {
        AppMidlet app = AppMidlet.getInstance();
        Display display = app != null ? app.display : null;
        if (display != null) {
            // vibrate(0) stops a running vibration. With no app or Display, nothing is called.
            display.vibrate(0);
        }
    }
}
