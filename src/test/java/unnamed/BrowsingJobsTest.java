package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;
import service.ServiceStandIn;

/** Browsing through the canvas, on pages served on 127.0.0.1. */
public class BrowsingJobsTest {

    private AppMidlet app;

    @Before
    public void start() throws Exception {
        app = Emu.start();
    }

    @Test
    public void twoTabsOpenedAndTheFirstClosedLeaveTheSecondCurrent() throws Exception {
        final String a = Emu.page("/tab1.html", "One", "first tab");
        final String b = Emu.page("/tab2.html", "Two", "second tab");
        Emu.load(a);
        final PageStack first = app.currentTab();
        // After action 23 the current tab is a different one, as the next assertion checks.
        Emu.ui(() -> app.execute((byte) 23));
        final PageStack second = app.currentTab();
        assertTrue(first != second);
        Emu.load(b);
        // The first tab is made current before it is closed, so this closes the current tab.
        Emu.ui(() -> app.selectTab(app.pageList.indexOf(first)));
        Emu.ui(() -> first.handleCommand(app.closeButton));
        assertSame(second, app.currentTab());
        assertEquals(b, Emu.page().url);
        // The closed tab must also be gone from the tab list, not just out of view.
        assertTrue(!app.pageList.contains(first));
    }

    @Test
    public void backAfterTwoLoadsShowsTheFirstPage() throws Exception {
        String a = Emu.page("/back1.html", "First", "first page");
        String b = Emu.page("/back2.html", "Second", "second page");
        Emu.load(a);
        Emu.load(b);
        // The quick menu (key *) offers Back (12) and not Forward (11); its row 0 goes back.
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        key('*');
        Menu quick = app.currentTab().activeMenu;
        // The commands come from item identity, not position on screen: row 0 must be enabled 12
        // and row 1 disabled 11.
        assertTrue(Menu.isEnabled(quick.getItem(0)) && Menu.getCommand(quick.getItem(0)) == 12);
        assertTrue(!Menu.isEnabled(quick.getItem(1)) && Menu.getCommand(quick.getItem(1)) == 11);
        // In the quick menu the digit is the row number, so 0 picks row 0.
        key('0');
        assertEquals(a, Emu.page().url);
        assertTrue(Emu.page().texts.contains("first page"));
    }

    /** The pane button after a load and after key 1 (refresh) is as Back leaves it. */
    @Test
    public void thePaneButtonAfterALoadAndARefreshIsAsAfterBack() throws Exception {
        String a = Emu.page("/pane1.html", "One", "first page");
        String b = Emu.page("/pane2.html", "Two", "second page");
        Emu.load(a);
        Emu.load(b);
        Emu.ui(() -> app.execute((byte) 12));
        Object back = paneButton();
        key('1');
        // A refresh must leave the same object under the tap as Back did.
        assertSame(back, paneButton());
        Emu.load(b);
        assertSame(back, paneButton());
    }

