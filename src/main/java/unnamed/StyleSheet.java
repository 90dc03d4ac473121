/*
 * Builds a Board page from HTML, XHTML or WML while the HtmlParser base drives the reading. parse
 * loads the page's stored images, seeds a fresh rule tree with DEFAULT_CSS, opens the page and
 * hands the reader or the record stream to the base parser. The parser then calls onElementStart,
 * onDocumentText, onDocumentComment and onElementEnd. These callbacks share builder state (the
 * capture buffer, the line-start flag, link depth, list counters, the open form and the open
 * select) and turn each element into board calls after boardStyle converts the current style.
 * render closes the page that parse began, and dispose drops the parser state. The static half
 * writes and reads BookmarkEntry trees and decodes cached trees by key.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The page builder: an HtmlParser that turns HTML, XHTML or WML into Board content (text,
 * headings, paragraphs, line breaks, links, images, tables as rows, forms and their controls),
 * with the page's CSS (style elements, style attributes and a small default sheet). Its static
 * half reads and writes record trees (BookmarkEntry) in the app's own binary form.
 */
public final class StyleSheet extends HtmlParser {

    /** Rules every page starts with. */
    private static final String DEFAULT_CSS =
            "b,strong,th,h1,h2,h3,h4,h5,h6{font-weight:bold}"
            + "i,em,cite,var,address{font-style:italic}"
            + "u,ins{text-decoration:underline}"
            + "h1,h2,big{font-size:large}"
            + "small,sub,sup{font-size:small}"
            + "center{text-align:center}"
            + "script,noscript,object,template{display:none}";

    private final AppMidlet app;
    private final PageStack stack;
    /**
     * parse reads from records only when reader is null.
     */
    private final DataInputStream records;
    private final StreamReader reader;
    /** Parse mode of the caller (stored-page flags); kept for the listener's use. */
    public final int mode;

    /** {CSS rules by selector text, image refs by source url}, filled while parsing. */
    private Hashtable[] tables = {new Hashtable(), new Hashtable()};
    /** Images that came with a stored page: name to bytes. */
    private Hashtable embedded = null;
    /**
     * Rule tree handed to init as the page's rules; addRules fills it, numbering each rule with
     * ruleCount in source order, default sheet first.
     */
    private ElementNode rules = null;
    /**
     * Sequence number given to each rule as it is added.
     */
    private byte ruleCount = 0;

    // Builder state
    private StringBuffer capture = null;
    /**
     * Tag whose text is being gathered into capture; while it is set, all text goes to capture and
     * only the matching end tag ends the capture.
     */
    private String captureTag = null;
    /**
     * Set by pre and cleared by every closeBlock, so text keeps its line breaks until the next
     * block ends.
     */
    private boolean preformatted = false;
    /**
     * True when the current line is empty or ends with a space, so a leading space in the next
     * text is dropped.
     */
    private boolean atLineStart = true;
    /**
     * Count of open a elements that have an href; boardStyle underlines text while it is above
     * zero.
     */
    private int linkDepth = 0;
    private String selectName = null;
    private boolean inSelect = false;
    /**
     * Value attribute of the open option; null means the label is also used as the value.
     */
    private String optionValue = null;
    private boolean optionSelected = false;
    /**
     * Name of the open button element, also reused as the name of an open textarea.
     */
    private String buttonName = null;
    /**
     * 0 for a button of type button or reset, 1 for any other type or a missing one; it is passed
     * to addButton as its kind.
     */
    private int buttonKind = 1;
    private boolean formOpen = false;
    /**
     * One int[1] per open ul or ol: an ol counter starts at 0 and counts items, while a ul holds
     * -1 and gets bullets.
     */
    private Vector listCounters = new Vector();

    public StyleSheet(AppMidlet app, PageStack stack, Board board, DataInputStream records,
                      StreamReader reader, int mode) {
        // The base parser receives the board and three nulls; everything else is only stored here.
        super(board, null, null, null);
        this.app = app;
        this.stack = stack;
        this.records = records;
        this.reader = reader;
        this.mode = mode;
    }

