package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/**
 * Settings and private data, night mode and themes, help and feedback pages
 * through the canvas; changed values read again from the records.
 */
public class SettingsJobsTest {

    private AppMidlet app;

    @Before
    public void start() throws Exception {
        app = Emu.start();
    }

    /** Settings hub, general settings row, the cache check box changed and OK. */
    @Test
    public void aSettingsFormIsAppliedAndReadBackAfterAReload() throws Exception {
        // The earlier value is kept so it can be flipped, and so the reload check has something to
        // compare against.
        final boolean before = AppConfig.cacheEnabled;
        // The "Settings" link of the start page's navigation pane.
        Emu.ui(() -> app.navigateTo("ext:handler_menu"));
        assertEquals("ext:handler_menu", Emu.page().address);
        assertTrue(!Emu.page().texts.contains("Handler Menu"));
        Emu.ui(() -> app.execute((byte) 118));
        assertEquals(Resources.getString(287), Emu.page().getTitle());
        // Field "24" is set to the opposite of the current value.
        Emu.tick(Emu.page(), "24", !before);
        Emu.softKey(true);
        // The value in memory is put back first, so only a value read from the records can pass
        // the check.
        AppConfig.cacheEnabled = before;
        AppConfig.load();
        assertEquals(!before, AppConfig.cacheEnabled);
    }

    /** Only "input history" ticked: the typed addresses go, the search history stays. */
    @Test
    public void clearPrivateDataEmptiesTheStoresItNamesAndKeepsTheOthers() throws Exception {
        // Each store gets one entry and is saved, so the clear has something to remove in both.
        AppConfig.typedUrls.removeAllElements();
        AppConfig.typedUrls.addElement("typed.example");
        AppConfig.searchHistory.removeAllElements();
        AppConfig.searchHistory.addElement("query");
        AppConfig.save();
        Emu.ui(() -> app.execute((byte) 34));
        Board form = Emu.page();
        for (int i = 0; i < form.form.fields.size(); i++) {
            Board.Field f = (Board.Field) form.form.fields.elementAt(i);
            // Only the input history box is ticked; every other box is cleared.
            f.checked = "ext:input_history".equals(f.name);
        }
        Emu.softKey(true);
        AppConfig.load();
        assertEquals(0, AppConfig.typedUrls.size());
        assertTrue(AppConfig.searchHistory.contains("query"));
    }

    /**
     * The proxy row of the block settings: the input box's backspace erases the "None" it holds,
     * the typed text takes its place and OK keeps it.
     */
    @Test
    public void theProxyFieldIsErasedAndRetypedInTheInputBox() throws Exception {
        final String proxy = AppConfig.proxyAddress;
        // With no proxy set, the field shows string 252 ("None").
        AppConfig.proxyAddress = "";
        Emu.ui(() -> app.execute((byte) 117));
        final Board form = Emu.page();
        Emu.ui(() -> {
            // Focus moves at most 30 times, so the loop ends even if the proxy field ("17") is
            // never reached.
            for (int i = 0; i < 30 && !isProxy(form.handler.focusedField()); i++) form.focus(true, i);
            form.activate();
        });
        assertTrue(InputBox.isActive());
        // One backspace (-8) is pressed for each letter of string 252.
        for (int i = 0; i < Resources.getString(252).length(); i++) key(-8);
        // One press of 2 on a keypad types 'a', and -5 then confirms the text.
        key('2');
        key(-5);
        assertEquals("a", form.handler.focusedField().value);
        Emu.softKey(true);
        assertEquals("a", AppConfig.proxyAddress);
        // The earlier proxy is put back and saved for the other tests.
        AppConfig.proxyAddress = proxy;
        AppConfig.save();
    }

    /**
     * The proxy row, in the lower part of the block settings form: the box typed in
     * shows over it above the touch keypad, and cancelling puts the form back.
     */
    @Test
    public void theProxyFieldIsTypedAboveTheKeypad() throws Exception {
        Emu.ui(() -> app.execute((byte) 117));
        final Board form = Emu.page();
        for (int i = 0; i < 30 && !isProxy(form.handler.focusedField()); i++) key(-2);
        // The form settles before targetY is read, so a scroll still running does not change the
        // result.
        Emu.settle(form);
        int before = form.targetY;
        key(-5);
        key('2');
        assertTrue(Emu.boxOverFieldAboveKeypad(form));
        // -7 cancels the box, and the form must scroll back to where it was.
        key(-7);
        Emu.settle(form);
        assertEquals(before, form.targetY);
    }

