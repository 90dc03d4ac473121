/*
 * Stores one set of CSS-like style values and fills it from declaration text. Each property id
 * indexes two parallel arrays, one for the value and one for the unit, and a 64-bit mask marks
 * which ids hold a value, so setValue is the only writer and has gates every reader. parse cuts
 * the text into declarations and passes each name and value to declare, which routes them through
 * setString, setLength or setBox. merge and inherit then combine finished styles: merge overwrites
 * with everything the other style sets, and inherit fills only the gaps from a fixed inherited
 * set.
 */
package unnamed;

/**
 * One set of style values: for each property id a value and its unit. Lengths are stored times
 * 1000; units are 1 percent, 3 em, 9 pixels, 16 keyword, 17 RGB colour, 19 image id.
 * Property ids: 0 background colour, 4 colour, 5 display (0 hides), 9 font weight (keyword 1 bold),
 * 10 font style (keyword 1 italic), 11 font size, 12 line height, 13 text decoration (keyword 1
 * underline), 16 text align (59 left, 57 right, 8 center), 22-25 margin top/right/bottom/left
 * (keyword 1 auto), 38-41 padding top/right/bottom/left, 42 width, 43 height, 51 background
 * image id.
 */
public class CssStyle {

    /** Value of a property that is not set. */
    public static final int UNSET = Integer.MIN_VALUE;

    /**
     * Unit codes stored next to each value; a value of 1500 means 1.5 of the unit because lengths
     * keep three decimal places.
     */
    public static final byte UNIT_PERCENT = 1;
    public static final byte UNIT_EM = 3;
    public static final byte UNIT_PX = 9;
    public static final byte UNIT_KEYWORD = 16;
    public static final byte UNIT_RGB = 17;
    public static final byte UNIT_IMAGE = 19;

    /** Number of property ids. */
    public static final int PROPERTY_COUNT = 64;

    /**
     * Slots whose mask bit is clear may still hold old numbers, so every read goes through has
     * rather than indexing these arrays directly.
     */
    private final int[] values = new int[PROPERTY_COUNT];
    private final byte[] units = new byte[PROPERTY_COUNT];
    /** Bit i set when property i holds a value. */
    private long mask = 0L;

    /** The url of background-image, before the parser registers it as property 51. */
    public String backgroundImage = null;

    /** Properties a child takes from its parent when it does not set them itself. */
    private static final int[] INHERITED = {4, 9, 10, 11, 12, 16};

    /** Sets a property and returns this style, for chained calls. */
    public final CssStyle set(int prop, int value, byte unit) {
        // Ids outside 0 to 63 are dropped silently by setValue, so a chain of set calls never
        // throws for a bad id.
        setValue((short) prop, value, unit);
        return this;
    }

    public final void setValue(short prop, int value, byte unit) {
        if (prop < 0 || prop >= PROPERTY_COUNT) {
            return;
        }
        values[prop] = value;
        units[prop] = unit;
        // The shift uses a long literal because an int shift would wrap at 32 and mix up ids such
        // as 0 and 32.
        mask |= 1L << prop;
    }

    /** The value of the property, or UNSET. */
    public final int getValue(short prop) {
        if (!has(prop)) {
            return UNSET;
        }
        return values[prop];
    }

    /** The unit of the property, or 0 when it is not set. */
    public final int getUnit(short prop) {
        if (!has(prop)) {
            return 0;
        }
        return units[prop];
    }

    public final boolean has(int prop) {
        // The range test comes first, so a negative or too-large id gives false instead of an
        // undefined shift.
        return prop >= 0 && prop < PROPERTY_COUNT && (mask & (1L << prop)) != 0;
    }

    public final void remove(int prop) {
        if (prop >= 0 && prop < PROPERTY_COUNT) {
            // Only the mask bit is cleared; the stale number stays in the arrays but cannot be
            // read, because getValue, getUnit, merge and inherit all check has first.
            mask &= ~(1L << prop);
        }
    }

