package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 4 on the touch device: a tap on the docked toolbar runs its cell's action. */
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
        assertTrue("the page shows the docked toolbar", Emu.waitFor(() -> app.contextMenu.style == 3
                && app.contextMenu.state == 0 && app.contextMenu.getY() > 0));
        Emu.ui(() -> {
            short[] cell = app.contextMenu.getItemBounds(app.contextMenu.indexOfTag((byte) 104));
            at[0] = cell[0] + cell[2] / 2;
            at[1] = app.contextMenu.getY() + cell[1] + cell[3] / 2;
        });
        assertEquals(2, app.bottomLayout.state);
        // Through the canvas' pointer entry, as MicroEmulator sends a tap.
        Emu.ui(() -> {
            app.onPointerPressed(at[0], at[1]);
            app.onPointerReleased(at[0], at[1]);
            at[0] = app.bottomLayout.state;
        });
        assertEquals("the menu cell opens the grid", 0, at[0]);
        Emu.ui(() -> app.handleKey(2));
    }
}
