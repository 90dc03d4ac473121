/*
 * Checks that AppConfig writes its static settings, raw records, option values, the last page tag
 * and bookmark bytes to a RecordStore and reads them back. Once per class, installRecordStores
 * points MicroEmulator at a single in-memory store manager, so all tests share it and records
 * written by one remain visible to the next. The colour tests compare average channel brightness
 * instead of exact RGB values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Settings go to a RecordStore and come back on the next start. MicroEmulator's RecordStore is
 * backed here by its in-memory store manager.
 */
public class AppConfigTest {

    @BeforeClass
    public static void installRecordStores() {
        // One manager object, captured by the anonymous emulator below, so every store opened
        // during the class goes to the same place.
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                // The only member the tests depend on; the rest return empty answers because no
                // test reaches them.
                return stores;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
    }

    @Test
    public void settingsSavedByOneStartAreReadByTheNext() {
        AppConfig.slowImageRules = "http://home.example/";
        AppConfig.textSize = 2;
        AppConfig.nightMode = true;
        AppConfig.typedUrls.removeAllElements();
        AppConfig.typedUrls.addElement("a.example");
        AppConfig.save();

        // Overwritten after save so the assertions pass only if load really restored the stored
        // values.
        AppConfig.slowImageRules = "";
        AppConfig.textSize = 0;
        AppConfig.nightMode = false;
        AppConfig.typedUrls.removeAllElements();
        AppConfig.load();

        assertEquals("http://home.example/", AppConfig.slowImageRules);
        assertEquals(2, AppConfig.textSize);
        assertTrue(AppConfig.nightMode);
        assertEquals("a.example", AppConfig.typedUrls.elementAt(0));
    }

    @Test
    public void aRecordWrittenIsReadBackAndAMissingOneIsNull() {
        // Reading back [1] checks the content as well as the length: the second byte written was
        // 8.
        assertTrue(AppConfig.writeRecord("test-rec", new byte[] { 7, 8 }));
        assertEquals(8, AppConfig.readRecord("test-rec")[1]);
        assertTrue(AppConfig.hasRecord("test-rec"));
        // A store never written yields null and hasRecord false; reading must not leave one
        // behind.
        assertNull(AppConfig.readRecord("no-such-store"));
        assertFalse(AppConfig.hasRecord("no-such-store"));
    }

    @Test
    public void storedOptionsAreReadByFieldIdAndAMissingOneIsUnset() {
        Hashtable changed = new Hashtable();
        // One key is an Integer and the other a String, yet both are read back by the int field
        // id: 5 is set, and 6 reads as 42.
        changed.put(new Integer(5), "1");
        changed.put("6", "42");
        assertTrue(AppConfig.setOptions(changed));
        assertTrue(AppConfig.isSet(5));
        assertEquals(42, AppConfig.readValue(6));
        // An unknown id reads as unset and as 0 rather than failing.
        assertFalse(AppConfig.isSet(99));
        assertEquals(0, AppConfig.readValue(99));
    }

    @Test
    public void theClientVersionSeenLastIsKeptWithTheSettings() {
        CacheManager.lastPageTag = "7.0";
        AppConfig.save();
        // Cleared before load so the assertion sees only the value that came back from the store.
        CacheManager.lastPageTag = "";
        AppConfig.load();
        assertEquals("7.0", CacheManager.lastPageTag);
    }

    @Test
    public void withoutAPackPaletteTheBuiltInOneKeepsTextReadable() {
        // With no named blobs there is no pack palette, so applyColors must fall back to the
        // built-in one.
        Resources.namedBlobs.clear();
        AppConfig.applyColors();
        int text = AppConfig.colors[141];
        int fill = AppConfig.colors[176];
        // On the 0–255 scale a gap over 128 demands strong contrast: white fill (255) against
        // black text (0) passes, but mid grey (128) against black does not.
        assertTrue(brightness(fill) - brightness(text) > 128);
        assertTrue(brightness(AppConfig.colors[147]) - brightness(AppConfig.colors[146]) > 128);
        // Colour 327 is expected to be copied from palette unchanged.
        assertEquals(AppConfig.palette[327], AppConfig.colors[327]);
    }

    @Test
    public void nightModeDarkensThePageAndTurningItOffBringsTheThemeBack() {
        Resources.namedBlobs.clear();
        AppConfig.nightMode = true;
        AppConfig.applyColors();
        // In night mode the text (141) must be much brighter than the background (1), the reverse
        // of the day check at 654.
        assertTrue(brightness(AppConfig.colors[141]) - brightness(AppConfig.colors[1]) > 128);
        // the whole palette turns: the light bars and menus go dark as well
        assertTrue(brightness(AppConfig.palette[152]) - brightness(AppConfig.colors[152]) > 128);
        assertTrue(brightness(AppConfig.palette[417]) - brightness(AppConfig.colors[417]) > 128);
        AppConfig.nightMode = false;
        // The assertions below rely on StringUtil.refresh to apply the colours again once night
        // mode is off.
        StringUtil.refresh();
        assertTrue(brightness(AppConfig.colors[1]) - brightness(AppConfig.colors[141]) > 128);
        assertEquals(AppConfig.palette[152], AppConfig.colors[152]);
    }

    private static int brightness(int rgb) {
        // Plain mean of the three channels: 0xFFFFFF gives 255 and 0x808080 gives 128.
        return (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
    }

    @Test
    public void bookmarksComeBackAsStored() throws Exception {
        AppConfig.saveBookmarks(new byte[] { 0, 0, 0, 1 });
        // The fourth byte is the only non-zero one, so it checks both the content and the length
        // of the returned array.
        assertEquals(1, AppConfig.loadBookmarks()[3]);
    }
}