    /**
     * Sets a property from its text form: a colour for the colour properties, a length or
     * keyword otherwise. Text that cannot be read leaves the property as it was.
     */
    public final void setString(short prop, String text, byte unit) {
        if (text == null) {
            return;
        }
        text = text.trim().toLowerCase();
        // Ids 0, 4 and 28 are always read as colours and the unit argument is ignored; "#f00" is
        // stored as 0xFF0000 with unit 17, and parseColor returning -1 keeps the previous value.
        if (prop == 0 || prop == 4 || prop == 28) {
            int rgb = parseColor(text);
            if (rgb >= 0) {
                setValue(prop, rgb, UNIT_RGB);
            }
            return;
        }
        // Keyword lookup happens only when the caller asks for the keyword unit, as text-align
        // does; an unknown word gives UNSET and is not stored.
        if (unit == UNIT_KEYWORD) {
            int k = keyword(prop, text);
            if (k != UNSET) {
                setValue(prop, k, UNIT_KEYWORD);
            }
            return;
        }
        // Everything else is treated as a length, with the unit taken from the suffix of the text
        // rather than from the argument.
        setLength(prop, text);
    }

    /** Copies every property set in the other style over this one. */
    public final void merge(CssStyle other) {
        if (other == null) {
            return;
        }
        // Each set property of the other style wins over this one's value, while ids it does not
        // set keep their current values here.
        for (int i = 0; i < PROPERTY_COUNT; i++) {
            if (other.has(i)) {
                setValue((short) i, other.values[i], other.units[i]);
            }
        }
        // A null url in the other style does not clear this style's pending background image.
        if (other.backgroundImage != null) {
            backgroundImage = other.backgroundImage;
        }
    }

    /** Takes the inherited properties of the parent that this style does not set. */
    public final void inherit(CssStyle parent) {
        if (parent == null) {
            return;
        }
        // Only the six ids in INHERITED are considered, and a value this style already has is
        // never replaced: a parent colour of red reaches a child with no colour, but the parent's
        // margins never do.
        for (int i = 0; i < INHERITED.length; i++) {
            int p = INHERITED[i];
            if (!has(p) && parent.has(p)) {
                setValue((short) p, parent.values[p], parent.units[p]);
            }
        }
    }

    public final boolean isEmpty() {
        // A pending background url alone makes the style count as not empty, even with no property
        // bits set.
        return mask == 0L && backgroundImage == null;
    }

    /**
     * Reads CSS declarations ("name: value; ...", as in a style attribute or a rule body) into
     * this style. Unknown properties and values are skipped.
     */
    public final void parse(Object context, String css) {
        if (css == null) {
            return;
        }
        // Each declaration runs up to the next ';' or the end of the text: "color:red; margin:0
        // auto" gives declare("color", "red") and declare("margin", "0 auto"). Pieces with no
        // colon, or a colon in first position, are skipped.
        int start = 0;
        int len = css.length();
        while (start < len) {
            int end = css.indexOf(';', start);
            if (end < 0) {
                end = len;
            }
            String decl = css.substring(start, end);
            int colon = decl.indexOf(':');
            if (colon > 0) {
                String name = decl.substring(0, colon).trim().toLowerCase();
                String value = decl.substring(colon + 1).trim();
                // "!important" is found in any letter case and cut off together with anything
                // after it; the importance itself is not recorded.
                int imp = value.toLowerCase().indexOf("!important");
                if (imp >= 0) {
                    value = value.substring(0, imp).trim();
                }
                declare(name, value);
            }
            start = end + 1;
        }
    }

