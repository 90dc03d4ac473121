package unnamed;

/**
 * The tips option and the labels of the page menus. The tips choice is the row of the two-row
 * tips list (0 shows tips, 1 hides them); the page stack checks it before a one-time tip and
 * relabels its menus from the command codes.
 */
public final class Options {

    /** Row chosen in the tips list: 0 tips shown, 1 tips hidden. */
    private static int selected = 0;

    public static int getSelected() {
        return selected;
    }

    public static void setSelected(int row) {
        selected = row;
    }

    public static boolean isTipsDisabled() {
        return selected == 1;
    }

    /**
     * The label AppMidlet.addMenuItems gives the command code, in the current language; null for a
     * code it does not add.
     */
    public static String getLabel(int command) {
        Menu menu = new Menu(0);
        AppMidlet.addMenuItems(menu, new int[]{command});
        if (menu.items.isEmpty()) {
            return null;
        }
        return (String) ((Object[]) menu.items.elementAt(0))[2];
    }
}
