package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One page. It holds the content tree (LayoutBox nodes whose leaves are byte[] records, plus the
 * side tables the records point into), the builder API pages are made with, and the view state:
 * scroll, zoom, focus, selection and strip paging.
 *
 * Record layout: byte 0 is the kind, bytes 1-2 the length of the attribute block, then the
 * attribute block (attribute id byte followed by a value sized by attrTypes), then the fields of
 * the kind, read by LayoutBox.readFieldInt with the field-layout constants below.
 */
public final class Board {

    // ---- record kinds ----
    static final byte TEXT = 0;
    static final byte BLOCK = 1;
    static final byte BREAK = 2;
    static final byte IMAGE = 3;
    static final byte RADIO = 4;
    static final byte CHECKBOX = 5;
    static final byte FILE = 6;
    static final byte INPUT = 7;
    static final byte SELECT = 9;
    static final byte RULE = 12;
    static final byte BUTTON = 13;
    static final byte LINK = 14;
    static final byte LINK_END = 15;
    static final byte HIDDEN = 16;
    static final byte IMAGE_BUTTON = 17;
    static final byte FORM = 18;
    static final byte TABLE = 19;
    static final byte ROW = 20;
    static final byte CELL = 21;
    static final byte SECTION = 25;
    static final byte ANCHOR = 27;
    static final byte LIST = 26;
    static final byte LINES = 32;
    static final byte HEAD = 33;

    /** Kinds a focus can rest on (bit k = kind k): controls, links and list rows 45..63. */
    static final long FOCUS_MASK = 0xfff76000310262f0L;
    /** Kinds the text walkers visit: text, images, controls and rows. */
    static final long TEXT_MASK = 0xfff76001310222f9L;

    // ---- attribute ids (attribute block) ----
    /** Attribute 0 is the style index of the record (LayoutBox.findAttrOf). */
    public static final byte styleAttr = 0;
    /** Link target url (string). */
    public static final byte hrefAttr = 1;
    /** Image id of an image record (short). */
    public static final byte srcAttr = 2;
    /** Image id of an image button (short). */
    public static final byte altSrcAttr = 3;
    /** Anchor name of a record (string). */
    public static final byte anchorAttribute = 4;
    /** Size class of each attribute id: 1 byte, 2 short, 3 three bytes, 4 int, 5 string. */
    public static final byte[] attrTypes = { 2, 5, 2, 2, 5, 2, 4, 1 };

    // ---- field layouts (1 byte, 2 short, 4 int, 5 string) ----
    /** Text: [0] text id, [1] line-break table id in idArrays (-1 while on one line). */
    public static final byte[] textFields = { 2, 2 };
    /** The line-break table id is field 1 of the text layout. */
    public static final byte[] widthTableKey = textFields;
    /** Image: [0] image id, [1] alt text, [2] image flags. */
    public static final byte[] imageFields = { 2, 5, 1 };
    /** Image button: [0] image id, [1] alt text, [2] image flags. */
    public static final byte[] imageButtonFields = { 2, 5, 1 };
    /** File field (a text display control): [0] popup ref, [1] field id, [2] text. */
    public static final byte[] fileFields = { 2, 2, 5 };
    /** Text input: [0] field id, [1] height, [2] width, [3] initial value. */
    public static final byte[] inputField = { 2, 2, 2, 5 };
    /** Button: [0] style, [1] field id. */
    public static final byte[] buttonFields = { 1, 2 };
    /** Section: [0] section id, [1] hidden flag (1 hidden). */
    public static final byte[] sectionFields = { 2, 1 };
    /** Marker: [0] link id, [1] target, [2] flags. */
    public static final byte[] markerFields = { 2, 2, 1 };
    /** Table cell: [0] column span. */
    public static final byte[] cellFields = { 2 };
    /** Link: [0] link id, [1] form id, [2] flags, [3] align (-1 none). */
    public static final byte[] linkFields = { 2, 2, 1, 1 };
    /** Control fields (radio, checkbox, select, hidden): [0] field id. */
    static final byte[] controlField = { 2 };

    /**
     * Image flags: 1 built-in resource image ("ext:li:N"), 2 image data to decode, 4 hidden in
     * night mode, 8 size not known yet.
     */
    static final int IMAGE_BUILT_IN = 1;
    static final int IMAGE_LOAD = 2;
    static final int IMAGE_NIGHT_HIDDEN = 4;
    static final int IMAGE_SIZE_PENDING = 8;

    // ---- identity ----
    public String url;
    public String address;
    public String pageUrl;
    public String baseUrl;
    public String urlPrefix;
    public String pageId;
    public String title;
    public String typeName;
    /** Serial number of the page, never negative (PageStack.appendPage refuses pages below 0). */
    public int id = nextId++;
    private static int nextId;
    public int sourceType;
    public int type;
    public int kind;
    public int level;

    // ---- flag words ----
    /**
     * Page kind bits: 1 the start page holding panes (tabs), 4 a pane shown in it (tab bar),
     * 8 a list page; bit 0 also stops image loading of a page (ImageLoader).
     */
    public int flags;
    public int options;
    public int renderFlags;
    public int status;
    public int stageFlags;
    public int state;
    public int linkFlags;
    public int stateBits;
    public int keyMode;
    public int layoutMode;
    public int borderMode;
    public int align;
    public int style;
    public int alignment;
    public LayoutBox alignAnchor;
    public int alignIndex;

    // ---- owners and helpers ----
    public PageStack owner;
    public BaseScreen controller;
    public BaseScreen screen;
    public Bookmarks bookmarks;
    /** A popup stack shown over this page; it gets the keys first. */
    public PageStack popup;
    /** Soft-key commands of this page (keyConfig and commands are the same object). */
    public final SoftKeys keyConfig = new SoftKeys();
    public final SoftKeys commands = this.keyConfig;
    /** The media viewer showing this page's media (pages with state bit 3), or null. */
    public BaseScreen mediaInfo;
    public Object styleContext;
    public Object nextPage;
    public Object[] extData;
    public Object[] requestData;
    /** Request attributes of the page: [0] url, [9] int[]{page kind}. */
    public Object[] attributes = new Object[10];
    /** {message, title} of a note shown when the page is left, or null. */
    public String[] pendingNote;
    /** Link record of a download started from this page, and the target it is saved to. */
    public byte[] downloadKey;
    public String downloadTarget;
    /** The page was built locally (not loaded). */
    public boolean local;
    public boolean isFormPage;
    public int layoutStyle;
    public int titleColor;
    public final Walker store;
    public final Walker factory;
    public final Walker renderer;
    public final Walker rangeFinder;
    public final Walker content;
    public final Forms handler;
    public final Forms form;
    public final Forms source;
    public final Forms fields;
    public final Forms fieldData;
    public final Forms formState;
    public final Forms formData;
    public final StyleTable styles;
    public final StyleTable styleTable;

    // ---- content tree and side tables ----
    public LayoutBox rootNode;
    public LayoutBox rootBox;
    public LayoutBox rootBlock;
    public LayoutBox layout;
    public LayoutBox lastBox;
    public Vector data = new Vector();
    public Vector userData = data;
    public Vector entryData = data;
    public byte[] recordSpec = { 3 };
    public Vector texts = new Vector();
    public Vector lineEntries = new Vector();
    public Vector lineItems = new Vector();
    public int[] cursor = new int[3];
    public Vector shortArrays = new Vector();
    public Vector intArrays = new Vector();
    public Vector idArrays = new Vector();
    public Vector widthTables = idArrays;
    public Vector imageData = new Vector();
    public Vector imageSources = new Vector();
    public Vector sources = imageSources;
    public Vector imageIndex = new Vector();
    public Vector imageSlots = new Vector();
    public Vector imageDelays = new Vector();
    public Vector photos = imageData;
    public Hashtable overrides = new Hashtable();
    /** Decoded photos of text-display controls, by photo index (LayoutBox.paintFileField). */
    public Vector loadedImages;
    /** Images decoded so far by ImageLoader. */
    public int loadedCount;
    public Vector records = data;
    /** The page's image sources under the name the menus test (zoom, save image). */
    public Vector mediaList = imageSources;
    public Vector tabs;
    public Vector cellData = new Vector();
    public Vector pendingLinks = new Vector();

    // ---- fonts and style state ----
    public byte font;
    public byte defaultFont;
    public byte baseFont;
    public byte fontHeight;
    public byte styleFlags;

    // ---- geometry, scroll and zoom ----
    public short viewWidth;
    public short viewHeight;
    public short boardWidth;
    public short boardHeight;
    public int height;
    public int width;
    public int viewX;
    public int viewY;
    public int viewLeft;
    public int viewTop;
    public int contentWidth;
    public int contentHeight;
    public short rootWidth;
    public int rootHeight;
    public int innerWidth;
    public int maxWidth;
    public short textWidth;
    public int padding;
    public int offset;
    public int scrollX;
    public int scrollY;
    public short targetX;
    public int targetY;
    public int savedScrollX;
    public int savedScrollY = -1;
    public int[] scrollState;
    public int scrollPos;
    public int scrollTarget;
    public int originX;
    public int originY;
    public int homeY;
    public int offsetX;
    public int offsetY;
    /**
     * 256 is 1:1 in fixed point with 8 fraction bits. scale(v) is v * zoom >> 8, so zoom 128 turns
     * 100 into 50. zoom must never be 0, because the zoomed* methods divide by it.
     */
    public int zoom = 256;
    public int zoomFactor = 256;
    public int zoomedViewTop;
    public short stripX;
    public int stripY;
    public int stripBase;
    public int stripOffset;
    public short alpha = 255;
    public byte animation;
    public int version;
    public int revision;
    public int renderCount;
    public int changeCount;
    public int refreshCount;
    public boolean needsPaint;
    public boolean visible;
    public boolean autoRotate;
    public boolean needsRotate;
    public boolean adPinned;
    public short imageWidth;

    // ---- focus, selection and cursor ----
    public LayoutBox focusBox;
    public LayoutBox focusBlock;
    public LayoutBox selBox;
    public LayoutBox selectedBox;
    public LayoutBox cursorBlock;
    public LayoutBox box;
    public int focusIndex = -1;
    public int selIndex = -1;
    public int selectedIndex = -1;
    public int cursorIndex = -1;
    public int defaultFocus = -1;
    public int selectionCount;
    public int cursorX;
    public int cursorY;
    public int cursorRow;
    public int anchorX;
    public int anchorY;
    public int pointX = -1;
    public int pointY = -1;
    public short lastTapX;
    public int lastTapY;
    /** Selected text range {from, to} as text offsets in document order, or null. */
    public int[] selection;

    // ---- in-page tabs ----
    public byte tabIndex;
    public int tabFocus;
    public byte firstVisibleTab = -1;

    // focus snapshot used to notice writes to one of the focus aliases
    private LayoutBox syncedBox;
    private int syncedIndex = -1;
    private int traffic;
    private boolean loaded;
    private boolean busy;

    // builder state
    /** The open element new records go into (its childCount is the index of the next record). */
    public LayoutBox current;
    private final Vector openBoxes = new Vector();
    private final Vector openStyles = new Vector();
    private int pendingStyle = -1;
    private CssStyle pageCss;
    private int inheritedStyle = -1;
    private int linkCount;
    private int openLink = -1;
    private int openSelect = -1;
    private int boldStyle = -1;
    private boolean inBody;

    /**
     * store and handler must exist before reset, which clears styles and forms and walks nothing
     * yet. styles is also created before reset for the same reason.
     */
    private Board() {
        this.store = new Walker(this);
        this.factory = this.store;
        this.renderer = this.store;
        this.rangeFinder = this.store;
        this.content = this.store;
        this.handler = new Forms(this);
        this.form = this.handler;
        this.source = this.handler;
        this.fields = this.handler;
        this.fieldData = this.handler;
        this.formState = this.handler;
        this.formData = this.handler;
        // Slot 9 must hold an int[] before setKind writes the page kind into it.
        this.attributes[9] = new int[] { 0 };
        this.styles = new StyleTable(this);
        this.styleTable = this.styles;
        // A negative uiFont means none was chosen, so the plain medium font is used. fontHeight is
        // given the font code itself, as are the other font fields.
        this.font = AppMidlet.uiFont >= 0 ? AppMidlet.uiFont : StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.defaultFont = this.font;
        this.baseFont = this.font;
        this.fontHeight = this.font;
        // the view of the current tab until a stack sizes the page (builders read textWidth)
        PageStack s = currentStack();
        // rootNode is still null here, so setViewWidth does not lay out. reset below creates the
        // root.
        setViewWidth((short) (s != null && s.innerWidth > 0 ? s.innerWidth : screenWidth()));
        setViewHeight((short) (s != null && s.innerHeight > 0 ? s.innerHeight : screenHeight()));
        reset();
    }

    // =====================================================================================
    // factories
    // =====================================================================================

    public static Board create() {
        return new Board();
    }

    /** A page of the given type (the page kind word, flags) and key mode. */
    public static Board create(int type, int mode) {
        Board b = new Board();
        b.type = type;
        b.flags = type;
        b.keyMode = mode;
        return b;
    }

    public static Board createPage() {
        return create();
    }

    public static Board createWithType(int type, int mode) {
        return create(type, mode);
    }

    public static Board obtain() {
        return create();
    }

    public static Board newPage(int type, int mode) {
        return create(type, mode);
    }

    /** An empty local page. */
    public static Board newBlankPage() {
        Board b = create();
        b.local = true;
        return b;
    }

    /**
     * Sizes of images by source url ("w,h" known from earlier pages), shared by all pages so an
     * image seen before gets its size before its data arrives.
     */
    public static final Hashtable resourceCache = new Hashtable();

    // =====================================================================================
    // static record helpers
    // =====================================================================================

    /** The record of child i of box: the byte[] itself or the data of a child box; null when absent. */
    public static byte[] childAt(LayoutBox box, int i) {
        // An index out of range or an empty slot gives null. A child box gives its own data
        // record.
        if (box == null || i < 0 || i >= box.childCount) return null;
        Object c = box.children[i];
        if (c instanceof byte[]) return (byte[]) c;
        return c == null ? null : ((LayoutBox) c).data;
    }

    public static byte[] nodeBytes(LayoutBox box, int i) {
        return childAt(box, i);
    }

    public static byte[] getRecord(LayoutBox box, int i) {
        return childAt(box, i);
    }

    public static byte[] getNodeData(LayoutBox box, int i) {
        return childAt(box, i);
    }

    public static byte[] getControlData(LayoutBox box, int i) {
        return childAt(box, i);
    }

    public static byte[] getElementTypes(LayoutBox box, int i) {
        return childAt(box, i);
    }

    /** {x, y, width, height} of child within parent, read from the parent's slot arrays. */
    public static int[] readBoxPos(LayoutBox parent, LayoutBox child) {
        int i = parent.indexOfChild(child);
        // A child that is not in parent gives an all-zero rect.
        if (i < 0) return new int[4];
        return new int[] { parent.childX[i], parent.childY[i], parent.childW[i], parent.childH[i] };
    }

    /**
     * The result is unsigned, from 0 to 65535. A -1 stored as a short reads back as 65535.
     */
    public static int readShort(byte[] b, int pos) {
        return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
    }

    /**
     * The result is big-endian and signed, the inverse of writeInt.
     */
    public static int readInt(byte[] b, int pos) {
        return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
    }

    public static void writeShort(byte[] b, int pos, short v) {
        b[pos] = (byte) (v >> 8);
        b[pos + 1] = (byte) v;
    }

    public static void writeInt(byte[] b, int pos, int v) {
        b[pos] = (byte) (v >> 24);
        b[pos + 1] = (byte) (v >> 16);
        b[pos + 2] = (byte) (v >> 8);
        b[pos + 3] = (byte) v;
    }

    /** Kinds that take part in line layout; link markers, hidden fields, forms and heads do not. */
    public static boolean isLayoutKind(byte k) {
        return k != LINK && k != LINK_END && k != HIDDEN && k != FORM && k != HEAD && k != ANCHOR;
    }

    /** Text kinds, measured by their characters. */
    public static boolean isCellKind(byte k) {
        return k == TEXT || k == LINES;
    }

    /** Kinds whose size comes from image data. */
    public static boolean isSizedKind(byte k) {
        return k == IMAGE || k == IMAGE_BUTTON;
    }

    public static boolean isImageNode(byte k) {
        return k == IMAGE || k == IMAGE_BUTTON;
    }

    /** Kinds whose size is never set from styles: text, markers and invisible records. */
    public static boolean isNoLayout(byte k) {
        return k == TEXT || k == LINES || !isLayoutKind(k);
    }

    public static boolean isPaintable(byte k) {
        return k != BREAK && isLayoutKind(k) && k != BLOCK && k != SECTION;
    }

    public static boolean isTextTag(byte k) {
        return k == TEXT || k == LINES;
    }

    public static boolean isLink(byte k) {
        return k == LINK || k == IMAGE_BUTTON || k == 60;
    }

    public static boolean isFocusable(byte k) {
        // The range check stops a kind of 64 or more from wrapping round to a low bit of
        // FOCUS_MASK, because the shift count is taken mod 64. Negative kinds are refused the same
        // way.
        return k >= 0 && k < 64 && (FOCUS_MASK >>> k & 1L) != 0;
    }

    public static boolean isImageType(byte k) {
        return isImageNode(k);
    }

    /** Image flags of an image record; 0 for other kinds. */
    public static int flagsOf(byte[] rec) {
        if (rec == null || !isSizedKind(rec[0])) return 0;
        // The flag field is one byte, so only the low 8 bits count.
        return LayoutBox.readFieldInt(rec, rec[0] == IMAGE ? imageFields : imageButtonFields, 2) & 0xff;
    }

    /** Clears the size-pending flag of an image record: its size is final. */
    public static void clearFlag(byte[] rec) {
        if (rec == null || !isSizedKind(rec[0])) return;
        byte[] f = rec[0] == IMAGE ? imageFields : imageButtonFields;
        // Only the pending bit is cleared; the other image flags are written back unchanged.
        LayoutBox.writeFieldInt(rec, f, 2, flagsOf(rec) & ~IMAGE_SIZE_PENDING);
    }

    /** Left edge of the page view inside the body of its stack (centred when narrower). */
    public static int originX() {
        PageStack s = currentStack();
        if (s == null) return 0;
        // The view is centred when the body is narrower than the screen. Example: a 240 screen
        // with a 220 body gives 10. It is never negative.
        return Math.max(0, (AppMidlet.getInstance().getWidth() - s.innerWidth) >> 1);
    }

    /**
     * Top edge of the page view inside the body of its stack (callers have already moved to the
     * body top, PageStack.bodyTop): the view starts right there.
     */
    public static int originY() {
        return 0;
    }

    public static int offsetX() {
        return originX();
    }

    public static int offsetY() {
        return originY();
    }

    public static int insetX() {
        return originX();
    }

    public static int insetY() {
        return originY();
    }

    private static int zoomLeft;

    /** Left edge of the view of the last zoomed page, in page coordinates. */
    public static int zoomedViewLeft() {
        return zoomLeft;
    }

