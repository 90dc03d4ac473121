package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Lenient pull tokenizer for HTML, XHTML and WML, with the XmlPull event codes: 0 start of
 * document, 1 end of document, 2 start tag, 3 end tag, 4 text, 9 comment. It keeps every
 * element properly nested: elements the page leaves open are closed (before the end tag of an
 * enclosing element, by a sibling that implies it, or at the end of the document), end tags
 * that close nothing are dropped, and an empty element (void or self-closed) gets an end tag.
 */
public final class HtmlTokenizer {

    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;
    public static final int COMMENT = 9;

    /** Elements that never have content or an end tag. */
    private static final String[] VOID_ELEMENTS = {"br", "img", "input", "hr", "meta", "link",
            "area", "base", "col", "param", "wbr", "embed", "source", "basefont", "frame",
            "keygen", "isindex", "postfield", "setvar", "timer", "go"};
    /** Elements whose content is read as plain text up to their end tag. */
    private static final String[] RAW_ELEMENTS = {"script", "style", "textarea", "title"};
    /** Elements that end an open paragraph when they start. */
    private static final String[] BLOCK_ELEMENTS = {"p", "div", "ul", "ol", "dl", "table", "h1",
            "h2", "h3", "h4", "h5", "h6", "pre", "form", "blockquote", "hr", "address",
            "fieldset", "center"};

    public int type = START_DOCUMENT;
    public String name = null;
    public int attributeCount = 0;
    public boolean isEmptyElement = false;

    private String text = null;
    private String[] attrNames = new String[8];
    private String[] attrValues = new String[8];

    private String source = null;
    private int pos = 0;
    private final Vector open = new Vector();
    private final Vector pendingEnds = new Vector();
    /** A start tag read but held back until the implied end tags before it are given out. */
    private Object[] heldStart = null;
    /** Set after a raw-text element starts: its content is read up to this end tag. */
    private String rawEnd = null;

