/*
 * Tests Menu's selection and enabling, with no painting. Items are opaque objects read through
 * static accessors, and indices count separators. In the shared fixture, the items sit at 0, 2 and
 * 3 and the separator at 1. Scrolling skips separators and disabled items and wraps at both ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menu selection and enabling (no painting, so no device is needed). */
public class MenuTest {

    private static Menu threeItemsAndASeparator() {
        Menu menu = new Menu(1);
        menu.addItem("a", 10);
        menu.addSeparator();
        menu.addItem("b", 11);
        menu.addItem("c", 12);
        return menu;
    }

    @Test
    public void scrollDownSkipsDisabledItemsAndSeparatorsAndWraps() {
        Menu menu = threeItemsAndASeparator();
        Menu.setEnabled(menu.getItem(2), false);
        menu.select(0);
        // From a at 0, the separator at 1 and the disabled b at 2 are skipped, so c at 3 is
        // selected; the next step wraps to 0.
        menu.scrollDown();
        assertEquals(3, menu.selected);
        menu.scrollDown();
        assertEquals(0, menu.selected);
    }

    @Test
    public void scrollUpFromTheFirstItemWrapsToTheLastEnabledOne() {
        Menu menu = threeItemsAndASeparator();
        Menu.setEnabled(menu.getItem(3), false);
        menu.select(0);
        // Up from 0 wraps past the disabled c at 3 and lands on b at 2.
        menu.scrollUp();
        assertEquals(2, menu.selected);
    }

    @Test
    public void separatorsCannotBeEnabled() {
        Menu menu = threeItemsAndASeparator();
        Menu.setEnabled(menu.getItem(1), true);
        assertFalse(Menu.isEnabled(menu.getItem(1)));
    }

    @Test
    public void disabledItemsCanBeEnabledAgain() {
        Menu menu = threeItemsAndASeparator();
        Object item = menu.getItem(3);
        Menu.setEnabled(item, false);
        Menu.setEnabled(item, true);
        assertTrue(Menu.isEnabled(item));
        // Disabling and enabling again keeps the command given to addItem, 12 for c.
        assertEquals(12, Menu.getCommand(item));
    }

    @Test
    public void aSubMenuHangsOffItsItemAndKnowsItsParent() {
        Menu menu = new Menu(1);
        Menu sub = menu.addSubMenu("more", -1);
        assertTrue(Menu.hasSubMenu(menu.getItem(0)));
        assertSame(sub, menu.getSubMenu(0));
        assertSame(menu, sub.parent);
        // The submenu's type is 1, the value its parent was built with.
        assertEquals(1, sub.type);
    }

    @Test
    public void highlightSelectsTheGivenItemAndNumbersOutsideTheListGiveNoItem() {
        Menu menu = threeItemsAndASeparator();
        menu.highlight(menu.getItem(3));
        assertEquals(3, menu.selected);
        assertNull(menu.getItem(-1));
        // 4 is one past the last index, 3; out-of-range numbers give null rather than an
        // exception.
        assertNull(menu.getItem(4));
    }

    @Test
    public void withoutAnOpenSubMenuTheMenuItselfIsActive() {
        Menu menu = new Menu(1);
        menu.addSubMenu("more", -1);
        // Adding a submenu does not open it, so getActive still returns the top menu.
        assertSame(menu, menu.getActive());
    }
}