    private static PageStack currentStack() {
        // The constructor calls this, and it may run before the canvas and its tabs exist.
        try {
            AppMidlet app = AppMidlet.getInstance();
            return app == null ? null : app.currentTab();
        } catch (RuntimeException e) {
            // before the canvas and its tabs exist
            return null;
        }
    }

    /** Draws a vertical scroll bar: track, then a thumb sized visible/total at offset. */
    public static void drawScrollbar(Graphics2 g, int x, int y, int w, int h, int total, int visible, int offset, int color, int mode) {
        // Nothing is drawn when everything fits. The thumb is at least 6 pixels, and its offset is
        // clamped to the scrollable range. Example: h 100, visible 50, total 200, offset 75 give a
        // thumb of 25 at y + 37.
        if (total <= 0 || visible >= total) return;
        g.setColor(color);
        if (mode != 0) g.drawRect(x, y, w - 1, h - 1);
        int thumb = Math.max(6, h * visible / total);
        int top = y + (h - thumb) * Math.max(0, Math.min(offset, total - visible)) / Math.max(1, total - visible);
        g.fillRect(x + 1, top, Math.max(1, w - 2), thumb);
    }

    // =====================================================================================
    // record building
    // =====================================================================================

    /** A record of payloadBytes bytes after the header whose length is spec[0]. */
    public byte[] newRecord(int payloadBytes, byte[] spec) {
        // The length field stores spec[0] - 3, which is the attribute block size when the header
        // is spec[0] bytes. With recordSpec {3} the record has no attribute block.
        byte[] r = new byte[spec[0] + payloadBytes];
        writeShort(r, 1, (short) (spec[0] - 3));
        return r;
    }

    /** Builds a record: kind, the attribute block and the encoded fields (Integer/String/byte[]). */
    static byte[] record(byte kind, int styleIdx, Object[] attrs, byte[] fields, Object[] values) {
        // Sizes are summed first and then written, so the sizes here must match what putValue
        // writes for the same types. A style index of -1 leaves out the style attribute, which
        // costs 3 bytes (id and short). attrs holds pairs {Integer id, value}. Example: TEXT with
        // style 5 and textFields {2, 2} is 3 header + 3 attribute + 4 field bytes = 10 bytes.
        int alen = 0;
        if (styleIdx >= 0) alen += 3;
        if (attrs != null) {
            for (int i = 0; i < attrs.length; i += 2) {
                alen += 1 + attrSize(((Integer) attrs[i]).intValue(), attrs[i + 1]);
            }
        }
        int flen = 0;
        for (int i = 0; i < fields.length; i++) {
            // A string field costs a 2-byte length plus its UTF-8 bytes. Example: "ab" takes 4
            // bytes.
            flen += fields[i] == 5 ? 2 + bytesOf(values[i]).length : fields[i];
        }
        byte[] r = new byte[3 + alen + flen];
        r[0] = kind;
        // The length covers only the attribute block, so the fields of the kind start at 3 plus
        // this value. commitStyle and setInputMode rely on this.
        writeShort(r, 1, (short) alen);
        int p = 3;
        if (styleIdx >= 0) {
            r[p] = styleAttr;
            writeShort(r, p + 1, (short) styleIdx);
            p += 3;
        }
        if (attrs != null) {
            for (int i = 0; i < attrs.length; i += 2) {
                int a = ((Integer) attrs[i]).intValue();
                r[p++] = (byte) a;
                p = putValue(r, p, attrTypes[a], attrs[i + 1]);
            }
        }
        for (int i = 0; i < fields.length; i++) {
            p = putValue(r, p, fields[i], values[i]);
        }
        return r;
    }

    private static int attrSize(int a, Object v) {
        int t = attrTypes[a];
        return t == 5 ? 2 + bytesOf(v).length : t;
    }

    /**
     * Type 3 writes the low 24 bits big-endian. Any type other than 1 to 4 is written as a
     * length-prefixed string. A null number is written as -1, so an absent short field reads back
     * as all ones.
     */
    private static int putValue(byte[] r, int p, int t, Object v) {
        switch (t) {
            case 1:
                r[p] = (byte) intOf(v);
                return p + 1;
            case 2:
                writeShort(r, p, (short) intOf(v));
                return p + 2;
            case 3:
                int x = intOf(v);
                r[p] = (byte) (x >> 16);
                r[p + 1] = (byte) (x >> 8);
                r[p + 2] = (byte) x;
                return p + 3;
            case 4:
                writeInt(r, p, intOf(v));
                return p + 4;
            default:
                byte[] b = bytesOf(v);
                writeShort(r, p, (short) b.length);
                System.arraycopy(b, 0, r, p + 2, b.length);
                return p + 2 + b.length;
        }
    }

    private static int intOf(Object v) {
        // A missing number is encoded as -1.
        return v == null ? -1 : ((Integer) v).intValue();
    }

    static byte[] bytesOf(Object v) {
        // A byte array is used as it is, not copied.
        if (v == null) return new byte[0];
        if (v instanceof byte[]) return (byte[]) v;
        return utf8(v.toString());
    }

