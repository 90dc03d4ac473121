package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The on-canvas text input, drawn over the field being edited (a form field of the page, or
 * the address bar). Number keys type by multi-tap, left/right move the caret, the clear key
 * deletes, fire or the left soft key confirms and the right soft key cancels. It tells the
 * canvas what happens with AppMidlet.onInputEvent: 0 text changed (String), 1 confirmed,
 * 2 cancelled, 3 up/down pressed (Boolean up), 4 touch keypad shown or hidden (Boolean).
 */
public final class InputBox {

    private static InputBox instance;

    /** Letters of the number keys, in multi-tap order. */
    private static final String[] TAPS = { " 0", ".:/@-_1", "abc2", "def3", "ghi4", "jkl5", "mno6",
            "pqrs7", "tuv8", "wxyz9" };

    /** Symbols of the '*' key. */
    private static final String STAR = "*.?=&%+#";

    /** Time within which the same key cycles its letters. */
    private static final long TAP_DELAY = 800;

    /** 0 text input, 1 cursor of a setting popup, 2 address bar with its suggestion list. */
    public int selectionMode;

    /** What is edited: 0 a form field of the page, 2 the address bar. */
    public byte mode;

    /** The box takes the keys. */
    public boolean capturing;

    /** Completion shown after the typed text, or null. */
    public String suggestion;

    /** Font id of the text. */
    public int font;

    /** Soft keys while the box is shown. */
    public Command2 leftCommand;
    public Command2 middleCommand;
    public Command2 rightCommand;

    private boolean open;

    /**
     * Holds at most maxSize characters; caret stays within 0..text.length().
     */
    private final StringBuffer text = new StringBuffer();

    private int caret;

    private int maxSize = 1024;

    /** TextField constraints of the text (2 numeric and 3 phone number take digits only). */
    private int constraints;

    /** Multi-tap state: the key being tapped, its letter index and the time of the last tap. */
    private int tapKey = -1;
    private int tapIndex;
    private long tapTime;

    private short x, y, width, height;

    private InputBox() {
        leftCommand = new Command2(Resources.getString(323), (short) -89);
        middleCommand = new Command2(Resources.getString(73), (short) 8);
        rightCommand = new Command2(Resources.getString(324), (short) -88);
    }

    public static InputBox getInstance() {
        if (instance == null) {
            instance = new InputBox();
        }
        return instance;
    }

    /** The box is open for input. */
    public static boolean isActive() {
        return instance != null && instance.open;
    }

    /** Whether a text editor is at hand (the box always is). */
    public boolean hasEditor() {
        return true;
    }