    /** Sets the two tables the parse fills: CSS rules by selector, image refs by source. */
    public final void setTables(Object[] t) {
        // An array shorter than two keeps the tables already in place; otherwise the caller's own
        // tables are used, so the caller sees what the parse adds.
        if (t != null && t.length >= 2) {
            tables = new Hashtable[] {(Hashtable) t[0], (Hashtable) t[1]};
        }
    }

    /**
     * Parses the page text into the board. resources are the images stored with the page (a
     * repeated record {name, bytes, w, h}); callback, when given, is told when the page is built.
     */
    public final void parse(BookmarkEntry resources, ParseCallback callback) throws IOException {
        // resources form a chain linked by next; an entry whose name is not a String or whose
        // bytes are not a byte[] is skipped, and a later duplicate name replaces an earlier one.
        embedded = new Hashtable();
        for (BookmarkEntry r = resources; r != null; r = r.next) {
            BookmarkEntry name = getField(r, 0);
            BookmarkEntry bytes = getField(r, 1);
            if (name != null && bytes != null && name.data instanceof String
                    && bytes.data instanceof byte[]) {
                embedded.put(name.data, bytes.data);
            }
        }
        // A fresh tree on each parse puts the default rules first, giving them lower order numbers
        // than the page's style elements.
        rules = new ElementNode();
        addRules(DEFAULT_CSS);
        document.beginPage();
        init(rules, null, "body");
        // reader takes precedence over records.
        super.parse(reader != null ? reader : records);
        if (callback != null) {
            callback.onParsed(document);
        }
    }

    /** Closes the page and lays it out. */
    public final void render() {
        document.endPage();
    }

    /** Lays the page out again. */
    public final void layout() {
        document.layout();
    }

    /** Shows the built page: the canvas repaints. */
    public final void flush() {
        if (app != null) {
            app.repaint();
        }
    }

    /** Releases the parser state; the board keeps its content. */
    public final void dispose() {
        release();
        embedded = null;
        rules = null;
        capture = null;
    }

    // ==================== CSS ====================

    /** Adds the rules of a style sheet text ("selector { declarations } ..."). */
    private void addRules(String css) {
        // Each '{' is paired with the first '}' after it; a missing '}' makes the rest of the text
        // the body. Example: "p{color:red}@x{}" yields rule p, then the '@' selector is skipped.
        int i = 0;
        int n = css.length();
        while (i < n) {
            int open = css.indexOf('{', i);
            if (open < 0) {
                break;
            }
            int close = css.indexOf('}', open);
            if (close < 0) {
                close = n;
            }
            String selector = stripComments(css.substring(i, open)).trim();
            String body = stripComments(css.substring(open + 1, close));
            i = close + 1;
            // Empty selectors and at-rules add nothing.
            if (selector.length() == 0 || selector.charAt(0) == '@') {
                continue;
            }
            CssStyle s = new CssStyle();
            s.parse(document.styleContext, body);
            // Only declarations that parse to something are kept. A repeated selector replaces its
            // entry in tables[0] but adds a second rule to the tree.
            if (!s.isEmpty()) {
                rules.addRule(selector, s, ruleCount++);
                tables[0].put(selector, s);
            }
        }
    }

    private static String stripComments(String s) {
        int a = s.indexOf("/*");
        while (a >= 0) {
            int b = s.indexOf("*/", a + 2);
            s = s.substring(0, a) + (b < 0 ? "" : s.substring(b + 2));
            a = s.indexOf("/*");
        }
        return s;
    }

