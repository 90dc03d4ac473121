package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import cn.uc.application.app.WebClient;

/** Start: the MIDlet started in the emulator with no records. */
public class StartJobsTest {

    /**
     * Each test sets this before any helper runs, because focusSlot, pick and key all act on it.
     */
    private AppMidlet app;

    @Test
    public void startupWithNoRecordsReachesTheMainCanvasAndThenTheStartPage() throws Exception {
        app = Emu.start();
        assertSame(app, Emu.firstScreen);
        assertEquals("lp_navi_useterms", Emu.firstPage);
        assertEquals("ext:startpage", Emu.acceptedPage);
    }

    /**
     * The first start's help dialog paints alone over the terms of use (no strip of the page under
     * it shows through), and once it is closed the terms page paints alone where it was.
     */
    @Test
    public void theFirstStartsHelpAndTermsPagesEachPaintAlone() throws Exception {
        Emu.start();
        assertTrue("the first start shows a dialog", Emu.firstShots[0] != null);
        assertArrayEquals("the help dialog", Emu.firstShots[1], Emu.firstShots[0]);
        assertArrayEquals("the terms page after it", Emu.firstShots[3], Emu.firstShots[2]);
    }

    /**
     * Full screen off, as the start leaves it: after the options grid's full-screen cell and the
     * General settings saved with full screen off the canvas is as high and the start page's pane
     * button where they were after the start; after the cell twice the canvas is as high again.
     */
    @Test
    public void theScreenIsAsTheStartLeftItAfterFullScreenIsTurnedOffAgain() throws Exception {
        app = Emu.start();
        // This is read before any setting changes, so both later checks compare against the height
        // the start left.
        final int height = app.getHeight();
        Emu.ui(() -> app.execute((byte) 14));
        Emu.ui(() -> app.navigateTo("ext:handler_menu"));
        Emu.ui(() -> app.execute((byte) 118));
        Emu.tick(Emu.page(), "23", false);
        Emu.softKey(true);
        Emu.sync();
        assertEquals(0, AppConfig.fullScreenFlag);
        assertEquals(height, app.getHeight());
        assertArrayEquals(Emu.firstPaneButton, AppMidlet.overlayRect1);
        Emu.ui(() -> app.execute((byte) 14));
        Emu.ui(() -> app.execute((byte) 14));
        assertEquals(height, app.getHeight());
    }

    /**
     * The start page's navigation pane: the grid's fourth slot is emptied, a slot is
     * added there (fire on the empty slot, the add form), opened (fire), and removed (the Options
     * key's slot menu); the removal is found after the grid is saved as on exit and read again.
     */
    @Test
    public void aSlotAddedOnTheStartPageGridOpensAndIsGoneAfterItsRemovalAndAReload() throws Exception {
        app = Emu.start();
        final NavigationBar grid = NavigationBar.getInstance();
        // Saving first makes record 9 hold this grid. The finally block can then write those bytes
        // back and reload, which leaves the grid as it was even when an assertion fails.
        grid.save();
        byte[] before = AppConfig.readRecord((byte) 9);
        final String url = Emu.page("/slot.html", "Slot page", "opened from the grid");
        try {
            focusSlot(3);
            // A slot whose type is not 2 gets command 86 first, so the fire below opens the add
            // form on an emptied slot.
            if (grid.getType(3) != 2) pick(86);
            key(-5);
            Emu.page().form.fill("navTitle", "Slot page");
            Emu.page().form.fill("navUrl", url);
            Emu.softKey(true);
            assertEquals(url, grid.getUrl(3));
            key(-5);
            assertTrue(Emu.waitForPage(p -> url.equals(p.url)));
            assertTrue(Emu.page().texts.contains("opened from the grid"));
            // An added slot is pinned: it is unpinned (and takes its place by visits) and deleted.
            focusSlot(3);
            pick(83);
            // Unpinning may move the slot, so it is found again by its URL. If it is gone,
            // focusSlot(-1) fails its assertion.
            focusSlot(slotOf(url));
            pick(86);
            assertEquals(-1, slotOf(url));
            // The reset and load that follow make the check read the stored grid rather than the
            // one in memory.
            WebClient.instance.destroyApp(false);
            grid.reset();
            grid.load();
            assertEquals(-1, slotOf(url));
        } finally {
            AppConfig.writeRecord((byte) 9, before);
            grid.reset();
            grid.load();
        }
    }

