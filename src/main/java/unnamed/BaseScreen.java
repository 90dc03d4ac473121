package unnamed;

/**
 * Controller of a screen shown in a page stack (bookmarks, file browser, download list). The
 * page stack hands it the keys, soft-key commands and action codes of its pages, shows its
 * soft keys and opens its options menu. It is no Displayable: it draws through its pages.
 */
public abstract class BaseScreen {

    /** The main canvas. */
    protected final AppMidlet midlet;

    /** The page stack the screen is shown in; null for a screen embedded in another page. */
    protected PageStack stack;

    /** Soft-key commands the page stack shows for this screen. */
    public Command2 leftCommand;
    public Command2 rightCommand;

    /** The command that closes the screen, if it has one. */
    public Command2 closeKey;

    /** The options menu, or null. */
    public Menu menu;

    /** Page-stack state to use while this screen is attached. */
    public byte state;

    /** The page the screen draws into. */
    public Board currentPage;

    /**
     * stack may be null for a screen embedded in another page. handleKey and showMenu then do
     * nothing.
     */
    protected BaseScreen(AppMidlet midlet, PageStack stack) {
        this.midlet = midlet;
        this.stack = stack;
    }

    /** A key event: code, type (0 press, 1 repeat, 2 release), result flags for the caller. */
    public abstract void dispatchEvent(int keyCode, int type, int[] flags);

    /**
     * A key for the screen before the page gets it (type 0 press, 1 repeat, 2 release): an open
     * options menu takes it. Returns true when the key was used.
     */
    public boolean handleKey(int keyCode, int type) {
        // Keys go to the menu through the stack only while it is shown. With no stack, an open
        // menu does not take the key here, so the page gets it.
        if (stack != null && menu != null && menu.visible) {
            return stack.handleMenuEvent(menu, keyCode, type);
        }
        return false;
    }

    /** A soft-key command was chosen. */
    public abstract void handleCommand(Command2 command);

    /** An action code (with its argument, or null) sent to the screen. */
    public abstract void handleCommand(byte code, Object arg);

    /** Uses page as the page this screen draws into. */
    public void attach(Board page) {
        this.currentPage = page;
    }

    public boolean hasMenu() {
        return menu != null;
    }

    /** Opens the options menu in the page stack. */
    public void showMenu() {
        // Without a stack or a menu this does nothing, so callers need not check hasMenu first.
        if (stack != null && menu != null) {
            stack.showMenu(menu);
        }
    }

    /** Idle while its options menu is closed (a long press may then open another menu). */
    public boolean isIdle() {
        // A screen without a menu always counts as idle.
        return menu == null || !menu.visible;
    }
}
