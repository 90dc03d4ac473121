package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Keypad state of the canvas: the key lock (and the lock key chosen in setting 34), the
 * screen setting 37, the one-time key hints, and the translation of device key codes to the
 * browser's codes (game actions 1 up, 6 down, 2 left, 5 right, 8 fire; -6/-7 soft keys;
 * digits, '*' and '#' as their characters). An instance is the lock view drawn over the
 * canvas while the lock is shown: it takes the keys, and pressing the lock key twice in a row
 * switches the lock.
 */
public final class KeyState {

    /** Lock mode: 0 unlocked, 1 locked. */
    private static int mode;

    /** Setting 34: which key locks the keypad (0 '#', 1 '*': its options 442 and 441, message 443). */
    private static byte lockKeySetting;

    /** Setting 37, the screen turn delay of touch devices (0 short, 1 normal, 2 long). */
    public static byte delay;

    /** The key that locks and unlocks, from lockKeySetting (see applyLockKeySetting). */
    private static int lockKey = '#';

    /** One-time hints still to show (kept by AppConfig). */
    public static boolean showFirstHint = true;
    public static boolean showSecondHint = true;

    /** The restricted-device notice was shown once. */
    public static boolean noticeShown;

    /** The lock view is on screen. */
    public static boolean shown;

    /** Lock-key presses in a row seen by the view. */
    private static int lockPresses;

    private static Canvas canvas;

    /** Soft keys of the lock view. */
    public Command2 leftCommand;
    public Command2 rightCommand;

    private int width, height;

    public KeyState(AppMidlet owner) {
        canvas = owner;
        leftCommand = new Command2(Resources.getString(323), (short) -89);
        rightCommand = new Command2(Resources.getString(324), (short) -88);
    }

    /** Applies the stored settings and clears the lock. */
    public static void init() {
        applyLockKeySetting();
        reset();
    }

    /** Unlocks and hides the lock view. */
    public static void reset() {
        mode = 0;
        lockPresses = 0;
        shown = false;
    }

    public static void setMode(int m) {
        mode = m;
        // Any nonzero mode shows the lock view; every change restarts the press count.
        shown = m != 0;
        lockPresses = 0;
    }

    public static boolean isActive() {
        return mode != 0;
    }

    /** Locked while the lock view is not up: keys then only bring the lock message. */
    public static boolean isLocked() {
        // mode 1 with the view hidden is locked; with the view shown, keys go to the view.
        return mode == 1 && !shown;
    }

    /** The shortcut menu may open only while the keypad is not locked. */
    public static boolean isMenuEnabled() {
        return mode == 0;
    }

    public static byte getLockKeySetting() {
        return lockKeySetting;
    }

    public static void setLockKeySetting(byte value) {
        lockKeySetting = value;
    }

    /** Which lock key the lock message names (the value of setting 34). */
    public static int getLockType() {
        return lockKeySetting;
    }

    /** Takes the lock key from setting 34. */
    public static void applyLockKeySetting() {
        // Any value but 1 gives '#'.
        lockKey = lockKeySetting == 1 ? '*' : '#';
    }

    /** The first hint is about the lock key. */
    public static boolean isHintKey(int keyCode) {
        return keyCode == lockKey;
    }

    /** The second hint follows the first. */
    public static boolean isSecondHintReady() {
        return !showFirstHint;
    }

    /** Device key codes are used as they are unless the device needs its soft keys remapped. */
    public static boolean usesNativeKeys() {
        return !Platform.remapsSoftKeys();
    }

    /**
     * Device key code to the browser's code: digits, '*' and '#' stay, the soft keys of the
     * common key layouts become -6 (left) and -7 (right), the arrow and fire keys become their
     * game actions.
     */
    public static int translateKey(int keyCode) {
        // Keypad characters pass through before the switch, so their codes are never taken as soft
        // keys or game actions.
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        switch (keyCode) {
            case -6:
            case -21:
            // The positive codes 21 and 22 map to the soft keys as well as -21 and -22.
            case 21:
                return -6;
            case -7:
            case -22:
            case 22:
                return -7;
            case -1:
                return Canvas.UP;
            case -2:
                return Canvas.DOWN;
            case -3:
                return Canvas.LEFT;
            case -4:
                return Canvas.RIGHT;
            case -5:
                return Canvas.FIRE;
            default:
                break;
        }
        // Other codes go through the canvas's game action. A result of 0 (no action), an invalid
        // code, or no canvas yet leaves the raw code.
        if (canvas != null) {
            try {
                int action = canvas.getGameAction(keyCode);
                if (action != 0) {
                    return action;
                }
            } catch (IllegalArgumentException e) {
                return keyCode;
            }
        }
        return keyCode;
    }