    static byte[] utf8(String s) {
        try {
            // If UTF-8 is not available, the platform encoding is used.
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    static String string(byte[] b) {
        if (b == null) return null;
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    /** Reads a string attribute of a record, or null when it is absent. */
    static String attrString(byte[] rec, int attr) {
        // Only attributes declared as strings in attrTypes are decoded. A record of 3 bytes or
        // less has no attribute block.
        if (rec == null || rec.length <= 3) return null;
        int off = LayoutBox.findAttr(rec, attr);
        if (off < 0 || attrTypes[attr] != 5) return null;
        int len = readShort(rec, off);
        try {
            return new String(rec, off + 2, len, "UTF-8");
        } catch (Exception e) {
            return new String(rec, off + 2, len);
        }
    }

    /** Reads a string field (type 5) of a record. */
    static String fieldString(byte[] rec, byte[] fields, int idx) {
        // readFieldInt gives the offset of the string's length prefix. A negative offset means the
        // field is absent.
        int off = LayoutBox.readFieldInt(rec, fields, idx);
        if (off < 0) return null;
        int len = readShort(rec, off);
        try {
            return new String(rec, off + 2, len, "UTF-8");
        } catch (Exception e) {
            return new String(rec, off + 2, len);
        }
    }

    /** Appends child to box, growing the child and slot arrays; the new slot has no position. */
    static int addChild(LayoutBox box, Object child) {
        // Capacity doubles when full. New x and w slots are filled with 4095 and new y and h slots
        // with 2^20 - 1; rectOf reads these values as "no position". The parent link and dirty
        // mark are set for every child, leaf or box.
        int n = box.childCount;
        if (n == box.children.length) {
            int m = n * 2;
            Object[] c = new Object[m];
            System.arraycopy(box.children, 0, c, 0, n);
            box.children = c;
            box.childX = grow(box.childX, m, (short) 4095);
            box.childW = grow(box.childW, m, (short) 4095);
            box.childY = grow(box.childY, m, (1 << 20) - 1);
            box.childH = grow(box.childH, m, (1 << 20) - 1);
        }
        box.children[n] = child;
        box.childCount = (short) (n + 1);
        if (child instanceof LayoutBox) ((LayoutBox) child).parent = box;
        box.propagateDirty(n);
        return n;
    }

    private static short[] grow(short[] a, int m, short fill) {
        short[] r = new short[m];
        System.arraycopy(a, 0, r, 0, a.length);
        for (int i = a.length; i < m; i++) r[i] = fill;
        return r;
    }

    private static int[] grow(int[] a, int m, int fill) {
        int[] r = new int[m];
        System.arraycopy(a, 0, r, 0, a.length);
        for (int i = a.length; i < m; i++) r[i] = fill;
        return r;
    }

    // =====================================================================================
    // builder
    // =====================================================================================

    /** Empties the content: a fresh root box and empty side tables. Meta data is kept. */
    public void reset() {
        // The root is a plain BLOCK with no style. The focus is dropped because it pointed into
        // the old tree. version is bumped so cached painting is redone.
        LayoutBox root = new LayoutBox();
        root.data = record(BLOCK, -1, null, new byte[0], new Object[0]);
        setRootBox(root);
        this.current = root;
        this.lastBox = root;
        this.openBoxes.removeAllElements();
        this.openStyles.removeAllElements();
        this.texts.removeAllElements();
        this.data.removeAllElements();
        this.lineEntries.removeAllElements();
        this.lineItems.removeAllElements();
        this.shortArrays.removeAllElements();
        this.intArrays.removeAllElements();
        this.idArrays.removeAllElements();
        this.imageData.removeAllElements();
        this.imageSources.removeAllElements();
        this.imageIndex.removeAllElements();
        this.imageSlots.removeAllElements();
        this.imageDelays.removeAllElements();
        this.overrides.clear();
        // mediaList is the same vector as imageSources, so this clears it a second time.
        this.mediaList.removeAllElements();
        this.cellData.removeAllElements();
        this.styles.clear();
        this.handler.clear();
        this.pendingStyle = -1;
        this.inheritedStyle = -1;
        this.boldStyle = -1;
        this.openLink = -1;
        this.openSelect = -1;
        this.linkCount = 0;
        this.loaded = false;
        this.selection = null;
        setFocusPos(null, -1);
        this.scrollX = this.scrollY = this.targetY = 0;
        this.targetX = 0;
        this.stripOffset = this.stripY = this.stripBase = 0;
        this.stripX = 0;
        this.contentWidth = this.contentHeight = 0;
        this.version++;
        syncView();
    }

    public void clear() {
        reset();
    }

    public void resetContent() {
        reset();
    }

    /** Starts the content of the page: an empty root and the page style on it. */
    public void beginPage() {
        reset();
        this.busy = true;
        this.inBody = true;
        // A page style set before beginPage and the alignment are merged onto the root record.
        // Their inherited part becomes the starting style of the page's text.
        int idx = this.pageCss != null ? this.styles.add(this.pageCss) : -1;
        if (this.align > 0) idx = this.styles.merge(idx, this.styles.add(alignStyle(this.align)));
        if (idx >= 0) {
            this.rootNode.data = record(BLOCK, idx, null, new byte[0], new Object[0]);
            this.inheritedStyle = this.styles.inheritable(idx);
        }
        // As in setViewWidth, text gets the view width minus 6, and the screen width until the
        // view is sized.
        this.textWidth = (short) Math.max(0, (this.viewWidth > 0 ? this.viewWidth : screenWidth()) - 6);
        this.innerWidth = this.textWidth;
    }

    public void begin() {
        beginPage();
    }

    public void beginBody() {
        beginPage();
    }

    public void beginContent() {
        beginPage();
    }

    public void beginLayout() {
        beginPage();
    }

    /** Closes every open element and lays the page out. */
    public void endPage() {
        // An open link is ended before unwinding, so its end marker lands in the box that holds
        // the link.
        if (this.openLink >= 0) endLink();
        while (this.current != this.rootNode) closeElement();
        this.inBody = false;
        this.busy = false;
        this.loaded = true;
        layout();
        // A builder that set scrollPos restores that position once layout has given the page its
        // height, because earlier the clamp would cut it to 0.
        if (this.scrollPos != this.scrollY) {
            // a scroll position restored by the builder (Bookmarks: scrollPos = scrollTarget = y)
            scrollTo(this.targetX, this.scrollPos);
            commitScroll();
        }
        // A focus the builder set is kept. defaultFocus counts focusable records from 0 in
        // document order.
        if (focusRecord() != null) return;
        if (this.defaultFocus >= 0) setFocus(0, this.defaultFocus);
        else focusFirstInView();
    }

    public void endBody() {
        endPage();
    }

    public void endLayout() {
        endPage();
    }

    public void finish() {
        endPage();
    }

    public void finishForm() {
        endPage();
    }

    /** Ends loading a saved page (after load and layout): focuses the first link. */
    public void finishLoad() {
        this.busy = false;
        this.loaded = true;
        if (focusRecord() == null) focusFirstInView();
    }

    /** Focuses the first focusable record when it is within the first screen of the page. */
    private void focusFirstInView() {
        // Focus is set only when the first focusable record starts above the bottom of the first
        // view. On a page with a long text before the first link, nothing is focused and the view
        // stays at the top. Example: a view 300 high at zoom 256 focuses a record at y 280 but not
        // one at y 320.
        LayoutBox[] b = { this.rootNode };
        int[] i = { -1 };
        int h = this.viewHeight > 0 ? this.viewHeight : screenHeight();
        if (this.store.next(this.rootNode, FOCUS_MASK, null, b, i, 1) == null) return;
        int[] r = union(getRecordRects(b[0], i[0]));
        if (r != null && r[1] < this.targetY + zoomedHeight(h)) setFocusPos(b[0], i[0]);
    }

    public void layoutEntries() {
        endPage();
    }

    /** Lays out the whole tree in the view width and updates the content size. */
    public void layout() {
        this.rootNode.invalidate();
        layoutPass();
    }

    /**
     * Lays out what was marked dirty since the last layout (a toggled section, a control whose
     * value changed, an image that got its size); paint runs it before drawing a built page.
     */
    public void layoutDirty() {
        // Nothing is laid out while building. Layout runs once at endPage.
        if (this.busy || this.rootNode.isActive()) return;
        layoutPass();
    }

    private void layoutPass() {
        int w = this.viewWidth > 0 ? this.viewWidth : screenWidth();
        this.maxWidth = w;
        // Layout rebuilds the line tables, so the stale ones are dropped first.
        this.lineEntries.removeAllElements();
        this.lineItems.removeAllElements();
        this.rootNode.layoutContent(w, 0, this);
        this.contentWidth = Math.max(this.rootWidth, 0);
        this.contentHeight = Math.max(this.rootHeight, 0);
        this.height = this.contentHeight;
        // A page that became shorter must not keep a target beyond its new end.
        clampTargets();
        this.version++;
        this.needsPaint = true;
    }

    /** Lays out again; keepFocus keeps the focused record in view, focus >= 0 focuses that index of the focus box. */
    public void relayout(boolean keepFocus, int focus) {
        layout();
        if (focus >= 0 && this.focusBox != null) setFocusPos(this.focusBox, focus);
        if (keepFocus) ensureVisible(focusRect());
    }

    public void reflow() {
        layout();
    }

    public void refresh() {
        layout();
    }

    public void space() {
        append(" ");
    }

    /** Appends a text run in the current style. */
    public void append(String s) {
        if (s == null || s.length() == 0) return;
        // The text id is the index of the string in texts, stored as a short field. Field 1 is -1
        // until layout wraps the text.
        short tid = (short) this.texts.size();
        this.texts.addElement(s);
        byte[] rec = record(TEXT, takeStyle(true), null, textFields, new Object[] { new Integer(tid), new Integer(-1) });
        addRecord(rec, 0, 0);
    }

    public void addText(String s) {
        append(s);
    }

    /**
     * Typed text from the input box (AppMidlet.appendText): it goes to the end of the focused
     * text field; while the page is being built it is a text run like append.
     */
    public void appendChars(char[] c) {
        if (c == null || c.length == 0) return;
        // While the page is being built, typed text is never routed to a field. After building, it
        // goes to the focused input or file field and is cut to maxLength. Example: maxLength 5,
        // value "abcd", typed "xy" gives "abcdx". With no such field on a loaded page, the text is
        // dropped.
        Field f = this.inBody ? null : this.handler.focusedField();
        if (f != null && (f.kind == INPUT || f.kind == FILE)) {
            String v = (f.value == null ? "" : f.value) + new String(c);
            if (f.maxLength > 0 && v.length() > f.maxLength) v = v.substring(0, f.maxLength);
            f.value = v;
            fieldChanged(f);
        } else if (this.inBody || !this.loaded) {
            append(new String(c));
        }
    }

    /**
     * Backspace of an empty input box: the focused text field loses its last character. False
     * when there is no such field or it is empty.
     */
    public boolean deleteChar() {
        Field f = this.handler.focusedField();
        if (f == null || (f.kind != INPUT && f.kind != FILE) || f.value == null || f.value.length() == 0) return false;
        f.value = f.value.substring(0, f.value.length() - 1);
        fieldChanged(f);
        return true;
    }

    /** The text of the focused text field, "" when there is none. */
    public String fieldText() {
        Field f = this.handler.focusedField();
        return f == null || (f.kind != INPUT && f.kind != FILE) || f.value == null ? "" : f.value;
    }

    /** A field's value changed: its box and the page are painted again. */
    void fieldChanged(Field f) {
        // An index of -1 (a field not yet placed) is clamped to 0, so the box is still marked.
        if (f.box != null) f.box.propagateDirty(Math.max(0, f.index));
        this.version++;
        this.needsPaint = true;
    }

    /** Forces a line break. */
    public void newLine() {
        addRecord(record(BREAK, -1, null, new byte[0], new Object[0]), 0, 0);
    }

    public void lineBreak() {
        newLine();
    }

    /** Ends the paragraph: a line break followed by an empty line. */
    public void newParagraph() {
        newLine();
        newLine();
    }

    /** The style used by the next element or text (one-shot). */
    public void applyStyle(CssStyle s) {
        if (s == null) return;
        int idx = this.styles.add(s);
        // Several calls before the next element merge, and a later call's properties win because
        // merge puts b on top.
        this.pendingStyle = this.pendingStyle >= 0 ? this.styles.merge(this.pendingStyle, idx) : idx;
    }

    public void pushStyle(CssStyle s) {
        applyStyle(s);
    }

    public void addStyle(CssStyle s) {
        applyStyle(s);
    }

    /**
     * Gives the pending style to the open element itself (its size, spacing, background) and
     * passes its text properties on to the text inside.
     */
    public void commitStyle() {
        // The open element's record is rebuilt with an attribute block holding only the merged
        // style; its other attributes are not kept. Fields are copied after the new 6-byte header.
        // Example: an unstyled BLOCK of 3 bytes becomes 6 bytes, with attribute length 3,
        // attribute id 0 and a short style index.
        if (this.pendingStyle < 0) return;
        int idx = this.styles.merge(LayoutBox.findAttrOf(this.current.data), this.pendingStyle);
        byte[] d = this.current.data;
        int fieldsAt = 3 + readShort(d, 1);
        byte[] r = new byte[6 + d.length - fieldsAt];
        r[0] = d[0];
        writeShort(r, 1, (short) 3);
        r[3] = styleAttr;
        writeShort(r, 4, (short) idx);
        System.arraycopy(d, fieldsAt, r, 6, d.length - fieldsAt);
        this.current.data = r;
        this.current.propagateDirty(0);
        int inh = this.styles.inheritable(this.pendingStyle);
        // merge returns inh when inheritedStyle is -1, so the first inherited style needs no
        // special case.
        if (inh >= 0) this.inheritedStyle = this.styles.merge(this.inheritedStyle, inh);
        this.pendingStyle = -1;
    }

    /**
     * Style of what follows, like applyStyle. Set before beginPage it is the style of the root
     * of the page.
     */
    public void setStyle(CssStyle s) {
        // Before the body begins and while the root is empty, the style becomes the page style
        // that beginPage applies to the root.
        if (this.inBody || this.rootNode.childCount > 0) applyStyle(s);
        else this.pageCss = s;
    }

    /** Sets state bit n of the page, like setMode and setFlag. */
    public void setStyle(int n) {
        this.style = n;
        setFlag(n);
    }

    /**
     * Alignment of the next element (1 left, 2 center, 3 right); beginPage also gives it to the
     * root of the page.
     */
    public void setAlign(int a) {
        this.align = a;
        applyStyle(alignStyle(a));
    }

    private static CssStyle alignStyle(int a) {
        CssStyle s = new CssStyle();
        s.set(16, a == 2 ? 8 : a == 3 ? 57 : 59, CssStyle.UNIT_KEYWORD);
        return s;
    }

    public void setAlignment(int a) {
        this.alignment = a;
        setAlign(a);
    }

    /** Following text is bold, until the element closes. */
    public void openBold() {
        if (this.boldStyle < 0) {
            CssStyle s = new CssStyle();
            s.set(7, StringUtil.getFont(Font.STYLE_BOLD, this.font & 24), CssStyle.UNIT_KEYWORD);
            this.boldStyle = this.styles.add(s);
        }
        openBlock();
        // The bold style is folded into the inherited style of the block just opened, so closing
        // that block ends it.
        this.inheritedStyle = this.inheritedStyle >= 0 ? this.styles.merge(this.inheritedStyle, this.boldStyle) : this.boldStyle;
    }

    /**
     * The pending style is used once. It is cleared even for a container that takes it as is. Text
     * records get the inherited style underneath the pending one. Containers get only the pending
     * one, because their inherited part flows to their text through inheritedStyle.
     */
    private int takeStyle(boolean text) {
        int s = this.pendingStyle;
        this.pendingStyle = -1;
        if (!text) return s;
        if (s < 0) return this.inheritedStyle;
        return this.inheritedStyle >= 0 ? this.styles.merge(this.inheritedStyle, s) : s;
    }

    /** Adds a leaf record with the given size to the current element. */
    private int addRecord(byte[] rec, int w, int h) {
        int i = addChild(this.current, rec);
        // A size is set only when one is given. Text and markers keep whatever their slot had.
        if (w > 0 || h > 0) this.current.setChildSize(i, w, h);
        this.lastBox = this.current;
        return i;
    }

    /** Adds a list row record of w x h (PageStack.buildRecord). */
    public void addRow(Object rec, int w, int h) {
        addRecord((byte[]) rec, w, h);
    }

    /** mode 0 focuses the record just added. */
    public void focusRecord(int mode, byte[] rec) {
        if (mode == 0 && this.lastBox != null) {
            // The record is found by identity among the children of lastBox, so it must be the
            // record just added.
            int i = this.lastBox.indexOfChild(rec);
            if (i >= 0) setFocusPos(this.lastBox, i);
        }
    }

    /** Opens a container of the given kind with the pending style. */
    private LayoutBox open(byte kind, byte[] fields, Object[] values) {
        // The parent box and the current inherited style are pushed as a pair. closeElement pops
        // both, so text after the element loses the element's colour, font and size again.
        LayoutBox b = new LayoutBox();
        b.data = record(kind, takeStyle(false), null, fields, values);
        addChild(this.current, b);
        this.openBoxes.addElement(this.current);
        this.openStyles.addElement(new Integer(this.inheritedStyle));
        int idx = LayoutBox.findAttrOf(b.data);
        if (idx >= 0) {
            int inh = this.styles.inheritable(idx);
            if (inh >= 0) this.inheritedStyle = this.inheritedStyle >= 0 ? this.styles.merge(this.inheritedStyle, inh) : inh;
        }
        this.current = b;
        this.lastBox = b;
        return b;
    }

    public void openDiv() {
        open(BLOCK, new byte[0], new Object[0]);
    }

    public void openBlock() {
        openDiv();
    }

    public void beginBlock() {
        openDiv();
    }

    /** A block; kind 1 makes it a collapsible section, mode 1 starts it collapsed. */
    public void beginBlock(int blockKind, int mode) {
        // The section id is its index in cellData, so the first section of a page is 0. Only mode
        // 1 starts it hidden.
        if (blockKind == 1) {
            open(SECTION, sectionFields, new Object[] { new Integer(this.cellData.size()), new Integer(mode == 1 ? 1 : 0) });
            this.cellData.addElement(new Integer(mode));
        } else {
            openDiv();
        }
    }

    /** A fixed-size box at x,y of w x h inside the current element. */
    public void beginBox(int x, int y, int w, int h) {
        // The bounds are set in the parent's slot after the box is open, because the parent owns
        // the position arrays.
        LayoutBox b = open(BLOCK, new byte[0], new Object[0]);
        LayoutBox p = b.parent;
        int i = p.indexOfChild(b);
        p.setChildBounds(i, x, y, w, h);
    }

    /**
     * The box being ended must be the current element. x and y are not used; only its size in its
     * parent is set.
     */
    public void endBox(int x, int y, int w, int h) {
        LayoutBox b = this.current;
        closeElement();
        int i = b.parent == null ? -1 : b.parent.indexOfChild(b);
        if (i >= 0) b.parent.setChildSize(i, w, h);
    }

    public void beginTable() {
        open(TABLE, new byte[0], new Object[0]);
    }

    /** A row: inside a table a table row, elsewhere a full-width block. */
    public void openRow() {
        // Whether this is a table row depends only on the kind of the current element's record.
        if (this.current.data[0] == TABLE) open(ROW, new byte[0], new Object[0]);
        else openDiv();
    }

    public void openCell() {
        if (this.current.data[0] == ROW) open(CELL, cellFields, new Object[] { new Integer(1) });
        else openDiv();
    }

    public void openList() {
        open(LIST, new byte[0], new Object[0]);
    }

    /** Closes the innermost open element. */
    public void closeElement() {
        // With nothing open this does nothing, so the root is never popped. An open link is ended
        // first so that LINK_END lands in the same box as its LINK. getRecordRects, linkText and
        // linkOf only scan siblings for the end marker.
        if (this.openBoxes.isEmpty()) return;
        if (this.openLink >= 0) endLink();
        this.current = (LayoutBox) this.openBoxes.lastElement();
        this.openBoxes.removeElementAt(this.openBoxes.size() - 1);
        this.inheritedStyle = ((Integer) this.openStyles.lastElement()).intValue();
        this.openStyles.removeElementAt(this.openStyles.size() - 1);
        this.lastBox = this.current;
    }

    public void closeBlock() {
        closeElement();
    }

    public void endBlock() {
        closeElement();
    }

    public void closeRow() {
        closeElement();
    }

    public void closeList() {
        closeElement();
    }

    public void closeSection() {
        closeElement();
    }

    /** Starts a link to href; target is a window name or null. */
    public void beginLink(String href, Object target) {
        // Only one link is open at a time: a new one ends the previous one. Link ids count from 0
        // on each page, because reset sets linkCount to 0. The form id is -1 outside a form.
        if (this.openLink >= 0) endLink();
        int lid = this.linkCount++;
        byte[] rec = record(LINK, takeStyle(false), new Object[] { new Integer(hrefAttr), href == null ? "" : href }, linkFields,
                new Object[] { new Integer(lid), new Integer(this.handler.currentForm()), new Integer(0), new Integer(this.align > 0 ? this.align : -1) });
        addRecord(rec, 0, 0);
        this.openLink = lid;
    }

    public void endLink() {
        if (this.openLink < 0) return;
        // The end marker is a sibling of the LINK record, which is what the link scans look for.
        addRecord(record(LINK_END, -1, null, new byte[0], new Object[0]), 0, 0);
        this.openLink = -1;
    }

    /** A named anchor (fragment target "#name") at the current position. */
    public void addAnchor(String name) {
        addRecord(record(ANCHOR, -1, new Object[] { new Integer(anchorAttribute), name == null ? "" : name }, new byte[0], new Object[0]), 0, 0);
    }

    /**
     * Adds an image. src is the url (or "ext:li:N" for a built-in image), alt the alternative
     * text, bytes the image data when it came with the page. w and h of 0 or less mean unknown.
     */
    public void addImage(byte[] src, byte[] alt, byte[] bytes, int w, int h, int mode) {
        // A size not given is read from the image data when the data came with the page.
        if ((w <= 0 || h <= 0) && bytes != null) {
            int[] size = StringUtil.imageSize(bytes);
            if (size != null) {
                w = size[0];
                h = size[1];
            }
        }
        int ref = registerImage(src, bytes, w, h);
        // A built-in image wins over loading. Data is loaded when it came with the page or when an
        // earlier image of the same source has data.
        int flags = isBuiltIn(src) ? IMAGE_BUILT_IN : bytes != null || hasOverride(ref) ? IMAGE_LOAD : 0;
        if (w <= 0 || h <= 0) flags |= IMAGE_SIZE_PENDING;
        if ((mode & 4) != 0) flags |= IMAGE_NIGHT_HIDDEN;
        // An image inside an open link becomes an image button and stores its id under altSrcAttr
        // instead of srcAttr.
        byte kind = this.openLink >= 0 ? IMAGE_BUTTON : IMAGE;
        byte[] rec = record(kind, takeStyle(false), new Object[] { new Integer(kind == IMAGE ? srcAttr : altSrcAttr), new Integer(ref) },
                kind == IMAGE ? imageFields : imageButtonFields, new Object[] { new Integer(ref), alt, new Integer(flags) });
        // The record gets size 0 while its size is pending. setImage sizes it when the data
        // arrives.
        addRecord(rec, Math.max(w, 0), Math.max(h, 0));
    }

    /** An image whose data came with the page. */
    public void addImage(byte[] src, byte[] alt, byte[] bytes) {
        int[] size = bytes == null ? null : StringUtil.imageSize(bytes);
        addImage(src, alt, bytes, size == null ? 0 : size[0], size == null ? 0 : size[1], 0);
    }

    /** Registers an image source; returns its image id. */
    int registerImage(byte[] src, byte[] bytes, int w, int h) {
        // Every call makes a new image id, even for a source seen before. An earlier entry with
        // data is shared through overrides only when this one comes without data. Example: a
        // second "a.png" registered as id 3, with the first at id 0 holding data 0, gets overrides
        // {3 -> 0}.
        int ref = this.imageSources.size();
        this.imageSources.addElement(src == null ? new byte[0] : src);
        this.imageSlots.addElement(src == null ? new byte[0] : src);
        this.imageDelays.addElement(new Integer(0));
        int token = -1;
        if (bytes != null) {
            token = this.imageData.size();
            this.imageData.addElement(bytes);
        }
        this.imageIndex.addElement(token >= 0 ? new Integer(token) : null);
        if (src != null) {
            for (int i = 0; i < ref; i++) {
                // Only earlier sources that have data can be shared. The first match ends the
                // search.
                if (this.imageIndex.elementAt(i) != null && sameBytes((byte[]) this.imageSources.elementAt(i), src)) {
                    if (token < 0) this.overrides.put(new Integer(ref), this.imageIndex.elementAt(i));
                    break;
                }
            }
        }
        String key = src == null ? null : string(src);
        // A known size is stored for this id and in the shared cache. An unknown size is taken
        // from the cache when an earlier page saw the same url.
        if (w > 0 && h > 0) {
            this.store.sizes.put(new Integer(ref), new int[] { w, h });
            if (key != null) resourceCache.put(key, new int[] { w, h });
        } else if (key != null && resourceCache.get(key) != null) {
            this.store.sizes.put(new Integer(ref), resourceCache.get(key));
        }
        return ref;
    }

    /**
     * Data of image ref that arrived after the page was built (the request thread fetches the
     * page's images once it is shown): the records of ref load it and take its size; their boxes
     * are marked for layout, which the next paint does (on the canvas thread).
     */
    public void setImage(int ref, byte[] bytes) {
        // This can run on the request thread while the canvas thread paints. Only the imageData
        // append and the index update are done under the lock on imageData.
        if (ref < 0 || bytes == null) return;
        int[] size = StringUtil.imageSize(bytes);
        boolean known = size != null && size[0] > 0 && size[1] > 0;
        synchronized (this.imageData) {
            int token = this.imageData.size();
            this.imageData.addElement(bytes);
            while (this.imageIndex.size() <= ref) this.imageIndex.addElement(null);
            // Short imageIndex tables are padded with nulls first, so a ref beyond the registered
            // ids still gets a slot. Any earlier data of ref stays in imageData but is no longer
            // pointed to.
            this.imageIndex.setElementAt(new Integer(token), ref);
            // Own data now replaces data shared with an earlier image of the same source.
            this.overrides.remove(new Integer(ref));
        }
        if (known) {
            this.store.sizes.put(new Integer(ref), size);
            if (ref < this.imageSources.size()) resourceCache.put(string((byte[]) this.imageSources.elementAt(ref)), size);
        }
        LayoutBox[] b = { this.rootNode };
        int[] i = { -1 };
        byte[] rec;
        while ((rec = this.store.next(this.rootNode, (1L << IMAGE) | (1L << IMAGE_BUTTON), null, b, i, 1)) != null) {
            byte[] f = rec[0] == IMAGE ? imageFields : imageButtonFields;
            if (LayoutBox.readFieldInt(rec, f, 0) != ref) continue;
            int flags = flagsOf(rec);
            // Built-in images are never switched to loaded data.
            if ((flags & IMAGE_BUILT_IN) != 0) continue;
            // The size is applied only while it is pending, so a size the builder gave the record
            // stays as it is.
            if ((flags & IMAGE_SIZE_PENDING) != 0 && known) {
                b[0].setChildSize(i[0], size[0], size[1]);
                flags &= ~IMAGE_SIZE_PENDING;
            }
            LayoutBox.writeFieldInt(rec, f, 2, flags | IMAGE_LOAD);
            b[0].propagateDirty(i[0]);
        }
        this.version++;
        this.needsPaint = true;
    }

    private static boolean sameBytes(byte[] a, byte[] b) {
        // Neither array may be null. imageSources entries are never null, because registerImage
        // stores an empty array for a null source.
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    private static boolean isBuiltIn(byte[] src) {
        return src != null && string(src).startsWith("ext:li:");
    }

    // ---- forms ----

    /** Starts a form: action url, method (0 get, 1 post), encoding, charset, target. */
    public void beginForm(String action, int method, int enc, String charset, Object target) {
        this.handler.beginForm(action, method, enc, charset);
    }

    public void closeForm() {
        this.handler.endForm();
    }

    /** Starts a form with the given action; returns its form id. */
    public int addForm(byte[] action, int method, int enc, byte[] charset, Object target) {
        beginForm(string(action), method, enc, string(charset), target);
        return this.handler.currentForm();
    }

    /** Starts a form with the given action (same as addForm); returns its form id. */
    public int addField(byte[] action, int method, int enc, byte[] charset, Object target) {
        return addForm(action, method, enc, charset, target);
    }

    /** Starts a form posting to action. */
    public void setAction(byte[] action) {
        beginForm(string(action), 0, 0, null, null);
    }

    /** Adds a control record of kind with the field it edits; returns the field. */
    private Field newControl(byte kind, String name, String value, boolean checked, int w, int h) {
        // The field is created first because its id goes into the record. box and index are set
        // after the record is added, so they point at it.
        Field f = this.handler.newField(kind, name, value, checked);
        byte[] rec;
        switch (kind) {
            case INPUT:
                rec = record(kind, takeStyle(false), null, inputField, new Object[] { new Integer(f.id), new Integer(h), new Integer(w), value });
                break;
            case FILE:
                rec = record(kind, takeStyle(false), null, fileFields, new Object[] { new Integer(-1), new Integer(f.id), value });
                break;
            case BUTTON:
                rec = record(kind, takeStyle(false), null, buttonFields, new Object[] { new Integer(f.style), new Integer(f.id) });
                break;
            default:
                rec = record(kind, takeStyle(false), null, controlField, new Object[] { new Integer(f.id) });
                break;
        }
        f.box = this.current;
        f.index = addRecord(rec, w, h);
        return f;
    }

    public void addHidden(String name, String id, String value) {
        Field f = this.handler.newField(HIDDEN, name, value, false);
        f.index = addRecord(record(HIDDEN, -1, null, controlField, new Object[] { new Integer(f.id) }), 0, 0);
        f.box = this.current;
    }

    public void addHidden(String name, String id, String value, int formId) {
        addHidden(name, id, value);
    }

    public void addHidden(byte[] name, byte[] id, byte[] value, int formId) {
        addHidden(string(name), string(id), string(value));
    }

    /** A one-line label followed by a line break. */
    public void addLabel(String label) {
        append(label);
        newLine();
    }

    /** A text input: name, label, value, w x h in pixels (0 = from the font), maximum length. */
    public void addTextField(int mode, byte[] name, byte[] id, byte[] value, byte[] accept, int w, int h, int maxLen, int rows, int type, int flags) {
        // The height is the larger of h and one text line (font height + 6), times the row count.
        // Example: font height 14, h 0 and 3 rows give 60. The default width is textWidth - 6, at
        // least 40.
        int fh = StringUtil.fontHeight(this.font) + 6;
        Field f = newControl(INPUT, string(name), string(value), false, w > 0 ? w : Math.max(40, this.textWidth - 6), Math.max(h, fh) * Math.max(1, rows));
        f.maxLength = maxLen;
        f.accept = string(accept);
        f.rows = rows;
        setInputMode(f, type, rows, false);
    }

    public void addTextField(int mode, String name, String id, String value, String accept, byte font, int rows, int maxLen, int w, int type, int flags, boolean password) {
        addTextField(mode, name == null ? null : utf8(name), null, value == null ? null : utf8(value), accept == null ? null : utf8(accept), w, 0, maxLen, rows, type, flags);
        // The field just made by the call above is the last one in the list.
        setInputMode((Field) this.handler.fields.lastElement(), type, rows, password);
    }

    /**
     * Writes the fields the input painter reads into the record of f: [1] line mode (1 one line,
     * 2 wrapped: type when it is 1 or 2, else from rows) and [2] 3 for a password (masked).
     */
    private void setInputMode(Field f, int type, int rows, boolean password) {
        byte[] rec = childAt(f.box, f.index);
        if (rec == null || rec[0] != INPUT) return;
        // Fields start after the 3-byte header and the attribute block. The first three input
        // fields are shorts, so p + 2 and p + 4 are fields 1 and 2.
        int p = readShort(rec, 1) + 3;
        writeShort(rec, p + 2, (short) (type == 1 || type == 2 ? type : rows > 1 ? 2 : 1));
        writeShort(rec, p + 4, (short) (password ? 3 : 0));
    }

    /** A text input of w x h: form id, name, id, value, initial value, maximum length (-1 any). */
    public void addTextField(int formId, byte[] name, byte[] id, byte[] value, byte[] initial, Object extra, int maxLen, int w, int h, int type, int flags) {
        Field f = newControl(INPUT, string(name), string(value != null ? value : initial), false, w > 0 ? w : Math.max(40, this.textWidth - 6), h);
        f.maxLength = maxLen;
        setInputMode(f, type, 1, false);
    }

    public void addInputAt(int formId, byte[] name, byte[] id, byte[] value, byte[] initial, Object extra, int maxLen, int w, int h, int type, int flags) {
        addTextField(formId, name, id, value, initial, extra, maxLen, w, h, type, flags);
    }

    /** A text input of w x h holding maxLen characters in rows rows. */
    public void addInput(int formId, byte[] name, byte[] id, byte[] value, Object accept, int w, int h, int maxLen, int rows, int type, int flags) {
        Field f = newControl(INPUT, string(name), string(value), false, w > 0 ? w : Math.max(40, this.textWidth - 6), h);
        f.maxLength = maxLen;
        f.rows = rows;
        setInputMode(f, type, rows, false);
    }

    /** A text input of w x h holding maxLen characters in rows rows. */
    public void addInput(int formId, byte[] name, byte[] id, byte[] value, int w, int h, int maxLen, int rows, int type, boolean password, boolean numeric, boolean readOnly, boolean multiline) {
        Field f = newControl(INPUT, string(name), string(value), false, w > 0 ? w : Math.max(40, this.textWidth - 6), h * Math.max(1, rows));
        f.maxLength = maxLen;
        f.rows = rows;
        setInputMode(f, multiline ? 2 : type, rows, password);
    }

    public void addInput(int mode, String name, String id, String value, String accept, byte font, int rows, int maxLen, int w, int type, int flags, boolean password) {
        addTextField(mode, name, id, value, accept, font, rows, maxLen, w, type, flags, password);
    }

    /**
     * A file field (<input type=file>): activating it opens the file chooser, which puts the
     * chosen path in it (setValue); accept lists the allowed extensions.
     */
    public void addFileField(String name, String accept) {
        // A file field accepts a value of any length.
        Field f = newControl(FILE, name, null, false, Math.max(40, this.textWidth - 6), StringUtil.fontHeight(this.font) + 6);
        f.accept = accept;
        f.maxLength = -1;
    }

    /** A check box bound to name with value; label follows it. */
    public void addCheckbox(int mode, String name, String value, String label, boolean checked) {
        newControl(CHECKBOX, name, value, checked, 16, 16);
        if (label != null) {
            space();
            append(label);
        }
    }

    /** An unchecked check box of form formId: name, id, value (its label follows as text). */
    public void addCheckbox(int formId, String name, String id, String value) {
        addCheckbox(formId, name, value, null, false);
    }

    /** A check box row: label, form name, checked state. */
    public void addCheckbox(String label, String name, boolean checked) {
        addCheckbox(0, name, "1", label, checked);
        newLine();
    }

    /**
     * A check box of w x h bound to name with value, checked or not (a settings row such as
     * "ext:sbh_clear_browsed"); the last three flags are not used by plain pages.
     */
    public void addSettingCheckbox(int formId, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked, boolean f1, boolean f2, boolean f3) {
        newControl(CHECKBOX, string(name), string(value), checked, w > 0 ? w : 16, h > 0 ? h : 16);
    }

    public void addRadio(String name, String value, boolean checked) {
        newControl(RADIO, name, value, checked, 16, 16);
    }

    /** A push button; kind 1 submits the form, 0 only runs the form action with the button value. */
    public void addButton(int kind, String name, String label, byte font) {
        int w = StringUtil.stringWidth(font, label) + 10;
        int h = StringUtil.fontHeight(font) + 6;
        Field f = newControl(BUTTON, name, label, false, w, h);
        f.style = kind;
        f.label = label;
    }

    public void addSubmit(int kind, String name, String label, byte font) {
        addButton(kind, name, label, font);
    }

    /**
     * A control from raw data: name is its name, outside a form the address it opens (e.g.
     * "ext:e:u:bsc"); kind 1 submits.
     */
    public byte[] createControl(byte[] name, int kind, int style, byte[] value, Object extra) {
        // The name is stored as the href attribute and the kind as the control field, where
        // addControl reads them back. The record is not added to the page.
        return record(BUTTON, -1, new Object[] { new Integer(hrefAttr), name }, controlField, new Object[] { new Integer(kind) });
    }

    /** Adds the control made by createControl as a button with label. */
    public void addControl(byte[] control, byte[] value, String label, byte font) {
        String name = attrString(control, hrefAttr);
        addButton(LayoutBox.readFieldInt(control, controlField, 0), name, label, font);
        // addButton has just created this field, so lastField is the control's field.
        this.handler.lastField().action = name;
    }

    /** A drop-down list; options follow with addOption, endSelect closes it. */
    public void beginSelect(int mode, String name, byte font, boolean multiple) {
        openSelect(name, Math.max(60, this.textWidth / 2), StringUtil.fontHeight(font) + 6, multiple);
    }

    /** A drop-down list of w x h. */
    public void addSelect(int mode, byte[] name, byte[] id, int w, int h, boolean multiple, boolean a, boolean b) {
        openSelect(string(name), w > 0 ? w : Math.max(60, this.textWidth / 2), h > 0 ? h : StringUtil.fontHeight(this.font) + 6, multiple);
    }

    private void openSelect(String name, int w, int h, boolean multiple) {
        Field f = newControl(SELECT, name, null, false, w, h);
        f.multiple = multiple;
        f.options = new Vector();
        this.openSelect = f.id;
    }

    public void addOption(String label, String value, boolean selected) {
        if (this.openSelect < 0) return;
        Field f = this.handler.field(this.openSelect);
        f.options.addElement(new String[] { label, value });
        // The first option is selected until a later option is marked selected, and the last one
        // marked wins. Example: A, B (selected), C (selected) selects C.
        if (selected || f.selected < 0) f.selected = f.initialSelected = f.options.size() - 1;
    }

    public void addOption(int mode, byte[] label, byte[] value, boolean selected) {
        addOption(string(label), string(value), selected);
    }

    /** An option; a null value sends the label. */
    public void addOption(int mode, byte[] label, byte[] value, Object extra, boolean selected) {
        // With a null value the label is sent.
        addOption(string(label), string(value != null ? value : label), selected);
    }

    /** Closes the open list; selected >= 0 selects that option. */
    public void endSelect(int selected) {
        if (this.openSelect < 0) return;
        Field f = this.handler.field(this.openSelect);
        if (selected > 0 && selected < f.options.size()) f.selected = f.initialSelected = selected;
        this.openSelect = -1;
    }

    /** Adds an option check box (no name, so not sent), checked when value is 1; Forms.findElement finds it. */
    public void setOption(int mask, byte value) {
        // The box has no name, so values() never sends it.
        newControl(CHECKBOX, null, null, value == 1, 16, 16);
    }

    // =====================================================================================
    // meta data
    // =====================================================================================

    public void setTitle(String t) {
        this.title = t;
    }

    public String getTitle() {
        return this.title;
    }

    public void setUrl(String u) {
        // The base url is set only the first time, so a later setUrl does not change where links
        // resolve.
        this.attributes[0] = u;
        this.url = u;
        this.address = u;
        this.pageUrl = u;
        if (this.baseUrl == null) this.baseUrl = u;
    }

    public void setAddress(String u) {
        setUrl(u);
    }

    public void setAddress(String u, Object extra) {
        setUrl(u);
    }

    /** The page address, "" when it has none (an image view, a built form). */
    public String getUrl() {
        return this.url == null ? "" : this.url;
    }

    public String getLocation() {
        return this.url;
    }

    /** The text style of the page: the page itself, whose font is the page font. */
    public Board getStyle() {
        return this;
    }

    /** The url shown to the user: empty for internal pages. */
    public String getDisplayUrl() {
        return this.url == null || this.url.startsWith("ext:") ? "" : this.url;
    }

    public String getSourceUrl() {
        return this.baseUrl != null ? this.baseUrl : this.url;
    }

    /** Sets the page kind word (flags). */
    public void setPageType(int t) {
        this.flags = t;
    }

    public void setPageType(String name) {
        this.typeName = name;
        this.pageId = name;
    }

    public int getPageType() {
        return this.flags;
    }

    public void setType(int t) {
        this.type = t;
    }

    public void setKind(int k) {
        // The kind is also written into the int[] at request slot 9, which is shared with the
        // page's attributes.
        this.kind = k;
        ((int[]) this.attributes[9])[0] = k;
    }

    public void setLevel(int l) {
        this.level = l;
    }

    /** Sets state bit n of the page (e.g. 5 multi-select list, 20 confirm the choice). */
    public void setMode(int n) {
        setFlag(n);
    }

    public void setFlag(int bit) {
        // The bit must be 0 to 31. Java takes an int shift count mod 32, so setFlag(32) would set
        // bit 0.
        this.stateBits |= 1 << bit;
    }

    public void clearFlag(int bit) {
        this.stateBits &= ~(1 << bit);
    }

    public boolean hasFlag(int bit) {
        return (this.stateBits >>> bit & 1) != 0;
    }

    public boolean hasState(int bit) {
        return hasFlag(bit);
    }

    public void setFlags(int f) {
        this.flags = f;
    }

    public void setStatus(int s) {
        this.status = s;
    }

    /**
     * Source of the page, read by isDirect and the statistics page's clear command: 1 for the pages
     * the browser builds itself, as for pages loaded without the gateway.
     */
    public void setSourceType(int m) {
        this.sourceType = m;
    }

    /** Layout mode: 0 normal, 1 list, 2 strip (horizontally paged). */
    public void setLayoutMode(int m) {
        this.layoutMode = m;
    }

    /**
     * Layout style of an internal page (layoutStyle, also set directly, e.g. 2 for the settings
     * and navigation pages); unlike setLayoutMode it does not make the page a strip page.
     */
    public void setLayout(int m) {
        this.layoutStyle = m;
    }

    public void setBorderMode(int m) {
        this.borderMode = m;
    }

    public void setListener(BaseScreen s) {
        this.controller = s;
        this.screen = s;
    }

    public void setHandler(BaseScreen s) {
        setListener(s);
    }

    public void setBookmarks(Bookmarks b) {
        this.bookmarks = b;
        setListener(b);
    }

    /** Registers the root box that is being painted (LayoutBox.paintSelf). */
    public void setRoot(LayoutBox root) {
        // The root is replaced only when it differs, so painting the same root leaves the aliases
        // alone.
        if (root != this.rootNode) setRootBox(root);
    }

    private void setRootBox(LayoutBox root) {
        this.rootNode = root;
        this.rootBox = root;
        this.rootBlock = root;
        this.layout = root;
    }

    public void setViewWidth(short w) {
        // The same width is a no-op. A new width relayouts only a page that has content. The text
        // width keeps 3 pixels on each side, so 240 gives 234.
        if (w == this.viewWidth) return;
        this.viewWidth = w;
        this.boardWidth = w;
        this.width = w;
        this.textWidth = (short) Math.max(0, w - 6);
        this.innerWidth = this.textWidth;
        if (this.rootNode != null && this.rootNode.childCount > 0) layout();
        syncView();
    }

    public void setWidth(int w) {
        setViewWidth((short) w);
    }

    public void setViewHeight(short h) {
        // The height is always re-clamped, because a taller view lowers the maximum scroll.
        this.viewHeight = h;
        this.boardHeight = h;
        clampTargets();
        syncView();
    }

    public void setViewHeight(int h) {
        setViewHeight((short) h);
    }

    public boolean isCompact() {
        // Views narrower than 176 count as compact. A view that is not sized yet (0) does not.
        return this.viewWidth > 0 && this.viewWidth < 176;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public boolean isLoading() {
        return this.busy;
    }

    public boolean canStop() {
        return this.busy;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean isLocked() {
        return hasFlag(7);
    }

    /** The page is left out of back and forward (lockHistory, e.g. the waiting page). */
    public boolean isHidden() {
        return hasFlag(18);
    }

    public boolean isPopup() {
        return this.popup != null;
    }

    public boolean hasPopup() {
        return this.popup != null;
    }

    public boolean isFrame() {
        return this.tabs != null && !this.tabs.isEmpty();
    }

    public boolean isOffline() {
        return this.url != null && (this.url.startsWith("file:") || this.url.startsWith("ext:"));
    }

    public boolean isInteractive() {
        return !this.busy && this.loaded;
    }

    /** The page came over a direct connection, not through the gateway. */
    public boolean isDirect() {
        return this.sourceType == 1;
    }

    /** The download of this page was taken care of (state bit 0). */
    public boolean isHandled() {
        return hasFlag(0);
    }

    /** The page is not laid out: only its text exists, no positions. */
    public boolean isTextOnly() {
        return this.contentHeight == 0;
    }

    /** Shows (true) or hides the page. */
    public void setActive(boolean active) {
        this.visible = active;
        if (active) this.version++;
    }

    public boolean isSubmitted() {
        return this.handler.submitted;
    }

    public boolean hasContent() {
        return this.rootNode != null && this.rootNode.childCount > 0;
    }

    public boolean hasController() {
        return this.controller != null;
    }

    public boolean hasScreen() {
        return this.screen != null;
    }

    public boolean hasPointer() {
        return this.pointX >= 0 && this.pointY >= 0;
    }

    /**
     * A pane of a page with panes (flags bit 4): the stack shows the tab bar over it. A dialog's
     * page (flags 15, set by AppMidlet.navigateTo) is none: its stack keeps no strip for a bar
     * that nothing paints there.
     */
    public boolean hasTabBar() {
        // The value 15 has the 4 bit set, so it is excluded by value, not by bit.
        return (this.flags & 4) != 0 && this.flags != 15;
    }

    /** A page holding more than one pane (tabs). */
    public boolean showsTabBar() {
        return this.tabs != null && this.tabs.size() > 1;
    }

    public boolean isTabScrollable() {
        // The tab bar scrolls only with more than 5 panes.
        return showsTabBar() && this.tabs.size() > 5;
    }

    // ---- lifecycle ----

    public void onFocus() {
        this.visible = true;
        this.needsPaint = true;
    }

    public void show() {
        this.visible = true;
        this.version++;
        AppMidlet.getInstance().invalidate(112);
    }

    /** Keeps the scroll position for a later return; true when the page can be kept. */
    public boolean pause() {
        this.visible = false;
        // A page that is not loaded yet reports false, but its position is still saved.
        this.scrollState = new int[] { this.scrollX, this.scrollY };
        this.savedScrollX = this.scrollX;
        this.savedScrollY = this.scrollY;
        return this.loaded;
    }

    public boolean suspend() {
        return pause();
    }

    /** Drops the decoded images and layout scratch data. */
    public void release() {
        this.lineEntries.removeAllElements();
        this.lineItems.removeAllElements();
        ImageCache.clearByMode(1, this);
        this.visible = false;
    }

    public void destroy() {
        release();
        // Meta data and the page id survive reset; only content, owner and controller are dropped.
        reset();
        this.owner = null;
        this.controller = null;
    }

    public void close() {
        this.busy = false;
        // Bit value 1 of flags stops image loading (see flags), so closing also stops its images.
        this.flags |= 1;
        release();
    }

    public void lockCache() {
        setFlag(7);
    }

    /** Keeps the page out of back and forward (isHidden). */
    public void lockHistory() {
        setFlag(18);
    }

    public void prepare() {
        this.busy = true;
    }

    public void complete() {
        endPage();
    }

    public void setTraffic(int bytes) {
        this.traffic = bytes;
    }

    public int getTrafficBytes() {
        return this.traffic;
    }

    /** Size in bytes of the page content (texts, records and images). */
    public int getDataSize() {
        int n = 0;
        // Text is counted at two bytes per character.
        for (int i = 0; i < this.texts.size(); i++) n += ((String) this.texts.elementAt(i)).length() * 2;
        for (int i = 0; i < this.imageData.size(); i++) {
            byte[] b = (byte[]) this.imageData.elementAt(i);
            if (b != null) n += b.length;
        }
        return n + sizeOf(this.rootNode);
    }

    private static int sizeOf(LayoutBox b) {
        int n = b.data == null ? 0 : b.data.length;
        for (int i = 0; i < b.childCount; i++) {
            Object c = b.children[i];
            n += c instanceof byte[] ? ((byte[]) c).length : sizeOf((LayoutBox) c);
        }
        return n;
    }

    // =====================================================================================
    // content queries
    // =====================================================================================

    public String textOf(short tid) {
        if (tid < 0 || tid >= this.texts.size()) return "";
        return (String) this.texts.elementAt(tid);
    }

    /** The whole text of the page, lines (line breaks and blocks) separated by '\n'. */
    public String getContent() {
        return text(null, -1, null);
    }

    /**
     * The text of the page; when child ti of target is met, at[0] gets the offset where its text
     * starts (the length of the text when it is not met).
     */
    private String text(LayoutBox target, int ti, int[] at) {
        // Offsets here define the selection offsets, so getContent, find and selectionIn must use
        // this same walk. Leaving a block starts a new line, a BREAK adds one, and every container
        // record adds one unless one is already there.
        StringBuffer sb = new StringBuffer();
        LayoutBox[] b = { this.rootNode };
        int[] i = { -1 };
        byte[] rec;
        long mask = (1L << TEXT) | (1L << LINES) | (1L << BREAK) | (1L << BLOCK) | (1L << SECTION) | (1L << LIST) | (1L << TABLE) | (1L << ROW);
        if (at != null) at[0] = -1;
        LayoutBox last = this.rootNode;
        while ((rec = this.store.next(this.rootNode, mask, null, b, i, 1)) != null) {
            // leaving a block (the record is not inside the box of the one before) ends a line
            boolean left = true;
            // The new record continues the current line only when its box is the previous record's
            // box or inside it. Otherwise a block was left.
            for (LayoutBox p = b[0]; p != null; p = p.parent) {
                if (p == last) {
                    left = false;
                    break;
                }
            }
            last = b[0];
            if (left && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
            // The offset is taken before the record's own text is appended, so it points at its
            // first character.
            if (at != null && at[0] < 0 && b[0] == target && i[0] == ti) at[0] = sb.length();
            if (rec[0] == BREAK) sb.append('\n');
            else if (isTextTag(rec[0])) sb.append(LayoutBox.textOf(rec, this));
            else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
        }
        // A record that was never met gives the text length, not -1.
        if (at != null && at[0] < 0) at[0] = sb.length();
        return sb.toString();
    }

    /** Image bytes of the page: the focused image, else the first image that came with it. */
    public byte[] getData() {
        byte[] d = getImageData();
        // Without a focused image, the first image id that has data is used.
        for (int i = 0; d == null && i < this.imageSources.size(); i++) d = this.store.get(i);
        return d;
    }

    /** The record the focus is on, or null. */
    public byte[] getFocusTag() {
        return focusRecord();
    }

    public byte[] getFocusedData() {
        return focusRecord();
    }

    public Object getSelection() {
        return focusRecord();
    }

    /** Href of the focused link, resolved against the base url. */
    public String getLinkHref() {
        byte[] rec = focusRecord();
        if (rec == null) return null;
        String h = rec[0] == LINK ? attrString(rec, hrefAttr) : null;
        if (h == null && rec[0] == IMAGE_BUTTON) {
            byte[] link = linkOf(this.focusBox, this.focusIndex);
            h = link == null ? null : attrString(link, hrefAttr);
        }
        // Hrefs resolve against the base url, or against the page url when there is no base url.
        return h == null ? null : StringUtil.resolveUrl(this.baseUrl != null ? this.baseUrl : this.url, h);
    }

    public String getLinkUrl() {
        return getLinkHref();
    }

    /** Url of the focused image, or of the first image of the focused link. */
    public String getImageUrl() {
        int ref = focusImageRef();
        return ref < 0 || ref >= this.imageSources.size() ? null : string((byte[]) this.imageSources.elementAt(ref));
    }

    /** Image ref of the focused image, or of the first image of the focused link; -1 when none. */
    private int focusImageRef() {
        LayoutBox b = this.focusBox;
        int i = this.focusIndex;
        byte[] rec = getRecord(b, i);
        if (rec == null) return -1;
        if (rec[0] == LINK) {
            // The search stops at the link's end marker and looks only at siblings. An image
            // inside a nested box of the link is not found.
            for (int k = i + 1; k < b.childCount; k++) {
                byte[] r = childAt(b, k);
                if (r[0] == LINK_END) break;
                if (isImageNode(r[0])) {
                    rec = r;
                    break;
                }
            }
        }
        if (!isImageNode(rec[0])) return -1;
        return LayoutBox.readFieldInt(rec, rec[0] == IMAGE ? imageFields : imageButtonFields, 0);
    }

    /** The data of the focused image, or of the first image of the focused link, or null. */
    public byte[] getImageData() {
        int ref = focusImageRef();
        return ref < 0 ? null : this.store.get(ref);
    }

    /** The bytes of the saved page (write). */
    public byte[] getRawData() {
        try {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            write(out);
            out.close();
            return bo.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public String getShareUrl() {
        String h = getLinkHref();
        return h != null ? h : this.url;
    }

    public String getShareText() {
        String sel = getSelectedText();
        return sel != null ? sel : this.title;
    }

    /** The selected text or, without a selection, the text of the focused record. */
    public String getSelectedText() {
        if (this.selection != null) {
            String all = getContent();
            // The selection is clamped to the current text, so content that shrank after selecting
            // still gives a valid substring.
            int a = Math.max(0, Math.min(this.selection[0], all.length()));
            int b = Math.max(a, Math.min(this.selection[1], all.length()));
            return all.substring(a, b);
        }
        byte[] rec = focusRecord();
        if (rec == null) return null;
        if (isTextTag(rec[0])) return LayoutBox.textOf(rec, this);
        if (rec[0] == LINK) return linkText(this.focusBox, this.focusIndex);
        return null;
    }

    /**
     * The target of the focused link (or linked image), null when none: the link menu's "Open in
     * background" (PageStack.updateMenuItems 36) is offered only with one. The find selection
     * is the field selection.
     */
    public String getSelectionInfo() {
        return getLinkHref();
    }

    /** The records between the link start at i and its end, joined as text. */
    private String linkText(LayoutBox b, int i) {
        StringBuffer sb = new StringBuffer();
        for (int k = i + 1; k < b.childCount; k++) {
            byte[] r = childAt(b, k);
            if (r[0] == LINK_END) break;
            if (isTextTag(r[0])) sb.append(LayoutBox.textOf(r, this));
        }
        return sb.toString();
    }

    /** The link record that contains child i of b, or null. */
    private byte[] linkOf(LayoutBox b, int i) {
        // Scanning back stops at an end marker, so a record after a closed link does not belong to
        // that link.
        for (int k = i - 1; b != null && k >= 0; k--) {
            byte[] r = childAt(b, k);
            if (r[0] == LINK_END) return null;
            if (r[0] == LINK) return r;
        }
        return null;
    }

    public boolean hasRecord(LayoutBox b, int i) {
        return getRecord(b, i) != null;
    }

    /** True when child i of b is a link with a real target. */
    public boolean isLinkRecord(LayoutBox b, int i) {
        byte[] r = getRecord(b, i);
        if (r == null || r[0] != LINK) return false;
        String h = attrString(r, hrefAttr);
        // A link with an empty href is not counted.
        return h != null && h.length() > 0;
    }

    public boolean isFocusable(LayoutBox b, int i) {
        byte[] r = getRecord(b, i);
        return r != null && isFocusable(r[0]);
    }

    /** Url of an encoded link record or url bytes. */
    public String decodeUrl(byte[] b) {
        if (b == null) return null;
        if (b.length > 3 && b[0] == LINK) return attrString(b, hrefAttr);
        return string(b);
    }

    /** Accepted content types of the focused file field. */
    public String getAccept() {
        Field f = this.handler.focusedField();
        return f == null ? null : f.accept;
    }

    /** Maximum length of the focused field. */
    public int getMaxSize() {
        Field f = this.handler.focusedField();
        return f == null ? -1 : f.maxLength;
    }

    /** Sets the value of the focused field. */
    public void setValue(char[] v) {
        select(v);
    }

    // ---- images ----

    public boolean hasImage(int ref) {
        return imageIndex(ref) >= 0;
    }

    /** Index in imageData of the data of image ref, -1 when there is none. */
    public int imageIndex(int ref) {
        // Shared data is looked up first, so an override always hides the image's own index.
        if (hasOverride(ref)) return getOverride(ref);
        if (ref < 0 || ref >= this.imageIndex.size()) return -1;
        Object o = this.imageIndex.elementAt(ref);
        return o == null ? -1 : ((Integer) o).intValue();
    }

    public boolean hasOverride(int ref) {
        return this.overrides.containsKey(new Integer(ref));
    }

    /** Image data index shared with an earlier image of the same source. */
    public int getOverride(int ref) {
        Object o = this.overrides.get(new Integer(ref));
        return o == null ? -1 : ((Integer) o).intValue();
    }

    /** Frame delay of an animated image in ms; 0 for still images. */
    public short imageDelay(int ref) {
        if (ref < 0 || ref >= this.imageDelays.size()) return 0;
        return (short) ((Integer) this.imageDelays.elementAt(ref)).intValue();
    }

    /** Next data index holding a frame of image ref after pos[0] (cycling); -1 when ref has no data. */
    public int findImage(int[] pos, int ref) {
        // The search starts after pos[0] and wraps round. Example: with 4 data entries and pos 3
        // it checks 0, 1, 2, 3. An entry is a frame of ref when it is ref's own start or, without
        // an override, when ref is the first id pointing to it.
        int start = imageIndex(ref);
        if (start < 0) return -1;
        int n = this.imageData.size();
        for (int k = 1; k <= n; k++) {
            int i = (pos[0] + k) % n;
            if (i == start || (hasOverride(ref) ? false : ownerOf(i) == ref)) {
                pos[0] = i;
                return i;
            }
        }
        return -1;
    }

    private int ownerOf(int token) {
        for (int r = 0; r < this.imageIndex.size(); r++) {
            Object o = this.imageIndex.elementAt(r);
            if (o != null && ((Integer) o).intValue() == token) return r;
        }
        return -1;
    }

    /**
     * True when loading image ref is over without a picture: its data was dropped after a bad
     * decode (ImageLoader), so the alt placeholder is drawn instead of a loading box.
     */
    public boolean isImageReady(int ref) {
        int t = imageIndex(ref);
        // An index that points at a dropped or missing data entry counts as done without a
        // picture.
        return t >= 0 && (t >= this.imageData.size() || this.imageData.elementAt(t) == null);
    }

    /** Images get their size from the CSS width and height unless the page is tiled. */
    public boolean usesStyleSize() {
        return !isTiled();
    }

    // =====================================================================================
    // zoom and coordinates
    // =====================================================================================

    public boolean isScaled() {
        return this.zoom != 256;
    }

    public boolean isZoomed() {
        return this.zoom != 256;
    }

    /** Zoomed out below 1:1: the overview, painted without borders and with tiled images. */
    public boolean isTiled() {
        return this.zoom < 256;
    }

    public boolean isPlainLayout() {
        return this.zoom == 256 && !isStripMode();
    }

    public int scale(int v) {
        return v * this.zoom >> 8;
    }

    public int scale(short v) {
        return scale((int) v);
    }

    public int zoom(int v) {
        return scale(v);
    }

    public int scaleWidth(int w) {
        return scale(w);
    }

    public int scaleOffset(int x) {
        return scale(x);
    }

    /** A view length in page units. */
    public int scaleHeight(int h) {
        // This is the inverse of scale. Example: zoom 128 with a view 300 high covers 600 page
        // units.
        return (h << 8) / this.zoom;
    }

    public int zoomedWidth(int w) {
        return (w << 8) / this.zoom;
    }

    public int zoomedHeight(int h) {
        return (h << 8) / this.zoom;
    }

    public int toViewX(int x) {
        // stripX is subtracted after scaling, so it is a shift in view pixels.
        return scale(x) - this.stripX;
    }

    public int toViewY(int y) {
        return scale(y);
    }

    public int toViewWidth(int w) {
        return scale(w);
    }

    public int toViewHeight(int h) {
        return scale(h);
    }

    public int fromViewY(int y) {
        return (y << 8) / this.zoom + this.scrollY;
    }

    /** Screen x to page x. */
    public int toBoardX(short sx) {
        // Example: sx 110, originX 10, zoom 512, scrollX 40 gives 100 * 256 / 512 + 40 = 90.
        return ((sx - originX()) << 8) / this.zoom + this.scrollX;
    }

    public int toBoardY(short sy) {
        return ((sy - originY()) << 8) / this.zoom + this.scrollY;
    }

    /** Page position of the caret at (x, y) in view coordinates. */
    public int[] cursorPosition(int x, int y) {
        return new int[] { scale(x) - scale(this.scrollX) + this.scrollX, scale(y) - scale(this.scrollY) + this.scrollY };
    }

    // =====================================================================================
    // modes
    // =====================================================================================

    public boolean isStripMode() {
        return this.layoutMode == 2;
    }

    public boolean isDocMode() {
        return this.keyMode == 2;
    }

    public boolean isScrollMode() {
        return this.keyMode == 3;
    }

    /** Pure scrolling pages that are taller than their view. */
    public boolean isScrollable() {
        return isScrollMode() && this.contentHeight > this.viewHeight;
    }

    public boolean isAtLeftEdge() {
        return this.scrollX <= 0;
    }

    public boolean isAtRightEdge() {
        return this.scrollX >= Math.max(0, this.contentWidth - this.viewWidth);
    }

    public boolean isAnimating() {
        return this.animation != 0 || this.scrollX != this.targetX || this.scrollY != this.targetY;
    }

    // =====================================================================================
    // scrolling
    // =====================================================================================

    private int maxScrollX() {
        // The view width is converted to page units so the limit holds at any zoom. Example:
        // content 1000, view 240 at zoom 512 allows up to 880.
        return Math.max(0, this.contentWidth - zoomedWidth(this.viewWidth));
    }

    private int maxScrollY() {
        return Math.max(0, this.contentHeight - zoomedHeight(this.viewHeight));
    }

    private void clampTargets() {
        // The target is clamped again after every change of content size, view size or target.
        this.targetX = (short) Math.max(0, Math.min(this.targetX, maxScrollX()));
        this.targetY = Math.max(0, Math.min(this.targetY, maxScrollY()));
    }

    /** Copies the scroll position into the view aliases and the pointer offset. */
    private void syncView() {
        // Every view alias follows the committed scroll position, not the target.
        this.originX = this.scrollX;
        this.originY = this.scrollY;
        this.homeY = this.scrollY;
        this.viewX = this.scrollX;
        this.viewY = this.scrollY;
        this.viewLeft = this.scrollX;
        this.viewTop = this.scrollY;
        this.scrollPos = this.scrollY;
        this.scrollTarget = this.targetY;
        // pointer points relative to the view plus this offset are page points (PointerController)
        this.offsetX = this.scrollX;
        this.offsetY = this.scrollY;
        this.zoomedViewTop = scale(this.scrollY);
        this.boardWidth = this.viewWidth;
        this.boardHeight = this.viewHeight;
        // zoomLeft is static, so it holds the view of whichever zoomed page synced last.
        if (isZoomed()) zoomLeft = scale(this.scrollX);
    }

    /** Clamps a vertical drag delta so the target stays inside the page. */
    public int clampScroll(int dy) {
        // The returned delta keeps the target inside the page. Example: targetY 50 with dy -80
        // returns -50.
        int y = Math.max(0, Math.min(this.targetY + dy, maxScrollY()));
        return y - this.targetY;
    }

    /** Sets the scroll target; commitScroll or the stack's animation moves the view there. */
    public void scrollTo(int x, int y) {
        this.targetX = (short) x;
        this.targetY = y;
        clampTargets();
    }

    /** Moves the target by dx, dy; true when it changed. */
    public boolean scrollBy(int dx, int dy) {
        short ox = this.targetX;
        int oy = this.targetY;
        scrollTo(this.targetX + dx, this.targetY + dy);
        return ox != this.targetX || oy != this.targetY;
    }

    public boolean scrollBy(int dx, int dy, boolean now) {
        boolean moved = scrollBy(dx, dy);
        if (now) commitScroll();
        return moved;
    }

    public void moveBy(int dx, int dy) {
        scrollBy(dx, dy, true);
    }

    public void moveTo(int x, int y) {
        scrollTo(x, y);
        commitScroll();
    }

    /** The view jumps to the target. */
    public void commitScroll() {
        this.scrollX = this.targetX;
        this.scrollY = this.targetY;
        syncView();
        this.version++;
    }

    public void setScrollX(int x) {
        scrollTo(x, this.targetY);
        commitScroll();
    }

    public void setScrollY(int y) {
        scrollTo(this.targetX, y);
        commitScroll();
    }

    public void setOffsetX(int x) {
        this.offsetX = x;
    }

    public void setOffsetY(int y) {
        this.offsetY = y;
    }

    /** Drag by dx, dy pixels of the screen; true when the view moved. */
    public boolean dragBy(int dx, int dy) {
        // Screen pixels become page units. Example: zoom 512 with dx 20 moves 10.
        boolean moved = scrollBy((dx << 8) / this.zoom, (dy << 8) / this.zoom);
        if (moved) commitScroll();
        return moved;
    }

    private int lineStep() {
        // A line is the font height + 2 or an eighth of the view, whichever is larger. Example:
        // font 14 with view 320 gives 40.
        return Math.max(StringUtil.fontHeight(this.font) + 2, this.viewHeight >> 3);
    }

    /** Scrolls one line up (dir 1) or down (dir -1) when doScroll; returns the repaint mask. */
    public int scrollLine(boolean doScroll, int dir) {
        if (!doScroll) return 0;
        // dir 1 scrolls up, so the target moves by -lineStep.
        return scrollBy(0, dir > 0 ? -lineStep() : lineStep()) ? 112 : 0;
    }

    /**
     * Strip and key paging: moves the view by dx, dy (positive is back). flag[0] comes back 1
     * when it moved, else 6 (2|4) when the stack let the focus leave the page (bit 1 set by
     * PageStack.handleSelectKey; the tab bar then takes it), else 0. scrollSide and
     * handleDocKey answer the same way.
     */
    public int pageScroll(int type, int key, int dx, int dy, int[] flag) {
        boolean moved = scrollBy(-dx, -dy);
        // flag[0] comes back 6 only when the caller set bit 1 and nothing moved. Any earlier value
        // is overwritten.
        if (flag != null && flag.length > 0) flag[0] = moved ? 1 : (flag[0] & 1) != 0 ? 6 : 0;
        return moved ? 112 : 0;
    }

    /** Side keys: scroll half a view sideways on wide pages, else a page down (1) or up (-1). */
    public int scrollSide(int dir, int type, int[] flag) {
        boolean moved;
        // Wide pages page sideways by half a view. Otherwise a page is one view minus one line, so
        // one line stays visible across the step.
        if (this.contentWidth > this.viewWidth) moved = scrollBy(dir * (this.viewWidth >> 1), 0);
        else moved = scrollBy(0, dir * Math.max(1, this.viewHeight - lineStep()));
        return scrolled(moved, flag);
    }

    /** The bottom (1) or top (-1) of the page, answered as scrollSide does. */
    public int scrollToEnd(int dir, int[] flag) {
        // The whole content height is used as the delta. scrollTo clamps it to the top or bottom.
        return scrolled(scrollBy(0, dir * Math.max(1, this.contentHeight)), flag);
    }

    /** After a key scroll: the focus goes to the first record in view; the answer of scrollSide. */
    private int scrolled(boolean moved, int[] flag) {
        // Focus moves to the first focusable record inside the new target view, not the old one.
        if (moved) {
            Object[] first = firstVisibleFocus();
            if (first != null) setFocusPos((LayoutBox) first[0], ((Integer) first[1]).intValue());
        }
        if (flag != null && flag.length > 0) flag[0] = moved ? 1 : (flag[0] & 1) != 0 ? 6 : 0;
        return moved ? 112 : 0;
    }

    /** Strip mode: moves to the next (1) or previous (-1) strip of one view height. */
    public boolean scrollStrip(int dir) {
        int old = this.stripOffset;
        // Strips are one view height in page units and stop where the last view ends. Example:
        // view 300 at zoom 256 with content 1000 gives offsets 0, 300, 600, then 700 (clamped from
        // 900).
        int viewH = scaleHeight(this.viewHeight);
        this.stripOffset = Math.max(0, Math.min(this.stripOffset + dir * viewH, Math.max(0, this.contentHeight - viewH)));
        this.stripBase = this.stripOffset;
        if (old == this.stripOffset) return false;
        scrollTo(this.targetX, this.stripOffset);
        return true;
    }

    /** Brings the focused record into view, or realigns the view to the page. */
    public void alignView() {
        int[] r = focusRect();
        if (r != null) ensureVisible(r);
        else clampTargets();
    }

    /** Moves the target so that rect {x, y, w, h} is inside the view. */
    private boolean ensureVisible(int[] r) {
        // When the rect is taller or wider than the view, its top or left edge is shown. Example:
        // a view 300 high and a rect at y 500 with height 400 put the target at 500.
        if (r == null) return false;
        int vh = zoomedHeight(this.viewHeight);
        int vw = zoomedWidth(this.viewWidth);
        int ty = this.targetY;
        int tx = this.targetX;
        // Above the view, the target moves up to the rect's top. Below the view, it moves just
        // enough to show the bottom, but never past the top.
        if (r[1] < ty) ty = r[1];
        else if (r[1] + r[3] > ty + vh) ty = Math.min(r[1], r[1] + r[3] - vh);
        if (r[0] < tx) tx = r[0];
        else if (r[0] + r[2] > tx + vw) tx = Math.min(r[0], r[0] + r[2] - vw);
        return scrollBy(tx - this.targetX, ty - this.targetY);
    }

    // =====================================================================================
    // focus
    // =====================================================================================

    /** Adopts an alias the callers wrote since the last sync, then copies the focus to all aliases. */
    private void syncFocus() {
        // The aliases are compared in this fixed order and the first one that differs from the
        // snapshot wins. If two aliases were written since the last sync, only the earlier one in
        // this chain is adopted. focusBlock and box are compared by box only, and keep focusIndex.
        if (this.focusBox != this.syncedBox || this.focusIndex != this.syncedIndex) setFocusPos(this.focusBox, this.focusIndex);
        else if (this.focusBlock != this.syncedBox) setFocusPos(this.focusBlock, this.focusIndex);
        else if (this.selBox != this.syncedBox || this.selIndex != this.syncedIndex) setFocusPos(this.selBox, this.selIndex);
        else if (this.selectedBox != this.syncedBox || this.selectedIndex != this.syncedIndex) setFocusPos(this.selectedBox, this.selectedIndex);
        else if (this.cursorBlock != this.syncedBox || this.cursorIndex != this.syncedIndex) setFocusPos(this.cursorBlock, this.cursorIndex);
        else if (this.box != this.syncedBox) setFocusPos(this.box, this.focusIndex);
    }

    void setFocusPos(LayoutBox b, int i) {
        // A null box always goes with index -1, so getRecord of the focus returns null. The cursor
        // and anchor fields keep their old values when the record has no position yet.
        if (b == null) i = -1;
        this.focusBox = this.focusBlock = this.selBox = this.selectedBox = this.cursorBlock = this.box = b;
        this.focusIndex = this.selIndex = this.selectedIndex = this.cursorIndex = i;
        // The snapshot must be taken together with the aliases, or the next syncFocus would see a
        // difference and refocus.
        this.syncedBox = b;
        this.syncedIndex = i;
        int[] r = b == null ? null : rectOf(b, i);
        if (r != null) {
            this.cursorX = r[0];
            this.cursorY = r[1];
            this.cursorRow = r[1];
            this.anchorX = r[0];
            this.anchorY = r[1];
        }
    }

    private byte[] focusRecord() {
        syncFocus();
        return getRecord(this.focusBox, this.focusIndex);
    }

    private int[] focusRect() {
        syncFocus();
        Vector v = getRecordRects(this.focusBox, this.focusIndex);
        return v == null || v.isEmpty() ? null : union(v);
    }

    /**
     * Entries are Object[]{record, rect}. An empty or null list gives null.
     */
    private static int[] union(Vector rects) {
        int[] u = null;
        if (rects == null) return null;
        for (int i = 0; i < rects.size(); i++) {
            int[] r = (int[]) ((Object[]) rects.elementAt(i))[1];
            if (u == null) u = new int[] { r[0], r[1], r[2], r[3] };
            else {
                int x2 = Math.max(u[0] + u[2], r[0] + r[2]);
                int y2 = Math.max(u[1] + u[3], r[1] + r[3]);
                u[0] = Math.min(u[0], r[0]);
                u[1] = Math.min(u[1], r[1]);
                u[2] = x2 - u[0];
                u[3] = y2 - u[1];
            }
        }
        return u;
    }

    /** Focuses the index-th focusable record of the page (row ignored: rows are counted in order). */
    public void setFocus(int row, int index) {
        // Records are counted from 0 in document order. An index past the last focusable record
        // clears the focus.
        LayoutBox[] b = { this.rootNode };
        int[] i = { -1 };
        int n = 0;
        while (this.store.next(this.rootNode, FOCUS_MASK, null, b, i, 1) != null) {
            if (n++ == index) {
                setFocusPos(b[0], i[0]);
                ensureVisible(focusRect());
                return;
            }
        }
        setFocusPos(null, -1);
    }

    /** Focus with keys: focuses the first (forward) or last focusable record; index >= 0 picks that one. */
    public int focus(boolean forward, int index) {
        if (index >= 0) {
            setFocus(0, index);
        } else {
            LayoutBox[] b = { this.rootNode };
            // Starting at childCount makes the first backward step land on the last child.
            int[] i = { forward ? -1 : this.rootNode.childCount };
            if (this.store.next(this.rootNode, FOCUS_MASK, null, b, i, forward ? 1 : -1) != null) setFocusPos(b[0], i[0]);
        }
        return 112;
    }

    public int activate(boolean forward, int index) {
        return focus(forward, index);
    }

    private Object[] firstVisibleFocus() {
        int[] view = { this.targetX, this.targetY, zoomedWidth(this.viewWidth), zoomedHeight(this.viewHeight) };
        LayoutBox[] b = { this.rootNode };
        int[] i = { -1 };
        if (this.store.next(this.rootNode, FOCUS_MASK, view, b, i, 1) == null) return null;
        return new Object[] { b[0], new Integer(i[0]) };
    }

    /**
     * Moves the focus to the next focusable record: dx or dy positive goes back, negative goes
     * forward. Only records up to one view beyond the current view are taken, so the caller
     * scrolls instead when the next link is far away. True when the focus moved.
     */
    public boolean moveFocus(int dx, int dy) {
        syncFocus();
        // A positive dx or dy goes back, opposite to the sign most callers would expect.
        int step = dx > 0 || dy > 0 ? -1 : 1;
        int vh = zoomedHeight(this.viewHeight);
        int[] cur = focusRect();
        LayoutBox[] b = { this.focusBox };
        int[] i = { this.focusIndex };
        // When the focus is out of view, moving forward from above the view jumps to the first
        // focusable record in view. With no focus at all, the walk starts from the page's start or
        // end.
        if (cur == null || cur[1] + cur[3] < this.targetY || cur[1] > this.targetY + vh) {
            // The focus is out of view: start from the edge of the view.
            Object[] first = firstVisibleFocus();
            if (first != null && step > 0) {
                if (cur != null && cur[1] < this.targetY || cur == null) {
                    setFocusPos((LayoutBox) first[0], ((Integer) first[1]).intValue());
                    ensureVisible(focusRect());
                    return true;
                }
            }
            if (cur == null) {
                b[0] = this.rootNode;
                i[0] = step > 0 ? -1 : this.rootNode.childCount;
            }
        }
        byte[] rec;
        while ((rec = this.store.next(this.rootNode, FOCUS_MASK, null, b, i, step)) != null) {
            // an image inside a link is one stop with its link
            if (rec[0] == IMAGE_BUTTON && linkOf(b[0], i[0]) != null) continue;
            Vector rects = getRecordRects(b[0], i[0]);
            if (rects == null || rects.isEmpty()) continue;
            int[] r = union(rects);
            // Moving stops at records more than one view beyond the current view: forward, tops
            // below targetY + 2 views; back, bottoms above targetY - 1 view. The caller then
            // scrolls instead.
            if (step > 0 ? r[1] > this.targetY + 2 * vh : r[1] + r[3] < this.targetY - vh) return false;
            setFocusPos(b[0], i[0]);
            ensureVisible(r);
            return true;
        }
        return false;
    }

    /** Doc mode keys: up and down move the caret by a line, the others move by record. */
    public int handleDocKey(int key, int type, int[] flag) {
        boolean moved;
        switch (key) {
            case 5:
                moved = moveCursor(0, -1);
                break;
            case 2:
                moved = moveCursor(0, 1);
                break;
            case 6:
                moved = moveFocus(0, -1);
                break;
            case 1:
                moved = moveFocus(0, 1);
                break;
            default:
                moved = false;
                break;
        }
        if (flag != null && flag.length > 0) flag[0] = moved ? 1 : (flag[0] & 1) != 0 ? 6 : 0;
        return moved ? 112 : 0;
    }

    /** Moves the caret to the text record on the next (dy 1) or previous (dy -1) line. */
    public boolean moveCursor(int dx, int dy) {
        syncFocus();
        // A record counts as the next line only when its top is below (or above) the caret's top.
        // Records on the same line are skipped.
        int step = dy < 0 || dx < 0 ? -1 : 1;
        LayoutBox[] b = { this.focusBox != null ? this.focusBox : this.rootNode };
        int[] i = { this.focusBox != null ? this.focusIndex : -1 };
        int y = this.cursorY;
        while (this.store.next(this.rootNode, TEXT_MASK, null, b, i, step) != null) {
            int[] r = rectOf(b[0], i[0]);
            if (r == null) continue;
            if (step > 0 ? r[1] > y : r[1] < y) {
                setFocusPos(b[0], i[0]);
                ensureVisible(r);
                return true;
            }
        }
        return false;
    }

    /** Runs the focused link or control; returns the repaint mask. */
    public int activate() {
        byte[] rec = focusRecord();
        if (rec == null) return 0;
        switch (rec[0]) {
            case LINK: {
                String href = getLinkHref();
                if (href == null) return 0;
                openUrl(href);
                return 2359418;
            }
            case IMAGE_BUTTON: {
                if (linkOf(this.focusBox, this.focusIndex) != null) {
                    openUrl(getLinkHref());
                    return 2359418;
                }
                // An image button outside a link submits the page's first form.
                return this.handler.send(null) ? 2359418 : 0;
            }
            case CHECKBOX:
            case RADIO:
            case BUTTON:
            case SELECT:
            case INPUT:
            case FILE:
                return this.handler.activateField(rec);
            default:
                // A start-page pane has no stack of its own: the tab showing it runs it, as openUrl does.
                if (rec[0] >= 45) return (this.owner != null ? this.owner : AppMidlet.getInstance().currentTab()).runRecordAction(rec, this);
                return 0;
        }
    }

    void openUrl(String href) {
        AppMidlet app = AppMidlet.getInstance();
        PageStack tab = this.owner != null ? this.owner : app.currentTab();
        app.openUrlInPage(href, 0, 0, tab);
    }

    // =====================================================================================
    // find and selection
    // =====================================================================================

    /** Finds text after the focus (case-insensitive); focuses and selects it. True when found. */
    public boolean find(String text) {
        if (text == null || text.length() == 0) return false;
        String needle = text.toLowerCase();
        LayoutBox[] b = { this.rootNode };
        int[] i = { -1 };
        // The search resumes after the last match only when there is both a focus and a selection;
        // otherwise it starts from the top. It resumes one character after the start of the
        // previous match in the same record. Example: a match at offset 12 of a record starting at
        // 10 resumes at index 3 of that record's text.
        boolean pastFocus = this.focusBox == null || this.selection == null;
        // the rest of the focused record is searched first (a second match in the same text)
        int from = 0;
        // Round two starts again from the top, so a match before the focus is still found. Round
        // two covers the whole page.
        for (int round = 0; round < 2; round++) {
            byte[] rec;
            while ((rec = this.store.next(this.rootNode, (1L << TEXT) | (1L << LINES), null, b, i, 1)) != null) {
                if (!pastFocus) {
                    if (b[0] != this.focusBox || i[0] != this.focusIndex) continue;
                    pastFocus = true;
                    from = this.selection[0] - textOffset(b[0], i[0]) + 1;
                }
                String t = LayoutBox.textOf(rec, this).toLowerCase();
                int at = t.indexOf(needle, Math.max(0, from));
                // The resume offset only applies to the focused record. Later records are searched
                // from their start.
                from = 0;
                if (at >= 0) {
                    setFocusPos(b[0], i[0]);
                    int base = textOffset(b[0], i[0]);
                    // Selection offsets are positions in getContent(), the same offsets textOffset
                    // and selectionIn use.
                    this.selection = new int[] { base + at, base + at + needle.length() };
                    ensureVisible(rectOf(b[0], i[0]));
                    this.version++;
                    return true;
                }
            }
            b[0] = this.rootNode;
            i[0] = -1;
            pastFocus = true;
        }
        return false;
    }

    /**
     * Sets the focused control from a chooser: for a list the chars are the chosen option
     * indices, for a text field they are its new text.
     */
    public void select(char[] v) {
        Field f = this.handler.focusedField();
        if (f == null || v == null) return;
        if (f.kind == SELECT) {
            // Chosen indices are kept only for a multiple list. selected always takes the first
            // char as an index, so an empty array leaves it unchanged.
            f.chosen = f.multiple ? v : null;
            if (v.length > 0) f.selected = v[0];
        } else {
            f.value = new String(v);
        }
        this.version++;
    }

    /** Scrolls the view so that page point x, y is its top left corner (a "#name" target). */
    public void selectRange(int x, int y) {
        scrollTo(x, y);
        this.version++;
    }

    /**
     * Page position {x, y} of child i of b, or of the first placed record after it when it has no
     * place itself (anchors, hidden fields); the view position when there is none.
     */
    public int[] range(LayoutBox b, int i) {
        int[] r = rectOf(b, i);
        LayoutBox[] bb = { b };
        int[] ii = { i };
        while (r == null && this.store.next(this.rootNode, -1L, null, bb, ii, 1) != null) r = rectOf(bb[0], ii[0]);
        // When no record from here on has a position, the result is the top of the view plus 2.
        return r == null ? new int[] { this.targetX, this.targetY + 2 } : new int[] { r[0], r[1] };
    }

    /** The selection's range in the text of rec when rec is the focused record holding it (find), else null. */
    public int[] selectionIn(byte[] rec) {
        // The comparison is by identity: only the focused record's own array matches.
        if (this.selection == null || rec == null || rec != focusRecord()) return null;
        int base = textOffset(this.focusBox, this.focusIndex);
        return new int[] { this.selection[0] - base, this.selection[1] - base };
    }

    /** Offset in getContent() where the text of child i of b starts. */
    private int textOffset(LayoutBox target, int ti) {
        int[] at = new int[1];
        text(target, ti, at);
        return at[0];
    }

    // =====================================================================================
    // rectangles
    // =====================================================================================

    /** Absolute x of the content origin of b. */
    static int absX(LayoutBox b) {
        int x = 0;
        // The x is summed through each parent's slot up to the root, so a box must be in its
        // parent's children.
        for (LayoutBox n = b; n.parent != null; n = n.parent) x += n.parent.childX[n.parent.indexOfChild(n)];
        return x;
    }

    static int absY(LayoutBox b) {
        int y = 0;
        for (LayoutBox n = b; n.parent != null; n = n.parent) y += n.parent.childY[n.parent.indexOfChild(n)];
        return y;
    }

    /** Page rect {x, y, w, h} of child i of b; for wrapped text the bounds of all its lines. */
    public int[] rectOf(LayoutBox b, int i) {
        byte[] rec = getRecord(b, i);
        if (rec == null) return null;
        if (rec[0] == LINES) {
            Vector v = linesAt(b, i);
            return v == null || v.isEmpty() ? null : union(v);
        }
        int x = b.childX[i];
        int y = b.childY[i];
        // 4095 and 2^20 - 1 are the fill values addChild gives a slot that was never placed. Such
        // a record has no rect, and callers skip it or fall back.
        if (x == 4095 || y == (1 << 20) - 1) return null;
        return new int[] { absX(b) + x, absY(b) + y, b.childW[i], b.childH[i] };
    }

    /** Page rect of line n of child i of b. */
    public int[] rectOfLine(LayoutBox b, int i, int line) {
        Vector v = linesAt(b, i);
        if (v == null || v.isEmpty()) return rectOf(b, i);
        // A line number outside the range is clamped to the first or last line.
        return (int[]) ((Object[]) v.elementAt(Math.max(0, Math.min(line, v.size() - 1))))[1];
    }

    /** Object[]{record, int[4] page rect} per line of child i of b. */
    public Vector linesAt(LayoutBox b, int i) {
        byte[] rec = getRecord(b, i);
        if (rec == null) return null;
        Vector v = new Vector();
        if (rec[0] == LINES) {
            short[] xs = b.getLineXs(i, this);
            int[] ys = b.getLineYs(i, this);
            short[] ws = b.getLineWidths(i, this);
            int[] hs = b.getLineHeights(i, this);
            if (xs == null || ys == null || ws == null || hs == null) return v;
            int ax = absX(b), ay = absY(b);
            for (int k = 0; k < xs.length; k++) v.addElement(new Object[] { rec, new int[] { ax + xs[k], ay + ys[k], ws[k], hs[k] } });
        } else {
            int[] r = rectOf(b, i);
            if (r != null) v.addElement(new Object[] { rec, r });
        }
        return v;
    }

    /** Rects of child i of b; a link gives the rects of all the records it spans. */
    public Vector getRecordRects(LayoutBox b, int i) {
        byte[] rec = getRecord(b, i);
        if (rec == null) return null;
        // Only a LINK record spans other records. The rects of the records up to its end marker
        // are collected, and the LINK record itself adds none.
        if (rec[0] != LINK) return linesAt(b, i);
        Vector v = new Vector();
        for (int k = i + 1; k < b.childCount; k++) {
            byte[] r = childAt(b, k);
            if (r[0] == LINK_END) break;
            Vector l = linesAt(b, k);
            for (int n = 0; l != null && n < l.size(); n++) v.addElement(l.elementAt(n));
        }
        return v;
    }

    public Vector getFocusRects() {
        syncFocus();
        return getRecordRects(this.focusBox, this.focusIndex);
    }

    /** Rects of child i of b, as getRecordRects. */
    public Vector getElements(LayoutBox b, int i) {
        return getRecordRects(b, i);
    }

    /** Rect of the focus or caret, for repainting. */
    public int[] getCursorRect() {
        int[] r = focusRect();
        // Without a focus rect, the caret is 2 pixels wide and one font line high at the cursor
        // position.
        return r != null ? r : new int[] { this.cursorX, this.cursorY, 2, StringUtil.fontHeight(this.font) };
    }

    /** True when child i of b overlaps the view rect x, y, w, h (mode is unused by plain pages). */
    public boolean isVisible(LayoutBox b, int i, int x, int y, int w, int h, int mode) {
        // No box holds the root (its background image), which spans the page.
        if (b == null) return true;
        int[] r = rectOf(b, i);
        return r != null && r[0] < x + w && r[0] + r[2] > x && r[1] < y + h && r[1] + r[3] > y;
    }

    // =====================================================================================
    // painting
    // =====================================================================================

    /** Paints the page content inside each dirty rect (page coordinates). */
    public void paint(Graphics2 g, Vector dirty) {
        // Layout is brought up to date before the first paint, but only for a finished page; while
        // building, layoutDirty would return anyway.
        if (this.loaded) layoutDirty();
        syncView();
        for (int k = 0; k < dirty.size(); k++) {
            int[] r = (int[]) dirty.elementAt(k);
            g.pushClip();
            // The clip is set in view coordinates before translating. The root then paints in page
            // coordinates inside the dirty rect.
            g.clipRect(r[0] - this.scrollX, r[1] - this.scrollY, r[2], r[3]);
            g.translate(-this.scrollX, -this.scrollY);
            // the page background first: what was drawn there before (a scrolled frame) goes
            g.setColor(backgroundColor());
            g.fillRect(r[0], r[1], r[2], r[3]);
            this.rootNode.paintSelf(g, this, r[0], r[1], r[2], r[3], 2);
            // The translation is undone before the clip is popped, so the caller's origin and clip
            // come back as they were.
            g.translate(this.scrollX, this.scrollY);
            g.popClip();
        }
        this.renderCount++;
        this.needsPaint = false;
    }

    /** Background of the page: the colour of its root style, else the theme's page colour (1). */
    private int backgroundColor() {
        int idx = this.rootNode == null || this.rootNode.data == null ? -1 : LayoutBox.findAttrOf(this.rootNode.data);
        // Night mode ignores the page's own background. A colour of 0 counts as unset and also
        // falls back to the theme colour.
        int c = idx < 0 || AppConfig.isNightMode() ? 0 : this.styles.get(idx, 0);
        return c != 0 ? c : AppConfig.colors[1];
    }

    /** Draws the focus frame over the page. */
    public void paintOverlay(Graphics2 g, int flag) {
        Vector v = getFocusRects();
        if (v == null) return;
        g.setColor(AppConfig.colors[2]);
        for (int k = 0; k < v.size(); k++) {
            int[] r = (int[]) ((Object[]) v.elementAt(k))[1];
            g.drawRect(toViewX(r[0] - this.scrollX), toViewY(r[1] - this.scrollY), toViewWidth(r[2]), toViewHeight(r[3]));
        }
    }

    /** Draws the caret in doc mode. */
    public void paintCursor(Graphics2 g) {
        if (!isDocMode()) return;
        int[] r = getCursorRect();
        g.setColor(AppConfig.colors[2]);
        g.fillRect(toViewX(r[0] - this.scrollX), toViewY(r[1] - this.scrollY), 2, toViewHeight(r[3]));
    }

    private static int screenWidth() {
        AppMidlet app = AppMidlet.getInstance();
        // Without the canvas, a 240 x 320 screen is assumed.
        return app == null ? 240 : app.getWidth();
    }

    private static int screenHeight() {
        AppMidlet app = AppMidlet.getInstance();
        return app == null ? 320 : app.getHeight();
    }

    // =====================================================================================
    // saved pages
    // =====================================================================================

    private static final int MAGIC = 0x55504731;

    /** Writes the page: meta data, texts, styles, images, form fields and the content tree. */
    public void write(DataOutputStream out) throws IOException {
        // The order written here must match load exactly: meta, texts, styles, images, forms, then
        // the tree.
        out.writeInt(MAGIC);
        out.writeUTF(this.url == null ? "" : this.url);
        out.writeUTF(this.title == null ? "" : this.title);
        out.writeUTF(this.baseUrl == null ? "" : this.baseUrl);
        out.writeInt(this.flags);
        out.writeInt(this.keyMode);
        out.writeInt(this.layoutMode);
        out.writeInt(this.texts.size());
        for (int i = 0; i < this.texts.size(); i++) out.writeUTF((String) this.texts.elementAt(i));
        this.styles.write(out);
        out.writeInt(this.imageSources.size());
        for (int i = 0; i < this.imageSources.size(); i++) {
            writeBytes(out, (byte[]) this.imageSources.elementAt(i));
            int t = imageIndex(i);
            // An image that shares data through overrides is saved without data. Loading registers
            // the same sources again in order, and registerImage then restores the sharing.
            writeBytes(out, t >= 0 && !hasOverride(i) ? (byte[]) this.imageData.elementAt(t) : null);
        }
        this.handler.write(out);
        writeBox(out, this.rootNode);
    }

    public void save(DataOutputStream out) throws IOException {
        write(out);
    }

    /** Reads a page written by write; the caller lays it out (layout, finishLoad). */
    public void load(DataInputStream in) throws IOException {
        // The magic number is checked before reset, so a stream that is not a saved page leaves
        // the current content as it was.
        if (in.readInt() != MAGIC) throw new IOException("not a saved page");
        // reset keeps meta data, so the saved base url is only taken when it is not empty.
        // Otherwise the base url that was already set stays.
        reset();
        setUrl(emptyToNull(in.readUTF()));
        this.title = emptyToNull(in.readUTF());
        String base = emptyToNull(in.readUTF());
        if (base != null) this.baseUrl = base;
        this.flags = in.readInt();
        this.keyMode = in.readInt();
        this.layoutMode = in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) this.texts.addElement(in.readUTF());
        this.styles.read(in);
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            byte[] src = readBytes(in);
            // Loaded images are registered with size 0, so their size comes from the resource
            // cache or from their data.
            registerImage(src, readBytes(in), 0, 0);
        }
        this.handler.read(in);
        LayoutBox root = readBox(in);
        setRootBox(root);
        this.current = root;
        this.lastBox = root;
        // Fields are bound to records only after the new tree is in place. Before that, field.box
        // still points into the old tree.
        this.handler.rebind();
    }

    private static String emptyToNull(String s) {
        // write stores a null string as "", so this maps it back. A real empty title or url also
        // becomes null.
        return s.length() == 0 ? null : s;
    }

    static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            // A length of -1 marks null, so null and an empty array are told apart.
            out.writeInt(-1);
            return;
        }
        out.writeInt(b.length);
        out.write(b);
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static void writeBox(DataOutputStream out, LayoutBox b) throws IOException {
        writeBytes(out, b.data);
        out.writeShort(b.childCount);
        for (int i = 0; i < b.childCount; i++) {
            Object c = b.children[i];
            if (c instanceof LayoutBox) {
                out.writeByte(1);
                writeBox(out, (LayoutBox) c);
            } else {
                out.writeByte(0);
                byte[] rec = (byte[]) c;
                writeBytes(out, rec);
                // fixed leaf sizes (rows, images, controls); text is measured again
                out.writeShort(isTextTag(rec[0]) ? 0 : b.childW[i]);
                // Text leaves are saved with size 0 and so come back unsized. readBox only sets
                // sizes that are above zero.
                out.writeInt(isTextTag(rec[0]) ? 0 : b.childH[i]);
            }
        }
    }

    private LayoutBox readBox(DataInputStream in) throws IOException {
        LayoutBox b = new LayoutBox();
        b.data = readBytes(in);
        // The child count is read as a signed short, matching writeShort. A box with more than
        // 32767 children does not round-trip.
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            if (in.readByte() == 1) {
                addChild(b, readBox(in));
            } else {
                byte[] rec = readBytes(in);
                // Wrapped text is saved as one-line text with no line table, because the line
                // tables are not saved. The next layout wraps it again.
                if (rec[0] == LINES) {
                    // wrapped text is stored as one-line text; layout wraps it again
                    rec[0] = TEXT;
                    LayoutBox.writeFieldInt(rec, textFields, 1, -1);
                }
                int k = addChild(b, rec);
                int w = in.readShort();
                int h = in.readInt();
                if (w > 0 || h > 0) b.setChildSize(k, w, h);
            }
        }
        return b;
    }

    // =====================================================================================
    // nested helpers
    // =====================================================================================

    /** The left and right soft-key commands of a page; null ones fall back to the defaults. */
    public static final class SoftKeys {
        public Command2 leftCommand;
        public Command2 rightCommand;
    }

    /** One form field: name, value and the record that shows it. */
    public static final class Field {
        public int id;
        public byte kind;
        public int formId;
        public String name;
        public String value;
        public String label;
        public String accept;
        public boolean checked;
        public boolean multiple;
        public int selected = -1;
        /** Chosen option indices of a multiple list, or null. */
        public char[] chosen;
        public int maxLength = -1;
        public int rows = 1;
        public int style;
        public String initialValue;
        public boolean initialChecked;
        public int initialSelected = -1;
        public Vector options;
        public LayoutBox box;
        public int index = -1;
        /** Address a control made by createControl opens when it is outside any form, or null. */
        public String action;
    }

    /**
     * The forms of a page: fields, values and submission. Board.handler, form and source all
     * refer to this object.
     */
    public static final class Forms {
        private final Board board;
        /** Field per field id. */
        public final Vector fields = new Vector();
        /** String[]{action, method, charset, encoding ("multipart" or "")} per form id. */
        public final Vector forms = new Vector();
        private int open = -1;
        public boolean submitted;

        Forms(Board board) {
            this.board = board;
        }

        void clear() {
            this.fields.removeAllElements();
            this.forms.removeAllElements();
            this.open = -1;
            this.submitted = false;
        }

        int currentForm() {
            return this.open;
        }

        void beginForm(String action, int method, int enc, String charset) {
            this.open = this.forms.size();
            // Only method 1 is "post" and only enc 1 is "multipart". Any other value gives "get"
            // or an empty encoding.
            this.forms.addElement(new String[] { action, method == 1 ? "post" : "get", charset, enc == 1 ? "multipart" : "" });
        }

        void endForm() {
            this.open = -1;
        }

        Field newField(byte kind, String name, String value, boolean checked) {
            Field f = new Field();
            // Field ids are list indices, so field(id) is a plain lookup.
            f.id = this.fields.size();
            f.kind = kind;
            f.formId = this.open;
            f.name = name;
            f.value = value;
            f.checked = checked;
            f.initialValue = value;
            f.initialChecked = checked;
            this.fields.addElement(f);
            return f;
        }

        Field field(int id) {
            return id < 0 || id >= this.fields.size() ? null : (Field) this.fields.elementAt(id);
        }

        Field lastField() {
            return this.fields.isEmpty() ? null : (Field) this.fields.lastElement();
        }

        /** The field shown by a control record, or null. */
        public Field fieldOf(byte[] rec) {
            if (rec == null) return null;
            switch (rec[0]) {
                case INPUT:
                    return field(LayoutBox.readFieldInt(rec, inputField, 0));
                case FILE:
                    return field(LayoutBox.readFieldInt(rec, fileFields, 1));
                case BUTTON:
                    return field(LayoutBox.readFieldInt(rec, buttonFields, 1));
                case RADIO:
                case CHECKBOX:
                case SELECT:
                case HIDDEN:
                    return field(LayoutBox.readFieldInt(rec, controlField, 0));
                default:
                    return null;
            }
        }

        Field focusedField() {
            return fieldOf(this.board.focusRecord());
        }

        /** The value shown by a control record ("1"/"0" for check boxes and radios). */
        public char[] valueOf(byte[] rec) {
            Field f = fieldOf(rec);
            if (f == null) return new char[] { '0' };
            // A record without a field reads as "0".
            if (f.kind == CHECKBOX || f.kind == RADIO) return new char[] { f.checked ? '1' : '0' };
            if (f.kind == SELECT) return selectedText(f.options, rec).toCharArray();
            return f.value == null ? new char[0] : f.value.toCharArray();
        }

        /** The label of a button record. */
        public String labelOf(byte[] rec) {
            Field f = fieldOf(rec);
            return f == null ? "" : f.label != null ? f.label : f.value != null ? f.value : "";
        }

        /** The option list of a select record: String[]{label, value} per option. */
        public Vector optionsOf(byte[] rec) {
            Field f = fieldOf(rec);
            return f == null || f.options == null ? new Vector() : f.options;
        }

        /** The label of the selected option. */
        public String selectedText(Vector options, byte[] rec) {
            Field f = fieldOf(rec);
            if (f == null || options == null || f.selected < 0 || f.selected >= options.size()) return "";
            return ((String[]) options.elementAt(f.selected))[0];
        }

        /**
         * {names, values} of the fields of the page, as the internal pages read them back: an
         * unchecked check box is there with the value "" (settings pages turn options off by it).
         */
        public String[][] getValues() {
            // -2 selects every form. Unchecked boxes are listed with "" so settings pages see them
            // turned off.
            return values(-2, true);
        }

        public String[][] getFormFields() {
            return getValues();
        }

        public String[][] getNameValues() {
            return getValues();
        }

        public String[][] toArrays() {
            return getValues();
        }

        /** Puts every field back to the value it was built with. */
        public void reset() {
            for (int i = 0; i < this.fields.size(); i++) {
                Field f = (Field) this.fields.elementAt(i);
                f.value = f.initialValue;
                f.checked = f.initialChecked;
                f.selected = f.initialSelected;
                f.chosen = null;
            }
            this.submitted = false;
            this.board.version++;
        }

        public String[][] getFormData() {
            return getValues();
        }

        public String[][] getFields() {
            return getValues();
        }

        /**
         * {names, values} of the fields of form formId (-2 every form); unchecked check boxes
         * are left out, or with allBoxes given as "".
         */
        String[][] values(int formId, boolean allBoxes) {
            Vector n = new Vector();
            Vector v = new Vector();
            for (int i = 0; i < this.fields.size(); i++) {
                Field f = (Field) this.fields.elementAt(i);
                // Fields without a name are never sent, including option boxes from setOption.
                // Buttons are left out here; send adds only the pressed one.
                if (f.name == null || (formId != -2 && f.formId != formId)) continue;
                if (f.kind == BUTTON) continue;
                // File fields go as files (send puts them in the request's extra fields).
                if (f.kind == FILE) continue;
                if (f.kind == RADIO && !f.checked) continue;
                if (f.kind == CHECKBOX && !f.checked) {
                    if (allBoxes) {
                        n.addElement(f.name);
                        v.addElement("");
                    }
                    continue;
                }
                // A multiple list sends one name and value pair per chosen index. Indices beyond
                // the option list are skipped.
                if (f.kind == SELECT && f.chosen != null) {
                    for (int k = 0; k < f.chosen.length; k++) {
                        if (f.chosen[k] >= f.options.size()) continue;
                        n.addElement(f.name);
                        v.addElement(((String[]) f.options.elementAt(f.chosen[k]))[1]);
                    }
                    continue;
                }
                String val = f.value;
                if (f.kind == SELECT) {
                    // A list with no valid selection sends "".
                    val = f.selected >= 0 && f.selected < f.options.size() ? ((String[]) f.options.elementAt(f.selected))[1] : "";
                }
                n.addElement(f.name);
                v.addElement(val == null ? "" : val);
            }
            String[][] r = new String[2][n.size()];
            n.copyInto(r[0]);
            v.copyInto(r[1]);
            return r;
        }

        /** The fields of form formId (every field when no form was declared). */
        public Vector getEntries(int formId) {
            Vector r = new Vector();
            for (int i = 0; i < this.fields.size(); i++) {
                Field f = (Field) this.fields.elementAt(i);
                // When the page declared no form, every field is returned whatever its form id.
                if (f.formId == formId || this.forms.isEmpty()) r.addElement(f);
            }
            return r;
        }

        /** Sets the value of the field named name among entries. */
        public void setValue(Vector entries, String name, String value) {
            for (int i = 0; i < entries.size(); i++) {
                Field f = (Field) entries.elementAt(i);
                // Only the first field with that name is set. name must not be null.
                if (name.equals(f.name)) {
                    f.value = value;
                    this.board.version++;
                    return;
                }
            }
        }

        /** Sets the value of the field named name. */
        public void fill(String name, String value) {
            setValue(this.fields, name, value);
        }

        /**
         * Finds the record of the first field with the given field id mask (the option bit set by
         * Board.setOption) under boxes[0] from index[0]; updates both and returns the record.
         */
        public byte[] findElement(LayoutBox[] boxes, int[] index, int mask) {
            for (int i = 0; i < this.fields.size(); i++) {
                Field f = (Field) this.fields.elementAt(i);
                if ((f.kind == CHECKBOX || f.kind == RADIO) && f.box != null && (mask == 0 || f.id == this.fields.size() - 1 || f.id == mask || i >= index[0])) {
                    boxes[0] = f.box;
                    index[0] = f.index;
                    return Board.getRecord(f.box, f.index);
                }
            }
            return null;
        }

        /**
         * Focuses child i of b (no box keeps the focus as it is); mode 1 also scrolls it into
         * view, mode 2 puts it at the top.
         */
        public void focus(LayoutBox b, int i, int mode) {
            if (b == null || i < 0) return;
            this.board.setFocusPos(b, i);
            int[] r = this.board.rectOf(b, i);
            if (r == null) return;
            // Mode 2 scrolls the record's top to the top of the view. Other modes only move the
            // focus.
            if (mode == 2) this.board.scrollTo(this.board.targetX, r[1]);
            else if (mode == 1) this.board.ensureVisible(r);
        }

        /** Runs a form control; returns the repaint mask. */
        int activateField(byte[] rec) {
            Field f = fieldOf(rec);
            if (f == null) return 0;
            // The folder field of the download and save forms opens the folder chooser, a file
            // field the file chooser (FileBrowser modes 1 and 2).
            if ("dwurl".equals(f.name)) {
                AppMidlet.getInstance().chooseFolder(this.board);
                return 0;
            }
            if (f.kind == FILE) {
                AppMidlet.getInstance().chooseFile();
                return 0;
            }
            switch (f.kind) {
                case CHECKBOX:
                    f.checked = !f.checked;
                    break;
                case RADIO:
                    for (int i = 0; i < this.fields.size(); i++) {
                        Field o = (Field) this.fields.elementAt(i);
                        // Radios are grouped by name across the whole page, not per form. Every
                        // radio with that name is unchecked before this one is checked.
                        if (o.kind == RADIO && o.name != null && o.name.equals(f.name)) o.checked = false;
                    }
                    f.checked = true;
                    break;
                case SELECT: {
                    // The options open as a list page; the choice comes back through
                    // Board.select and submit (PageStack.onListSelect).
                    Vector rows = new Vector();
                    for (int k = 0; f.options != null && k < f.options.size(); k++) {
                        // A multiple list marks every chosen index. A single list marks only the
                        // selected one.
                        boolean on = f.chosen != null ? contains(f.chosen, k) : k == f.selected;
                        rows.addElement(new Object[] { ((String[]) f.options.elementAt(k))[0], null, new int[] { on ? 1 : 0 } });
                    }
                    if (rows.isEmpty()) return 0;
                    PageStack.openVectorPage(rows, f.multiple ? 5 : 0);
                    return 0;
                }
                case BUTTON:
                    if (f.formId < 0 && f.action != null && f.action.length() > 0) {
                        // a control outside any form opens its address
                        this.board.openUrl(StringUtil.resolveUrl(this.board.baseUrl != null ? this.board.baseUrl : this.board.url, f.action));
                        return 2359418;
                    }
                    return send(f) ? 2359418 : 0;
                default:
                    // the input box opens over the field (mode 0, a form field of the page); the
                    // text typed there is added to the field (Board.appendChars)
                    prepare(rec);
                    // The input box may take only what still fits. Example: maxLength 10 with
                    // value "abc" leaves 7. With no maximum (0 or -1), it allows 1024.
                    int left = f.maxLength <= 0 ? 1024 : Math.max(0, f.maxLength - (f.value == null ? 0 : f.value.length()));
                    InputBox.getInstance().show((byte) 0, (byte) 0, "", left, 0);
                    return 256;
            }
            this.board.version++;
            return 112;
        }

        /** Places the input box over an input record (it scrolls the record into view). */
        public void prepare(byte[] rec) {
            AppMidlet.getInstance().scrollToBytes(rec);
        }

        private static boolean contains(char[] a, int k) {
            for (int i = 0; i < a.length; i++) if (a[i] == k) return true;
            return false;
        }

        /**
         * Submits by a record or field: a list or text field only takes its new value (the
         * page repaints); a button, image button or null sends the form. True when done.
         */
        public boolean submit(Object by) {
            Field f = by instanceof Field ? (Field) by : fieldOf(by instanceof byte[] ? (byte[]) by : this.board.focusRecord());
            // Lists, inputs and boxes only repaint with their new value. Only buttons, hidden
            // fields or no field reach send.
            if (f != null && f.kind != BUTTON && f.kind != HIDDEN) {
                this.board.fieldChanged(f);
                return true;
            }
            return send(f);
        }

        /**
         * Sends the form of field f (the first form when f is null): a get form adds the fields
         * to the action as a query, a post form sends them as an urlencoded (or multipart) body.
         * True when a request started.
         */
        boolean send(Field f) {
            // With no field, the first form is used. A field outside any form has formId -1 and
            // sends nothing.
            int formId = f != null ? f.formId : this.forms.isEmpty() ? -1 : 0;
            if (formId < 0 || formId >= this.forms.size()) return false;
            String[] fm = (String[]) this.forms.elementAt(formId);
            String[][] nv = values(formId, false);
            String[] names = nv[0];
            String[] vals = nv[1];
            // Only the pressed button is sent, with its label as the value, and only when it has a
            // name.
            if (f != null && f.kind == BUTTON && f.name != null) {
                names = new String[nv[0].length + 1];
                vals = new String[names.length];
                System.arraycopy(nv[0], 0, names, 0, nv[0].length);
                System.arraycopy(nv[1], 0, vals, 0, nv[1].length);
                names[nv[0].length] = f.name;
                vals[nv[0].length] = f.label == null ? "" : f.label;
            }
            String action = StringUtil.resolveUrl(this.board.baseUrl != null ? this.board.baseUrl : this.board.url, fm[0] == null ? "" : fm[0]);
            // The chosen files of the form: names and paths, read by the loader into file parts.
            Vector fileNames = new Vector();
            Vector filePaths = new Vector();
            for (int i = 0; i < this.fields.size(); i++) {
                Field ff = (Field) this.fields.elementAt(i);
                if (ff.kind == FILE && ff.formId == formId && ff.name != null && !StringUtil.isEmpty(ff.value)) {
                    fileNames.addElement(ff.name);
                    filePaths.addElement(ff.value);
                }
            }
            String[] extraNames = null;
            String[] extraValues = null;
            if (!fileNames.isEmpty()) {
                extraNames = new String[fileNames.size()];
                extraValues = new String[filePaths.size()];
                fileNames.copyInto(extraNames);
                filePaths.copyInto(extraValues);
            }
            Object[] request = PageFactory.buildForm(action, 0, fm[2], null, 0, 0, names, vals, extraNames, extraValues, this.board.url);
            // formType: -1 get (the fields go into the query), 0 urlencoded post, 1 multipart post
            ((int[]) request[9])[3] = !"post".equals(fm[1]) ? -1 : "multipart".equals(fm[3]) ? 1 : 0;
            this.submitted = true;
            AppMidlet app = AppMidlet.getInstance();
            PageStack tab = this.board.owner != null ? this.board.owner : app.currentTab();
            app.startRequest(request, PageFactory.createLoader(tab, this.board, 0, PageFactory.createPage(0)));
            return true;
        }

        /** Opens a link record (kind 14) of this page in tab; false for other records. */
        public boolean handle(PageStack tab, byte[] rec) {
            if (rec == null || rec[0] != LINK) return false;
            String h = attrString(rec, hrefAttr);
            if (h == null || h.length() == 0) return false;
            AppMidlet.getInstance().openUrlInPage(StringUtil.resolveUrl(this.board.baseUrl != null ? this.board.baseUrl : this.board.url, h), 0, 0, tab);
            return true;
        }

        /** An image that ships with the application ("ext:li:N") or is in the page. */
        public Image loadLocalImage(String src) {
            if (src == null) return null;
            // The number follows the 7-character prefix.
            if (src.startsWith("ext:li:")) return Resources.getImage(StringUtil.parseInt(src.substring(7)));
            for (int i = 0; i < this.board.imageSources.size(); i++) {
                if (src.equals(string((byte[]) this.board.imageSources.elementAt(i)))) {
                    byte[] b = this.board.store.get(i);
                    return b == null ? null : Image.createImage(b, 0, b.length);
                }
            }
            return null;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(this.forms.size());
            for (int i = 0; i < this.forms.size(); i++) {
                String[] fm = (String[]) this.forms.elementAt(i);
                for (int k = 0; k < 4; k++) out.writeUTF(fm[k] == null ? "" : fm[k]);
            }
            out.writeInt(this.fields.size());
            for (int i = 0; i < this.fields.size(); i++) {
                Field f = (Field) this.fields.elementAt(i);
                out.writeByte(f.kind);
                out.writeInt(f.formId);
                out.writeUTF(f.name == null ? "" : f.name);
                out.writeUTF(f.value == null ? "" : f.value);
                out.writeUTF(f.label == null ? "" : f.label);
                out.writeBoolean(f.checked);
                out.writeInt(f.selected);
                out.writeInt(f.style);
                out.writeInt(f.maxLength);
                int n = f.options == null ? -1 : f.options.size();
                out.writeInt(n);
                for (int k = 0; k < n; k++) {
                    String[] o = (String[]) f.options.elementAt(k);
                    out.writeUTF(o[0] == null ? "" : o[0]);
                    out.writeUTF(o[1] == null ? "" : o[1]);
                }
            }
        }

        void read(DataInputStream in) throws IOException {
            clear();
            int n = in.readInt();
            // The order is action, method, charset (null when empty), encoding, as Forms.write
            // wrote them.
            for (int i = 0; i < n; i++) this.forms.addElement(new String[] { in.readUTF(), in.readUTF(), emptyToNull(in.readUTF()), in.readUTF() });
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                Field f = newField(in.readByte(), null, null, false);
                f.formId = in.readInt();
                f.name = emptyToNull(in.readUTF());
                f.value = emptyToNull(in.readUTF());
                f.label = emptyToNull(in.readUTF());
                f.checked = in.readBoolean();
                f.selected = in.readInt();
                f.style = in.readInt();
                f.maxLength = in.readInt();
                // The loaded values become the values that reset() goes back to.
                f.initialValue = f.value;
                f.initialChecked = f.checked;
                f.initialSelected = f.selected;
                int m = in.readInt();
                if (m >= 0) {
                    f.options = new Vector();
                    for (int k = 0; k < m; k++) f.options.addElement(new String[] { in.readUTF(), in.readUTF() });
                }
            }
        }

        /** After loading: binds each field to the record that shows it. */
        void rebind() {
            LayoutBox[] b = { this.board.rootNode };
            int[] i = { -1 };
            byte[] rec;
            // Mask -1 visits every record kind, so every control record binds its field.
            while ((rec = this.board.store.next(this.board.rootNode, -1L, null, b, i, 1)) != null) {
                Field f = fieldOf(rec);
                if (f != null) {
                    f.box = b[0];
                    f.index = i[0];
                }
            }
        }
    }

    /**
     * Walks the content tree in document order and looks up image data. Board.store, factory,
     * renderer and rangeFinder all refer to this object.
     */
    public static final class Walker {
        private final Board board;
        /** int[]{w, h} per image id whose size is known. */
        final Hashtable sizes = new Hashtable();

        Walker(Board board) {
            this.board = board;
        }

        /**
         * From position (box[0], idx[0]) steps through the subtree of root in document order
         * (step 1 forward, -1 back; containers come before their children) to the next record
         * whose kind is in mask and, when rect is given, whose bounds overlap rect. Updates box
         * and idx and returns the record, or null at the end.
         */
        public byte[] next(LayoutBox root, long mask, int[] rect, LayoutBox[] box, int[] idx, int step) {
            // A forward step into a non-empty box goes to its first child, so a container is met
            // before its children. An empty child box is treated as a leaf. The root's own record
            // is never returned, because leaving the root ends the walk.
            LayoutBox b = box[0] == null ? root : box[0];
            int i = idx[0];
            while (true) {
                if (step > 0) {
                    Object c = i >= 0 && i < b.childCount ? b.children[i] : null;
                    if (c instanceof LayoutBox && ((LayoutBox) c).childCount > 0) {
                        b = (LayoutBox) c;
                        i = 0;
                    } else {
                        i++;
                        while (i >= b.childCount) {
                            if (b == root || b.parent == null) return null;
                            i = b.parent.indexOfChild(b) + 1;
                            b = b.parent;
                        }
                    }
                } else {
                    // A backward walk may start at childCount, as focus does for "last", so the
                    // first decrement lands on the last child.
                    if (i > b.childCount) i = b.childCount;
                    i--;
                    if (i < 0) {
                        // Going back past the first child moves up and returns the parent box's
                        // own record. Backward order is therefore the exact reverse of forward
                        // order: children come before their container.
                        if (b == root || b.parent == null) return null;
                        i = b.parent.indexOfChild(b);
                        b = b.parent;
                    } else {
                        // A backward step into a box goes down to its deepest last descendant
                        // first.
                        while (b.children[i] instanceof LayoutBox && ((LayoutBox) b.children[i]).childCount > 0) {
                            b = (LayoutBox) b.children[i];
                            i = b.childCount - 1;
                        }
                    }
                }
                byte[] rec = childAt(b, i);
                if (rec == null) continue;
                // Kinds outside 0 to 63 are skipped before the mask shift. Java would otherwise
                // take the shift count mod 64 and test the bit of an unrelated kind.
                if (rec[0] < 0 || rec[0] >= 64 || (mask >>> rec[0] & 1L) == 0) continue;
                if (rect != null) {
                    int[] r = this.board.rectOf(b, i);
                    if (r == null || r[0] >= rect[0] + rect[2] || r[0] + r[2] <= rect[0] || r[1] >= rect[1] + rect[3] || r[1] + r[3] <= rect[1]) continue;
                }
                box[0] = b;
                idx[0] = i;
                return rec;
            }
        }

        public byte[] findNext(LayoutBox root, long mask, int[] rect, LayoutBox[] box, int[] idx, int step) {
            return next(root, mask, rect, box, idx, step);
        }

        public byte[] find(LayoutBox root, long mask, int[] rect, LayoutBox[] box, int[] idx, int step) {
            return next(root, mask, rect, box, idx, step);
        }

        /** {names, values} of the form fields of the page. */
        public String[][] formFields() {
            return this.board.handler.getValues();
        }

        /**
         * The request of a link record (a PageFactory request array): [0] the resolved url,
         * [1] the link text, [3] the page as referer, [9] int{kind, 0, 0, -1} with kind 2 for a
         * download (mode 2) and 0 otherwise.
         */
        public Object[] row(byte[] link, int mode) {
            String h = link == null ? null : attrString(link, hrefAttr);
            String url = h == null ? null : StringUtil.resolveUrl(this.board.baseUrl != null ? this.board.baseUrl : this.board.url, h);
            // Request slot 1 gets the link text only when link is one of this page's own records;
            // otherwise it stays as buildForm made it.
            Object[] r = PageFactory.buildForm(url, mode == 2 ? 2 : 0, null, null, 0, 0, null, null, null, null, this.board.url);
            LayoutBox[] b = { this.board.rootNode };
            int[] k = { -1 };
            byte[] rec;
            while (link != null && (rec = next(this.board.rootNode, 1L << LINK, null, b, k, 1)) != null) {
                if (rec == link) {
                    r[1] = this.board.linkText(b[0], k[0]);
                    break;
                }
            }
            return r;
        }

        /** The focusable record under the point rect[0], rect[1] (searching in step direction). */
        public byte[] findHit(LayoutBox root, long mask, int[] rect, LayoutBox[] box, int[] idx, int step) {
            LayoutBox[] b = { root };
            int[] i = { -1 };
            byte[] rec;
            // step is not used. The search always goes forward from the start of root and returns
            // the first record containing the point.
            while ((rec = next(root, mask, null, b, i, 1)) != null) {
                Vector v = this.board.getRecordRects(b[0], i[0]);
                for (int k = 0; v != null && k < v.size(); k++) {
                    int[] r = (int[]) ((Object[]) v.elementAt(k))[1];
                    if (rect[0] >= r[0] && rect[0] < r[0] + r[2] && rect[1] >= r[1] && rect[1] < r[1] + r[3]) {
                        box[0] = b[0];
                        idx[0] = i[0];
                        return rec;
                    }
                }
            }
            return null;
        }

        /** The next sibling leaf record after (box[0], idx[0]) in the same box. */
        public byte[] findNext(LayoutBox[] box, int[] idx) {
            LayoutBox b = box[0];
            for (int i = idx[0] + 1; i < b.childCount; i++) {
                // Markers, hidden fields, forms, heads and anchors are passed over. Every child
                // must have a record.
                if (isLayoutKind(childAt(b, i)[0])) {
                    idx[0] = i;
                    return childAt(b, i);
                }
            }
            return null;
        }

        public byte[] findPrevious(LayoutBox[] box, int[] idx) {
            LayoutBox b = box[0];
            for (int i = idx[0] - 1; i >= 0; i--) {
                if (isLayoutKind(childAt(b, i)[0])) {
                    idx[0] = i;
                    return childAt(b, i);
                }
            }
            return null;
        }

        /** The data of image id, or null when it did not come with the page. */
        public byte[] get(int ref) {
            int t = this.board.imageIndex(ref);
            return t < 0 || t >= this.board.imageData.size() ? null : (byte[]) this.board.imageData.elementAt(t);
        }

        /** Registers an image url found outside a record (a background image); returns its id. */
        public int register(byte[] src, byte[] bytes) {
            return this.board.registerImage(src, bytes, 0, 0);
        }

        /**
         * Bytes StringUtil.imageSize reads the size of image id from: its data when it came,
         * else a PNG header holding the size known from the page or an earlier page; null when
         * the size is unknown.
         */
        public byte[] sizeData(int ref) {
            byte[] b = get(ref);
            if (b != null) return b;
            int[] s = (int[]) this.sizes.get(new Integer(ref));
            if (s == null || s[0] <= 0 || s[1] <= 0) return null;
            // Only the width and height are filled in, big-endian at offsets 16 and 20, which is
            // enough for StringUtil.imageSize.
            byte[] h = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 0, 0, 0, 0, 0 };
            writeInt(h, 16, s[0]);
            writeInt(h, 20, s[1]);
            return h;
        }

        public Vector optionsOf(byte[] rec) {
            return this.board.handler.optionsOf(rec);
        }

        /** Asks for the photo of a text-display control; the page repaints when it arrives. */
        public void requestImage(int ref, char[] name) {
            // A photo that is already decoded makes no new request.
            if (ref >= 0 && this.board.loadedImages != null && ref < this.board.loadedImages.size() && this.board.loadedImages.elementAt(ref) != null) return;
            ImageLoader.wakeUp();
        }
    }

    /**
     * The style table of a page: per style index the CSS values and units taken from CssStyle.
     * Board.styles and styleTable refer to this object.
     */
    public static final class StyleTable {
        private static final int PROPS = 64;
        private final Board board;
        private final Vector values = new Vector();
        private final Vector units = new Vector();

        StyleTable(Board board) {
            this.board = board;
        }

        void clear() {
            this.values.removeAllElements();
            this.units.removeAllElements();
        }

        public int size() {
            return this.values.size();
        }

        /** Adds a copy of s; returns its index. */
        int add(CssStyle s) {
            int[] v = new int[PROPS];
            byte[] u = new byte[PROPS];
            for (short p = 0; p < PROPS; p++) {
                if (!s.has(p)) continue;
                // a value set without a unit is kept as a plain number (unit -1)
                u[p] = (byte) (s.getUnit(p) == 0 ? -1 : s.getUnit(p));
                v[p] = s.getValue(p);
            }
            return add(v, u);
        }

        private int add(int[] v, byte[] u) {
            this.values.addElement(v);
            this.units.addElement(u);
            return this.values.size() - 1;
        }

        /** A new style: a with the properties set in b on top. */
        int merge(int a, int b) {
            // -1 means no style, so merging with it returns the other side unchanged. Every real
            // merge adds a new entry, so the table grows with each merge.
            if (a < 0) return b;
            if (b < 0) return a;
            int[] v = new int[PROPS];
            byte[] u = new byte[PROPS];
            int[] va = (int[]) this.values.elementAt(a), vb = (int[]) this.values.elementAt(b);
            byte[] ua = (byte[]) this.units.elementAt(a), ub = (byte[]) this.units.elementAt(b);
            for (int p = 0; p < PROPS; p++) {
                if (ub[p] != 0) {
                    v[p] = vb[p];
                    u[p] = ub[p];
                } else {
                    v[p] = va[p];
                    u[p] = ua[p];
                }
            }
            return add(v, u);
        }

        /** The inherited part of style idx (colour 4, font 7, font size 11), or -1 when it has none. */
        int inheritable(int idx) {
            if (idx < 0) return -1;
            int[] va = (int[]) this.values.elementAt(idx);
            byte[] ua = (byte[]) this.units.elementAt(idx);
            // A style with no colour, font or font size has no inherited part.
            if (ua[4] == 0 && ua[7] == 0 && ua[11] == 0) return -1;
            int[] v = new int[PROPS];
            byte[] u = new byte[PROPS];
            int[] keep = { 4, 7, 11 };
            for (int k = 0; k < keep.length; k++) {
                v[keep[k]] = va[keep[k]];
                u[keep[k]] = ua[keep[k]];
            }
            return add(v, u);
        }

        /** Unit of prop in style idx (0 when unset, -1 for a plain number). */
        public int unitOf(int idx, int prop) {
            if (idx < 0 || idx >= this.units.size() || prop < 0 || prop >= PROPS) return 0;
            return ((byte[]) this.units.elementAt(idx))[prop];
        }

        /**
         * Value of prop in style idx: lengths in pixels (px and em), percentages as a number,
         * colours and keywords as stored. Unset display (5), font (7), text-align (16), background
         * image (51) and vertical-align (60) give -1, other unset properties 0.
         */
        public int get(int idx, int prop) {
            int u = unitOf(idx, prop);
            if (u == 0) return prop == 5 || prop == 7 || prop == 16 || prop == 51 || prop == 60 ? -1 : 0;
            int v = ((int[]) this.values.elementAt(idx))[prop];
            switch (u) {
                case CssStyle.UNIT_PX:
                    // Lengths are stored times 1000. Example: 12px is stored as 12000 and reads as
                    // 12. 1.5em is stored as 1500 and with font height 14 reads as 21.
                    return v / 1000;
                case CssStyle.UNIT_EM:
                    return v * StringUtil.fontHeight(this.board.defaultFont) / 1000;
                case CssStyle.UNIT_PERCENT:
                    // Percentages also read as whole numbers, so a stored 50000 reads as 50.
                    return v / 1000;
                default:
                    return v;
            }
        }

        /** Like get, with percentages resolved against avail. */
        public int resolve(int idx, int prop, int avail) {
            // Percentages are resolved against avail. Example: 50% of 200 gives 200 * 50000 /
            // 100000 = 100.
            if (unitOf(idx, prop) == CssStyle.UNIT_PERCENT) return avail * ((int[]) this.values.elementAt(idx))[prop] / 100000;
            return get(idx, prop);
        }

        /** Value of prop, or -1 when unset. */
        public int lookup(int idx, int prop) {
            return unitOf(idx, prop) == 0 ? -1 : get(idx, prop);
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(this.values.size());
            for (int i = 0; i < this.values.size(); i++) {
                int[] v = (int[]) this.values.elementAt(i);
                byte[] u = (byte[]) this.units.elementAt(i);
                for (int p = 0; p < PROPS; p++) {
                    out.writeByte(u[p]);
                    // Only properties that are set carry a value. read checks the same unit byte
                    // to know whether an int follows.
                    if (u[p] != 0) out.writeInt(v[p]);
                }
            }
        }

        void read(DataInputStream in) throws IOException {
            clear();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int[] v = new int[PROPS];
                byte[] u = new byte[PROPS];
                for (int p = 0; p < PROPS; p++) {
                    u[p] = in.readByte();
                    if (u[p] != 0) v[p] = in.readInt();
                }
                add(v, u);
            }
        }
    }
}
