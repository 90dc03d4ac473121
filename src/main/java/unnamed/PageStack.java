/*
 * Keeps one window's stack of Board pages, with one focused page (or, on a tabbed page, the Board
 * of its selected tab) that receives keys, commands, menus and painting. Keys enter through
 * dispatchEvent and pass the tab bar (handleSelectKey) first. They then go to an attached screen,
 * the page's controller or dispatchPageEvent, which turns shortcut codes into canvas commands and
 * scrolls or moves focus. paint draws title, tab bar, body (buffered in offscreen images shared on
 * the AppMidlet) and, while modal, a progress bar and url box. New pages go through appendPage,
 * which drops forward history and caps the count; dispose must come last, since it clears the
 * canvas and page list most methods use.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every stack holds a reference to the AppMidlet that owns it and reaches most screen state
 * through it; the static fields renderPass, defaultBarHeight and menuWidth are shared by all
 * stacks.
 */
public final class PageStack {
 /**
  * Set once by the constructor and cleared by dispose; as most methods dereference it, a stack
  * must not be used after dispose.
  */
 private AppMidlet canvas = null;
 /**
  * Only read by routeCommand, which hands a command to this parent's screen when this stack has no
  * screen of its own.
  */
 public PageStack parent = null;
 /**
  * Fallback soft-key commands; getLeftKey and getRightKey return them unless the current page's
  * controller supplies its own keys.
  */
 public Command2 leftSoftKey = null;
 public Command2 rightSoftKey = null;
 public Command2 centerSoftKey = null;
 /**
  * Board pages in order, with focusIndex naming the shown one; dispose sets the field to null,
  * which getPage treats as an empty list.
  */
 public Vector pages;
 /**
  * Named pages kept outside the stack; clearPages releases them and dispose drops the table.
  */
 private Hashtable pageCache = new Hashtable();
 /**
  * Index into pages of the shown page, -1 before the first setFocus; setFocus only accepts
  * in-range values.
  */
 public int focusIndex = -1;
 public ParseListener backgroundLoader = null;
 /**
  * Loader of the current page: setLoader cancels a different one before replacing it, and
  * setState(0) and dispose cancel and drop it.
  */
 public ParseListener loader = null;
 /**
  * States 1 and 3 count as modal (isModal), 1 alone as the dialog state; setState(0) cancels the
  * loader and dispose leaves 2.
  */
 public byte state = 0;

 /**
  * 0 for a top-level stack; any positive value makes the stack nested (smaller page cap, fewer
  * commands), and 2 also marks new pages, places the progress bar and enables getPreviousStack.
  */
 public byte depth = 0;
 /**
  * Url drawn by paintStatus in a box below the progress bar while a loader runs; states 0 and 3
  * clear it on the shown stack.
  */
 public String currentUrl = null;
 public int currentUrlType = 0;
 /**
  * When set, dispatchEvent and routeCommand give keys and commands to it before the page sees
  * them.
  */
 public BaseScreen screen = null;
 public Object payload = null;
 public byte[] blob = null;

 public static Object lock = new Object();
 /**
  * When 1, updateScroll runs fling motion from StringUtil's velocities; applyFling puts it back to
  * 0 once both velocities are zero.
  */
 public static int renderPass = 0;
 /**
  * True only while paint is drawing the page body.
  */
 public boolean rendering = false;

 /**
  * Field layout used with LayoutBox.readFieldInt to read back a row record's payload index, the
  * index buildRecord writes into each record.
  */
 public static final byte[] rowFields = new byte[] { 2 };
 /**
  * Menu used when the current page has no controller, or during overlay mode or editing (see
  * getActiveMenu).
  */
 private Menu softMenu = null;

 /**
  * The popup set by showMenu or showMenuAt; paintActiveMenu draws it and closeMenus closes it.
  */
 public Menu activeMenu = null;
 /**
  * Width assumed when prepareMenu centres a menu horizontally because no position was given.
  */
 private static int menuWidth = 100;
 /**
  * Set by a pointer press outside an open menu; the next release outside then closes the menu and
  * clears it (dispatchMenuKey).
  */
 private boolean menuLatched = false;
 /**
  * Cleared after the first usage tip is shown, so handleMenuAction shows at most one tip per
  * stack.
  */
 private boolean firstRun = true;
 /**
  * Title bar size, set by showTitleBar and used by paint and layoutPage while titleMode is 0.
  */
 private short titleWidth;
 private short titleHeight;

 // 0 = title bar shown, 2 = hidden
 private byte titleMode = 2;
 /**
  * Tab bar geometry within the view: layoutPage sets barTop below the title, and setFocus sets
  * width and height when the bar is switched on.
  */
 public short barTop;
 public short barWidth;
 public short barHeight;

 /**
  * Height given to the tab bar by setFocus, shared by all stacks.
  */
 public static byte defaultBarHeight;

 // 0 = tab bar shown, 2 = hidden
 public byte barMode = 2;

 /**
  * Body geometry computed by layoutPage: bodyTop lies below title and tab bar, innerWidth and
  * innerHeight are what remains of the view.
  */
 public short bodyTop;
 public short innerWidth;
 public short innerHeight;
 /**
  * Optional list painted at the bottom of the body; layoutPage shortens the page's own view height
  * by its height.
  */
 public MenuList layout;

 /**
  * View rectangle in canvas coordinates; paint clips to it and translates so everything inside is
  * drawn relative to its top left corner.
  */
 public short viewX;
 public short viewY;
 public short viewWidth;
 public short viewHeight;

 /**
  * Top-level stack (depth 0) with the options command as left soft key and no right soft key.
  */
 public PageStack(AppMidlet canvas) {
  this(canvas, (byte) 0, canvas.optionsKeyCommand, null);
 }

 public PageStack(AppMidlet canvas, byte depth, Command2 leftKey, Command2 rightKey) {
  this.canvas = canvas;
  this.depth = depth;
  this.pages = new Vector();
  viewX = 0;
  // The view starts below the canvas bar and reaches down to screenBottom across the full screen
  // width.
  int minY = canvas.getBarHeight();
  viewWidth = (short) canvas.screenWidth;
  viewY = (short) minY;
  viewHeight = (short) (canvas.screenBottom - minY);
  // Runs before the soft keys are assigned; since state starts at 0, a start state of 0 returns at
  // once without touching menus or loader.
  setState(canvas.startState);
  this.leftSoftKey = leftKey;
  this.rightSoftKey = rightKey;
  this.centerSoftKey = null;
  // Title and tab bar both start hidden (mode 2), so this first layout gives the body the whole
  // view: bodyTop 0 and innerHeight equal to viewHeight.
  layoutPage();
 }

 public final void putPage(Board page, String name) {
  // With two or more entries cached, all are released and cleared before the new one is stored;
  // with one, the new page simply joins it, so the cache never holds more than two after a put.
  if (this.pageCache.size() > 1) clearPages();
  this.pageCache.put(name, page);
 }

 /**
  * Takes a page out of the cache and returns it, or null for an empty name or an unknown one.
  */
 public final Board removePage(String url) {
  if (StringUtil.isEmpty(url))
   return null;
  Board page = null;
  if ((page = (Board) this.pageCache.get(url)) != null)
   this.pageCache.remove(url);
  return page;
 }

 /**
  * Copies the owner's state through setState, so menus and loader react as for any other state
  * change.
  */
 public final void attachOwner(BaseScreen owner) {
  this.screen = owner;
  setState(screen.state);
 }

 /**
  * A controller's soft key wins only when the stack is not in dialog state (1), no overlay is up
  * and no text is being edited; otherwise the stack's own key, possibly null, is returned.
  */
 public final Command2 getLeftKey() {
  Board page = getCurrentItem();
  if (page != null && page.hasController()) {
   if (!isDialogState() && !AppMidlet.isOverlayMode() && !canvas.isEditing())
    return page.controller.leftCommand;
  }
  return this.leftSoftKey;
 }

 /**
  * Same rule as getLeftKey, for the right soft key.
  */
 public final Command2 getRightKey() {
  Board page = getCurrentItem();
  if (page != null && page.hasController()) {
   if (!isDialogState() && !AppMidlet.isOverlayMode() && !canvas.isEditing())
    return page.controller.rightCommand;
  }
  return this.rightSoftKey;
 }

 public final void setPageUrl(String url, int type) {
  this.currentUrlType = type;
  this.currentUrl = url;
 }

 public final void setState(int state) {
  // A repeated state changes nothing: menus are not refreshed and the loader is not cancelled
  // again.
  if (this.state == state) return;
  this.state = (byte) state;
  // Menu and url updates apply only while this stack is the canvas's shown tab.
  if (canvas.currentTab() == this) {
   switch (state) {
   case 0:
   case 3:
    this.currentUrl = null;
    canvas.updateMenus();
    // The pane button follows the state (isModal hides it) as after Back, so a load's end shows it.
    canvas.updateButtonStates();
    break;
   case 1:
    // A new load starts with progress type 0 until setPageUrl gives it another.
    currentUrlType = 0;
    if (!AppMidlet.isQuietMode()) {
     canvas.updateMenus();
    }
    break;
   }
  }
  // Entering state 0 cancels and drops the running loader, even on a stack that is not shown.
  if (loader != null && state == 0) {
   loader.cancel();
   loader = null;
  }
 }

 /**
  * Stops the current load: the current item's saved scroll is dropped so it is not restored, then
  * state 0 cancels the loader.
  */
 public final void close() {
  clearScroll(getCurrentItem());
  setState(0);
 }

 /**
  * True only on a touch screen with no visible menu, for a top-level, non-overlay, non-full-screen
  * stack whose current page has no controller while no text is edited; showMenu and showMenuAt
  * swap the soft keys to select and cancel when it is false.
  */
 public final boolean canShow() {
  Menu menu = getActiveMenu();
  if (menu != null && menu.visible) {
   return false;
  }
  Board page = getCurrentItem();
  if (Platform.isTouchScreen() && page != null && !page.hasController() && !isNested() && !AppMidlet.isFullScreen() && depth == 0 && !AppMidlet.isOverlayMode() && !canvas.isEditing())
   return true;
  return false;
 }

 public final void setLoader(ParseListener handler) {
  // A different running loader is cancelled before the new one replaces it. Passing the same
  // handler again keeps it running.
  if (this.loader != null && handler != this.loader)
   this.loader.cancel();
  this.loader = handler;
 }

 private Board getPage(int index) {
  // Out-of-range indexes and a disposed stack (pages null) give null instead of throwing.
  if (index < 0 || pages == null || index >= pages.size()) return null;
  return ((Board) pages.elementAt(index));
 }

 /**
  * Replaces the page at index in place; when it is the focused slot, setFocus reapplies the tab
  * bar and fits the new page to the body before its owner is set.
  */
 public final void setPage(int index, Board newPage) {
  pages.setElementAt(newPage, index);
  if (index == this.focusIndex) setFocus(focusIndex);
  newPage.owner = this;
 }

 /**
  * Releases every cached page before emptying the cache; does nothing on an empty cache or once
  * dispose has set it to null.
  */
 public final void clearPages() {
  if (pageCache != null && !pageCache.isEmpty()) {
   Enumeration elems = pageCache.elements();
   while (elems.hasMoreElements()) {
    Board page = (Board) elems.nextElement();
    page.release();
   }
   pageCache.clear();
  }
 }

 public final boolean handleKey(int keyCode, int type) {
  return runPages(keyCode, type, 0, -1, false);
 }

 /**
  * Runs every page through stages 1 to 4 (suspend, then pause) with no memory target; the focused
  * page of the shown stack is left alone (see runPages).
  */
 public final void moveUp() {
  runPages(-1, 1, 0, -1, true);
 }

 /**
  * Stage 8 closes and removes every page except the focused one.
  */
 public final void moveDown() {
  runPages(-1, 8, 0, -1, true);
 }

 /**
  * findFocusable returns -1 when there is no neighbour or it is hidden, and setFocus ignores -1,
  * so focus then stays put.
  */
 public final void focusPrevious() {
  setFocus(findFocusable(-1));
 }

 public final void focusNext() {
  setFocus(findFocusable(1));
 }

 public final void setFocus(int newFocus) {
  // Ignores out-of-range indexes, including -1, and a disposed stack.
  if (pages == null || newFocus < 0 || newFocus > pages.size() - 1) return;
  this.focusIndex = newFocus;
  // A tabbed page yields its selected tab's Board here, so bar mode and sizing follow that Board.
  Board page = getCurrentItem();
  // Layout is redone only when the tab-bar mode actually changes. The bar gets the full view width
  // and the defaultBarHeight height.
  if (page.hasTabBar()) {
   if (setBarMode(0)) {
    this.barWidth = (short) this.viewWidth;
    this.barHeight = (short) defaultBarHeight;
    this.canvas.markDirty();
   }
  } else {
   if (setBarMode(2)) { this.canvas.markDirty(); }
  }
  // The page is resized only when its size differs from the body, so an unchanged view is not laid
  // out again.
  page.onFocus();
  if (page.viewWidth != this.innerWidth || page.viewHeight != this.innerHeight) {
   page.setViewWidth(this.innerWidth);
   page.setViewHeight(this.innerHeight);
  }
  // With more than two pages held, cached images are flushed before the repaint.
  if (this.pages.size() > 2)
   ImageLoader.flushCache();
  // The toolbar's back and forward cells and the floating buttons (the pane button) follow the page
  // now shown (as setState refreshes the menus).
  if (canvas.currentTab() == this) canvas.refreshLayout();
  this.canvas.invalidate(112);
 }

 private int findFocusable(int direction) {
  // Steps from the focused index in the given direction; the neighbour counts only when it exists
  // and is not hidden, otherwise -1.
  int next = StringUtil.nextIndex(pages, focusIndex, direction, false);
  Board page = getPage(next);
  if (page == null || page.isHidden())
   return -1;
  return next;
 }

 /**
  * Destroys each page and empties the list; focusIndex is left as it was, so a later setFocus must
  * supply a valid index.
  */
 public final void removeAllPages() {
  int size = pages.size();
  for (int i = 0; i < size; i++) {
   Board bd = (Board) pages.elementAt(i);
   if (bd != null) bd.destroy();
  }
  pages.removeAllElements();
 }

 /**
  * Identity search; -1 when the page is not in this stack.
  */
 public final int indexOf(Board page) {
  int size = pages.size();
  for (int i = 0; i < size; i++) {
   if (getPage(i) == page) {
    return i;
   }
  }
  return -1;
 }

 /**
  * The loader is cancelled and given a chance to finish before pages are destroyed. State 2
  * marks the stack as disposed.
  */
 public final void dispose() {
  if (loader != null) {
   loader.cancel();
   Thread.yield();
  }
  loader = null;
  backgroundLoader = null;
  removeAllPages();
  // Runs before pageCache is set to null below, since clearPages reaches the cached pages through
  // it.
  clearPages();
  canvas = null;
  softMenu = null;
  activeMenu = null;
  leftSoftKey = null;
  rightSoftKey = null;
  centerSoftKey = null;
  layout = null;
  pages = null;
  pageCache = null;
  currentUrl = null;
  state = 2;
  this.payload = null;
  this.blob = null;
  Platform.freeMemory();
 }

 /**
  * Any exception while reading the list yields null.
  */
 public final Board getCurrentPage() {
  Board page = null;
  try {
   page = getPage(focusIndex);
  } catch (Exception ex) {}
  return page;
 }

 /**
  * Tab entries are Object[] of {key, icon, Board}. For a tabbed page (flags 1) the current item
  * is the selected tab's Board, and an out-of-range tabIndex falls back to tab 0.
  */
 public final Board getCurrentItem() {
  Board page = getCurrentPage();
  if (page != null
    && page.tabs != null
    && !page.tabs.isEmpty()
    && page.flags == 1) {
   byte tabIndex = page.tabIndex;
   if (tabIndex < 0 || tabIndex >= page.tabs.size())
    tabIndex = 0;
   return (Board) ((Object[]) page.tabs.elementAt(tabIndex))[2];
  }
  return page;
 }

 public final boolean isModal() {
  return (this.state == 1 || this.state == 3);
 }

 private boolean isDialogState() {
  return this.state == 1;
 }

 /**
  * True only while the loader exists and reports itself running.
  */
 public final boolean isHandlerActive() {
  return this.loader != null && loader.isRunning();
 }

 /**
  * Dispatches with an empty flag word, so nothing is marked handled yet.
  */
 public final void runAction(int action) {
  this.dispatchEvent(action, 0, new int[] { 0 });
 }

 /**
  * flag[0] is a bit word shared with handleSelectKey, where bit 4 means handled. The tab bar sees
  * the key first; if it did not mark it handled, an attached screen takes it exclusively, or else
  * the page controller or dispatchPageEvent, after which the tab bar gets a second pass when bit 4
  * has become set.
  */
 public final void dispatchEvent(int code, int type, int[] flag) {
  Board page = this.getCurrentItem();
  if (page != null && page.hasTabBar()) {
   handleSelectKey(code, type, flag);
  }
  if (!StringUtil.hasFlag(flag[0], 4)) {
   //无任何handled标记，处理指令
   if (this.screen != null) {
    // The return skips the tab bar's second pass below.
    this.screen.dispatchEvent(code, type, flag);
    return;
   }
   if (page != null && page.hasController()) {
    page.controller.dispatchEvent(code, type, flag);
   } else this.dispatchPageEvent(code, type, flag);

   if (StringUtil.hasFlag(flag[0], 4) && page.hasTabBar()) {
    handleSelectKey(code, type, flag);
   }
  }
 }

