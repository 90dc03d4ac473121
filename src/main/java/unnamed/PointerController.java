/*
 * Turns raw pointer events into app actions: event 0 is a press, 1 a move and 2 a release.
 * onPointer drops moves that come too fast, makes presses dismiss transient UI, stores the
 * coordinates, then offers the event to a chain of handlers: menus, soft-key bar, HUD, the content
 * layer, menu grid, touch board, item list, input box, title bar and finally the current page. On
 * the page, handleTouch swallows jitter and wakes a ticker thread running waitForHold for long
 * presses, while scrollMap and handleUnitDrag handle the tab bar, page swipes, scrolling, dragging
 * and selection. The down, start and current points are shared state, which shiftAnchor moves in
 * and out of page and board coordinates. Static flags such as dragging, holdStart and holdTicks
 * link the pointer thread, the ticker thread and drawCursor.
 */
package unnamed;

public final class PointerController {
    /**
     * Holds whatever AppMidlet.getInstance() returned when the static singleton below was built
     * during class initialization; the static helpers call AppMidlet.getInstance() afresh instead.
     */
    private AppMidlet app = AppMidlet.getInstance();
    private static PointerController instance = new PointerController();
    /**
     * Point of the latest press, in screen coordinates outside the shift windows; the long-press
     * menu opens here, and tap tests measure the release against it.
     */
    public short downX = 0;
    public short downY = 0;
    /**
     * Point of the press or of the last processed move, refreshed at the end of onPointer, so dx
     * and dy are per-move steps rather than totals since the press.
     */
    private short startX = 0;
    private short startY = 0;
    /**
     * Current pointer point; shiftAnchor moves it into view, body or board coordinates while the
     * handlers run.
     */
    private short curX = 0;
    private short curY = 0;
    /**
     * Step since the previous processed move; handleUnitDrag drags the board by the negated
     * values.
     */
    private short dx = 0;
    private short dy = 0;
    /**
     * Set when a press lands on the item that is already selected, so that in simple view mode 1
     * the matching release does not also move the cursor; cleared on every press.
     */
    private static boolean ignoreTap = false;
    /**
     * Becomes true once a move leaves the 8-pixel jitter box or a release arrives; the ticker
     * polls it to give up the hold it is timing.
     */
    private static boolean dragging = false;
    /**
     * Created and started on the first handleTouch call, whatever the phase.
     */
    private static WorkerThread ticker = null;
    /**
     * Long.MAX_VALUE means no hold is being timed: now minus MAX_VALUE is hugely negative, so
     * neither the 200 ms nor the 900 ms check in waitForHold can pass.
     */
    private static long holdStart = Long.MAX_VALUE;
    /**
     * Advanced only by drawCursor and reset by resetHold, so a long press needs both elapsed time
     * and enough cursor frames.
     */
    private static int holdTicks = 0;
    /**
     * Time of the last move that got through the 40 ms throttle; it starts at 0, so the first move
     * always passes.
     */
    private static long lastMoveTime = 0;

    public static PointerController getInstance() {
        return instance;
    }

    /**
     * Adds one offset to the down, start and current points together, so their relative distances
     * stay the same. Each caller pairs a shift with the opposite shift in a finally block, which
     * puts the fields back in their earlier space. Example: offsetX 100 turns curX 50 into 150.
     * Compound assignment on short wraps beyond 32767.
     */
    private void shiftAnchor(int dx, int dy) {
        this.downX += dx;
        this.downY += dy;
        this.startX += dx;
        this.startY += dy;
        this.curX += dx;
        this.curY += dy;
    }

    /**
     * Moves the points into board content coordinates and hit-tests a 1x1 rectangle at the current
     * point. A new hit becomes the selection. A hit on the current selection activates it on
     * release or sets ignoreTap on press. Returns true for any hit. Since handleUnitDrag calls
     * this on press and again on release, a tap on an unselected item selects it on the press and
     * then, if the release lands on that same item, activates it.
     */
    private boolean trySelectUnit(int event, Board board) {
        boolean handled = false;
        shiftAnchor(board.offsetX, board.offsetY);
        try {
            // One-element arrays serve as out-parameters: findHit fills the hit box and its child
            // index into them.
            LayoutBox[] boxResult = {board.layout};
            int[] subResult = {-1};
            if (board.renderer.findHit(boxResult[0], -2427720851889424L, new int[]{curX, curY, 1, 1}, boxResult, subResult, 1) != null) {
                handled = true;
                if (board.selectedBox == boxResult[0] && board.selectedIndex == subResult[0]) {
                    // a second tap on the already selected item activates it
                    if (event == 2) {
                        // Activation goes to the page's screen first, then to the board's
                        // controller, and otherwise to board.activate(), whose result is passed on
                        // as the invalidate mask.
                        PageStack page = app.currentTab();
                        if (page.screen != null) {
                            page.screen.dispatchEvent(-2035, event, new int[]{0});
                        } else if (board != null && board.hasController()) {
                            board.controller.dispatchEvent(-2035, event, new int[]{0});
                        } else {
                            app.invalidate(board.activate());
                        }
                    } else if (event == 0) {
                        ignoreTap = true;
                    }
                } else {
                    board.selectedBox = boxResult[0];
                    board.selectedIndex = subResult[0];
                    // List screens read the focus under its other names (box/focusIndex, focusBlock).
                    board.setFocusPos(boxResult[0], subResult[0]);
                    // selectionCount rises on every new selection, but not on repeat hits.
                    board.selectionCount++;
                    app.invalidate(256);
                }
            }
        } catch (Exception e) {
            // A failure keeps whatever was decided before it; the finally block still undoes the
            // shift.
            return handled;
        } finally {
            // Uses the board's offsets as they are at exit to undo the shift made on entry.
            shiftAnchor(-board.offsetX, -board.offsetY);
        }
        return handled;
    }