    /**
     * The proxy row's input box shows the "None" the field holds before anything is typed, and
     * the clear key takes its letters from what the box shows.
     */
    @Test
    public void theProxyFieldsInputBoxShowsTheTextTheFieldHolds() throws Exception {
        final String proxy = AppConfig.proxyAddress;
        AppConfig.proxyAddress = "";
        Emu.ui(() -> app.execute((byte) 117));
        final Board form = Emu.page();
        for (int i = 0; i < 30 && !isProxy(form.handler.focusedField()); i++) key(-2);
        key(-5);
        int none = boxInk();
        key(-8);
        int non = boxInk();
        // The count starts at 1 because one backspace was already pressed above.
        for (int i = 1; i < Resources.getString(252).length(); i++) key(-8);
        // Ink falls with each erased letter and reaches zero once the box is empty.
        assertTrue(none > non && non > 0 && boxInk() == 0);
        key(-7);
        AppConfig.proxyAddress = proxy;
    }

    /** The dark (text) pixels of the open input box painted alone on a clear image. */
    private static int boxInk() throws Exception {
        final int[] n = new int[1];
        Emu.ui(() -> {
            Image image = Image.createImage(WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
            // A new mutable MIDP image starts white, so only the box's own drawing adds dark
            // pixels.
            InputBox.getInstance().paint(new Graphics2(image.getGraphics()));
            int[] rgb = new int[image.getWidth() * image.getHeight()];
            image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            // A pixel counts as dark when every channel is below 0x40. For example, 0x3F3F3F
            // counts and 0x404040 does not.
            for (int p : rgb) if ((p & 0xC0C0C0) == 0) n[0]++;
        });
        return n[0];
    }

    private static boolean isProxy(Board.Field f) {
        return f != null && "17".equals(f.name);
    }

    /** Presses and releases a key on the canvas, as the keypad does. */
    private static void key(final int code) throws Exception {
        Emu.ui(() -> {
            WebClient.mainCanvas.onKeyPressed(code);
            WebClient.mainCanvas.onKeyReleased(code);
        });
        // After each key the test waits for the UI to catch up, so the next step sees the key's
        // effect.
        Emu.sync();
    }

    /** Key * opens the quick menu; its rows 9 (night mode) and 8 (themes) change the colours. */
    @Test
    public void nightModeAndThemeFromTheQuickMenuChangeTheColoursAndAreKept() throws Exception {
        KeyState.showFirstHint = false;
        KeyState.showSecondHint = false;
        final boolean night = AppConfig.nightMode;
        final int background = AppConfig.colors[1];
        key('*');
        key('9');
        assertEquals(!night, AppConfig.nightMode);
        assertTrue(background != AppConfig.colors[1]);
        final byte theme = AppConfig.theme;
        final int focus = AppConfig.palette[18];
        key('*');
        // Row 4 closes the window; row 9 reads Day mode while night mode is on.
        Menu quick = app.currentTab().activeMenu;
        assertEquals("4.Close window", ((Object[]) quick.getItem(4))[2]);
        assertEquals(AppConfig.nightMode ? "9.Day mode" : "9.Night mode", ((Object[]) quick.getItem(9))[2]);
        key('8');
        assertTrue(theme != AppConfig.theme);
        assertTrue(focus != AppConfig.palette[18]);
        final byte changedTheme = AppConfig.theme;
        // Both values are set back in memory, so load must bring back the changed ones from the
        // records.
        AppConfig.nightMode = night;
        AppConfig.theme = theme;
        AppConfig.load();
        assertEquals(!night, AppConfig.nightMode);
        assertEquals(changedTheme, AppConfig.theme);
        // Back to how the other tests expect them.
        Emu.ui(() -> app.execute((byte) 91));
        Emu.ui(() -> app.applyColorTheme(theme, 31));
    }

    /** The help page (start page link), its shortcut keys, the hub's help form and feedback page. */
    @Test
    public void helpShortcutKeysAndFeedbackPagesOpenWithTheirText() throws Exception {
        Board help = Emu.load("ext:lp:lp_help");
        assertEquals(Resources.getString(469), help.getTitle());
        assertTrue(help.texts.contains(Resources.getString(454)));
        // ext:shortcut_key leads to #key of this page: the list of shortcut keys.
        assertTrue(help.texts.contains(Resources.getString(343)));
        Emu.ui(() -> app.navigateTo("ext:handler_menu"));
        Emu.ui(() -> app.execute((byte) 18));
        assertTrue(Emu.page().texts.contains(Resources.getString(454)));
        final String feedback = Emu.page("/feedback", "Feedback", "Your note");
        // The feedback command is pointed at the page served here.
        CacheManager.feedbackUrl = feedback;
        Emu.ui(() -> app.closeCurrentPage());
        Emu.ui(() -> app.execute((byte) 95));
        assertTrue(Emu.waitForPage(p -> feedback.equals(p.url)));
        assertTrue(Emu.page().texts.contains("Your note"));
    }

    /** A field of the form shown, by name. */
    private static Board.Field field(Board form, String name) {
        for (int i = 0; i < form.form.fields.size(); i++) {
            Board.Field f = (Board.Field) form.form.fields.elementAt(i);
            if (name.equals(f.name)) return f;
        }
        // Null when the form has no field of that name.
        return null;
    }

    /**
     * Display settings on a device that draws translucent layers: the dimming select (40) sets the
     * level, lists and bars are painted darker, and the level is read back from the records.
     */
    @Test
    public void screenDimmingRowDimsTheBarsAndIsKept() throws Exception {
        final Platform platform = Platform.getInstance();
        final int capability = platform.capability;
        platform.setCapability(0xf);
        // The saved capability is restored in the finally block.
        try {
            Emu.ui(() -> app.navigateTo("ext:handler_menu"));
            Emu.ui(() -> app.execute((byte) 119));
            Board.Field dim = field(Emu.page(), "40");
            assertTrue("the display settings have the dimming row", dim != null);
            dim.selected = 3;
            Emu.softKey(true);
            assertEquals(3, AppConfig.dimLevel);
            final Image shot = Image.createImage(16, 16);
            Graphics g = shot.getGraphics();
            // A white background shows the dimming as a drop in the blue byte, which starts at
            // 0xFF.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 16, 16);
            Emu.ui(() -> app.paintBackground(new Graphics2(shot.getGraphics()), 0, 0, 16, 16));
            int[] rgb = new int[1];
            shot.getRGB(rgb, 0, 16, 8, 8, 1, 1);
            assertTrue(Integer.toHexString(rgb[0]), (rgb[0] & 0xFF) < 0xC0);
            // The value is reset in memory, so only the records can bring back 3.
            AppConfig.dimLevel = 0;
            AppConfig.load();
            assertEquals(3, AppConfig.dimLevel);
        } finally {
            // The dimming is left at 0 in the records for later tests.
            AppConfig.dimLevel = 0;
            AppConfig.save();
            platform.capability = capability;
        }
    }

    /**
     * Main settings opened from the hub, page layout changed and OK: the hub (ext:handler_menu)
     * under the form is built again in its place, not fetched as a web address.
     */
    @Test
    public void savingThePageLayoutRebuildsTheSettingsHub() throws Exception {
        final byte mode = AppConfig.pageMode;
        Emu.ui(() -> app.navigateTo("ext:handler_menu"));
        final Board hub = Emu.page();
        Emu.ui(() -> app.execute((byte) 116));
        // This always picks a different layout: 0 when the mode is 1, otherwise 1.
        field(Emu.page(), "1").selected = mode == 1 ? 0 : 1;
        Emu.softKey(true);
        try {
            assertTrue("the hub is built again", Emu.page() != hub);
            assertEquals("ext:handler_menu", Emu.page().url);
            // The rebuilt hub replaces the old one and is not pushed, so the stack holds one page.
            assertEquals(1, app.pageStack.size());
            assertTrue("nothing is fetched", app.currentTab().loader == null);
        } finally {
            AppConfig.pageMode = mode;
            AppConfig.save();
        }
    }

    /** Main settings, "Accept cookies" cleared and OK: the page server gets no Cookie header. */
    @Test
    public void cookiesOffSendNoCookieHeader() throws Exception {
        // This page is loaded while cookies are still on.
        Emu.load(Emu.serve("/cookie-set.html", "text/html", "<p>set</p>".getBytes("UTF-8"), "jar=25"));
        Emu.ui(() -> app.navigateTo("ext:handler_menu"));
        Emu.ui(() -> app.execute((byte) 116));
        // Field "6" is "Accept cookies", and it is cleared here.
        Emu.tick(Emu.page(), "6", false);
        Emu.softKey(true);
        try {
            Emu.ui(() -> app.closeCurrentPage());
            Emu.load(Emu.page("/cookie-get.html", "Get", "no cookie"));
            assertEquals(null, Emu.asked.get("/cookie-get.html").getFirst("Cookie"));
        } finally {
            AppConfig.cookiesEnabled = true;
            AppConfig.save();
            // Held cookies are dropped so they do not reach later tests.
            ParseListener.clearCookies();
        }
    }

    /** Main settings, page layout "Text only" and OK: the page's image is not asked for. */
    @Test
    public void textOnlyLayoutAsksForNoImages() throws Exception {
        final byte mode = AppConfig.pageMode;
        Emu.ui(() -> app.navigateTo("ext:handler_menu"));
        Emu.ui(() -> app.execute((byte) 116));
        // Index 2 of the layout select is "Text only".
        field(Emu.page(), "1").selected = 2;
        Emu.softKey(true);
        try {
            Emu.ui(() -> app.closeCurrentPage());
            Emu.load(Emu.serve("/text-only.html", "text/html",
                    "<p>text</p><img src=\"text-only.png\">".getBytes("UTF-8")));
            // Once the loader is gone the load has finished, so any image request would already
            // have been made.
            assertTrue(Emu.waitFor(() -> app.currentTab().loader == null));
            assertTrue(!Emu.asked.containsKey("/text-only.png"));
        } finally {
            AppConfig.pageMode = mode;
            AppConfig.save();
        }
    }

    /** A string table in the pack's layout: the given strings with a few ids replaced. */
    private static byte[] stringTable(int[] ids, String[] texts) throws Exception {
        int count = 0;
        // Strings are read until the index runs past the table; count is then the number of ids, 0
        // to count - 1.
        try {
            while (true) {
                Resources.getString(count);
                count++;
            }
        } catch (ArrayIndexOutOfBoundsException end) {
        }
        String[] all = new String[count];
        StringBuffer data = new StringBuffer();
        for (int i = 0; i < count; i++) {
            all[i] = Resources.getString(i);
            for (int k = 0; k < ids.length; k++) {
                if (ids[k] == i) all[i] = texts[k];
            }
            data.append(all[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: the string count, a zero byte, all strings joined as one UTF string, then each
        // string's length as a short. For example, "ab" and "c" give count 2, data "abc" and
        // lengths 2, 1. writeUTF throws if the joined text encodes to more than 65535 bytes.
        out.writeInt(count);
        out.writeByte(0);
        out.writeUTF(data.toString());
        for (int i = 0; i < count; i++) {
            out.writeShort(all[i].length());
        }
        return bytes.toByteArray();
    }

    /**
     * The "Language" row of the general settings (-103) lists the pack's languages; choosing one
     * loads its strings, and choosing the first one again brings the first language back.
     */
    @Test
    public void languageRowListsThePacksLanguagesAndLoadsTheChosenOne() throws Exception {
        final Object list = Resources.namedBlobs.get("lange_list");
        final String language = AppConfig.language;
        final String languageText = AppMidlet.languageText;
        Resources.namedBlobs.put("strings0", stringTable(new int[0], new String[0]));
        Resources.namedBlobs.put("strings1", stringTable(new int[]{285, 455}, new String[]{"Haupteinstellungen", "Sprache"}));
        // Each language takes three comma-separated fields, so this lists two languages.
        Resources.namedBlobs.put("lange_list", "en-us,English,0,de-de,Deutsch,1".getBytes("UTF-8"));
        try {
            Emu.ui(() -> app.navigateTo("ext:handler_menu"));
            Emu.ui(() -> app.execute((byte) 118));
            Emu.ui(() -> app.execute((byte) -103));
            Menu menu = app.currentTab().activeMenu;
            assertTrue("the language menu opens", menu != null && menu.visible);
            assertEquals(2, menu.getItemCount());
            // Down and then fire chooses the second entry, de-de.
            key(-2);
            key(-5);
            assertEquals("de-de", AppConfig.language);
            assertEquals("Sprache", Resources.getString(455));
            // The page is rebuilt in the new language, and its title is string 285.
            assertEquals("Haupteinstellungen", Emu.page().getTitle());
            Emu.ui(() -> app.execute((byte) -103));
            // Firing with no Down chooses the first entry.
            key(-5);
            assertEquals("en-us", AppConfig.language);
            assertEquals("Language", Resources.getString(455));
        } finally {
            Resources.namedBlobs.remove("strings0");
            Resources.namedBlobs.remove("strings1");
            if (list != null) Resources.namedBlobs.put("lange_list", list);
            AppConfig.language = language;
            AppMidlet.languageText = languageText;
        }
    }
}
