package unnamed;

/**
 * Receives the pages StyleSheet.parse builds; the parser calls it once per finished page.
 */
public interface ParseCallback {

    /** Called when the parser has built the given page. */
    void onParsed(Board page);
}