    /**
     * The name arrives lower-cased, and v is the lower-cased value used for matching. The
     * untouched value is kept for the url so its case survives. Names not listed here are ignored.
     */
    private void declare(String name, String value) {
        String v = value.toLowerCase();
        if ("color".equals(name)) {
            setString((short) 4, v, (byte) 0);
        } else if ("background-color".equals(name)) {
            setString((short) 0, v, (byte) 0);
        } else if ("background".equals(name) || "background-image".equals(name)) {
            // The position of "url(" is found in the lower-cased copy and then used on the
            // original text, so the extracted url keeps its letter case.
            int u = v.indexOf("url(");
            if (u >= 0) {
                int e = value.indexOf(')', u);
                if (e > u + 4) {
                    String url = value.substring(u + 4, e).trim();
                    // When the url begins with a quote, its first and last characters are removed:
                    // 'a.png' becomes a.png.
                    if (url.length() > 1 && (url.charAt(0) == '"' || url.charAt(0) == '\'')) {
                        url = url.substring(1, url.length() - 1);
                    }
                    backgroundImage = url;
                }
            }
            // For the shorthand, the first space-separated word that parses as a colour sets the
            // background colour: "url(x.png) #fff no-repeat" sets 0xFFFFFF and stops there.
            if ("background".equals(name)) {
                int sp = 0;
                while (sp < v.length()) {
                    int e = v.indexOf(' ', sp);
                    if (e < 0) {
                        e = v.length();
                    }
                    int rgb = parseColor(v.substring(sp, e));
                    if (rgb >= 0) {
                        setValue((short) 0, rgb, UNIT_RGB);
                        break;
                    }
                    sp = e + 1;
                }
            }
        } else if ("display".equals(name)) {
            // Only "none" is recorded, as value 0 on id 5; every other display value leaves the
            // property as it was.
            if ("none".equals(v)) {
                setValue((short) 5, 0, UNIT_KEYWORD);
            }
        } else if ("font-weight".equals(name)) {
            // Always sets id 9: bold, bolder or a three-character weight ending in 00 whose first
            // character is 6 or above, such as 700, gives 1, and anything else, such as normal or
            // 400, gives 0.
            setValue((short) 9, "bold".equals(v) || "bolder".equals(v)
                    || (v.length() == 3 && v.charAt(0) >= '6' && v.endsWith("00")) ? 1 : 0, UNIT_KEYWORD);
        } else if ("font-style".equals(name)) {
            setValue((short) 10, "italic".equals(v) || "oblique".equals(v) ? 1 : 0, UNIT_KEYWORD);
        } else if ("text-decoration".equals(name)) {
            // Any value containing underline gives 1, so "underline overline" counts; "none" gives
            // 0.
            setValue((short) 13, v.indexOf("underline") >= 0 ? 1 : 0, UNIT_KEYWORD);
        } else if ("font-size".equals(name)) {
            // A size keyword is tried first and a length second, so "large" becomes a keyword and
            // "1.2em" becomes 1200 with the em unit.
            int k = keyword((short) 11, v);
            if (k != UNSET) {
                setValue((short) 11, k, UNIT_KEYWORD);
            } else {
                setLength((short) 11, v);
            }
        } else if ("line-height".equals(name)) {
            setLength((short) 12, v);
        } else if ("text-align".equals(name)) {
            // Goes through setString with the keyword unit, so left, right and center become 59,
            // 57 and 8; other words such as justify are not stored.
            setString((short) 16, v, UNIT_KEYWORD);
        } else if ("width".equals(name)) {
            setLength((short) 42, v);
        } else if ("height".equals(name)) {
            setLength((short) 43, v);
        } else if ("margin".equals(name)) {
            setBox(22, v);
        } else if ("padding".equals(name)) {
            setBox(38, v);
        } else if (name.startsWith("margin-")) {
            // The text after "margin-" picks the offset: margin-top sets id 22 and margin-left
            // sets id 25, while an unknown side is dropped.
            int side = side(name.substring(7));
            if (side >= 0) {
                setLength((short) (22 + side), v);
            }
        } else if (name.startsWith("padding-")) {
            int side = side(name.substring(8));
            if (side >= 0) {
                setLength((short) (38 + side), v);
            }
        }
    }