    /** What a tap on the pane button's place hits once the tab's load has ended. */
    private Object paneButton() throws Exception {
        // The hit is only taken once the loader is gone, so every sample compared sees a finished
        // load.
        assertTrue(Emu.waitFor(() -> app.currentTab().loader == null));
        int[] r = AppMidlet.overlayRect1;
        // This is the centre of overlayRect1, given as x, y, width, height. For {0, 300, 40, 20}
        // the tap falls at (20, 310).
        return app.contentView.hitTest(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /** Quick menu row 2 (Bookmarks) opens the bookmarks over the page: Back (row 0) shows the page again. */
    @Test
    public void backFromTheQuickMenusBookmarksShowsThePageAgain() throws Exception {
        String a = Emu.page("/before.html", "Before", "page before");
        String b = Emu.page("/shown.html", "Shown", "page shown");
        Emu.load(a);
        Emu.load(b);
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        key('*');
        key('2');
        // Key 2 picks row 2; the bookmarks are shown once the tab is in its home view.
        assertTrue(Emu.waitFor(() -> app.currentTab().isHomeView()));
        key('*');
        key('0');
        assertTrue(Emu.waitForPage(p -> b.equals(p.url)));
    }

    /** Find in page (menu item 63) asks for the text, selects its first match and shows it highlighted. */
    @Test
    public void findHighlightsTheMatch() throws Exception {
        Board page = Emu.load(Emu.page("/find.html", "Find", "alpha beta gamma"));
        Emu.ui(() -> app.execute((byte) 63));
        // The wait's result is not asserted; the assertion below reports what was shown instead.
        Emu.waitFor(() -> WebClient.instance.display.getCurrent() instanceof TextBox);
        Object shown = WebClient.instance.display.getCurrent();
        assertTrue("find asks for the text: " + shown, shown instanceof TextBox);
        final TextBox box = (TextBox) shown;
        Emu.ui(() -> {
            box.setString("beta");
            // Command 0 of the box confirms the text.
            app.commandAction(Emu.command(box, 0), box);
        });
        assertNotNull(page.selection);
        // "alpha " is six characters, so the match "beta" runs from offset 6 up to, but not
        // including, offset 10.
        assertEquals(6, page.selection[0]);
        assertEquals(10, page.selection[1]);
        // The match is painted in the selection's highlight (LayoutBox.paintRow, day colours)
        // where "beta" stands in the record, after the width of "alpha ".
        final javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(app.getWidth(), app.getHeight());
        // This is an array so the lambda below can set it; a plain local used there has to stay
        // effectively final.
        final boolean[] painted = new boolean[1];
        // Painted again until the page has settled (a loaded page may still be laid out).
        assertTrue(Emu.waitFor(() -> {
            app.paint(shot.getGraphics());
            javax.microedition.lcdui.Font font = StringUtil.toFont(LayoutBox.fontOf(page, -1));
            int[] r = page.getCursorRect();
            // The match starts after the width of "alpha " on the cursor's row, shifted by the
            // page's horizontal scroll.
            int x = r[0] - page.scrollX + font.stringWidth("alpha ");
            int w = font.stringWidth("beta");
            // Page y is turned into canvas y by adding the tab's view and body offsets and taking
            // off the vertical scroll.
            int y = app.currentTab().viewY + app.currentTab().bodyTop + r[1] - page.scrollY;
            int[] rgb = new int[w * r[3]];
            shot.getRGB(rgb, 0, w, x, y, w, r[3]);
            // getRGB gives ARGB, so the alpha byte is masked off before comparing. One pixel of
            // the colour anywhere in the rectangle is enough, and a hit from an earlier pass stays
            // set.
            for (int i = 0; i < rgb.length; i++) painted[0] |= (rgb[i] & 0xFFFFFF) == 12967415;
            return painted[0];
        }));
    }

    /**
     * A text area near the end of a page, too short to scroll it above the touch keypad:
     * the box typed in shows over it above the keypad, and cancelling puts the page back.
     */
    @Test
    public void aFieldNearThePageEndIsTypedAboveTheKeypad() throws Exception {
        final Board page = notePage("/note.html");
        Emu.settle(page);
        // The scroll target is taken before typing so the cancel can be checked to restore it.
        int before = page.targetY;
        key(-5);
        key('2');
        assertTrue(Emu.boxOverFieldAboveKeypad(page));
        key(-7);
        Emu.settle(page);
        assertEquals(before, page.targetY);
    }

    /**
     * The same text area in full screen, where the arrows come raw (-2): Down past the page's end enters the
     * title bar and the next Down leaves it, so fire on the Note field opens the field's box, not
     * the address bar's (mode 2).
     */
    @Test
    public void inFullScreenDownPastTheEndLeavesTheTitleBarForTheField() throws Exception {
        // Action 14 is run once here and once in finally, so full screen never outlives the test.
        Emu.ui(() -> app.execute((byte) 14));
        try {
            notePage("/fsnote.html");
            // At most five Downs reach the title bar (selected 0); the loop stops as soon as it is
            // reached.
            for (int i = 0; i < 5 && app.titleBar.selected != 0; i++) key(-2);
            // One more Down leaves the title bar for the field.
            key(-2);
            key(-5);
            assertTrue(InputBox.isActive() && InputBox.getInstance().mode != 2);
            key(-7);
        } finally {
            Emu.ui(() -> app.execute((byte) 14));
        }
    }

    /**
     * Loads a page with a Name field at its top and a Note text area near its end, turns it down
     * (key 6) and moves the focus down to Note.
     */
    private Board notePage(String path) throws Exception {
        // Sixteen lines sit between Name and Note, which puts Note near the end. The two short
        // paragraphs after it keep the page too short to scroll Note above the keypad.
        StringBuilder body = new StringBuilder("<p>Name: <input type=\"text\" name=\"name\"></p>");
        for (int i = 0; i < 16; i++) body.append("<p>Line ").append(i).append("</p>");
        body.append("<p>Note: <textarea name=\"note\" rows=\"2\"></textarea></p><p>After one.</p><p>After two.</p>");
        final Board page = Emu.load(Emu.serve(path, "text/html", ("<html><body>" + body + "</body></html>").getBytes("UTF-8")));
        key('6');
        // At most nine Downs move the focus to the field named "note". If the focus never gets
        // there, the page is returned anyway.
        for (int i = 0; i < 9 && (page.handler.focusedField() == null || !"note".equals(page.handler.focusedField().name)); i++) key(-2);
        return page;
    }

    /** Presses and releases a key on the canvas. */
    private void key(final int code) throws Exception {
        Emu.ui(() -> {
            app.onKeyPressed(code);
            app.onKeyReleased(code);
        });
        Emu.sync();
    }

    /** The title bar's address item (2) opens the address bar, as a tap on it does. */
    private void openAddressBar() throws Exception {
        Emu.ui(() -> app.execute((byte) 2));
        // A restricted platform shows its notice on the first opening only.
        if (AppMidlet.isDialogOpen()) {
            Emu.ui(() -> app.onCommand(app.pendingPage.getRightKey()));
            Emu.ui(() -> app.execute((byte) 2));
        }
        assertTrue(InputBox.isActive());
    }

    /**
     * An address typed into the address bar and confirmed with fire opens; later the
     * start of it is completed from the typed addresses and fire opens the whole address.
     */
    @Test
    public void theAddressBarOpensATypedAddressAndCompletesItLater() throws Exception {
        final String typed = Emu.page("/typed/address.html", "Typed", "reached by the address bar");
        final String other = Emu.page("/other.html", "Other", "another page");
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        // Emptied so the completion checked below can only come from this test's address.
        AppConfig.typedUrls.removeAllElements();
        Emu.load(other);
        openAddressBar();
        Emu.ui(() -> {
            // The text is inserted and the box refreshed in one UI step, so the suggestion is
            // computed from the whole insert.
            InputBox.getInstance().insertText(typed);
            InputBox.getInstance().refresh();
        });
        key(-5);
        assertTrue(Emu.waitForPage(p -> typed.equals(p.url)));
        assertTrue(Emu.page().texts.contains("reached by the address bar"));

        Emu.load(other);
        openAddressBar();
        final String start = typed.substring("http://".length(), typed.indexOf("/typed") + 3);
        Emu.ui(() -> {
            InputBox.getInstance().insertText(start);
            InputBox.getInstance().refresh();
        });
        assertEquals("ped/address.html", InputBox.getInstance().suggestion);
        key(-5);
        assertTrue(Emu.waitForPage(p -> typed.equals(p.url)));
        assertTrue(!InputBox.isActive());
    }

    /**
     * Fire confirms the address bar on a page with a focused link: its release does not follow the
     * link too, so only the typed page is asked of the server.
     */
    @Test
    public void theAddressBarConfirmedWithFireOpensOnlyTheTypedPage() throws Exception {
        final String typed = Emu.page("/only.html", "Only", "the typed page");
        // This page is served so that following the focused link would show up as a request for
        // it.
        Emu.page("/leak.html", "Leak", "the focused link");
        Emu.load(linkPage("/focus.html", "Focus", "/leak.html", "focused"));
        openAddressBar();
        Emu.ui(() -> {
            InputBox.getInstance().insertText(typed);
            InputBox.getInstance().refresh();
        });
        // Cleared only after typing, so the loads of the focus page and its link before it are not
        // counted.
        Emu.asked.clear();
        key(-5);
        assertTrue(Emu.waitForPage(p -> typed.equals(p.url)));
        // The wait gives a request caused by the fire release time to arrive. Only then is the set
        // of asked paths checked to hold just the typed one.
        Thread.sleep(500);
        // The keys of asked are request paths; any other path here would mean the focused link was
        // fetched as well.
        assertEquals("[/only.html]", Emu.asked.keySet().toString());
        assertEquals(typed, Emu.page().url);
    }

    /**
     * An address typed in the address box (key 0) is kept for its History list and completed in the
     * address bar when its start is typed on the keys (multi-tap: key 1 seven times gives "1").
     */
    @Test
    public void theAddressBoxKeepsTypedAddressesForItsHistoryAndTheAddressBar() throws Exception {
        final String typed = Emu.page("/boxed.html", "Boxed", "typed in the box");
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        AppConfig.typedUrls.removeAllElements();
        key('0');
        // Key 0 shows the box within the same key step, so it is current here.
        final javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) WebClient.instance.display.getCurrent();
        Emu.ui(() -> {
            box.setString(typed);
            app.commandAction(Emu.command(box, 0), box);
        });
        assertTrue(Emu.waitForPage(p -> typed.equals(p.url)));
        assertEquals(typed.substring("http://".length()), AppConfig.typedUrls.elementAt(0));
        // The box's command for the clipboard's phrases reads as that list; its History lists the address.
        key('0');
        final TextBox again = (TextBox) WebClient.instance.display.getCurrent();
        // The Clipboard command must be the very clipboardCommand instance.
        assertSame(app.clipboardCommand, command(again, "Clipboard"));
        Emu.ui(() -> app.commandAction(command(again, "History"), again));
        assertTrue(Emu.waitFor(() -> WebClient.instance.display.getCurrent() instanceof javax.microedition.lcdui.List));
        javax.microedition.lcdui.List history = (javax.microedition.lcdui.List) WebClient.instance.display.getCurrent();
        assertEquals("History", history.getTitle());
        assertEquals(AppConfig.typedUrls.elementAt(0), history.getString(0));
        Emu.ui(() -> app.goBack());
        openAddressBar();
        for (int i = 0; i < 7; i++) key('1');
        assertEquals("27.0.0.1" + typed.substring("http://127.0.0.1".length()), InputBox.getInstance().suggestion);
        key(-7);
    }

    /** The history page lists the visited pages; clearing "History" empties it. */
    @Test
    public void theHistoryPageListsVisitsAndClearingHistoryEmptiesIt() throws Exception {
        Emu.load(Emu.page("/visit1.html", "Visited one", "first visit"));
        Emu.load(Emu.page("/visit2.html", "Visited two", "second visit"));
        // The "History" link of the start page.
        Emu.ui(() -> app.navigateTo("ext:lp:lp_history"));
        assertTrue(Emu.waitForPage(p -> "ext:lp:lp_history".equals(p.url)));
        assertTrue(Emu.page().texts.contains("Visited one"));
        assertTrue(Emu.page().texts.contains("Visited two"));

        // Clear private data (34) with only "History" ticked, then OK.
        Emu.ui(() -> app.execute((byte) 34));
        Board form = Emu.page();
        // Every field is set: only the one named ext:access_history is ticked, the rest are
        // cleared.
        for (int i = 0; i < form.form.fields.size(); i++) {
            Board.Field f = (Board.Field) form.form.fields.elementAt(i);
            f.checked = "ext:access_history".equals(f.name);
        }
        Emu.softKey(true);
        // A confirmation may follow OK; its right key closes it.
        if (AppMidlet.isDialogOpen()) {
            Emu.ui(() -> app.onCommand(app.pendingPage.getRightKey()));
        }
        Emu.ui(() -> app.navigateTo("ext:lp:lp_history"));
        assertTrue(Emu.waitForPage(p -> "ext:lp:lp_history".equals(p.url)));
        assertTrue(!Emu.page().texts.contains("Visited one"));
        assertTrue(!Emu.page().texts.contains("Visited two"));
    }

    /**
     * Text selected by touch ("Select text", then a drag) is copied to the
     * clipboard with the selection menu's Copy; page info shows the address and its copy link
     * puts the address on the clipboard too.
     */
    @Test
    public void selectedTextAndThePageAddressAreCopiedToTheClipboard() throws Exception {
        final String url = Emu.page("/select.html", "Select", "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu");
        Emu.load(url);
        // Emptied so that a size of one counts only the copy made here.
        AppConfig.clipboard.removeAllElements();
        Emu.ui(() -> app.execute((byte) 89));
        Emu.ui(() -> app.onPointerPressed(10, 40));
        // The drag moves from x 10 to x 130 in 20-pixel steps at y 45, and the release is at its
        // last point.
        for (int i = 1; i <= 6; i++) {
            final int x = 10 + i * 20;
            Thread.sleep(60);
            Emu.ui(() -> app.onPointerDragged(x, 45));
        }
        Emu.ui(() -> app.onPointerReleased(130, 45));
        final Menu menu = app.currentTab().activeMenu;
        assertTrue("the selection menu opens", menu != null && menu.visible);
        // Its first row is Copy.
        Emu.ui(() -> {
            // The tap lands 20 pixels in from the menu's right edge and 5 pixels below the top of
            // row 0.
            int x = menu.getRight() - 20;
            int y = menu.getItemY(0) + 5;
            app.onPointerPressed(x, y);
            app.onPointerReleased(x, y);
        });
        assertEquals(1, AppConfig.clipboard.size());
        String copied = (String) AppConfig.clipboard.elementAt(0);
        // The exact span depends on layout and drag timing. So only a copy longer than three
        // characters that is, trimmed, a run of the page's text is required.
        assertTrue(copied, copied.length() > 3 && "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu".indexOf(copied.trim()) >= 0);
        assertTrue(!TextSelection.getInstance().isActive());

        // Page info (33) lists the address with a copy link; fire on it copies the address.
        Emu.ui(() -> app.execute((byte) 33));
        assertTrue(AppMidlet.isDialogOpen());
        Board info = app.pendingPage.getCurrentItem();
        assertEquals("ext:pg_attribute", info.address);
        assertTrue(info.texts.contains(url));
        // The clipboard still holds the copied selection, so elementAt(0) is valid on the first
        // check. The first try fires on the current focus, and each later one moves down first;
        // there are at most four tries.
        for (int i = 0; i < 4 && !url.equals(AppConfig.clipboard.elementAt(0)); i++) {
            if (i > 0) key(-2);
            key(-5);
        }
        assertEquals(url, AppConfig.clipboard.elementAt(0));
    }

    /** Page info (33) of a page that took 300 ms to come shows a load time above 0.00 s. */
    @Test
    public void pageInfoShowsTheLoadTimeOfASlowPage() throws Exception {
        Emu.load(Emu.serveSlowly("/slow.html", "text/html", "<p>slow</p>".getBytes("UTF-8"), 300));
        Emu.ui(() -> app.execute((byte) 33));
        assertTrue(AppMidlet.isDialogOpen());
        java.util.Vector texts = app.pendingPage.getCurrentItem().texts;
        // The load time is the entry right after its label in the dialog's texts.
        String time = (String) texts.elementAt(texts.indexOf(Resources.getString(87)) + 1);
        // The dialog is closed before the assertion, so a failure does not leave it open for the
        // next test.
        Emu.ui(() -> app.onCommand(app.pendingPage.getRightKey()));
        assertTrue(time, !"0.00s".equals(time) && time.endsWith("s"));
    }

    /**
     * Copy link address: key 0 opens the address box, its "Copy" command puts the focused link's
     * address on the clipboard and goes back to the page.
     */
    @Test
    public void theAddressBoxCopiesTheFocusedLinksAddress() throws Exception {
        final String target = Emu.page("/target.html", "Target", "the target");
        final String url = linkPage("/links.html", "Links", "/target.html", "to the target");
        Board page = Emu.load(url);
        assertEquals(target, page.getLinkHref());
        AppConfig.clipboard.removeAllElements();
        // 48 is the character code of '0', so this is key 0 again.
        key(48);
        Emu.waitFor(() -> WebClient.instance.display.getCurrent() instanceof TextBox);
        final TextBox box = (TextBox) WebClient.instance.display.getCurrent();
        int i = 0;
        while (!"Copy".equals(Emu.command(box, i).getLabel())) i++;
        final javax.microedition.lcdui.Command copy = Emu.command(box, i);
        Emu.ui(() -> app.commandAction(copy, box));
        assertEquals(1, AppConfig.clipboard.size());
        assertEquals(target, AppConfig.clipboard.elementAt(0));
    }

    /**
     * Open in background: the link menu offers it on a focused link, and it loads the link in a
     * new window behind the current one.
     */
    @Test
    public void theLinkMenuOpensTheFocusedLinkInABackgroundWindow() throws Exception {
        final String target = Emu.page("/behind.html", "Behind", "opened behind");
        final String url = linkPage("/front.html", "Front", "/behind.html", "behind");
        final Board page = Emu.load(url);
        final PageStack front = app.currentTab();
        // The link is shown (laid out) before the menu is asked for, as when it is long-pressed.
        Emu.ui(() -> app.repaint());
        // The link must have laid out rectangles before prepareMenu, or the menu is built without
        // a shown link.
        assertTrue(Emu.waitFor(() -> page.getRecordRects(page.selBox, page.selIndex) != null
                && page.getRecordRects(page.selBox, page.selIndex).size() > 0));
        Emu.ui(() -> front.prepareMenu(null, page, -1));
        Menu menu = front.activeMenu;
        int i = 0;
        while (Menu.getCommand(menu.getItem(i)) != 36) i++;
        assertTrue("Open in background is offered", Menu.isEnabled(menu.getItem(i)));
        // The menu is closed so that action 36 runs with no menu open.
        Emu.ui(() -> front.closeMenus());
        final int tabs = app.pageList.size();
        Emu.ui(() -> app.execute((byte) 36));
        assertEquals(tabs + 1, app.pageList.size());
        assertSame(front, app.currentTab());
        // The new window is the last in pageList, while the current one stays the front window.
        final PageStack behind = (PageStack) app.pageList.elementAt(app.pageList.size() - 1);
        assertTrue(Emu.waitFor(() -> behind.getCurrentItem() != null && target.equals(behind.getCurrentItem().url)
                && !behind.getCurrentItem().isLoading()));
        // Close other windows (25), so the next test starts with one window.
        Emu.ui(() -> app.execute((byte) 25));
    }

    /**
     * The quick menu's row * (102, as the menu key) opens the page's context menu, whose "Open in
     * new window" opens the focused link in a new window in front.
     */
    @Test
    public void theContextMenuOpensTheFocusedLinkInANewWindowInFront() throws Exception {
        final String target = Emu.page("/infront.html", "In front", "opened in front");
        final String url = linkPage("/menu.html", "Menu", "/infront.html", "in front");
        Emu.load(url);
        final PageStack first = app.currentTab();
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        key('*');
        key('*');
        // Two presses of * open the quick menu and then its row *, the context menu.
        Menu menu = first.activeMenu;
        assertNotNull(menu);
        int i = 0;
        while (Menu.getCommand(menu.getItem(i)) != 35) i++;
        final int tabs = app.pageList.size();
        // In this menu row i is picked by key 1 + i, unlike the quick menu, where the digit is the
        // row number itself. Only rows 0 to 8 have a digit key this way.
        key('1' + i);
        assertEquals(tabs + 1, app.pageList.size());
        assertTrue(app.currentTab() != first);
        assertTrue(Emu.waitForPage(p -> target.equals(p.url)));
        Emu.ui(() -> app.execute((byte) 25));
    }

    /** The context menu's "Copy text" (44) puts the page's text on the clipboard. */
    @Test
    public void copyTextPutsThePageTextOnTheClipboard() throws Exception {
        Emu.load(Emu.page("/copytext.html", "Copy", "the whole page text"));
        // Emptied so the wait below ends only on this copy.
        AppConfig.clipboard.removeAllElements();
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        key('*');
        key('*');
        Menu menu = app.currentTab().activeMenu;
        int i = 0;
        while (Menu.getCommand(menu.getItem(i)) != 44) i++;
        key('1' + i);
        assertTrue(Emu.waitFor(() -> AppConfig.clipboard.size() == 1));
        assertTrue(((String) AppConfig.clipboard.elementAt(0)).indexOf("the whole page text") >= 0);
    }

    /**
     * "View image" (48) shows the focused image in the zoom form; its "300%" (111) asks the
     * service (the stand-in, as the proxy) for the image scaled three times.
     */
    @Test
    public void theImageViewZoomsTheImageThroughTheService() throws Exception {
        // The PNG is built in memory so the test needs no image file.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(20, 10,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        Emu.serve("/zoom.png", "image/png", png.toByteArray());
        // The image sits inside a link so that it is the focused item.
        final Board page = Emu.load(Emu.serve("/zoom.html", "text/html",
                "<html><body><a href=\"zoom.png\"><img src=\"zoom.png\"></a></body></html>".getBytes("UTF-8")));
        assertTrue(Emu.waitFor(() -> page.getImageData() != null));
        Emu.ui(() -> app.execute((byte) 48));
        assertEquals(Resources.getString(40), Emu.page().getTitle());
        // The proxy address is switched only after the image view is open, so the page itself
        // still loads directly.
        ServiceStandIn service = ServiceStandIn.start(0, null);
        String proxy = AppConfig.proxyAddress;
        try {
            // AppConfig is static and shared by every test, so the proxy address is put back in
            // the finally block.
            AppConfig.proxyAddress = service.getAddress();
            Emu.ui(() -> app.execute((byte) 111));
            assertTrue(Emu.waitForPage(p -> p.type == 3 && p.store.get(0) != null));
            java.awt.image.BufferedImage zoomed = javax.imageio.ImageIO.read(
                    new java.io.ByteArrayInputStream(Emu.page().store.get(0)));
            // The source image is 20 by 10 pixels, so a 300% zoom must come back 60 by 30.
            assertEquals(60, zoomed.getWidth());
            assertEquals(30, zoomed.getHeight());
        } finally {
            AppConfig.proxyAddress = proxy;
            service.stop();
        }
    }

    /**
     * The phrase list (38): Delete takes the chosen phrase; "Delete all", chosen in the command
     * menu (which goes back to the list through the display's queue), asks first: its Back returns
     * to the list as it was, its OK empties the list.
     */
    @Test
    public void thePhraseListDeletesOneAndThenAllAfterAsking() throws Exception {
        // The list starts with exactly "one" and "two"; Delete takes the chosen entry, here the
        // first.
        AppConfig.clipboard.removeAllElements();
        AppConfig.clipboard.addElement("one");
        AppConfig.clipboard.addElement("two");
        final javax.microedition.lcdui.Display display = WebClient.instance.display;
        Emu.ui(() -> app.execute((byte) 38));
        Emu.sync();
        final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) display.getCurrent();
        Emu.ui(() -> app.commandAction(command(list, 601), list));
        assertEquals(1, list.size());
        assertEquals("two", AppConfig.clipboard.elementAt(0));
        Emu.ui(() -> {
            // The list is made current again in the same UI step as Delete all.
            display.setCurrent(list);
            app.commandAction(command(list, 602), list);
        });
        assertTrue(Emu.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.Alert));
        final javax.microedition.lcdui.Displayable question = display.getCurrent();
        Emu.ui(() -> app.commandAction(command(question, 603), question));
        assertTrue(Emu.waitFor(() -> display.getCurrent() == list));
        // Back on the question must leave the one remaining entry.
        assertEquals(1, list.size());
        Emu.ui(() -> app.commandAction(command(list, 602), list));
        assertTrue(Emu.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.Alert));
        final javax.microedition.lcdui.Displayable alert = display.getCurrent();
        // Command 0 of the alert is its OK.
        Emu.ui(() -> app.commandAction(Emu.command(alert, 0), alert));
        assertEquals(0, AppConfig.clipboard.size());
        assertEquals(0, list.size());
    }

    /** The command of the screen with the id. */
    private static javax.microedition.lcdui.Command command(javax.microedition.lcdui.Displayable d, int id)
            throws Exception {
        // This has no bound of its own: it returns only when a command with the id is found.
        for (int i = 0;; i++) {
            javax.microedition.lcdui.Command c = Emu.command(d, i);
            // Only Command2 instances carry an id, so every other command is passed over.
            if (c instanceof Command2 && ((Command2) c).id == id) return c;
        }
    }

    /**
     * The toolbar's window list (-86) marks the current window; left and Fire switch to the other
     * one, whose focused link the Fire release does not open.
     */
    @Test
    public void theWindowListSwitchesWindowsWithoutOpeningTheFocusedLink() throws Exception {
        final String links = linkPage("/switch1.html", "Links", "/switch3.html", "elsewhere");
        Emu.load(links);
        final PageStack first = app.currentTab();
        Emu.ui(() -> app.execute((byte) 23));
        Emu.load(Emu.page("/switch2.html", "Plain", "plain page"));
        final int current = app.pageList.indexOf(app.currentTab());
        // Tag -86 is the window list's cell on the soft bar.
        Emu.ui(() -> app.softBar.activate(app.softBar.indexOfTag((byte) -86)));
        assertEquals(current, KeyMapper.getInstance().list.selected);
        while (KeyMapper.getInstance().focused != app.pageList.indexOf(first)) key(-3);
        key(-5);
        assertSame(first, app.currentTab());
        // The wait gives a link followed on Fire's release time to load before the address is
        // checked.
        Thread.sleep(500);
        assertEquals(links, Emu.page().url);
        Emu.ui(() -> app.softBar.activate(app.softBar.indexOfTag((byte) -86)));
        assertEquals(app.pageList.indexOf(first), KeyMapper.getInstance().list.selected);
        key(-7);
        Emu.ui(() -> app.execute((byte) 25));
    }

    /**
     * A dialog asked for while another is open is not shown and leaves the
     * open dialog's keys: its left key runs its own action.
     */
    @Test
    public void aSecondDialogLeavesTheKeysOfTheOpenOne() throws Exception {
        final String first = Emu.page("/dialog1.html", "One", "first dialog's page");
        final String second = Emu.page("/dialog2.html", "Two", "second dialog's page");
        Emu.ui(() -> {
            // The second dialog is asked for while the first is still open, in the same UI step.
            app.showDialog(null, "", "first", "Go", (byte) -98, new String[] { first }, "No", (byte) -1, null);
            app.showDialog(null, "", "second", "Go", (byte) -98, new String[] { second }, "No", (byte) -1, null);
        });
        // The left key must be the first dialog's, so its address opens.
        Emu.ui(() -> app.onCommand(app.pendingPage.getLeftKey()));
        assertTrue(Emu.waitForPage(p -> first.equals(p.url)));
    }

    /**
     * Held keys in the window switcher: a repeated Left goes on focusing the
     * previous window, and a held Fire switches once, on its release.
     */
    @Test
    public void heldKeysInTheWindowSwitcherMoveTheFocusAndSwitchOnRelease() throws Exception {
        Emu.load(Emu.page("/held1.html", "One", "first window"));
        final PageStack first = app.currentTab();
        Emu.ui(() -> app.execute((byte) 23));
        Emu.load(Emu.page("/held2.html", "Two", "second window"));
        final PageStack second = app.currentTab();
        Emu.ui(() -> app.softBar.activate(app.softBar.indexOfTag((byte) -86)));
        final KeyMapper switcher = KeyMapper.getInstance();
        Emu.ui(() -> app.onKeyPressed(-3));
        // This is the focus after the single press, before any repeat.
        final int pressed = switcher.focused, count = app.pageList.size();
        Emu.ui(() -> app.onKeyRepeated(-3));
        // Count is added before subtracting one so the index never goes negative. With two windows
        // and the press focusing index 0, the repeat must focus (0 + 2 - 1) % 2 = 1, the last
        // window.
        assertEquals((pressed + count - 1) % count, switcher.focused);
        while (switcher.focused != app.pageList.indexOf(first)) key(-3);
        // Neither the press nor the repeat of Fire may switch windows; only the release below
        // does.
        Emu.ui(() -> {
            app.onKeyReleased(-3);
            app.onKeyPressed(-5);
            app.onKeyRepeated(-5);
        });
        assertSame(second, app.currentTab());
        Emu.ui(() -> app.onKeyReleased(-5));
        assertSame(first, app.currentTab());
        Emu.ui(() -> app.execute((byte) 25));
    }

    /**
     * Full screen turned on with two windows open: the window picked in the switcher (Options,
     * Windows, Select) paints over all of the switcher, whose frame is gone after the switch.
     */
    @Test
    public void inFullScreenTheWindowSwitchedToPaintsOverTheSwitcher() throws Exception {
        Emu.load(Emu.page("/three.html", "Page three", "third page"));
        final PageStack three = app.currentTab();
        Emu.ui(() -> app.execute((byte) 23));
        Emu.ui(() -> app.execute((byte) 14));
        try {
            final javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(app.getWidth(), app.getHeight());
            Emu.ui(() -> app.execute((byte) 24));
            // The switcher is painted once so its view geometry can be read before switching.
            Emu.ui(() -> app.paint(shot.getGraphics()));
            final KeyMapper switcher = KeyMapper.getInstance();
            // One column just left of the switcher's view, from one pixel above it to one pixel
            // below, hence viewHeight + 2.
            final int x = switcher.page.viewX - 1, y = switcher.page.viewY - 1, h = switcher.page.viewHeight + 2;
            while (switcher.focused != app.pageList.indexOf(three)) key(-3);
            Emu.softKey(true);
            assertSame(three, app.currentTab());
            final int[] frame = new int[h];
            Emu.ui(() -> {
                app.paint(shot.getGraphics());
                shot.getRGB(frame, 0, 1, x, y, 1, h);
            });
            for (int i = 0; i < h; i++) {
                // No pixel of that column may keep colour 324 once the switcher is gone.
                assertTrue("the switcher's frame at y " + (y + i), (frame[i] & 0xFFFFFF) != (AppConfig.colors[324] & 0xFFFFFF));
            }
        } finally {
            Emu.ui(() -> app.execute((byte) 14));
            Emu.ui(() -> app.execute((byte) 25));
        }
    }

    /**
     * On a long page key 6 turns a page down, even with links near the focus (Down would move
     * to them), and key 2 goes back to the top (key help rows).
     */
    @Test
    public void keysOfTheKeyHelpTurnAPageDownAndGoToTheTop() throws Exception {
        StringBuilder text = new StringBuilder("<a href=\"/a\">a</a> <a href=\"/b\">b</a><br>");
        // 120 lines make the page long enough to scroll a page down.
        for (int i = 0; i < 120; i++) text.append("line ").append(i).append("<br>");
        final Board page = Emu.load(Emu.page("/long.html", "Long", text.toString()));
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        key('6');
        assertTrue(Emu.waitFor(() -> page.scrollY > 0));
        key('2');
        assertTrue(Emu.waitFor(() -> page.scrollY == 0));
    }

    /** Key 1 (refresh) on the history page leaves it as it is: an internal page is not fetched (no error box). */
    @Test
    public void refreshOnTheHistoryPageKeepsIt() throws Exception {
        Emu.load(Emu.page("/visited.html", "Visited", "a visit"));
        KeyState.showFirstHint = false;
        Emu.ui(() -> app.openUrl("ext:lp:lp_history", 0));
        final Board history = Emu.page();
        assertEquals("ext:lp:lp_history", history.url);
        key('1');
        // The wait gives a fetch, had one started, time to replace the page or raise an error box.
        Thread.sleep(500);
        assertSame(history, Emu.page());
        assertTrue("no error box: " + AppMidlet.isDialogOpen(), !AppMidlet.isDialogOpen());
        Emu.ui(() -> app.goBack());
    }

    /**
     * The context menu's Phone submenu (40): "Send by SMS" (41) opens the SMS form with the page's
     * address, "Call" (81) the dialler, titled "Phone number", whose Call dials the number.
     */
    @Test
    public void theContextMenusPhoneItemsSendThePageBySmsAndCall() throws Exception {
        final String url = Emu.page("/phone.html", "Phone", "a page to send");
        Emu.load(url);
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        key('*');
        key('*');
        Menu menu = app.currentTab().activeMenu;
        int i = 0;
        while (Menu.getCommand(menu.getItem(i)) != 40) i++;
        final Menu phone = menu.getSubMenu(i);
        assertEquals("Send by SMS", label(phone, 0));
        assertEquals("Call", label(phone, 1));
        Emu.ui(() -> app.currentTab().closeMenus());
        // The submenu's command is run directly, after the menus are closed.
        Emu.ui(() -> app.execute((byte) Menu.getCommand(phone.getItem(0))));
        assertEquals("ext:sms", Emu.page().url);
        String[][] v = Emu.page().form.getValues();
        assertTrue(PageFactory.lookup(v[0], v[1], "txt").startsWith(url));
        // Action 12 leaves the SMS form before the dialler is opened.
        Emu.ui(() -> app.execute((byte) 12));
        Emu.ui(() -> app.execute((byte) Menu.getCommand(phone.getItem(1))));
        assertTrue(Emu.waitFor(() -> WebClient.instance.display.getCurrent() instanceof TextBox));
        final TextBox dialler = (TextBox) WebClient.instance.display.getCurrent();
        assertEquals("Phone number", dialler.getTitle());
        assertEquals("Call", Emu.command(dialler, 0).getLabel());
        // Cleared so the dial is the first request recorded.
        Emu.platformRequests.clear();
        Emu.ui(() -> {
            dialler.setString("12345");
            app.commandAction(Emu.command(dialler, 0), dialler);
        });
        // The number typed is dialled as a tel: request.
        assertEquals("tel:12345", Emu.platformRequests.get(0));
    }

    /**
     * The page menu's View: "Select text" (89) starts a selection; the title bar's search box (5)
     * opens the search form on a page with no selection.
     */
    @Test
    public void selectTextStartsASelectionAndTheSearchBoxOpensTheSearchForm() throws Exception {
        final Board page = Emu.load(Emu.page("/view.html", "View", "words to select"));
        final PageStack tab = app.currentTab();
        Emu.ui(() -> tab.prepareMenu(null, page, -1));
        Menu menu = tab.activeMenu;
        int i = 0;
        while (menu.getSubMenu(i) == null || Menu.getCommand(menu.getSubMenu(i).getItem(0)) != 89) i++;
        assertEquals("Select text", label(menu.getSubMenu(i), 0));
        Emu.ui(() -> tab.closeMenus());
        Emu.ui(() -> app.execute((byte) 89));
        assertTrue(TextSelection.getInstance().isActive());
        // The drag is finished so that only the search box's action can end the selection.
        Emu.ui(() -> TextSelection.getInstance().finishDrag());
        Emu.ui(() -> app.execute((byte) 5));
        assertTrue(!TextSelection.getInstance().isActive());
        assertTrue(Emu.waitFor(() -> WebClient.instance.display.getCurrent() instanceof javax.microedition.lcdui.Form));
        Emu.ui(() -> app.goBack());
    }

    /** The page menu's Find submenu, opened by its row's key, keeps "Find in page" (not "Find"). */
    @Test
    public void theFindSubmenuKeepsTheLabelOfFindInPage() throws Exception {
        final Board page = Emu.load(Emu.page("/findmenu.html", "Find menu", "words to find"));
        final PageStack tab = app.currentTab();
        Emu.ui(() -> tab.prepareMenu(null, page, -1));
        Menu menu = tab.activeMenu;
        int i = 0;
        // The Find submenu is the one with at least three items and 63 third.
        while (menu.getSubMenu(i) == null || menu.getSubMenu(i).getItemCount() < 3
                || Menu.getCommand(menu.getSubMenu(i).getItem(2)) != 63) i++;
        key('1' + i);
        assertEquals("Find in page", label(menu.getSubMenu(i), 2));
        Emu.ui(() -> tab.closeMenus());
    }

    /**
     * The context menu's "Traffic statistics" (101) opens the statistics page, which counts the page
     * loaded; its Clear button clears the counts.
     */
    @Test
    public void trafficStatisticsOpensTheStatisticsPage() throws Exception {
        Emu.load(Emu.page("/traffic.html", "Traffic", "some bytes"));
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        key('*');
        key('*');
        Menu menu = app.currentTab().activeMenu;
        int i = 0;
        while (Menu.getCommand(menu.getItem(i)) != 101) i++;
        key('1' + i);
        assertEquals("ext:flow_stat_page", Emu.page().url);
        // The count before clearing must not read zero; after Clear it must.
        assertTrue(Emu.page().getContent(), Emu.page().getContent().indexOf("Total: 0 K") < 0);
        // Fire on the page's Clear button clears the counters and shows the page again.
        final javax.microedition.lcdui.Display display = WebClient.instance.display;
        key(-5);
        assertTrue(Emu.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.Alert));
        assertEquals("Statistics cleared", ((javax.microedition.lcdui.Alert) display.getCurrent()).getString());
        assertTrue(Emu.page().getContent(), Emu.page().getContent().indexOf("Total: 0 K") >= 0);
        // The canvas is shown again before going back, so later steps get its keys.
        Emu.ui(() -> display.setCurrent(app));
        Emu.ui(() -> app.execute((byte) 12));
    }

    /**
     * On a keypad phone "Windows" (24) of the window list opens the window switcher, with Select and
     * Back on the soft keys; its Back closes it and gives the page its keys again.
     */
    @Test
    public void windowsInTheWindowListOpensTheWindowSwitcher() throws Exception {
        final Platform platform = Platform.getInstance();
        // The pointer flag is changed for a keypad layout and restored in finally, followed by a
        // rebuild.
        final boolean pointer = platform.pointer;
        platform.pointer = false;
        try {
            Emu.ui(() -> app.rebuildScreen());
            Emu.ui(() -> app.execute((byte) 23));
            Emu.ui(() -> app.execute((byte) -104));
            Menu list = app.currentTab().activeMenu;
            int i = 0;
            while (Menu.getCommand(list.getItem(i)) != 24) i++;
            final int windows = i;
            Emu.ui(() -> app.currentTab().closeMenus());
            Emu.ui(() -> app.executeAction((byte) 24, (byte) windows, null));
            assertTrue(AppMidlet.isWindowListShown());
            // Menu items 1 and 3 are the soft keys; the switcher puts its own commands there.
            assertSame(app.leftCommand, app.getMenuItem(1));
            assertSame(app.rightCommand, app.getMenuItem(3));
            key(-7);
            assertTrue(!AppMidlet.isWindowListShown());
            // After Back the options command is on the left soft key again.
            assertSame(app.optionsKeyCommand, app.getMenuItem(1));
        } finally {
            platform.pointer = pointer;
            Emu.ui(() -> app.rebuildScreen());
            Emu.ui(() -> app.execute((byte) 25));
        }
    }

    /** The start page's "Back" soft key (as the toolbar's cell there) returns to the page it was opened over. */
    @Test
    public void theStartPagesBackKeyReturnsToThePageUnderIt() throws Exception {
        final String url = Emu.page("/under.html", "Under", "under the start page");
        Emu.load(url);
        Emu.ui(() -> app.navigateTo("ext:startpage"));
        assertTrue(Emu.waitFor(() -> app.currentTab().isHomeView()));
        Emu.ui(() -> app.currentTab().handleCommand(app.startPageBackCommand));
        assertEquals(url, Emu.page().url);
    }

    /** On a keypad phone the SMS form's Back (right soft key) returns to the page it shares. */
    @Test
    public void theSmsFormsBackKeyReturnsToThePage() throws Exception {
        final String url = Emu.page("/smsback.html", "Shared", "a page to share");
        Emu.load(url);
        final Platform platform = Platform.getInstance();
        final boolean pointer = platform.pointer;
        // A keypad layout is forced here, in the same way as in the window-list test.
        platform.pointer = false;
        try {
            Emu.ui(() -> app.rebuildScreen());
            Emu.ui(() -> app.execute((byte) 41));
            assertEquals("ext:sms", Emu.page().url);
            Emu.softKey(false);
            assertEquals(url, Emu.page().url);
        } finally {
            platform.pointer = pointer;
            Emu.ui(() -> app.rebuildScreen());
        }
    }

    /** The command of screen d labelled label (the lookup fails when it has none). */
    private static javax.microedition.lcdui.Command command(javax.microedition.lcdui.Displayable d, String label)
            throws Exception {
        for (int i = 0; ; i++) {
            javax.microedition.lcdui.Command c = Emu.command(d, i);
            if (label.equals(c.getLabel())) return c;
        }
    }

    /** The label of item i of menu. */
    private static String label(Menu menu, int i) {
        // A menu item is an Object[] whose element 2 is the label.
        return (String) ((Object[]) menu.getItem(i))[2];
    }

    /** serve() for a page with the title holding one link, to href, with the text. */
    private static String linkPage(String path, String title, String href, String text) throws Exception {
        return Emu.serve(path, "text/html", ("<html><head><title>" + title + "</title></head><body><a href=\""
                + href + "\">" + text + "</a></body></html>").getBytes("UTF-8"));
    }

    @Test
    public void smsAddressFillsTheFormsNumberAndText() throws Exception {
        // The %20 in the body must come out as a space in the form's text.
        Emu.ui(() -> app.navigateTo("sms:12345?body=see%20you"));
        Board form = Emu.page();
        assertEquals("ext:sms", form.url);
        String[][] v = form.form.getValues();
        assertEquals("12345", PageFactory.lookup(v[0], v[1], "ext:num"));
        assertEquals("see you", PageFactory.lookup(v[0], v[1], "txt"));
    }

    /** The exit confirmation (-127) offers to clear the history; its Back keeps the browser open. */
    @Test
    public void theExitBoxOffersToClearTheHistory() throws Exception {
        Emu.ui(() -> app.execute((byte) -127));
        assertTrue(AppMidlet.isDialogOpen());
        assertTrue(app.pendingPage.getCurrentItem().texts.contains("Clear history"));
        Emu.ui(() -> app.onCommand(app.pendingPage.getRightKey()));
        assertTrue(!AppMidlet.isDialogOpen());
    }

    /** The reset-all confirmation (action 46): no keeps the settings, yes resets them. */
    @Test
    public void aConfirmationAnsweredNoAndYesTakesEachBranch() throws Exception {
        // Set to 2 so that a reset to 1 can be told from a kept value.
        AppConfig.textSize = 2;
        Emu.ui(() -> app.execute((byte) 46));
        assertTrue(AppMidlet.isDialogOpen());
        Emu.ui(() -> app.onCommand(app.pendingPage.getRightKey()));
        assertEquals(2, AppConfig.textSize);
        Emu.ui(() -> app.execute((byte) 46));
        assertTrue(AppMidlet.isDialogOpen());
        Emu.ui(() -> app.onCommand(app.pendingPage.getLeftKey()));
        assertEquals(1, AppConfig.textSize);
        assertTrue(!AppMidlet.isDialogOpen());
    }

    /**
     * A page is trusted, and gets the service's private parameters, by its host: the service's
     * domains and their subdomains, not an address that only holds their text.
     */
    @Test
    public void onlyTheServicesOwnHostsAreTrusted() throws Exception {
        assertTrue(CacheManager.isTrustedHost("http://www.nav.example/a"));
        assertTrue(CacheManager.isTrustedHost("ext:lp:lp_help#key"));
        assertTrue(!CacheManager.isTrustedHost("http://127.0.0.1/nav.example/a"));
        // The domain appears only as leading labels of another host, which must not count.
        assertTrue(!CacheManager.isTrustedHost("http://nav.example.other.test/a"));
        String own = "http://www.portal.example/a?uc_param_str=pv";
        String other = "http://www.portal.example.other.test/a?uc_param_str=pv";
        // Only the trusted host gets "&pv=" with the product version appended.
        assertEquals(own + "&pv=" + AppMidlet.productVersion, CacheManager.injectRefParam(own, own));
        assertEquals(other, CacheManager.injectRefParam(other, other));
    }

    /** Pruning the service records drops a record whose address is not listed, by its key. */
    @Test
    public void pruningTheServiceRecordsDropsTheUnlistedOne() throws Exception {
        CacheManager cache = app.getCacheManager();
        // The table is swapped for an empty one and put back in finally, so other records are
        // untouched.
        java.util.Hashtable saved = cache.cacheTable;
        cache.cacheTable = new java.util.Hashtable();
        try {
            cache.cacheTable.put("kept", record("kept", "a.example/q"));
            // The record is dropped by its key "old", whatever name it holds.
            cache.cacheTable.put("old", record("null", "b.example/q"));
            java.util.Vector urls = new java.util.Vector();
            urls.addElement("a.example/q");
            cache.pruneCache(urls);
            assertEquals(java.util.Collections.singleton("kept"), cache.cacheTable.keySet());
        } finally {
            cache.cacheTable = saved;
        }
    }

    private static BookmarkEntry record(String name, String url) {
        BookmarkEntry r = new BookmarkEntry();
        r.name = name;
        // The address is in info[0], which is what pruning compares with the listed addresses.
        r.info = new Object[] {url, new Long(0), ""};
        return r;
    }
}
