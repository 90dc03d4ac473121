package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Static helpers used all over the browser: strings, flags, URLs, bytes, fonts, geometry, images
 * and quiet stream closing. A font is an int id: the MIDP style bits (bold 1, italic 2, underline 4)
 * or-ed with the MIDP size (medium 0, small 8, large 16).
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** Font id of the page text, set from the text-size setting by init(). */
    public static byte pageFont = (byte) Font.SIZE_MEDIUM;

    /** Font id of small texts (tooltips, status line). */
    public static int smallFont = Font.SIZE_SMALL;

    /** Image shown where a picture cannot be decoded, and compared as the "not loaded" marker. */
    public static Image brokenImage;

    /** Fling speed in px per second, filled by computeVelocity() and braked by PageStack. */
    public static int velocityX;
    public static int velocityY;

    /** True while the network may be used; set at start from the offline setting. */
    public static boolean networkEnabled = true;

    /** Phone number and text of an SMS the user still has to confirm. */
    public static String pendingNumber;
    public static String pendingText;

    /** Key and value of a stored pair not yet written. */
    public static Object pendingKey;
    public static Object pendingValue;

    /** Clock text of the status bar, renewed once a minute. */
    public static String clockText = "00:00";
    public static long lastClockTime;

    private static final int TRACK_SIZE = 4;
    private static final int[] trackX = new int[TRACK_SIZE];
    private static final int[] trackY = new int[TRACK_SIZE];
    private static final long[] trackTime = new long[TRACK_SIZE];
    private static int trackCount;

    /** Movement up to this many pixels still counts as a tap. */
    private static final int TAP_SLOP = 8;

    private static final Font[] fontCache = new Font[32];

    /** Sets the default fonts from the settings and makes the broken-image marker. */
    public static void init() {
        pageFont = getFont(0, sizeOfSetting(AppConfig.textSize));
        smallFont = getFont(0, Font.SIZE_SMALL);
        // Made only once, so the marker stays the same object across repeated init() calls.
        if (brokenImage == null) {
            brokenImage = Image.createImage(1, 1);
        }
        networkEnabled = true;
    }

    /** Recomputes the default font and the colours in use after the text size or night mode changed. */
    public static void refresh() {
        pageFont = getFont(0, sizeOfSetting(AppConfig.textSize));
        AppConfig.applyPalette(AppConfig.palette);
    }

    private static int sizeOfSetting(int textSize) {
        if (textSize <= 0) {
            return Font.SIZE_SMALL;
        }
        // Settings of 0 or below give small, 1 gives medium, and anything above gives large.
        return textSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
    }

    /** Turns network use on or off for the loaders. */
    public static void applyNetworkState(boolean enabled) {
        networkEnabled = enabled;
    }

    /**
     * Version flag of a start: 0 when version equals the one the last session stored
     * (CacheManager.lastPageTag), 1 when it differs (an update), 2 when none was stored.
     */
    public static int versionFlag(String version) {
        String stored = CacheManager.lastPageTag;
        // An empty stored tag counts as none.
        if (isEmpty(stored)) {
            return 2;
        }
        return stored.equals(version) ? 0 : 1;
    }

    // ----------------------------------------------------------------- flags

    /** True when any bit of mask is set in value. */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    /** value with the bits of mask set (also adds alpha bits to an RGB colour). */
    public static int setFlag(int value, int mask) {
        return value | mask;
    }

    /** value with the bits of mask cleared. */
    public static int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    // ----------------------------------------------------------------- strings

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() != 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Null-safe trim; null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** True when the text holds something other than white space. */
    public static boolean isValidText(String s) {
        return s != null && s.trim().length() != 0;
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    /** Compares two texts ignoring case; two nulls are equal. */
    public static boolean sameText(String a, String b) {
        if (a == null || b == null) {
            // A null is equal only to another null.
            return a == b;
        }
        return a.equalsIgnoreCase(b);
    }

    /** Replaces every occurrence of from with to. */
    public static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        int at = s.indexOf(from);
        if (at < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        int start = 0;
        // Matches are replaced left to right without overlap: "aaa" with "aa" to "b" gives "ba". A
        // null to removes the matches.
        while (at >= 0) {
            sb.append(s.substring(start, at)).append(to == null ? "" : to);
            start = at + from.length();
            at = s.indexOf(from, start);
        }
        return sb.append(s.substring(start)).toString();
    }

    /** Splits on a literal separator of any length; empty fields are kept, null gives none. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        if (isEmpty(sep)) {
            return new String[] { s };
        }
        Vector parts = new Vector();
        int start = 0;
        int at;
        // Empty fields are kept: "a,,b" split on "," gives "a", "", "b", and "" gives one empty
        // field.
        while ((at = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits like split(); with skipEmpty the fields are trimmed and empty ones dropped. Returns
     * null when no field is left.
     */
    public static String[] splitTokens(String s, String sep, boolean skipEmpty) {
        String[] parts = split(s, sep);
        if (!skipEmpty) {
            // Without skipEmpty, null comes back only for null input, since split otherwise
            // returns at least one field.
            return parts.length == 0 ? null : parts;
        }
        Vector kept = new Vector();
        for (int i = 0; i < parts.length; i++) {
            // E.g. " a , ,b" gives "a" and "b".
            String t = parts[i].trim();
            if (t.length() != 0) {
                kept.addElement(t);
            }
        }
        if (kept.isEmpty()) {
            return null;
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    /** Copies the array into one of the new length (cut or padded with null). */
    public static String[] resize(String[] a, int length) {
        String[] result = new String[length];
        if (a != null) {
            System.arraycopy(a, 0, result, 0, Math.min(length, a.length));
        }
        return result;
    }

    public static String join(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    public static String join(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    public static String join(String a, String b, String c, String d) {
        return new StringBuffer().append(a).append(b).append(c).append(d).toString();
    }

    public static String join(String a, String b, String c, String d, String e) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).toString();
    }

    /** Appends suffix unless s already ends with it. */
    public static String appendSuffix(String s, String suffix) {
        if (s == null) {
            // With a null s the suffix itself comes back.
            return suffix;
        }
        return s.endsWith(suffix) ? s : s + suffix;
    }

    /** Puts arg in place of the first "%s" of the template, or appends it when there is none. */
    public static String format(String template, String arg) {
        if (template == null) {
            return arg;
        }
        // Only the first "%s" is filled; a null arg counts as "".
        int at = template.indexOf("%s");
        if (at < 0) {
            return template + nullToEmpty(arg);
        }
        return template.substring(0, at) + nullToEmpty(arg) + template.substring(at + 2);
    }

    /** Index of token as a whole entry of a comma or space separated list, or -1. */
    public static int indexOfToken(String list, String token, int from) {
        if (list == null || isEmpty(token)) {
            return -1;
        }
        int at = list.indexOf(token, from);
        while (at >= 0) {
            int end = at + token.length();
            // An occurrence inside a longer entry is skipped: in "ab,b" the token "b" is found at
            // 3, not at 1.
            boolean startOk = at == 0 || isSeparator(list.charAt(at - 1));
            boolean endOk = end == list.length() || isSeparator(list.charAt(end));
            if (startOk && endOk) {
                return at;
            }
            // Search again one char later, so overlapping candidates are not missed.
            at = list.indexOf(token, at + 1);
        }
        return -1;
    }

    private static boolean isSeparator(char c) {
        return c == ',' || c == ' ' || c == ';' || c == '|';
    }

    /**
     * A download entry of seven slots ([0] url, [1] referer, [3] file name, [5] mime type); a
     * missing file name is taken from the last path segment of the url, else from its host.
     */
    public static String[] normalizeEntry(String url, String referer, String s2, String fileName, String s4,
            String mime, String s6) {
        String name = fileName;
        if (isEmpty(name) && url != null) {
            name = unescape(toFileName(url));
            if (isEmpty(name)) {
                name = getHost(url);
            }
        }
        // Slots 2, 4 and 6 are passed through as given.
        return new String[] { url, referer, s2, name, s4, mime, s6 };
    }

    /** Keeps only the digits and a leading '+' of a phone number. */
    public static String cleanNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // A '+' is kept only as the first kept character: "+12-34" gives "+1234", and "12+3"
            // gives "123".
            if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Parses an int; anything unparsable gives 0. */
    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    /** Parses an int (surrounding blanks ignored); anything unparsable gives def. */
    public static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            // "12a" or "" gives def; " 42 " gives 42.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int hash(String s) {
        return hash(s, 0);
    }

    /** 31-based string hash continued from seed. */
    public static int hash(String s, int seed) {
        int h = seed;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                // With seed 0 this matches String.hashCode(); passing an earlier result as the
                // seed chains several strings. E.g. "ab" gives 97 * 31 + 98 = 3105.
                h = 31 * h + s.charAt(i);
            }
        }
        return h;
    }

    /** Lower-case hexadecimal text of the bytes. */
    public static String toHexString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                // The mask removes the sign extension of a negative byte, so -1 gives "ff".
                sb.append(Character.forDigit((data[i] >> 4) & 15, 16));
                sb.append(Character.forDigit(data[i] & 15, 16));
            }
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------- bytes and text

    /** UTF-8 bytes of a string; null gives an empty array. */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform encoding when UTF-8 is not supported.
            return s.getBytes();
        }
    }

    /** String of UTF-8 bytes; null gives null. */
    public static String fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** Stored text as bytes, taken as it is: one byte per char. */
    public static byte[] decode(char[] text) {
        byte[] out = new byte[text == null ? 0 : text.length];
        for (int i = 0; i < out.length; i++) {
            // Only the low 8 bits of each char are kept, which undoes encode(byte[]).
            out[i] = (byte) text[i];
        }
        return out;
    }

    /** Stored bytes, taken as they are. */
    public static byte[] decode(byte[] data) {
        return data;
    }

    /** Record bytes before they are written: returned as they are. */
    public static byte[] encodeBytes(byte[] data) {
        return data;
    }

    /** Record bytes after they are read: returned as they are. */
    public static byte[] decodeBytes(byte[] data) {
        return data;
    }

    /** Request field bytes as text characters, one char per byte. */
    public static char[] encode(byte[] data) {
        char[] out = new char[data == null ? 0 : data.length];
        for (int i = 0; i < out.length; i++) {
            // The & 0xff maps negative bytes to chars 128-255 instead of large values, so
            // decode(char[]) restores them.
            out[i] = (char) (data[i] & 0xff);
        }
        return out;
    }

    /** Bytes made smaller for storing or sending: returned as they are. */
    public static byte[] compress(byte[] data) {
        return data;
    }

    /** Two-byte big-endian length at off. */
    public static int readLen(byte[] data, int off) {
        // E.g. the bytes 0x01 0x02 give 258.
        return ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);
    }

    /** Length-prefixed string at off (2-byte length, then UTF-8 bytes). */
    public static String readString(byte[] data, int off) {
        StringBuffer sb = new StringBuffer();
        // The 2-byte length counts bytes, not characters; the text starts at off + 2.
        appendString(data, off + 2, readLen(data, off), sb);
        return sb.toString();
    }

    /** Decodes len UTF-8 bytes from start into sb. */
    public static void appendString(byte[] data, int start, int len, StringBuffer sb) {
        int end = start + len;
        int i = start;
        while (i < end) {
            // The 1-, 2- and 3-byte UTF-8 forms are decoded. Any other byte gives one '?': a
            // 4-byte lead, a stray continuation byte, or a lead whose sequence is cut off by end.
            // E.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            int c = data[i++] & 0xff;
            if (c < 0x80) {
                sb.append((char) c);
            } else if ((c & 0xe0) == 0xc0 && i < end) {
                sb.append((char) (((c & 0x1f) << 6) | (data[i++] & 0x3f)));
            } else if ((c & 0xf0) == 0xe0 && i + 1 < end) {
                int c2 = data[i++] & 0x3f;
                int c3 = data[i++] & 0x3f;
                sb.append((char) (((c & 0x0f) << 12) | (c2 << 6) | c3));
            } else {
                sb.append('?');
            }
        }
    }

    /** Writes v big-endian into four bytes at off. */
    public static void writeInt(byte[] data, int off, int v) {
        // E.g. 0x01020304 is written as 01 02 03 04.
        data[off] = (byte) (v >>> 24);
        data[off + 1] = (byte) (v >>> 16);
        data[off + 2] = (byte) (v >>> 8);
        data[off + 3] = (byte) v;
    }

    /** a followed by b. */
    public static byte[] join(byte[] a, byte[] b) {
        // A null array counts as empty; the result is always a new array.
        int la = a == null ? 0 : a.length;
        int lb = b == null ? 0 : b.length;
        byte[] out = new byte[la + lb];
        if (la > 0) {
            System.arraycopy(a, 0, out, 0, la);
        }
        if (lb > 0) {
            System.arraycopy(b, 0, out, la, lb);
        }
        return out;
    }

    /** Reads the stream to its end (or len bytes when len >= 0) in chunks of the given size. */
    public static byte[] readAll(InputStream in, int len, int chunk) throws IOException {
        if (len >= 0) {
            // With a known length the array is always len long; when the stream ends first, the
            // unread tail stays zero.
            byte[] out = new byte[len];
            int done = 0;
            while (done < len) {
                int n = in.read(out, done, len - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
            return out;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A chunk of 0 or less falls back to 512.
        byte[] buf = new byte[chunk > 0 ? chunk : 512];
        int n;
        while ((n = in.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** Whole jar resource of the owner's class loader, or null. */
    public static byte[] loadResource(String name, Object owner) {
        InputStream in = null;
        try {
            // The lookup goes through the owner's class, or through StringUtil's own when there is
            // no owner.
            Class c = owner != null ? owner.getClass() : StringUtil.class;
            in = c.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            return readAll(in, -1, 1024);
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, including the early returns.
            close(in);
        }
    }

    // ----------------------------------------------------------------- quiet close

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public static void close(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    // ----------------------------------------------------------------- URLs

    /** Percent-encodes everything but letters, digits and -_.!~*'(), as UTF-8. */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        byte[] b = toBytes(s);
        StringBuffer sb = new StringBuffer(b.length + 8);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.!~*'()".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%');
                // Each byte of the UTF-8 form is escaped on its own, in upper case: "é" becomes
                // "%C3%A9" and a blank becomes "%20".
                sb.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    /** Percent-decodes (and '+' to space) as UTF-8; bad escapes stay as they are. */
    public static String unescape(String s) {
        // Text without '%' or '+' is returned unchanged, without the byte round trip.
        if (s == null || (s.indexOf('%') < 0 && s.indexOf('+') < 0)) {
            return s;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' without two hex digits after it is kept as it is.
            if (c == '%' && i + 2 < s.length()) {
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    // An escape adds a raw byte. All bytes are decoded as UTF-8 at the end, so
                    // "%C3%A9" gives the single character é.
                    bos.write((hi << 4) | lo);
                    i += 2;
                    continue;
                }
            }
            if (c == '+') {
                bos.write(' ');
            } else {
                // Other characters go in as their UTF-8 bytes, so they join the same byte stream.
                byte[] b = toBytes(String.valueOf(c));
                bos.write(b, 0, b.length);
            }
        }
        return fromBytes(bos.toByteArray());
    }

    /** Text shown for a title or address: null gives "", escapes are decoded. */
    public static String displayText(String s) {
        return s == null ? "" : unescape(s);
    }

    /** True when the URL starts with a scheme such as "http:" or "ext:". */
    public static boolean hasScheme(String url) {
        if (url == null) {
            return false;
        }
        int colon = url.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            // The first character must be a letter; digits, '+', '-' and '.' are allowed only
            // after it. A colon at index 0 means there is no scheme.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** True for the browser's own addresses ("ext:"). */
    public static boolean isInternalUrl(String url) {
        return url != null && url.startsWith("ext:");
    }

    public static boolean isSecureUrl(String url) {
        return url != null && url.toLowerCase().startsWith("https://");
    }

    /** True when the text looks like a web address: a dot, no blanks. */
    public static boolean isUrl(String s) {
        if (isEmpty(s) || s.indexOf(' ') >= 0) {
            return false;
        }
        if (hasScheme(s)) {
            return true;
        }
        int dot = s.indexOf('.');
        // The dot may be neither first nor last: "a.b" counts, while ".com" and "abc." do not.
        return dot > 0 && dot < s.length() - 1;
    }

    /**
     * True for an address the loader accepts: not null, no blanks or control characters. The
     * empty address stands for the service and is valid.
     */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            // Blanks and every control character (code 32 or less) make the address invalid; the
            // empty address passes.
            if (url.charAt(i) <= ' ') {
                return false;
            }
        }
        return true;
    }

    /** True for a WAP address, which is fetched directly: a "wap." host or a ".wml" page. */
    public static boolean isDirectUrl(String url) {
        if (url == null) {
            return false;
        }
        String host = getHost(url).toLowerCase();
        String path = toFileName(url).toLowerCase();
        return host.startsWith("wap.") || path.endsWith(".wml") || path.endsWith(".wmls");
    }

    /** Host part of a URL (without scheme, port, path). */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.length();
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == ':' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return url.substring(start, end);
    }

    /** Last path segment of a URL, without query or fragment. */
    public static String toFileName(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = url.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        String path = url.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Canonical form: scheme and host in lower case, "http://" added when there is no scheme. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        if (!hasScheme(u)) {
            u = "http://" + u;
        }
        int start = u.indexOf("://") + 3;
        int end = u.length();
        for (int i = start; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return u.substring(0, end).toLowerCase() + u.substring(end);
    }

    /** Puts the page's URL prefix in front of a relative address. */
    public static String normalizeUrl(String prefix, String url) {
        if (url == null || isEmpty(prefix) || hasScheme(url)) {
            return url;
        }
        return resolveUrl(prefix, url);
    }

    /** Absolute address of rel against base ("/", "./", "../", "?" and "#" forms). */
    public static String resolveUrl(String base, String rel) {
        if (rel == null) {
            return base;
        }
        rel = rel.trim();
        if (isEmpty(base) || hasScheme(rel)) {
            return rel;
        }
        int schemeEnd = base.indexOf("://");
        int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
        int pathStart = base.indexOf('/', hostStart);
        // root is the scheme and host without path or query; a base with no '/' after the host is
        // all root.
        String root = pathStart < 0 ? base : base.substring(0, pathStart);
        int q = root.indexOf('?');
        if (q >= 0) {
            root = root.substring(0, q);
        }
        if (rel.startsWith("//")) {
            // A "//host" address takes the base's scheme, or "http:" when the base has none.
            return (schemeEnd < 0 ? "http:" : base.substring(0, schemeEnd + 1)) + rel;
        }
        if (rel.length() == 0) {
            return base;
        }
        String path = pathStart < 0 ? "/" : base.substring(pathStart);
        if (rel.charAt(0) == '#') {
            // A fragment replaces any fragment of the base and keeps the base's path and query.
            int f = base.indexOf('#');
            return (f < 0 ? base : base.substring(0, f)) + rel;
        }
        // The path is cut at its query, else at its fragment, before rel is added.
        int cut = path.indexOf('?');
        if (cut < 0) {
            cut = path.indexOf('#');
        }
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        if (rel.charAt(0) == '?') {
            return root + path + rel;
        }
        if (rel.charAt(0) == '/') {
            return root + rel;
        }
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        Vector segs = new Vector();
        String[] parts = split(dir + rel, "/");
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            boolean last = i == parts.length - 1;
            if (p.equals(".")) {
                if (last) {
                    segs.addElement("");
                }
            } else if (p.equals("..")) {
                // A ".." above the root is ignored instead of failing.
                if (!segs.isEmpty()) {
                    segs.removeElementAt(segs.size() - 1);
                }
                if (last) {
                    segs.addElement("");
                }
            } else {
                segs.addElement(p);
            }
        }
        StringBuffer sb = new StringBuffer(root);
        for (int i = 0; i < segs.size(); i++) {
            sb.append('/').append((String) segs.elementAt(i));
        }
        if (segs.isEmpty()) {
            sb.append('/');
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------- fonts

    /** Font id for a MIDP style and size. */
    public static byte getFont(int style, int size) {
        // Keeps the three style bits and the two size bits. Bold large is 1 | 16 = 17, so an id
        // always lies in 0-31 and fits a byte.
        return (byte) ((style & 7) | (size & 24));
    }

    /** The MIDP font of a font id. */
    public static Font toFont(int id) {
        int key = id & 31;
        // One Font per id; the 32 slots cover every value of id & 31.
        Font f = fontCache[key];
        if (f == null) {
            int size = key & 24;
            // Size bits of 24 (both set) or 0 fall back to medium.
            if (size != Font.SIZE_SMALL && size != Font.SIZE_LARGE) {
                size = Font.SIZE_MEDIUM;
            }
            f = Font.getFont(Font.FACE_SYSTEM, key & 7, size);
            fontCache[key] = f;
        }
        return f;
    }

    public static int fontHeight(int font) {
        return toFont(font).getHeight();
    }

    public static int stringWidth(int font, String s) {
        return s == null ? 0 : toFont(font).stringWidth(s);
    }

    public static int charWidth(int font, char c) {
        return toFont(font).charWidth(c);
    }

    /** Width of a typical character ('0') of the font. */
    public static int charWidth(int font) {
        return toFont(font).charWidth('0');
    }

    public static int charsWidth(int font, char[] chars, int off, int len) {
        return toFont(font).charsWidth(chars, off, len);
    }

    /** Gap between an icon and the text of the font: a quarter of its height. */
    public static int getFontPadding(int font) {
        // E.g. a font height of 18 gives a padding of 4.
        return fontHeight(font) / 4;
    }

    /** Narrowest width a table cell of this font may take: three typical characters. */
    public static int minWidth(int font) {
        return 3 * charWidth(font);
    }

    /** s cut so that it plus the ellipsis fits maxWidth. */
    public static String truncate(String s, int maxWidth, int font, String ellipsis) {
        if (s == null) {
            return null;
        }
        Font f = toFont(font);
        // Text that already fits comes back without an ellipsis.
        if (f.stringWidth(s) <= maxWidth) {
            return s;
        }
        String tail = nullToEmpty(ellipsis);
        int room = maxWidth - f.stringWidth(tail);
        int n = s.length();
        // Drops one character at a time until the rest fits beside the ellipsis. When even the
        // ellipsis does not fit, n reaches 0 and only the ellipsis is returned.
        while (n > 0 && f.substringWidth(s, 0, n) > room) {
            n--;
        }
        return s.substring(0, n) + tail;
    }

    /**
     * Breaks text into lines no wider than maxWidth: at '\n', after blanks where possible, else
     * between characters. breakChars lists extra characters after which a line may end (null: none).
     */
    public static char[][] wrapText(String text, int maxWidth, char[] breakChars, int font) {
        Vector lines = new Vector();
        if (text == null) {
            // Null text gives no lines; empty text gives none either, since the loop never runs.
            return new char[0][];
        }
        char[] chars = text.toCharArray();
        Font f = toFont(font);
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int width = 0;
            int lastBreak = -1;
            while (end < chars.length && chars[end] != '\n') {
                int w = f.charWidth(chars[end]);
                // end > start lets a line take at least one character even when that character is
                // wider than maxWidth, so the outer loop always advances.
                if (width + w > maxWidth && end > start) {
                    break;
                }
                width += w;
                if (chars[end] == ' ' || isBreakChar(chars[end], breakChars)) {
                    // The break point lies after the blank or break character, so that character
                    // ends the line it closes.
                    lastBreak = end + 1;
                }
                end++;
            }
            int next = end;
            // Back up to the last break only when the line overflowed; a line ended by '\n' or by
            // the end of the text is kept whole.
            if (end < chars.length && chars[end] != '\n' && lastBreak > start) {
                end = lastBreak;
                next = lastBreak;
            } else if (end < chars.length && chars[end] == '\n') {
                // The '\n' is consumed but not put into a line: "a\n\nb" gives "a", "", "b", and a
                // final '\n' adds no empty line.
                next = end + 1;
            }
            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = next;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private static boolean isBreakChar(char c, char[] breakChars) {
        if (breakChars != null) {
            for (int i = 0; i < breakChars.length; i++) {
                if (breakChars[i] == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps one line of chars from start into maxWidth. Returns the index after the last char that
     * fits (preferring the end of a word), and puts the width used into cursor[2].
     */
    public static int wrapText(char[] chars, int start, int maxWidth, int font, int[] cursor) {
        Font f = toFont(font);
        int width = 0;
        int end = start;
        int lastBreak = -1;
        int widthAtBreak = 0;
        while (end < chars.length) {
            char c = chars[end];
            // A '\n' ends the line; it is counted in the returned index but not in the width.
            if (c == '\n') {
                end++;
                break;
            }
            int w = f.charWidth(c);
            if (width + w > maxWidth) {
                // Fall back to just after the last blank, with the width measured up to and
                // including it. Without a blank the line breaks in the middle of a word.
                if (lastBreak > start) {
                    end = lastBreak;
                    width = widthAtBreak;
                }
                break;
            }
            width += w;
            end++;
            if (c == ' ') {
                lastBreak = end;
                widthAtBreak = width;
            }
        }
        // cursor[2] is written only when cursor has at least three slots.
        if (cursor != null && cursor.length > 2) {
            cursor[2] = width;
        }
        return end;
    }

    // ----------------------------------------------------------------- geometry and touch

    /** True when (px, py) lies in the rectangle (edges included at the top left). */
    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are outside: x 0 and w 10 cover 0 to 9.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** True when the two rectangles share at least one pixel. */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles that only touch do not overlap: x1 0, w1 10 and x2 10 give false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** True when the pointer moved no more than the tap slop from where it went down. */
    public static boolean isTap(int x, int y, int downX, int downY) {
        // The slop is inclusive on each axis: a move of 8 px still counts as a tap, and 9 px does
        // not.
        return Math.abs(x - downX) <= TAP_SLOP && Math.abs(y - downY) <= TAP_SLOP;
    }

    /** Forgets the tracked pointer points. */
    public static void resetVelocity() {
        trackCount = 0;
    }

    /** Records a pointer point for the fling speed. */
    public static void trackPoint(int x, int y, long time) {
        // When the track is full, the oldest point is shifted out, so only the last four points
        // count.
        if (trackCount == TRACK_SIZE) {
            System.arraycopy(trackX, 1, trackX, 0, TRACK_SIZE - 1);
            System.arraycopy(trackY, 1, trackY, 0, TRACK_SIZE - 1);
            System.arraycopy(trackTime, 1, trackTime, 0, TRACK_SIZE - 1);
            trackCount--;
        }
        trackX[trackCount] = x;
        trackY[trackCount] = y;
        trackTime[trackCount] = time;
        trackCount++;
    }

    /** Sets velocityX/Y (px per second) from the first and last tracked points. */
    public static void computeVelocity() {
        velocityX = 0;
        velocityY = 0;
        if (trackCount < 2) {
            return;
        }
        long dt = trackTime[trackCount - 1] - trackTime[0];
        // Points with the same time stamp leave the speed at 0 instead of dividing by zero.
        if (dt <= 0) {
            return;
        }
        // The 1000L makes the product a long before it is divided by the milliseconds. E.g. x
        // going from 100 to 40 in 120 ms gives -60 * 1000 / 120 = -500 px/s.
        velocityX = (int) ((trackX[trackCount - 1] - trackX[0]) * 1000L / dt);
        velocityY = (int) ((trackY[trackCount - 1] - trackY[0]) * 1000L / dt);
    }

    /** Neighbour of cur in direction dir; wraps around, or gives -1 past an end without wrap. */
    public static int nextIndex(Vector list, int cur, int dir, boolean wrap) {
        int n = list == null ? 0 : list.size();
        if (n == 0) {
            return -1;
        }
        int next = cur + dir;
        if (next < 0 || next >= n) {
            if (!wrap) {
                return -1;
            }
            // Adding n before the second modulo makes negative steps wrap: cur 0, dir -1, n 5 give
            // -1 % 5 = -1, then 4.
            next = ((next % n) + n) % n;
        }
        return next;
    }

    /**
     * Row 0 (indices) and row 1 (keys) reordered together by ascending key, so the entry with the
     * smallest key comes first.
     */
    public static int[][] sortByColumn(int[][] rows) {
        // Works on a copy, leaving rows unchanged. Needs at least two rows, each at least as long
        // as row 0.
        int n = rows[0].length;
        int[][] out = new int[rows.length][n];
        for (int r = 0; r < rows.length; r++) {
            System.arraycopy(rows[r], 0, out[r], 0, n);
        }
        for (int i = 1; i < n; i++) {
            // Insertion sort on row 1 that moves every row along. It swaps only when the earlier
            // key is strictly larger, so equal keys keep their order.
            for (int j = i; j > 0 && out[1][j - 1] > out[1][j]; j--) {
                for (int r = 0; r < out.length; r++) {
                    int t = out[r][j];
                    out[r][j] = out[r][j - 1];
                    out[r][j - 1] = t;
                }
            }
        }
        return out;
    }

    public static void fill(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fill(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /** Appends every element of src to dst. */
    public static void copyAll(Vector src, Vector dst) {
        for (int i = 0; i < src.size(); i++) {
            dst.addElement(src.elementAt(i));
        }
    }

    // ----------------------------------------------------------------- images

    public static boolean isPng(byte[] d) {
        // The length check leaves the whole 8-byte signature inside the data.
        return d != null && d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
    }

    public static boolean isJpeg(byte[] d) {
        return d != null && d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8;
    }

    public static boolean isGif(byte[] d) {
        return d != null && d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F';
    }

    public static boolean isValidImage(byte[] d) {
        return isPng(d) || isJpeg(d) || isGif(d) || isBmp(d);
    }

    private static boolean isBmp(byte[] d) {
        return d != null && d.length > 26 && d[0] == 'B' && d[1] == 'M';
    }

    /** {width, height} read from a PNG, GIF, JPEG or BMP header; {0, 0} when unknown. */
    public static int[] imageSize(byte[] d) {
        int[] size = new int[2];
        if (isPng(d) && d.length >= 24) {
            // PNG width and height are 32-bit big-endian at 16 and 20.
            size[0] = readInt32(d, 16);
            size[1] = readInt32(d, 20);
        } else if (isGif(d) && d.length >= 10) {
            // GIF screen width and height are 16-bit little-endian at 6 and 8.
            size[0] = (d[6] & 0xff) | ((d[7] & 0xff) << 8);
            size[1] = (d[8] & 0xff) | ((d[9] & 0xff) << 8);
        } else if (isBmp(d)) {
            // BMP width and height are 32-bit little-endian at 18 and 22; the length > 26 check of
            // isBmp keeps them inside the data.
            size[0] = (d[18] & 0xff) | ((d[19] & 0xff) << 8) | ((d[20] & 0xff) << 16) | (d[21] << 24);
            // A BMP height is negative for a top-down image, so its absolute value is taken.
            size[1] = Math.abs((d[22] & 0xff) | ((d[23] & 0xff) << 8) | ((d[24] & 0xff) << 16) | (d[25] << 24));
        } else if (isJpeg(d)) {
            int i = 2;
            // i+9 < length keeps every index read below (up to i+8) inside the data. A byte other
            // than 0xFF where a marker should start ends the walk, leaving {0, 0} when no frame
            // was found.
            while (i + 9 < d.length) {
                if ((d[i] & 0xff) != 0xff) {
                    break;
                }
                int marker = d[i + 1] & 0xff;
                int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
                // Start-of-frame markers lie in 0xC0-0xCF except 0xC4, 0xC8 and 0xCC. Their
                // segment holds the length (2 bytes) and the precision (1), then the height and
                // width, so the height sits at i+5 and the width at i+7, both big-endian.
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    size[1] = ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff);
                    size[0] = ((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff);
                    break;
                }
                // Skip the two marker bytes plus the segment length, which counts its own two
                // length bytes.
                i += 2 + len;
            }
        }
        return size;
    }

    private static int readInt32(byte[] d, int off) {
        return ((d[off] & 0xff) << 24) | ((d[off + 1] & 0xff) << 16) | ((d[off + 2] & 0xff) << 8) | (d[off + 3] & 0xff);
    }

    /** Cache key of an image: its bytes' hash with the id and the wanted size. */
    public static Long imageKey(byte[] data, int id, int w, int h) {
        int hh = 0;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                // Same 31-based hash as hash(String), over the signed byte values.
                hh = 31 * hh + data[i];
            }
        }
        // The low 32 bits hold the id (16 bits), w and h (8 bits each); e.g. id 2, w 16, h 16 give
        // 0x00021010. Only those low bits of w, h and id reach the key.
        long key = ((long) hh << 32) | ((long) (id & 0xffff) << 16) | ((w & 0xff) << 8) | (h & 0xff);
        return new Long(key);
    }

    /** Image of the first len bytes, or null when they do not decode. */
    public static Image createImage(byte[] data, int len) {
        if (data == null || len <= 0) {
            return null;
        }
        try {
            // Any decoding failure gives null instead of an exception.
            return Image.createImage(data, 0, len);
        } catch (Exception e) {
            return null;
        }
    }

    /** Built-in image by its decimal id. */
    public static Image loadImage(String id) {
        // An id that does not parse is passed on as -1.
        return Resources.getImage(parseInt(id, -1));
    }

    /** Nearest-neighbour copy of img at w x h (transparency kept). */
    public static Image scaleImage(Image img, int w, int h) {
        if (img == null || w <= 0 || h <= 0) {
            return img;
        }
        int sw = img.getWidth();
        int sh = img.getHeight();
        // The same image comes back, not a copy, when the size already matches or the target size
        // is not positive.
        if (sw == w && sh == h) {
            return img;
        }
        int[] src = new int[sw * sh];
        img.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Nearest neighbour: source row y * sh / h and source column x * sw / w. Halving 100
            // pixels to 50 takes columns 0, 2, 4 and so on.
            int row = (y * sh / h) * sw;
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[row + x * sw / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /** Copy of img whose opaque pixels get the given alpha (0-255). */
    public static Image withAlpha(int alpha, Image img) {
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        // Only the low 8 bits of alpha are used.
        int a = (alpha & 0xff) << 24;
        for (int i = 0; i < rgb.length; i++) {
            // Fully transparent pixels stay transparent; every other pixel, half-transparent ones
            // included, gets the given alpha.
            if ((rgb[i] & 0xff000000) != 0) {
                rgb[i] = (rgb[i] & 0x00ffffff) | a;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    // ----------------------------------------------------------------- records

    /** Releases a decoded record chain: its children, data and links, so they can be collected. */
    public static void freeRecord(BookmarkEntry node) {
        // The next chain is walked in a loop and only children recurse, so a long chain does not
        // deepen the stack.
        while (node != null) {
            if (node.data instanceof Object[]) {
                Object[] children = (Object[]) node.data;
                for (int i = 0; i < children.length; i++) {
                    if (children[i] instanceof BookmarkEntry) {
                        freeRecord((BookmarkEntry) children[i]);
                    }
                    children[i] = null;
                }
            }
            node.data = null;
            BookmarkEntry next = node.next;
            // The link is cleared so that a node still held elsewhere does not keep the rest of
            // the chain.
            node.next = null;
            node = next;
        }
    }

    /** Drops the decoded tree of a cache entry but keeps its raw bytes. */
    public static void trimRecord(BookmarkEntry entry) {
        // Only an entry whose data is an Object[] is freed, and freeRecord also follows its next
        // chain; any other data is left as it is.
        if (entry != null && entry.data instanceof Object[]) {
            freeRecord(entry);
        }
    }

    // ----------------------------------------------------------------- formatting

    /** Size text: "0 K" for 0, whole K under a megabyte (at least 1 K), else M with one decimal. */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "0 K";
        }
        if (bytes < 1024L * 1024L) {
            // Kilobytes round up: 1 byte gives "1 K" and 1536 gives "2 K".
            long k = (bytes + 1023) / 1024;
            return k + " K";
        }
        // Megabytes are cut to one decimal: 1572864 gives 15 tenths, so "1.5 M".
        long tenths = bytes * 10 / (1024L * 1024L);
        return (tenths / 10) + "." + (tenths % 10) + " M";
    }

    /** Duration text in seconds with two decimals, e.g. "1.25s". */
    public static String formatTime(long ms) {
        // Milliseconds are cut to hundredths: 1250 gives "1.25s" and 1005 gives "1.00s". A frac
        // below 10 gets a leading zero.
        long hundredths = ms / 10;
        long frac = hundredths % 100;
        return (hundredths / 100) + "." + (frac < 10 ? "0" : "") + frac + "s";
    }

    /**
     * Date text: style 2 gives "yyyy-MM-dd HH:mm", style 1 "yyyy-MM-dd", any other style
     * "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDate(int style, long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-');
        // Calendar months start at 0.
        pad2(sb, c.get(Calendar.MONTH) + 1).append('-');
        pad2(sb, c.get(Calendar.DAY_OF_MONTH));
        if (style != 1) {
            sb.append(' ');
            pad2(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
            pad2(sb, c.get(Calendar.MINUTE));
            if (style != 2) {
                sb.append(':');
                pad2(sb, c.get(Calendar.SECOND));
            }
        }
        return sb.toString();
    }

    /** The time of day as "HH:MM". */
    public static String formatClock() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        StringBuffer sb = new StringBuffer(5);
        pad2(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        return pad2(sb, c.get(Calendar.MINUTE)).toString();
    }

    private static StringBuffer pad2(StringBuffer sb, int v) {
        // Only values below 10 get a zero, so the year is never padded.
        if (v < 10) {
            sb.append('0');
        }
        return sb.append(v);
    }

    // ----------------------------------------------------------------- misc

    /** Null-safe System.getProperty. */
    public static String getProperty(String key) {
        if (key == null) {
            return null;
        }
        try {
            // Any exception is treated like an unknown key.
            return System.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early without notice.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Pages a tab keeps behind the current one, from the page cache setting. */
    public static int maxPages() {
        // At least one page, even when the setting is 0 or negative.
        return Math.max(1, AppConfig.pageCacheSize);
    }

    /** Empties the image and byte caches after a setting that changes how pages look. */
    public static void resetCache() {
        ImageCache.clearByMode(3, null);
        Resources.trimCache();
        // Emptied before refresh(), so every id gets a new Font the next time toFont() is called.
        for (int i = 0; i < fontCache.length; i++) {
            fontCache[i] = null;
        }
        refresh();
    }

    /** Drops pending SMS and stored-pair state. */
    public static void clearBuffer() {
        pendingNumber = null;
        pendingText = null;
        pendingKey = null;
        pendingValue = null;
    }

    /** Stores a pending key/value pair in the settings store, when both are set. */
    public static void releasePending(Object key, Object value) {
        if (key != null && value != null) {
            // storeOptions takes a table, so the single pair goes into a table of its own.
            java.util.Hashtable t = new java.util.Hashtable(1);
            t.put(key, value);
            AppConfig.storeOptions(t);
        }
    }

    /** Shows a modal message; after it the display returns to back. */
    public static void showAlert(Display display, String text, Displayable back) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // Queued after back, as showConfirm does: MicroEmulator sets an alert with a next screen at
        // once, and a screen change still queued (a command menu going back to its screen, the
        // canvas shown again) covered it. Back already shown (showMessage without a screen: the
        // command menu itself) is not shown again, so the alert returns where the menu went.
        if (back != null && !(back instanceof Alert) && back != display.getCurrent()) {
            display.setCurrent(back);
        }
        display.setCurrent(alert);
    }

    /**
     * Shows a question with the given command and Back; the canvas gets both. Back (603) shows
     * again the screen that the caller pushed on navStack. type 1 makes it a warning, timeout 0
     * waits for the user.
     */
    public static void showConfirm(Display display, String text, Displayable back, int type, int timeout,
            Command command) {
        Alert alert = new Alert(null, text, null, type == 1 ? AlertType.WARNING : AlertType.CONFIRMATION);
        // A timeout of 0 or less makes the alert wait for the user.
        alert.setTimeout(timeout <= 0 ? Alert.FOREVER : timeout);
        if (command != null) {
            alert.addCommand(command);
            // Back carries id 603. The listener is set only when a command is given; otherwise the
            // alert keeps its default dismiss command.
            alert.addCommand(new Command2(Resources.getString(324), (short) 603, Command.BACK, 1));
            alert.setCommandListener(AppMidlet.getInstance());
        }
        // The alert goes through the display's queue, after back: MicroEmulator sets an alert with a
        // next screen at once, so a screen change still queued (its command menu going back to its
        // screen) covered it. Queued, it shows over back and returns to it.
        if (back != null) {
            display.setCurrent(back);
        }
        display.setCurrent(alert);
    }

    /**
     * Opens a text box over the canvas with the text; mode 1 is a single-line address, mode 2
     * free text. The canvas receives its commands.
     */
    public static void showTextDialog(Display display, String text, AppMidlet listener, int mode) {
        // The size asked of the platform is the text's length, or 256 when the text is shorter or
        // null.
        int max = Platform.getInstance().getLimit(text == null ? 256 : Math.max(256, text.length()));
        String t = nullToEmpty(text);
        // TextBox throws IllegalArgumentException for text longer than its maximum size, so the
        // text is cut to max first.
        if (t.length() > max) {
            t = t.substring(0, max);
        }
        TextBox box = new TextBox(null, t, max, mode == 1 ? TextField.URL : TextField.ANY);
        box.addCommand(listener.optionsKeyCommand);
        box.setCommandListener(listener);
        display.setCurrent(box);
    }
}