 /**
  * 滚动定位
  * @param keyCode 按键
  * @param type  按钮状态
  */
 public final void dispatchPageEvent(int keyCode, int type, int[] flag) {
  // With the grid up (menuGrid state 0) keys come raw: arrows and fire go by their game action.
  if (KeyMapper.isDirectionKey(keyCode) || keyCode == -5) keyCode = KeyState.translateKey(keyCode);
  // dispatchCommand runs first for every key, so shortcut codes and soft keys become canvas
  // commands before any scrolling below.
  Board board = this.getCurrentItem();
  dispatchCommand(keyCode, type, board);

  // Only arrows, the fire code 8, soft keys and -2035 go on to scrolling; other keys just get the
  // repaint request at the end.
  if (board != null && (KeyMapper.isNavigationKey(keyCode) || keyCode == 8 || KeyMapper.isSoftKey(keyCode) || keyCode == -2035)) {
   boolean bStripMode = board.isStripMode();
   boolean bDocMode = board.isDocMode();
   int repaint = 0;
   // The old target is kept so that any key that moves it drops the saved scroll position (below).
   short oldX = board.targetX;
   int oldY = board.targetY;
   switch (keyCode) {
   case -2035:
    // An open Hud is closed first; otherwise a scrollable or strip-mode page is realigned (repaint
    // 2359418) and any other page activates its focused item.
    if (Hud.isVisible() && keyCode == -2035) {
     Hud.getInstance().close();
    } else if ((board.isScrollable() && keyCode == -2035) || board.isStripMode()) {
     clearScrollOf(board);
     repaint = 2359418;
    } else repaint = board.activate();
    break;
   case -2034:
   case 5:
    // In strip mode key 5 pans by a sixteenth and -2034 by a quarter of the view width, scaled to
    // page units: with viewWidth 240 that is 15 or 60 before scaling.
    if (bStripMode) {
     // up page
     if (keyCode == 5)
      repaint = board.pageScroll(type, keyCode, board.scale(board.viewWidth >>> 4), 0, flag);
     else
      repaint = board.pageScroll(type, keyCode, board.scale(board.viewWidth >>> 2), 0, flag);
    } else if (bDocMode) {
     // In document mode -2034 moves the cursor across when the content is wider than the view and
     // along the lines otherwise; key 5 goes to handleDocKey.
     if (keyCode == -2034) {
      if (board.contentWidth > board.viewWidth) {
       repaint = board.moveFocus(1, 0) ? 112 : 0;
      } else {
       repaint = board.moveFocus(0, 1) ? 112 : 0;
      }
     } else {
      repaint = board.handleDocKey(keyCode, type, flag);
     }
    } else {
     // up line
     boolean moved = board.moveFocus(0, 1);
     // scrollLine below is told whether the focus move failed, and the two repaint masks are
     // combined.
     repaint = (moved ? 112 : 0);
     repaint |= board.scrollLine(!moved, 1);
    }
    break;
   case -2033:
   case 2:
    // Mirror of the case above with the direction reversed: a negative pan in strip mode, the
    // opposite focus step in document and normal mode.
    if (bStripMode) {
     // down page
     if (keyCode == 2)
      repaint = board.pageScroll(type, keyCode, -board.scale(board.viewWidth >>> 4), 0, flag);
     else
      repaint = board.pageScroll(type, keyCode, -board.scale(board.viewWidth >>> 2), 0, flag);
    } else if (bDocMode) {
     if (keyCode == -2033) {
      if (board.contentWidth > board.viewWidth) {
       repaint = board.moveFocus(-1, 0) ? 112 : 0;
      } else {
       repaint = board.moveFocus(0, -1) ? 112 : 0;
      }
     } else {
      repaint = board.handleDocKey(keyCode, type, flag);
     }
    } else {
     // down line
     boolean moved = board.moveFocus(0, -1);
     repaint = (moved ? 112 : 0);
     repaint |= board.scrollLine(!moved, -1);
    }
    break;
   case -2032:
   case 6:
    // In strip mode key 6 pans by a sixteenth of the view height; -2032 moves the strip one step
    // through scrollStrip.
    if (bStripMode) {
     if (keyCode == 6) {
      repaint = board.pageScroll(type, keyCode, 0, board.scale(board.viewHeight >>> 4), flag);
     } else {
      repaint = board.scrollStrip(1) ? 112 : 0;
     }
    } else if (bDocMode) {
     if (keyCode == -2032) {
      repaint = board.moveFocus(0, 1) ? 112 : 0;
     } else {
      repaint = board.handleDocKey(keyCode, type, flag);
     }
    } else {
     // Down moves the focus to the next row first; it pages only when no row is near. Page down
     // (-2032) always turns a page.
     repaint = keyCode == 6 && board.moveFocus(0, -1) ? 112 : board.scrollSide(1, type, flag);
    }
    break;
   case -2031:
   case 1:
    // Mirror of the case above in the other direction.
    if (bStripMode) {
     if (keyCode == 1) {
      repaint = board.pageScroll(type, keyCode, 0, -board.scale(board.viewHeight >>> 4), flag);
     } else {
      repaint = board.scrollStrip(-1) ? 112 : 0;
     }
    } else if (bDocMode) {
     if (keyCode == -2031) {
      repaint = board.moveFocus(0, -1) ? 112 : 0;
     } else {
      repaint = board.handleDocKey(keyCode, type, flag);
     }
    } else {
     repaint = keyCode == 1 && board.moveFocus(0, 1) ? 112 : board.scrollSide(-1, type, flag);
    }
    break;
   case -2037:
   case -2038:
    // Top and bottom of the page (keys 2 and 3 of the key help, KeyState.shortcutCode).
    repaint = board.scrollToEnd(keyCode == -2037 ? -1 : 1, flag);
    break;
   case 8:
    switch (type) {
    // Press: the pointer is placed on the document cursor or at the centre of the first focus
    // rectangle, then a touch press is simulated there. E.g. a rectangle at screen (10, 20) sized
    // 40 by 16 puts the press at (30, 28).
    case 0: {
     PointerController point = PointerController.getInstance();
     if (board.isDocMode()) {
      int[] screenPos = this.canvas.computeOffset(board, board.cursorX, board.cursorY);
      point.downX = (short) screenPos[0];
      point.downY = (short) screenPos[1];
     } else {
      Vector rects;
      if ((rects = board.getFocusRects()) != null && rects.size() > 0) {
       int[] rect = (int[]) ((Object[]) rects.elementAt(0))[1];
       int[] screenPos = this.canvas.computeOffset(board, rect[0], rect[1]);
       point.downX = (short) (screenPos[0] + rect[2] / 2);
       point.downY = (short) (screenPos[1] + rect[3] / 2);
      }
     }
     PointerController.getInstance().handleTouch(board, 0);
     break;
    }
    case 2:
     // Release: ignored while keys are locked; keyCode is 8 here, so only strip mode realigns, and
     // the item activates only when 8 is the canvas's fire key.
     if (!KeyState.isLocked()) {
      int result;
      if ((board.isScrollable() && keyCode == -2035) || board.isStripMode()) {
       clearScrollOf(board);
       result = 2359418;
      } else {
       if (keyCode != AppMidlet.fireKey) {
        break;
       }
       result = board.activate();
      }
      repaint = result;
     }
     break;
    default:
     break;
    }
    break;
   default:
    // Soft keys and other codes without a scrolling action clear the whole flag word.
    flag[0] = 0;
    break;
   }
   // A moved target means the view was scrolled, so the saved scroll position is dropped and will
   // not be restored.
   if (oldX != board.targetX || oldY != board.targetY)
    clearScroll(board);
   // A focused record of type 60 adds the 0x70 bits to the repaint mask.
   byte[] row = Board.getRecord(board.focusBox, board.focusIndex);
   if (row != null && row[0] == 60) {
    repaint |= 0x70;
   }
   AppMidlet.getInstance().invalidate(repaint);
  }
  // A repaint and relayout are requested after every key, handled or not.
  AppMidlet.repaintPending = true;
  AppMidlet.layoutPending = true;
  AppMidlet.getInstance().requestRepaint();
 }

 /**
  * Maps shortcut codes to canvas command ids. Many are gated by canRunCommand: not nested, not
  * modal, the page not locked and no dialog open. Soft keys -6, -7 and 8 route the menu item in
  * slot 1, 3 or 2 through routeCommand.
  */
 public final void dispatchCommand(int keyCode, int type, Board board) {
  switch (keyCode) {
  case -2036:
   canvas.execute((byte) 23);
   return;
  case -2030:
   canvas.execute((byte) -13);
   return;
  case -2029:
   canvas.execute((byte) -12);
   return;
  case -2028:
   // A bookmarks page takes this code itself as its key 8 instead of the canvas command.
   if (board.controller instanceof Bookmarks) {
    ((Bookmarks) board.controller).handleKey((byte) 8);
    return;
   }
   canvas.execute((byte) 31);
   return;
  case -2027:
   if (canRunCommand(false))
    canvas.execute((byte) 62);
   return;
  case -2026:
   if (canRunCommand(false)) {
    canvas.execute((byte) 61);
    canvas.refreshScreen();
   }
   return;
  case -2025:
   canvas.execute((byte) 120);
   return;
  case -2024:
   canvas.execute((byte) 53);
   return;
  case -2023:
   canvas.execute((byte) 45);
   return;
  case -2022:
   canvas.execute((byte) 99);
   return;
  case -2021:
   canvas.execute((byte) 33);
   return;
  case -2020:
   // Only the options command or the attached screen's close key is routed; any other right soft
   // key is ignored.
   if (this.rightSoftKey != canvas.optionsKeyCommand
     && (this.screen == null || this.rightSoftKey != this.screen.closeKey))
    return;
   this.routeCommand(this.rightSoftKey);
   return;
  case -2019:
   canvas.execute((byte) -100);
   return;
  case -2018:
   canvas.execute((byte) 124);
   return;
  case -2017:
   canvas.execute((byte) 123);
   return;
  case -2016:
   canvas.execute((byte) 122);
   return;
  case -2015:
   if (canRunCommand(false))
    canvas.execute((byte) 89);
   return;
  case -2014:
   if (canRunCommand(false))
    canvas.execute((byte) 44);
   return;
  case -2013:
   canvas.execute((byte) 5);
   return;
  case -2012:
   if (canRunCommand(false))
    canvas.execute((byte) 13);
   return;
  case -2011:
   // Needs at least two entries in the canvas's pageList.
   if (AppMidlet.getInstance().pageList.size() < 2)
    return;
   canvas.execute((byte) 24);
   return;
  case -2010:
   // Top-level stacks only.
   if (depth > 0)
    return;
   canvas.execute((byte) 21);
   return;
  case -2009:
   canvas.execute((byte) 22);
   return;
  case -2008:
   if (canRunCommand(false))
    canvas.execute((byte) 4);
   return;
  case -2007:
   canvas.execute((byte) 28);
   return;
  case -2006:
   canvas.execute((byte) 2);
   return;
  case -2005:
   if (canRunCommand(true))
    canvas.execute((byte) 12);
   return;
  case -2004:
   if (canRunCommand(true))
    canvas.execute((byte) 11);
   return;
  case -2003:
   canvas.execute((byte) 102);
   return;
  case -2002:
   if (canRunCommand(false))
    canvas.execute((byte) 14);
   return;
  case -2039:
   // Keys 7 and # of the key help (KeyState.shortcutCode): save the page, show the key help.
   if (canRunCommand(false))
    canvas.execute((byte) 64);
   return;
  case -2040:
   canvas.openUrl("ext:shortcut_key", 0);
   return;
  case -2001:
   // Only a top-level stack whose page is not locked, with no dialog open, closes its window.
   if (this.depth <= 0 && !board.isLocked() && !AppMidlet.isDialogOpen()) {
    this.closeWindow();
   }
   return;
  case -11:
   // Acts on release only, and only while menu slot 3 holds the confirm command.
   if (canvas.getMenuItem(3) == canvas.confirmCommand && type == 2)
    canvas.execute((byte) 12);
   return;
  case -8:
   if (AppMidlet.getInstance().pageList.size() < 2)
    return;
   canvas.execute((byte) 24);
   return;
  case -7:
   routeCommand(canvas.getMenuItem(3));
   return;
  case -6:
   routeCommand(canvas.getMenuItem(1));
   return;
  case 8:
   // The fire code routes the middle soft key on release only, so press and repeat do nothing.
   if (type != 2) return;
   routeCommand(canvas.getMenuItem(2));
   return;
  default:
   return;
  }
 }

 /**
  * Delivery order: the canvas while a dialog is open, then this stack's screen, the parent's
  * screen, the page's controller, and last this stack's own handleCommand. A null command is
  * ignored.
  */
 private void routeCommand(Command2 command) {
  if (command == null)
   return;
  Board board = getCurrentItem();
  if (AppMidlet.isDialogOpen()) {
   canvas.onCommand(command);
  } else if (screen != null) {
   screen.handleCommand(command);
  } else if (parent != null && parent.screen != null) {
   parent.screen.handleCommand(command);
  } else if (board != null && board.hasController()) {
   board.controller.handleCommand(command);
  } else {
   handleCommand(command);
  }
 }

 /**
  * Compares command by identity against the canvas's shared command objects; TextSelection may
  * consume it first. Anything unmatched with an id other than -1 and -128 goes to canvas.execute,
  * and the screen is refreshed at the end in every case.
  */
 public final void handleCommand(Command2 command) {
  Menu menu = getActiveMenu();
  if (TextSelection.getInstance().onAction(command)) {
  } else if (menu != null && command == canvas.optionsKeyCommand) {
   // On a top-level, non-touch stack with no overlay and no edit the options key opens the menu
   // grid; otherwise the active menu pops up.
   if (depth == 0 && !AppMidlet.isOverlayMode()
     && !Platform.isTouchScreen() && !canvas.isEditing())
    canvas.setMenuGridState(0);
   else showMenu(menu);
  } else if (command == canvas.centerCommand) {
   // Fires the grid's selected cell only while the grid is open (state 0).
   if (canvas.menuGrid.state == 0) {
    canvas.menuGrid.activate(canvas.menuGrid.selected);
   }
  } else if (command == canvas.optionsCommand) {
   showMenu(menu);
  } else if (command == canvas.cancelCommand) {
   canvas.setMenuGridState(2);
  } else if (command == canvas.moreCommand) {
   showMenu(menu);
  } else if (command == canvas.closeButton) {
   canvas.closeCurrentTab();
  } else if (command == canvas.stopCommand) {
   close();
  } else if (command == canvas.chooseCommand) {
   onListSelect(getCurrentItem());
  } else if (command == canvas.copyCommand) {
   canvas.executeAction((byte) 100, (byte) -128, getCurrentItem());
  } else if (command == canvas.closeBackCommand) {
   canvas.closeCurrentTab();
  } else if (command == canvas.clearDataBackCommand) {
   // "Back" of the clear-private-data form (showClearDataForm): leaves it without clearing.
   canvas.closeCurrentTab();
  } else if (command == canvas.nextTabCommand) {
   switchTab(getCurrentPage(), 1);
  } else if (command == InputBox.getInstance().middleCommand) {
   canvas.executeAction((byte) -126, (byte) 8, null);
  } else if (command == canvas.activateCommand) {
   activateCurrent();
  } else if (command == canvas.addAction) {
   // parseNavForm's result picks the outcome: -2 and -1 show different messages, 0 closes the
   // form, and other values leave it open.
   switch (NavigationBar.getInstance().parseNavForm(getCurrentItem(), 0)) {
   case -2:
    canvas.showMessage(Resources.getString(261));
    break;
   case -1:
    canvas.showMessage(Resources.getString(262));
    break;
   case 0:
    canvas.closeCurrentTab();
    break;
   }
  } else if (command == canvas.editAction) {
   switch (NavigationBar.getInstance().parseNavForm(getCurrentItem(), 1)) {
   case -2:
    canvas.showMessage(Resources.getString(261));
    break;
   case -1:
    canvas.showMessage(Resources.getString(262));
    break;
   case 0:
    canvas.closeCurrentTab();
    break;
   }
  } else if (command == canvas.tabsCommand) {
   canvas.execute((byte) 24);
  } else if (command == canvas.clearDataCommand) {
   // Fields come as two parallel arrays, names in fields[0] and values in fields[1]; any non-empty
   // value marks that kind of data for clearing. E.g. a non-empty value for ext:cookies sets
   // clearOptions[4]. Names not listed leave their slot unchanged.
   String[][] fields = getCurrentItem().handler.getFormFields();
   for (int i = 0; i < fields[0].length; i++) {
    if ("ext:page_cache".equals(fields[0][i])) {
     AppConfig.clearOptions[0] = !fields[1][i].equals("");
    } else if ("ext:input_history".equals(fields[0][i])) {
     AppConfig.clearOptions[1] = !fields[1][i].equals("");
    } else if ("ext:access_history".equals(fields[0][i])) {
     AppConfig.clearOptions[2] = !fields[1][i].equals("");
    } else if ("ext:access_flow_rate".equals(fields[0][i])) {
     AppConfig.clearOptions[3] = !fields[1][i].equals("");
    } else if ("ext:cookies".equals(fields[0][i])) {
     AppConfig.clearOptions[4] = !fields[1][i].equals("");
    } else if ("ext:form_password".equals(fields[0][i])) {
     AppConfig.clearOptions[5] = !fields[1][i].equals("");
    } else if ("ext:clipboard_data".equals(fields[0][i])) {
     AppConfig.clearOptions[6] = !fields[1][i].equals("");
    } else if ("ext:my_nav_data".equals(fields[0][i])) {
     AppConfig.clearOptions[7] = !fields[1][i].equals("");
    } else if ("ext:system_data".equals(fields[0][i])) {
     AppConfig.clearOptions[8] = !fields[1][i].equals("");
    }
   }
   AppMidlet.getInstance().clearData(AppConfig.clearOptions);
   canvas.closeCurrentTab();
  } else if (command == canvas.copyAddressCommand) {
   canvas.closeCurrentTab();
  } else if (command == canvas.panelCommand) {
   // Toggles the Hud.
   if (Hud.isVisible()) Hud.getInstance().close();
   else Hud.getInstance().open();
  } else if (command == canvas.rightCommand) {
   canvas.setMenuGridState(2);
  } else if (canvas.isEditing() && command == InputBox.getInstance().leftCommand) {
   canvas.onInputEvent(1, null);
  } else if (canvas.isEditing() && command == InputBox.getInstance().rightCommand) {
   canvas.onInputEvent(2, null);
  } else if (command.id != -1 && command.id != -128)
   canvas.execute((byte) command.id);
  AppMidlet.getInstance().refreshScreen();
 }

