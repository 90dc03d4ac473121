package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppMidlet extends BaseScreen implements BrowserListener
, CommandListener {
    public static int TabManager = -1;

    // 点击区域列表，每项为 {x, y, 宽, 高}
    public Vector tabs = new Vector(3);
    /**
     * Slide state: 0 follows anchorY, 1 advancing, 2 finished.
     */
    public byte mode = 0;
    private int slideOffset = 0;

    public WebClient us = null;
    public Display display = null;

    public PageStack _currPage = null;
    private byte focusIndex2 = -1;

    public byte state = -1;
    private int screenFlags = 0;
    public byte flag;

    public static byte featureFlag = 0;
    public static byte displayMode = 0;
    public Form defaultForm = null;
    public Form bottomPane = null;
    public static Board currentPage2 = null;
    public static String lastUrl4 = "";
    public Stack navStack = new Stack();
    public Image[] icons = new Image[25];
    public short flags3 = 0;
    public static boolean fieldsEnabled = true;
    public static boolean busy = false;
    public static long startTime2;

    public Command2 backCommand = new Command2(Resources.getString(323), (short) -89);
    public Command2 backButton = new Command2(Resources.getString(323), (short) -89);
    public Command2 forwardButton = new Command2(Resources.getString(330), (short) -1);
    public Command2 cancelCommand = new Command2(Resources.getString(45), (short) -1);
    public Command2 leftCommand;
    public Command2 extraCommand = new Command2(Resources.getString(324), (short) -88);
    public Command2 selectCommand;
    public Command2 centerCommand;
    public Command2 homeCommand;
    public Command2 printButton;
    public Command2 openCommand;
    private Command2 exitButton;
    private Command2 helpButton;
    public Command cmdBack;
    public Command homeCommand2;
    private boolean dirty;
    private int scrollOffset = 0;
    public byte editMode = 2;
    /**
     * Shortfall from the last show in case 4, kept so the matching hide can undo the same scroll.
     */
    private int tooltipOffset = 0;
    private int savedScroll = 0;
    private boolean pointerEnabled = true;

    // 提示框状态
    private static byte TOOLTIP_SHOWING = 2;
    private static byte TOOLTIP_OPENING = 4;
    private static byte TOOLTIP_CLOSING = 8;
    /**
     * Current tooltip state: 0 when hidden, otherwise one of the three values above.
     */
    private static byte flagNone = 0;
    private static Timer timer = null;
    // 提示框区域：x, y, 宽, 高
    private static int[] pixelBuffer = new int[4];
    private static char[][] charTable = null;
    private int retryCount = 0;
    public CacheManager activeForm = null;
    public Stack pageStack = new Stack();
    public PageStack pendingPage;
    private byte activeState = -1;
    private byte pendingKind = -1;
    private Object lockObject = null;
    private byte nextState = -1;
    private byte pendingKind2 = -1;
    private Object pendingData2 = null;
    private static int maxHeight;
    public static int baseTicks;
    public static String defaultText = "";
    public ChoicePopup configStore;
    public byte layoutMode = 2;
    public short scrollY;
    public short anchorY;
    public MenuBar contextMenu;
    public Overlay overlay = null;

    /**
     * Routes an input event by code. Each code acts on the suggestion list (selectionMode 2), the
     * config popup (1) or plain text input (0). Codes 3 and 4 need a Boolean payload, and code 0 a
     * String; null or another type throws.
     */
    private void dispatchCommand2(int code, Object payload) {
        switch (code) {
            case 0: {
                String url = (String) payload;
                if (InputBox.getInstance().selectionMode == 2) {
                    ItemList.getInstance().onTextChanged(url);
                    return;
                }
                // In mode 1 with no popup the event is left unhandled and no repaint is requested.
                if (InputBox.getInstance().selectionMode == 1) {
                    if (this.configStore != null) {
                        this.configStore.setText(url);
                        return;
                    }
                    break;
                }
                this.addFlags(2359418);
                return;
            }
            case 1: {
                if (InputBox.getInstance().selectionMode == 2) {
                    String text = ItemList.getInstance().text;
                    ItemList.getInstance().reset();
                    ItemList.getInstance().commit(text, 0);
                } else if (InputBox.getInstance().selectionMode == 1) {
                    if (this.configStore != null) {
                        // An open Hud is closed first; the cursor moves only when none is open.
                        if (Hud.isOpen()) {
                            Hud.getInstance().close();
                        } else {
                            this.configStore.moveCursor((byte) 1);
                        }
                    }
                } else if (InputBox.getInstance().selectionMode == 0) {
                    // The text is read before the box is cleared.
                    String text = InputBox.getInstance().getText();
                    InputBox.getInstance().clear();
                    this.appendText(text);
                }
                this.addFlags(2359418);
                return;
            }
            case 2: {
                if (InputBox.getInstance().selectionMode == 2) {
                    ItemList.getInstance().reset();
                } else if (InputBox.getInstance().selectionMode == 1) {
                    if (this.configStore != null) {
                        this.configStore.close();
                        // Dropping the reference sends later mode 1 events down the null branch.
                        configStore = null;
                    }
                    this.currentTab().getCurrentItem().revision++;
                } else if (InputBox.getInstance().selectionMode == 0) {
                    InputBox.getInstance().clear();
                }
                this.currentTab().getCurrentItem().revision++;
                this.addFlags(2359418);
                return;
            }
            case 3: {
                boolean runFlag = (Boolean) payload;
                if (InputBox.getInstance().selectionMode == 2) {
                    ItemList.getInstance().moveSelection(runFlag);
                    return;
                }
                if (InputBox.getInstance().selectionMode == 1) {
                    if (this.configStore != null) {
                        // true moves the cursor by -1, false by +1.
                        this.configStore.moveCursor(runFlag ? (byte) -1 : (byte) 1);
                        return;
                    }
                    break;
                }
                if (InputBox.getInstance().selectionMode == 0) {
                    this.appendText(InputBox.getInstance().getText());
                    InputBox.getInstance().clear();
                    this.addFlags(2359418);
                    return;
                }
                break;
            }
            case 4: {
                if (InputBox.getInstance().selectionMode == 0) {
                    boolean showTooltip = (Boolean) payload;
                    Board page = this.currentTab().getCurrentItem();
                    if (showTooltip) {
                        int[] anchorPoint = this.getAnchorPoint(page);
                        int altHeight = InputBox.getInstance().getGap();
                        // Space left below the cursor is the canvas height minus 184, minus the
                        // cursor's screen y, the input gap and 20. With height 320, cursor y 150
                        // and gap 10 it is 320-184-150-10-20 = -44, so the page must move by 44.
                        // Zero or more needs no change and causes no repaint.
                        this.tooltipOffset = this.getHeight() - 184 - anchorPoint[1] - altHeight - 20;
                        if (this.tooltipOffset < 0) {
                            // Scrolling is used only when the page has at least 44 more pixels of
                            // content below its view. Otherwise anchorY is pulled up to
                            // height-184, the layout is redone and the page scrolls 20 pixels
                            // further.
                            this.pointerEnabled = (page.homeY + page.viewHeight - this.tooltipOffset) <= page.contentHeight;
                            if (this.pointerEnabled) {
                                page.scrollBy(0, -this.tooltipOffset, false);
                            } else {
                                this.savedScroll = this.anchorY;
                                this.anchorY = (short) (this.getHeight() - 184);
                                this.relayout(true);
                                page.scrollBy(0, -this.tooltipOffset - 20, false);
                            }
                            this.addFlags(2359418);
                        }
                        return;
                    }
                    // Undo reuses the values saved on show with the opposite sign, so show and
                    // hide must come in pairs. Resetting tooltipOffset to 0 makes a second hide do
                    // nothing.
                    if (tooltipOffset < 0) {
                        if (pointerEnabled) {
                            page.scrollBy(0, this.tooltipOffset, false);
                        } else {
                            this.anchorY = (short) this.savedScroll;
                            this.relayout(true);
                            page.scrollBy(0, this.tooltipOffset + 20, false);
                        }
                        this.pointerEnabled = true;
                        this.addFlags(2359418);
                        tooltipOffset = 0;
                    }
                    return;
                }
                break;
            }
            case 7: {
                if (InputBox.getInstance().selectionMode == 2) {
                    ItemList.getInstance().commit(InputBox.getInstance().getText(), 1);
                    ItemList.getInstance().reset();
                    return;
                }
                if (InputBox.getInstance().selectionMode == 1 && this.configStore != null) {
                    this.configStore.moveCursor((byte) -1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Kind 1 passes scrollOffset rather than index to the input box, and repaints only when
     * editMode is not 1. Kinds other than 0 to 2 are ignored.
     */
    public final void applyRange(int index, int kind) {
        switch (kind) {
            case 0:
                this.setPendingAction(index, kind);
                InputBox.getInstance().setRange(index, kind);
                break;
            case 1: {
                if (editMode != 1) {
                    this.setPendingAction(index, 1);
                    this.addFlagsAndRepaint(2359418);
                } else {
                    this.setPendingAction(index, 1);
                }
                InputBox.getInstance().setRange(this.scrollOffset, 1);
            }
            break;
            case 2:
                this.setPendingAction(index, kind);
                InputBox.getInstance().setRange(index, kind);
                break;
            default:
                break;
        }
    }

    /**
     * Text goes to the dialog page while one is pending, otherwise to the current tab's item.
     * revision is bumped after every change. text must not be null.
     */
    public final void appendText(String text) {
        Board page = this.currentTab().getCurrentItem();
        if (this.pendingPage != null) {
            page = this.pendingPage.getCurrentItem();
        }

        page.appendChars(text.toCharArray());
        ++page.revision;
    }

    /**
     * Maps page coordinates to canvas coordinates. With x 100, originX 20, insetX 2 and marginLeft
     * 5 the result is 87. Both marginTop and marginBottom are added to y.
     */
    public final int[] computeOffset(Board page, int x, int y) {
        x = x - page.originX + Board.insetX();
        y = y - page.originY + Board.insetY();
        PageStack tab = this.currentTab();
        y += tab.marginTop;
        x += tab.marginLeft;
        y += tab.marginBottom;
        return new int[]{x, y};
    }

    public final int[] getAnchorPoint(Board page) {
        int[] position = page.cursorPosition(page.cursorX, page.cursorY);
        return this.computeOffset(page, position[0], position[1]);
    }

    public final void scrollToBytes(byte[] bytes) {
        Board page = this.currentTab().getCurrentItem();
        int[] position = page.cursorPosition(page.cursorX, page.cursorRow);
        short width = (short) LayoutBox.storeWidthOnRoot(page, page.cursorX, page.cursorRow);
        short height = (short) LayoutBox.storeHeightOnRoot(page, page.cursorX, page.cursorRow);
        int font = LayoutBox.getLineHeight(page, LayoutBox.findAttrOf(bytes));
        int lineHeight = StringUtil.lineHeight(font) + 6;
        // The cursor line is kept inside the view with a margin of lineHeight. With originY 100,
        // viewHeight 200, cursor y 290 and lineHeight 18, 308 is past 300, so the page moves
        // 290-300+18+4 = 12.
        if (position[1] < page.originY + lineHeight) {
            page.moveBy(0, -(page.originY - position[1] + lineHeight + 4));
            page.originY = page.homeY;
        } else if (position[1] + lineHeight > page.originY + page.viewHeight) {
            page.moveBy(0, position[1] - (page.originY + page.viewHeight) + lineHeight + 4);
            page.originY = page.homeY;
        }

        // The page may have moved, so the position is read again before the input box is placed
        // over the cursor.
        position = page.cursorPosition(page.cursorX, page.cursorRow);
        position = this.computeOffset(this.currentTab().getCurrentItem(), position[0], position[1]);
        InputBox.getInstance().setCursor((short) position[0], (short) position[1], width, height);
        InputBox.getInstance().pointerTarget = font;
    }

    public final void openUrl(String text, boolean multiline) {
        StringUtil.showTextDialog(this.display, text, this, multiline ? 2 : 1);
    }

    public final void showMessageBox(String text) {
        if (text == null) {
            return;
        }

        if (charTable != null) {
            charTable = null;
        }

        pixelBuffer[1] = 0;
        // Box width is the text width plus 5, capped at canvas width minus 30. On a 240 wide
        // canvas a 100 pixel text gives width 105 and x 240-105-15 = 120. A 300 pixel text is
        // capped to 210 and gets x 15, the minimum.
        pixelBuffer[2] = StringUtil.measureString(this.screenFlags, text) + 5;
        int maxWidth = WebClient.mainCanvas.getWidth() - 10 - 20;
        if (pixelBuffer[2] > maxWidth) {
            pixelBuffer[2] = maxWidth;
        }
        charTable = StringUtil.wrapText(text, pixelBuffer[2] - 4, null, this.screenFlags);
        pixelBuffer[0] = WebClient.mainCanvas.getWidth()
                - pixelBuffer[2] - 15;
        if (pixelBuffer[0] < 15) {
            pixelBuffer[0] = 15;
        }

        pixelBuffer[3] = StringUtil.lineHeight(this.screenFlags) * charTable.length + 4;
        // retryCount is the box's y while opening or closing. Starting at minus half the height
        // draws that frame partly above the clip.
        this.retryCount = -(pixelBuffer[3] / 2);
        this.cancelTooltipTimer();
        // A tooltip that is already visible is reset and repainted away before the new one starts.
        if (flagNone != 0) {
            flagNone = 0;
            this.addFlagsAndRepaint(2359418);
        }

        flagNone = TOOLTIP_OPENING;
        if (timer == null) {
            timer = new Timer();
        }

        this.addFlagsAndRepaint(2359418);
    }

    /**
     * Acts only while a timer exists, that is from showMessageBox until closing finishes.
     * Otherwise the call changes nothing.
     */
    public final void hideTooltip() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            flagNone = TOOLTIP_CLOSING;
            this.retryCount = -(pixelBuffer[3] / 2);
            this.addFlagsAndRepaint(2359418);
        }
    }

    /**
     * Tooltip states advance one step per paint. OPENING draws once at retryCount, then becomes
     * SHOWING at y 0. SHOWING schedules RepeatTask(1) after 4 seconds while a timer exists.
     * CLOSING draws once more, then clears the state, the timer and the wrapped lines.
     */
    private void paintTooltip(Graphics2 g) {
        if (flagNone != 0) {
            // Copied so the finally block advances from the state this frame was drawn in, even if
            // flagNone changes meanwhile.
            byte currentState = flagNone;

            try {
                int x = pixelBuffer[0];
                int y = this.retryCount;
                if (currentState == TOOLTIP_SHOWING) {
                    y = 0;
                }

                g.save();
                g.resetClip();
                int[] palette = AppConfig.palette;
                g.clipRect(pixelBuffer[0], pixelBuffer[1], pixelBuffer[2],
                        pixelBuffer[3] + 5);
                int top = y;
                g.drawFrame(palette, x, y, pixelBuffer[2], pixelBuffer[3],
                        190, 3);
                g.setColor(palette[194]);
                g.drawLine(x + 1, y + pixelBuffer[3], x + pixelBuffer[2] - 2, y
                        + pixelBuffer[3]);
                g.setColor(palette[195]);
                g.setFont(this.screenFlags);
                int lineHeight = StringUtil.lineHeight(this.screenFlags);
                if (charTable.length > 1) {
                    for (int line = 0; line < charTable.length; ++line) {
                        g.drawText(new String(charTable[line]), x + 2, y, pixelBuffer[2] - 4, lineHeight
                                + 2, 1, 2, false, 1);
                        y += lineHeight + 2;
                    }
                } else {
                    g.drawText(new String(charTable[0]), x + 2,
                            y, pixelBuffer[2] - 4,
                            lineHeight + 2, 2, 2,
                            false, 1);
                }

                WebClient.mainCanvas.paintBackground(g, x,
                        top, pixelBuffer[2], pixelBuffer[3] + 1);

                g.restore();
                g.endPaint();
            } catch (Exception e) {
                // Returning from the catch block still runs the finally block, so the state
                // machine advances even when drawing throws.
                return;
            } finally {
                // Every state except SHOWING asks for another frame so the transition completes.
                if (currentState != TOOLTIP_SHOWING) {
                    this.addFlags(2359418);
                }

                if (currentState == TOOLTIP_OPENING) {
                    this.retryCount = 0;
                    flagNone = TOOLTIP_SHOWING;
                }

                if (currentState == TOOLTIP_CLOSING) {
                    flagNone = 0;
                    this.cancelTooltipTimer();
                    charTable = null;
                }

                if (currentState == TOOLTIP_SHOWING && timer != null) {
                    timer.schedule(new RepeatTask(1, this), 4000L);
                }

            }

        }
    }

    /**
     * Unlike hideTooltip this always starts closing, and leaves the timer for the closing frame to
     * cancel.
     */
    public final void startTooltipClose() {
        flagNone = TOOLTIP_CLOSING;
        this.retryCount = -(pixelBuffer[3] / 2);
        this.addFlagsAndRepaint(2359418);
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so it is dropped here and showMessageBox
     * creates a new one.
     */
    private void cancelTooltipTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            this.addFlagsAndRepaint(2359418);
        }
    }

    /**
     * Created on first use and reused afterwards.
     */
    public final CacheManager getCacheManager() {
        if (activeForm == null) {
            activeForm = new CacheManager(this);
        }
        return activeForm;
    }

    public final Hashtable getCacheTable() {
        return getCacheManager().entries;
    }

    /**
     * Returns the canvas held by WebClient; nothing is created here.
     */
    public static final AppMidlet getInstance() {
        return WebClient.mainCanvas;
    }

    // 根据当前对话页的表单字段更新“清除浏览记录”设置
    private void checkClearBrowsed() {
        Board page;
        if ((page = pendingPage.getCurrentItem()) == null) {
            return;
        }
        String[][] fields = page.fieldData.toArrays();
        boolean clear = false;
        for (int i = 0; i < fields[0].length; i++) {
            if ("ext:sbh_clear_browsed".equals(fields[0][i]) && !fields[1][i].equals("")) {
                clearBrowsingHistory();
                clear = true;
            }
        }
        if (clear != AppConfig.clearBrowsed) {
            AppConfig.clearBrowsed = clear;
            AppConfig.saveSettings();
        }
    }

    public final Image getIcon() {
        if (AppConfig.hasFeature() && Platform.isSupported()) {
            // Built once and cached in icons[19]; later calls reuse it.
            if (icons[19] == null) {
                Image icon = Image.createImage(16, 16);
                Graphics g = icon.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 16, 16);
                icons[19] = StringUtil.loadIcon(140, icon);
            }

            return icons[19];
        } else {
            return null;
        }
    }

    public final PageStack createForm(Board item, Command2 leftSoftKey, Command2 rightSoftKey) {
        return createFormWithListener(item, leftSoftKey, rightSoftKey, this.defaultForm, null);
    }

    public final PageStack createFormWithListener(Board item, Command2 leftSoftKey, Command2 rightSoftKey, Form menu, Object context) {
        PageStack form = new PageStack(this, (byte) 2, leftSoftKey, rightSoftKey);
        form.setContent(item);
        this.showForm(form, menu, context);
        return form;
    }

    /**
     * The form is pushed onto pageStack at x 0 and y scrollY, with height equal to the canvas
     * height minus the context menu. contextMenu must be non-null. A null menu keeps the form's
     * existing one. The layout is saved only after the geometry is set.
     */
    public final void showForm(PageStack form, Form menu, Object context) {
        form.userData = context;
        form.depth = 2;
        this.pageStack.push(form);
        form.setLeft(0);
        form.setTop(this.scrollY);
        form.setHeight(this.getHeight() - this.contextMenu.getHeight2());
        if (menu != null) {
            form.setMenu(menu);
        }

        form.saveLayout();
        this.dirty = true;
        this.refreshLayout();
    }

    private void showPage(Board item, int headerFlags) {
        navigateTo(item, headerFlags, (Command2) null, (Command2) null);
    }

    private void showMessage(String[] lines, int headerFlags, String title) {
        showPage(buildListPage(lines, title), headerFlags);
    }

    public final void showDialog(Board item, String header, String credentials, String login, byte loginState, Object loginCtx, String password, byte passState, Object passCtx) {
        this.activeState = loginState;
        this.nextState = passState;
        this.lockObject = loginCtx;
        this.pendingData2 = passCtx;
        // A null message becomes a single space so the list page still has one line.
        String alertText = credentials == null ? " " : credentials;
        Board dialogBody = item == null ? this.buildListPage(new String[]{alertText}, header) : item;
        Command2 okCommand = null;
        Command2 cancelCommand = null;
        // An empty label leaves its key null, so navigateTo falls back to exitButton or
        // helpButton.
        if (StringUtil.isNonEmpty(login)) {
            okCommand = new Command2(login, (short) -1);
        }

        if (StringUtil.isNonEmpty(password)) {
            cancelCommand = new Command2(password, (short) -1);
        }

        this.navigateTo(dialogBody, 0, okCommand, cancelCommand);
        this.addFlags(2359418);
    }

    /**
     * Both keys use state 121; only their contexts differ.
     */
    private void showDialogPair(String body, String okLabel, Object okData, String cancelLabel, Object cancelData) {
        this.showDialog((Board) null, Resources.getString(65),
                body, okLabel, (byte) 121, okData, cancelLabel,
                (byte) 121, cancelData);
    }

    public final void showAlert(String[] body) {
        showMessage(body, 1, Resources.getString(98));
    }

    public final void showWarning(String[] body) {
        // Any value other than -1 makes navigateTo put exitButton on the right key. showAlert
        // leaves activeState as it is.
        this.activeState = -91;
        showMessage(body, 1, Resources.getString(98));
    }

    public final void showError(String[] body) {
        this.activeState = -91;
        showMessage(body, 1, Resources.getString(65));
    }

    /**
     * Opens at most one dialog. While one is open it returns false and changes nothing. Otherwise
     * it stores the left-key action and clears the right-key one before choosing the text.
     */
    public final boolean triggerAction(byte dialogType, byte result, Object context) {
        boolean shouldContinue = false;
        if (!isDialogOpen()) {
            shouldContinue = true;
            this.activeState = dialogType;
            this.pendingKind = result;
            this.lockObject = context;
            this.nextState = -1;
            this.pendingKind2 = -1;
            this.pendingData2 = null;
            String[] dialogPage = null;
            switch (dialogType) {
                case -127: {
                    Profile browserProfile = AppConfig.currentProfile();
                    // A missing profile counts as size -1, so it is treated as below 5120 bytes
                    // and the second line is added.
                    boolean lowSpace = (browserProfile != null ? browserProfile.sizeBytes() : -1) < 5120;
                    dialogPage = new String[lowSpace ? 2 : 1];
                    dialogPage[0] = StorageManager.store != null && StorageManager.isReady()
                            ? Resources.getString(613)
                            : Resources.getString(66);
                    if (lowSpace) {
                        dialogPage[1] = Resources.getString(46);
                    }
                    break;
                }
                case -122:
                    if (result == 10) {
                        dialogPage = new String[]{Resources.getString(612)};
                    } else {
                        dialogPage = new String[]{Resources.getString(77)};
                    }
                    break;
                case -120:
                    switch (result) {
                        case 4:
                            dialogPage = new String[]{Resources.getString(25)};
                            break;
                        case 12:
                            dialogPage = new String[]{Resources.getString(23)};
                            break;
                        case 16:
                            dialogPage = new String[]{Resources.getString(408)};
                            break;
                        case 33:
                        case 34:
                            dialogPage = new String[]{Resources.getString(29)};
                            break;
                        default:
                            break;
                    }
                    break;
                case -77:
                    dialogPage = new String[]{Resources.getString(534)};
                    break;
                case -56:
                    dialogPage = new String[]{Resources.getString(176)};
                    break;
                case 16:
                    dialogPage = new String[]{Resources.getString(59)};
                    break;
                case 46:
                    dialogPage = new String[]{Resources.getString(118)};
                    break;
                case 49:
                    dialogPage = new String[]{Resources.getString(101)};
                    break;
                case 52:
                    dialogPage = new String[]{Resources.getString(119)};
                    break;
                case 60:
                    dialogPage = new String[]{Resources.getString(55)};
                    break;
                case 74: {
                    String name = StorageManager.getBookmarkName((Record) this.lockObject);
                    // Names longer than 10 characters are cut, so "Example Bookmark" becomes
                    // "Example Bo...". lockObject must be a Record here.
                    if (StringUtil.isNonEmpty(name) && name.length() > 10) {
                        name = StringUtil.concat(name.substring(0, 10), "...");
                    }
                    dialogPage = new String[1];
                    dialogPage[0] = StringUtil.joinStrings("\"",
                            name,
                            "\"", Resources.getString(Platform.isCompact() ? 654 : 652));
                    break;
                }
                default:
                    dialogPage = new String[]{Resources.getString(77)};
                    break;
            }
            this.showMessage(dialogPage, 0, Resources.getString(65));
        }

        return shouldContinue;
    }

    /**
     * Ignored while a dialog is open. Setting featureFlag to 2 makes isDialogOpen true until
     * onCommand resets it. Type 0 falls back to exitButton and helpButton for missing keys. Type 1
     * sets only the right key, using exitButton when an action state is set.
     */
    private final void navigateTo(Board item, int type, Command2 leftCommand,
                                  Command2 rightCommand) {
        if (isDialogOpen()) {
            return;
        }
        featureFlag = 2;
        this.currentTab().refreshAll();
        this.pendingPage = new PageStack(this, (byte) 1, null, null);
        switch (type) {
            case 0:
                this.pendingPage.leftCommand = leftCommand != null ? leftCommand : this.exitButton;
                this.pendingPage.rightCommand = rightCommand != null ? rightCommand : this.helpButton;
                break;
            case 1:
                this.pendingPage.rightCommand = this.activeState != -1 ? this.exitButton : this.helpButton;
                break;
            default:
                break;
        }
        this.pendingPage.saveLayout();
        item.setFlags(15);
        this.pendingPage.setContent(item);
        // Dialog height is the content height plus baseTicks, capped at maxHeight.
        int height = Math.min(item.contentHeight + baseTicks, maxHeight);
        this.pendingPage.setHeight(height);
        this.dirty = true;
        this.addFlags(2359418);
    }

    /**
     * The left key runs the activeState action and the right key the nextState one. Any other
     * command just closes the dialog. pendingPage must be non-null here.
     */
    public final void onCommand(Command2 command) {
        if (command == this.pendingPage.getLeftKey()) {
            this.executeAction(this.activeState, this.pendingKind, this.lockObject);
        } else if (command == this.pendingPage.getRightKey()) {
            this.executeAction(this.nextState, this.pendingKind2, this.pendingData2);
        }

        featureFlag = 0;
        this.nextState = -1;
        this.activeState = -1;
        this.pushMenu(this.pendingPage);
        this.pendingPage = null;
        this.addFlags(2359418);
    }

    public static boolean isEditing() {
        return InputBox.isActive();
    }

    public static boolean isMode3() {
        return featureFlag == 3;
    }

    public static boolean isMode1() {
        return featureFlag == 1;
    }

    public static boolean isDialogOpen() {
        return featureFlag == 2;
    }

    public static boolean hasPages() {
        return WebClient.mainCanvas.pageStack != null && WebClient.mainCanvas.pageStack.size() > 0;
    }

    // 取出 URL 中的文件名部分（去掉路径和查询串）
    private static String decorateText(String url) {
        String name = null;
        if (url != null) {
            // "/a/b.jpg?x=1" gives "b.jpg". A trailing slash gives "", and null gives null.
            name = url.substring(url.lastIndexOf('/') + 1);
            int queryStart = name.indexOf('?');
            if (queryStart != -1) {
                name = name.substring(0, queryStart);
            }
        }

        return name;
    }

    public final void addHitRegion(int[] tupple) {
        tabs.addElement(tupple);
    }

    public final void clearHitRegions() {
        tabs.removeAllElements();
    }

    /**
     * Returns a new Vector of regions overlapping the rectangle. It is empty when tabs is null or
     * nothing overlaps.
     */
    private Vector findHitRegions(int x1, int y1, int width, int height) {
        Vector v = new Vector();
        if (tabs == null) {
            return v;
        } else {
            for (int i = 0; i < tabs.size(); ++i) {
                int[] region = (int[]) tabs.elementAt(i);
                if (StringUtil.rectOverlaps(region[0], region[1], region[2],
                        region[3], x1, y1, width, height)) {
                    v.addElement(region);
                }
            }

            return v;
        }
    }

    public final boolean hasHitRegion(int x, int y, int width, int height) {
        return findHitRegions(x, y, width, height).size() > 0;
    }

    public final int getSlideOffset() {
        if (mode == 0) {
            // In mode 0 the offset follows anchorY / 16, so 320 gives 20. anchorY must be
            // non-negative, since >>> on a negative int gives a huge value.
            return slideOffset = anchorY >>> 4;
        }
        return slideOffset;
    }

    // 每步增加 20，直到达到 anchorY 的四分之一
    public final void advanceSlide() {
        switch (mode) {
            case 1:
                // The check runs before adding, so one frame can overshoot. With anchorY 300 the
                // target is 75 and 18 → 38 → 58 → 78; the next call clamps to 75 and sets mode 2.
                if (slideOffset >= anchorY >>> 2) {
                    mode = 2;
                    slideOffset = anchorY >>> 2;
                } else {
                    slideOffset = slideOffset + 20;
                }
                break;
            default:
                break;
        }
    }

    public final boolean isSlideDone() {
        return mode == 2;
    }
}