    /**
     * The style to hand to the board: the computed style with font weight, slant and underline
     * (also the links' underline setting) turned into the font property (7) the board uses.
     */
    private CssStyle boardStyle(CssStyle s) {
        // The given style itself is changed and returned, not a copy of it.
        if (s == null) {
            return null;
        }
        int bits = 0;
        // Properties 9, 10 and 13 with value 1 set the bold, italic and underline bits.
        if (s.getValue((short) 9) == 1) {
            bits |= Font.STYLE_BOLD;
        }
        if (s.getValue((short) 10) == 1) {
            bits |= Font.STYLE_ITALIC;
        }
        // Inside a link the text is underlined while "Underline links" (settings id 15) is on.
        if (s.getValue((short) 13) == 1 || linkDepth > 0 && AppConfig.underlineLinks != 0) {
            bits |= Font.STYLE_UNDERLINED;
        }
        int size = Font.SIZE_MEDIUM;
        // A keyword size maps small and large to the matching font sizes; any other keyword stays
        // medium.
        if (s.getUnit((short) 11) == CssStyle.UNIT_KEYWORD) {
            int k = s.getValue((short) 11);
            size = k == StyleUtil.KEYWORD_SMALL ? Font.SIZE_SMALL : k == StyleUtil.KEYWORD_LARGE ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        } else if (s.getUnit((short) 11) == CssStyle.UNIT_PX) {
            // px values are compared in thousandths against the base size. Example: a base of 16
            // gives 16000, so 20000 maps to large, 12000 to small and 16000 to medium.
            int base = StyleUtil.baseFontSize(document.baseFont) * 1000;
            int v = s.getValue((short) 11);
            size = v > base ? Font.SIZE_LARGE : v < base ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        }
        // The font property is only written when something differs from a plain medium font.
        if (bits != 0 || size != Font.SIZE_MEDIUM) {
            s.setValue((short) 7, StringUtil.getFont(bits, size), CssStyle.UNIT_KEYWORD);
        }
        return s;
    }

    // ==================== Elements ====================

