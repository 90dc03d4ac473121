package unnamed;

/** The "Options" row of the history list: opens the main settings page. */
public final class OptionAction {

    public static void run() {
        AppMidlet.getInstance().showPrimaryMenu();
    }
}
