/*
 * Unit tests that pin StringUtil's static helpers to fixed inputs and expected outputs: splitting
 * and joining, bit flags, integer parsing, URL resolving, checking and percent-encoding, byte
 * encoding, index stepping, column sorting, length-prefixed string reading and size formatting.
 * Each test stands alone and shares no state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The string, flag and URL rules of StringUtil. */
public class StringUtilTest {

    @Test
    public void splitKeepsEmptyFields() {
        // A trailing separator still ends a field, so four fields come back, the last one empty.
        assertArrayEquals(new String[] { "a", "", "b", "" }, StringUtil.split("a||b|", "|"));
    }

    @Test
    public void splitTakesAMultiCharacterSeparatorLiterally() {
        // Only the first "||" matches, so the single bar in "b|c" stays inside the second field.
        assertArrayEquals(new String[] { "a", "b|c" }, StringUtil.split("a||b|c", "||"));
        // The Java literal "\\n" is a backslash and an n, not a newline, and it is matched as
        // those two characters.
        assertArrayEquals(new String[] { "x", "y" }, StringUtil.split("x\\ny", "\\n"));
    }

    @Test
    public void splitOfNullIsEmptyAndOfEmptyIsOneEmptyField() {
        // The two cases differ: null gives a zero-length array, and "" gives one empty field.
        assertEquals(0, StringUtil.split(null, ",").length);
        assertArrayEquals(new String[] { "" }, StringUtil.split("", ","));
    }

    @Test
    public void splitTokensDropsBlankFieldsAndGivesNullWhenNoneIsLeft() {
        // The fields are " a ", "", "b" and "". With true, blank fields are dropped and " a " is
        // trimmed to "a". In the second call every field is blank, so the result is null, not an
        // empty array.
        assertArrayEquals(new String[] { "a", "b" }, StringUtil.splitTokens(" a ^^b^", "^", true));
        assertNull(StringUtil.splitTokens("^ ^", "^", true));
    }

    @Test
    public void joinIsPlainConcatenation() {
        assertEquals(" x", StringUtil.join(" ", "x"));
        assertEquals("a:b", StringUtil.join("a", ":", "b"));
    }

    @Test
    public void hasFlagIsTrueWhenAnyBitOfTheMaskIsSet() {
        // 112 is 64+32+16, so 64 & 112 = 64, which is nonzero. 4 & 2 = 0.
        assertTrue(StringUtil.hasFlag(64, 112));
        assertFalse(StringUtil.hasFlag(4, 2));
    }

    @Test
    public void setFlagAddsAlphaBitsToAColour() {
        // 0x123456 | 0x28000000 = 0x28123456, which puts 0x28 in the alpha byte.
        assertEquals(0x28123456, StringUtil.setFlag(0x123456, 0x28000000));
    }

    @Test
    public void clearFlagRemovesOnlyTheMaskBits() {
        // 7 & ~2 = 5, so bits 1 and 4 stay set.
        assertEquals(5, StringUtil.clearFlag(7, 2));
    }

    @Test
    public void parseIntFallsBackToTheDefault() {
        // "12a" is not a number, so the given default -1 comes back. The one-argument form gives 0
        // for null and trims " 42 ".
        assertEquals(-1, StringUtil.parseInt("12a", -1));
        assertEquals(0, StringUtil.parseInt(null));
        assertEquals(42, StringUtil.parseInt(" 42 "));
    }

    @Test
    public void resolveUrlHandlesRootDotAndQueryForms() {
        String base = "http://h.example/a/b/c.html?q=1";
        // The base's directory is /a/b/. "/" keeps only the scheme and host, ".." climbs to /a/,
        // and "?p=2" replaces only the query. A reference with its own scheme comes back
        // unchanged.
        assertEquals("http://h.example/x.png", StringUtil.resolveUrl(base, "/x.png"));
        assertEquals("http://h.example/a/x.png", StringUtil.resolveUrl(base, "../x.png"));
        assertEquals("http://h.example/a/b/x.png", StringUtil.resolveUrl(base, "./x.png"));
        assertEquals("http://h.example/a/b/c.html?p=2", StringUtil.resolveUrl(base, "?p=2"));
        assertEquals("ftp://o/z", StringUtil.resolveUrl(base, "ftp://o/z"));
    }

    @Test
    public void theEmptyAddressOfAServiceCommandIsValid() {
        assertTrue(StringUtil.isValidUrl(""));
        assertFalse(StringUtil.isValidUrl("a b"));
        assertFalse(StringUtil.isValidUrl(null));
    }

    @Test
    public void percentEncodingRoundTripsUtf8() {
        String text = "a b/\u4e2d";
        // The space becomes %20 and "/" becomes %2F. U+4E2D is the three UTF-8 bytes E4 B8 AD,
        // written in upper-case hex.
        assertEquals("a%20b%2F%E4%B8%AD", StringUtil.urlEncode(text));
        assertEquals(text, StringUtil.unescape(StringUtil.urlEncode(text)));
    }

    @Test
    public void hiddenStoredBytesAreTakenAsTheyAre() {
        byte[] data = { 1, 2, 3 };
        assertArrayEquals(data, StringUtil.decodeBytes(StringUtil.encodeBytes(data)));
        // decode(char[]) turns each char into one byte.
        assertArrayEquals(new byte[] { 'a', 'b' }, StringUtil.decode("ab".toCharArray()));
    }

    @Test
    public void nextIndexWrapsOrStopsAtTheEnds() {
        java.util.Vector v = new java.util.Vector();
        v.addElement("a");
        v.addElement("b");
        // From index 1, a step of 1 reaches 2, which is past the end: with wrapping it gives 0,
        // without it gives -1.
        assertEquals(0, StringUtil.nextIndex(v, 1, 1, true));
        assertEquals(-1, StringUtil.nextIndex(v, 1, 1, false));
    }

    @Test
    public void sortByColumnOrdersIndicesBySmallestKeyFirst() {
        // Row 1 keys ids 0, 1 and 2 by 5, 1 and 3. In ascending key order that is id 1 (key 1), id
        // 2 (key 3), id 0 (key 5).
        int[][] sorted = StringUtil.sortByColumn(new int[][] { { 0, 1, 2 }, { 5, 1, 3 } });
        assertArrayEquals(new int[] { 1, 2, 0 }, sorted[0]);
        assertArrayEquals(new int[] { 1, 3, 5 }, sorted[1]);
    }

    @Test
    public void readStringReadsALengthPrefixedUtf8Field() {
        // Reading starts at offset 1, so the leading 9 is skipped. The bytes 0 and 3 give the
        // length 3, and the three UTF-8 bytes decode to 'a' and C3 A9 (é).
        byte[] data = { 9, 0, 3, 'a', (byte) 0xc3, (byte) 0xa9 };
        assertEquals("a\u00e9", StringUtil.readString(data, 1));
    }

    @Test
    public void formatBytesUsesWholeKilobytesBelowAMegabyte() {
        // 10 bytes is shown as "1 K", not "0 K". 1536 × 1024 bytes switches to megabytes with one
        // decimal.
        assertEquals("0 K", StringUtil.formatBytes(0));
        assertEquals("1 K", StringUtil.formatBytes(10));
        assertEquals("1.5 M", StringUtil.formatBytes(1536L * 1024L));
    }
}
