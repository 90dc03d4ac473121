package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The launcher the MIDlet creates in startApp. It lets startApp return at once and then brings
 * the first screen up by calling updateScreen() on the display's event thread; it also answers
 * the handler menu page and prepares URLs for platformRequest.
 */
public final class HandlerCanvas implements Runnable {

    /** The launcher of the running MIDlet; null until the first startApp. */
    public static HandlerCanvas instance;

    /** The MIDlet's screen side, whose updateScreen() this launcher calls. */
    private final HandlerUIIFace ui;

    /**
     * Registered as the running launcher before the startup work is scheduled, so code reached
     * from run() can already find it.
     */
    public HandlerCanvas(HandlerUIIFace ui) {
        this.ui = ui;
        instance = this;
        // A MIDlet has a display: the call is queued behind the pending events, so startApp
        // returns before the startup work runs. Anything else gets a thread of its own.
        if (ui instanceof MIDlet) {
            Display.getDisplay((MIDlet) ui).callSerially(this);
        } else {
            new Thread(this).start();
        }
    }

    /** Runs the deferred startup: the MIDlet shows its first screen. */
    public void run() {
        ui.updateScreen();
    }

    /**
     * Opens the handler menu page (ext:handler_menu) on the main canvas: the hub with the settings
     * pages, help, feedback and reset.
     */
    public void showMenu() {
        AppMidlet canvas = WebClient.mainCanvas;
        if (canvas != null) {
            // With no main canvas yet, the call does nothing.
            canvas.buildHandlerMenu();
        }
    }

    /**
     * Gives the address handed to platformRequest: the URL without surrounding blanks, and a
     * "tel:" address for the WTAI call form "wtai://wp/mc;number".
     */
    public static String toPlatformUrl(String url) {
        if (url == null) {
            // A null URL becomes an empty address rather than failing.
            return "";
        }
        // Trimmed first, so leading blanks do not hide the WTAI prefix.
        String result = url.trim();
        if (result.startsWith("wtai://wp/mc;")) {
            result = "tel:" + result.substring("wtai://wp/mc;".length());
        }
        return result;
    }
}
