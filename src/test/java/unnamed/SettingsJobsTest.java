package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Settings and private data (job 19) through the canvas; values read again from the records. */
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
        Emu.ui(() -> HandlerCanvas.instance.showMenu());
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
}