    public final void onElementStart(String tag, int tagId) {
        // id=x, and name=x of an <a>, are targets of "#x" addresses.
        if (hasAttribute("id")) {
            // Anchors are recorded before any other handling, so captured and ignored elements
            // still register their ids.
            document.addAnchor(getAttribute("id"));
        }
        if ("a".equals(tag) && hasAttribute("name")) {
            document.addAnchor(getAttribute("name"));
        }
        // These elements have their text gathered instead of shown, and their board item is made
        // at the end tag in endCapture.
        if ("title".equals(tag) || "style".equals(tag) || "textarea".equals(tag)
                || "option".equals(tag) || "button".equals(tag)) {
            if ("option".equals(tag)) {
                optionValue = hasAttribute("value") ? getAttribute("value") : null;
                optionSelected = hasAttribute("selected");
            } else if ("button".equals(tag)) {
                buttonName = hasAttribute("name") ? getAttribute("name") : null;
                String t = getAttribute("type").toLowerCase();
                buttonKind = "button".equals(t) || "reset".equals(t) ? 0 : 1;
            } else if ("textarea".equals(tag)) {
                buttonName = getAttribute("name");
            }
            capture = new StringBuffer();
            captureTag = tag;
            return;
        }
        if ("br".equals(tag)) {
            document.newLine();
            atLineStart = true;
        } else if ("img".equals(tag)) {
            addImage();
        } else if ("a".equals(tag)) {
            // Only an a with an href opens a link, and linkDepth tells the end tag whether a link
            // is open to close.
            if (hasAttribute("href")) {
                // The style is applied while linkDepth still has its outer value; text inside the
                // link sees the raised count.
                document.applyStyle(boardStyle(currentStyle));
                document.beginLink(ParseListener.resolve(document.baseUrl, getAttribute("href")),
                        hasAttribute("target") ? getAttribute("target") : null);
                linkDepth++;
            }
        } else if ("base".equals(tag)) {
            if (hasAttribute("href")) {
                // A relative base href resolves against the current base, and later relative urls
                // resolve against the new one.
                document.baseUrl = ParseListener.resolve(document.baseUrl, getAttribute("href"));
            }
        } else if ("form".equals(tag)) {
            openBlock();
            // A method of post gives 1 and anything else 0; an enctype starting with multipart/
            // gives 1. Without an action, the form submits to the page's own url.
            String method = getAttribute("method").toLowerCase();
            String enc = getAttribute("enctype").toLowerCase();
            String action = hasAttribute("action")
                    ? ParseListener.resolve(document.baseUrl, getAttribute("action"))
                    : document.url;
            document.beginForm(action, "post".equals(method) ? 1 : 0,
                    enc.startsWith("multipart/") ? 1 : 0,
                    hasAttribute("accept-charset") ? getAttribute("accept-charset") : null, null);
            formOpen = true;
        } else if ("input".equals(tag)) {
            addInput();
        } else if ("select".equals(tag)) {
            document.applyStyle(boardStyle(currentStyle));
            selectName = getAttribute("name");
            document.beginSelect(0, selectName, document.font, hasAttribute("multiple"));
            inSelect = true;
        } else if ("li".equals(tag)) {
            openBlock();
            // An li inside an ol (counter >= 0) raises the counter before printing, so the first
            // item reads "1. "; inside a ul or outside any list it gets a bullet.
            int depth = listCounters.size();
            if (depth > 0 && ((int[]) listCounters.lastElement())[0] >= 0) {
                int[] c = (int[]) listCounters.lastElement();
                c[0]++;
                document.append(c[0] + ". ");
            } else {
                document.append("\u2022 ");
            }
            atLineStart = false;
        } else if ("ul".equals(tag) || "ol".equals(tag)) {
            openBlock();
            // The counter is pushed after openBlock and popped at the matching end tag, so nested
            // lists number independently.
            listCounters.addElement(new int[] {"ol".equals(tag) ? 0 : -1});
        } else if ("table".equals(tag)) {
            document.applyStyle(boardStyle(currentStyle));
            document.beginTable();
            atLineStart = true;
        } else if ("tr".equals(tag)) {
            document.applyStyle(boardStyle(currentStyle));
            document.openRow();
            atLineStart = true;
        } else if ("td".equals(tag) || "th".equals(tag)) {
            document.applyStyle(boardStyle(currentStyle));
            document.openCell();
            atLineStart = true;
        } else if ("hr".equals(tag)) {
            // hr ends the current text line first, then adds an empty div styled by properties 43,
            // 0 and 42.
            if (!atLineStart) {
                document.newLine();
            }
            CssStyle s = new CssStyle().set(43, 1000, CssStyle.UNIT_PX).set(0, 0x808080,
                    CssStyle.UNIT_RGB).set(42, 100000, CssStyle.UNIT_PERCENT);
            document.applyStyle(s);
            document.openDiv();
            document.closeElement();
            atLineStart = true;
        } else if (isBlock(tag)) {
            openBlock();
            if ("pre".equals(tag)) {
                preformatted = true;
            }
        }
    }

    public final void onElementEnd(String tag, int tagId) {
        // While a capture is open, only its matching end tag ends it; any other end tag falls
        // through to the cases below.
        if (captureTag != null && captureTag.equals(tag)) {
            String text = capture.toString();
            capture = null;
            captureTag = null;
            endCapture(tag, text);
            return;
        }
        if ("a".equals(tag)) {
            // An a without an href never raised linkDepth, so its end tag closes nothing unless an
            // outer link is still open.
            if (linkDepth > 0) {
                document.endLink();
                linkDepth--;
            }
        } else if ("form".equals(tag)) {
            if (formOpen) {
                document.closeForm();
                formOpen = false;
            }
            closeBlock();
        } else if ("select".equals(tag)) {
            if (inSelect) {
                document.endSelect(-1);
                inSelect = false;
            }
        } else if ("ul".equals(tag) || "ol".equals(tag)) {
            // Popping the innermost counter returns li numbering to the enclosing list.
            if (listCounters.size() > 0) {
                listCounters.removeElementAt(listCounters.size() - 1);
            }
            closeBlock();
        } else if ("li".equals(tag) || "tr".equals(tag) || "td".equals(tag) || "th".equals(tag)) {
            // These elements and the blocks below close the div their start tag opened.
            closeBlock();
        } else if (isBlock(tag)) {
            closeBlock();
        }
    }

