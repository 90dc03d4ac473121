/*
 * Keeps one two-handle text selection over the current board's layout tree, driven by key codes,
 * soft commands and pointer events. Each handle is a slot: an Object[] holding a LayoutBox and an
 * int[]{child index, character offset}, where offset -1 puts the caret before the first character
 * and any other offset puts it after that character. processEvent runs a state machine (0 idle, 1
 * placing the start, 2 moving the bottom handle, 3 moving the top handle). Moves go through
 * stepSlot or moveSlotTo and then rebuildPath, which records the node records between the handles
 * in path and counts them in pathCost. isHighlighted, rangeFor and getSelectedText read that
 * result, and paint syncs the backup slots that collectRects and rebuildPath compare against.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextSelection {
    /**
     * Start handle slot; null until the first start command, and an empty slot (node null) while
     * no start position is chosen.
     */
    private Object[] topSlot;
    private Object[] bottomSlot;
    /**
     * Copies of the handles as last painted: paint overwrites them from the live slots,
     * rebuildPath rebuilds only when a live slot differs from its copy, and collectRects uses them
     * for the old drawing area.
     */
    private Object[] topBackup;
    private Object[] bottomBackup;
    /**
     * Node records from the first handle's node to the other's, in document order; entries are
     * compared by reference, never by content.
     */
    private Vector path;
    /**
     * Selected characters, plus one per break record added by addToPath; it is compared with
     * maxCost and must be above 0 for the action menu and Finish.
     */
    private int pathCost;
    /**
     * 0 idle, 1 start handle being placed, 2 bottom handle active, 3 top handle active; only
     * processEvent and reset write it.
     */
    private byte state;
    /**
     * Set by suspend; when a selection starts while it is set, no start handle is placed and no
     * left command is offered. processEvent clears it after every event.
     */
    public boolean pending;
    /**
     * Handle image size in pixels, 16 by default and replaced by the size of image 53 when it
     * loads; stored as a byte, so only sizes up to 127 keep their value.
     */
    private byte iconWidth;
    private byte iconHeight;
    private byte markerWidth;
    private byte markerHeight;
    private AppMidlet screen;
    private static final TextSelection instance = new TextSelection();
    private Command2 startAction;
    private Command2 finishAction;
    private Command2 backAction;
    public Command2 leftCommand;
    public Command2 rightCommand;
    /**
     * Whether the last pointer press landed on that handle; a drag moves a handle only while its
     * flag is set, and pointerUp clears both.
     */
    private boolean matchedTop;
    private boolean matchedBottom;
    /**
     * True while a handle is dragged inside the top or bottom band, which tells dragLoop to keep
     * scrolling; cleared by moves outside the bands and by stopDrag.
     */
    public boolean deferred;
    /**
     * Set by dragLoop just before it waits; notifiers skip notify while it is false.
     */
    private boolean waiting;
    private WorkerThread worker;
    /**
     * Last pointer position seen by processEvent; dragLoop moves touchY one line per step so the
     * auto-scroll keeps going beyond the physical pointer.
     */
    private int touchX;
    private int touchY;
    /**
     * The handle that the auto-scroll in dragLoop moves.
     */
    private Object[] pendingSlot;
    /**
     * One fifth of the screen height, set in the static block; the size of the top and bottom
     * auto-scroll bands.
     */
    private static final int bandHeight;
    /**
     * Public pointer position read by isInTopBand and isInBottomBand; nothing in this class writes
     * it after the static block.
     */
    public static int pointerX;
    public static int pointerY;
    /**
     * Largest allowed pathCost; Integer.MAX_VALUE until init reads the configured limit.
     */
    private int maxCost;
    /**
     * Set by rebuildPath when pathCost passes maxCost; it stops dragLoop and makes moveSlotTo
     * refuse moves that would enlarge the selection.
     */
    private boolean overLimit;
    /**
     * Number of tag 30 records that getSelectedText turned into spaces on its last multi-node run.
     */
    public int spaceCount;
    /**
     * Whether a press or a handle drag happened in states 2 or 3; the following release opens the
     * action menu only when it is set.
     */
    private boolean moved;

    /**
     * The start, finish and back commands are built once here and compared by identity in onAction
     * and processEvent.
     */
    private TextSelection() {
        this.topSlot = null;
        this.bottomSlot = null;
        this.topBackup = null;
        this.bottomBackup = null;
        this.path = null;
        this.pathCost = 0;
        this.state = 0;
        this.pending = false;
        this.iconWidth = 16;
        this.iconHeight = 16;
        this.markerWidth = 16;
        this.markerHeight = 16;
        this.screen = null;
        this.startAction = new Command2(Resources.getString(337), (short)(-1));
        this.finishAction = new Command2(Resources.getString(338), (short)(-1));
        this.backAction = new Command2(Resources.getString(324), (short)(-1));
        this.leftCommand = null;
        this.rightCommand = null;
        this.matchedTop = false;
        this.matchedBottom = false;
        this.deferred = false;
        this.waiting = false;
        this.worker = null;
        this.touchX = 0;
        this.touchY = 0;
        this.pendingSlot = null;
        this.maxCost = Integer.MAX_VALUE;
        this.overLimit = false;
        this.spaceCount = 0;
        this.moved = false;
        // AppMidlet.getInstance must already exist, because the eager instance field builds this
        // object when the class loads.
        this.screen = AppMidlet.getInstance();
        Image image;
        if ((image = Resources.getImage(53)) != null) {
            this.iconWidth = (byte)image.getWidth();
            this.iconHeight = (byte)image.getHeight();
        }
        Image markerImage;
        if ((markerImage = Resources.getImage(53)) != null) {
            this.markerWidth = (byte)markerImage.getWidth();
            this.markerHeight = (byte)markerImage.getHeight();
        }
        createMenu();
    }
    
    /**
     * Empties a slot by dropping both its node and its index/offset array; a null slot is ignored.
     */
    private static void clearSlot(final Object[] slot) {
        if (slot != null) {
            slot[0] = null;
            slot[1] = null;
        }
    }
    
    // returns {x, y, height} of the caret for the slot
    private static int[] slotRect(final Object[] slot, final Board board) {
        int[] rect = null;
        final LayoutBox node = slotNode(slot);
        final int index = slotIndex(slot);
        final int offset = slotOffset(slot);
        final byte[] nodeBytes;
        if ((nodeBytes = Board.nodeBytes(node, index)) != null) {
            rect = new int[3];
            int x;
            int y;
            if (Board.isTextTag(nodeBytes[0])) {
                final String text = LayoutBox.textOf(nodeBytes, board);
                final int charWidth = LayoutBox.recordFont(nodeBytes, board);
                short lineStart = 0;
                int line = 0;
                if (nodeBytes[0] == 32) {
                    int styleIndex;
                    final short[] breaks = board != null && nodeBytes != null
                            ? ((styleIndex = LayoutBox.readFieldInt(nodeBytes, Board.widthTableKey, 1)) == -1 ? null : (short[])board.widthTables.elementAt(styleIndex))
                            : null;
                    for (int i = 0; i < breaks.length; ++i) {
                        final short lineEnd = breaks[i];
                        if (offset == -1 || offset >= lineStart && offset < lineEnd) {
                            break;
                        }
                        ++line;
                        lineStart = lineEnd;
                    }
                    rect[2] = node.getLineHeights(index, board)[0];
                }
                else {
                    rect[2] = node.childH[index];
                }
                final int width = StringUtil.stringWidth(charWidth, text.substring(lineStart, Math.max(offset + 1, lineStart)));
                final int[] lineRect = board.rectOfLine(node, index, line);
                x = lineRect[0] + width;
                y = lineRect[1];
            }
            else {
                final int[] nodeRect = board.rectOf(node, index);
                // Non-text nodes have only two caret positions: offset -1 at the left edge, any
                // other offset at the right edge.
                if (offset == -1) {
                    x = nodeRect[0];
                }
                else {
                    x = nodeRect[0] + node.childW[index];
                }
                y = nodeRect[1];
                rect[2] = node.childH[index];
            }
            rect[0] = x;
            rect[1] = y;
            // very tall nodes get a 20 px caret at their bottom
            if (rect[2] >= board.boardHeight) {
                rect[1] += rect[2] - 20;
                rect[2] = 20;
            }
        }
        return rect;
    }
    
    private static Object[] newSlot() {
        // Node null makes the slot empty; index and offset start at -1.
        return new Object[] { null, new int[] { -1, -1 } };
    }
    
    /**
     * The copy gets its own int[], so later moves of the source slot do not change it.
     */
    private static Object[] copySlot(final Object[] source) {
        final Object[] slot = newSlot();
        setSlotFrom(slot, source);
        return slot;
    }
    
    private static void setSlotFrom(final Object[] target, final Object[] source) {
        setSlot(target, slotNode(source), slotIndex(source), slotOffset(source));
    }
    
    /**
     * Writes into the slot's existing int[], so every holder of this slot array sees the new
     * position.
     */
    private static void setSlot(final Object[] slot, final LayoutBox layoutBox, final int index, final int offset) {
        slot[0] = layoutBox;
        setSlotIndex(slot, index);
        setSlotOffset(slot, offset);
    }
    
    private static void setSlotIndex(final Object[] slot, final int index) {
        ((int[])slot[1])[0] = index;
    }
    
    private static void setSlotOffset(final Object[] slot, final int offset) {
        ((int[])slot[1])[1] = offset;
    }
    
    /**
     * Returns to state 0: empties and drops all four slots and the path, then refreshes menus and
     * screen and hides the tooltip. The backups are dropped too, so the next start command builds
     * fresh slots.
     */
    public final void reset() {
        this.state = 0;
        clearSlot(this.topSlot);
        clearSlot(this.bottomSlot);
        clearSlot(this.topBackup);
        clearSlot(this.bottomBackup);
        this.topSlot = null;
        this.bottomSlot = null;
        this.topBackup = null;
        this.bottomBackup = null;
        if (this.path != null) {
            this.path.removeAllElements();
            this.path = null;
        }
        this.pathCost = 0;
        this.screen.updateMenus();
        this.screen.refreshScreen();
        this.matchedTop = false;
        this.matchedBottom = false;
        this.pending = false;
        this.screen.hideTooltip();
    }
    
    private void pressKey(final int keyType, final int keyCode) {
        // Key code 8 is handled only on its release (keyType 2). Every other accepted key is forwarded
        // as a type 1 key event.
        if (keyCode != 8 || keyType == 2) {
            // Key events go through processEvent with eventType 1 and no command.
            this.sendEvent(1, keyCode, -1);
        }
    }
    
    private boolean handleEvent(final int pointerType, final int x, final int y, final int prevY) {
        // Pointer events use eventType -1 and command -1; pointerType is 2 for a press, 3 for a
        // drag and 4 for a release.
        return this.processEvent(-1, 0, pointerType, x, y, prevY, -1);
    }
    
    private void sendEvent(final int eventType, final int keyCode, final int command) {
        // Commands use pointerType -1: command 0 starts a selection in state 0, command 1 cancels
        // it from any state.
        this.processEvent(eventType, keyCode, -1, 0, 0, 0, command);
    }
    
    private boolean processEvent(final int eventType, final int keyCode, final int pointerType, final int x, final int y, final int prevY, final int command) {
        // Only key events (eventType 1) can be move or confirm keys; a pointer event has all three
        // key flags false.
        final boolean isMoveKey = eventType == 1 && (KeyMapper.isDirectionKey(keyCode) || KeyMapper.isDirectionAction(keyCode));
        final boolean isConfirmKey = eventType == 1 && (keyCode == -2035 || keyCode == 8);
        final boolean isKey = eventType == 1;
        final boolean isPointer = pointerType == 2 || pointerType == 3 || pointerType == 4;
        final PageStack pageStack = this.screen.currentTab();
        final Board board;
        // Without a current page and board nothing changes and false is returned.
        if (pageStack != null && (board = pageStack.getCurrentItem()) != null) {
            boolean handled = true;
            if (isPointer) {
                // The raw pointer position is kept for beginDrag's band test and dragLoop's
                // stepping.
                this.touchX = x;
                this.touchY = y;
            }
            try {
                if (command == 1) {
                    this.reset();
                }
                else {
                    switch (this.state) {
                        case 0: {
                            // In state 0 only the start command does anything; keys and pointer
                            // events are ignored.
                            if (command != 0) {
                                break;
                            }
                            // Existing slot arrays are reused and only emptied, so any reference
                            // to them stays valid.
                            if (this.topSlot == null) {
                                this.topSlot = newSlot();
                                this.topBackup = copySlot(this.topSlot);
                            }
                            else {
                                this.topSlot[0] = null;
                                this.topBackup[0] = null;
                            }
                            if (this.bottomSlot == null) {
                                this.bottomSlot = newSlot();
                                // With no bottom backup yet, copying from it yields an empty slot
                                // with index and offset -1.
                                this.bottomBackup = copySlot(this.bottomBackup);
                            }
                            else {
                                this.bottomSlot[0] = null;
                                this.bottomBackup[0] = null;
                            }
                            if (this.path == null) {
                                this.path = new Vector();
                            }
                            this.path.removeAllElements();
                            this.pathCost = 0;
                            this.state = 1;
                            // A suspended start leaves the start handle empty; the first key in
                            // state 1 then places it.
                            if (this.pending) {
                                this.leftCommand = null;
                            }
                            else {
                                this.placeStart(board);
                                this.leftCommand = this.startAction;
                            }
                            this.rightCommand = this.backAction;
                            this.screen.refreshScreen();
                            break;
                        }
                        case 1: {
                            if (isKey) {
                                // A key in state 1 first makes sure a start exists, so a confirm
                                // right after a suspended start still has a position.
                                if (isEmpty(this.topSlot)) {
                                    this.placeStart(board);
                                    this.screen.setMenuItems(this.startAction, this.backAction);
                                }
                                // Confirm fixes the start: the bottom handle is collapsed onto it,
                                // giving an empty range until the bottom moves.
                                if (isConfirmKey) {
                                    this.state = 2;
                                    this.screen.setMenuItems(null, this.backAction);
                                    setSlotFrom(this.bottomSlot, this.topSlot);
                                    break;
                                }
                                if (isMoveKey) {
                                    this.stepSlot(board, this.topSlot, keyCode);
                                }
                                break;
                            }
                            if (!isPointer) {
                                break;
                            }
                            switch (pointerType) {
                                case 2: {
                                    // A press away from the start handle drops it, so the next
                                    // drag chooses a new start at the finger.
                                    if (!isEmpty(this.topSlot) && !this.hitsSlot(this.topSlot, board, x, y)) {
                                        this.topSlot[0] = null;
                                        this.screen.setMenuItems(null, this.backAction);
                                    }
                                    break;
                                }
                                case 3: {
                                    // A drag with no start picks the nearest caret position, then
                                    // collapses the bottom onto it and marks the bottom as
                                    // grabbed, so later drag events in state 2 move the bottom
                                    // handle.
                                    if (isEmpty(this.topSlot)) {
                                        this.selectAt(board, x, y);
                                    }
                                    if (!isEmpty(this.topSlot)) {
                                        setSlotFrom(this.bottomSlot, this.topSlot);
                                        this.matchedBottom = true;
                                        this.state = 2;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (isKey) {
                                if (isConfirmKey) {
                                    this.openActionMenu();
                                    break;
                                }
                                if (isMoveKey) {
                                    this.stepSlot(board, this.bottomSlot, keyCode);
                                    // Each step is followed by a rebuild, so path and pathCost
                                    // always match the handles after a key move.
                                    this.rebuildPath(board);
                                }
                                break;
                            }
                            if (!isPointer) {
                                break;
                            }
                            switch (pointerType) {
                                case 2: {
                                    // On a press the top handle is tested first; hitting it
                                    // switches to state 3 so the top handle follows the drag.
                                    this.moved = true;
                                    this.matchedTop = this.hitsSlot(this.topSlot, board, x, y);
                                    if (this.matchedTop) {
                                        this.state = 3;
                                        break;
                                    }
                                    this.matchedBottom = this.hitsSlot(this.bottomSlot, board, x, y);
                                    break;
                                }
                                case 3: {
                                    if (this.matchedBottom) {
                                        this.beginDrag(this.bottomSlot, board, x, y, prevY);
                                        this.moved = true;
                                        break;
                                    }
                                    // A drag that did not start on the grabbed handle is reported
                                    // unhandled to pointerDrag's caller, and no menu will open on
                                    // release.
                                    handled = false;
                                    this.moved = false;
                                    break;
                                }
                                case 4: {
                                    // The release opens the action menu only after a press or
                                    // handle drag in this state.
                                    if (this.moved) {
                                        this.openActionMenu();
                                        this.moved = false;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // State 3 mirrors state 2 with the roles of the top and bottom handles
                            // swapped.
                            if (isKey) {
                                if (isConfirmKey) {
                                    this.openActionMenu();
                                    break;
                                }
                                if (isMoveKey) {
                                    this.stepSlot(board, this.topSlot, keyCode);
                                    this.rebuildPath(board);
                                }
                                break;
                            }
                            if (!isPointer) {
                                break;
                            }
                            switch (pointerType) {
                                case 2: {
                                    this.moved = true;
                                    this.matchedBottom = this.hitsSlot(this.bottomSlot, board, x, y);
                                    if (this.matchedBottom) {
                                        this.state = 2;
                                        break;
                                    }
                                    this.matchedTop = this.hitsSlot(this.topSlot, board, x, y);
                                    break;
                                }
                                case 3: {
                                    if (this.matchedTop) {
                                        this.beginDrag(this.topSlot, board, x, y, prevY);
                                        this.moved = true;
                                        break;
                                    }
                                    handled = false;
                                    this.moved = false;
                                    break;
                                }
                                case 4: {
                                    if (this.moved) {
                                        this.openActionMenu();
                                        this.moved = false;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Any exception during handling cancels the whole selection rather than leaving it
                // half updated.
                this.reset();
            }
            // Every handled event, including cancelled ones, clears pending and forces the board
            // to redraw.
            this.pending = false;
            ++board.renderCount;
            this.screen.invalidate(266);
            return handled;
        }
        return false;
    }
    
    /**
     * Chooses the start handle in up to three steps: the board's cursor node if its first line is
     * visible, otherwise the pointer position if it is on the board, otherwise the first line
     * inside the visible area. The handle is then scrolled into view when placed.
     */
    private void placeStart(final Board board) {
        final Vector lines = board.linesAt(board.cursorBlock, board.cursorIndex);
        boolean placed = false;
        // Visible area as {x, y, width, height} in board coordinates.
        final int[] view = { board.viewX, board.viewY, board.boardWidth, board.boardHeight };
        cursor: {
            if (lines != null && lines.size() > 0) {
                final int[] lineRect = (int[])((Object[])lines.elementAt(0))[1];
                if (StringUtil.inRect(lineRect[0], lineRect[1], view[0], view[1], view[2], view[3])) {
                    final byte[] nodeBytes = Board.nodeBytes(board.cursorBlock, board.cursorIndex);
                    int index = board.cursorIndex;
                    if (nodeBytes[0] == 14) {
                        // skip following nodes whose tag bit is in the mask; give up at tag 15
                        byte[] next;
                        long bit;
                        do {
                            if ((next = Board.nodeBytes(board.cursorBlock, ++index))[0] == 15) {
                                break cursor;
                            }
                        } while (((bit = 1L << next[0]) & ~0x89ffecefddd06L) != bit);
                        // The start goes before the node's first character.
                        setSlot(this.topSlot, board.cursorBlock, index, -1);
                        placed = true;
                    }
                    else {
                        setSlot(this.topSlot, board.cursorBlock, index, -1);
                        placed = true;
                    }
                }
            }
            else if (board.hasPointer() && StringUtil.inRect(board.pointX, board.pointY, view[0], view[1], view[2], view[3])) {
                placed = this.selectAt(board, board.pointX, board.pointY);
            }
        }
        if (!placed) {
            // The fallback search skips the top eighth of the view: with a 320 px board the area
            // starts 40 px below viewY and still ends at the view's bottom.
            view[1] += board.boardHeight >> 3;
            view[3] -= board.boardHeight >> 3;
            // One-element arrays form the walk cursor that rangeFinder.next advances in place; it
            // starts at the root with index -1 and steps forward (1).
            final LayoutBox[] nodes = { board.rootNode };
            final int[] indices = { -1 };
            final int[] point = new int[2];
            Object[] found;
            search:
            while (true) {
                // When no further node lies in the area, found stays null and isEmpty treats it as
                // empty.
                if (board.rangeFinder.next(board.rootNode, -2427716556938503L, view, nodes, indices, 1) == null) {
                    found = null;
                    break;
                }
                final Vector nodeLines;
                if ((nodeLines = board.linesAt(nodes[0], indices[0])) != null) {
                    final int size = nodeLines.size();
                    int lineIndex = -1;
                    short[] breaks = null;
                    // lineIndex counts successive tag 32 lines of one node: it starts at 0 on the
                    // first and the break table is read once per run.
                    for (int i = 0; i < size; ++i) {
                        final Object[] line = (Object[])nodeLines.elementAt(i);
                        final byte[] lineBytes = (byte[])line[0];
                        if (lineBytes[0] == 32 && lineIndex == -1) {
                            lineIndex = 0;
                            final int styleIndex = LayoutBox.readFieldInt(lineBytes, Board.widthTableKey, 1);
                            breaks = (short[])board.widthTables.elementAt(styleIndex);
                        }
                        else if (lineBytes[0] == 32) {
                            ++lineIndex;
                        }
                        else if (lineIndex != -1) {
                            lineIndex = -1;
                        }
                        final int[] rect = (int[])line[1];
                        point[0] = rect[0];
                        point[1] = rect[1];
                        final int height = rect[3];
                        // A line is taken when its top-left lies in the area or when it reaches
                        // the area's bottom edge, so a line taller than the area still counts.
                        if (StringUtil.inRect(point[0], point[1], view[0], view[1], view[2], view[3]) || point[1] + height >= view[1] + view[3]) {
                            short offset = -1;
                            // Starting on a later wrapped line, the offset is the previous line's
                            // break, the index of that line's first character.
                            if (lineBytes[0] == 32 && lineIndex != 0) {
                                offset = breaks[lineIndex - 1];
                            }
                            found = newSlot();
                            setSlot(found, nodes[0], indices[0], offset);
                            break search;
                        }
                    }
                }
            }
            if (!isEmpty(found)) {
                setSlotFrom(this.topSlot, found);
                placed = true;
            }
        }
        if (placed) {
            this.scrollToSlot(board, this.topSlot);
        }
    }
    
    /**
     * Moves a handle by one key step: one character for horizontal keys, or to about the same
     * column on the next or previous line for vertical keys. Work happens on copies and is
     * committed at the end, after the limit checks.
     */
    private void stepSlot(final Board board, final Object[] slot, final int keyCode) {
        if (isEmpty(slot)) {
            return;
        }
        // Codes 1, 2, -2031 and -2033 step backward; every other code steps forward. Codes 1,
        // -2031, 6 and -2032 are vertical.
        final int step = keyCode != 1 && keyCode != 2 && keyCode != -2031 && keyCode != -2033 ? 1 : -1;
        final boolean backward = step == -1;
        final boolean vertical = keyCode == 1 || keyCode == -2031 || keyCode == 6 || keyCode == -2032;
        final byte[] nodeBytes = Board.nodeBytes(slotNode(slot), slotIndex(slot));
        byte[] firstBytes = null;
        boolean limitReached = false;
        int cost = this.pathCost;
        final Object[] other = (slot == this.topSlot) ? this.bottomSlot : this.topSlot;
        // The handle whose node record heads path is the first one; this decides whether a step
        // grows or shrinks the selection.
        if (this.path.size() != 0) {
            firstBytes = (byte[])this.path.firstElement();
        }
        final Object[] firstSlot;
        final Object[] lastSlot;
        if (nodeBytes == firstBytes) {
            firstSlot = slot;
            lastSlot = other;
        }
        else {
            firstSlot = other;
            lastSlot = slot;
        }
        // target collects the accepted position; probe tests the next candidate for the limit
        // check before target takes it.
        final Object[] target = copySlot(slot);
        final Object[] probe = copySlot(slot);
        final LayoutBox startNode = slotNode(target);
        final int startIndex = slotIndex(target);
        int offset = slotOffset(target);
        int[] startRect = null;
        int[] lineRect = null;
        boolean lineChanged = false;
        // For vertical moves startRect is the caret before moving; lineRect becomes the first
        // caret found on another line.
        if (vertical) {
            lineRect = startRect = slotRect(target, board);
        }
        final LayoutBox[] nodes = { startNode };
        final int[] indices = { startIndex };
        byte[] current = Board.nodeBytes(startNode, startIndex);
        boolean enteredNode = false;
        while (true) {
            int length = 1;
            final boolean isText = Board.isTextTag(current[0]);
            if (isText) {
                length = LayoutBox.textLength(current, board);
            }
            while (true) {
                done: {
                    nodeEnd: {
                        final boolean stepped;
                        if (enteredNode) {
                            // Entering a node puts the caret at its last character when going
                            // backward (offset 0 for a one-position non-text node) or before its
                            // first character when going forward.
                            offset = backward ? (isText ? length - 1 : 0) : -1;
                            enteredNode = false;
                            stepped = false;
                        }
                        else {
                            // Going backward from offset -1, or forward from the last character,
                            // leaves the node; a non-text node has length 1, so only -1 and 0.
                            if (backward && offset >= 0) {
                                --offset;
                            }
                            else {
                                if (backward || offset >= length - 1) {
                                    break nodeEnd;
                                }
                                ++offset;
                            }
                            stepped = true;
                        }
                        setSlot(probe, nodes[0], indices[0], offset);
                        // The cost check runs only while both handles exist and the probe is not
                        // on the other handle's exact position.
                        if (!isEmpty(this.topSlot) && !isEmpty(this.bottomSlot) && !sameSlotBounds(other, probe)) {
                            if (isSameSlot(other, probe)) {
                                // In the other handle's node the cost is the offset distance; it
                                // is refused only if it passes maxCost and also exceeds the
                                // current pathCost, so with maxCost 100 and pathCost 150 a
                                // distance of 149 still passes and the selection can shrink.
                                if ((cost = Math.abs(slotOffset(other) - slotOffset(probe))) > this.maxCost && cost > this.pathCost) {
                                    limitReached = true;
                                    break nodeEnd;
                                }
                            }
                            else if (stepped) {
                                // A step grows the selection when the first handle goes backward
                                // or the last goes forward, and shrinks it otherwise; steps onto a
                                // newly entered node add nothing.
                                if (slot == firstSlot && backward || slot == lastSlot && !backward) {
                                    ++cost;
                                    if (cost > this.maxCost) {
                                        limitReached = true;
                                        break nodeEnd;
                                    }
                                }
                                else {
                                    --cost;
                                }
                            }
                        }
                        setSlot(target, nodes[0], indices[0], offset);
                        if (vertical) {
                            final int[] rect = slotRect(target, board);
                            // Backward: keep stepping until a caret lies fully above the start,
                            // then go on while it stays on that line and right of the start
                            // column.
                            if (backward) {
                                if (lineChanged) {
                                    if (rect[0] > startRect[0] && !isAbove(rect, lineRect)) {
                                        continue;
                                    }
                                    break done;
                                }
                                if (lineChanged = isAbove(rect, startRect)) {
                                    lineRect = rect;
                                }
                                continue;
                            }
                            // Forward: keep stepping until a caret lies fully below the start,
                            // then go on while it stays on that line and left of the start column.
                            if (!lineChanged) {
                                if (lineChanged = isAbove(startRect, rect)) {
                                    lineRect = rect;
                                }
                                continue;
                            }
                            if (rect[0] < startRect[0] && !isAbove(lineRect, rect)) {
                                continue;
                            }
                        }
                        break done;
                    }
                    if (!limitReached) {
                        // At a node end the walk moves to the next node in the step direction;
                        // with no node left, or with the limit reached, the last accepted position
                        // is committed.
                        enteredNode = true;
                        if ((current = board.rangeFinder.next(board.rootNode, -2427716556938503L, null, nodes, indices, step)) != null) {
                            break;
                        }
                    }
                }
                // The handle only moves after scrolling to the new position, and keeps the last
                // position that passed the limit check.
                this.scrollToSlot(board, target);
                setSlotFrom(slot, target);
                if (limitReached) {
                    AppMidlet.getInstance().showError(new String[] { Resources.getString(382) });
                }
                return;
            }
        }
    }
    
    /**
     * Scrolls the board so the caret keeps a margin of one eighth of the board height: with a 320
     * px board at viewY 1000 the margin is 40, a caret at y 1020 gives delta -20, and a 20 px
     * caret at y 1290 gives delta 30.
     */
    private boolean scrollToSlot(final Board board, final Object[] slot) {
        boolean scrolled = false;
        final int[] rect = slotRect(slot, board);
        final int margin = board.boardHeight >> 3;
        int delta;
        if ((delta = rect[1] - (board.viewY + margin)) < 0 || (delta = rect[1] + rect[2] - (board.viewY + board.boardHeight - margin)) > 0) {
            scrolled = board.scrollBy(0, delta);
        }
        // The screen is invalidated only when the board reports that it scrolled.
        if (scrolled) {
            this.screen.invalidate(112);
        }
        return scrolled;
    }
    
    private static boolean isAbove(final int[] rect, final int[] other) {
        // True when rect ends at or above the top of other, so touching rectangles count as above.
        if (rect[1] + rect[2] <= other[1]) {
            return true;
        }
        return false;
    }
    
    /**
     * Compares caret positions in reading order: earlier when higher up, or on the same y and
     * further left. Empty slots are never ahead.
     */
    private static boolean isAheadOf(final Board board, final Object[] slot, final Object[] other) {
        if (!isEmpty(slot) && !isEmpty(other)) {
            final int[] slotRect = slotRect(slot, board);
            final int[] otherRect = slotRect(other, board);
            if ((slotRect[1] == otherRect[1] && slotRect[0] < otherRect[0]) || slotRect[1] < otherRect[1]) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Recomputes path and pathCost, but only when both handles exist and one has moved since paint
     * last synced the backups; the Finish command is offered afterwards in every case.
     */
    private void rebuildPath(final Board board) {
        if (!isEmpty(this.topSlot) && !isEmpty(this.bottomSlot) && (!sameSlotBounds(this.topSlot, this.topBackup) || !sameSlotBounds(this.bottomSlot, this.bottomBackup))) {
            this.path.removeAllElements();
            this.pathCost = 0;
            // With both handles in one node the path is that one record, and the cost is the
            // offset distance for text nodes and 0 otherwise.
            if (isSameSlot(this.topSlot, this.bottomSlot)) {
                final byte[] nodeBytes;
                if (Board.isTextTag((nodeBytes = Board.nodeBytes(slotNode(this.topSlot), slotIndex(this.topSlot)))[0])) {
                    this.pathCost += Math.abs(slotOffset(this.topSlot) - slotOffset(this.bottomSlot));
                }
                this.path.addElement(nodeBytes);
            }
            else {
                final LayoutBox[] nodes = { board.rootNode };
                final int[] indices = { -1 };
                boolean started = false;
                boolean startedAtTop = false;
                boolean finished = false;
                // The walk mask has one bit per tag: it starts with the two handles' tags and tags
                // 0 and 32.
                long mask = 0L | 1L << slotTag(this.topSlot) | 1L << slotTag(this.bottomSlot) | 1L | 0x100000000L;
                LayoutBox previous = null;
                byte[] nodeBytes;
                do {
                    if ((nodeBytes = board.rangeFinder.next(board.rootNode, mask, null, nodes, indices, 1)) != null) {
                        boolean atSlot;
                        if (started) {
                            // After the first handle is met, the walk finishes at the other
                            // handle; startedAtTop records which one came first.
                            if (atSlot = isAt(startedAtTop ? this.bottomSlot : this.topSlot, nodes[0], indices[0])) {
                                finished = true;
                            }
                        }
                        else {
                            if (atSlot = isAt(this.topSlot, nodes[0], indices[0])) {
                                started = true;
                                startedAtTop = true;
                            }
                            else if (atSlot = isAt(this.bottomSlot, nodes[0], indices[0])) {
                                started = true;
                            }
                            if (started) {
                                if (previous == null) {
                                    previous = nodes[0];
                                }
                                // Once inside the selection the mask takes in more tags, so the
                                // records between the handles are also visited.
                                mask |= 0x40381006L;
                            }
                        }
                        if (started) {
                            switch (nodeBytes[0]) {
                                case 0:
                                case 32: {
                                    // Moving into text of another box closes the previous box with
                                    // a break, except for a tag 21 box that is not its parent's
                                    // last child.
                                    if (previous != nodes[0] && (previous.data[0] != 21 || (previous.data[0] == 21 && previous.parent != null && previous.parent.indexOfChild(previous) == previous.parent.childCount - 1))) {
                                        this.addToPath(previous.data);
                                    }
                                    previous = nodes[0];
                                    final int textLength = LayoutBox.textLength(nodeBytes, board);
                                    // For a text length of 10, a start offset of 3 adds 6
                                    // characters (4 to 9), an end offset of 2 adds 3 (0 to 2), and
                                    // a text fully inside adds all 10.
                                    final int added = atSlot
                                            ? finished ? slotOffset(startedAtTop ? this.bottomSlot : this.topSlot) + 1
                                            : textLength - 1 - slotOffset(startedAtTop ? this.topSlot : this.bottomSlot) : textLength;
                                    this.pathCost += added;
                                    this.path.addElement(nodeBytes);
                                    break;
                                }
                                case 1:
                                case 19:
                                case 20:
                                case 21: {
                                    // Container tags step the walk into the child box, with index
                                    // -1 as at the root.
                                    nodes[0] = (LayoutBox)nodes[0].children[indices[0]];
                                    indices[0] = -1;
                                    if (nodeBytes[0] != 21) {
                                        this.addToPath(nodeBytes);
                                    }
                                    break;
                                }
                                case 2:
                                case 12: {
                                    this.addToPath(nodeBytes);
                                    break;
                                }
                                default: {
                                    this.path.addElement(nodeBytes);
                                    break;
                                }
                            }
                        }
                        if (finished) {
                            break;
                        }
                    }
                } while (nodeBytes != null);
            }
            // Going over the limit shows the limit message; being under it hides the tooltip.
            if (this.pathCost > this.maxCost) {
                this.overLimit = true;
                AppMidlet.getInstance().showError(new String[] { Resources.getString(382) });
            }
            else {
                this.overLimit = false;
                AppMidlet.getInstance().hideTooltip();
            }
        }
        // Finish is offered only for a non-empty selection within the limit.
        this.screen.setMenuItems((this.pathCost != 0 && !this.overLimit) ? this.finishAction : null, this.backAction);
    }
    
    /**
     * Adds a break record only if the path is empty or its last record is not a break and not this
     * same record, so runs of breaks collapse into one; each added break counts 1 in pathCost.
     */
    private void addToPath(final byte[] nodeBytes) {
        if (nodeBytes[0] == 2 || nodeBytes[0] == 1 || nodeBytes[0] == 12 || nodeBytes[0] == 20 || nodeBytes[0] == 19 || nodeBytes[0] == 21) {
            boolean add = false;
            if (this.path.size() != 0) {
                final byte[] last = (byte[])this.path.lastElement();
                if (nodeBytes != last && last[0] != 2 && last[0] != 1 && last[0] != 12 && last[0] != 20 && last[0] != 19 && last[0] != 21) {
                    add = true;
                }
            }
            else {
                add = true;
            }
            if (add) {
                ++this.pathCost;
                this.path.addElement(nodeBytes);
            }
        }
    }
    
    /**
     * Matches a slot position by node identity and index, ignoring the offset.
     */
    private static boolean isAt(final Object[] slot, final LayoutBox layoutBox, final int index) {
        if (slotNode(slot) == layoutBox && slotIndex(slot) == index) {
            return true;
        }
        return false;
    }
    
    /**
     * True when the slot's node record is this very array; records are compared by reference.
     */
    private static boolean holds(final Object[] slot, final byte[] nodeBytes) {
        if (Board.nodeBytes(slotNode(slot), slotIndex(slot)) == nodeBytes) {
            return true;
        }
        return false;
    }
    
    /**
     * Same node and index, any offset; sameSlotBounds also compares offsets.
     */
    private static boolean isSameSlot(final Object[] slot, final Object[] other) {
        if (slotNode(slot) == slotNode(other) && slotIndex(slot) == slotIndex(other)) {
            return true;
        }
        return false;
    }
    
    /**
     * A null slot counts as empty too.
     */
    private static boolean isEmpty(final Object[] slot) {
        if (slotNode(slot) == null) {
            return true;
        }
        return false;
    }
    
    /**
     * Sets the start handle from the caret nearest to the point; false when no node lies in the
     * band at y.
     */
    private boolean selectAt(final Board board, final int x, final int y) {
        final Object[] slot;
        if (!isEmpty(slot = findSlot(board, x, y))) {
            setSlotFrom(this.topSlot, slot);
            return true;
        }
        return false;
    }
    
    /**
     * Moves a slot to the position nearest the point. While the selection is over the limit
     * (overLimit), moves that would enlarge it further are refused with the limit message; a move
     * that shrinks it clears the flag.
     */
    private void moveSlotTo(final Board board, final Object[] slot, final int x, final int y, final int prevY) {
        // Any exception leaves the handle where it was.
        try {
            final Object[] found;
            if ((found = findSlot(board, x, y)) == null) {
                return;
            }
            Object[] other = null;
            // The limit guard works only while dragging in states 2 or 3 with a path; isAheadOf
            // compares reading order of carets.
            if (this.overLimit && (this.state == 2 || this.state == 3) && this.path.size() != 0) {
                final byte[] nodeBytes = Board.nodeBytes(slotNode(slot), slotIndex(slot));
                final byte[] first = (byte[])this.path.firstElement();
                final byte[] last = (byte[])this.path.lastElement();
                if (isSameSlot(slot, found)) {
                    if (slot == this.bottomSlot) {
                        other = this.topSlot;
                    }
                    else if (slot == this.topSlot) {
                        other = this.bottomSlot;
                    }
                    // In one node, a handle whose offset is above the other's is the later one, so
                    // moving it later is refused; the earlier handle may not move earlier.
                    if (slotOffset(other) < slotOffset(slot)) {
                        if (isAheadOf(board, slot, found)) {
                            AppMidlet.getInstance().showError(new String[] { Resources.getString(382) });
                            return;
                        }
                    }
                    else if (isAheadOf(board, found, slot)) {
                        AppMidlet.getInstance().showError(new String[] { Resources.getString(382) });
                        return;
                    }
                }
                else {
                    // In other nodes, the handle in the path's first node may not move earlier and
                    // the one in the last node may not move later; any other move clears
                    // overLimit.
                    if (nodeBytes == first && isAheadOf(board, found, slot)) {
                        AppMidlet.getInstance().showError(new String[] { Resources.getString(382) });
                        return;
                    }
                    if (nodeBytes == last && isAheadOf(board, slot, found)) {
                        AppMidlet.getInstance().showError(new String[] { Resources.getString(382) });
                        return;
                    }
                    this.overLimit = false;
                }
            }
            if (isEmpty(found)) {
                // A result with no node scrolls the board by the pointer's vertical movement
                // instead.
                board.scrollBy(0, y - prevY);
                this.deferred = false;
                return;
            }
            if (sameSlotBounds(slot, found)) {
                // On a node taller than the board, a drag that finds the same position scrolls by
                // one eighth of the board height in the pointer's direction (40 px for a 320 px
                // board), so the handle can get through the node.
                if (LayoutBox.childHeight(board, slotNode(slot), slotIndex(slot)) >= board.boardHeight) {
                    board.scrollBy(0, (y - prevY < 0) ? (-(board.boardHeight >>> 3)) : (board.boardHeight >>> 3));
                }
            }
            else {
                this.scrollToSlot(board, found);
                setSlotFrom(slot, found);
            }
        }
        catch (Exception ex) {}
    }
    
    // nearest slot to the point within a thin band at y
    private static Object[] findSlot(final Board board, final int x, final int y) {
        // Tests every caret position (offset -1 to the last character) of every node in a 3 px
        // band across the board width, and keeps the one with the smallest squared distance;
        // earlier candidates win ties. A caret at (10, 5) and point (13, 9) give 9 + 16 = 25. Null
        // when no node lies in the band.
        final LayoutBox[] nodes = { board.rootNode };
        final int[] indices = { -1 };
        final int[] area = { 0, y, board.boardWidth, 3 };
        Object[] probe = null;
        Object[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        byte[] nodeBytes;
        do {
            if ((nodeBytes = board.rangeFinder.next(board.rootNode, -2427716556938503L, area, nodes, indices, 1)) != null) {
                if (probe == null) {
                    best = newSlot();
                    setSlot(best, nodes[0], indices[0], -1);
                    probe = newSlot();
                }
                probe[0] = nodes[0];
                setSlotIndex(probe, indices[0]);
                int lastOffset = 0;
                if (Board.isTextTag(nodeBytes[0])) {
                    lastOffset = LayoutBox.textLength(nodeBytes, board) - 1;
                }
                for (int offset = -1; offset <= lastOffset; ++offset) {
                    setSlotOffset(probe, offset);
                    final int[] rect = slotRect(probe, board);
                    final int distance = Math.abs((rect[0] - x) * (rect[0] - x) + (rect[1] - y) * (rect[1] - y));
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        setSlotFrom(best, probe);
                    }
                }
            }
        } while (nodeBytes != null);
        return best;
    }
    
    /**
     * The hit box is square, (2 × icon + 1) pixels, centred on the caret x. With 16 px icons the
     * top handle's box runs from 25 px above the caret top to 8 px below it, the bottom handle's
     * from 9 px above the caret bottom to 24 px below.
     */
    private boolean hitsSlot(final Object[] slot, final Board board, final int x, final int y) {
        final int[] slotRect = slotRect(slot, board);
        if (slot == this.topSlot) {
            return StringUtil.inRect(x, y, slotRect[0] - this.iconWidth - 1, slotRect[1] - this.iconHeight * 3 / 2 - 1, (this.iconWidth << 1) + 1, (this.iconHeight << 1) + 1);
        }
        return StringUtil.inRect(x, y, slotRect[0] - this.iconWidth - 1, slotRect[1] + slotRect[2] - this.iconHeight / 2 - 1, (this.iconWidth << 1) + 1, (this.iconHeight << 1) + 1);
    }
    
    /**
     * Tag byte of the slot's node record.
     */
    private static int slotTag(final Object[] slot) {
        return Board.nodeBytes(slotNode(slot), slotIndex(slot))[0];
    }
    
    /**
     * Area of a caret with its handle image: the top handle (withIcon) grows upward by the icon
     * height, the other grows downward by the marker height; the width is the image width plus 2,
     * centred on the caret.
     */
    private int[] expandedRect(final Board board, final Object[] slot, final boolean withIcon) {
        final int[] rect = new int[4];
        final int[] slotRect = slotRect(slot, board);
        rect[0] = slotRect[0] - ((withIcon ? this.iconWidth : this.markerWidth) >> 1);
        rect[1] = slotRect[1] - (withIcon ? this.iconHeight : 0);
        rect[2] = (withIcon ? this.iconWidth : this.markerWidth);
        rect[2] += 2;
        rect[3] = slotRect[2] + (withIcon ? this.iconHeight : this.markerHeight);
        return rect;
    }
    
    private void openActionMenu() {
        // The menu opens only for a non-empty selection; a fresh menu is built each time.
        if (this.path != null && this.path.size() > 0 && this.pathCost > 0) {
            this.screen.currentTab().prepareMenu(createMenu(), this.screen.currentTab().getCurrentItem(), -1);
        }
    }
    
    public static TextSelection getInstance() {
        return instance;
    }
    
    /**
     * Starts a selection (command 0 moves state 0 to 1) and then sets the limit, which is capped
     * at 2048 on low-memory devices.
     */
    public final void init() {
        this.sendEvent(-1, 0, 0);
        final int maxCost = AppMidlet.getMaxCost();
        this.maxCost = (Platform.isLowMemory() ? Math.min(2048, maxCost) : maxCost);
    }
    
    /**
     * Cancels an active selection, then stopDrag wakes dragLoop, which returns because the state
     * is 0.
     */
    public final void finishDrag() {
        if (this.isActive()) {
            this.sendEvent(-1, 0, 1);
        }
        stopDrag();
    }
    
    /**
     * Stops the auto-scroll of a drag (dragLoop waits again) and keeps the selection: a press on
     * the page goes on to the selection handles.
     */
    public final void stopDrag() {
        this.deferred = false;
        if (this.waiting) {
            synchronized (this) {
                this.notify();
            }
        }
    }
    
    private static int slotOffset(final Object[] slot) {
        // A null slot or index array reads as offset -1, the same as "before the first character".
        if (slot != null && slot[1] != null) {
            return ((int[])slot[1])[1];
        }
        return -1;
    }
    
    private static int slotIndex(final Object[] slot) {
        if (slot != null && slot[1] != null) {
            return ((int[])slot[1])[0];
        }
        return -1;
    }
    
    private static LayoutBox slotNode(final Object[] slot) {
        return (slot == null) ? null : ((LayoutBox)slot[0]);
    }
    
    public final boolean isActive() {
        return this.state != 0;
    }
    
    /**
     * Returns false only when there is no page or no selection; while selecting it consumes the
     * key even when it neither moves a handle nor reaches the page. On touch screens every key
     * goes to the page.
     */
    public final boolean handleInput(final PageStack pageStack, final int keyType, final int keyCode) {
        if (pageStack == null || !this.isActive()) {
            return false;
        }
        final boolean touchDevice;
        if (!(touchDevice = Platform.isTouchScreen()) && (KeyMapper.isDirectionKey(keyCode) || KeyMapper.isDirectionAction(keyCode) || keyCode == -2035 || keyCode == 8)) {
            this.pressKey(keyType, keyCode);
        }
        // The soft keys reach the page's commands too, so Finish and Back (onAction) can end the selection.
        else if (touchDevice || KeyMapper.isPageKey(keyCode) || KeyMapper.isSoftKey(keyCode)) {
            pageStack.dispatchPageEvent(keyCode, keyType, new int[1]);
        }
        return true;
    }
    
    public final void pointerDown(final int x, final int y) {
        this.handleEvent(2, x, y, y);
    }
    
    public final boolean pointerDrag(final int x, final int y, final int prevY) {
        return this.handleEvent(3, x, y, prevY);
    }
    
    public final void pointerUp(final int x, final int y) {
        // The matched flags are cleared only after the release was handled, since the release
        // logic depends on the press.
        this.handleEvent(4, x, y, y);
        this.pending = false;
        this.matchedTop = false;
        this.matchedBottom = false;
    }
    
    public final int getState() {
        if (this.isActive()) {
            return this.state;
        }
        return 0;
    }
    
    private static boolean sameSlotBounds(final Object[] slot, final Object[] other) {
        if (slot == null || other == null || slotNode(slot) != slotNode(other) || slotIndex(slot) != slotIndex(other) || slotOffset(slot) != slotOffset(other)) {
            return false;
        }
        return true;
    }
    
    public final void suspend() {
        this.pending = true;
    }
    
    public final void resume() {
        this.pending = false;
    }
    
    /**
     * Adds the screen areas to repaint for the handles: in state 1 the start handle's area, grown
     * by 1 px on each side; in states 2 and 3 a full-width band covering the moving handle's old
     * and new areas, plus the other handle's area.
     */
    public final void collectRects(final Vector rects) {
        if (rects == null || !this.isActive()) {
            return;
        }
        final Board currentItem = this.screen.currentTab().getCurrentItem();
        switch (this.state) {
            case 1: {
                if (isEmpty(this.topBackup)) {
                    return;
                }
                final int[] rect = this.expandedRect(currentItem, this.topBackup, true);
                --rect[0];
                --rect[1];
                rect[2] += 2;
                rect[3] += 2;
                rects.addElement(rect);
                break;
            }
            case 2:
            case 3: {
                if (isEmpty(this.bottomBackup)) {
                    return;
                }
                // State 3 means the top handle is the one moving.
                final boolean top = 3 == this.state;
                final int[] rect = this.expandedRect(currentItem, top ? this.topBackup : this.bottomBackup, top);
                final int[] rect2 = this.expandedRect(currentItem, top ? this.topSlot : this.bottomSlot, top);
                final int[] band = new int[4];
                band[0] = 0;
                band[1] = Math.min(rect[1], rect2[1]);
                band[2] = currentItem.boardWidth;
                band[3] = Math.max(rect[1] + rect[3], rect2[1] + rect2[3]) - band[1];
                rects.addElement(band);
                rects.addElement(this.expandedRect(currentItem, !top ? this.topBackup : this.bottomBackup, !top));
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final boolean onAction(final Command2 command) {
        if (this.isActive()) {
            if (this.startAction == command) {
                // Start acts as the confirm key, fixing the start handle.
                this.pressKey(1, -2035);
            }
            else if (this.finishAction == command) {
                // Finish is the confirm key of states 2 and 3, which opens the action menu.
                this.sendEvent(1, -2035, -1);
            }
            else if (this.backAction == command) {
                // Back cancels the selection and wakes a waiting dragLoop so it can end.
                this.sendEvent(-1, 0, 1);
                if (this.waiting) {
                    synchronized (this) {
                        this.notify();
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    public final boolean isHighlighted(final byte[] nodeBytes) {
        // Outside a selection the match of find (Board.selection) is highlighted as a range is.
        if (foundRange(nodeBytes) != null) {
            return true;
        }
        if (this.isActive() && this.path != null) {
            final int size;
            if ((size = this.path.size()) != 0) {
                try {
                    // A node is in the selection when the path holds that exact array.
                    for (int i = 0; i < size; ++i) {
                        if (nodeBytes == this.path.elementAt(i)) {
                            return true;
                        }
                    }
                    return false;
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * Menu of four items; openActionMenu builds a new one each time it opens.
     */
    private static Menu createMenu() {
        final Menu menu;
        (menu = new Menu()).addItem(Resources.getString(296), 94);
        menu.addItem(Resources.getString(276), 5);
        menu.addItem(Resources.getString(315), 63);
        menu.addItem(Resources.getString(324), 96);
        return menu;
    }
    
    /**
     * Draws nothing and returns false when idle. The live slots are copied into the backups first,
     * so drawing, hit regions and the next rebuildPath check all use the same positions.
     */
    public final boolean paint(final Graphics2 g, final Board board) {
        if (!this.isActive()) {
            return false;
        }
        final int color = AppConfig.isNightMode() ? 1477317 : 40167;
        setSlotFrom(this.topBackup, this.topSlot);
        setSlotFrom(this.bottomBackup, this.bottomSlot);
        final int[] topRect = slotRect(this.topBackup, board);
        g.save();
        g.setColor(color);
        if (topRect != null) {
            // The 2 px caret bar is kept inside the board's right edge.
            final int x = Math.min(topRect[0], board.boardWidth - 2);
            g.fillRect(x, topRect[1], 2, topRect[2]);
            final Image image;
            if ((image = Resources.getImage(53)) != null) {
                // The top handle image hangs above the caret (bottom anchor); the bottom handle
                // image sits below it (top anchor).
                g.drawImage(image, x + 1, topRect[1], Graphics.BOTTOM | Graphics.HCENTER);
            }
            AppMidlet.getInstance().addHitRegion(new int[] { x, topRect[1], 2, topRect[2] });
        }
        final int[] bottomRect;
        if ((bottomRect = slotRect(this.bottomBackup, board)) != null) {
            final int x = Math.min(bottomRect[0], board.boardWidth - 2);
            g.fillRect(x, bottomRect[1], 2, bottomRect[2]);
            final Image image;
            if ((image = Resources.getImage(53)) != null) {
                g.drawImage(image, x + 1, bottomRect[1] + bottomRect[2], Graphics.TOP | Graphics.HCENTER);
            }
            AppMidlet.getInstance().addHitRegion(new int[] { x, bottomRect[1], 2, bottomRect[2] });
        }
        g.restore();
        return true;
    }
    
    /**
     * Returns the selected character range {start, end} of a node, end exclusive. In one node the
     * range runs from the lower offset + 1 to the higher offset + 1. In the path's first node it
     * runs from the handle offset + 1 to the length (offset 3 of 10 gives {4, 10}); in the last
     * node from 0 to offset + 1; in between the whole text.
     */
    public final int[] rangeFor(final byte[] nodeBytes) {
        final int[] found = foundRange(nodeBytes);
        if (found != null) {
            return found;
        }
        final Board currentItem = this.screen.currentTab().getCurrentItem();
        final int topOffset = slotOffset(this.topSlot);
        final int bottomOffset = slotOffset(this.bottomSlot);
        final byte[] first = (byte[])this.path.elementAt(0);
        final byte[] last = (byte[])this.path.elementAt(this.path.size() - 1);
        if (isSameSlot(this.topSlot, this.bottomSlot)) {
            if (topOffset < bottomOffset) {
                return new int[] { topOffset + 1, bottomOffset + 1 };
            }
            return new int[] { bottomOffset + 1, topOffset + 1 };
        }
        if (nodeBytes == first) {
            final int offset = slotOffset(holds(this.topSlot, nodeBytes) ? this.topSlot : this.bottomSlot);
            final int length = LayoutBox.textLength(nodeBytes, currentItem);
            // An offset at or past the last character gives an empty range at the text's end.
            if (offset + 1 > length) {
                return new int[] { length, length };
            }
            return new int[] { offset + 1, length };
        }
        if (nodeBytes == last) {
            final int offset = slotOffset(holds(this.topSlot, nodeBytes) ? this.topSlot : this.bottomSlot);
            return new int[] { 0, offset + 1 };
        }
        return new int[] { 0, LayoutBox.textLength(nodeBytes, currentItem) };
    }
    
    /** The range of find's match in the text node of the page shown, null outside it or while selecting. */
    private int[] foundRange(final byte[] nodeBytes) {
        final AppMidlet app = AppMidlet.getInstance();
        if (this.isActive() || app == null || app.currentTab() == null || app.currentTab().getCurrentItem() == null) {
            return null;
        }
        return app.currentTab().getCurrentItem().selectionIn(nodeBytes);
    }
    
    /**
     * Returns null when idle and ends the selection in every case through finishDrag, so it can be
     * read only once.
     */
    public final String getSelectedText() {
        String result;
        if (!this.isActive()) {
            result = null;
        }
        else {
            this.spaceCount = 0;
            final Board currentItem = this.screen.currentTab().getCurrentItem();
            String text = null;
            final StringBuffer sb = new StringBuffer();
            if (!sameSlotBounds(this.topSlot, this.bottomSlot)) {
                if (isSameSlot(this.topSlot, this.bottomSlot)) {
                    final byte[] nodeBytes = Board.nodeBytes(slotNode(this.topSlot), slotIndex(this.topSlot));
                    // Offsets 2 and 6 give start 3 and end 6, so characters 3 to 6 are taken.
                    final int start = Math.min(slotOffset(this.topSlot), slotOffset(this.bottomSlot)) + 1;
                    final int end = Math.max(slotOffset(this.topSlot), slotOffset(this.bottomSlot));
                    sb.append(LayoutBox.textOf(nodeBytes, currentItem).substring(start, Math.max(end + 1, start)));
                    text = sb.toString();
                }
                else if (this.path != null && this.path.size() > 0) {
                    for (int i = 0; i < this.path.size(); ++i) {
                        final byte[] nodeBytes = (byte[])this.path.elementAt(i);
                        // Tag 30 becomes a space and is counted in spaceCount. Break tags become
                        // newlines, and other non-text nodes add nothing.
                        if (nodeBytes[0] == 30) {
                            sb.append(' ');
                            ++this.spaceCount;
                        }
                        else if (nodeBytes[0] != 2 && nodeBytes[0] != 1 && nodeBytes[0] != 12 && nodeBytes[0] != 20 && nodeBytes[0] != 19 && nodeBytes[0] != 21) {
                            if (Board.isTextTag(nodeBytes[0])) {
                                final String nodeText = LayoutBox.textOf(nodeBytes, currentItem);
                                int start;
                                int end;
                                if (i == 0) {
                                    start = slotOffset(holds(this.topSlot, nodeBytes) ? this.topSlot : this.bottomSlot) + 1;
                                    end = nodeText.length() - 1;
                                }
                                else if (i == this.path.size() - 1) {
                                    start = 0;
                                    end = slotOffset(holds(this.topSlot, nodeBytes) ? this.topSlot : this.bottomSlot);
                                }
                                else {
                                    start = 0;
                                    end = nodeText.length() - 1;
                                }
                                sb.append(nodeText.substring(start, Math.max(end + 1, start)));
                            }
                        }
                        else {
                            sb.append('\n');
                        }
                    }
                    // Multi-node text is trimmed, so breaks at either end are dropped.
                    text = sb.toString().trim();
                }
            }
            result = text;
        }
        this.finishDrag();
        return result;
    }
    
    /** A selection is made (as openActionMenu offers its menu): its text can be taken. */
    public final boolean hasSelection() {
        return this.isActive() && this.path != null && this.path.size() > 0 && this.pathCost > 0;
    }
    
    /**
     * True when the page is not modal, the board is not busy and has content, and at least one
     * node anywhere in the tree matches the walk mask.
     */
    public final boolean hasSelectableText() {
        final PageStack pageStack;
        final Board currentItem = (pageStack = this.screen.currentTab()).getCurrentItem();
        if (!pageStack.isModal() && !currentItem.isBusy() && currentItem.hasContent()) {
            final LayoutBox[] nodes = { currentItem.rootNode };
            final int[] indices = { -1 };
            if (currentItem.rangeFinder.next(currentItem.rootNode, -2427716556938503L, null, nodes, indices, 1) != null) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean isInBottomBand() {
        return StringUtil.inRect(TextSelection.pointerX, TextSelection.pointerY, 0, AppMidlet.getInstance().getHeight() - TextSelection.bandHeight, AppMidlet.getInstance().getWidth(), TextSelection.bandHeight);
    }
    
    private static boolean isInTopBand() {
        return StringUtil.inRect(TextSelection.pointerX, TextSelection.pointerY, 0, 0, AppMidlet.getInstance().getWidth(), TextSelection.bandHeight);
    }
    
    // auto-scrolls while the pointer stays in the top or bottom band
    public final void dragLoop() {
        final Board currentItem = this.screen.currentTab().getCurrentItem();
        // The loop ends when the selection passes the limit or the state returns to 0.
        while (!this.overLimit) {
            if (this.state == 0) {
                return;
            }
            if (!this.deferred) {
                try {
                    this.waiting = true;
                    // Only a new beginDrag in a band (or finishDrag) resumes the scrolling. deferred
                    // is read again under the lock, so a beginDrag since the read above is not lost.
                    synchronized (this) {
                        if (!this.deferred) {
                            this.wait();
                        }
                    }
                }
                catch (Exception ex) {}
            }
            else if (isInTopBand()) {
                // Each step moves the dragged handle one line (font height + 1, e.g. 15 px for a
                // 14 px font) beyond the last touch point and advances touchY by the same amount;
                // the 150 ms pause sets the scroll speed.
                final int lineStep = StringUtil.fontHeight(currentItem.fontHeight) + 1;
                this.moveSlotTo(currentItem, this.pendingSlot, this.touchX, this.touchY - lineStep, this.touchY);
                this.rebuildPath(currentItem);
                this.touchY -= lineStep;
                this.screen.refreshScreen();
            }
            else if (isInBottomBand()) {
                final int lineStep = StringUtil.fontHeight(currentItem.fontHeight) + 1;
                this.moveSlotTo(currentItem, this.pendingSlot, this.touchX, this.touchY + lineStep, this.touchY);
                this.rebuildPath(currentItem);
                this.touchY += lineStep;
                this.screen.refreshScreen();
            }
            StringUtil.sleep(150L);
        }
    }
    
    /**
     * Moves the handle at once when the pointer is outside both bands, or when touchY is outside
     * the range of contentHeight minus the band height; otherwise it marks the drag deferred,
     * keeps the handle for dragLoop and starts a worker thread or wakes the waiting one.
     */
    private void beginDrag(final Object[] slot, final Board board, final int x, final int y, final int prevY) {
        if (this.touchY <= board.contentHeight - TextSelection.bandHeight && this.touchY >= TextSelection.bandHeight) {
            if (!isInBottomBand() && !isInTopBand()) {
                this.deferred = false;
                this.moveSlotTo(board, slot, x, y, prevY);
                this.rebuildPath(board);
            }
            else {
                this.deferred = true;
                this.pendingSlot = slot;
                // A worker is started only when none is running; a running one is notified only
                // while it waits.
                if (this.worker == null || !this.worker.isAlive()) {
                    this.worker = new WorkerThread(19, null);
                    this.waiting = false;
                    this.worker.start();
                    return;
                }
                if (this.waiting) {
                    synchronized (this) {
                        this.notify();
                    }
                    return;
                }
            }
            return;
        }
        this.deferred = false;
        this.moveSlotTo(board, slot, x, y, prevY);
        this.rebuildPath(board);
    }
    
    static {
        // Needs AppMidlet.getInstance to exist when the class loads.
        bandHeight = AppMidlet.getInstance().getHeight() / 5;
        TextSelection.pointerX = 0;
        TextSelection.pointerY = 0;
    }
}