    /**
     * The add form of an emptied slot with one bookmark stored: the bookmark picked in the form's
     * Bookmarks section fills Title and Address and ticks the connect-type option of its direct
     * (.wml) address, and the slot saved with them opens its address.
     */
    @Test
    public void aBookmarkPickedInAnEmptySlotsAddFormIsSavedAndOpened() throws Exception {
        app = Emu.start();
        final NavigationBar grid = NavigationBar.getInstance();
        grid.save();
        byte[] before = AppConfig.readRecord((byte) 9);
        final String url = Emu.page("/picked.wml", "Picked page", "opened from a bookmark");
        BookmarkEntry bookmark = new BookmarkEntry();
        bookmark.id = 1;
        bookmark.parentId = -1;
        bookmark.type = 4;
        bookmark.name = "Picked";
        bookmark.value = url;
        Vector list = new Vector();
        list.addElement(new BookmarkEntry());
        list.addElement(bookmark);
        Bookmarks.saveData(list, 1);
        Bookmarks.reload();
        try {
            focusSlot(3);
            if (grid.getType(3) != 2) pick(86);
            key(-5);
            // Down to Address, then to the Bookmarks section, open it, Down past its ".." row to
            // the bookmark and pick it.
            for (int i = 0; i < 4 && !"navUrl".equals(Emu.page().form.focusedField().name); i++) key(-2);
            key(-2);
            key(-5);
            key(-2);
            key(-2);
            key(-5);
            assertEquals("1", new String(Emu.page().form.valueOf(Emu.page().form.findElement(new LayoutBox[1], new int[] {-1}, 200))));
            Emu.softKey(true);
            assertEquals("Picked", grid.getTitle(3));
            assertEquals(url, grid.getUrl(3));
            key(-5);
            assertTrue(Emu.waitForPage(p -> url.equals(p.url)));
            assertTrue(Emu.page().texts.contains("opened from a bookmark"));
        } finally {
            AppConfig.writeRecord((byte) 9, before);
            grid.reset();
            grid.load();
        }
    }

    /** The start page (the toolbar's home) with the focus on slot of the navigation grid. */
    private void focusSlot(int slot) throws Exception {
        Emu.ui(() -> app.returnToStartPage());
        // Up to the top first: the start page fits the screen, so Down stops at its last link.
        for (int i = 0; i < 8; i++) key(-1);
        // There are at most eight Downs, and the assertion after it reports a slot that was never
        // reached.
        for (int i = 0; i < 8 && NavigationBar.readSelectedIndex(Emu.page()) != slot; i++) key(-2);
        assertEquals(slot, NavigationBar.readSelectedIndex(Emu.page()));
    }

    /** The slot of the grid holding url, -1 for none. */
    private static int slotOf(String url) {
        // Only slots 0 to 7 are searched.
        for (int i = 0; i < 8; i++) if (url.equals(NavigationBar.getInstance().getUrl(i))) return i;
        return -1;
    }

    /** The Options soft key's menu, and in it the item of command. */
    private void pick(int command) throws Exception {
        Emu.ui(() -> app.currentTab().handleCommand(app.optionsKeyCommand));
        // activeMenu is read once, after the menu opens. The loop counts on Down moving selected
        // in this same Menu, and its bound visits each item at most once before the assertion.
        Menu menu = app.currentTab().activeMenu;
        for (int i = 0; i < menu.items.size() && Menu.getCommand(menu.getItem(menu.selected)) != command; i++) key(-2);
        assertEquals(command, Menu.getCommand(menu.getItem(menu.selected)));
        key(-5);
    }

    private void key(final int code) throws Exception {
        // Press and release go in one Emu.ui call, and Emu.sync follows every key before the
        // caller reads state.
        Emu.ui(() -> {
            app.onKeyPressed(code);
            app.onKeyReleased(code);
        });
        Emu.sync();
    }
}