    private void endCapture(String tag, String text) {
        if ("title".equals(tag)) {
            // The title is collapsed and trimmed, so line breaks inside it become single spaces.
            document.setTitle(collapse(text).trim());
        } else if ("style".equals(tag)) {
            addRules(text);
        } else if ("option".equals(tag)) {
            // The option label is its collapsed text; without a value attribute, the label is also
            // the value sent.
            String label = collapse(text).trim();
            // Options outside an open select are dropped.
            if (inSelect) {
                document.addOption(label, optionValue != null ? optionValue : label,
                        optionSelected);
            }
        } else if ("textarea".equals(tag)) {
            document.applyStyle(boardStyle(currentStyle));
            // A missing or non-positive rows gives 3 rows; the textarea keeps its raw text, white
            // space included.
            int rows = StringUtil.parseInt(getAttribute("rows"));
            document.addTextField(0, buttonName, null, text, null, document.font,
                    rows > 0 ? rows : 3, -1, 0, 0, 0, false);
            atLineStart = false;
        } else if ("button".equals(tag)) {
            document.applyStyle(boardStyle(currentStyle));
            document.addButton(buttonKind, buttonName, collapse(text).trim(), document.font);
            atLineStart = false;
        }
    }

    private static boolean isBlock(String tag) {
        // Besides the usual HTML blocks, the list includes body and the WML card element.
        String[] blocks = {"p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "center",
                "pre", "address", "dl", "dt", "dd", "table", "caption", "fieldset", "section",
                "article", "header", "footer", "nav", "main", "aside", "figure", "body", "card"};
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private void openBlock() {
        document.applyStyle(boardStyle(currentStyle));
        document.openDiv();
        atLineStart = true;
    }

    private void closeBlock() {
        document.closeElement();
        atLineStart = true;
        // Ending any block also ends pre mode.
        preformatted = false;
    }

    private void addImage() {
        String src = getAttribute("src");
        // An img without a src adds nothing.
        if (src.length() == 0) {
            return;
        }
        String alt = getAttribute("alt");
        int w = StringUtil.parseInt(getAttribute("width"));
        int h = StringUtil.parseInt(getAttribute("height"));
        // Stored bytes are looked up by the src as written, before it is resolved.
        byte[] bytes = embedded == null ? null : (byte[]) embedded.get(src);
        // Sources starting with "ext:" stay as written; all others resolve against the base url.
        String url = src.startsWith("ext:") ? src : ParseListener.resolve(document.baseUrl, src);
        document.applyStyle(boardStyle(currentStyle));
        document.addImage(StringUtil.toBytes(url), alt.length() == 0 ? null : StringUtil.toBytes(alt),
                bytes, w, h, 0);
        atLineStart = false;
        // The image just added is the last entry of imageSources, so its index is the ref.
        int ref = document.imageSources.size() - 1;
        // An image is fetched only when it has no stored bytes, a listener exists and the source
        // is not "ext:". tables[1] maps the url to its ref so the reply can find the image, and a
        // repeated url overwrites the earlier ref.
        if (bytes == null && listener != null && !url.startsWith("ext:")) {
            tables[1].put(url, new Integer(ref));
            listener.request(new Object[] {new int[] {1, ref}, url}, this, false);
        }
    }

    private void addInput() {
        String type = getAttribute("type").toLowerCase();
        String name = getAttribute("name");
        String value = getAttribute("value");
        document.applyStyle(boardStyle(currentStyle));
        // Hidden fields show nothing, so they leave atLineStart unchanged.
        if ("hidden".equals(type)) {
            document.addHidden(name, getAttribute("id"), value);
            return;
        }
        atLineStart = false;
        if ("checkbox".equals(type)) {
            // Checkboxes and radios without a value attribute send "on".
            document.addCheckbox(0, name, hasAttribute("value") ? value : "on", null,
                    hasAttribute("checked"));
        } else if ("radio".equals(type)) {
            document.addRadio(name, hasAttribute("value") ? value : "on", hasAttribute("checked"));
        } else if ("submit".equals(type) || "image".equals(type)) {
            // A button without a name sends no field of its own.
            document.addButton(1, hasAttribute("name") ? name : null,
                    value.length() > 0 ? value : "Submit", document.font);
        } else if ("file".equals(type)) {
            document.addFileField(name, getAttribute("accept"));
        } else if ("button".equals(type) || "reset".equals(type)) {
            // A button or reset input without a value is not shown.
            if (value.length() > 0) {
                document.addButton(0, name, value, document.font);
            }
        } else {
            // Any other type, password included, becomes a one-line text field; password only
            // turns on masking.
            int size = StringUtil.parseInt(getAttribute("size"));
            int max = StringUtil.parseInt(getAttribute("maxlength"));
            // The width is size times the width of 'm' in the current font, or 0 without a size.
            // Example: size 10 with a 7-pixel 'm' gives 70.
            int w = size > 0 ? size * StringUtil.charWidth(document.font, 'm') : 0;
            document.addTextField(0, name, getAttribute("id"), value, null, document.font, 1,
                    max > 0 ? max : -1, w, 0, 0, "password".equals(type));
        }
    }

    // ==================== Text ====================

    public final void onDocumentText(String text) {
        // Text inside a captured element is stored, not shown.
        if (capture != null) {
            capture.append(text);
            return;
        }
        // In pre mode the text is split at each '\n', with each piece appended and each newline
        // becoming newLine. Example: "a\n\nb" gives a, newLine, newLine, b.
        if (preformatted) {
            document.applyStyle(boardStyle(currentStyle));
            int start = 0;
            while (start <= text.length()) {
                int nl = text.indexOf('\n', start);
                if (nl < 0) {
                    nl = text.length();
                }
                if (nl > start) {
                    document.append(text.substring(start, nl));
                }
                if (nl < text.length()) {
                    document.newLine();
                }
                start = nl + 1;
            }
            atLineStart = false;
            return;
        }
        // Outside pre, white space collapses, and a leading space is dropped after a line start or
        // after text ending in a space. Example: "foo " then " bar" gives "foo bar".
        String t = collapse(text);
        if (atLineStart && t.startsWith(" ")) {
            t = t.substring(1);
        }
        if (t.length() == 0) {
            return;
        }
        document.applyStyle(boardStyle(currentStyle));
        document.append(t);
        atLineStart = t.endsWith(" ");
    }

    /** Old pages hide their CSS in a comment inside the style element. */
    public final void onDocumentComment(String comment) {
        // Comments are kept only inside a style capture; all others are dropped.
        if (capture != null && "style".equals(captureTag)) {
            capture.append(comment);
        }
    }

    /** Runs of white space become one space. */
    private static String collapse(String s) {
        // Only space, \n, \r, \t and \f count as white space. Example: "a \n\t b" becomes "a b".
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f') {
                if (!space) {
                    sb.append(' ');
                    space = true;
                }
            } else {
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    // ==================== Record trees ====================

    /** Field i of a struct record, or null when the record or the field is absent. */
    public static BookmarkEntry getField(BookmarkEntry rec, int i) {
        // Only a record whose data is an Object[] has fields.
        if (rec == null || !(rec.data instanceof Object[])) {
            return null;
        }
        Object[] fields = (Object[]) rec.data;
        if (i < 0 || i >= fields.length) {
            return null;
        }
        // A null slot returns null; a non-null slot that is not a BookmarkEntry throws
        // ClassCastException.
        return (BookmarkEntry) fields[i];
    }

    /**
     * Writes a record tree: per node its field number, type, cardinality and value (type 1 an
     * int, 12 a UTF string, 13 length and bytes, 14 the child count and each child), then
     * whether a repeated node follows.
     */
    public static void write(DataOutputStream out, BookmarkEntry node) throws IOException {
        // Header: the id as a short, then the type and form as bytes.
        out.writeShort(node.id);
        out.writeByte(node.type);
        out.writeByte(node.form);
        Object d = node.data;
        switch (node.type) {
        case 1:
            // A Long keeps only its low 32 bits; any data other than Integer or Long is written as
            // 0.
            out.writeInt(d instanceof Integer ? ((Integer) d).intValue()
                    : d instanceof Long ? (int) ((Long) d).longValue() : 0);
            break;
        case 12:
            // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
            out.writeUTF(d == null ? "" : d.toString());
            break;
        case 13: {
            byte[] b = d instanceof byte[] ? (byte[]) d : new byte[0];
            out.writeInt(b.length);
            out.write(b);
            break;
        }
        case 14: {
            Object[] kids = d instanceof Object[] ? (Object[]) d : new Object[0];
            // Children are written as a count, then one flag per slot, so null slots keep their
            // position when read back.
            out.writeShort(kids.length);
            for (int i = 0; i < kids.length; i++) {
                out.writeBoolean(kids[i] != null);
                if (kids[i] != null) {
                    write(out, (BookmarkEntry) kids[i]);
                }
            }
            break;
        }
        default:
            break;
        }
        // The next chain is written by recursion, one stack frame per node.
        out.writeBoolean(node.next != null);
        if (node.next != null) {
            write(out, node.next);
        }
    }

    /** Reads one record tree written by write. */
    public static BookmarkEntry read(DataInputStream in) throws IOException {
        BookmarkEntry node = new BookmarkEntry();
        node.id = in.readShort();
        node.type = in.readByte();
        node.form = in.readByte();
        // Unknown types carry no value, as in write, so the stream stays in step.
        switch (node.type) {
        case 1:
            node.data = new Integer(in.readInt());
            break;
        case 12:
            node.data = in.readUTF();
            break;
        case 13: {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            node.data = b;
            break;
        }
        case 14: {
            // Slots whose flag is false stay null, mirroring write.
            Object[] kids = new Object[in.readShort()];
            for (int i = 0; i < kids.length; i++) {
                if (in.readBoolean()) {
                    kids[i] = read(in);
                }
            }
            node.data = kids;
            break;
        }
        default:
            break;
        }
        // A true flag means a repeated node follows, and it is linked through next.
        if (in.readBoolean()) {
            node.next = read(in);
        }
        return node;
    }

    /**
     * Decodes the record trees stored under key in a cache table. The stored form names its own
     * fields, so schema only picks the roots: with a schema whose id is not 0, roots of another
     * field number are skipped. Returns null when the key holds nothing readable.
     */
    public static Vector query(Hashtable table, String key, BookmarkEntry schema) {
        if (table == null || key == null) {
            return null;
        }
        BookmarkEntry entry = (BookmarkEntry) table.get(key);
        // readRecordBytes gives the stored bytes for the entry, or null when nothing is there.
        byte[] bytes = CacheManager.readRecordBytes(entry);
        if (bytes == null) {
            return null;
        }
        Vector roots = new Vector();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            // Roots are read back to back until no bytes remain; for a ByteArrayInputStream,
            // available() is the count of bytes left.
            while (in.available() > 0) {
                BookmarkEntry root = read(in);
                // A null schema or a schema id of 0 keeps every root.
                if (schema == null || schema.id == 0 || schema.id == root.id) {
                    roots.addElement(root);
                }
            }
        } catch (IOException e) {
            // A damaged tail ends the list; the roots read so far are kept.
        }
        return roots;
    }

    /** query, reporting a lack of memory to the app. */
    public static Vector query(Hashtable table, String key, BookmarkEntry schema, AppMidlet app) {
        try {
            return query(table, key, schema);
        } catch (OutOfMemoryError e) {
            if (app != null) {
                app.onOutOfMemory();
            }
            return null;
        }
    }

    /** The first record tree stored under key, or null. */
    public static BookmarkEntry queryFirst(Hashtable table, String key, BookmarkEntry schema) {
        Vector v = query(table, key, schema);
        // Both null and an empty list give null.
        return v == null || v.isEmpty() ? null : (BookmarkEntry) v.elementAt(0);
    }
}