    /**
     * Reads the whole stream and decodes it with the given encoding; with none, a charset named
     * in the page (meta or XML declaration) is used, else UTF-8.
     */
    public final void open(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        // Reads until read() reports the end of the stream; the whole page is held in memory.
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            bos.write(buf, 0, n);
        }
        byte[] data = bos.toByteArray();
        if (encoding == null || encoding.length() == 0) {
            encoding = sniffCharset(data);
        }
        int start = 0;
        // A UTF-8 byte order mark is skipped and overrides both a given and a sniffed encoding.
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
                && (data[2] & 0xFF) == 0xBF) {
            start = 3;
            encoding = "UTF-8";
        }
        try {
            source = new String(data, start, data.length - start, encoding);
        } catch (UnsupportedEncodingException e) {
            source = new String(data, start, data.length - start, "UTF-8");
        }
        // Resets all parse state so the tokenizer can be reused for another page.
        pos = 0;
        type = START_DOCUMENT;
        open.removeAllElements();
        pendingEnds.removeAllElements();
        heldStart = null;
        rawEnd = null;
    }

    /** The charset named in the first 1024 bytes of a page, or "UTF-8". */
    static String sniffCharset(byte[] data) {
        int n = data.length < 1024 ? data.length : 1024;
        char[] head = new char[n];
        for (int i = 0; i < n; i++) {
            // Masking to 7 bits maps every byte to one char; only the ASCII charset name is
            // wanted.
            head[i] = Character.toLowerCase((char) (data[i] & 0x7F));
        }
        String s = new String(head);
        // A charset= match is preferred over an XML encoding= match.
        int i = s.indexOf("charset=");
        int skip = 8;
        if (i < 0) {
            i = s.indexOf("encoding=");
            skip = 9;
        }
        if (i < 0) {
            return "UTF-8";
        }
        i += skip;
        // Skips quotes and blanks, so 'charset="gbk"' and 'encoding = "ISO-8859-1"' both give a
        // lowercased name.
        while (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'' || s.charAt(i) == ' ')) {
            i++;
        }
        int e = i;
        while (e < n && (Character.isDigit(s.charAt(e)) || (s.charAt(e) >= 'a' && s.charAt(e) <= 'z')
                || s.charAt(e) == '-' || s.charAt(e) == '_')) {
            e++;
        }
        // A name that is cut off or empty, as in "charset=;", gives UTF-8.
        return e > i ? s.substring(i, e) : "UTF-8";
    }

    /** Fails unless the current event is of the given type. */
    public final void expect(int expected) {
        if (type != expected) {
            error("expected event " + expected + " but found " + type);
        }
    }

    /** Stops parsing with the given message. */
    public static void error(String message) {
        // Unchecked, so callers need no throws clause.
        throw new IllegalStateException(message);
    }

    public final String getAttributeName(int i) {
        return attrNames[i];
    }

    public final String getAttributeValue(int i) {
        return attrValues[i];
    }

    /** The value of the named attribute of the current start tag, or null. */
    public final String getAttributeValue(String attr) {
        for (int i = 0; i < attributeCount; i++) {
            if (attrNames[i].equals(attr)) {
                return attrValues[i];
            }
        }
        return null;
    }

    /** Text of a text or comment event, the tag name of a tag event. */
    public final String getText() {
        if (type == TEXT || type == COMMENT) {
            return text;
        }
        return name;
    }

    public final void close() {
        source = null;
        open.removeAllElements();
        pendingEnds.removeAllElements();
        heldStart = null;
    }

    /** Moves to the next event and returns its type. */
    public final int next() {
        // Once the end is reached, every further call returns END_DOCUMENT again.
        if (type == END_DOCUMENT) {
            return type;
        }
        attributeCount = 0;
        isEmptyElement = false;
        text = null;
        // Queued end tags come before a held start tag, so implied closes are given out ahead of
        // the tag that caused them.
        if (pendingEnds.size() > 0) {
            name = (String) pendingEnds.elementAt(0);
            pendingEnds.removeElementAt(0);
            type = END_TAG;
            return type;
        }
        if (heldStart != null) {
            Object[] s = heldStart;
            heldStart = null;
            giveStart(s);
            return type;
        }
        while (true) {
            if (source == null || pos >= source.length()) {
                if (open.size() > 0) {
                    // Elements still open at the end of input are closed innermost first; the
                    // recursive call gives out the first of them.
                    closeDownTo(0);
                    return next();
                }
                name = null;
                type = END_DOCUMENT;
                return type;
            }
            if (rawEnd != null) {
                String t = readRaw(rawEnd);
                rawEnd = null;
                // An empty raw-text body gives no text event; the loop goes on to its end tag.
                if (t.length() > 0) {
                    text = t;
                    name = null;
                    type = TEXT;
                    return type;
                }
                continue;
            }
            char c = source.charAt(pos);
            // A lone '<' as the last character is read as text.
            if (c != '<' || pos + 1 >= source.length()) {
                text = readText();
                name = null;
                type = TEXT;
                return type;
            }
            char c2 = source.charAt(pos + 1);
            if (source.startsWith("<!--", pos)) {
                return section(4, "-->", COMMENT);
            }
            if (source.startsWith("<![CDATA[", pos)) {
                return section(9, "]]>", TEXT);
            }
            // Doctype, processing instructions and the XML declaration are skipped; an unclosed
            // one swallows the rest of the source.
            if (c2 == '!' || c2 == '?') {
                int e = source.indexOf('>', pos);
                pos = e < 0 ? source.length() : e + 1;
                continue;
            }
            if (c2 == '/') {
                int e = source.indexOf('>', pos);
                String tag = source.substring(pos + 2, e < 0 ? source.length() : e).trim().toLowerCase();
                pos = e < 0 ? source.length() : e + 1;
                // Only the name before the first blank counts, so "</p foo>" closes p.
                int sp = tag.indexOf(' ');
                if (sp > 0) {
                    tag = tag.substring(0, sp);
                }
                // The innermost open element of that name is closed, together with everything
                // opened inside it: with [html, body, b, i] open, "</b>" gives the end tags for i
                // and then b.
                int at = open.lastIndexOf(tag);
                if (at < 0) {
                    continue;
                }
                closeDownTo(at);
                return next();
            }
            if (isNameStart(c2)) {
                Object[] s = readStartTag();
                String tag = (String) s[0];
                int closeAt = impliedClose(tag);
                if (closeAt >= 0) {
                    // The start tag waits until the end tags it implies have been given out.
                    heldStart = s;
                    closeDownTo(closeAt);
                    return next();
                }
                giveStart(s);
                return type;
            }
            // A '<' that starts no tag is text.
            text = readText();
            name = null;
            type = TEXT;
            return type;
        }
    }

    /** Queues end tags for the open elements from the top down to index at (inclusive). */
    private void closeDownTo(int at) {
        // Top down, so end tags come out innermost first.
        for (int i = open.size() - 1; i >= at; i--) {
            pendingEnds.addElement(open.elementAt(i));
            open.removeElementAt(i);
        }
    }

    /** The stack index of an open element the given start tag ends, or -1. */
    private int impliedClose(String tag) {
        int top = open.size() - 1;
        if (top < 0) {
            return -1;
        }
        if ("li".equals(tag)) {
            return findOpen("li", new String[] {"ul", "ol"});
        }
        if ("option".equals(tag)) {
            return findOpen("option", new String[] {"select"});
        }
        // dt and dd each end whichever of an open dt or dd is nearer the top.
        if ("dt".equals(tag) || "dd".equals(tag)) {
            int a = findOpen("dt", new String[] {"dl"});
            int b = findOpen("dd", new String[] {"dl"});
            return a > b ? a : b;
        }
        if ("tr".equals(tag)) {
            return findOpen("tr", new String[] {"table"});
        }
        if ("td".equals(tag) || "th".equals(tag)) {
            int a = findOpen("td", new String[] {"tr", "table"});
            int b = findOpen("th", new String[] {"tr", "table"});
            return a > b ? a : b;
        }
        // Any block element ends an open p, but not one outside a div, td, th, li, table, form,
        // blockquote or body.
        if (in(tag, BLOCK_ELEMENTS) || "li".equals(tag)) {
            return findOpen("p", new String[] {"div", "td", "th", "li", "table", "form",
                    "blockquote", "body"});
        }
        return -1;
    }

    /** The index of the nearest open element named tag, not looking past a boundary element. */
    private int findOpen(String tag, String[] boundaries) {
        // The boundary keeps nested lists apart: with [ul, li, ul] open, a new li closes nothing,
        // because the search stops at the inner ul.
        for (int i = open.size() - 1; i >= 0; i--) {
            String t = (String) open.elementAt(i);
            if (t.equals(tag)) {
                return i;
            }
            if (in(t, boundaries)) {
                return -1;
            }
        }
        return -1;
    }

    private void giveStart(Object[] s) {
        name = (String) s[0];
        Vector attrs = (Vector) s[1];
        boolean selfClosed = ((Boolean) s[2]).booleanValue();
        int n = attrs.size() / 2;
        // The arrays are reused; entries at or beyond attributeCount belong to earlier tags.
        if (attrNames.length < n) {
            attrNames = new String[n];
            attrValues = new String[n];
        }
        for (int i = 0; i < n; i++) {
            attrNames[i] = (String) attrs.elementAt(2 * i);
            attrValues[i] = (String) attrs.elementAt(2 * i + 1);
        }
        attributeCount = n;
        // Void elements are empty even when written without "/>".
        isEmptyElement = selfClosed || in(name, VOID_ELEMENTS);
        type = START_TAG;
        if (isEmptyElement) {
            // As in XmlPull, an empty element's start tag is followed by its end tag.
            pendingEnds.addElement(name);
        } else {
            open.addElement(name);
            if (in(name, RAW_ELEMENTS)) {
                // The next call reads this element's content as raw text.
                rawEnd = name;
            }
        }
    }

    /** Reads "<tag attr=value ...>" at pos into {name, Vector name/value pairs, self-closed}. */
    private Object[] readStartTag() {
        int n = source.length();
        int i = pos + 1;
        int s = i;
        while (i < n && !isSpace(source.charAt(i)) && source.charAt(i) != '>'
                && source.charAt(i) != '/') {
            i++;
        }
        // The name ends at a blank, '>' or '/', so "<BR/>" gives "br".
        String tag = source.substring(s, i).toLowerCase();
        Vector attrs = new Vector();
        boolean selfClosed = false;
        while (i < n) {
            char c = source.charAt(i);
            if (isSpace(c)) {
                i++;
                continue;
            }
            if (c == '>') {
                i++;
                break;
            }
            if (c == '/') {
                if (i + 1 < n && source.charAt(i + 1) == '>') {
                    selfClosed = true;
                    i += 2;
                    break;
                }
                // A '/' that is not followed by '>' is ignored.
                i++;
                continue;
            }
            int ns = i;
            while (i < n && !isSpace(source.charAt(i)) && "=>/".indexOf(source.charAt(i)) < 0) {
                i++;
            }
            String an = source.substring(ns, i).toLowerCase();
            while (i < n && isSpace(source.charAt(i))) {
                i++;
            }
            // An attribute without a value takes its own name as its value, so "checked" gives
            // checked="checked".
            String av = an;
            if (i < n && source.charAt(i) == '=') {
                i++;
                while (i < n && isSpace(source.charAt(i))) {
                    i++;
                }
                if (i < n && (source.charAt(i) == '"' || source.charAt(i) == '\'')) {
                    char q = source.charAt(i);
                    int e = source.indexOf(q, i + 1);
                    if (e < 0) {
                        // An unclosed quote runs to the end of the source.
                        e = n;
                    }
                    av = decodeEntities(source.substring(i + 1, e));
                    i = e + 1;
                } else {
                    int vs = i;
                    while (i < n && !isSpace(source.charAt(i)) && source.charAt(i) != '>') {
                        i++;
                    }
                    av = decodeEntities(source.substring(vs, i));
                }
            }
            // indexOf gives -1 for a new name, and -1 % 2 is -1, so the name is added. A name
            // whose first match lies at an even (name) slot is dropped, so the first of repeated
            // attributes wins.
            if (an.length() > 0 && attrs.indexOf(an) % 2 != 0) {
                attrs.addElement(an);
                attrs.addElement(av);
            }
        }
        // i can be n + 1 after an unclosed quote.
        pos = i > n ? n : i;
        return new Object[] {tag, attrs, selfClosed ? Boolean.TRUE : Boolean.FALSE};
    }

    private String readText() {
        // The search starts one past pos, so text that begins with a stray '<' still moves
        // forward.
        int e = source.indexOf('<', pos + 1);
        if (e < 0) {
            e = source.length();
        }
        String t = decodeEntities(source.substring(pos, e));
        pos = e;
        return t;
    }

    /** Reads up to the end tag of a raw-text element; only title and textarea decode entities. */
    private String readRaw(String tag) {
        String lower = "</" + tag;
        int n = source.length();
        int i = pos;
        int e = n;
        while (i < n) {
            int lt = source.indexOf("</", i);
            if (lt < 0) {
                break;
            }
            // The end tag is matched ignoring case; with none, the content runs to the end of the
            // source.
            if (source.regionMatches(true, lt, lower, 0, lower.length())) {
                e = lt;
                break;
            }
            i = lt + 2;
        }
        String t = source.substring(pos, e);
        pos = e;
        // script and style content is kept exactly as written.
        if ("title".equals(tag) || "textarea".equals(tag)) {
            t = decodeEntities(t);
        }
        return t;
    }

    private static final String[] ENTITY_NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp",
            "copy", "reg", "middot", "raquo", "laquo", "hellip", "mdash", "ndash", "times",
            "bull", "euro", "yen", "pound"};
    /**
     * Parallel to ENTITY_NAMES, in the same order.
     */
    private static final char[] ENTITY_CHARS = {'&', '<', '>', '"', '\'', ' ', '\u00A9',
            '\u00AE', '\u00B7', '\u00BB', '\u00AB', '\u2026', '\u2014', '\u2013', '\u00D7',
            '\u2022', '\u20AC', '\u00A5', '\u00A3'};

    /** Replaces named and numeric character references. Unknown ones stay as written. */
    public static String decodeEntities(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            char ch = 0;
            // A reference needs a nonempty name of at most 9 characters before the ';'. For
            // example, "&hellip;" has its ';' 7 places after the '&'.
            if (semi > amp + 1 && semi - amp <= 10) {
                String ent = s.substring(amp + 1, semi);
                if (ent.charAt(0) == '#') {
                    try {
                        int code = ent.length() > 1 && (ent.charAt(1) == 'x' || ent.charAt(1) == 'X')
                                ? Integer.parseInt(ent.substring(2), 16)
                                : Integer.parseInt(ent.substring(1));
                        ch = (char) code;
                    } catch (NumberFormatException e) {
                        ch = 0;
                    }
                } else {
                    for (int k = 0; k < ENTITY_NAMES.length; k++) {
                        if (ENTITY_NAMES[k].equals(ent)) {
                            ch = ENTITY_CHARS[k];
                            break;
                        }
                    }
                }
            }
            // A code of 0 counts as unknown, so "&#0;" stays as written.
            if (ch != 0) {
                sb.append(ch);
                i = semi + 1;
            } else {
                // Only the '&' is copied here; the rest of an unknown reference is copied as
                // ordinary text, so "AT&T;" stays unchanged.
                sb.append('&');
                i = amp + 1;
            }
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }

    private static boolean in(String s, String[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private static boolean isNameStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Reads a comment or CDATA section whose opening is skip characters long, up to its end
     * marker (or the end of the source), as a token of the given type.
     */
    private int section(int skip, String end, int kind) {
        // skip is 4 for "<!--" and 9 for "<![CDATA["; an unclosed section runs to the end of the
        // source.
        int e = source.indexOf(end, pos + skip);
        int stop = e < 0 ? source.length() : e;
        text = source.substring(pos + skip, stop);
        pos = e < 0 ? source.length() : e + end.length();
        name = null;
        type = kind;
        return type;
    }
}
