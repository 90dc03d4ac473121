package unnamed;

/**
 * Callback of the floating touch widgets (LayoutElement and its buttons): the main canvas is
 * told when a widget is pressed or released.
 */
public interface BrowserListener {

    /**
     * A widget got a pointer event (0 press, 1 drag, 2 release inside the widget).
     * Returns true when the event was used.
     */
    boolean onElementPointer(LayoutElement element, int event);
}
