package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The docked toolbar and the options grid, worked by taps and keys. */
public class PointerJobsTest {

    @Test
    public void aTapOnTheToolbarMenuCellOpensTheMenuGrid() throws Exception {
        final AppMidlet app = Emu.start();
        Emu.load(Emu.page("/toolbar.html", "Toolbar", "A page under the toolbar"));
        final int[] at = new int[2];
        Emu.ui(() -> {
            app.updateMenus();
            app.repaint();
        });
        assertTrue("the page shows the docked toolbar", Emu.waitFor(() -> app.softBar.style == 3
                && app.softBar.state == 0 && app.softBar.getY() > 0));
        // The cell shows its icon (87, as the grid's own items show theirs).
        assertEquals(new Integer(87), app.softBar.getValue(app.softBar.indexOfTag((byte) 104)));
        assertEquals(new Integer(83), app.menuGrid.getValue(app.menuGrid.indexOfTag((byte) -100)));
        Emu.ui(() -> {
            short[] cell = app.softBar.getItemBounds(app.softBar.indexOfTag((byte) 104));
            // Item bounds are relative to the bar, so the bar's y is added. For example, a cell
            // {10, 2, 40, 20} on a bar at y 300 is tapped at (30, 312).
            at[0] = cell[0] + cell[2] / 2;
            at[1] = app.softBar.getY() + cell[1] + cell[3] / 2;
        });
        // State 2 is the closed grid; the last line of the test puts it back.
        assertEquals(2, app.menuGrid.state);
        // Through the canvas' pointer entry, as MicroEmulator sends a tap.
        Emu.ui(() -> {
            app.onPointerPressed(at[0], at[1]);
            app.onPointerReleased(at[0], at[1]);
            // The grid's state is read in the same UI call, right after the release.
            at[0] = app.menuGrid.state;
        });
        assertEquals("the menu cell opens the grid", 0, at[0]);
        Emu.ui(() -> app.setMenuGridState(2));
    }

    /** The pane button's Downloads over a page opens the list on top: Back shows that page again. */
    @Test
    public void theDownloadsPaneChosenOverAPageGoesBackToIt() throws Exception {
        final AppMidlet app = Emu.start();
        Emu.load(Emu.page("/pane-a.html", "A", "the first page"));
        final Board page = Emu.load(Emu.page("/pane-b.html", "B", "the page under the pane"));
        // overlayRect1 holds x, y, width and height, and the tap goes to its centre.
        final int[] at = AppMidlet.overlayRect1;
        Emu.ui(() -> {
            app.onPointerPressed(at[0] + at[2] / 2, at[1] + at[3] / 2);
            app.onPointerReleased(at[0] + at[2] / 2, at[1] + at[3] / 2);
        });
        final Menu menu = app.currentTab().activeMenu;
        // Down to the item of the downloads pane (the item's command is its index in entries), then fire.
        for (int i = 0; i < menu.items.size() && !"ext:lp:lp_dw_manager".equals(
                ((Object[]) app.entries.elementAt(Menu.getCommand(menu.getItem(menu.selected))))[0]); i++) {
            Emu.ui(() -> {
                app.onKeyPressed(-2);
                app.onKeyReleased(-2);
            });
        }
        Emu.ui(() -> {
            // -5 fires the selected item.
            app.onKeyPressed(-5);
            app.onKeyReleased(-5);
        });
        assertEquals("ext:lp:lp_dw_manager", Emu.page().url);
        Emu.softKey(false);
        // The same Board instance comes back; it is not loaded again.
        assertTrue(Emu.waitFor(() -> Emu.page() == page));
    }

