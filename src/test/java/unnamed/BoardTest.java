package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Board: pages built with the builder API, read back through the LayoutBox readers, focus
 * moving across links, find, and the save/load round trip. Most tests place the geometry by
 * hand (one record per 20 px row); the layout tests run LayoutBox with the emulator's fonts.
 */
public class BoardTest {

    /** The device before installFonts. */
    private static Device previous;

    /** Gives the lcdui fonts a device: only its font manager is used by the layout. */
    @BeforeClass
    public static void installFonts() throws Exception {
        previous = DeviceFactory.getDevice();
        final Object fonts = Class.forName("org.microemu.device.j2se.J2SEFontManager").newInstance();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getFontManager")) return fonts;
                        if (m.getReturnType() == boolean.class) return Boolean.FALSE;
                        if (m.getReturnType() == int.class) return new Integer(0);
                        return null;
                    }
                }));
    }

    /**
     * Puts back the device there was before (none): the emulator started by a later test in the
     * same JVM must not build its first commands on the font-only device.
     */
    @AfterClass
    public static void removeFonts() throws Exception {
        java.lang.reflect.Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        f.set(null, previous);
    }

    /** A page: text, a link, an image, a nested block with a check box. */
    private static Board samplePage() {
        Board b = Board.create();
        b.beginPage();
        b.setTitle("Sample");
        b.setUrl("http://example.com/a/");
        b.append("Hello world");
        b.newLine();
        b.beginLink("next.html", null);
        b.append("Next page");
        b.endLink();
        b.newLine();
        b.addImage("pic.png".getBytes(), "alt".getBytes(), new byte[] { 1, 2, 3 }, 10, 12, 0);
        b.openDiv();
        b.beginForm("send", 0, 0, "UTF-8", null);
        b.addCheckbox(0, "c", "yes", null, true);
        b.addHidden("h", null, "v");
        b.closeForm();
        b.closeElement();
        return b;
    }

    /** Places every leaf record of b on its own 20 px row, as a layout would. */
    private static int place(Board b, LayoutBox box, int y) {
        for (int i = 0; i < box.childCount; i++) {
            if (box.children[i] instanceof LayoutBox) {
                LayoutBox c = (LayoutBox) box.children[i];
                int h = place(b, c, 0);
                box.setAllRefs(i, 0, y, 200, h);
                y += h;
            } else {
                box.setAllRefs(i, 0, y, 100, 16);
                y += 20;
            }
        }
        return y;
    }

    private static Board placed(Board b) {
        b.setViewHeight(100);
        b.contentHeight = place(b, b.rootNode, 0);
        b.contentWidth = 200;
        return b;
    }

    private static int count(Board b, long mask) {
        LayoutBox[] box = { b.rootNode };
        int[] idx = { -1 };
        int n = 0;
        while (b.store.next(b.rootNode, mask, null, box, idx, 1) != null) n++;
        return n;
    }

    @Test
    public void textIsReadBackThroughLayoutBox() {
        Board b = samplePage();
        byte[] rec = Board.childAt(b.rootNode, 0);
        assertEquals(Board.TEXT, rec[0]);
        assertEquals("Hello world", LayoutBox.textOf(rec, b));
        assertEquals(-1, LayoutBox.readFieldInt(rec, Board.textFieldId, 1));
    }

    @Test
    public void linkRecordCarriesHref() {
        Board b = samplePage();
        byte[] link = Board.childAt(b.rootNode, 2);
        assertTrue(Board.isLink(link[0]));
        int off = LayoutBox.findAttr(link, Board.hrefAttr);
        assertEquals("next.html", new String(link, off + 2, Board.readShort(link, off)));
        assertEquals(-1, (byte) LayoutBox.readFieldInt(link, Board.alignField, 3));
        assertEquals(Board.LINK_END, Board.childAt(b.rootNode, 4)[0]);
    }

    @Test
    public void imageRecordPointsToItsData() {
        Board b = samplePage();
        byte[] img = Board.childAt(b.rootNode, 6);
        assertTrue(Board.isImageNode(img[0]));
        int ref = LayoutBox.readFieldInt(img, Board.srcField, 0);
        assertEquals(ref, LayoutBox.findAttr(img, Board.srcAttr));
        assertArrayEquals(new byte[] { 1, 2, 3 }, b.store.get(ref));
        assertEquals(10, b.rootNode.altShortRefs[6]);
        assertEquals(12, b.rootNode.altIntRefs[6]);
    }

    @Test
    public void nestedBlockIsAChildBox() {
        Board b = samplePage();
        assertTrue(b.rootNode.children[7] instanceof LayoutBox);
        LayoutBox div = (LayoutBox) b.rootNode.children[7];
        assertEquals(b.rootNode, div.parent);
        assertEquals(Board.CHECKBOX, Board.childAt(div, 0)[0]);
        assertEquals('1', b.source.valueOf(Board.childAt(div, 0))[0]);
    }

    @Test
    public void recordsGrowPastSixteenChildren() {
        Board b = Board.create();
        b.beginPage();
        for (int i = 0; i < 40; i++) b.append("t" + i);
        assertEquals(40, b.rootNode.childCount);
        assertEquals("t39", LayoutBox.textOf(Board.childAt(b.rootNode, 39), b));
    }

    @Test
    public void formValuesFollowTheControls() {
        Board b = samplePage();
        String[][] v = b.form.getValues();
        assertEquals("c", v[0][0]);
        assertEquals("yes", v[1][0]);
        assertEquals("h", v[0][1]);
    }

    @Test
    public void focusMovesForwardAcrossLinks() {
        Board b = placed(samplePage());
        assertTrue(b.moveFocus(0, -1));
        assertEquals(Board.LINK, b.getFocusTag()[0]);
        assertEquals("http://example.com/a/next.html", b.getLinkHref());
        assertTrue(b.moveFocus(0, -1));
        assertEquals(Board.CHECKBOX, b.getFocusTag()[0]);
    }

    @Test
    public void focusMovesBackAcrossLinks() {
        Board b = placed(samplePage());
        b.moveFocus(0, -1);
        b.moveFocus(0, -1);
        assertTrue(b.moveFocus(0, 1));
        assertEquals(Board.LINK, b.getFocusTag()[0]);
        assertEquals(b.focusBox, b.selBox);
        assertEquals(b.focusIndex, b.selIndex);
    }

    @Test
    public void checkboxTogglesOnActivate() {
        Board b = placed(samplePage());
        b.moveFocus(0, -1);
        b.moveFocus(0, -1);
        assertEquals(112, b.activate());
        assertEquals('0', b.source.valueOf(b.getFocusTag())[0]);
    }

    @Test
    public void findFocusesTheTextAndSelectsIt() {
        Board b = samplePage();
        assertTrue(b.find("WORLD"));
        assertEquals("Hello world", LayoutBox.textOf(b.getFocusTag(), b));
        assertEquals("world", b.getSelectedText());
    }

    @Test
    public void findFailsForMissingText() {
        assertFalse(samplePage().find("absent"));
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        Board a = samplePage();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        a.save(new DataOutputStream(bo));
        Board b = Board.create();
        b.load(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())));
        assertEquals("Sample", b.getTitle());
        assertEquals("http://example.com/a/", b.getUrl());
        assertEquals(count(a, -1L), count(b, -1L));
        assertEquals("Hello world", LayoutBox.textOf(Board.childAt(b.rootNode, 0), b));
        byte[] img = Board.childAt(b.rootNode, 6);
        assertArrayEquals(new byte[] { 1, 2, 3 }, b.store.get(LayoutBox.readFieldInt(img, Board.srcField, 0)));
        assertEquals("yes", b.form.getValues()[1][0]);
        assertNotNull(b.form.fieldOf(Board.childAt((LayoutBox) b.rootNode.children[7], 0)).box);
    }

    /** A laid-out page: a long text, two links and a block. */
    private static Board laidOut() {
        Board b = Board.create();
        b.setViewWidth((short) 240);
        b.setViewHeight((short) 300);
        b.beginPage();
        b.append("Hello world, this is a long line of text that wraps over more than one line of the page");
        b.newLine();
        b.beginLink("one.html", null);
        b.append("one");
        b.endLink();
        b.newLine();
        b.beginLink("two.html", null);
        b.append("two");
        b.endLink();
        b.openDiv();
        b.append("in a block");
        b.closeElement();
        b.endPage();
        return b;
    }

    @Test
    public void layoutWrapsLongText() {
        Board b = laidOut();
        assertEquals(Board.LINES, Board.childAt(b.rootNode, 0)[0]);
        assertTrue(b.linesAt(b.rootNode, 0).size() > 1);
        assertEquals(240, b.contentWidth);
    }

    @Test
    public void layoutStacksTheBlockBelowTheText() {
        Board b = laidOut();
        int[] text = b.rectOf(b.rootNode, 0);
        int[] block = b.rectOf(b.rootNode, b.rootNode.childCount - 1);
        assertTrue(block[1] >= text[1] + text[3]);
        assertTrue(b.contentHeight >= block[1] + block[3]);
    }

    @Test
    public void endPageFocusesTheFirstLinkAndKeysMoveOn() {
        Board b = laidOut();
        assertEquals("one.html", hrefOf(b.getFocusTag()));
        assertTrue(b.moveFocus(0, -1));
        assertEquals("two.html", hrefOf(b.getFocusTag()));
        assertFalse(b.moveFocus(0, -1));
        assertTrue(b.moveFocus(0, 1));
        assertEquals("one.html", hrefOf(b.getFocusTag()));
    }

    @Test
    public void styledBlockTakesItsCssWidth() {
        Board b = Board.create();
        b.setViewWidth((short) 240);
        b.beginPage();
        b.applyStyle(new CssStyle().set(42, 50000, (byte) 1));
        b.openDiv();
        b.append("half");
        b.closeElement();
        b.endPage();
        assertEquals(120, b.rectOf(b.rootNode, 0)[2]);
    }

    /** A text whose right padding leaves no room for its first letter still gets a line. */
    @Test(timeout = 10000)
    public void textPaddedWiderThanTheViewIsLaidOut() {
        Board b = Board.create();
        b.setViewWidth((short) 240);
        b.beginPage();
        b.applyStyle(new CssStyle().set(39, 300000, (byte) 9));
        b.append("Wide");
        b.endPage();
        assertNotNull(b.rectOf(b.rootNode, 0));
    }

    /** Positions past 32767 px stay where the lines are. */
    @Test
    public void pageTallerThanAShortKeepsItsPositions() {
        Board b = Board.create();
        b.setViewWidth((short) 240);
        b.beginPage();
        for (int i = 0; i < 2500; i++) {
            b.append("line " + i);
            b.newLine();
        }
        b.endPage();
        int[] last = b.rectOf(b.rootNode, b.rootNode.childCount - 2);
        assertTrue(last[1] > Short.MAX_VALUE);
        assertTrue(last[1] + last[3] <= b.contentHeight);
    }

    private static String hrefOf(byte[] link) {
        int off = LayoutBox.findAttr(link, Board.hrefAttr);
        return new String(link, off + 2, Board.readShort(link, off));
    }

    @Test
    public void imageArrivingLaterGetsItsSize() {
        Board b = Board.create();
        b.setViewWidth((short) 240);
        b.beginPage();
        b.addImage("late.png".getBytes(), null, null, 0, 0, 0);
        b.endPage();
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 30, 0, 0, 0, 20 };
        b.setImage(0, png);
        byte[] img = Board.childAt(b.rootNode, 0);
        assertTrue((Board.flagsOf(img) & Board.IMAGE_LOAD) != 0);
        assertArrayEquals(png, b.store.get(0));
        int[] r = b.rectOf(b.rootNode, 0);
        assertEquals(30, r[2]);
        assertEquals(20, r[3]);
    }

    @Test
    public void anchorRangeScrollsToTheTarget() {
        Board b = Board.create();
        b.setViewWidth((short) 240);
        b.setViewHeight((short) 60);
        b.beginPage();
        for (int i = 0; i < 20; i++) {
            b.append("line " + i);
            b.newLine();
        }
        b.addAnchor("x");
        b.append("target");
        b.endPage();
        LayoutBox[] box = { b.rootNode };
        int[] idx = { -1 };
        assertNotNull(b.content.find(b.rootNode, 1L << Board.ANCHOR, null, box, idx, 1));
        int[] at = b.range(box[0], idx[0]);
        int[] text = b.rectOf(b.rootNode, b.rootNode.childCount - 1);
        assertEquals(text[1], at[1]);
        b.selectRange(0, at[1] - 2);
        assertEquals(Math.min(at[1] - 2, b.contentHeight - 60), b.targetY);
    }

    @Test
    public void typedTextGoesToTheFocusedField() {
        Board b = Board.create();
        b.setViewWidth((short) 240);
        b.beginPage();
        b.beginForm("find", 0, 0, null, null);
        b.addTextField(0, "q".getBytes(), null, "ab".getBytes(), null, 100, 0, 4, 1, 0, 0);
        b.closeForm();
        b.endPage();
        assertEquals(Board.INPUT, b.getFocusTag()[0]);
        b.appendChars("cdef".toCharArray());
        assertEquals("abcd", b.form.getValues()[1][0]);
    }

    @Test
    public void uncheckedBoxReadsAsEmpty() {
        Board b = Board.create();
        b.beginPage();
        b.addCheckbox("Cookies", "6", false);
        b.addCheckbox("Clock", "31", true);
        b.endPage();
        String[][] v = b.form.getValues();
        assertEquals("6", v[0][0]);
        assertEquals("", v[1][0]);
        assertEquals("31", v[0][1]);
        assertEquals("1", v[1][1]);
    }

    @Test
    public void emptyPageHasNoFocus() {
        Board b = Board.create();
        b.beginPage();
        assertFalse(b.moveFocus(0, -1));
        assertNull(b.getFocusTag());
    }
    /** The input painter reads [1] line mode (1 one line, 2 wrapped) and [2] 3 for a password. */
    @Test
    public void inputRecordsCarryLineModeAndPasswordMark() {
        Board b = Board.create();
        b.beginPage();
        b.beginForm("send", 0, 0, "UTF-8", null);
        b.addTextField(0, "q", null, "hello", null, b.font, 1, -1, 0, 0, 0, false);
        b.addTextField(0, "t", null, "long", null, b.font, 3, -1, 0, 0, 0, false);
        b.addTextField(0, "p", null, "secret", null, b.font, 1, -1, 0, 0, 0, true);
        b.closeForm();
        b.endPage();
        byte[] q = Board.childAt(b.rootNode, 0);
        byte[] t = Board.childAt(b.rootNode, 1);
        byte[] p = Board.childAt(b.rootNode, 2);
        assertEquals(1, LayoutBox.readFieldInt(q, Board.inputField, 1));
        assertEquals(0, LayoutBox.readFieldInt(q, Board.inputField, 2));
        assertEquals(2, LayoutBox.readFieldInt(t, Board.inputField, 1));
        assertEquals(3, LayoutBox.readFieldInt(p, Board.inputField, 2));
        assertEquals("hello", new String(b.source.valueOf(q)));
    }

    /** A focused link around an image gives the image's data and url (view/save image). */
    @Test
    public void focusedImageLinkGivesTheImageData() {
        Board b = Board.create();
        b.beginPage();
        b.setUrl("http://example.com/a/");
        b.beginLink("big.png", null);
        b.addImage("pic.png".getBytes(), "alt".getBytes(), new byte[] { 1, 2, 3 }, 10, 12, 0);
        b.endLink();
        b.endPage();
        assertEquals(Board.LINK, b.getFocusTag()[0]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, b.getImageData());
        assertEquals("pic.png", b.getImageUrl());
    }
    /** Find next goes to the second match in the same text, then wraps to the first. */
    @Test
    public void findNextStaysInTheTextForASecondMatch() {
        Board b = Board.create();
        b.beginPage();
        b.append("one note, two notes");
        b.endPage();
        assertTrue(b.find("note"));
        assertArrayEquals(new int[] { 4, 8 }, b.selection);
        assertTrue(b.find("note"));
        assertArrayEquals(new int[] { 14, 18 }, b.selection);
        assertTrue(b.find("note"));
        assertArrayEquals(new int[] { 4, 8 }, b.selection);
    }
}