    /**
     * Runs forever on the ticker thread: each notify on PageStack.lock starts one hold measurement,
     * which ends either when a drag begins or when a long press fires.
     */
    public final void waitForHold() {
        while (true) {
            // handleTouch notifies this lock on a qualifying press. An interrupt is swallowed and,
            // like a notify, starts a measurement.
            synchronized (PageStack.lock) {
                try {
                    PageStack.lock.wait();
                } catch (InterruptedException e) {
                }
            }
            // Timing starts when the ticker wakes, not at the press itself.
            holdStart = System.currentTimeMillis();
            while (true) {
                // Goes negative when handleTouch resets holdStart to Long.MAX_VALUE while this
                // loop runs; that keeps both thresholds from passing until the dragging check ends
                // the loop.
                long elapsed = System.currentTimeMillis() - holdStart;
                if (elapsed > 200L) {
                    // After 200 ms, every 60 ms poll sets bit 2 again and requests a repaint with
                    // mask 512 until the hold ends.
                    AppMidlet.pointerFlags = (byte) StringUtil.setFlag(AppMidlet.pointerFlags, 2);
                    AppMidlet.getInstance().invalidate(512);
                }
                StringUtil.sleep(60L);
                // A release also lands here, because handleTouch sets dragging on phase 2. A press
                // held still without cursor frames keeps this loop polling until that happens.
                if (dragging) {
                    resetHold();
                    break;
                } else if (holdTicks >= 12 && elapsed >= 900L) {
                    // Set before the menu opens, so the release that ends this press, also one
                    // that comes while the menu is opened, is swallowed by onPointer and handleTouch
                    // instead of being treated as a tap.
                    AppMidlet.longPressed = true;
                    // Uses the press point, not the current one, so the image and the menu are
                    // taken from where the finger went down.
                    pressImage(AppMidlet.getInstance().currentTab(), downX, downY);
                    AppMidlet.getInstance().currentTab().openMenuAt(downX, downY);
                    resetHold();
                    break;
                }
            }
        }
    }

    /**
     * A long press on an image outside a link, which a tap does not select (trySelectUnit's kinds),
     * makes that image the page's pressed record, so the menu it opens is the image's and its Save
     * image and View image take this image. The point goes to page coordinates as handleUnitDrag
     * and trySelectUnit move it.
     */
    private static void pressImage(PageStack page, int x, int y) {
        // Without a current item or its layout there is nothing to hit-test, and focus stays
        // unchanged.
        Board board = page.getCurrentItem();
        if (board == null || board.layout == null) {
            return;
        }
        LayoutBox[] box = {board.layout};
        int[] index = {-1};
        // Screen to content: subtract the view origin and, for y, the body top, then add the
        // board's scroll offsets. Example: x 120 with viewX 0 and offsetX 30 gives 150.
        int[] point = {x - page.viewX + board.offsetX, y - page.viewY - page.bodyTop + board.offsetY, 1, 1};
        // The mask selects only Board.IMAGE hits, and a hit only moves the focus; selectedBox and
        // selectedIndex keep their values.
        if (board.renderer.findHit(box[0], 1L << Board.IMAGE, point, box, index, 1) != null) {
            board.setFocusPos(box[0], index[0]);
        }
    }

    /**
     * Ends a hold from the ticker thread: clears pointer bit 2, sets holdTicks back to 0 so the
     * next spinner restarts at its first position, stops the timing and repaints.
     */
    private static void resetHold() {
        AppMidlet.pointerFlags = (byte) StringUtil.clearFlag(AppMidlet.pointerFlags, 2);
        holdTicks = 0;
        holdStart = Long.MAX_VALUE;
        AppMidlet.getInstance().invalidate(2359418);
    }

