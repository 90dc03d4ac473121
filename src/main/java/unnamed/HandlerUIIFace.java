package unnamed;

/**
 * The screen side of the MIDlet as the launcher sees it: the MIDlet implements it, and
 * HandlerCanvas calls it once the application has started.
 */
public interface HandlerUIIFace {

    /** Shows the screen that belongs to the current state (startup, resume or the main canvas). */
    void updateScreen();

    /** Drops the state kept for the screen. */
    void clearState();
}
