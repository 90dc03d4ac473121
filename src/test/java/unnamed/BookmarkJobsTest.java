/*
 * Drives the bookmark features through the running app from Emu: entries are written as the stored
 * record with Bookmarks.saveData, the favourites pane is opened and a row is focused, menu item
 * codes are run through executeAction, and confirmation dialogs are answered with the pending
 * page's left key. Results are checked by reloading the record and reading the names back, so
 * every check sees what was stored rather than memory. Other tests cover a free navigation grid
 * slot and the round trip of bookmarks through ServiceStandIn, with the proxy address pointed at
 * it for that test only.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import service.ServiceStandIn;

/** Bookmarks, the navigation grid and the bookmark sync through the canvas. */
public class BookmarkJobsTest {

    private AppMidlet app;

    @Before
    public void start() throws Exception {
        // Runs before each test; the helpers and menu calls use this midlet.
        app = Emu.start();
    }

    /**
     * A parent of -1 is used for top-level entries, and a folder's id for its children; type 4 is
     * a bookmark and 5 a folder.
     */
    private static BookmarkEntry entry(int id, int parent, int type, String name, String url) {
        BookmarkEntry e = new BookmarkEntry();
        e.id = (short) id;
        e.parentId = (short) parent;
        e.type = (byte) type;
        e.name = name;
        e.value = url;
        return e;
    }

    /** Stores the entries (type 4 bookmark, 5 folder) as the record and shows the favourites pane. */
    private Bookmarks favourites(BookmarkEntry... entries) throws Exception {
        Bookmarks b = showFavourites(entries);
        final Board pane = Emu.page();
        // attach runs on the UI thread through Emu.ui, like every other call that changes the
        // app's state.
        Emu.ui(() -> b.attach(pane));
        return b;
    }

    private Bookmarks showFavourites(BookmarkEntry... entries) throws Exception {
        Vector v = new Vector();
        // Slot 0 holds the " .. " entry, which is why the count passed to saveData is one more
        // than entries, and why names starts at 1.
        v.addElement(entry(0, -1, 0, " .. ", ""));
        for (BookmarkEntry e : entries) v.addElement(e);
        Bookmarks.saveData(v, entries.length + 1);
        Bookmarks.reload();
        Emu.ui(() -> app.execute((byte) 4));
        final PageStack tab = app.currentTab();
        final Board start = tab.getCurrentPage();
        // Every tab whose key is the favourites pane is selected; the screen of the page shown
        // afterwards is the pane.
        for (int i = 0; i < start.tabs.size(); i++) {
            if ("ext:lp:lp_favor".equals(((Object[]) start.tabs.elementAt(i))[0])) {
                final int pane = i;
                Emu.ui(() -> tab.selectTab(start, pane));
            }
        }
        return (Bookmarks) Emu.page().screen;
    }

    /** Focuses the row of the entry named name, as a tap on it does. */
    private static void select(Bookmarks b, String name) {
        Board page = Emu.page();
        // The focus fields are set directly, one index at a time, until getSelected, which reads
        // them, gives the entry with that name. If no row matches, the test fails.
        for (int i = 0; i < page.rootBlock.childCount; i++) {
            page.focusBlock = page.rootBlock;
            page.focusIndex = i;
            BookmarkEntry e = b.getSelected();
            if (e != null && name.equals(e.name)) return;
        }
        throw new AssertionError("no row " + name);
    }

    /** Runs item code of the bookmark menu (-120), as choosing it does. */
    private void menu(int code) throws Exception {
        // Seen in these tests: 21 opens the add-bookmark form, 22 the add-folder form, 11 edits,
        // 12 deletes after asking, 13 moves the entry up one place and 15 moves it to a folder.
        Emu.ui(() -> app.executeAction((byte) -120, (byte) code, null));
    }