 /**
  * A plain-layout page is realigned before a repaint is requested for the shown stack.
  */
 public final void activateCurrent() {
  Board board = getCurrentItem();
  if (board.isPlainLayout()) board.alignView();
  refreshIfCurrent();
 }

 public final void closeWindow() {
  canvas.execute((byte) 1);
 }

 /**
  * Moves offset places through the canvas's tabOrder from the current tab, wrapping around. E.g.
  * with five places and the current tab at place 4, offset 1 gives place (4 + 1 + 5) % 5 = 0. If
  * that place names a tab beyond this page's count, place i - offset * (tabCount - 1) is used
  * instead; if the current tab is not found, tab 0 is chosen.
  */
 public final void switchTab(Board page, int offset) {
  Board current = page == null ? getCurrentPage() : page;
  byte nextTab = 0;
  int offsetSize = canvas.tabOrder.length;
  int pageSize = current.tabs.size();
  for (int i = 0; i < offsetSize; i++) {
   if (canvas.tabOrder[i] == current.tabIndex) {
    if ((nextTab = canvas.tabOrder[(i + offset + offsetSize) % offsetSize]) > pageSize - 1)
     nextTab = canvas.tabOrder[i - offset * (pageSize - 1)];
    break;
   }
  }
  selectTab(current, nextTab);
  refreshIfCurrent();
 }

 /**
  * After the index changes, the current item becomes the new tab's Board, whose first pending
  * link, if any, is opened.
  */
 public final void selectTab(Board page, int newItem) {
  setTabIndex(page, newItem);
  page = getCurrentItem();
  openPendingLink(page);
  canvas.markDirty();
  canvas.updateMenus();
 }

 public final void setTabIndex(Board page, int newItem) {
  // A page without tabs or an index beyond the tab list is ignored.
  if (page == null || page.tabs == null || newItem > page.tabs.size() - 1) return;
  page.tabIndex = (byte) newItem;
  byte firstTab;
  // The five-tab window scrolls only for a scrollable strip of more than five tabs with a first
  // visible tab set. Both tabs are located in tabOrder: a new tab before the window becomes its
  // first place, and one more than four places past it moves the window to end on the new tab.
  // E.g. first at place 2 and new at place 8 makes place 4 the first.
  if ((firstTab = page.firstVisibleTab) >= 0 && page.isTabScrollable() && page.tabs.size() > 5) {
   int lastIndex = -1;
   int newIndex = -1;
   for (int i = 0, offSize = canvas.tabOrder.length; i < offSize; i++) {
    if (canvas.tabOrder[i] == newItem) {
     newIndex = i;
    } else if (canvas.tabOrder[i] == firstTab) {
     lastIndex = i;
    }
    if (lastIndex != -1 && newIndex != -1)
     break;
   }
   if (newIndex < lastIndex) page.firstVisibleTab = canvas.tabOrder[newIndex];
   else if (newIndex - 4 > lastIndex) page.firstVisibleTab = canvas.tabOrder[newIndex - 4];
  }
  canvas.invalidate(32);
  // With the tab bar focused, the new tab's Board loses its selection, so none of its items shows
  // as selected.
  if (page.tabFocus == 1) {
   Board tabPage = (Board) ((Object[]) page.tabs.elementAt(page.tabIndex))[2];
   tabPage.selBox = null;
   tabPage.selIndex = -1;
  }
 }

 /**
  * Bookmarks.open gets the argument as passed, possibly null, while the link comes from target,
  * which falls back to the current item. Only the first pending link is opened, with the t:slp:
  * prefix, in the page's owner stack or else the shown tab; true when one was opened.
  */
 public final boolean openPendingLink(Board page) {
  Board target = page == null ? this.getCurrentItem() : page;
  Bookmarks.open(page);
  if (target.pendingLinks == null || target.pendingLinks.size() == 0)
   return false;
  String url = (String) target.pendingLinks.elementAt(0);
  PageStack pageStack = target.owner == null ? canvas.currentTab() : target.owner;
  canvas.openUrlInPage("t:slp:" + url, 0, 0, pageStack);
  return true;
 }

 /**
  * top picks which page's lock counts: the focused page itself, or for a tabbed page its selected
  * tab's Board.
  */
 private boolean canRunCommand(boolean top) {
  return !(depth > 0 || isModal() || (top ? getCurrentPage() : getCurrentItem()).isLocked() || AppMidlet.isDialogOpen());
 }

 public final boolean isCommandAllowed() {
  return canRunCommand(false);
 }

 /**
  * Record types 52 and 61 run canvas commands 2 and 5; errors are swallowed and the result is
  * always 0, so no repaint bits.
  */
 private static int runRowCommand(byte[] tag) {
  try {
   if (tag[0] == 52) {
    AppMidlet.getInstance().execute((byte) 2);
   } else if (tag[0] == 61) {
    AppMidlet.getInstance().execute((byte) 5);
   }
  } catch (Exception e) {}
  return 0;
 }

 /**
  * Both act on the current item: a text search, and a selection made from the text's characters.
  */
 public final boolean hasText(String text) {
  return getCurrentItem().find(text);
 }

 public final void setText(String text) {
  getCurrentItem().select(text.toCharArray());
 }

 /**
  * Drawn only when visible, with the UI font, clip and graphics state restored afterwards.
  */
 public final void paintMenu(Graphics2 g) {
  Menu menu = getActiveMenu();
  if (menu != null && menu.visible) {
   g.pushClip();
   g.save();
   g.setFont(AppMidlet.uiFont);
   menu.paint(g);
   g.restore();
   g.popClip();
  }
 }

 /**
  * Unlike paintMenu, the clip is not pushed, only the graphics state saved.
  */
 public final void paintActiveMenu(Graphics2 g) {
  if (activeMenu != null && activeMenu.visible) {
   g.save();
   g.setFont(AppMidlet.uiFont);
   activeMenu.paint(g);
   g.restore();
  }
 }

 /**
  * Does nothing after dispose (canvas null) or when another tab is shown.
  */
 public final void refreshIfCurrent() {
  if (this.canvas != null && this.canvas.currentTab() == this)
   this.canvas.invalidate(2359418);
 }

 /**
  * flag bits choose the parts: 32 the tab bar, any of 256, 2048 and 64 the body, where 64 also
  * draws the cursor and, like 2048, skips the selection rectangles. Always returns true.
  */
 public final boolean paint(Graphics2 g, int flag) {
  Board page;
  g.pushClip();
  g.clipRect(viewX, viewY, viewWidth, viewHeight);
  int oldX = g.translateX, oldY = g.translateY;
  g.translate(viewX, viewY);
  // The title is drawn at the view's origin while titleMode is 0.
  if (titleMode == 0)
   paintHeader(g, titleWidth, titleHeight, getCurrentItem().getTitle());

  if (StringUtil.hasFlag(flag, 32) && (page = getCurrentPage()) != null && page.showsTabBar()) {
   g.save();
   g.pushClip();
   g.clipRect(0, this.barTop, this.barWidth, this.barHeight);
   int oldXt = g.translateX, oldYt = g.translateY;
   g.translate(0, this.barTop);
   // Errors in tab bar painting are swallowed; the finally restores translation, clip and state.
   try {
    paintNav(g, page, this.barTop, this.barWidth, this.barHeight);
   } catch (Exception e) {
   } finally {
    g.setTranslation(oldXt, oldYt);
    g.popClip();
    g.restore();
   }
  }

  rendering = false;
  if (StringUtil.hasFlag(flag, 256) ||
    StringUtil.hasFlag(flag, 2048) ||
    StringUtil.hasFlag(flag, 64)) {
   rendering = true;
   Board current = this.getCurrentItem();
   current.visible = true;
   try {
    g.pushClip();
    g.clipRect(0, this.bodyTop, this.innerWidth, this.innerHeight);
    int oldXt = g.translateX, oldYt = g.translateY;
    g.translate(0, this.bodyTop);

    // Buffered painting is used for top-level stacks on double-buffering devices while no text
    // selection is active; the choice is stored in AppMidlet.bufferedMode, which addSelectionRects
    // may force on.
    boolean buffered = AppMidlet.bufferedMode = !isSubStack() && Platform.supportsDoubleBuffer() && !TextSelection.getInstance().isActive();

    // The motion step and scroll update move the page before dirty rectangles are collected, so
    // they are collected in the new scroll coordinates.
    stepMotion(current);
    updateScroll(current);
    collectDirtyRects(current, this.canvas.dirtyRects, flag);

    if (buffered) {
     paintBuffered(g, current, this.canvas.dirtyRects);
    } else {
     // Unbuffered painting drops the shared offscreen images on a top-level stack, so the next
     // buffered frame rebuilds them from scratch.
     if (this.canvas.icons[16] != null && !isSubStack()) {
      this.canvas.icons[16] = null;
      this.canvas.icons[17] = null;
     }
     if (!StringUtil.hasFlag(flag, 64) && !StringUtil.hasFlag(flag, 2048)) {
      addSelectionRects(current, this.canvas.dirtyRects);
     }
     current.paint(g, this.canvas.dirtyRects);
    }
    current.paintOverlay(g, flag);
    if (StringUtil.hasFlag(flag, 64) || AppMidlet.bufferedMode) {
     current.paintCursor(g);
    }
    if (this.layout != null)
     this.layout.paint(g);
    g.setTranslation(oldXt, oldYt);
    g.popClip();
   } catch (Throwable e2) {
    // The clip pushed above is popped here too; the translation is put back below (oldX, oldY).
    g.popClip();
   } finally {
    // Runs whether painting failed or not.
    AppMidlet.getInstance().endPaint();
    // While the scroll has not reached its target, or an animation runs, with smooth scrolling on,
    // another frame is requested; the animation case also bumps the page version so buffered
    // painting does not reuse shifted pixels.
    if ((current.scrollY != current.targetY || current.scrollX != current.targetX) && AppConfig.smoothScroll) {
     this.canvas.invalidate(112);
    }
    if (current != null && current.animation != 0 && AppConfig.smoothScroll) {
     current.version++;
     this.canvas.invalidate(112);
    }
    ImageLoader.wakeUp();
    // Cleared after every body paint, successful or not.
    current.needsPaint = false;
   }
  }
  g.setTranslation(oldX, oldY);

  if (isModal()) {
   BarWidget progressBar = canvas.topDecor;
   // The progress bar sits below the canvas header, the stack's own title and the title bar
   // when shown. A depth-2 stack uses only its own title height.
   int y = (canvas.headerMode != 2 ? canvas.headerHeight : (short) 0) + (titleMode != 2 ? titleHeight : (short) 0);

   // E.g. header 20, own title 18 and a shown title bar 24 tall give y 62.
   if (canvas.titleBar != null
     && canvas.titleBar.state == 0)
    y += canvas.titleBar.getHeight();
   if (depth == 2) y = titleHeight;
   progressBar.setY(y);
   progressBar.type = currentUrlType;
   progressBar.color = AppConfig.colors[18];
   progressBar.paint(g);
  }
  // Runs after the bar is positioned, since the url box is placed below the bar's bounds.
  paintStatus(g);
  g.popClip();
  return true;
 }

 /**
  * Draws the tab bar: a cached background strip, the selected tab's highlight, one icon for each
  * of five cells, and arrows when there are more tabs.
  */
 private void paintNav(Graphics2 g, Board page, short top, short width, short height) {
  if (width == 0 || height == 0)
   return;
  // The background strip is cached in the canvas's icons[9] and rebuilt only when missing or of
  // another height.
  if (canvas.icons[9] == null || canvas.icons[9].getHeight() != height) {
   Image tile = AppConfig.getImage(11);
   // As width << 3 is at least width, the buffer works out width wide for any positive width.
   int bufWidth = tile == null ? width : Math.min(Math.max(tile.getWidth(), width << 3), width);
   Image bufImg = Image.createImage(bufWidth, height);
   Graphics2 memg = new Graphics2(bufImg.getGraphics());
   if (tile != null) {
    int tileWidth = tile.getWidth();
    Image scaled = StringUtil.scaleImage(tile, tileWidth, height);
    for (int x = 0; x < bufWidth; x += tileWidth)
     memg.drawImage(scaled, x, 0, Graphics.TOP | Graphics.LEFT);
   }
   canvas.icons[9] = bufImg;
  }
  if (canvas.icons[9] != null) {
   int tileWidth = canvas.icons[9].getWidth();
   for (int x = 0; x < width; x += tileWidth)
    g.drawImage(canvas.icons[9], x, top, Graphics.TOP | Graphics.LEFT);
  }
  int iconTop = top + 2;
  // Cells fill the width minus 12 px at each end; the middle cell also takes the division's
  // remainder. E.g. width 240 gives navWidth 216, cellWidth 43 and midWidth 44.
  int navWidth = width - 24;
  int iconArea = height - 3;
  int cellWidth = navWidth / 5;
  int midWidth = cellWidth + navWidth % 5;
  Image tabImage;
  if ((tabImage = Resources.getImage(page.tabFocus == 1 ? 14 : 13)) != null) {
   int imgWidth = tabImage.getWidth();
   int imgHeight = tabImage.getHeight();
   int tabCount = 0;
   if (page.tabs != null) {
    tabCount = page.tabs.size();
    int cellX = 12;
    int tab = page.firstVisibleTab;
    // A page whose strip has not been scrolled yet starts it at the first place of tabOrder.
    if (tab < 0) tab = page.firstVisibleTab = canvas.tabOrder[0];
    for (int cell = 0; cell < 5; cell++) {
     int cw = 2 == cell ? midWidth : cellWidth;
     int bgWidth = Math.min(imgWidth, cw);
     int bgX = cellX + (cw - bgWidth >> 1);
     if (page.tabIndex == tab) {
      int bgY = top + height - imgHeight - 1;
      g.pushClip();
      // With image fill, the left half of the highlight image is drawn from the cell's left edge
      // and its right end anchored at the right edge, each clipped to half the cell, so a cell
      // narrower than the image shows both ends; otherwise a filled rectangle with two-tone side
      // lines is drawn.
      if (Platform.useImageFill()) {
       g.clipRect(bgX, top, bgWidth >> 1, height);
       g.drawImage(tabImage, bgX, bgY, Graphics.TOP | Graphics.LEFT);
       g.clipRect(bgX + (bgWidth >> 1), top, bgWidth + 1 >> 1, height);
       g.drawImage(tabImage, bgX + bgWidth - 1, bgY, Graphics.TOP | Graphics.RIGHT);
      } else {
       g.clipRect(bgX, top + 1, bgWidth, height - 2);
       g.setColor(AppConfig.colors[page.tabFocus == 1 ? 65 : 64]);
       g.fillRect(bgX, top, bgWidth, height);
       g.setColor(AppConfig.colors[62]);
       g.drawLine(bgX, top, bgX, top + height - 1);
       g.drawLine(bgX + bgWidth - 1, top, bgX + bgWidth - 1, top + height - 1);
       g.setColor(AppConfig.colors[63]);
       g.drawLine(bgX + 1, top, bgX + 1, top + height - 1);
       g.drawLine(bgX + bgWidth - 2, top, bgX + bgWidth - 2, top + height - 1);
      }
      g.popClip();
     }
     if (tab < tabCount) {
      Object[] entry = (Object[]) page.tabs.elementAt(tab);
      String key = (String) entry[0];
      // A settingsTable entry under the tab's key overrides the tab's own icon; the icon is
      // centred in its cell.
      Image icon = (Image) (canvas.settingsTable != null && canvas.settingsTable.containsKey(key)
        ? canvas.settingsTable.get(key) : entry[1]);
      int iconH = icon != null ? icon.getHeight() : 0;
      int iconW = icon != null ? icon.getWidth() : 0;
      int iconY = iconTop + (Math.max(iconArea - iconH, 0) >> 1);
      int iconX = cellX + (Math.max(cw - iconW, 0) >> 1);
      if (icon != null) {
       g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
      }
     }
     // The next tab is two lower for odd tabs above 1, 0 after 1, and two higher for even tabs;
     // e.g. starting at 3 the cells show tabs 3, 1, 0, 2, 4.
     cellX += 2 == cell ? midWidth : cellWidth;
     // tabs are laid out from the middle cell outwards
     tab = (tab & 1) == 1 && tab != 1 ? tab - 2 : tab == 1 ? 0 : tab + 2;
    }
   }
   // Arrows at both ends show that more than five tabs exist.
   if (tabCount > 5) {
    g.setColor(AppConfig.colors[66]);
    int arrowY = top + (height >> 1);
    int arrowX = width - 4;
    g.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
    g.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
   }
  }
  g.drawMark(AppMidlet.getInstance().getIcon(), 0, top, width, height, Graphics.TOP | Graphics.LEFT);
  AppMidlet.getInstance().paintBackground(g, 0, top, width, height);
 }

