package unnamed;

import javax.microedition.lcdui.Font;

/**
 * CSS size helpers: the pixel sizes of the font-size keywords (62 small, 10 medium, 63 large,
 * taken from the device fonts) and the resolution of a style's font size against its parent.
 * CssStyle keeps lengths times 1000.
 */
public final class StyleUtil {

    private StyleUtil() {
    }

    public static final int KEYWORD_SMALL = 62;
    public static final int KEYWORD_MEDIUM = 10;
    public static final int KEYWORD_LARGE = 63;

    private static int smallPx;
    private static int mediumPx;
    private static int largePx;

    /** Reads the heights of the small, medium and large device fonts. */
    public static void init() {
        smallPx = StringUtil.fontHeight(StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_SMALL));
        mediumPx = StringUtil.fontHeight(StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        largePx = StringUtil.fontHeight(StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_LARGE));
    }

    /** Pixel size of a keyword length; 0 for a keyword that is not a size. */
    public static int toPixels(int keyword) {
        // A medium height of 0 means init() has not run yet, so the font heights are read on the
        // first keyword lookup.
        if (mediumPx == 0) {
            init();
        }
        switch (keyword) {
            case KEYWORD_SMALL:
                return smallPx;
            case KEYWORD_MEDIUM:
                return mediumPx;
            case KEYWORD_LARGE:
                return largePx;
            default:
                return 0;
        }
    }

    /** Pixel size of the document's base font id. */
    public static int baseFontSize(int fontId) {
        return StringUtil.fontHeight(fontId);
    }

    /**
     * Font size in pixels of style (property 11): a keyword, pixels, em or percent of parentPx.
     * Without a font size, or without a style, the parent's size is kept.
     */
    public static int fontSize(CssStyle style, int parentPx) {
        if (style == null || !style.has(11)) {
            return parentPx;
        }
        int v = style.getValue((short) 11);
        switch (style.getUnit((short) 11)) {
            case CssStyle.UNIT_KEYWORD: {
                int px = toPixels(v);
                // A keyword that is not a size maps to 0 and falls back to the parent's size.
                return px > 0 ? px : parentPx;
            }
            case CssStyle.UNIT_PX:
                // Lengths are stored times 1000, so 12px is held as 12000 and gives 12.
                return v / 1000;
            case CssStyle.UNIT_EM:
                // Ems are stored times 1000: 1.5em (1500) of a 16px parent gives 1500 * 16 / 1000
                // = 24. The long product cannot overflow int.
                return (int) ((long) v * parentPx / 1000);
            case CssStyle.UNIT_PERCENT:
                // Percent is also stored times 1000: 150% (150000) of a 16px parent gives 150000 *
                // 16 / 100000 = 24.
                return (int) ((long) v * parentPx / 100000);
            default:
                return parentPx;
        }
    }
}