    /** Only a floating button of the layer stops the pointer: the layer itself spans the screen. */
    private static boolean onFloatingButton(AppMidlet app, int x, int y) {
        // With no layer nothing is hit. A hit on the layer root itself counts as empty space,
        // because the root covers the whole screen.
        LayoutElement hit = app.contentView == null ? null : app.contentView.hitTest(x, y);
        return hit != null && hit != app.contentView;
    }

    /**
     * Set on a press outside simple mode when a text selection was active, and cleared once its
     * release shows the message or when finishDrag runs in state 1. handleUnitDrag also reads it
     * to keep viewMode 3 from switching.
     */
    private static boolean selectionEnded = false;

    public final void onPointer(int eventType, int x, int y) {
        // Moves that come within 40 ms of the last accepted one are dropped whole, startX update
        // included, so the next accepted move's dx covers the skipped distance. Example: moves at
        // 0, 25 and 45 ms, where the 25 ms one is dropped and the 45 ms one measures from the 0 ms
        // point.
        if (eventType == 1) {
            long now = System.currentTimeMillis();
            if (now - lastMoveTime < 40L) return;
            lastMoveTime = now;
        }
        // Outside simple mode every press first dismisses transient UI (text selection drag, input
        // box in mode 0, popup) and pending work, and saves the config; selectionEnded makes the
        // matching release show message 470 once.
        if (!Platform.isSimpleMode() && eventType == 0) {
            // Message 470 ("Text selected") follows only a press that ends a text selection.
            boolean selecting = TextSelection.getInstance().isActive();
            if (selecting) {
                TextSelection.getInstance().stopDrag();
            }
            if (InputBox.isActive() && InputBox.getInstance().mode == 0 && !Hud.isVisible()) {
                InputBox.getInstance().close();
            }
            if (app.isPopupShown()) {
                Board popupOwner = app.currentTab().getCurrentItem();
                // The popup belongs to the current item; clearing its reference makes isPopupShown
                // false for the rest of the dispatch.
                popupOwner.popup.close();
                popupOwner.popup = null;
            }
            app.cancelPending();
            AppConfig.syncCounter = 0;
            AppConfig.save();
            // Records whether this press ended a selection; the release at the end of onPointer
            // then shows the message.
            selectionEnded = selecting;
        }
        // pointerLock 1 is set by handleUnitDrag after switching viewMode from 3 to 1. The next
        // event only clears it and repaints, skipping the memory check and the coordinate update,
        // so curX and curY keep their previous values for the dispatch.
        if (AppMidlet.pointerLock == 1) {
            AppMidlet.pointerLock = 0;
            app.invalidate(2359418);
        } else {
            // 2097152 bytes is 2 MiB of used memory, and the check runs only on devices that are
            // not high-memory.
            if (!Platform.isHighMemory() && Platform.usedMemory() >= 2097152L) {
                Platform.getInstance().handleCommand(29);
                app.invalidate(2359418);
            }
            // Paired with resume after the dispatch block, so the selection stays suspended for
            // exactly one event's handling.
            TextSelection.getInstance().suspend();
            curX = (short) x;
            curY = (short) y;
            switch (eventType) {
                case 0:
                    ignoreTap = false;
                    app.cancelAnimation();
                    AppMidlet.dragState = 0;
                    // Clearing every pointer flag also clears bit 1, so the new gesture may swipe
                    // the page again.
                    AppMidlet.pointerFlags = 0;
                    startX = downX = (short) x;
                    startY = downY = (short) y;
                    dy = 0;
                    dx = 0;
                    break;
                case 1:
                    // Measured against startX, the last processed move. Example: startX 100 and x
                    // 92 give dx -8.
                    dx = (short) (x - startX);
                    dy = (short) (y - startY);
                    break;
                case 2:
                    if (TextSelection.getInstance().isActive()) {
                        TextSelection.getInstance().deferred = false;
                    }
                    // A tap that placed no start (no drag over text) leaves the selection mode.
                    if (TextSelection.getInstance().getState() == 1) {
                        TextSelection.getInstance().finishDrag();
                        selectionEnded = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // Each handler that takes the event breaks out of this block. The code after it runs for
        // every event: resume, the startX update and the release bookkeeping.
        dispatch: {
            // the release that ends a long press is not dispatched
            if (eventType == 2 && AppMidlet.longPressed) {
                break dispatch;
            }
            if (AppMidlet.isMenuOpen()) {
                if (app.menuGrid.state != 0) {
                    boolean consumed;
                    PageStack page = app.currentTab();
                    if (page.activeMenu != null && page.activeMenu.capturing) {
                        page.dispatchMenuKey(page.activeMenu, curX, curY, eventType);
                        consumed = true;
                    } else {
                        Menu menu = page.getActiveMenu();
                        if (menu != null && menu.capturing) {
                            page.dispatchMenuKey(menu, curX, curY, eventType);
                            consumed = true;
                        } else {
                            // With the grid closed and no menu held, only a hidden soft-key bar
                            // (style 0, state 2) takes the event; an open grid the
                            // enclosing check excludes, so the event falls through to the soft bar
                            // checks here.
                            consumed = app.softBar.style == 0 && app.softBar.state == 2;
                        }
                    }
                    // A menu that captures the event gets it, then a repaint with mask 128
                    // follows, and nothing else sees it.
                    if (consumed) {
                        app.invalidate(128);
                        break dispatch;
                    }
                }
                // With the menu up, the soft bar and the title bar get their own touches. In style
                // 0, a touch outside the grid sets the grid state to 2 and redraws.
                if (app.softBar.contains(curX, curY)) {
                    if (app.softBar.handlePointer(eventType, curX, curY)) {
                        app.invalidate(4096);
                    }
                } else if (app.titleBar.contains(curX, curY)) {
                    app.titleBar.handlePointer(eventType, curX, curY);
                } else if (app.softBar.style == 0 && !app.menuGrid.contains(curX, curY)) {
                    app.setMenuGridState(2);
                    app.refreshScreen();
                }
                // While the menu is up, only events inside the grid go on to the later handlers.
                if (!app.menuGrid.contains(curX, curY)) {
                    break dispatch;
                }
            }
            if (Hud.isVisible() && Hud.getInstance().handlePointer(curX, curY, eventType)) {
                break dispatch;
            }
            // dragState 0 keeps a page drag that crosses the bar from being taken over by it.
            if (AppMidlet.dragState == 0 && app.softBar.contains(curX, curY)) {
                // Outside menu mode the docked soft-key bar or toolbar still takes its own taps (not
                // the end of a page drag, as for the tab bar below).
                if (app.softBar.handlePointer(eventType, curX, curY)) {
                    app.invalidate(4096);
                }
                break dispatch;
            }
            if (app.contentView != null) {
                LayoutElement element = app.contentView.hitTest(curX, curY);
                if (element != null) {
                    // A consuming element triggers a repaint with mask 112. An element that does
                    // not consume still loses its hover on release.
                    if (element.handlePointer(eventType)) {
                        AppMidlet.getInstance().invalidate(112);
                        break dispatch;
                    }
                    if (eventType == 2) {
                        element.unhover();
                    }
                }
            }
            if (AppMidlet.dragState == 0) {
                if (app.menuGrid.contains(curX, curY)) {
                    // During a text selection, touching the grid resets the selection instead of
                    // working the grid.
                    if (!TextSelection.getInstance().isActive()) {
                        if (app.menuGrid.handlePointer(eventType, curX, curY)) {
                            app.invalidate(8);
                            break dispatch;
                        }
                    } else {
                        TextSelection.getInstance().reset();
                        app.invalidate(2359418);
                    }
                } else if (app.menuGrid.clearSelection()) {
                    app.invalidate(8);
                }
            }
            if (AppMidlet.isTouchBoardMode()) {
                // In touch-board mode the board gets only the hold and jitter handling in
                // handleTouch, and its result is ignored.
                handleTouch(app.touchBoard, eventType);
            } else if (!ItemList.getInstance().handlePointer(curX, curY, eventType)
                    && !onFloatingButton(app, curX, curY)
                    && !InputBox.getInstance().handlePointer(curX, curY, eventType)) {
                if (AppMidlet.isWindowListShown()) {
                    KeyMapper switcher = KeyMapper.getInstance();
                    // A release that the switcher's board does not swallow clears the switcher.
                    if (!handleTouch(switcher.board, eventType) && eventType == 2) {
                        switcher.clear();
                    }
                } else {
                    // The title bar is reachable only when it, the page, selection, editing, busy
                    // state, popup and pages are all idle.
                    if (app.titleBar.state == 0 && AppMidlet.dragState == 0 && !TextSelection.getInstance().isActive()
                            && !AppMidlet.isEditing() && !AppMidlet.isBusy() && !app.isPopupShown()
                            && !AppMidlet.hasPages()) {
                        if (app.titleBar.contains(curX, curY)) {
                            // The bounds arrive as x, y, width and height, which is the order
                            // inRect takes.
                            short[] mr = app.titleBar.getItemBounds(0);
                            // addressItemHit records whether the press is on the panel's item 0 (the address); it
                            // lets handleTouch start the hold timer even outside the main view,
                            // and is cleared on release.
                            if ((AppMidlet.addressItemHit = StringUtil.inRect(curX, curY, mr[0], mr[1], mr[2], mr[3]))
                                    && handleTouch(app.currentTab().getCurrentItem(), eventType)) {
                                break dispatch;
                            }
                            if (eventType == 2) {
                                AppMidlet.addressItemHit = false;
                            }
                            app.titleBar.handlePointer(eventType, curX, curY);
                            break dispatch;
                        }
                        // A touch outside the title bar drops its selection.
                        app.titleBar.clearSelection();
                    }
                    PageStack page = app.currentTab();
                    // handleTouch returns true to swallow jitter and long-press events; otherwise
                    // the event goes to fling tracking and scrollMap.
                    if (!handleTouch(page.getCurrentItem(), eventType)) {
                        boolean flung = false;
                        int state = TextSelection.getInstance().getState();
                        // Text selection states 2 and 3 skip velocity tracking, so no fling starts
                        // while they are active.
                        if (state != 2 && state != 3) {
                            switch (eventType) {
                                case 0:
                                    StringUtil.resetVelocity();
                                    StringUtil.velocityX = 0;
                                    StringUtil.velocityY = 0;
                                    break;
                                case 1:
                                    StringUtil.trackPoint(curX, curY, System.currentTimeMillis());
                                    break;
                                case 2:
                                    // A release that is not a tap adds the final point and
                                    // computes the velocity. A zero velocity falls through to
                                    // scrollMap. A nonzero velocity starts a fling through
                                    // renderPass 1 and a fresh frame time, and scrollMap is
                                    // skipped for this release.
                                    if (!StringUtil.isTap(curX, curY, downX, downY)) {
                                        StringUtil.trackPoint(curX, curY, System.currentTimeMillis());
                                        StringUtil.computeVelocity();
                                        if (StringUtil.velocityY == 0 && StringUtil.velocityX == 0) {
                                            break;
                                        }
                                        PageStack.renderPass = 1;
                                        AppMidlet.lastFrameTime = System.currentTimeMillis();
                                        app.invalidate(112);
                                        flung = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (!flung) {
                            scrollMap(page, eventType);
                        }
                    }
                }
            }
        }
        TextSelection.getInstance().resume();
        boolean needPaint = true;
        switch (eventType) {
            case 1:
                // Runs even when the dispatch broke early, so every processed move becomes the
                // base for the next dx.
                startX = curX;
                startY = curY;
                break;
            case 2:
                if (selectionEnded) {
                    app.showMessageBox(Resources.getString(470));
                    selectionEnded = false;
                }
                // The dispatch block was skipped for this release, so longPressed is cleared here,
                // and the screen is not refreshed while the menu it opened is up.
                if (AppMidlet.longPressed) {
                    AppMidlet.longPressed = false;
                    needPaint = false;
                }
                break;
            default:
                break;
        }
        if (needPaint) {
            app.refreshScreen();
        }
    }

    /**
     * Keeps only events inside the screen area and then inside the page view. It translates points
     * to be relative to the view, handles the tab bar itself and passes the rest to
     * handleUnitDrag. Returns false outside those areas or on failure.
     */
    private boolean scrollMap(PageStack page, int event) {
        if (!StringUtil.inRect(curX, curY, 0, 0, app.screenWidth, app.screenBottom)) {
            return false;
        }
        shiftAnchor(0, 0);
        try {
            if (!StringUtil.inRect(curX, curY, page.viewX, page.viewY, page.viewWidth, page.viewHeight)) {
                return false;
            }
            // The origin is copied before the shift, so the finally block undoes exactly what was
            // applied even if the view moves during handling.
            short offX = page.viewX;
            short offY = page.viewY;
            shiftAnchor(-offX, -offY);
            try {
                // The bar band spans from barTop to barTop plus barHeight, both ends included.
                // Every event in it returns true, although only presses on an unlocked page with
                // tabs and no text selection act.
                if (page.barMode == 0 && curY >= page.barTop && curY <= page.barTop + page.barHeight) {
                    Board b;
                    if (!page.getCurrentPage().isLocked() && !TextSelection.getInstance().isActive() && event == 0
                            && (b = page.getCurrentPage()).tabs != null) {
                        // The left 10 pixels of the view go to the previous tab. The right edge is
                        // measured against the app width, not barWidth, and goes to the next tab.
                        if (curX < 10) {
                            page.switchTab(b, -1);
                            page.refreshIfCurrent();
                        } else if (curX > AppMidlet.getInstance().getWidth() - 10) {
                            page.switchTab(b, 1);
                            page.refreshIfCurrent();
                        } else {
                            // five tab cells, the middle one takes the remainder
                            int contentW = page.barWidth - 24;
                            int cellW = contentW / 5;
                            int middleW = cellW + contentW % 5;
                            int cellStart = 12;
                            for (int i = 0; i < 5; i++) {
                                int w = i == 2 ? middleW : cellW;
                                if (curX >= cellStart && curX < cellStart + w) {
                                    // Cells count forward from the current tab's place in
                                    // tabOrder: cell 0 is the current tab and cell i is tabOrder[j
                                    // + i]. A cell past the end of tabOrder, or one naming a tab
                                    // that does not exist, does nothing.
                                    for (int j = 0; j < app.tabOrder.length; j++) {
                                        if (app.tabOrder[j] == b.tabIndex) {
                                            if (j + i < app.tabOrder.length
                                                    && app.tabOrder[j + i] < b.tabs.size()) {
                                                page.selectTab(b, app.tabOrder[j + i]);
                                                b.tabFocus = 1;
                                                page.refreshIfCurrent();
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                cellStart += w;
                            }
                        }
                    }
                    return true;
                }
                Board b2 = page.getCurrentPage();
                if (b2 != null) {
                    // Touching outside the bar takes the focus off the tabs.
                    b2.tabFocus = 0;
                }
                return handleUnitDrag(page, event);
            } finally {
                shiftAnchor(offX, offY);
            }
        } catch (Exception e) {
            return false;
        } finally {
            shiftAnchor(0, 0);
        }
    }

    /**
     * Points arrive relative to the view. Anything outside the body area returns true without
     * action. Shifting by minus bodyTop makes y relative to the body, and the board part runs only
     * inside the board rectangle. The hover handling at the end runs for every event that gets
     * past the body check.
     */
    private boolean handleUnitDrag(PageStack page, int event) {
        if (!StringUtil.inRect(curX, curY, 0, page.bodyTop, page.innerWidth, page.innerHeight)) {
            return true;
        }
        short contentTop = page.bodyTop;
        shiftAnchor(0, -contentTop);
        try {
            Board b = page.getCurrentItem();
            if (b == null) {
                return false;
            }
            if (StringUtil.inRect(curX, curY, Board.originX(), Board.originY(), b.boardWidth, b.boardHeight)) {
                shiftAnchor(0, 0);
                try {
                    // a wide horizontal swipe switches the page
                    if (!TextSelection.getInstance().isActive() && !AppMidlet.isWindowListShown()
                            && !StringUtil.hasFlag(AppMidlet.pointerFlags, 1) && event == 1) {
                        // Measured from the press, not per move. Example: on a 240-pixel-wide app,
                        // more than 60 pixels sideways with at most 40 pixels of vertical drift
                        // switches the page.
                        int dragX = curX - downX;
                        int dragY = Math.abs(curY - downY);
                        int direction = dragX > 0 ? -2005 : -2004;
                        if (Math.abs(dragX) > AppMidlet.getInstance().getWidth() >> 2 && dragY <= 40
                                && (!b.isAtLeftEdge() || !b.isAtRightEdge()) && !b.hasFlag(3)) {
                            app.currentTab().runAction(direction);
                            // Bit 1 lets one gesture switch the page only once, until the next
                            // press clears pointerFlags.
                            AppMidlet.pointerFlags = (byte) StringUtil.setFlag(AppMidlet.pointerFlags, 1);
                            return true;
                        }
                    }
                    boolean changed = false;
                    // handleTouch returns false at once for scroll-mode boards, so these get no
                    // jitter filter and no long press.
                    if (b.isScrollMode()) {
                        switch (event) {
                            case 0:
                                AppMidlet.dragState = 1;
                                break;
                            case 1:
                                // The row scroll is the per-move vertical step, passed through
                                // clampScroll.
                                PageStack.scrollRows(b, b.clampScroll(startY - curY));
                                break;
                            case 2:
                                AppMidlet.dragState = 0;
                                int boardX = b.toBoardX(curX);
                                int boardY = b.toBoardY(curY);
                                // Centers the board on the release point. Example: boardWidth 200
                                // with the release at board x 300 scrolls to x 200.
                                b.scrollTo(boardX - (b.boardWidth >>> 1), boardY - (b.boardHeight >>> 1));
                                b.commitScroll();
                                app.invalidate(2359418);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Content coordinates: the body-relative point plus the board's scroll
                        // offsets.
                        int dragX = curX + b.offsetX;
                        int dragY = curY + b.offsetY;
                        switch (event) {
                            case 0:
                                AppMidlet.dragState = 1;
                                if (TextSelection.getInstance().isActive()) {
                                    TextSelection.getInstance().pointerDown(dragX, dragY);
                                    break;
                                }
                                trySelectUnit(event, b);
                                break;
                            case 1:
                                // Only a drag that began with a press on this board (dragState 1)
                                // moves it.
                                if (AppMidlet.dragState == 1) {
                                    int backY = -dy;
                                    int backX = -dx;
                                    if (TextSelection.getInstance().isActive()) {
                                        TextSelection.pointerX = dragX;
                                        TextSelection.pointerY = dragY;
                                        // The press point is passed in content coordinates. When
                                        // the selection does not take the move, the board is
                                        // dragged instead.
                                        if (!TextSelection.getInstance().pointerDrag(dragX, dragY, b.offsetY + downY)) {
                                            changed = b.dragBy(backX, backY);
                                        }
                                        break;
                                    }
                                    changed = b.dragBy(backX, backY);
                                }
                                break;
                            case 2:
                                AppMidlet.dragState = 0;
                                if (TextSelection.getInstance().isActive()) {
                                    TextSelection.getInstance().pointerUp(dragX, dragY);
                                    break;
                                }
                                if (trySelectUnit(event, b)) {
                                    // The tap point is stored in content coordinates.
                                    b.lastTapX = (short) dragX;
                                    b.lastTapY = dragY;
                                    break;
                                }
                                if (Platform.isSimpleMode() && AppMidlet.pointerLock == 0) {
                                    // In simple mode a plain release in viewMode 3 switches to
                                    // mode 1, saves the config and locks the next pointer event.
                                    if (AppConfig.viewMode == 3 && !selectionEnded) {
                                        AppConfig.viewMode = 1;
                                        AppConfig.save();
                                        AppMidlet.pointerLock = 1;
                                        app.invalidate(2359418);
                                        break;
                                    }
                                    if (AppConfig.viewMode == 1) {
                                        if (!ignoreTap && StringUtil.isTap(curX, curY, downX, downY)) {
                                            // dragY minus offsetY is the body-relative y. Example:
                                            // boardHeight 300 and a tap at y 200 give 200 > 150,
                                            // so the cursor moves down; at y 150 or less it moves
                                            // up.
                                            if (dragY - b.offsetY > b.boardHeight / 2) {
                                                changed = b.moveCursor(0, 1);
                                                break;
                                            }
                                            changed = b.moveCursor(0, -1);
                                            break;
                                        }
                                        // A drag, or a release after a repeat press, gives no
                                        // cursor step and clears ignoreTap for the next gesture.
                                        ignoreTap = false;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (changed) {
                        app.invalidate(112);
                    }
                    if (AppMidlet.isWindowListShown()) {
                        KeyMapper switcher = KeyMapper.getInstance();
                        byte[] focusTag = switcher.board.getFocusTag();
                        switch (event) {
                            case 0:
                                // On press over a window record, pressedWindow takes that window's
                                // index and the switcher repaints with mask 64.
                                if (focusTag != null && (focusTag[0] == 50 || focusTag[0] == 49)) {
                                    // Icon records (49) hold the window index itself, title records
                                    // (50) hold it as the first element of an Object array.
                                    int pos = LayoutBox.readFieldInt(focusTag, PageStack.rowFields, 0);
                                    Object elem = switcher.board.data.elementAt(pos);
                                    switcher.pressedWindow = (Integer) (focusTag[0] == 49 ? elem : ((Object[]) elem)[0]);
                                    switcher.app.invalidate(64);
                                }
                                break;
                            case 1:
                                if (focusTag != null) {
                                    // The rectangle is the selected child's box position plus its
                                    // child offset, with the child's own width and height.
                                    int baseX = LayoutBox.absoluteX(switcher.board.selectedBox);
                                    int baseY = LayoutBox.absoluteY(switcher.board.selectedBox);
                                    int x1 = switcher.board.selectedBox.childX[switcher.board.selectedIndex] + baseX;
                                    int y1 = switcher.board.selectedBox.childY[switcher.board.selectedIndex] + baseY;
                                    short x2 = switcher.board.selectedBox.childW[switcher.board.selectedIndex];
                                    // Dragging off the pressed window's rectangle drops the window
                                    // selection.
                                    if (!StringUtil.inRect(curX, curY, x1, y1, x2,
                                            switcher.board.selectedBox.childH[switcher.board.selectedIndex])) {
                                        switcher.pressedWindow = -1;
                                        switcher.board.selectedBox = null;
                                        switcher.board.selectedIndex = -1;
                                        switcher.app.invalidate(64);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // a failed board update still lets the overlay react below
                } finally {
                    shiftAnchor(0, 0);
                }
            }
            if (app.contentView != null) {
                LayoutElement element = app.contentView.hitTest(curX, curY);
                LayoutElement hovered = AppMidlet.getInstance().hoveredElement;
                if (element != null) {
                    // A release goes to a pressed element. Otherwise elements with flag bit 2
                    // become the hovered element, and a previously hovered element that is no
                    // longer under the pointer is unhovered.
                    if (event == 2 && element.isPressed()) {
                        element.handlePointer(2);
                    } else if (StringUtil.hasFlag(element.flags, 2)) {
                        element.hover();
                        AppMidlet.getInstance().invalidate(256);
                        AppMidlet.getInstance().hoveredElement = element;
                    }
                }
                if (element != hovered && hovered != null) {
                    hovered.unhover();
                    AppMidlet.getInstance().invalidate(256);
                }
            }
        } catch (Exception e) {
            // A failure still returns true after the finally block has undone the body shift.
            return true;
        } finally {
            shiftAnchor(0, contentTop);
        }
        return true;
    }

    /**
     * Returns true when the event should go no further, and false to let onPointer fling or
     * scroll. A press may wake the ticker for a long press. The first move outside 8 pixels marks
     * a drag and stops the hold timing. A release also stops the timing and swallows the event
     * that ends a long press.
     */
    public final boolean handleTouch(Board board, int phase) {
        if (board != null && board.isScrollMode()) {
            return false;
        }
        if (ticker == null) {
            ticker = new WorkerThread(13, this);
            ticker.start();
        }
        switch (phase) {
            case 0:
                dragging = false;
                if (ticker != null) {
                    boolean wakeTicker = false;
                    if (!AppMidlet.isBusy() && !app.isPopupShown()) {
                        PageStack page = app.currentTab();
                        if (page != null && !page.isHandlerActive()) {
                            Board b = app.currentTab().getCurrentItem();
                            if (b != null && !b.isScrollMode() && !b.isAnimating()) {
                                // The press must be inside the screen area or on the address item;
                                // otherwise the address flag is dropped and the ticker stays
                                // asleep.
                                if (StringUtil.inRect(downX, downY, 0, 0, app.screenWidth, app.screenBottom) || AppMidlet.addressItemHit) {
                                    LayoutElement hit;
                                    if (TextSelection.getInstance().isActive()) {
                                        wakeTicker = false;
                                    } else if (page.screen != null && !page.screen.isIdle()) {
                                        wakeTicker = false;
                                    } else if (app.contentView != null && (hit = app.contentView.hitTest(curX, curY)) != null
                                            && hit != app.contentView) {
                                        wakeTicker = false;
                                    } else if (b.controller != null && !b.controller.isIdle()) {
                                        wakeTicker = false;
                                    } else {
                                        // The hold timer is woken only when no selection, button,
                                        // root element or action handler is busy, and only while no
                                        // menu, dialog or window switcher is up.
                                        wakeTicker = AppMidlet.popupState == 0;
                                    }
                                } else {
                                    AppMidlet.addressItemHit = false;
                                }
                            } else {
                                AppMidlet.addressItemHit = false;
                            }
                        }
                    }
                    if (wakeTicker) {
                        synchronized (PageStack.lock) {
                            // notify must be called while holding the lock's monitor, which the
                            // synchronized block provides.
                            PageStack.lock.notify();
                        }
                    }
                }
                // A press while the app is exiting goes no further.
                if (AppMidlet.isExiting()) {
                    return true;
                }
                break;
            case 1:
                if (!dragging) {
                    // Movement within 8 pixels of the press on both axes is swallowed. Example: a
                    // press at (100, 100) and a move to (106, 97) are swallowed, while a move to
                    // (109, 100) starts a drag.
                    if (curX - downX <= 8 && curX - downX >= -8 && curY - downY <= 8 && curY - downY >= -8) {
                        return true;
                    }
                    dragging = true;
                    // Stops the timing, and dragging makes the ticker's loop exit at its next
                    // poll.
                    holdStart = Long.MAX_VALUE;
                    AppMidlet.pointerFlags = (byte) StringUtil.clearFlag(AppMidlet.pointerFlags, 2);
                }
                // After a long press, moves are swallowed so the page neither scrolls nor drags
                // under the open menu.
                if (AppMidlet.longPressed) {
                    return true;
                }
                break;
            case 2:
                AppMidlet.pointerFlags = (byte) StringUtil.clearFlag(AppMidlet.pointerFlags, 2);
                // Setting dragging on release also ends the ticker's loop for a press that never
                // moved.
                dragging = true;
                holdStart = Long.MAX_VALUE;
                if (AppMidlet.longPressed) {
                    AppMidlet.longPressed = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws one dot of a 12-position ring around the press point, stepping one position clockwise
     * from the top on each call, with one color per position. The offsets lie about 28 pixels from
     * the center, and each dot is drawn 4 pixels up and to the left of its ring point. The modulo
     * runs before the index is used, so holdTicks reads 12 after the twelfth frame and wraps to 0
     * on the next one.
     */
    public final void drawCursor(Graphics2 g) {
        int[] cursorXOffset = {0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14};
        int[] cursorYOffset = {-28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24};
        int[] colors = {6141426, 5746667, 5285860, 4825565, 4233170, 3641033, 3048639, 2390452, 1863851, 1271714, 876955, 481941};
        g.begin();
        holdTicks %= 12;
        g.setColor(colors[holdTicks]);
        g.drawDot(downX + cursorXOffset[holdTicks] - 4, downY + cursorYOffset[holdTicks] - 4);
        holdTicks++;
        g.end();
    }
}