 /**
  * Draws the loading url in a box below the progress bar, only while modal.
  */
 private void paintStatus(Graphics2 g) {
  if (!isModal())
   return;
  byte fontId = StringUtil.getFont(0, 0);
  int h = StringUtil.fontHeight(fontId);
  int y = canvas.topDecor.bounds[1] + canvas.topDecor.bounds[3] + 1;
  String urlString = null;
  // The box is at least as wide as the text 8888k plus 6 px, widened to fit the url, and ends 20
  // px before the view's right edge.
  int w = StringUtil.stringWidth(fontId, "8888k") + 6;
  if (loader != null) {
   urlString = currentUrl;
   int w2 = StringUtil.stringWidth(fontId, urlString) + 6;
   w = w2 > w ? w2 : w;
  }
  // Nothing is drawn unless a loader is running with a non-empty url.
  if (StringUtil.isEmpty(urlString))
   return;
  int x = this.viewWidth - w - 20;
  // Box and text colours differ in night mode.
  int boxColor = AppConfig.isNightMode() ? 0x497214 : 0x79C11C;
  int textColor = AppConfig.isNightMode() ? 0xC1C1C1 : 0xFFFFFF;
  g.setColor(boxColor);
  g.fillRect(x, y, w, h - 1);

  g.setColor(boxColor);
  g.drawRect(x - 1, y - 1, w + 2, h + 1, 0);

  g.setColor(textColor);
  g.setFont(fontId);
  g.drawString(urlString, x, y, w, h, 2, 2);
 }

 /**
  * Moves the page's scroll position toward its target once per frame.
  */
 private void updateScroll(Board board) {
  if (board.isStripMode()) {
   // Strip mode only syncs the strip position; none of the steps below apply.
   board.stripY = board.stripOffset;
   return;
  }
  board.stripY = board.stripOffset;
  // During a fling each axis advances by the time since the last frame; where the fling moved, the
  // scroll position takes the target directly, and another frame is requested.
  if (renderPass == 1) {
   int time = (int) (System.currentTimeMillis() - AppMidlet.lastFrameTime);
   AppMidlet.lastFrameTime = System.currentTimeMillis();
   if (applyFling(board, 0, time))
    board.scrollX = board.targetX;
   if (applyFling(board, 1, time))
    board.scrollY = board.targetY;
   canvas.invalidate(112);
   return;
  }
  int deltaY = board.targetY - board.scrollY;
  int deltaX = board.targetX - board.scrollX;
  int signY = (deltaY < 0 ? -1 : 1);
  int signX = (deltaX < 0 ? -1 : 1);

  short _viewHeight = board.viewHeight;
  short _viewWidth = board.viewWidth;
  int absY = Math.abs(deltaY);
  int absX = Math.abs(deltaX);

  int threshold = 6;
  // Document mode raises the snap threshold to the cursor's distance from its anchor (at least 6)
  // plus 2, so a cursor move within that distance jumps instead of gliding.
  if (board.isDocMode()) {
   threshold = Math.max(Math.max(6, Math.abs(board.anchorX - board.cursorX)), Math.abs(board.anchorY - board.cursorY));
   threshold += 2;
  }
  // Each frame covers half of the remaining distance, plus a quarter more when paintTime is
  // above 100, and never less than the threshold. E.g. 100 px to go after a 150 ms paint gives a step of
  // 50 + 25 = 75 px.
  int maxYStep = Math.max((absY >> 1) + (this.canvas.paintTime > 100 ? absY >> 2 : 0), threshold);
  int maxXStep = Math.max((absX >> 1) + (this.canvas.paintTime > 100 ? absX >> 2 : 0), threshold);

  // The view jumps straight to the target while a text selection is active, when scrollMode is 1,
  // when smooth scrolling is off, or when the distance is within the threshold. After a paint over 200 ms it
  // also jumps unless the distance exceeds half the view.
  if (!TextSelection.getInstance().isActive() && AppMidlet.scrollMode != 1 && AppConfig.smoothScroll && Math.abs(absY) > threshold && (this.canvas.paintTime <= 200 || Math.abs(absY) > _viewHeight >> 1))
   board.scrollY += signY * maxYStep;
  else
   board.scrollY = board.targetY;
  if (!TextSelection.getInstance().isActive() && AppMidlet.scrollMode != 1 && AppConfig.smoothScroll && Math.abs(absX) > threshold && (this.canvas.paintTime <= 200 || Math.abs(absX) > _viewWidth >> 1))
   board.scrollX += signX * maxXStep;
  else
   board.scrollX = board.targetX;
 }

 /**
  * Steps a page's strip animation once per frame; alpha runs between 255 and target, a 256-based
  * ratio of view to content width. E.g. view 240 over content 480 gives target 128 and steps of
  * (255 - 128) / 3 = 42.
  */
 private static void stepMotion(Board page) {
  if (page.animation != 0) {
   short target = (short) (256 * page.viewWidth / page.contentWidth);
   if (AppConfig.smoothScroll) {
    int maxStep = (255 - target) / 3;
    // Animation 1 raises alpha by a step each frame, moves stripOffset a third of the way from
    // stripBase toward scrollY and scales stripX in proportion, finishing once within one step of
    // 255.
    if (page.animation == 1) {
     if (255 - page.alpha <= maxStep) {
      page.stripOffset = page.stripBase;
      page.alpha = (byte) target;
      page.animation = 0;
      page.stripX = 0;
      return;
     }
     page.stripOffset += (page.scrollY - page.stripBase) / 3;
     page.stripX = (short) (page.scrollX * Math.max(1, page.stripOffset - page.stripBase)
       / Math.max(1, page.scrollY - page.stripBase));
     page.alpha = (short) (page.alpha + maxStep);
    } else {
     // The other animation restarts from 255, with stripOffset at scrollY, when alpha equals
     // target, then lowers alpha by a step each frame until within one step of target.
     if (page.alpha == target) {
      page.alpha = 255;
      page.stripOffset = page.scrollY;
     }
     if (page.alpha - target <= maxStep) {
      page.stripOffset = page.stripBase;
      page.alpha = (byte) target;
      page.animation = 0;
      page.stripX = 0;
      return;
     }
     page.stripOffset -= (page.scrollY - page.stripBase) / 3;
     page.stripX = (short) (page.scrollX * Math.max(1, page.stripOffset - page.stripBase)
       / Math.max(1, page.scrollY - page.stripBase));
     page.alpha = (short) (page.alpha - maxStep);
    }
    return;
   }
   // Without smooth scrolling any animation ends at once.
   page.animation = 0;
  }
 }

 /**
  * If a dirty rectangle or one of the selected record's rectangles overlaps one of the canvas's
  * two overlay rectangles, that overlay is added to the dirty list and buffered mode is forced, so
  * the overlay is repainted too.
  */
 private static void addSelectionRects(Board page, Vector dirtyRects) {
  boolean addIt1 = false;
  boolean addIt2 = false;
  Vector items = new Vector();
  StringUtil.copyAll(dirtyRects, items);
  Vector selPositions = page.getRecordRects(page.selBox, page.selIndex);
  if (selPositions != null) {
   for (int i = 0, selPos = selPositions.size(); i < selPos; i++) {
    items.addElement(((Object[]) selPositions.elementAt(i))[1]);
   }
  }

  for (int i = 0, pos = items.size(); i < pos; i++) {
   // Stops early once both overlays are matched.
   if (addIt1 && addIt2) break;
   int[] dirtyRect = (int[]) items.elementAt(i);
   if (dirtyRect == null)
    continue;
   if (AppMidlet.overlayRect1 != null && !addIt1 && StringUtil.overlaps(dirtyRect[0], dirtyRect[1],
     dirtyRect[2], dirtyRect[3], AppMidlet.overlayRect1[0], AppMidlet.overlayRect1[1], AppMidlet.overlayRect1[2],
     AppMidlet.overlayRect1[3]))
    addIt1 = true;
   if (AppMidlet.overlayRect2 != null && !addIt2 && StringUtil.overlaps(dirtyRect[0], dirtyRect[1],
     dirtyRect[2], dirtyRect[3], AppMidlet.overlayRect2[0], AppMidlet.overlayRect2[1], AppMidlet.overlayRect2[2],
     AppMidlet.overlayRect2[3]))
    addIt2 = true;
  }

  if (addIt1)
   dirtyRects.addElement(AppMidlet.overlayRect1);
  if (addIt2)
   dirtyRects.addElement(AppMidlet.overlayRect2);
  if (addIt1 || addIt2) AppMidlet.bufferedMode = true;
 }

 /**
  * Advances one axis (0 x, 1 y) of a fling from StringUtil's shared velocities, slowing by
  * baseSpeed per millisecond. E.g. velocity 1000 over 20 ms: newSpeed 980 and posDelta -(1000 +
  * 980) * 20 / 2000 = -19. Returns true when that axis had velocity.
  */
 private static boolean applyFling(Board page, int axis, int deltaTime) {
  int[] velocities = new int[] { StringUtil.velocityX, StringUtil.velocityY };
  // A zero interval counts as 15 ms so the fling still moves.
  if (deltaTime == 0)
   deltaTime = 15;
  if (velocities[axis] != 0) {
   int direction = velocities[axis] > 0 ? 1 : 0;
   int baseSpeed = 1;
   // Speeds above 2500 are capped and slow three times as fast.
   if (Math.abs(velocities[axis]) > 2500) {
    velocities[axis] = 2500 * (velocities[axis] > 0 ? 1 : -1);
    baseSpeed = 3;
   }
   int newSpeed = velocities[axis] + baseSpeed * (direction != 0 ? -1 : 1) * deltaTime;
   int posDelta;
   // When slowing crosses zero, the last move comes from the overshoot and the speed stops at 0.
   if ((direction != 0 && newSpeed < 0) || (direction == 0 && newSpeed > 0)) {
    if ((posDelta = newSpeed * newSpeed / (baseSpeed * 1000000 << 1)) == 0)
     posDelta = direction != 0 ? -1 : 1;
    newSpeed = 0;
   } else if ((posDelta = -(velocities[axis] + newSpeed) * deltaTime / 2000) == 0) {
    // A move of 0 becomes one unit against the velocity so the fling never stalls.
    posDelta = direction != 0 ? -1 : 1;
    velocities[axis] = -2000 / deltaTime - newSpeed;
   }
   // A scroll that cannot move ends the fling on this axis.
   if (!page.scrollBy(axis == 0 ? posDelta : 0, axis == 1 ? posDelta : 0))
    newSpeed = 0;
   if (axis == 0)
    StringUtil.velocityX = newSpeed;
   else
    StringUtil.velocityY = newSpeed;
   return true;
  }
  // With both velocities zero the fling pass ends.
  if (StringUtil.velocityX == 0 && StringUtil.velocityY == 0)
   renderPass = 0;
  return false;
 }

 /**
  * Fills dirtyRects with the areas to repaint, in page coordinates.
  */
 private void collectDirtyRects(Board page, Vector dirtyRects, int flag) {
  boolean bStripMode = page.isStripMode();
  int margin = 0;
  // Strip mode and flag 112 repaint the whole view; an active text selection gives its own
  // rectangles; otherwise the document cursor and, for flag 256, the focused record's rectangles.
  if (bStripMode) {
   if (StringUtil.hasFlag(flag, 112)) {
    dirtyRects.addElement(new int[] { page.stripX, page.stripY, page.scale(page.viewWidth), page.scaleHeight(page.viewHeight) });
   } else {
    dirtyRects.addElement(new int[] { page.scrollX, page.scrollY, page.viewWidth, page.viewHeight });
   }
  } else if (StringUtil.hasFlag(flag, 112)) {
   dirtyRects.addElement(new int[] { page.scrollX, page.scrollY, innerWidth, innerHeight });
  } else if (TextSelection.getInstance().isActive()) {
   TextSelection.getInstance().collectRects(dirtyRects);
  } else {
   if (page.isDocMode())
    dirtyRects.addElement(page.getCursorRect());
   if (StringUtil.hasFlag(flag, 256)) {
    LayoutBox box = page.focusBox;
    int index = page.focusIndex;
    int rowCount = 0;
    if (box != null && index >= 0 && index < box.childCount) {
     Vector rects;
     if ((rects = page.getRecordRects(box, index)) != null && rects.size() > 0) {
      int size = rects.size();
      for (int i = 0; i < size; i++) {
       dirtyRects.addElement((int[]) ((Object[]) rects.elementAt(i))[1]);
      }
      rowCount = size;
     }
    }
    // Focus spanning more than one rectangle gets a 3 px margin, a single one 2 px.
    margin = rowCount > 1 ? 3 : 2;
   }
  }
  int size = dirtyRects.size();
  for (int i1 = 0; i1 < size; i1++) {
   int[] rect = (int[]) dirtyRects.elementAt(i1);
   // Outside strip mode and full repaints, every rectangle grows by the margin on each side. E.g.
   // (10, 20, 50, 16) with margin 2 becomes (8, 18, 54, 20).
   if (!page.isStripMode() && !StringUtil.hasFlag(flag, 112)) {
    rect[0] -= margin;
    rect[1] -= margin;
    rect[2] += margin << 1;
    rect[3] += margin << 1;
   }
  }
 }

 /**
  * Paints each dirty rectangle into the canvas's shared offscreen image icons[16] and copies that
  * region to the screen. The page gets a copy of the rectangle in a one-element vector, so
  * scrolled reuse can shift or widen it without changing the caller's list.
  */
 private void paintBuffered(Graphics2 g, Board page, Vector dirtyRects) {
  Graphics2 screenG = null;
  Vector rects = new Vector(1);
  int[] rect = new int[4];
  rects.addElement(rect);
  for (int i = 0; i < dirtyRects.size(); i++) {
   int[] src = (int[]) dirtyRects.elementAt(i);
   System.arraycopy(src, 0, rect, 0, 4);
   try {
    // A missing or resized buffer is recreated and repainted over the whole view; the version bump
    // also keeps the reuse checks below from firing.
    if (this.canvas.icons[16] == null || this.canvas.icons[16].getHeight() != page.viewHeight ||
      this.canvas.icons[16].getWidth() != page.viewWidth) {
     page.version++;
     this.canvas.icons[16] = null;
     this.canvas.icons[16] = Image.createImage(page.viewWidth, page.viewHeight);
     if (page.isStripMode()) {
      rect[0] = page.stripX;
      rect[1] = page.stripY;
      rect[2] = page.scale(page.viewWidth);
      rect[3] = page.scaleHeight(page.viewHeight);
     } else {
      rect[0] = page.scrollX;
      rect[1] = page.scrollY;
      rect[2] = page.viewWidth;
      rect[3] = page.viewHeight;
     }

     // The second image icons[17], passed to copyArea, is made only on devices that fail this
     // capability test.
     boolean capableDevice = !Platform.isLowMemory() && !Platform.isSlowDevice() && !Platform.isLegacyDevice() && Platform.supportsDoubleBuffer();
     try {
      if (!capableDevice) this.canvas.icons[17] = Image.createImage(page.viewWidth, page.viewHeight);
     } catch (Throwable e) {
     }
    }

    screenG = g;
    g = new Graphics2(this.canvas.icons[16].getGraphics());
    // The canvas remembers the last page (by hash), version and scroll; a new page or version
    // repaints just the dirty rectangle, while a pure scroll reuses pixels.
    if (this.canvas.cachedPageHash != page.hashCode()) {
     this.canvas.cachedPageHash = page.hashCode();
     this.canvas.cachedPageVersion = page.version;
    } else if (page.version != this.canvas.cachedPageVersion) {
     this.canvas.cachedPageVersion = page.version;
    } else if ((this.canvas.cachedScroll[0] != page.scrollX ||
      this.canvas.cachedScroll[1] != page.scrollY) && !page.isStripMode()) {
     // A scroll along one axis within a view size shifts the kept pixels and repaints only the
     // exposed band; a change on both axes keeps the plain dirty rectangle, and a jump beyond a
     // view repaints everything.
     if (Math.abs(page.scrollX - this.canvas.cachedScroll[0]) <= page.viewWidth && Math.abs(page.scrollY - this.canvas.cachedScroll[1]) <= page.viewHeight) {
      // reuse the part of the old frame that is still visible
      if (this.canvas.cachedScroll[0] != page.scrollX && this.canvas.cachedScroll[1] == page.scrollY) {
       try {
        int shift = Math.abs(page.scrollX - this.canvas.cachedScroll[0]);
        int dir = (page.scrollX - this.canvas.cachedScroll[0]) > 0 ? 1 : -1;
        int srcX1 = dir == 1 ? shift : 0;
        int srcX2 = dir == 1 ? 0 : shift;
        // E.g. a view 240 wide scrolled right by 30: 210 px shift left and only the 30 px band at
        // scrollX + 210 is repainted.
        int keepWidth = page.viewWidth - shift;
        g.copyArea(srcX1, 0, keepWidth, page.viewHeight, srcX2, 0, WebClient.mainCanvas.icons[16], WebClient.mainCanvas.icons[17]);
        rect[0] = page.scrollX + ((dir == 1) ? keepWidth : 0);
        rect[2] = shift;
       } catch (Throwable e) {
       }
      } else if (this.canvas.cachedScroll[0] == page.scrollX && this.canvas.cachedScroll[1] != page.scrollY) {
       try {
        int shift = Math.abs(page.scrollY - this.canvas.cachedScroll[1]);
        int dir = (page.scrollY - this.canvas.cachedScroll[1]) > 0 ? 1 : -1;
        int srcY1 = dir == 1 ? shift : 0;
        int srcY2 = dir == 1 ? 0 : shift;
        int keepHeight = page.viewHeight - shift;
        g.copyArea(0, srcY1, page.viewWidth, keepHeight, 0, srcY2,
          canvas.icons[16], canvas.icons[17]);
        // Vertical bands are widened by 2 px on each side.
        rect[1] = page.scrollY + (dir == 1 ? keepHeight : 0) - 2;
        rect[3] = shift + 4;
       } catch (Throwable e) {
       }
      }
     } else {
      rect[0] = page.scrollX;
      rect[1] = page.scrollY;
      rect[2] = page.viewWidth;
      rect[3] = page.viewHeight;
     }
    }
   } catch (Throwable e) {
   }
   page.paint(g, rects);

   // The scroll just painted is recorded for the next frame's comparison.
   if (page.isStripMode()) {
    this.canvas.cachedScroll[0] = page.stripX;
    this.canvas.cachedScroll[1] = page.stripY;
   } else {
    this.canvas.cachedScroll[0] = page.scrollX;
    this.canvas.cachedScroll[1] = page.scrollY;
   }

   if (this.canvas.icons[16] != null) {
    g = screenG;
    int oldX = screenG.translateX, oldY = g.translateY;
    g.translate(Board.originX(), Board.originY());
    int dx, dy, dw, dh;
    // Only the original dirty rectangle reaches the screen, in view coordinates: plain layouts
    // subtract the scroll, others go through the page's view transforms and the strip position.
    if (page.isPlainLayout()) {
     dx = src[0] - page.scrollX;
     dy = src[1] - page.scrollY;
     dw = src[2];
     dh = src[3];
    } else {
     dx = page.toViewX(src[0]);
     dy = page.toViewY(src[1]) - page.stripY;
     dw = page.toViewWidth(src[2]);
     dh = page.toViewHeight(src[3]);
    }
    g.pushClip();
    g.clipRect(dx, dy, dw, dh);
    g.drawImage(this.canvas.icons[16], 0, 0, Graphics.TOP | Graphics.LEFT);
    g.popClip();
    g.setTranslation(oldX, oldY);
   }
  }
 }