    /**
     * The key help's table (CacheManager "shortcut_info": rows 0-9, * with strings 343-353, # with
     * 448) as the keys do it on a page: for each of SHORTCUT_KEYS the code PageStack takes
     * (dispatchCommand; the scroll codes in dispatchPageEvent: -2031 page up, -2032 page down,
     * -2037 top, -2038 bottom), or the keys 0 and * where the canvas acts itself (the address
     * box, the quick menu: AppMidlet.dispatchKey). On a QWERTY keypad the table's letter rows
     * are the keys of QWERTY_KEYS for the same rows, and i, j and space of QWERTY_MORE (previous
     * and next window, page down); its backspace (-8) is PageStack's window list.
     */
    private static final String SHORTCUT_KEYS = "0123456789*#";
    /**
     * Parallel to SHORTCUT_KEYS: 12 entries, one per row.
     */
    private static final int[] SHORTCUT_CODES = { '0', -2012, -2037, -2038, -2029, -2031, -2032, -2039, -2008, -2004, '*', -2040 };
    private static final String QWERTY_KEYS = "mrtyfghvbnu";
    private static final String QWERTY_MORE = "ij ";
    /**
     * Parallel to QWERTY_MORE: i, j and space.
     */
    private static final int[] QWERTY_CODES = { -2009, -2010, -2032 };

    /** The code of keyCode's row in the key help (see SHORTCUT_CODES), 0 for none. */
    public static int shortcutCode(int keyCode) {
        // indexOf finds nothing for negative codes, so they give 0.
        int row = SHORTCUT_KEYS.indexOf(keyCode);
        // Keypad keys, non-positive codes and non-QWERTY devices stop here.
        if (row >= 0 || keyCode <= 0 || !Platform.isQwerty()) {
            return row < 0 ? 0 : SHORTCUT_CODES[row];
        }
        // Lower-cased so shifted letters map too. The 11 letters cover rows 0-9 and '*'; the '#'
        // row has no letter.
        char key = Character.toLowerCase((char) keyCode);
        row = QWERTY_KEYS.indexOf(key);
        if (row >= 0) {
            return SHORTCUT_CODES[row];
        }
        row = QWERTY_MORE.indexOf(key);
        return row < 0 ? 0 : QWERTY_CODES[row];
    }

    /** Keys of the quick menu's rows in order; its number keys pick the row (PageStack). */
    private static final String QUICK_KEYS = "0123456789*#";

    /**
     * Commands of the quick menu's rows (run by AppMidlet.execute) and their label strings. Row '*'
     * is the menu key's action 102 ("Menu" 434, as the keypad grid's first cell), the page's
     * context menu, which the touch layout offers nowhere else. The rows past the keys have no key:
     * "Add bookmark" (26), the page shown added to the bookmarks.
     */
    private static final int[] QUICK_COMMANDS = { 12, 11, 4, 23, 1, 33, 64, 41, 6, 91, 102, -127, 26 };
    /**
     * Parallel to QUICK_COMMANDS (13 each). The first 12 rows take QUICK_KEYS in order; the 13th
     * has no key.
     */
    private static final int[] QUICK_LABELS = { 324, 330, 351, 290, 657, 74, 620, 295, 437, 297, 434, 339, 6 };

    /**
     * Fills the quick menu (type -125) the canvas opens over its bottom bar: one row per key of
     * QUICK_KEYS, labelled "key.label" (e.g. "2.Bookmarks"), then the rows without a key, labelled
     * alone. The night-mode row reads "Day mode" while night mode is on, which is why the canvas
     * builds the menu again after switching it.
     */
    public static void fillMenu(Menu menu) {
        for (int i = 0; i < QUICK_COMMANDS.length; i++) {
            int label = QUICK_LABELS[i];
            if (QUICK_COMMANDS[i] == 91 && AppConfig.nightMode) {
                label = 656;
            }
            // Example: row 2 gets the prefix "2.", the row past the keys none.
            String key = i < QUICK_KEYS.length() ? QUICK_KEYS.charAt(i) + "." : "";
            menu.addItem(key + Resources.getString(label), QUICK_COMMANDS[i]);
        }
    }

    /** Size of the lock view. */
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Key on the lock view: the lock key twice in a row switches the lock (unlocking hides the
     * view), the right soft key hides the view of an unlocked keypad, any other key starts the
     * count again.
     */
    public void handleKey(int keyCode) {
        // Only an unlocked keypad lets the right soft key hide the view. While locked it counts as
        // any other key and restarts the count.
        if (keyCode == -7 && mode == 0) {
            shown = false;
            lockPresses = 0;
            return;
        }
        if (keyCode != lockKey) {
            lockPresses = 0;
            return;
        }
        // The second lock press in a row switches the mode; setMode restarts the count. Unlocking
        // also hides the view.
        if (++lockPresses >= 2) {
            setMode(mode == 1 ? 0 : 1);
        }
    }

    /** Paints the lock view: a band across the middle with the lock message. */
    public void paint(Graphics2 g) {
        if (!shown) {
            return;
        }
        int lh = g.getGraphics().getFont().getHeight();
        int bandH = 3 * lh;
        // Centred band three lines high, e.g. height 320 and 20-pixel lines give a 60-pixel band
        // at 130.
        int top = (height - bandH) / 2;
        g.setColor(0x202020);
        g.fillRect(0, top, width, bandH);
        g.setColor(0xFFFFFF);
        String msg = Resources.getString(443);
        if (getLockType() == 1) {
            // The message names the '#' key (string 442). With '*' as the lock key, that name is
            // replaced by 441.
            msg = StringUtil.replace(msg, Resources.getString(442), Resources.getString(441));
        }
        g.drawString(msg, 4, top, width - 8, bandH, 2, 2, "...", true, 0);
        g.setColor(0x808080);
        g.drawBox(0, top, width, bandH);
    }
}