    /** The names of the stored record, read again, in order. */
    private static String names() {
        // Reloading first makes the names come from the record; the result is space separated, and
        // an empty list gives "".
        Bookmarks.reload();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < Bookmarks.bookmarks.size(); i++) {
            sb.append(((BookmarkEntry) Bookmarks.bookmarks.elementAt(i)).name).append(' ');
        }
        return sb.toString().trim();
    }

    /** The pane as a fresh start first shows it: its rows and its menu work. */
    @Test
    public void theFavouritesPaneFirstShownListsTheStoredBookmarks() throws Exception {
        Bookmarks.clearCache();
        Bookmarks b = showFavourites(entry(1, -1, 4, "A", "http://a.example/"));
        select(b, "A");
        menu(21);
        assertEquals("ext:bmk-add-bookmark", Emu.page().address);
    }

    /** Add from a page (ext:add_favorite) on a fresh install, OK on the soft key. */
    @Test
    public void aBookmarkAddedFromAPageOnAFreshInstallIsStored() throws Exception {
        try {
            // Removing the record store gives a fresh install; a store that is not there is
            // already that state, so the exception is ignored.
            javax.microedition.rms.RecordStore.deleteRecordStore(AppConfig.recordNames[1]);
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
        }
        Bookmarks.bookmarks.removeAllElements();
        Bookmarks.clearCache();
        // The bookmark takes the page's title, News, as its name.
        Emu.load(Emu.page("/news.html", "News", "today"));
        Emu.ui(() -> app.navigateTo("ext:add_favorite"));
        assertEquals("ext:bmk-add-bookmark", Emu.page().address);
        Emu.softKey(true);
        assertEquals("News", names());
    }

    @Test
    public void addEditMoveAndDeleteAreReadBackFromTheRecord() throws Exception {
        Bookmarks b = favourites(entry(1, -1, 4, "A", "http://a.example/"), entry(2, -1, 4, "B", "http://b.example/"));
        menu(21);
        // The add form names its fields n for the name and v for the url.
        Emu.page().form.fill("n", "C");
        Emu.page().form.fill("v", "http://c.example/");
        Emu.softKey(true);
        assertEquals("A B C", names());

        select(b, "A");
        menu(11);
        Emu.page().form.fill("n", "A2");
        Emu.softKey(true);
        assertEquals("A2 B C", names());

        select(b, "C");
        // C moves up one place, above B.
        menu(13);
        assertEquals("A2 C B", names());

        select(b, "B");
        menu(12);
        assertTrue(AppMidlet.isDialogOpen());
        // The left key of the pending dialog confirms the delete.
        Emu.ui(() -> app.onCommand(app.pendingPage.getLeftKey()));
        assertEquals("A2 C", names());
    }

    /** The list's options menu (its left soft key) offers Delete all; after asking it empties the list. */
    @Test
    public void deleteAllInTheListMenuEmptiesTheListAfterAsking() throws Exception {
        favourites(entry(1, -1, 4, "A", "http://a.example/"), entry(2, -1, 5, "F", ""),
                entry(3, 2, 4, "C", "http://c.example/"));
        // Here the left soft key opens the list's options menu.
        Emu.softKey(true);
        Menu menu = app.currentTab().getActiveMenu();
        // The item with command 4 is Delete all; number key '1' + i chooses the item at index i,
        // so index 2 is key '3'.
        int i = 0;
        while (Menu.getCommand(menu.getItem(i)) != 4) i++;
        assertTrue(Menu.isEnabled(menu.getItem(i)));
        final int key = '1' + i;
        Emu.ui(() -> {
            app.onKeyPressed(key);
            app.onKeyReleased(key);
        });
        assertTrue(AppMidlet.isDialogOpen());
        Emu.ui(() -> app.onCommand(app.pendingPage.getLeftKey()));
        // The folder's child is removed with the rest, which leaves no names at all.
        assertEquals("", names());
    }

    /** Add bookmark, the quick menu's last row (key * then Up and Fire), stores the page shown. */
    @Test
    public void theQuickMenuAddsThePageShownToTheBookmarks() throws Exception {
        Bookmarks b = favourites(entry(1, -1, 4, "A", "http://a.example/"));
        Emu.load(Emu.page("/keep.html", "Keep", "worth keeping"));
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        // Each key is pressed and released in its own UI call.
        for (int code : new int[] {'*', -1, -5}) {
            Emu.ui(() -> {
                app.onKeyPressed(code);
                app.onKeyReleased(code);
            });
        }
        assertEquals("ext:bmk-add-bookmark", Emu.page().address);
        Emu.softKey(true);
        assertEquals("A Keep", names());
        // The favourites pane lists it at once.
        assertEquals(2, b.currentPage.data.size());
    }

    @Test
    public void aFolderIsDeletedWithItsChildren() throws Exception {
        Bookmarks b = favourites(entry(1, -1, 4, "A", "http://a.example/"), entry(2, -1, 5, "F", ""),
                entry(3, 2, 4, "C", "http://c.example/"));
        select(b, "F");
        // Deleting folder F also removes C, its child.
        menu(12);
        assertTrue(AppMidlet.isDialogOpen());
        Emu.ui(() -> app.onCommand(app.pendingPage.getLeftKey()));
        assertEquals("A", names());
    }

    /** Delete with the focus on a control of the pane that is no bookmark row deletes nothing. */
    @Test
    public void deleteWithNoBookmarkFocusedDeletesNothing() throws Exception {
        final Bookmarks b = favourites(entry(1, -1, 4, "A", "http://a.example/"));
        // Looks for a focusable control whose focus selects no entry; the search runs on the UI
        // thread because it changes the page's focus.
        Emu.ui(() -> {
            Board page = Emu.page();
            for (int i = 0; i < page.rootBlock.childCount; i++) {
                page.focusBlock = page.rootBlock;
                page.focusIndex = i;
                if (page.isFocusable(page.rootBlock, i) && b.getSelected() == null) return;
            }
            throw new AssertionError("no other control");
        });
        // With no entry selected, delete asks nothing and the record keeps A.
        menu(12);
        assertFalse(AppMidlet.isDialogOpen());
        assertEquals("A", names());
    }

    /**
     * Moving a folder into one that holds a folder of its name merges them, after asking: one folder
     * stays, holding the entries of both, and so it is read back.
     */
    @Test
    public void aFolderMovedOntoOneOfItsNameIsMergedWithIt() throws Exception {
        Bookmarks b = favourites(entry(1, -1, 5, "F", ""), entry(2, 1, 5, "X", ""),
                entry(3, 2, 4, "C", "http://c.example/"), entry(4, -1, 5, "X", ""),
                entry(5, 4, 4, "D", "http://d.example/"));
        // The pane lists top-level rows, so the X selected here is id 4, which holds D.
        select(b, "X");
        menu(15);
        // Only the catalog option whose value is "1" stays checked, and the result shows X ends up
        // in F.
        for (Object o : Emu.page().form.fields) {
            Board.Field f = (Board.Field) o;
            if ("catalog".equals(f.name)) f.checked = "1".equals(f.value);
        }
        Emu.softKey(true);
        assertTrue(AppMidlet.isDialogOpen());
        Emu.ui(() -> app.onCommand(app.pendingPage.getLeftKey()));
        // F keeps a single X, and C, which was in the other X, moves into it; C is element 2, and
        // its parent is now 4.
        assertEquals("F C X D", names());
        assertEquals(4, ((BookmarkEntry) Bookmarks.bookmarks.elementAt(2)).parentId);
    }

    @Test
    public void aFolderWithTheNameOfAnotherIsRefused() throws Exception {
        favourites(entry(1, -1, 5, "F", ""));
        menu(22);
        // Submitting the name F again is refused: the record is unchanged and the same form takes
        // the second name.
        assertEquals("ext:bmk-add-catalog", Emu.page().address);
        Emu.page().form.fill("n", "F");
        Emu.softKey(true);
        assertEquals("F", names());
        Emu.page().form.fill("n", "G");
        Emu.softKey(true);
        assertEquals("F G", names());
    }

    @Test
    public void aGridSlotIsSavedAndReadBack() throws Exception {
        final NavigationBar grid = NavigationBar.getInstance();
        // The loop takes the first slot whose type is 2 and assumes the grid has one.
        int slot = 0;
        while (grid.getType(slot) != 2) slot++;
        final int free = slot;
        Emu.ui(() -> grid.writeNavPage(free, 0));
        Emu.page().form.fill("navTitle", "Slot news");
        Emu.page().form.fill("navUrl", "http://news.example/");
        Emu.softKey(true);
        assertEquals("Slot news", grid.getTitle(free));
        // Record 9 holds the grid, and the url can be found in it as Latin-1 text.
        byte[] record = AppConfig.readRecord((byte) 9);
        assertNotNull(record);
        assertTrue(new String(record, "ISO-8859-1").contains("http://news.example/"));
    }

    @Test
    public void bookmarksUploadedAndDownloadedThroughTheServiceEqualTheOriginals() throws Exception {
        final Bookmarks b = favourites(entry(1, -1, 4, "News", "http://news.example/?a=1&b=2"), entry(2, -1, 5, "Folder", ""),
                entry(3, 2, 4, "Search", "http://search.example/"));
        // A snapshot of the entries taken before the upload, for the comparison after the
        // download.
        final String[] originals = Bookmarks.exportEntries();
        ServiceStandIn service = ServiceStandIn.start(0, null);
        String proxy = AppConfig.proxyAddress;
        try {
            AppConfig.proxyAddress = service.getAddress();
            Emu.ui(() -> app.navigateTo("u:bsu"));
            // The upload, u:bsu, runs in the background, so the test waits until the service has
            // received the bookmarks.
            assertTrue(Emu.waitFor(() -> service.getBookmarks() != null));
            Bookmarks.saveData(new Vector(), 0);
            Bookmarks.reload();
            Emu.ui(() -> app.refreshFavorites(true));
            // The local list is emptied and the pane refreshed, so the download has to bring
            // everything back.
            assertEquals(0, b.currentPage.data.size());
            Emu.ui(() -> app.navigateTo("u:bsd"));
            // Four entries are the " .. " head plus the three originals.
            assertTrue(Emu.waitFor(() -> Bookmarks.bookmarks.size() == 4));
            assertArrayEquals(originals, Bookmarks.exportEntries());
            // The favourites pane lists them (News and Folder at its root).
            assertTrue(Emu.waitFor(() -> b.currentPage.data.size() == 2));
        } finally {
            AppConfig.proxyAddress = proxy;
            service.stop();
        }
    }
}