    /** With the toolbar, the left soft key opens the grid and the right one closes it, staying on the page. */
    @Test
    public void theRightSoftKeyClosesTheGridWithoutGoingBack() throws Exception {
        final AppMidlet app = Emu.start();
        Emu.load(Emu.page("/before-grid.html", "Before", "the page before"));
        final Board page = Emu.load(Emu.page("/grid-page.html", "Grid", "the page under the grid"));
        Emu.ui(() -> app.updateMenus());
        Emu.softKey(true);
        assertEquals("the grid is up", 0, app.menuGrid.state);
        Emu.softKey(false);
        assertEquals("the grid is closed", 2, app.menuGrid.state);
        // The pause gives a Back time to take effect, so a page change would show in the check
        // below.
        Thread.sleep(300);
        assertTrue(page == Emu.page());
    }

    /**
     * A grid of seven cells: the keys 8 and 9, for cells it has not, select and
     * run nothing; the key 7 selects the seventh.
     */
    @Test
    public void digitKeysPastTheLastCellOfASmallGridSelectNothing() throws Exception {
        final AppMidlet app = Emu.start();
        final MenuList grid = new MenuList(app, 2, 9);
        for (int i = 0; i < 7; i++) grid.addIconItem(80, "cell " + i, -1);
        final int[] selected = new int[3];
        Emu.ui(() -> {
            grid.select(0);
            // 56, 57 and 55 are the character codes of '8', '9' and '7'. Seven cells are indexed 0
            // to 6, so '8' and '9' name no cell and the selection stays at 0.
            grid.handleKey(56, 0, new int[1]);
            selected[0] = grid.selected;
            grid.handleKey(57, 0, new int[1]);
            selected[1] = grid.selected;
            grid.handleKey(55, 0, new int[1]);
            selected[2] = grid.selected;
            grid.clearSelection();
        });
        assertEquals(0, selected[0]);
        assertEquals(0, selected[1]);
        assertEquals(6, selected[2]);
    }

    /** On a keypad phone, Down in the open grid moves the highlight to the cell below and repaints. */
    @Test
    public void downInTheKeypadGridMovesTheHighlightAndRepaints() throws Exception {
        final AppMidlet app = Emu.start();
        final Platform platform = Platform.getInstance();
        final boolean pointer = platform.pointer;
        final int[] at = new int[3];
        final javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(app.getWidth(), app.getHeight());
        // The grid's screen origin is private. Item bounds are relative to it.
        java.lang.reflect.Field f = MenuList.class.getDeclaredField("bounds");
        f.setAccessible(true);
        platform.pointer = false;
        try {
            // The screen is laid out again as on a keypad phone: the 3x3 grid (tags 102 ... -127).
            Emu.ui(() -> app.rebuildScreen());
            final short[] bounds = (short[]) f.get(app.menuGrid);
            Emu.ui(() -> {
                app.setMenuGridState(0);
                // flags is cleared, so a non-zero value afterwards comes from handling the key.
                app.flags = 0;
                // Through the canvas' key entry, as MicroEmulator sends the Down key (-2).
                app.onKeyPressed(-2);
                app.onKeyReleased(-2);
                at[0] = app.flags;
                at[1] = app.menuGrid.selected;
                app.paint(shot.getGraphics());
                short[] cell = app.menuGrid.getItemBounds(3);
                int[] rgb = new int[1];
                // The sampled pixel is 3px inside the cell's top-left corner: the grid's origin
                // plus the cell's offset. The alpha byte is masked off before comparing.
                shot.getRGB(rgb, 0, 1, bounds[0] + cell[0] + 3, bounds[1] + cell[1] + 3, 1, 1);
                at[2] = rgb[0] & 0xFFFFFF;
            });
            // In a three-column grid, index 3 is the first cell of the second row.
            assertEquals("Down moves to the cell below", 3, at[1]);
            assertTrue("the grid asks for a repaint", at[0] != 0);
            assertEquals("the highlight is painted on that cell", AppConfig.colors[418] & 0xFFFFFF, at[2]);
        } finally {
            Emu.ui(() -> app.setMenuGridState(2));
            platform.pointer = pointer;
            Emu.ui(() -> app.rebuildScreen());
        }
    }
}
