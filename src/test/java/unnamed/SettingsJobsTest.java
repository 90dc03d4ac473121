package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/**
 * Settings and private data (job 19), night mode and themes (job 20), help and feedback pages
 * (job 22) through the canvas; changed values read again from the records.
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
        final boolean before = AppConfig.cacheEnabled;
        // The "Settings" link of the start page's navigation pane.
        Emu.ui(() -> app.navigateTo("ext:handler_menu"));
        assertEquals("ext:handler_menu", Emu.page().address);
        Emu.ui(() -> app.execute((byte) 118));
        assertEquals(Resources.getString(287), Emu.page().getTitle());
        Emu.tick(Emu.page(), "24", !before);
        Emu.softKey(true);
        AppConfig.cacheEnabled = before;
        AppConfig.load();
        assertEquals(!before, AppConfig.cacheEnabled);
    }

    /** Only "input history" ticked: the typed addresses go, the search history stays. */
    @Test
    public void clearPrivateDataEmptiesTheStoresItNamesAndKeepsTheOthers() throws Exception {
        AppConfig.typedUrls.removeAllElements();
        AppConfig.typedUrls.addElement("typed.example");
        AppConfig.searchHistory.removeAllElements();
        AppConfig.searchHistory.addElement("query");
        AppConfig.save();
        Emu.ui(() -> app.execute((byte) 34));
        Board form = Emu.page();
        for (int i = 0; i < form.form.fields.size(); i++) {
            Board.Field f = (Board.Field) form.form.fields.elementAt(i);
            f.checked = "ext:input_history".equals(f.name);
        }
        Emu.softKey(true);
        AppConfig.load();
        assertEquals(0, AppConfig.typedUrls.size());
        assertTrue(AppConfig.searchHistory.contains("query"));
    }

    /** Presses and releases a key on the canvas, as the keypad does. */
    private static void key(final int code) throws Exception {
        Emu.ui(() -> {
            WebClient.mainCanvas.onKeyPressed(code);
            WebClient.mainCanvas.onKeyReleased(code);
        });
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
        key('8');
        assertTrue(theme != AppConfig.theme);
        assertTrue(focus != AppConfig.palette[18]);
        final byte changedTheme = AppConfig.theme;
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
        CacheManager.feedbackUrl = feedback;
        Emu.ui(() -> app.closeCurrentPage());
        Emu.ui(() -> app.execute((byte) 95));
        assertTrue(Emu.waitFor(() -> feedback.equals(Emu.page().url) && !Emu.page().isLoading()));
        assertTrue(Emu.page().texts.contains("Your note"));
    }
}