    /** The rectangle the box covers on the screen. */
    public void setBounds(short x, short y, short w, short h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /** Moves the box down by dy (up for a negative dy), as the page under it scrolls. */
    public void moveBy(int dy) {
        this.y += dy;
    }

    /**
     * Opens the box on text: editing is the owner (see mode), list 1 opens the suggestion list
     * with it, maxSize and constraints (TextField constraints, e.g. TextField.URL = 4) limit the
     * text.
     */
    public void show(byte editing, byte list, String initial, int maxSize, int constraints) {
        this.mode = editing;
        this.selectionMode = list == 1 ? 2 : 0;
        open(initial, maxSize, constraints, true);
    }

    /**
     * Opens the box with no text of its own yet, in the given selection mode; capture tells
     * whether it takes the keys right away.
     */
    public void open(byte selection, Object initial, int constraints, int maxSize, boolean capture) {
        this.selectionMode = selection;
        open(initial == null ? "" : initial.toString(), maxSize, constraints, capture);
    }

    private void open(String initial, int max, int constraints, boolean capture) {
        this.maxSize = max;
        this.constraints = constraints;
        text.setLength(0);
        if (initial != null) {
            // Initial text longer than the limit is cut to its first max characters, e.g. max 5
            // and "abcdefg" give "abcde". The caret then sits at the end.
            text.append(initial.length() > max ? initial.substring(0, max) : initial);
        }
        caret = text.length();
        suggestion = null;
        tapKey = -1;
        capturing = capture;
        open = true;
        // The touch keypad opens only on touch screens, and close() undoes it only if the keypad
        // is still visible, so events 4 TRUE and 4 FALSE come in pairs.
        if (Platform.isTouchScreen()) {
            Hud.getInstance().open();
            notifyCanvas(4, Boolean.TRUE);
        }
    }

    /** Closes the box and its touch keypad. */
    public void close() {
        // A second close does nothing: no further keypad event and no resume or repaint.
        if (!open) {
            return;
        }
        open = false;
        capturing = false;
        tapKey = -1;
        if (Hud.isVisible()) {
            Hud.getInstance().close();
            notifyCanvas(4, Boolean.FALSE);
        }
        // The next frame starts blank, so no pixels of the box or keypad stay where no layer paints.
        AppMidlet app = AppMidlet.getInstance();
        if (app != null) {
            app.resume();
            app.invalidate(2359418);
        }
    }

    /** Closes the box and forgets its text. */
    public void reset() {
        close();
        text.setLength(0);
        caret = 0;
        suggestion = null;
    }

    public String getText() {
        return text.toString();
    }

    /** Empties the text. */
    public void clear() {
        text.setLength(0);
        caret = 0;
        tapKey = -1;
    }

    /** Inserts s at the caret, as far as the size limit allows. */
    public void insertText(String s) {
        if (s == null) {
            return;
        }
        // Nothing is inserted once the text is at the limit. Example: maxSize 10, 8 characters and
        // s "abcd" insert "ab" and move the caret by 2.
        int room = maxSize - text.length();
        if (room <= 0) {
            return;
        }
        String part = s.length() > room ? s.substring(0, room) : s;
        text.insert(caret, part);
        caret += part.length();
        // Any insertion ends the multi-tap, so the next press of the same key starts a new letter.
        tapKey = -1;
    }

    /** Tells the canvas the text has changed. */
    public void refresh() {
        notifyCanvas(0, getText());
    }

    public void setSuggestion(String s) {
        suggestion = s;
    }

    /** Height of the box: the room the caret line needs below it. */
    public int getGap() {
        return height;
    }

    /** Commands of the box's menu (type -126) work while the box is open. */
    public boolean isEnabled(int command) {
        return open;
    }

    /**
     * A key for the box: type 0 press, 1 repeat (the canvas replays a held key), 2 release.
     * Returns true when the box used it.
     */
    public boolean handleKey(int keyCode, int type) {
        int key = KeyState.translateKey(keyCode);
        // The key is translated first so the release test compares browser codes. A closed box
        // uses no key; an open one takes every release, even when it does not close.
        if (!open || type == 2) {
            // A page field has taken the text (mode 0): the box closes on the release of the
            // confirm key, which so does not reach the page (that would open the box again).
            boolean used = open;
            if (open && type == 2 && selectionMode == 0 && (key == Canvas.FIRE || key == -6)) close();
            return used;
        }
        if (key >= '0' && key <= '9') {
            // Digits act only on the press; a repeat is used up without typing, so a held key
            // types once.
            if (type == 0) {
                int kind = constraints & TextField.CONSTRAINT_MASK;
                // Numeric and phone-number fields take the digit itself.
                tap(key, kind == TextField.NUMERIC || kind == TextField.PHONENUMBER ? String.valueOf((char) key) : TAPS[key - '0']);
            }
            return true;
        }
        if (key == '*') {
            if (type == 0) {
                tap(key, STAR);
            }
            return true;
        }
        if (key == '#') {
            if (type == 0) {
                insertText("#");
                refresh();
            }
            return true;
        }
        switch (key) {
            case -8:
                // Deletes the character before the caret. At caret 0 only a page field's own text
                // can be erased; in other modes the key is used up doing nothing.
                if (caret > 0) {
                    text.deleteCharAt(caret - 1);
                    caret--;
                    tapKey = -1;
                    refresh();
                } else if (selectionMode == 0 && AppMidlet.getInstance() != null) {
                    // Nothing typed yet: the key erases the text the field already holds.
                    AppMidlet.getInstance().deleteLastChar();
                }
                return true;
            case Canvas.LEFT:
                tapKey = -1;
                if (caret > 0) {
                    caret--;
                }
                return true;
            case Canvas.RIGHT:
                tapKey = -1;
                if (caret < text.length()) {
                    caret++;
                } else if (suggestion != null && suggestion.length() > 0) {
                    insertText(suggestion);
                    suggestion = null;
                    refresh();
                }
                return true;
            case Canvas.UP:
            case Canvas.DOWN:
                tapKey = -1;
                // Up and down have no type test, so a held key notifies on every repeat.
                notifyCanvas(3, key == Canvas.UP ? Boolean.TRUE : Boolean.FALSE);
                return true;
            case Canvas.FIRE:
            case -6:
                // Confirming only notifies; the box stays open. For a page field it closes on the
                // release (see above).
                if (type == 0) {
                    tapKey = -1;
                    notifyCanvas(1, null);
                }
                return true;
            case -7:
                if (type == 0) {
                    // The canvas hears the cancel while the box is still open, before close()
                    // runs.
                    notifyCanvas(2, null);
                    close();
                }
                return true;
            default:
                return false;
        }
    }

    /** Multi-tap: the same key again soon replaces the last letter with the next one. */
    private void tap(int key, String letters) {
        long now = System.currentTimeMillis();
        // A letter cycles only when the key has more than one letter, is the key last tapped,
        // comes within TAP_DELAY of the last tap, and has a character before the caret. Example:
        // '2' at 0 ms types 'a', at 500 ms turns it into 'b', and at 1400 ms (900 ms later) types
        // a new 'a'.
        if (letters.length() > 1 && key == tapKey && now - tapTime < TAP_DELAY && caret > 0) {
            // Wraps around: after the fourth letter of "abc2" comes 'a' again.
            tapIndex = (tapIndex + 1) % letters.length();
            // The canvas first hears the text without the letter being replaced, so the address
            // bar's completion (ItemList, which completes a growing text) takes the new one as typed.
            text.deleteCharAt(caret - 1);
            notifyCanvas(0, getText());
            // The replacement keeps the length and the caret, so the size limit is not checked
            // here.
            text.insert(caret - 1, letters.charAt(tapIndex));
        } else {
            // At the limit a new letter is refused. The key and time are not recorded, so the next
            // press of the same key does not cycle.
            if (text.length() >= maxSize) {
                return;
            }
            tapIndex = 0;
            text.insert(caret, letters.charAt(0));
            caret++;
        }
        tapKey = key;
        tapTime = now;
        refresh();
    }

    /** A pointer event on the box: a tap in the text moves the caret. Returns true when used. */
    public boolean handlePointer(short px, short py, int event) {
        if (!open || px < x || py < y || px >= x + width || py >= y + height) {
            return false;
        }
        if (event == 0) {
            Font f = StringUtil.toFont(font);
            String field = fieldText();
            int pos = 0;
            // The page field's text is drawn before the typed text, so widths are measured from
            // its start. The caret stops before the first character whose right edge, from x + 2,
            // passes px.
            while (pos < text.length() && x + 2 + f.substringWidth(field + text, 0, field.length() + pos + 1) <= px) {
                pos++;
            }
            caret = pos;
            tapKey = -1;
        }
        // Any event inside the box is used up, but only event 0 moves the caret.
        return true;
    }

    /** Paints the box: background, text (after a page field's own), suggestion in grey and the caret. */
    public void paint(Graphics2 g) {
        if (!open || width <= 0) {
            return;
        }
        g.save();
        g.setClip(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0x404040);
        g.drawBox(x, y, width, height);
        g.setFont(font);
        Font f = g.getGraphics().getFont();
        String field = fieldText();
        String s = field + getText();
        int caretX = f.substringWidth(s, 0, field.length() + caret);
        // Keeps the caret 6 pixels inside the right edge. Example: width 100 and caretX 130 give
        // shift 36, so the caret is drawn at x + 96.
        int shift = caretX > width - 6 ? caretX - (width - 6) : 0;
        int tx = x + 2 - shift;
        int ty = y + (height - f.getHeight()) / 2;
        g.setColor(0x000000);
        g.getGraphics().drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
        if (suggestion != null && suggestion.length() > 0) {
            g.setColor(0x909090);
            // The suggestion follows the whole text, not the caret.
            g.getGraphics().drawString(suggestion, tx + f.stringWidth(s), ty, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x0000FF);
        g.drawLine(tx + caretX, ty, tx + caretX, ty + f.getHeight() - 1);
        g.restore();
    }

    /** Paints the letters of the key being tapped above the box, the current one marked. */
    public void paintTop(Graphics2 g) {
        // The strip is shown only within TAP_DELAY of the last tap. It disappears on the first
        // paint after that.
        if (!open || tapKey < 0 || System.currentTimeMillis() - tapTime >= TAP_DELAY) {
            return;
        }
        // Keys other than digits and '*' give an empty strip, 0 pixels wide.
        String letters = tapKey == '*' ? STAR : (tapKey < '0' || tapKey > '9') ? "" : TAPS[tapKey - '0'];
        Font f = g.getGraphics().getFont();
        int cw = f.charWidth('W') + 4;
        int w = cw * letters.length();
        int h = f.getHeight() + 2;
        // Right-aligned with the box, directly above it, outside its rectangle; hence the reset
        // clip.
        int left = x + width - w;
        int top = y - h;
        g.save();
        g.resetClip();
        g.setColor(0xFFFFE0);
        g.fillRect(left, top, w, h);
        g.setColor(0x404040);
        g.drawBox(left, top, w, h);
        for (int i = 0; i < letters.length(); i++) {
            if (i == tapIndex) {
                g.setColor(0x3070C0);
                g.fillRect(left + i * cw + 1, top + 1, cw - 1, h - 2);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
            g.getGraphics().drawChar(letters.charAt(i), left + i * cw + cw / 2, top + 1, Graphics.TOP | Graphics.HCENTER);
        }
        g.restore();
    }

    /**
     * On a form field of the page (mode 0), the text the field holds: the box shows it before the
     * typed text, which is added to it (AppMidlet.appendText). "" otherwise.
     */
    private String fieldText() {
        // Only a page form field in text mode (selectionMode 0) shows the field's own text.
        return mode == 0 && selectionMode == 0 && AppMidlet.getInstance() != null ? AppMidlet.getInstance().fieldText() : "";
    }

    private static void notifyCanvas(int code, Object payload) {
        AppMidlet app = AppMidlet.getInstance();
        if (app != null) {
            app.onInputEvent(code, payload);
        }
    }
}