 /**
  * Paints rows of types 52 and 61 as a title bar with an icon and label; an error still reports
  * the row as painted, and false comes only for missing arguments.
  */
 private static boolean paintRecord(Graphics2 g, int[] pos, byte[] tag, Board entry) {
  if (tag == null || g == null || entry == null)
   return false;
  g.save();
  try {
   int x = pos[0];
   int y = pos[1];
   int w = pos[2];
   int h = pos[3];
   String label = null;
   Image icon = null;
   if (tag[0] == 52) {
    icon = Resources.getImage(8);
    label = Resources.getString(36);
   } else if (tag[0] == 61) {
    Image preview;
    // Type 61 shows the cache manager's current image when it has both image and text, else a
    // stock icon.
    icon = (preview = AppMidlet.getInstance().getCacheManager().getCurrentImage()) != null && !StringUtil.isEmpty(AppMidlet.getInstance().getCacheManager().getCurrentText())
      ? preview : Resources.getImage(7);
    label = Resources.getString(39);
   }
   int offset = drawTitleBar(g, icon, x, y, w, h, AppConfig.colors[294]);

   g.setColor(AppConfig.colors[293]);
   g.setFont(entry.font);
   g.drawString(label, offset, y, w - (offset - x), h, 1, 2, "...", true, 0);
  } catch (Exception e) {
   return true;
  } finally {
   g.restore();
  }
  return true;
 }

