package unnamed;

import java.util.TimerTask;

/**
 * Timer task of the main canvas. Kind 1 ends the tooltip: it starts the tooltip's closing slide
 * once the tooltip has been shown long enough.
 */
public final class RepeatTask extends TimerTask {

    /** Kind of the task: 1 closes the tooltip. */
    public final int kind;

    private final AppMidlet app;

    public RepeatTask(int kind, AppMidlet app) {
        this.kind = kind;
        this.app = app;
    }

    public void run() {
        // Other kinds, and a task built without an app, do nothing when they run.
        if (kind == 1 && app != null) {
            app.startTooltipClose();
        }
    }
}
