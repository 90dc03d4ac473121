package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AppMidlet extends ScreenshotCanvas implements BrowserListener, CommandListener {

    public static int TabManager = -1;
    public Vector tabs = new Vector(3);
    public byte mode = 0;
    private int scrollOffset = 0;
    public WebClient webClient = null;
    public Display display = null;
    public PageStack currentPage = null;
    private byte state = -1;
    public byte activeTabIndex = -1;
    public Vector pageList = new Vector(4);
    public static byte flags2 = -1;
    public byte imageFetchEnabled;
    public static byte topBarSelectedColumn = 0;
    public static byte displayMode = 0;
    public static byte imageLoadingEnabled = 0;
    public static byte hideBackgroundImages = 0;
    public static int backgroundColor = 16777215;
    public KeyMap defaultForm = null;
    public KeyMap bottomPane = null;
    public static String lastUrl4 = "";
    public Stack navStack = new Stack();
    public Hashtable settingsTable = null;
    public Image[] icons = new Image[25];
    public int selectedIndex = 0;
    public int focusIndex = 0;
    public int[] dimensions = new int[2];
    public short renderTimeMs = 0;
    public static long loadingStartTime = 0L;
    public static boolean busy = false;
    private static long frameStartTime;
    public Command2 cancelCommand = new Command2(Resources.getString(45), (short) -1);
    public Command2 leftCommand;
    public Command2 rightCommand = new Command2(Resources.getString(324), (short) -88);
    public Command2 selectCommand;
    public Command2 centerCommand;
    public Command2 exitCommand;
    public Command2 closeButton;
    public Command cancelCommand2;
    public Command homeCommand2;
    private Command doneCommand;
    public Command cmdNext;
    private static int[] alphaLevels = {0, 51, 102, 153, 204};
    private int pageCount = 0;
    public byte paintState = 2;
    public int actionCount = 0;
    public boolean isEditingItem = false;
    public CacheManager activeForm = null;
    public static byte loadState = 0;
    public PageStack pendingPage;
    public static boolean enabled = true;
    public Overlay configStore;
    public MenuList bottomLayout;
    public LayoutElement contentView;
    public byte defaultMode = 2;
    private boolean ignoreInput = false;
    private short screenWidth;
    public short contentHeight;
    public MenuList backgroundRenderer;
    public short scrollY;
    public short anchorY;
    public MenuList contextMenu;
    public KeyState canvasView = null;

    public final void onRender(Graphics2 gfx) {
        frameStartTime = System.currentTimeMillis();
        enabled = false;
        boolean pageFlag = false;

        //从全局捕获要重绘的元素
        int flags = this.flags;
        // The pending repaint flags are taken and cleared first, so flags raised while this frame
        // paints stay in this.flags for the next frame. endFrame also checks them to decide
        // whether to sleep.
        this.flags = 0;

        // Unless bit 512 is present, the default set 0x24007a is added to this frame's flags.
        if (!StringUtil.hasFlag(flags, 512)) {
            flags |= 0x24007a;
        }

        // Read before painting because the finally block uses it. loadingStartTime is then reset
        // even after an early return or a caught error.
        boolean keepTime = StringUtil.hasFlag(flags, 112);

        try {
            relayout(false);

            PageStack page;
            if ((page = currentTab()) == null) {
                return;
            }

            if (StringUtil.hasFlag(displayMode, 2)) {
                PointerController.getInstance().drawCursor(gfx);
                return;
            }

            if (!hasPages()) {
                Graphics2 g2 = gfx;
                int fl = flags;
                if (fl != 0) {
                    PageStack pg = currentTab();

                    // The page paints in its own origin and clip. The translation is saved and
                    // restored so the bars drawn next use the caller's origin.
                    g2.saveClip();
                    g2.setClip(0, 0, scrollY, anchorY);
                    int savedX = g2.translateX;
                    int savedY = g2.translateY;
                    g2.moveOrigin(0, 0);

                    pg.paint(g2, fl);

                    //坐标恢复
                    g2.setTranslation(savedX, savedY);
                    g2.restoreClip();

                    // Measures only the page paint. The cast to short wraps above 32767 ms.
                    renderTimeMs = (short) (int) (System.currentTimeMillis() - frameStartTime);
                }
                pageFlag = page.needsRepaint;
                Graphics2 g3 = gfx;
                //绘制标签栏
                if (defaultMode == 0 || this.defaultMode == 1) {
                    int size = this.pageList.size();
                    short contentH = this.contentHeight;
                    short width = this.screenWidth;
                    int span;
                    int divisor;
                    // Tab widths. The tabs fill width - 4, starting at x = 2. With two tabs both
                    // get (width - 4) / 2. Otherwise unit is about (width - 4) / (size + 1) and
                    // the active tab gets the rest, about two units. Example: width 240, three
                    // tabs: unit = 708 / 12 = 59 and last = 236 - 118 = 118.
                    if (size == 2) {
                        span = width - 4;
                        divisor = 2;
                    } else {
                        span = 3 * (width - 4);
                        divisor = size * 3 + 3;
                    }
                    int unit = span / divisor;
                    int last = width - 4 - unit * (size - 1);

                    g3.begin();
                    g3.saveClip();
                    g3.setClip(0, 0, width, contentH);
                    g3.setTranslation(0, 0);

                    g3.setColor(11);
                    g3.fillRect(0, 0, width, contentH);
                    int x = 2;
                    String mode2 = null;
                    for (int index = 0; index < size; index++) {
                        int selected;
                        // Only the tab at activeTabIndex gets the wide slot. If no tab matches,
                        // the row ends short of the right margin.
                        int slot = (selected = index == this.activeTabIndex ? 1 : 0) != 0 ? last : unit;
                        PageStack item = (PageStack) this.pageList.elementAt(index);
                        if (this.defaultMode == 0) {
                            String title = item.getTitle();
                            // A slot too narrow for one character, "..." and 4 px shows the
                            // 1-based tab number. An empty title falls back to string 154. mode2
                            // is set only in mode 0; in mode 1 every tab gets null.
                            mode2 = slot <= StringUtil.charWidth(flags2) + StringUtil.stringWidth(flags2, "...") + 4 ? String.valueOf(index + 1) : StringUtil.isEmpty(title) ? Resources.getString(154) : title;
                        }
                        boolean isModal = ((PageStack) this.pageList.elementAt(index)).isModal();
                        // A single page paints its own tab across the full width.
                        if (size > 1) {
                            if (selected != 0) {
                                if (!this.ignoreInput) {
                                    drawButton(g3, x, mode2, last, contentH, 93);
                                } else {
                                    drawButton(g3, x, mode2, last, contentH, 79);
                                }
                            } else if (isModal) {
                                drawButton(g3, x, mode2, unit, contentH, 119);
                            } else {
                                drawButton(g3, x, mode2, unit, contentH, 107);
                            }
                        } else {
                            item.paintTab(g3, width, contentH, mode2);
                        }
                        x += slot;
                    }

                    g3.setColor(UserData.colors[0]);
                    g3.drawLine(0, contentH, width, contentH);

                    g3.setTranslation(0, 0);
                    g3.restoreClip();

                    g3.reset();

                    WebClient.mainCanvas.flushRegion(g3, 0, 0, width, contentH);
                }

                Graphics2 g4 = gfx;
                this.backgroundRenderer.paint(g4);
                this.bottomLayout.paint(g4);
            }

            // With pages present, the page paints itself and the tab bar and bars above are
            // skipped.
            if (hasPages()) {
                page.paint(gfx, flags);
            }

            // Layers are painted bottom to top, so each later call covers the earlier ones. Keep
            // this order when adding layers.
            ItemList.getInstance().paint(gfx, pageFlag);

            if (this.configStore != null) {
                this.configStore.paint(gfx);
            }

            InputBox.getInstance().paint(gfx);

            Graphics2 gfx2 = gfx;
            if (this.canvasView != null) {
                this.canvasView.paint(gfx2);
            }
            this.contextMenu.paint(gfx);

            Graphics2 g3b = gfx;
            int fl3 = flags;
            PageStack pg2 = currentTab();
            if (this.contentView != null && pg2 != null) {
                // With bit 64 the whole content view is repainted. Otherwise only the parts of
                // each child that findHitRegions returns are painted.
                if (StringUtil.hasFlag(fl3, 64)) {
                    this.contentView.paintAll(g3b);
                } else {
                    Board board = pg2.getCurrentItem();
                    for (int index = 0; index < this.contentView.getCount(); index++) {
                        LayoutElement element = this.contentView.getChild(index);

                        int ox = Board.offsetX() + board.originX;
                        int oy = Board.offsetY() + board.originY;
                        Vector vector;

                        if ((vector = this.findHitRegions(element.bounds[0] + ox, element.bounds[1] + oy, element.bounds[2], element.bounds[3])).size() > 0) {
                            for (int r = 0; r < vector.size(); r++) {
                                int[] region = (int[]) vector.elementAt(r);
                                //调整坐标系
                                int[] area = region;
                                // Hit regions come back in screen coordinates. The same array is
                                // shifted back by the board origin in place before paintArea.
                                region[1] -= oy;
                                area[0] -= ox;

                                element.paintArea(g3b, area);
                            }
                        }
                    }
                }
            }

            InputBox.getInstance().paintTop(gfx);

            if (Hud.isVisible()) {
                Hud.getInstance().paint(gfx);
            }

            Graphics2 g4b = gfx;

            (pg2 = currentTab()).paintForeground(g4b);

            pg2.paintPopups(g4b);

            //绘制提示遮罩层
            Graphics2 g5 = gfx;
            // Hint overlay. It darkens the screen with alpha 204 where alpha is supported, or
            // fills it black.
            if (hideBackgroundImages == 1) {
                if (Platform.supportsAlpha()) {
                    this.fillTranslucent(g5, 0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight(), alphaLevels[4]);
                } else {
                    g5.setColor(0);
                    g5.fillRect(0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
                }

                int lineHeight = StringUtil.fontHeight(flags2);
                int middle = WebClient.mainCanvas.getHeight() / 2;
                // Band height is the number of wrapped lines, rounded up, times (lineHeight + 12).
                // Example: text width 500 on a 240 px screen gives 3 lines. With lineHeight 16 the
                // band is 84 px, ruled at middle ± 42.
                int height = (StringUtil.stringWidth(flags2, Resources.getString(543)) + WebClient.mainCanvas.getWidth() - 1) / WebClient.mainCanvas.getWidth() * (lineHeight + 12);
                g5.setStroke(1);
                g5.setColor(16777215);

                g5.drawLine(0, middle - height / 2, WebClient.mainCanvas.getWidth(), middle - height / 2);
                g5.drawLine(0, middle + height / 2, WebClient.mainCanvas.getWidth(), middle + height / 2);
                g5.drawText(Resources.getString(543).toCharArray(), 0, middle - (height - 12) / 2, WebClient.mainCanvas.getWidth(), height - 12, 12, 1);
                String firstLine = Resources.getString(541);
                String secondLine = Resources.getString(542);
                String thirdLine = Resources.getString(544);
                String fourthLine = Resources.getString(545);

                // If the first line fits on one row, each pair is split by a newline. Otherwise
                // both are run together and wrapped. The second pair is drawn at the same offset
                // in the lower half.
                if (StringUtil.stringWidth(flags2, firstLine) < WebClient.mainCanvas.getWidth()) {
                    int top = (middle - (lineHeight << 1) + 12) / 2;
                    g5.drawText(StringUtil.concat3(firstLine, "\n", secondLine).toCharArray(), 0, top, WebClient.mainCanvas.getWidth(), middle, 12, 1);
                    g5.drawText(StringUtil.concat3(thirdLine, "\n", fourthLine).toCharArray(), 0, top + middle, WebClient.mainCanvas.getWidth(), middle, 12, 1);
                } else {
                    int textHeight = (StringUtil.stringWidth(flags2, firstLine) + StringUtil.stringWidth(flags2, secondLine) + WebClient.mainCanvas.getWidth() - 1) / WebClient.mainCanvas.getWidth() * (lineHeight + 12) - 12;
                    int top = (middle - textHeight) / 2;
                    g5.drawText(StringUtil.concat(firstLine, secondLine).toCharArray(), 0, top, WebClient.mainCanvas.getWidth(), textHeight, 12, 1);
                    g5.drawText(StringUtil.concat(thirdLine, fourthLine).toCharArray(), 0, top + middle, WebClient.mainCanvas.getWidth(), textHeight, 12, 1);
                }
            }

            if (isMode3()) {
                KeyMapper keyMap = KeyMapper.getInstance();
                Graphics2 g6 = gfx;
                KeyMapper keyMap2 = keyMap;
                keyMap.selection.paint(g6, 2359418);
                g6.setColor(UserData.colors[324]);
                g6.drawRect(keyMap2.selection.x - 1, keyMap2.selection.y - 1, keyMap2.selection.width + 2, keyMap2.selection.height + 2, 1);
                g6.setColor(UserData.colors[428]);

                g6.drawLine(keyMap2.selection.x + 1, keyMap2.selection.y, keyMap2.selection.x + keyMap2.selection.width - 2, keyMap2.selection.y);
                g6.reset();
            }

            Graphics2 g7 = gfx;
            // A pending dialog page is painted above everything but the tooltip.
            if (isDialogOpen() && this.pendingPage != null) {
                this.pendingPage.paint(g7, 2359418);
            }

            paintTooltip(gfx);
            return;
        } catch (OutOfMemoryError outOfMemoryError) {
            checkMemory(131072);
            return;
        } catch (Throwable exception) {
        } finally {
            endFrame();

            if (keepTime) {
                loadingStartTime = System.currentTimeMillis();
            }
        }
    }

    private void endFrame() {
        //限制帧率：每帧至少30毫秒
        int loop = 30;
        int elapsed;
        // Frames are held to at least 30 ms only while a key is pending (paintState other than 2)
        // or new repaint flags arrived during this frame; an idle frame returns at once. A frame
        // that took 12 ms sleeps 18.
        if ((this.paintState != 2 || this.flags != 0) && (elapsed = (int) (System.currentTimeMillis() - frameStartTime)) < loop) {
            StringUtil.sleep((long) (loop - elapsed));
        }
        // paintState holds the mode of the stored key: 0 press, 1 repeat, 2 release. A release
        // stores 2, which ends the replay below. This method leaves paintState as it is, so a
        // stored press or repeat is dispatched again on each frame until mode 2 is stored.
        if (this.paintState != 2) {
            try {
                if (InputBox.isActive()) {
                    if (hasPendingLoad()) {
                        InputBox.getInstance().handleKey(this.pageCount, 1);
                    }
                } else if (hasPendingLoad()) {
                    int pending = this.pageCount;
                    try {
                        if (this.isInRange(pending, 0)) {
                            return;
                        }

                        // Repeats are stored raw by onKeyRepeated, so they are mapped here.
                        // Presses are stored already mapped and skip this.
                        this.dispatchKey(this.mapKeyCode2(pending), 1);
                    } catch (Exception ex) {
                    }
                } else {
                    this.dispatchKey(this.pageCount, 0);
                }
            } catch (Throwable err) {
            }
        } else {
            this.refreshScreen();
        }
    }

    public final void onPointerPressed(int x, int y) {
        // Pointer actions use the same codes as key modes: 0 press, 1 drag, 2 release.
        PointerController.getInstance().onPointer(0, x, y);
    }

    public final void onPointerReleased(int x, int y) {
        PointerController.getInstance().onPointer(2, x, y);
    }

    public final void onPointerDragged(int x, int y) {
        PointerController.getInstance().onPointer(1, x, y);
    }

    private boolean hasPendingLoad() {
        if (this.paintState == 1) {
            return true;
        }
        return false;
    }

    //记录待处理的按键，由endFrame处理
    private void setPendingAction(int pending, int mode) {
        // pageCount holds the key code here, not a count. endFrame reads it back with paintState.
        this.pageCount = pending;
        this.paintState = (byte) mode;
        this.actionCount++;
    }

    //处理按键释放事件。
    public final void onKeyReleased(int keyCode) {
        //关闭提示遮罩层
        if (hideBackgroundImages == 1) {
            hideBackgroundImages = 0;
            addFlagsAndRepaint(2359418);
            return;
        }
        SoundManager.getInstance().stop();
        this.mode = 0;

        // Releasing key 8 while not busy goes to the page handlers first and stops if they consume
        // it.
        if (keyCode == 8 && !busy && this.isInRange(keyCode, 2)) {
            return;
        }

        if (isMode3()) {
            KeyMapper.getInstance().handleKey(keyCode, 2);
            return;
        }
        if (InputBox.getInstance().capturing) {
            setPendingAction(keyCode, 2);
            InputBox.getInstance().handleKey(keyCode, 2);
        } else {
            setPendingAction(keyCode, 2);
            if (keyCode == -11) {
                int[] flags = new int[]{0};
                currentTab().dispatchEvent(keyCode, 1, flags);
            }
            if (keyCode == 8) {
                this.dispatchKey(8, 2);
                this.refreshScreen();
            }
            PointerController.getInstance().handleTouch(null, 2);
            // TabManager holds the last pressed key code and is cleared only on this release path.
            TabManager = -1;
        }
    }

    //处理重复键事件。
    public final void onKeyRepeated(int keyCode) {
        try {
            // While a download handler is shown it takes every key except -6 and -7.
            if (hasDownloadHandler() && !isAltMode() && keyCode != -6 && keyCode != -7) {
                this.canvasView.handleKey(keyCode);
                return;
            }
            int mappedKey = this.mapKeyCode2(keyCode);
            if (isMode3()) {
                KeyMapper.getInstance().handleKey(mappedKey, 2);
                return;
            }
            // Repeats are dropped for key 8 and in alt mode. With no input box, the listed keys
            // are dropped too, and on platforms that limit repeat so is anything but navigation
            // and select.
            if (mappedKey == 8 || isAltMode() || !InputBox.isActive() && !InputBox.isActive() && (mappedKey == -2001 || mappedKey == -2035 || mappedKey == -2005 || mappedKey == -2004
                    || mappedKey == 42 || mappedKey == -2003 || mappedKey == -7 || mappedKey == -6 || Platform.limitsKeyRepeat() && !KeyMapper.isNavigationKey(mappedKey) && !KeyMapper.isSelectKey(mappedKey))) {
                return;
            }
            // Only the first repeat requests a repaint so endFrame starts replaying. Later repeats
            // just update the stored key.
            if (this.paintState != 1) {
                this.setPendingAction(keyCode, 1);
                this.addFlagsAndRepaint(2359418);
                return;
            }
            this.setPendingAction(keyCode, 1);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    //处理关键 - 按事件。
    public final void onKeyPressed(int keyCode) {
        // Set before any early return, so even a press that only hides the hint is recorded.
        TabManager = keyCode;
        if (hideBackgroundImages == 1) {
            hideBackgroundImages = 0;
            addFlagsAndRepaint(2359418);
            return;
        }
        try {
            // While locked, keys only show the lock message. Lock type 1 swaps one phrase in it.
            if (KeyState.isLocked() && !isDialogOpen() && !this.activeForm.isBusy()) {
                StringUtil.freeMemory();
                UserData.flush();
                final String msg = Resources.getString(443);
                String s;

                switch (KeyState.getLockType()) {
                    case 1:
                        s = StringUtil.replace(msg, Resources.getString(442), Resources.getString(441));
                        break;
                    default:
                        s = msg;
                        break;
                }
                this.showError(new String[]{s});
                return;
            }

            if (hasDownloadHandler() && !this.isAltMode() && keyCode != -6 && keyCode != -7) {
                this.canvasView.handleKey(keyCode);
                return;
            }

            boolean inputActive = InputBox.isActive();
            // Each hint is cleared and saved before it is shown, so it appears once.
            if (KeyState.showFirstHint && !inputActive && KeyState.isHintKey(keyCode)) {
                KeyState.showFirstHint = false;
                UserData.save();
                this.showMessage(Resources.getString(447), (Displayable) null);
            }
            if (KeyState.showSecondHint && KeyState.isSecondHintReady() && KeyMapper.isNavigationKey(keyCode)) {
                KeyState.showSecondHint = false;
                UserData.save();
                this.showMessage(Resources.getString(446), (Displayable) null);
            }

            //检查输入事件是否被当前页面的事件捕获
            if (this.isInRange(keyCode, 0)) {
                return;
            }

            if (this.isMode3()) {
                KeyMapper.getInstance().handleKey(keyCode, 0);
                return;
            }
            if (InputBox.getInstance().capturing) {
                this.setPendingAction(keyCode, 0);
                InputBox.getInstance().handleKey(keyCode, 0);
                return;
            }
            int rawKey;
            int key = rawKey = keyCode;

            //按平台设置将112和113映射为-6
            if (!InputBox.isActive() && Platform.remapsSoftKeys()) {
                switch (rawKey) {
                    case 112:
                    case 113: {
                        key = -6;
                        break;
                    }
                }
            }

            int mapped = this.mapKeyCode2(key);

            // While a key is pending the press is stored, already mapped, and endFrame dispatches
            // it.
            if (this.paintState != 2) {
                this.setPendingAction(mapped, 0);
                return;
            }
            this.dispatchKey(mapped, 0);
            return;

        } catch (Exception ex) {
            return;
        } catch (OutOfMemoryError e) {
            checkMemory(131072);
            return;
        }
    }

    //检查给定的键是否应该根据当前状态进行特殊处理。
    private boolean isInRange(int keyCode, int mode) {
        PageStack page;
        if ((page = this.currentTab()) == null) {
            return false;
        }
        Board board;
        if ((board = page.getCurrentItem()) == null) {
            return false;
        }
        // Consulted in order: modal handler, board popup, then in alt mode the focused key map and
        // the toolbar key map. Returns true only when one of them consumes the key.
        if (page.modalHandler != null) {
            return page.modalHandler.handleKey(keyCode, mode);
        }
        if (board != null && board.hasPopup()) {
            return board.popup.handleKey(keyCode, mode);
        }
        final int keyMode = mode;
        final int key = keyCode;
        final PageStack current = this.currentTab();
        if (this.isAltMode() && (this.bottomLayout.mode != 2 || this.bottomLayout.index != 0)) {
            KeyMap keyMap;
            if ((keyMap = current.getFocusedKeyMap()) != null && current.handleKeyMap(keyMap, key, keyMode)) {
                return true;
            }
            KeyMap toolbarMap;
            if ((toolbarMap = current.toolbarKeyMap) != null && current.handleKeyMap(toolbarMap, key, keyMode)) {
                return true;
            }
        }
        return false;
    }

    //将关键事件分派到适当的处理程序。
    public final void dispatchKey(int keyCode, int mode) {
        int[] param = new int[]{0};
        PageStack page = this.currentTab();
        if (TextSelection.getInstance().handleKey(page, mode, keyCode)) {
            return;
        }
        if (InputBox.isActive()) {
            page.dispatchInputEvent(keyCode, mode, new int[]{0});
            return;
        }
        if (this.isDialogOpen()) {
            // With a dialog open only navigation, scroll, select, 8 and -2035 reach it. Other keys
            // are dropped.
            if (KeyMapper.isNavigationKey(keyCode) || KeyMapper.isScrollKey(keyCode) || keyCode == 8 || KeyMapper.isSelectKey(keyCode) || keyCode == -2035) {
                this.pendingPage.dispatchEvent(keyCode, mode, param);
            }
            return;
        }
        if (this.hasPages()) {
            page.dispatchEvent(keyCode, mode, param);
            return;
        }
        this.processKeyPress(keyCode, mode, param);
        // Bit 4 in param[0] is read after each handler. If the page or bottom layout sets it, the
        // menu and processKeyPress run a second time.
        if (!StringUtil.hasFlag(param[0], 4)) {
            this.handleMenuKey(keyCode, mode, param);
            if (!StringUtil.hasFlag(param[0], 4)) {
                if (this.bottomLayout.index == 0 && this.bottomLayout.mode == 2) {
                    this.bottomLayout.handleKey(keyCode, mode, param);
                    page.dispatchItemEvent(keyCode, mode, page.getCurrentItem());
                } else {
                    page.dispatchEvent(keyCode, mode, param);
                }
                if (StringUtil.hasFlag(param[0], 4)) {
                    this.handleMenuKey(keyCode, mode, param);
                }
            }
            if (StringUtil.hasFlag(param[0], 4)) {
                this.processKeyPress(keyCode, mode, param);
            }
        }
        // Only this last path refreshes. The earlier returns leave it to their handlers.
        this.refreshScreen();
    }

    //处理触发相应操作的命令。
    private final void handleCommand(Command2 cmd, Displayable displayable) {
        String s;
        switch (cmd.commandId) {
            case 600: {
                //将选中的短语插入到之前的输入界面
                final int selectedIndex;
                // With nothing selected the previous screen is restored unchanged.
                if ((selectedIndex = ((List) displayable).getSelectedIndex()) == -1) {
                    this.display.setCurrent((Displayable) this.navStack.pop());
                    return;
                }
                s = (String) UserData.phrases.elementAt(selectedIndex);
                final Displayable displayable2 = (Displayable) this.navStack.pop();
                if (this.isEditingItem) {
                    if (InputBox.isActive()) {
                        InputBox.getInstance().insertText(s);
                        InputBox.getInstance().refresh();
                    } else {
                        this.appendText(s);
                    }
                    this.display.setCurrent(displayable2);
                    this.isEditingItem = false;
                    return;
                }
                try {
                    if (displayable2 instanceof TextBox) {
                        final TextBox box = (TextBox) displayable2;
                        // Text that would exceed the field's maximum is refused. The screen goes
                        // back on navStack so it is not lost.
                        if (s.length() > box.getMaxSize() - box.size()) {
                            this.showMessage(Resources.getString(123), (Displayable) null);
                            this.navStack.push(box);
                            return;
                        }
                        try {
                            box.insert(s, box.getCaretPosition());
                        } catch (Exception ex) {
                            // If insert at the caret fails, the phrase is appended at the end.
                            box.setString(new StringBuffer().append(box.getString()).append(s).toString());
                        }
                    } else if (displayable2 instanceof Form) {
                        final Form form = (Form) displayable2;
                        for (int i = 0; i < form.size(); ++i) {
                            final Item item;
                            if ((item = form.get(i)) instanceof TextField) {
                                final TextField textField = (TextField) item;
                                if (s.length() > textField.getMaxSize() - textField.size()) {
                                    this.showMessage(Resources.getString(123), (Displayable) null);
                                    this.navStack.push(form);
                                    return;
                                }
                                try {
                                    textField.insert(s, textField.getCaretPosition());
                                    // Only the first TextField of the form receives the phrase.
                                    break;
                                } catch (Exception ex2) {
                                    textField.setString(new StringBuffer().append(textField.getString()).append(s).toString());
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex3) {
                    this.showAboutPage();
                    return;
                }
                this.display.setCurrent(displayable2);
                return;
            }
            case 601: {
                final int selectedIndex;
                if ((selectedIndex = ((List) displayable).getSelectedIndex()) == -1) {
                    return;
                }
                // Phrase store and list are changed together so their indices stay aligned.
                UserData.phrases.removeElementAt(selectedIndex);
                ((List) displayable).delete(selectedIndex);
                return;
            }
            case 602: {
                if (UserData.phrases.isEmpty()) {
                    return;
                }
                // Pushed before the confirm so the list can be popped afterwards.
                this.navStack.push((List) displayable);
                StringUtil.showConfirm(this.display, Resources.getString(135), displayable, 0, 0, this.doneCommand);
                return;
            }
            case 603: {
                this.display.setCurrent((Displayable) this.navStack.pop());
                return;
            }
            case 604: {
                final int selectedIndex2;
                if ((selectedIndex2 = ((List) displayable).getSelectedIndex()) == -1) {
                    this.showMessage(Resources.getString(68), (Displayable) null);
                    return;
                }
                this.navStack.push(displayable);
                final String phrase = (String) UserData.phrases.elementAt(selectedIndex2);
                final int maxSize = Platform.getInstance().clampTextSize(phrase.length() + 512);
                // The title carries the phrase index as "[n]", which case 605 parses back. The
                // list is pushed so 605 and 606 can pop it.
                final TextBox textBox = new TextBox(new StringBuffer().append("[").append(selectedIndex2).append("]").toString(), phrase, maxSize, 0);
                textBox.addCommand(new Command2(Resources.getString(70), (short) 605));
                textBox.addCommand(new Command2(Resources.getString(73), (short) 606, 3, 3));
                textBox.setCommandListener(this);
                this.display.setCurrent(textBox);
                return;
            }
            case 605: {
                final TextBox textBox = (TextBox) displayable;
                s = textBox.getTitle();
                final String string = textBox.getString();
                final int index = Integer.parseInt(s.substring(1, s.length() - 1));
                final List list;
                list = (List) this.navStack.pop();
                if (StringUtil.isEmpty(string)) {
                    // Saving empty text deletes the phrase.
                    UserData.phrases.removeElementAt(index);
                    list.delete(index);
                } else {
                    UserData.phrases.setElementAt(string, index);
                    s = string;
                    // The list shows at most 100 characters while the phrase store keeps the full
                    // text.
                    if (string.length() > 100) {
                        s = string.substring(0, 100);
                    }
                    list.set(index, s, null);
                }
                this.display.setCurrent(list);
                return;
            }
            case 606: {
                this.display.setCurrent((List) this.navStack.pop());
                return;
            }
            case 607: {
                this.addToHistory(((TextBox) displayable).getString(), this);
                return;
            }
            case 608: {
                this.goBack();
                return;
            }
            case 700: {
                final int selectedIndex2;
                if ((selectedIndex2 = ((List) displayable).getSelectedIndex()) == -1) {
                    return;
                }
                final String entry = (String) UserData.inputHistory.elementAt(selectedIndex2);
                // The text box that opened the history must be on top of navStack.
                final TextBox textBox2 = (TextBox) this.navStack.pop();
                textBox2.setString(entry);
                this.display.setCurrent(textBox2);
                return;
            }
            case 800: {
                final String text;
                if ((text = ((TextBox) displayable).getString()) != null && text.length() != 0) {
                    final String number = text;
                    s = "tel:";
                    // Empty input shows the about page instead of dialling.
                    this.goBack();
                    this.launchPlatformRequest(new StringBuffer().append(s).append(number).toString());
                    return;
                }
                this.showAboutPage();
                return;
            }
            case 900: {
                final int selectedIndex2;
                if ((selectedIndex2 = ((List) displayable).getSelectedIndex()) == -1) {
                    return;
                }
                try {
                    final String entry = (String) UserData.formHistory.elementAt(selectedIndex2);
                    final Form form2 = (Form) this.navStack.pop();
                    ((TextField) form2.get(0)).setString(entry);
                    this.display.setCurrent(form2);
                } catch (Exception ex4) {
                }
                return;
            }
            default:
        }
    }
}