 /**
  * Fills the bar inset 1 px at the sides and 2 px at top and bottom, draws the icon 5 px from the
  * left, vertically centred, and returns where the label starts. E.g. x 0 with a 16 px icon
  * returns 26; without an icon x + 5.
  */
 private static int drawTitleBar(Graphics2 g, Image icon, int x, int y, int w, int h, int color) {
  g.save();
  g.setColor(color);
  g.fillRect(x + 1, y + 2, w - 2, h - 4);

  int offset = x;
  try {
   if (icon != null) {
    g.pushClip();
    g.clipRect(x, y, w, h);
    g.drawMarkedImage(icon, AppMidlet.getInstance().getIcon(), x + 5, y + (h - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    offset = x + (icon.getWidth() + 5);
    g.popClip();
   }
  } catch (Exception e) {}
  g.drawBorder(x, y, w, h, AppConfig.colors, 295);
  g.restore();
  return offset + 5;
 }

 /**
  * Fills a gradient over pos and draws a one-pixel line along its top and bottom edges.
  */
 public static void paintFrame(Graphics2 g, int[] pos) {
  g.save();
  int x = pos[0];
  int y = pos[1];
  int w = pos[2];
  int h = pos[3];
  g.fillGradient(AppConfig.colors, x, y, w, h, 269, 10);

  g.setColor(AppConfig.colors[279]);
  g.drawLine(x, y, x + w - 1, y);
  g.setColor(AppConfig.colors[291]);
  g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
  g.restore();
 }

 private boolean isNested() {
  return (this.depth > 0);
 }

 public final boolean isSubStack() {
  return this.isNested();
 }

 /**
  * savedScrollX and savedScrollY hold a position to restore later, savedScrollY -1 meaning none;
  * pages without scrollState are skipped by both remember and clear.
  */
 public static void rememberScroll(Board page) {
  if (page == null || page.scrollState == null) return;
  page.savedScrollX = page.scrollX;
  page.savedScrollY = page.scrollY;
 }

 private static void clearScroll(Board page) {
  if (page == null || page.scrollState == null) return;
  page.savedScrollY = -1;
 }

 /**
  * Restores a saved position once, then clears it.
  */
 public final void applyPendingScroll(Board page) {
  if (page == null || page.savedScrollY < 0)
   return;
  page.scrollTo(page.savedScrollX, page.savedScrollY);
  this.canvas.refreshScreen();
  page.savedScrollY = -1;
 }

 /**
  * Moves a scrollable page's strip offset by delta, clamped between 0 and content height minus
  * view height (scaled); content counts at least one view high, so the range never goes negative.
  * E.g. content 1000, view 300, offset 650 plus 100 gives 700. True when the offset changed.
  */
 public static boolean scrollRows(Board page, int delta) {
  if (page.isScrollable()) {
   int oldOffset = page.stripOffset;
   int viewH = page.scaleHeight(page.viewHeight);
   int docH = Math.max(page.contentHeight, page.scaleHeight(page.viewHeight));
   page.stripOffset += delta;
   if (page.stripOffset > docH - viewH) {
    page.stripOffset = docH - viewH;
   } else if (page.stripOffset < 0)
    page.stripOffset = 0;
   if (oldOffset != page.stripOffset)
    return true;
   else
    return false;
  }
  return false;
 }

 /**
  * Tab bar key handling, active only while the bar is shown (barMode 0). flag[0] carries state
  * between calls: bit 4 marks the key handled, bits 1 and 2 record steps between the bar and the
  * page.
  */
 private void handleSelectKey(int keyCode, int type, int[] flag) {
  Board page = getCurrentPage();
  if (this.barMode != 0) return;
  switch (keyCode) {
  case -2035:
  case -2003:
  case 8:
   // The fire code counts only on release, and -2035 never opens the tab menu.
   if (keyCode == 8 && type != 2) return;
   if (!isModal() && page.tabFocus == 1 && keyCode != -2035) {
    // Centres the tab menu over the selected tab. slot counts slots from the first
    // visible tab to the selected one in tabOrder.
    int navWidth = (AppMidlet.getInstance().getWidth() - 24) / 5;
    // slot stays -1 when the selected tab comes before the first visible one in tabOrder.
    int slot = -1;
    for (int i = 0; i < canvas.tabOrder.length; i++) {
     if (canvas.tabOrder[i] == page.firstVisibleTab) {
      slot = 0;
     }
     if (canvas.tabOrder[i] == page.tabIndex)
      break;
     if (slot >= 0)
      slot++;
    }
    int midWidth = navWidth + AppMidlet.getInstance().getWidth() % 5;
    // E.g. screen width 240: navWidth 43, midWidth 43, and slot 2 gives an offset of 86 + 21 + 21
    // = 128.
    int offset = slot * navWidth + midWidth / 2 + (midWidth > 0 ? midWidth >> 1 : 0);
    showMenuAt(canvas.bottomPane, offset, barHeight);
    flag[0] = StringUtil.setFlag(flag[0], 4);
    canvas.refreshScreen();
   }
   return;
  case -2034:
  case -2033:
  case 2:
  case 5:
   if (page.tabFocus == 1 && !isModal()) {
    // Keys 5 and -2034 move forward through the tabs, 2 and -2033 back.
    switchTab(page, keyCode != 5 && keyCode != -2034 ? -1 : 1);
    flag[0] = StringUtil.setFlag(flag[0], 4);
    canvas.refreshScreen();
   }
   return;
  case -2032:
  case 6:
   // From the page, a down key marks bit 1; if bit 2 is already set it is cleared instead and the
   // bar takes focus as a handled key.
   if (page.tabFocus == 0) {
    if (StringUtil.hasFlag(flag[0], 2)) {
     flag[0] = StringUtil.clearFlag(flag[0], 2);
     flag[0] = StringUtil.setFlag(flag[0], 4);
     page.tabFocus = 1;
     canvas.refreshScreen();
     return;
    }
    flag[0] = StringUtil.setFlag(flag[0], 1);
    return;
   }
   // From the bar, down hands focus to the page, marks bit 2 and leaves the key unhandled, so the
   // page also acts on it; the bar is repainted.
   flag[0] = StringUtil.setFlag(flag[0], 2);
   page.tabFocus = 0;
   break;
  case -2031:
  case 1:
   // Up from the page takes the bar when bit 2 is set; otherwise it marks bit 1 and repaints the
   // bar.
   if (page.tabFocus == 0) {
    if (StringUtil.hasFlag(flag[0], 2)) {
     flag[0] = StringUtil.clearFlag(flag[0], 2);
     flag[0] = StringUtil.setFlag(flag[0], 4);
     page.tabFocus = 1;
     return;
    }
    flag[0] = StringUtil.setFlag(flag[0], 1);
    break;
   }
   // Up on the bar moves focus to the page when bit 1 is set; either way the key is handled.
   if (StringUtil.hasFlag(flag[0], 1)) {
    flag[0] = StringUtil.setFlag(flag[0], 2);
    page.tabFocus = 0;
    canvas.refreshScreen();
   } else flag[0] = StringUtil.clearFlag(flag[0], 2);
   flag[0] = StringUtil.setFlag(flag[0], 4);
   return;
  default:
   return;
  }
  canvas.invalidate(32);
 }

 /**
  * In strip mode a page scrolled above the strip moves to a sixteenth of a view below its top, one
  * scrolled past its bottom to the bottom; anything else realigns the view.
  */
 private static void clearScrollOf(Board page) {
  if (page.isStripMode() && page.scrollY < page.stripY) {
   page.targetY = page.stripY + page.scale(page.viewHeight >>> 4);
  } else if (page.isStripMode() && page.scrollY + page.viewHeight > page.stripY + page.scaleHeight(page.viewHeight)) {
   page.targetY = page.fromViewY(page.viewHeight - (page.viewHeight >>> 4) - page.toViewHeight(page.viewHeight));
  } else
   page.alignView();
 }

 /**
  * The outgoing item is paused before its slot is overwritten.
  */
 public final void replacePage(Board newPage) {
  this.getCurrentItem().pause();
  this.setPage(this.focusIndex, newPage);
 }

 public final void pushPage(Board newPage) {
  appendPage(newPage);
 }

 /**
  * Brings the page to the front: a page already in this stack gets the focus again (and is
  * re-fitted and repainted by setFocus); any other page is pushed.
  */
 public final void show(Board page) {
  int index = indexOf(page);
  if (index >= 0) setFocus(index);
  else pushPage(page);
 }

 /**
  * Null pages and pages with a negative id are refused. Pages after the focused one are closed
  * first; then, if the list is at its cap (maxPages + 1, or 3 when nested), the oldest page is
  * closed. The new page is appended, focused, and on a depth-2 stack marked with options bit 2.
  */
 public final void appendPage(Board newPage) {
  if (newPage == null || newPage.id < 0) return;
  newPage.owner = this;
  int size = StringUtil.maxPages() + 1;
  if (this.isNested())
   size = 3;
  this.runPages(-1, 8, this.focusIndex + 1, -1, true);
  // E.g. a nested stack of three pages focused on the last removes index 0, leaving room for the
  // new third page.
  if (this.pages.size() == size)
   this.runPages(-1, 8, 0, 1, true);

  this.pages.addElement(newPage);
  if (this.depth == 2)
   newPage.options |= 2;
  setFocus(this.pages.size() - 1);
 }

 /**
  * For a state other than 8, each page from startIndex to endIndex goes through the stages from
  * state to 4: stage 2 suspends it, stage 4 pauses it (status bit 2), freeing memory after each
  * success. A page's walk stops at the first stage its stageFlags already hold, and the focused
  * page is touched only below stage 4 and only when the stack is neither modal nor shown.
  */
 public final boolean runPages(int neededFree, int state, int startIndex,
   int endIndex, boolean whole) {
  boolean freedEnough = false;
  if (endIndex == -1)
   endIndex = pages.size();
  pageLoop:
  for (int pos = startIndex; state != 8 && pos < endIndex; pos++) {
   Board p = getPage(pos);
   for (int i = state; p != null && !StringUtil.hasFlag(p.stageFlags, i)
     && (pos != this.focusIndex || i != 4 && !isModal() && this.canvas.currentTab() != this); i++) {
    switch (i) {
    case 2:
     if (p.suspend()) {
      Platform.freeMemory();
     }
     break;
    case 4:
     if (p.pause()) {
      Platform.freeMemory();
      p.status |= 2;
     }
     break;
    }
    // When whole is false the walk stops as soon as neededFree bytes of memory are free. The
    // return value then reports that the walk was cut short.
    if (!whole && (freedEnough = !Platform.getInstance().isLowMemory(neededFree)))
     break pageLoop;
    if (i + 1 == 5) break;
   }
  }
  // State 8 closes and removes pages from the end backwards, so lower indexes stay valid, skipping
  // the focused one; focus is clamped to the last page if the list shrank below it.
  if (state == 8) {
   for (int pos = endIndex - 1; pos >= startIndex; pos--) {
    if (pos == focusIndex)
     continue;
    Board board = getPage(pos);
    if (board != null) board.close();
    pages.removeElementAt(pos);
   }
   if (this.focusIndex > pages.size() - 1) {
    this.setFocus(pages.size() - 1);
   }
  }
  return freedEnough;
 }

 /**
  * Creates a row record of the given type holding data's index in page.data, lays it out as a w by
  * h row and appends data at that same index, so records and payloads stay paired while data only
  * grows. E.g. with three payloads present the new one gets index 3.
  */
 public final static byte[] buildRecord(Board page, int type, int w, int h, Object data) {
  byte[] rec = page.newRecord(2, page.recordSpec);
  rec[0] = (byte) type;

  int dataIndex = page.data.size();
  Board.writeShort(rec, page.recordSpec[0], (short) dataIndex);
  page.addRow(rec, w, h);

  page.data.addElement(data);
  return rec;
 }

 public final static void addMessageRow(Board page, String content, String countdown, boolean enhanceable) {
  // The row fits the wrapped text plus 10 px, wrapped to the screen width minus 6 px and the
  // checkbox image width; e.g. three lines of a 16 px font give 58.
  int h = StringUtil.wrapText(content, AppMidlet.getInstance().getWidth() - 6 - Resources.getImage(18).getWidth(), null, page.font).length
    * StringUtil.fontHeight(page.font) + 10;
  // The type-46 record carries content, countdown and a Boolean that runRecordAction toggles, and
  // takes the focus.
  page.focusRecord(0, buildRecord(page, 46, AppMidlet.getInstance().getWidth(), h, new Object[] {
    content, countdown, new Boolean(enhanceable) }));
 }

 /**
  * Type-45 row: paintEntry draws img (payload slot 2) at the right edge only while index (slot 4)
  * is 0, and runRecordAction executes type (slot 3) as a command.
  */
 public final static void addImageRow(Board page, String pageTitle, Image img, byte type, byte index) {
  int w = AppMidlet.getInstance().getWidth() - 10;
  int h = StringUtil.fontHeight(page.font) + 10;
  buildRecord(page, 45, w, h, new Object[] { pageTitle, null, img, new Byte(type), new Byte(index) });
 }

 /**
  * Paints one row record by its type byte, fetching its payload from page.data, and returns
  * whether it painted.
  */
 public final static boolean paintEntry(Graphics2 g, byte[] tag, int[] pos, Board page) {
  // The payload index is read back from the record bytes, using the layout shown in `rowFields`.
  int dataIndex = LayoutBox.readFieldInt(tag, PageStack.rowFields, 0);
  Object data = page.data.elementAt(dataIndex);
  boolean painted = false;
  switch (tag[0]) {
  case 45: {
   Object[] obj = (Object[]) data;
   g.save();

   int left = pos[0];
   int top = pos[1];
   int w = pos[2];
   int h = pos[3];
   String label = (String) obj[0];
   Image img = (Image) obj[1];
   Image arrowImg = (Image) obj[2];
   byte flag = ((Byte) obj[4]).byteValue();

   // Gradient background with a highlight line; text starts after the image, or after a small dot
   // when there is none, plus 10 px.
   g.fillGradientRect(left, top, w, h, AppConfig.colors[431], AppConfig.colors[430], 0);
   g.setColor(AppConfig.colors[432]);
   g.drawLine(left + 1, top + 1, left + w - 2, top + 1);
   int textX = left;
   if (img != null) {
    g.drawImage(img, left + 5, top + (h - img.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    textX += img.getWidth();
   } else {
    g.setColor(AppConfig.colors[433]);
    g.fillDot(left + 5, top + (h - 2 >> 1), 2, 2);
    textX += 2;
   }
   textX += 10;
   g.setColor(AppConfig.colors[433]);
   g.drawString(label, textX, top + 5);

   if (arrowImg != null && flag == 0)
    g.drawImage(arrowImg, left + w - 5, top + (h - arrowImg.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
   g.restore();
   painted = true;
  }
   break;

  case 46: {
   Object[] obj = (Object[]) data;
   g.save();

   int left = pos[0];
   int top = pos[1];
   int w = pos[2];
   int h = pos[3];
   String label = (String) obj[0];
   boolean checked = ((Boolean) obj[2]).booleanValue();

   // Type 46: a checked or unchecked box image on the left, wrapped text beside it, and a
   // separator line under the row.
   int fc = AppConfig.colors[429];
   Image img = Resources.getImage(checked ? 18 : 17);

   g.drawMarkedImage(img, AppMidlet.getInstance().getIcon(), left, top + (h - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

   int offset = Resources.getImage(18).getWidth();
   int ww = AppMidlet.getInstance().getWidth() - 6 - offset;
   g.setColor(AppConfig.colors[141]);
   g.drawWrapped(label.toCharArray(), left + 6 + offset, top + 5, ww, h - 5);

   g.setColor(fc);
   g.drawLine(left, top + h - 1, left + w, top + h - 1);
   g.restore();
   painted = true;
  }
   break;

  case 49: {
   KeyMapper mapper = KeyMapper.getInstance();
   int left = pos[0];
   int top = pos[1];
   int w = pos[2];
   int h = pos[3];
   int value = ((Integer) data).intValue();
   Image img = AppConfig.getImage(59);
   // Type 49: the key mapper's focused entry gets a gradient background and, when the mapper's
   // focus tag is also 49, the highlighted image.
   if (mapper.focused == value) {
    g.fillGradient(AppConfig.colors, left, top, w, h, 327, 8);
    img = AppConfig.getImage(mapper.board.getFocusTag()[0] == 49 ? 61 : 59);
   }
   int imgX = left + (w - img.getWidth() >> 1);
   int imgY = top + (h - img.getHeight() >> 1);
   g.drawImage(img, imgX, imgY, Graphics.TOP | Graphics.LEFT);
   g.drawMark(AppMidlet.getInstance().getIcon(), imgX, imgY, img.getWidth(), img.getHeight(), Graphics.TOP | Graphics.LEFT);
   painted = true;
  }
   break;

  case 50: {
   KeyMapper mapper = KeyMapper.getInstance();
   int left = pos[0];
   int top = pos[1];
   int w = pos[2];
   int h = pos[3];
   Object[] obj = (Object[]) data;
   int value = ((Integer) obj[0]).intValue();
   String label = (String) obj[1];
   int fc = AppConfig.colors[325];
   if (mapper.focused == value) {
    g.fillGradient(AppConfig.colors, left, top, w, h, 327, 8);
    fc = AppConfig.colors[326];
   }
   Image img = AppConfig.getImage(62);
   int imgWidth = img.getWidth();
   left += 4;
   // Type 50: a mark precedes the entry that is the mapper list's current choice; the label is cut
   // with an ellipsis.
   if (value == mapper.list.selected) {
    int imgY = top + (h - img.getHeight() >> 1);
    g.drawImage(img, left, imgY, Graphics.TOP | Graphics.LEFT);
    g.drawMark(AppMidlet.getInstance().getIcon(), left, imgY, img.getWidth(), img.getHeight(), Graphics.TOP | Graphics.LEFT);
   }
   int textX = left + (imgWidth + 6);
   g.setFont(page.font);
   g.setColor(fc);
   g.drawString(label, textX, top, w - (imgWidth << 1) - 4, h, 1, 2, "...", true, 0);
   painted = true;
  }
   break;

  case 52:
  case 61:
   painted = paintRecord(g, pos, tag, page);
   break;

  case 53:
   painted = NavigationBar.paintRow(g, pos, page, data);
   break;

  case 54:
   painted = NavigationBar.getInstance().paintSlot(g, pos, page, data);
   break;

  case 55:
  case 56:
   DownloadManager.paintRecord(g, page, tag, pos, data);
   // Types 55 and 56 are painted but always report false.
   return false;

  case 57:
   painted = FileBrowser.paintEntry(g, page, pos, data);
   break;

  case 59:
   painted = Bookmarks.paintItem(g, page, pos, data);
   break;

  case 60:
   painted = AppMidlet.getInstance().getCacheManager().paintNavItem(g, page, tag, pos, data);
   break;

  case 62: {
   // Type-62 payload: box and index of a target record, value, then image source and label in
   // slots 4 and 5; the row counts as enabled when the target is a type-25 record that is not
   // hidden.
   if (pos != null && g != null && data != null) {
    Object[] obj = (Object[]) data;
    String value = (String) obj[2];
    String imgSrc = (String) obj[4];
    String label = (String) obj[5];
    LayoutBox box = (LayoutBox) obj[0];
    int index = ((Integer) obj[1]).intValue();
    boolean enable = false;
    byte[] rec;
    if ((rec = Board.getRecord(box, index)) != null && rec[0] == 25) {
     enable = !LayoutBox.isHiddenTag(rec);
    }
    painted = paintLinkRow(g, pos, imgSrc, label, value, enable, page);
    break;
   }
   painted = false;
  }
   break;

  case 63: {
   Object[] obj = (Object[]) data;
   g.save();
   int dx = pos[0];
   int dy = pos[1] + 2;
   int dw = pos[2];
   int dh = pos[3];
   int[] states = (int[]) obj[2];
   String label = (String) obj[0];
   boolean checked;
   // Type 63: a checkbox appears only on multi-select pages (flag 5), checked while states[0] is
   // 1, and the label starts 4 px after it.
   int checkW = (checked = page.hasFlag(5)) ? 18 : 0;
   int checkY = dy + (dh - (checked ? 18 : 0) >> 1);
   if (checked)
    g.drawImage(Resources.getImage(states[0] == 1 ? 18 : 17), dx, checkY, Graphics.TOP | Graphics.LEFT);
   g.setColor(AppConfig.colors[222]);
   g.drawString(label, dx + checkW + 4, dy, dw - checkW - 6, dh, 1, 2);
   g.restore();
   painted = true;
  }
   break;

  default:
   return false;
  }
  return painted;
 }

 /**
  * Draws a selectable row with an optional icon, value text, trailing label icon and an arrow
  * whose image depends on enable. An error still reports the row as painted; false comes only for
  * missing pos or g.
  */
 public final static boolean paintLinkRow(Graphics2 g, int[] pos, String imgSrc, String label, String value, boolean enable, Board page) {
  if (pos == null || g == null)
   return false;
  g.save();
  try {
   int left = pos[0];
   int top = pos[1];
   int w = pos[2];
   int h = pos[3];
   int topColor = AppConfig.colors[251];
   int bottomColor = AppConfig.colors[252];
   Image img = Resources.getImage(enable ? 34 : 36);

   byte font = page.font;
   // Text width leaves room for the spaces and dots and for the arrow image.
   int textWidth = w - StringUtil.stringWidth(font, "  ..");

   if (img != null)
    textWidth = textWidth - img.getWidth();

   g.fillGradient(AppConfig.colors, left, top, w, h, 253, 7);
   g.setColor(topColor);
   g.drawLine(left, top, left + w - 1, top);
   g.setColor(bottomColor);
   g.drawLine(left, top + h - 1, left + w - 1, top + h - 1);
   g.setColor(AppConfig.colors[267]);
   // Without a value only the background and arrow are drawn.
   if (value != null) {
    Image valueIcon = null;
    Image labelIcon = null;
    g.fillDot(left + 4, top + (h - 2 >> 1), 2, 2);
    int offset = 10;
    if (StringUtil.isNotEmpty(imgSrc)) {
     // An ext:lp: source names a resource image by number, e.g. ext:lp:12 loads image 12;
     // ext:localimg: goes to the page handler.
     if (imgSrc.startsWith("ext:lp:")) {
      valueIcon = Resources.getImage(Integer.valueOf(imgSrc.substring("ext:lp:".length())).intValue());
     } else if (imgSrc.startsWith("ext:localimg:")) {
      valueIcon = page.handler.loadLocalImage(imgSrc);
     }
     g.drawMarkedImage(valueIcon, AppMidlet.getInstance().getIcon(), left + 10, top + (h - valueIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
     offset = 10 + (valueIcon.getWidth() + 4);
    }
    g.setFont(font);
    g.drawString(value, left + offset, top, textWidth, h, 1, 2, "...", true, 0);

    if (StringUtil.isNotEmpty(label)) {
     if (label.startsWith("ext:lp:")) {
      labelIcon = Resources.getImage(Integer.valueOf(label.substring("ext:lp:".length())).intValue());
     } else if (label.startsWith("ext:localimg:")) {
      labelIcon = page.handler.loadLocalImage(label);
     }
     // The label icon follows the value text after a 4 px gap.
     int labelX = offset + (StringUtil.stringWidth(font, value) + 4);
     g.drawMarkedImage(labelIcon, AppMidlet.getInstance().getIcon(), left + labelX, top + (h - labelIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }
   }
   if (img != null)
    g.drawImage(img, left + w - 4, top + (h - img.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
  } catch (Exception e) {
   return true;
  } finally {
   g.restore();
  }
  return true;
 }

 /**
  * Runs a row record's action by type and returns repaint bits: 2359418 for actions that change
  * the screen, 256 for toggles, 112 after a fold, 0 when nothing happened.
  */
 public final int runRecordAction(byte[] tag, Board page) {
  int dataIndex = LayoutBox.readFieldInt(tag, rowFields, 0);
  Object data = page.data.elementAt(dataIndex);
  int repaint = 0;
  switch (tag[0]) {
  case 45: {
   byte command = ((Byte) (((Object[]) data)[3])).byteValue();
   AppMidlet.getInstance().execute(command);
   repaint = 2359418;
   break;
  }
  case 46: {
   Object[] obj = (Object[]) data;
   // Toggles the row's Boolean; the version bump keeps buffered painting from reusing shifted
   // pixels on the next frame.
   obj[2] = new Boolean(!((Boolean) obj[2]).booleanValue());
   page.version++;
   repaint = 256;
   break;
  }
  case 49: {
   KeyMapper mapper = KeyMapper.getInstance();
   AppMidlet.getInstance().selectTab(((Integer) data).intValue());
   mapper.commit();
   repaint = 2359418;
   break;
  }
  case 50: {
   KeyMapper mapper = KeyMapper.getInstance();
   int value = ((Integer) ((Object[]) data)[0]).intValue();
   mapper.list.select(value);
   mapper.apply();
   repaint = 2359418;
   break;
  }
  case 52:
  case 61:
   repaint = runRowCommand(tag);
   break;
  case 53:
   repaint = NavigationBar.buildSlotForm(page, data);
   break;
  case 54:
   repaint = NavigationBar.getInstance().activateSlot(data);
   break;
  case 60:
   repaint = AppMidlet.getInstance().getCacheManager().openUrlFromEntry(page, tag, data);
   break;
  case 62: {
   Hud.getInstance().relayout();
   Object[] obj = (Object[]) data;
   LayoutBox box = (LayoutBox) obj[0];
   int index = ((Integer) obj[1]).intValue();
   byte[] rec;
   // Folding works only on a type-25 record: an active child is deactivated, the record's hidden
   // mark flips, the box is marked dirty from that child on and offsets reset to 0. Opening
   // refocuses the selection; closing only calls scrollBy(0, 0).
   if ((rec = Board.getRecord(box, index)) != null && rec[0] == 25) {
    LayoutBox child;
    if ((child = (LayoutBox) box.children[index]).isActive()) {
     child.deactivate();
    }
    boolean open;
    if (open = LayoutBox.isHiddenTag(rec)) {
     LayoutBox.clearHidden(rec);
    } else {
     LayoutBox.setHidden(rec);
    }
    box.propagateDirty(index);
    page.setOffsetX(0);
    page.setOffsetY(0);
    if (open) {
     page.handler.focus(page.selBox, page.selIndex, 1);
    } else {
     page.scrollBy(0, 0);
    }
    page.version++;
    repaint = 112;
    break;
   }
   repaint = 0;
   break;
  }
  case 63: {
   // On a multi-select page the row's check toggles; otherwise the row is chosen at once through
   // onListSelect.
   if (page.hasFlag(5)) {
    int[] rowState = (int[]) ((Object[]) data)[2];
    rowState[0] = rowState[0] == 1 ? 0 : 1;
    page.version++;
    repaint = 256;
    break;
   }
   onListSelect(page);
   repaint = 2359418;
   break;
  }
  default:
   return 0;
  }
  return repaint;
 }

 /**
  * Builds and shows a list page of type-63 rows, one per Object[] in list, each font height plus 8
  * px tall. The first row whose state slot obj[2][0] is 1 receives focus; with none, focus is
  * called with no box and index -1. Any error leaves the page unshown.
  */
 public static final void openVectorPage(Vector list, int state) {
  String title = Resources.getString(41);
  try {
   AppMidlet app = AppMidlet.getInstance();
   Board page = Board.create();
   page.setTitle(title);
   page.flags |= 8;
   LayoutBox focusBox = null;
   int focusIndex = -1;
   page.reset();
   page.clear();
   page.setMode(state);

   for (int i = 0; i < list.size(); i++) {
    Object[] obj = (Object[]) list.elementAt(i);
    int len = StringUtil.fontHeight(AppMidlet.uiFont) + 8;
    buildRecord(page, 63, page.viewWidth - 6, len, obj);

    if (focusBox == null && focusIndex == -1 && ((int[]) obj[2])[0] == 1) {
     focusBox = page.lastBox;
     focusIndex = page.lastBox.childCount - 1;
    }
   }
   page.finish();
   page.layout();
   page.handler.focus(focusBox, focusIndex, 2);
   app.createForm(page, app.chooseCommand, app.closeButton);
   page.show();
  } catch (Exception e) {
  }
 }

 /**
  * Applies the choice made on a list page.
  */
 private void onListSelect(Board board) {
  AppMidlet app = AppMidlet.getInstance();
  Vector rows = board.data;
  // Flag 20: a choice different from the stored option asks for confirmation in a dialog first,
  // and the flag is cleared so the next choice goes through.
  if (board.hasFlag(20)) {
   int index = board.selIndex;
   if (Options.getSelected() != index) {
    String[] options = new String[1];
    options[0] = Resources.getString(index == 0 ? 445 : 444);
    Board dialogPage = AppMidlet.getInstance().buildListPage(options, Resources.getString(65));
    canvas.showDialog(dialogPage, null, null, Resources.getString(138), (byte) -96, board, Resources.getString(139), (byte) -95, null);
    board.clearFlag(20);
    return;
   }
  }
  // Closing the list page empties its rows and focus, so both are taken first.
  int selected = board.selIndex;
  Vector kept = new Vector();
  for (int i = 0; rows != null && i < rows.size(); i++) kept.addElement(rows.elementAt(i));
  canvas.closeCurrentTab();
  board.selIndex = selected;
  rows = kept;

  if (rows == null || rows.isEmpty()) {
   return;
  }
  // Special lists: flag 6 runs one of two actions chosen by row label or opens the Hud, flag 16
  // saves a navigation slot at the index, flag 24 fills the shown page's form with the row's two
  // strings.
  if (board.hasFlag(6)) {
   Object[] row = (Object[]) rows.elementAt(board.selIndex);
   if (row[0].equals(Resources.getString(136))) {
    AppMidlet.getInstance().execute((byte) 34);
    return;
   }
   if (row[0].equals(Resources.getString(137))) {
    OptionAction.run();
    return;
   }
   Hud.getInstance().open();
   return;
  }
  if (board.hasFlag(16)) {
   NavigationBar.getInstance().saveAt(board.selIndex);
   return;
  }
  if (board.hasFlag(24)) {
   Object[] row = (Object[]) rows.elementAt(board.selIndex);
   app.currentTab().getCurrentItem().handler.fill((String) row[0], (String) row[1]);
   return;
  }
  // With the list closed, the shown tab's current item is the page that receives the choice.
  Board other = app.currentTab().getCurrentItem();
  boolean isMulti = board.hasFlag(5);
  char[] chosen = new char[isMulti ? rows.size() : 1];
  String homeUrl = null;
  // Multi-select collects the indexes of checked rows, e.g. rows 0 and 2 of four give {0, 2}; a
  // single choice takes the selected index and, when the row has an href, resolves it against that
  // page's base url and opens it instead of submitting.
  if (isMulti) {
   int count = 0;
   for (int i = 0; i < rows.size(); i++) {
    if (((int[]) ((Object[]) rows.elementAt(i))[2])[0] == 1) {
     chosen[count++] = (char) i;
    }
   }
   if (isMulti) {
    char[] newSel = new char[count];
    System.arraycopy(chosen, 0, newSel, 0, count);
    chosen = newSel;
   }
  } else {
   int index = board.selIndex;
   Object[] row = (Object[]) rows.elementAt(index);
   chosen[0] = (char) index;
   String href;
   if (StringUtil.isNotEmpty(href = (String) row[1]))
    homeUrl = StringUtil.resolveUrl(other.baseUrl, href);
  }
  other.select(chosen);
  if (StringUtil.isNotEmpty(homeUrl)) {
   app.openUrl(homeUrl, 1);
   return;
  }
  other.handler.submit(other.getSelection());
 }

 /**
  * True when a later page exists in the stack, or the current item links to a next page and lacks
  * flag 18.
  */
 public final boolean canAdvance() {
  if (hasNext())
   return true;
  Board page = getCurrentItem();
  if (page != null && page.nextPage != null && !page.hasFlag(18))
   return true;
  return false;
 }

 /**
  * The menu goes to the page's controller under the same conditions getActiveMenu reads it back.
  */
 public final void setMenu(Menu ctrl) {
  Board page = getCurrentItem();
  if (page != null && page.hasController() && !AppMidlet.isOverlayMode() && !canvas.isEditing())
   page.controller.menu = ctrl;
  else softMenu = ctrl;
 }

 public final Menu getActiveMenu() {
  Board page = getCurrentItem();
  if (page != null && page.hasController() && !AppMidlet.isOverlayMode() && !canvas.isEditing())
   return page.controller.menu;
  return softMenu;
 }

 /**
  * Scrolls an open menu by one row: a positive offsetY moves down the list, a negative one up.
  * offsetX is not used by the vertical menus.
  */
 public final void scrollMenu(Menu menu, int offsetX, int offsetY) {
  if (menu == null || !menu.visible || offsetY == 0) return;
  if (offsetY > 0) menu.scrollDown();
  else menu.scrollUp();
  canvas.invalidate(128);
 }

 /**
  * True if either the stack's current menu or the popup is visible.
  */
 public final boolean isMenuShown() {
  Menu softMenu = getActiveMenu();
  if ((softMenu != null && softMenu.visible)
    || (activeMenu != null && activeMenu.visible)) {
   return true;
  }
  return false;
 }

 public final void showSoftMenu() {
  showMenu(this.softMenu);
 }

 public final void showMenu(Menu ctrl) {
  if (ctrl == null)
   return;
  // The pages' default menu (the Options soft key) is the page's own menu, as prepareMenu builds it
  // for the focused item (a grid slot, a link, an image) or the page.
  if (ctrl == canvas.defaultForm) {
   prepareMenu(null, getCurrentItem(), -1);
   return;
  }
  // The stack paints and keys the menu it holds as active (as showMenuAt does).
  this.activeMenu = ctrl;
  // The menu's bottom sits on top of the soft bar, and its items are enabled for the current state
  // before it shows.
  ctrl.setBottom(AppMidlet.getInstance().getHeight() - canvas.softBar.getHeight());
  updateMenuItems(ctrl);
  AppMidlet.popupState = 1;
  if (!canShow()) canvas.setMenuItems(canvas.centerCommand, canvas.cancelCommand);
  AppMidlet.getInstance().invalidate(128);
  onMenuOpened();
 }

 /**
  * Unlike showMenu, places the menu at (nXpos, nYpos) and does not check for null.
  */
 public final void showMenuAt(Menu menu, int nXpos, int nYpos) {
  this.activeMenu = menu;
  this.activeMenu.setPosition(nXpos, nYpos);
  updateMenuItems(this.activeMenu);
  if (!canShow()) {
   canvas.updateMenus();
   canvas.setMenuItems(canvas.centerCommand, canvas.cancelCommand);
  }
  AppMidlet.popupState = 1;
  onMenuOpened();
 }

 /**
  * Menu of type -126, whose items InputBox enables; while the startup menu is pending it holds
  * only one item.
  */
 private static Menu buildMainMenu() {
  Menu menu = new Menu(-126);
  if (AppMidlet.startupMenuPending) {
   menu.addItem(Resources.getString(183), 4);
  } else {
   menu.addItem(Resources.getString(530), 11);
   menu.addItem(Resources.getString(296), 9);
   menu.addItem(Resources.getString(341), 10);
   menu.addItem(Resources.getString(183), 4);
   menu.addItem(Resources.getString(69), 2);
  }
  return menu;
 }

 /**
  * Checks the tab bar first with a select code and stops if that left exactly the handled bit.
  * Works on the canvas's shown tab, not necessarily this stack, and a busy page gets no menu.
  */
 public final void openMenuAt(int nXpos, int nYpos) {
  int[] status = { 0 };
  handleSelectKey(-2003, 0, status);
  if (status[0] == 4) return;
  PageStack self;
  Board page;
  if ((page = (self = canvas.currentTab()).getCurrentItem()) != null && !page.isBusy()) {
   // The pending startup menu is shown once: the flag is cleared and an input box opened before
   // it.
   if (AppMidlet.startupMenuPending) {
    Menu menu = buildMainMenu();
    AppMidlet.startupMenuPending = false;
    InputBox.getInstance().open((byte) 2, null, 4, 1024, false);
    prepareMenu(menu, page, nXpos, nYpos, false);
    return;
   }
   if (self.screen != null && self.screen.hasMenu()) {
    self.screen.showMenu();
    return;
   }
   if (page.controller != null && page.controller.hasMenu()) {
    page.controller.showMenu();
    return;
   }
   prepareMenu(null, page, nXpos, nYpos, true);
  }
 }

 /**
  * nYpos serves as both coordinates, so -1 centres the menu.
  */
 public final void prepareMenu(Menu menu, Board page, int nYpos) {
  prepareMenu(menu, page, nYpos, nYpos, true);
 }

 private void prepareMenu(Menu menu, Board page, int nXpos, int nYpos, boolean bUseSelectionBounds) {
  boolean bHasSelection = page == null ? false : page.hasRecord(page.selBox, page.selIndex);
  byte[] pressedRec = null;
  Menu softMenu = null;
  int menuY;
  // With a selected record, the menu opens below its first rectangle, centred on it, or with x -1
  // when it spans the screen width. E.g. rect top 300, height 20, page scrolled 250, view at 30: y
  // = 300 - 250 + 30 + 20 = 100.
  if (bHasSelection && bUseSelectionBounds) {
   pressedRec = Board.getRecord(page.selBox, page.selIndex);
   int[] selectionBounds = (int[]) ((Object[]) page.getRecordRects(page.selBox, page.selIndex).elementAt(0))[1];
   nXpos = selectionBounds[2] == AppMidlet.getInstance().getWidth() ? -1
     : selectionBounds[0] + (selectionBounds[2] > 0 ? selectionBounds[2] >> 1 : 0);
   menuY = selectionBounds[1] - page.scrollY + this.viewY + selectionBounds[3];
  } else if (nXpos == -1 && nYpos == -1) {
   nXpos = AppMidlet.getInstance().screenWidth - menuWidth >> 1;
   menuY = AppMidlet.getInstance().getHeight() >> 1;
  } else {
   menuY = nYpos;
  }
  // A given menu is used as is; otherwise the pressed record's type picks the item set, and
  // anything unmatched gets the generic page menu below.
  if (menu != null) {
   softMenu = menu;
  } else if (bHasSelection) {
   if (pressedRec[0] == 17 || (pressedRec[0] == 14 && page.isLinkRecord(page.selBox, page.selIndex))) {
    AppMidlet.addMenuItems(softMenu = new Menu(1), new int[] { 28, 24, 60, 36, 30, 13, 33, 63, 64 });
   } else if (pressedRec[0] == Board.IMAGE) {
    // An image outside a link (a long press on it makes it the pressed record): the image menu.
    AppMidlet.addMenuItems(softMenu = new Menu(1), new int[] { 24, 60, 5, 30, 13, 33, 63, 64 });
   } else if (pressedRec[0] == 14) {
    AppMidlet.addMenuItems(softMenu = new Menu(1), new int[] { 28, 24, 47, 5, 30, 13, 33, 63, 64 });
   } else if (pressedRec[0] == 60) {
    AppMidlet.addMenuItems(softMenu = new Menu(1), new int[] { 28, 24 });
   } else if (pressedRec[0] == 54) {
    int index = LayoutBox.readFieldInt(pressedRec, rowFields, 0);
    int value = ((Integer) page.data.elementAt(index)).intValue();
    switch (NavigationBar.getInstance().getType(value)) {
    case 0:
     AppMidlet.addMenuItems(softMenu = new Menu(1), new int[] { 82, 84, 87, 86 });
     break;
    case 1:
     AppMidlet.addMenuItems(softMenu = new Menu(1), new int[] { 82, 83, 87 });
     break;
    case 2:
     AppMidlet.addMenuItems(softMenu = new Menu(1), new int[] { 85 });
     break;
    default:
     break;
    }
   } else if (pressedRec[0] == 7) {
    // Type 7 readies the page handler for the record, then uses the input box menu.
    getCurrentItem().handler.prepare(pressedRec);
    softMenu = buildMainMenu();
   }
  }

  if (softMenu == null)
   AppMidlet.addMenuItems(softMenu = new Menu(1), new int[] { 23, 24, 30, 13, 33, 63, 64 });
  showMenuAt(softMenu, nXpos, menuY);
 }

 /**
  * Popup state 1 and title bar state 0 while a menu is open; onMenuClosed reverses both and
  * requests a full repaint.
  */
 private void onMenuOpened() {
  AppMidlet.popupState = 1;
  canvas.setTitleBarState(0);
  canvas.titleBar.layout();
  canvas.cancelPending();
  canvas.requestRepaint();
 }

 private void onMenuClosed() {
  AppMidlet.popupState = 0;
  canvas.setTitleBarState(3);
  canvas.updateMenus();
  AppMidlet.getInstance().invalidate(2359418);
 }

 /**
  * The soft bar changes only in layout modes 0 and 2.
  */
 public final void openMenuState() {
  if (AppMidlet.layoutMode == 2 || AppMidlet.layoutMode == 0) {
   canvas.setSoftBarState(0);
  }
  canvas.setHeaderMode(0);
  onMenuOpened();
 }

 public final void closeMenuState() {
  if (AppMidlet.layoutMode == 2 || AppMidlet.layoutMode == 0) {
   canvas.setSoftBarState(3);
  }
  canvas.setHeaderMode(3);
  onMenuClosed();
 }

 /**
  * Sets each item's enabled flag by the menu's type: -126 input box, -125, 0, 1, 3 and 4 page
  * commands, -122 download tasks, -121 the file browser screen, -120 bookmarks, 5 media; other
  * types leave every item enabled. Labels are refreshed for types 1 and 4.
  */
 private void updateMenuItems(Menu softMenu) {
  Menu.setScreenSize(AppMidlet.getInstance().getWidth(),
    AppMidlet.getInstance().getHeight() - this.canvas.softBar.getHeight());
  Menu.touchMode = Platform.isTouchScreen();
  for (int pos = 0; pos < softMenu.items.size(); pos++) {
   Object item = softMenu.getItem(pos);
   int command = Menu.getCommand(item);
   boolean enabled = true;
   switch (softMenu.type) {
   case -126:
    enabled = InputBox.getInstance().isEnabled(command);
    break;
   case -125:
   case 0:
   case 1:
   case 3:
   case 4: {
    Board page = getCurrentItem();
    // rec is the selected record, read by several cases below.
    byte[] rec = Board.getRecord(page.selBox, page.selIndex);
    switch (command) {
    case -127:
    case -103:
    case 0:
    case 1:
    case 5:
    case 23:
    case 33:
    case 38:
    case 66:
    case 82:
    case 83:
    case 84:
    case 85:
    case 86:
    case 87:
    case 98:
    case 99:
    case 102:
    case 122:
     // These commands are always enabled.
     break;
    case -13:
    case -12:
     if (page.url != null && page.url.startsWith("ext:lp:"))
      enabled = false;
     break;
    case 8:
     enabled = AppConfig.backgrounds.size() > 0 && !isModal();
     break;
    case 11:
     // Forward and back are offered when the window has a page that way (as the grid's cells).
     enabled = !isSubStack() && (page.nextPage != null || hasNext()) && !isModal();
     break;
    case 12:
     enabled = !isSubStack() && hasPrevious() && !isModal();
     break;
    case 13:
    case 26:
    case 64:
     enabled = page.url != null && !StringUtil.isInternalUrl(page.url) && !isModal();
     break;
    case 14:
     enabled = !isSubStack() && page != null && page.form != null && !isModal();
     break;
    case 21:
    case 22:
    case 24:
    case 25:
     if (canvas.pageList.size() <= 1)
      enabled = false;
     break;
    case 28: {
     String text;
     enabled = (text = page.getSelectedText()) != null && StringUtil.isValidText(text) && text.length() != 0;
     break;
    }
    case 36: {
     enabled = false;
     if (page != null && page.selBox != null && page.selIndex != -1 && !isModal()) {
      if (page.getSelectionInfo() != null) {
       Vector rects;
       if ((rects = page.getRecordRects(page.selBox, page.selIndex)) != null && rects.size() > 0) {
        byte[] selRec = (byte[]) ((Object[]) rects.elementAt(0))[0];
        // The rects of a link are those of the records it spans (Board.getRecordRects); they stand for the link.
        if (Board.isLink(rec[0])) selRec = rec;
        enabled = Board.isFocusable(selRec[0])
          && !page.hasFlag(3) && AppConfig.imageMode != 0 && (page.isInteractive() || !isModal())
          || page.selBox.getChildW(page.selBox.indexOfChild(selRec)) > canvas.screenWidth;
       }
      }
     }
     break;
    }
    case 47:
     enabled = page != null && page.selBox != null && page.selIndex != -1 && rec[0] == 14 && !isModal()
       && !page.hasFlag(14) && page.hasRecord(page.selBox, page.selIndex);
     break;
    case 48:
     enabled = page.url != null && page.selBox != null && page.selIndex != -1 && !StringUtil.isInternalUrl(page.url) && !isModal();
     break;
    case 53:
     if (Resources.getCount() < 2)
      enabled = false;
     break;
    case 56:
     enabled = AppConfig.viewMode != 2 && !isModal();
     break;
    case 57:
     enabled = AppConfig.viewMode != 1 && !isModal();
     break;
    case 58:
     enabled = AppConfig.viewMode != 0 && !isModal();
     break;
    case 61:
     if (AppConfig.imageMode != 0 && page != null && page.selBox != null && page.selIndex != -1 && !isModal()
       && page.hasRecord(page.selBox, page.selIndex)) {
      enabled = Board.getRecord(page.selBox, page.selIndex)[0] == 14 && page.isLinkRecord(page.selBox, page.selIndex);
      // So on an image outside a link, the pressed record of its image menu.
      if (rec[0] == Board.IMAGE) enabled = true;
     } else {
      enabled = false;
     }
     break;
    case 63: {
     String url;
     enabled = (url = page.url) != null && !StringUtil.isInternalUrl(url) && !isModal();
     break;
    }
    case 67:
     if (AppConfig.layoutMode == 0)
      enabled = false;
     break;
    case 68:
     if (AppConfig.layoutMode == 1)
      enabled = false;
     break;
    case 75:
     if (AppConfig.textSize == 0)
      enabled = false;
     break;
    case 76:
     if (AppConfig.textSize == 1)
      enabled = false;
     break;
    case 77:
     if (AppConfig.textSize == 2)
      enabled = false;
     break;
    case 78:
     if (AppConfig.textSize == 3)
      enabled = false;
     break;
    case 79:
     if (AppConfig.textSize == 4)
      enabled = false;
     break;
    case 89:
     enabled = TextSelection.getInstance().hasSelectableText() && !isModal() && canRunCommand(false);
     break;
    case 91:
     if (isModal())
      enabled = false;
     break;
    default:
     // Unlisted page commands need a non-modal stack where canRunCommand passes.
     enabled = !isModal() && canRunCommand(false);
     break;
    }
   }
    break;
   case -122:
    enabled = isTaskCommandEnabled(command);
    break;
   case -121: {
    // Type -121 menus take the attached screen as a FileBrowser and read its inner stack.
    FileBrowser fileScreen = (FileBrowser) this.screen;
    Board page = fileScreen.stack.getCurrentItem();
    switch (command) {
    case 0:
    case 24:
    case 25:
    case 102:
     enabled = page.isLoaded() && fileScreen.canOpen();
     break;
    case 3:
     enabled = page.isLoaded() && fileScreen.canPaste();
     break;
    case 21:
    case 23:
     enabled = page.isLoaded() && fileScreen.canDelete();
     break;
    case 103: {
     // Clear: the caller's file field (on the stack under the chooser, as Select fills it) holds a path.
     Board.Field field = fileScreen.stack.getPreviousStack().getCurrentPage().handler.focusedField();
     enabled = field != null && StringUtil.isNotEmpty(field.value);
     break;
    }
    case 104: {
     String path;
     enabled = (path = fileScreen.getPath()) != null
       && (DownloadManager.isMediaFile(path) || DownloadManager.isTextFile(path) || FileBase.getExtension(path).equals(".uhtml"));
     break;
    }
    case 105:
    case 117: {
     String path;
     enabled = (path = fileScreen.getPath()) != null && DownloadManager.isMediaFile(path);
     break;
    }
    default:
     break;
    }
   }
    break;
   case -120: {
    Board page = getCurrentItem();
    BookmarkEntry bmk = null;
    // A selected bookmark with type bit 2 counts as no selection.
    if (page.controller instanceof Bookmarks && (bmk = ((Bookmarks) page.controller).getSelected()) != null && StringUtil.hasFlag(bmk.type, 2)) {
     bmk = null;
    }
    switch (command) {
    case 2:
    case 13:
     enabled = bmk != null && Bookmarks.findSibling(bmk, -1) != null;
     break;
    case 3:
    case 14:
     enabled = bmk != null && Bookmarks.findSibling(bmk, 1) != null;
     break;
    case 4:
     if (Bookmarks.bookmarks.size() < 2)
      enabled = false;
     break;
    case 6:
     enabled = bmk != null && !StringUtil.hasFlag(bmk.type, 1);
     break;
    case 7:
     enabled = !isSubStack() && !hasPrevious();
     break;
    case 11:
    case 12:
    case 15:
     if (bmk == null)
      enabled = false;
     break;
    default:
     break;
    }
   }
    break;
   case 5:
    enabled = isPageCommandEnabled(command);
    break;
   default:
    break;
   }
   Menu.setEnabled(item, enabled);
  }
  if (softMenu.type == 1 || softMenu.type == 4)
   updateMenuLabels(softMenu);
 }

 /**
  * Closing always starts from the root menu, so an action in a submenu closes the whole tree; a
  * null or invisible menu is ignored.
  */
 public final void closeMenu(Menu softMenu) {
  if (softMenu == null || !softMenu.visible) {
   return;
  }
  // An action picked in a submenu closes the whole menu, from its root.
  while (softMenu.parent != null) softMenu = softMenu.parent;
  Menu subCtrl;
  if ((subCtrl = softMenu.getOpenSubMenu()) != null) {
   subCtrl.close();
  }
  softMenu.close();
  onMenuClosed();
 }

 public final void closeMenus() {
  closeMenu(this.activeMenu);
  closeMenu(getActiveMenu());
 }

 /**
  * Readies the selected item's submenu and places it overlapping the parent's right edge by 2 px,
  * level with the item.
  */
 private void openSubMenu(Menu menu) {
  if (menu == null)
   return;
  int pos = menu.selected;
  Menu subMenu;
  if ((subMenu = menu.getSubMenu(pos)) != null) {
   updateMenuItems(subMenu);
   subMenu.setPosition(menu.getRight() - 2, menu.getItemY(pos) - 2);
  }
 }

 /**
  * Scroll items scroll, disabled items do nothing and submenu items open; any other item closes
  * the menu before its command runs.
  */
 private void handleMenuAction(Menu act, Object item) {
  if (item == null)
   return;
  if (Menu.isScrollUp(item)) {
   act.scrollUp();
   return;
  }
  if (Menu.isScrollDown(item)) {
   act.scrollDown();
   return;
  }
  if (!Menu.isEnabled(item)) return;
  if (Menu.hasSubMenu(item)) {
   openSubMenu(act);
   return;
  }

  int itemPosition = act.selected;
  closeMenu(act);
  byte command = (byte) Menu.getCommand(item);
  // A menu action ends a text selection: after the action has read it, or before a new one (89) starts.
  if (command == 89) TextSelection.getInstance().finishDrag();
  switch (act.type) {
  case -126:
  case -124:
  case -122:
  case -121:
  case -120:
  case -116:
   // These menu types pass their own type as the action, with the command as argument.
   canvas.executeAction((byte) act.type, command, null);
   break;
  case 4:
   // Type 4 passes the item's position as argument when it is within the item count.
   if (itemPosition <= act.getItemCount()) canvas.executeAction(command, (byte) itemPosition, null);
   else canvas.execute(command);
   break;
  default:
   canvas.execute(command);
   break;
  }
  if (command != 89) TextSelection.getInstance().finishDrag();
  // show a one-time tip the first time certain commands are used
  if (act.type == 0) {
   // Only type-0 menus give tips: the first listed command used while tips are enabled shows the
   // tip at the same index of the parallel array, once per stack.
   if (!Options.isTipsDisabled() && firstRun) {
    int[] tipCommand;
    int[] tips;
    if (Platform.isQwerty()) {
     tipCommand = new int[] { 1, 11, 12, 14, 23, 28, 21 };
     tips = new int[] { 373, 375, 376, 374, 377, 378, 379 };
    } else {
     tipCommand = new int[] { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
     tips = new int[] { 364, 365, 366, 367, 368, 369, 370, 371, 372 };
    }
    boolean show = false;
    int tipIndex = -1;
    for (int k = 0; k < tipCommand.length; k++) {
     if (command == tipCommand[k]) {
      show = true;
      tipIndex = k;
      break;
     }
    }
    if (show) {
     canvas.showMessage(Resources.getString(tips[tipIndex]));
     firstRun = false;
    }
   }
  }
 }

 /**
  * Keyboard handling for an open menu, acting on its active submenu; returns true whenever that is
  * visible, so the caller can treat the key as used.
  */
 public final boolean handleMenuEvent(Menu softMenu, int keyCode, int type) {
  Menu activeSub = softMenu.getActive();
  if (KeyMapper.isDirectionKey(keyCode) || keyCode == -5) keyCode = KeyState.translateKey(keyCode);
  if (activeSub != null && activeSub.visible) {

   // Digit keys pick items by position on press: in 1234567890*# key 1 is item 0 and 0 is item 9,
   // while type -125 menus start at 0. MIDP digit key codes equal their characters, which indexOf
   // relies on.
   if (KeyMapper.isNumberKey(keyCode) && type == 0) {
    String keys = "1234567890*#";
    if (activeSub.type == -125) keys = "0123456789*#";
    int pos = keys.indexOf(keyCode);

    Object subSelItem;
    if ((subSelItem = activeSub.getItem(pos)) != null && Menu.isEnabled(subSelItem)) {
     activeSub.select(pos);
     handleMenuAction(activeSub, subSelItem);
    }
   }

   // Fire acts on release, the other keys on press: -7 closes and ends text selection, -6
   // activates, 1 and 6 scroll, 2 steps back to the parent or closes, 5 opens a submenu.
   if (keyCode == 8 && type == 2) {
    handleMenuAction(activeSub, activeSub.getSelectedItem());
   } else if (type == 0) switch (keyCode) {
   case -7:
    closeMenu(softMenu);
    TextSelection.getInstance().finishDrag();
    break;
   case -6:
    handleMenuAction(activeSub, activeSub.getSelectedItem());
    break;
   case 1:
    activeSub.scrollUp();
    break;
   case 2:
    if (activeSub.hasParent()) {
     activeSub.close();
     activeSub.parent.setActive(true);
    } else closeMenu(softMenu);
    break;
   case 5:
    if (Menu.hasSubMenu(activeSub.getSelectedItem())) {
     openSubMenu(activeSub);
    }
    break;
   case 6:
    activeSub.scrollDown();
    break;
   }
   AppMidlet.getInstance().invalidate(128);
   return true;
  }
  return false;
 }

 /**
  * Pointer handling for an open menu: the active submenu and its ancestors are tested innermost
  * first, and the first containing the point takes the action (0 press highlights, 1 drag also
  * scrolls on scroll items, 2 release activates). Returns true whenever the menu is visible.
  */
 public final boolean dispatchMenuKey(Menu softMenu, int x, int y, int action) {
  Menu activeSub = softMenu.getActive();
  if (activeSub != null && activeSub.visible) {
   boolean processed = false;
   Vector stack = new Vector();
   Menu owner = activeSub;
   do {
    stack.addElement(owner);
    if (owner.parent == null) break;
    owner = owner.parent;
   } while (true);
   for (int i = 0; i < stack.size(); i++) {
    Menu target = (Menu) stack.elementAt(i);
    if (target.contains(x, y)) {
     Object item = target.itemAt(x, y);
     switch (action) {
     case 0:
      target.clearSelection();
      target.setActive(true);
      if (!Menu.isScrollDown(item)
        && !Menu.isScrollUp(item)
        && Menu.isEnabled(item)) {
       target.highlight(item);
      }
      break;
     case 1:
      target.clearSelection();
      target.setActive(true);
      if (Menu.isScrollDown(item)) {
       target.scrollDown();
      } else if (Menu.isScrollUp(item)) {
       target.scrollUp();
      } else if (Menu.isEnabled(item)) {
       target.highlight(item);
      }
      break;
     case 2:
      handleMenuAction(target, item);
      break;
     }
     processed = true;
     break;
    }
   }
   // A release following a press outside every menu closes it.
   if (!processed) {
    if (action == 0) menuLatched = true;
    if (menuLatched && action == 2) {
     closeMenu(activeSub);
     menuLatched = false;
    }
   }
   return true;
  }
  return false;
 }

 /**
  * Type-5 menu items: 61 needs a non-modal stack with media, 111 to 115 need media and an
  * interactive page.
  */
 private boolean isPageCommandEnabled(int command) {
  boolean enable = true;
  Board page = getCurrentItem();
  switch (command) {
  case 61:
   enable = !this.isModal() && page.mediaList.size() > 0;
   break;
  case 111:
  case 112:
  case 113:
  case 114:
  case 115:
   enable = page.mediaList.size() > 0 && page.isInteractive();
   break;
  }
  return enable;
 }

 /**
  * Enables download commands by the active task's type and state; with no task the state reads -2
  * and the type 0.
  */
 private final boolean isTaskCommandEnabled(int command) {
  boolean enabled = true;
  Task task = DownloadManager.instance.getActiveTask();
  byte state = -2;
  byte type = 0;
  if (task != null) {
   state = task.state;
   type = task.type;
  }
  switch (command) {
  case -99:
  case 4:
   if (task == null || type != 1 || state != 4 || !DownloadManager.isReady()) enabled = false;
   break;
  case 1:
  case 3:
  case 19:
   if (task == null) enabled = false;
   break;
  case 5:
  case 6:
   if (task == null || type != 1 || state != 4 || task.getProgress() == 0 || !DownloadManager.isReady()) enabled = false;
   break;
  case 10:
   if (task == null || state == 1 || state == 3) enabled = false;
   break;
  case 11:
   if (task == null || state == -1 || state == 0) enabled = false;
   break;
  case 13:
   if (task == null) enabled = false;
   else if (type == 1 && ((state != 6 && state != 5 && state != 7 && state != 4 && state != 8) || !DownloadManager.isReady())) enabled = false;
   break;
  case 14:
   if (!DownloadManager.hasPage(DownloadManager.listPage)) enabled = false;
   break;
  case 17:
  case 18:
   if (!DownloadManager.hasPage(1)) enabled = false;
   break;
  case 32:
  case 33:
   if (task == null || state == -1 || state == 0) enabled = false;
   break;
  case 34:
   if (!(state == 2 && (DownloadManager.instance.isIdle((Task) null) || DownloadManager.isMediaFile(task.fileName) || Platform.canShare()))) enabled = false;
   break;
  case 63:
   if (ServiceState.status != 1) enabled = false;
   if (!AppMidlet.isAvailable(DownloadManager.instance.isConnected())) enabled = false;
   break;
  case 64:
   if (isNested() || hasPrevious()) enabled = false;
   break;
  case 65:
  case 68:
   if (task == null) enabled = false;
   break;
  default:
   break;
  }
  return enabled;
 }

 /**
  * Each item is an Object[] whose slot 0 holds the command code and slot 2 the label.
  */
 private static void updateMenuLabels(Menu softMenu) {
  if (softMenu == null) {
   return;
  }
  for (int i = 0; i < softMenu.items.size(); i++) {
   Object[] item = (Object[]) softMenu.items.elementAt(i);
   // Codes without a label of their own (submenu entries) keep the label they have.
   String label = Options.getLabel(((int[]) item[0])[0]);
   if (label != null) item[2] = label;
  }
 }

 /**
  * A type-3 menu of four fixed items.
  */
 public static Menu buildEntryMenu() {
  Menu softMenu = new Menu(3);
  softMenu.addItem(Resources.getString(294), 13);
  softMenu.addItem(Resources.getString(407), -12);
  softMenu.addItem(Resources.getString(620), 64);
  softMenu.addItem(Resources.getString(359), 24);
  return softMenu;
 }

 /**
  * The page before the focused one in this stack (the page "back" returns to), or null when
  * there is none or it is hidden, the same test hasPrevious makes.
  */
 public final Board previousBoard() {
  return getPage(findFocusable(-1));
 }

 /**
  * True when the focused page is the start page (built by AppMidlet.createStartPage with the url
  * "ext:startpage").
  */
 public final boolean isHomeView() {
  Board page = getCurrentPage();
  return page != null && "ext:startpage".equals(page.url);
 }

 public final boolean hasPrevious() {
  if (this.findFocusable(-1) != -1) return true;
  return false;
 }

 public final boolean hasNext() {
  if (this.findFocusable(1) != -1) return true;
  return false;
 }

 /**
  * Recomputes the view's top and height for full-screen mode, then setFocus refits the focused
  * page and the Hud lays out again.
  */
 public final void updateViewBounds() {
  int top = AppMidlet.isFullScreen() ? 0 : canvas.getBarHeight();
  if (top != viewY) viewY = (short) top;
  // In full screen only the top moves; the height is kept.
  if (!AppMidlet.isFullScreen() && viewY + viewHeight != canvas.screenBottom) viewHeight = (short) (canvas.screenBottom - viewY);
  setFocus(focusIndex);
  Hud.getInstance().relayout();
 }

 /**
  * A navigation bar selection supplies the title; otherwise the current item's own title is used.
  */
 public final String getTitle() {
  Board b = getCurrentItem();
  int tabIdx = NavigationBar.readSelectedIndex(b);
  if (tabIdx != -1) return NavigationBar.getInstance().getTitle(tabIdx);
  return b.getTitle();
 }

 /**
  * Only sets the title size and mode; layoutPage must run afterwards for the body to make room.
  */
 public final void showTitleBar() {
  titleWidth = viewWidth;
  titleHeight = (short) AppMidlet.defaultHeight;
  if (titleMode != 0) titleMode = 0;
 }

 /**
  * The header background is cached in the canvas's icons[0] and rebuilt only when missing or
  * shorter than h, not when the width changes.
  */
 public final void paintHeader(Graphics2 g, int w, int h, String title) {
  Image headImg = null;
  g.save();
  if (canvas.icons[0] == null ||
    (canvas.icons[0] != null &&
      h > canvas.icons[0].getHeight())) {
   headImg = AppConfig.getImage(37);
   int headWidth = headImg.getWidth();
   Image bufImg = Image.createImage(w, h);
   Graphics2 memg = new Graphics2(bufImg.getGraphics());
   memg.setColor(AppConfig.colors[3]);
   memg.fillRect(0, 0, w, h);
   for (int i = 0; i < w; i += headWidth)
    memg.drawImage(headImg, i, 0, Graphics.TOP | Graphics.LEFT);
   headImg = AppConfig.getImage(39);
   if (headImg != null)
    memg.drawImage(headImg, 0, 0, Graphics.TOP | Graphics.LEFT);
   headImg = AppConfig.getImage(40);
   if (headImg != null)
    memg.drawImage(headImg, (w - headImg.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
   headImg = AppConfig.getImage(41);
   if (headImg != null)
    memg.drawImage(headImg, (w - headImg.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
   canvas.icons[0] = null;
   canvas.icons[0] = bufImg;
  }
  if (canvas.icons[0] != null)
   g.drawImage(canvas.icons[0], 0, 0, Graphics.TOP | Graphics.LEFT);
  g.setColor(AppConfig.colors[4]);
  g.setFont(AppMidlet.uiFont);
  g.drawString(title, 0, 0, w, h, 2, 2, "...", true, 1);
  AppMidlet.getInstance().paintBackground(g, 0, 0, w, h);
  g.restore();
 }

 /**
  * Returns true only when the mode changed, which is when setFocus marks the canvas dirty.
  */
 private boolean setBarMode(int mode) {
  if (barMode != mode) {
   barMode = (byte) mode;
   return true;
  }
  return false;
 }

 public final void setViewX(int x) {
  this.viewX = (short) x;
 }

 public final void setViewY(int y) {
  this.viewY = (short) y;
 }

 public final void setViewWidth(int w) {
  this.viewWidth = (short) w;
 }

 public final void setViewHeight(int h) {
  this.viewHeight = (short) h;
 }

 /**
  * Vertical stacking from the top: title (titleHeight), tab bar (barHeight), then the page body. E.g.
  * view 300 with title 20 and bar 30 gives innerHeight 250 and bodyTop 50.
  */
 public final void layoutPage() {
  int y = 0;
  if (titleMode == 0) y += titleHeight;
  if (barMode == 0) {
   barTop = (short) y;
   y += barHeight;
  }

  //base on win position
  innerWidth = (short) viewWidth;
  int h = viewHeight;
  if (barMode == 0) {
   h -= barHeight;
  }
  if (titleMode == 0) {
   h -= titleHeight;
  }
  innerHeight = (short) h;
  // The list sits at the bottom of the body and shortens the page's view height, while innerHeight
  // keeps the full body height. E.g. body 250 with a 40 px list: list at y 210, page view 210.
  if (layout != null) {
   layout.layout();
   layout.setX(0);
   layout.setY(innerHeight - layout.getHeight());
   h -= layout.getHeight();
  }
  Board page = getCurrentItem();
  if (page != null) {
   page.setViewHeight(h);
   if (page.viewWidth != innerWidth) {
    page.setViewWidth(innerWidth);
   }
  }
  bodyTop = (short) y;
 }

 /**
  * Only depth-2 stacks have one: the stack before this in the canvas's pageStack list, or the
  * canvas's item at its current tab index when this is first or not listed. Others get null.
  */
 public final PageStack getPreviousStack() {
  if (depth == 2) {
   int idx = 0;
   if ((idx = canvas.pageStack.indexOf(this)) > 0)
    return (PageStack) canvas.pageStack.elementAt(idx - 1);
   return canvas.getItemAt(canvas.currentTabIndex);
  }
  return null;
 }
}