    /**
     * The order top, right, bottom, left matches the offsets 0 to 3 after the margin and padding
     * base ids.
     */
    private static int side(String s) {
        if ("top".equals(s)) {
            return 0;
        } else if ("right".equals(s)) {
            return 1;
        } else if ("bottom".equals(s)) {
            return 2;
        } else if ("left".equals(s)) {
            return 3;
        }
        return -1;
    }

    /** The 1 to 4 lengths of a margin or padding shorthand, set on base+0..3. */
    private void setBox(int base, String v) {
        String[] parts = new String[4];
        int n = 0;
        int sp = 0;
        // Only the space character separates the words, runs of spaces are skipped, and any words
        // after the fourth are ignored.
        while (sp < v.length() && n < 4) {
            while (sp < v.length() && v.charAt(sp) == ' ') {
                sp++;
            }
            int e = v.indexOf(' ', sp);
            if (e < 0) {
                e = v.length();
            }
            if (e > sp) {
                parts[n++] = v.substring(sp, e);
            }
            sp = e + 1;
        }
        if (n == 0) {
            return;
        }
        // Missing sides follow the CSS shorthand rule: "5px 10px" sets top and bottom to 5px and
        // right and left to 10px, and "1 2 3" gives left the right value 2.
        String top = parts[0];
        String right = n > 1 ? parts[1] : top;
        String bottom = n > 2 ? parts[2] : top;
        String left = n > 3 ? parts[3] : right;
        setLength((short) base, top);
        setLength((short) (base + 1), right);
        setLength((short) (base + 2), bottom);
        setLength((short) (base + 3), left);
    }

    /**
     * Reads "12px", "50%", "1.5em", "0" or a bare number (pixels), and "auto" in a margin as
     * keyword 1; other text is ignored.
     */
    private void setLength(short prop, String v) {
        v = v.trim();
        // "auto" is kept only for the four margin ids, as keyword 1; on any other id it is not a
        // number and is ignored.
        if (prop >= 22 && prop <= 25 && "auto".equals(v)) {
            setValue(prop, 1, UNIT_KEYWORD);
            return;
        }
        // With no suffix the value counts as pixels, so "0" and "12" become 0 and 12000 px; a "pt"
        // suffix is stripped and the number is stored as pixels with no conversion.
        byte unit = UNIT_PX;
        String num = v;
        if (v.endsWith("px")) {
            num = v.substring(0, v.length() - 2);
        } else if (v.endsWith("%")) {
            num = v.substring(0, v.length() - 1);
            unit = UNIT_PERCENT;
        } else if (v.endsWith("em")) {
            num = v.substring(0, v.length() - 2);
            unit = UNIT_EM;
        } else if (v.endsWith("pt")) {
            num = v.substring(0, v.length() - 2);
        }
        // "1.5em" leaves "1.5", which becomes 1500 stored with the em unit; text that is not a
        // number leaves the property unchanged.
        int scaled = parseThousandths(num.trim());
        if (scaled != UNSET) {
            setValue(prop, scaled, unit);
        }
    }

