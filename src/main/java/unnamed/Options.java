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
     * The label AppMidlet.addMenuItems gives the item that runs the command code, in the current
     * language; null for a code it does not add. Where the code adds a submenu, the item is looked
     * for in it too, so an entry of the submenu (Find in page, Save image) keeps its own label and
     * not the submenu's; the first label added where no item runs the code.
     */
    public static String getLabel(int command) {
        Menu menu = new Menu(0);
        AppMidlet.addMenuItems(menu, new int[]{command});
        if (menu.items.isEmpty()) {
            return null;
        }
        String label = labelIn(menu, command);
        return label != null ? label : (String) ((Object[]) menu.items.elementAt(0))[2];
    }

    private static String labelIn(Menu menu, int command) {
        for (int i = 0; i < menu.items.size(); i++) {
            Object[] item = (Object[]) menu.items.elementAt(i);
            String label = Menu.getCommand(item) == command ? (String) item[2]
                    : item[1] != null ? labelIn((Menu) item[1], command) : null;
            if (label != null) {
                return label;
            }
        }
        return null;
    }
}