    /** "1.25" gives 1250; returns UNSET for text that is not a number. */
    static int parseThousandths(String s) {
        // Reads an optional sign, digits and at most one dot. Fraction digits after the third are
        // dropped, not rounded, so "0.1234" gives 123. A dot with no digits, or any other
        // character such as a second dot, gives UNSET.
        if (s.length() == 0) {
            return UNSET;
        }
        boolean negative = s.charAt(0) == '-';
        int i = negative || s.charAt(0) == '+' ? 1 : 0;
        int whole = 0;
        int frac = 0;
        int fracDigits = 0;
        boolean digits = false;
        boolean dot = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
                if (dot) {
                    if (fracDigits < 3) {
                        frac = frac * 10 + (c - '0');
                        fracDigits++;
                    }
                } else {
                    whole = whole * 10 + (c - '0');
                }
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                return UNSET;
            }
        }
        if (!digits) {
            return UNSET;
        }
        // Short fractions are scaled up to three places: "2.5" has frac 5, which becomes 500,
        // giving a total of 2500; "-.5" gives -500.
        while (fracDigits < 3) {
            frac *= 10;
            fracDigits++;
        }
        int v = whole * 1000 + frac;
        return negative ? -v : v;
    }

    private static int keyword(int prop, String v) {
        // Only text-align and font-size have keywords; font sizes collapse into three StyleUtil
        // keyword values, and "smaller" and "larger" count as small and large.
        if (prop == 16) {
            if ("left".equals(v)) {
                return 59;
            } else if ("right".equals(v)) {
                return 57;
            } else if ("center".equals(v)) {
                return 8;
            }
        } else if (prop == 11) {
            if ("small".equals(v) || "x-small".equals(v) || "xx-small".equals(v)
                    || "smaller".equals(v)) {
                return StyleUtil.KEYWORD_SMALL;
            } else if ("medium".equals(v)) {
                return StyleUtil.KEYWORD_MEDIUM;
            } else if ("large".equals(v) || "x-large".equals(v) || "xx-large".equals(v)
                    || "larger".equals(v)) {
                return StyleUtil.KEYWORD_LARGE;
            }
        }
        return UNSET;
    }

    /**
     * Names and values match by index, which is why gray and grey each have their own slot holding
     * the same colour.
     */
    private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue",
            "yellow", "gray", "grey", "silver", "maroon", "navy", "purple", "teal", "olive",
            "lime", "aqua", "fuchsia", "orange"};
    private static final int[] COLOR_VALUES = {0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF,
            0xFFFF00, 0x808080, 0x808080, 0xC0C0C0, 0x800000, 0x000080, 0x800080, 0x008080,
            0x808000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFA500};

    /** "#rgb", "#rrggbb", "rgb(r,g,b)" or a colour name as 0xRRGGBB; -1 when not a colour. */
    public static int parseColor(String s) {
        if (s == null) {
            return -1;
        }
        // A three-digit hex colour is widened by doubling each digit, so "#abc" becomes "aabbcc".
        // Any other length after '#' gives -1.
        s = s.trim().toLowerCase();
        try {
            if (s.startsWith("#")) {
                String h = s.substring(1);
                if (h.length() == 3) {
                    h = new StringBuffer().append(h.charAt(0)).append(h.charAt(0))
                            .append(h.charAt(1)).append(h.charAt(1))
                            .append(h.charAt(2)).append(h.charAt(2)).toString();
                }
                if (h.length() == 6) {
                    return Integer.parseInt(h, 16);
                }
                return -1;
            }
            // Needs two commas, and each component keeps only its low 8 bits after parsing; a
            // percentage or other non-integer makes parseInt throw, which gives -1.
            if (s.startsWith("rgb(") && s.endsWith(")")) {
                String body = s.substring(4, s.length() - 1);
                int c1 = body.indexOf(',');
                int c2 = body.indexOf(',', c1 + 1);
                if (c1 < 0 || c2 < 0) {
                    return -1;
                }
                int r = Integer.parseInt(body.substring(0, c1).trim());
                int g = Integer.parseInt(body.substring(c1 + 1, c2).trim());
                int b = Integer.parseInt(body.substring(c2 + 1).trim());
                return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
            }
            // Six bare hex digits without '#' are also accepted, so "ff0000" gives 0xFF0000.
            if (s.length() == 6 && isHex(s)) {
                return Integer.parseInt(s, 16);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(s)) {
                return COLOR_VALUES[i];
            }
        }
        return -1;
    }

    /**
     * Accepts only lower-case hex letters, which holds because parseColor lower-cases its text
     * first.
     */
    private static boolean isHex(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }
}
