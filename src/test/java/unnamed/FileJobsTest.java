package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** File browser and saved pages (jobs 16, 17) on the mounted folder root1/. */
public class FileJobsTest {

    private AppMidlet app;

    @Before
    public void start() throws Exception {
        app = Emu.start();
    }

    /**
     * The file browser as the menu grid's first cell (-100) opens it: new folder, rename, copy and
     * paste into the new folder, and delete, each chosen from its menu (-121), seen on disk.
     */
    @Test
    public void theFileBrowserMakesRenamesCopiesAndDeletesFiles() throws Exception {
        final File work = new File(Emu.root, "root1/work");
        work.mkdir();
        Files.write(new File(work, "a.txt").toPath(), "abc".getBytes("UTF-8"));
        FileBrowser.rootPath = "/root1/work/";
        Emu.ui(() -> app.execute((byte) -100));
        assertTrue(Emu.waitFor(() -> rows().contains("a.txt")));
        final FileBrowser browser = (FileBrowser) app.currentTab().screen;

        menu(26);
        Emu.page().form.fill("n", "made");
        Emu.softKey(true);
        assertTrue(Emu.waitFor(() -> new File(work, "made").isDirectory() && rows().contains("made")));

        select(browser, "a.txt");
        menu(24);
        Emu.page().form.fill("n", "b.txt");
        Emu.softKey(true);
        assertTrue(Emu.waitFor(() -> new File(work, "b.txt").isFile() && !new File(work, "a.txt").exists()
                && rows().contains("b.txt")));

        select(browser, "b.txt");
        menu(23);
        select(browser, "made");
        menu(104);
        assertTrue(Emu.waitFor(() -> rows().size() == 1));
        menu(3);
        final File copy = new File(work, "made/b.txt");
        assertTrue(Emu.waitFor(() -> copy.length() == 3 && rows().contains("b.txt")));

        select(browser, "b.txt");
        menu(21);
        Emu.softKey(true);
        assertTrue(Emu.waitFor(() -> !copy.exists()));
        assertTrue(new File(work, "b.txt").isFile());
    }

    /** Names of the rows the file browser lists on the page shown. */
    private static List<String> rows() {
        List<String> names = new ArrayList<String>();
        Board page = Emu.page();
        if (page == null || !"ext:fls".equals(page.pageId)) return names;
        for (int i = 0; i < page.data.size(); i++) names.add((String) ((Object[]) page.data.elementAt(i))[0]);
        return names;
    }

    /** Focuses the row named name, as moving the focus onto it does. */
    private static void select(FileBrowser browser, String name) throws Exception {
        Emu.ui(() -> {
            Board page = Emu.page();
            for (int i = 0; i < page.box.childCount; i++) {
                page.focusIndex = i;
                String path = page.isFocusable(page.box, i) ? browser.getPath() : null;
                if (path != null && (path.endsWith("/" + name) || path.endsWith("/" + name + "/"))) return;
            }
            throw new AssertionError("no row " + name);
        });
    }

    /** Runs item code of the file browser's menu (-121), as choosing it does. */
    private void menu(int code) throws Exception {
        Emu.ui(() -> app.executeAction((byte) -121, (byte) code, null));
    }

    /** Save page (menu 64), its form's OK (108), then the .uhtml opened as the file browser does. */
    @Test
    public void aPageSavedAsUhtmlLoadsBackWithItsTextAndLinks() throws Exception {
        new File(Emu.root, "root1/pages").mkdir();
        StorageManager.recentPagePath = "/root1/pages/";
        String url = Emu.serve("/saved.html", "text/html", ("<html><head><title>Saved</title></head><body>"
                + "<p>kept text</p><a href=\"next.html\">Next</a></body></html>").getBytes("UTF-8"));
        Emu.load(url);
        Emu.ui(() -> app.execute((byte) 64));
        Emu.page().form.fill("dwfn", "saved");
        Emu.ui(() -> app.execute((byte) 108));
        File file = new File(Emu.root, "root1/pages/saved.uhtml");
        assertTrue(Emu.waitFor(() -> file.length() > 0));
        Emu.ui(() -> new StorageManager(app).openFile("/root1/pages/saved.uhtml", null));
        Board back = Emu.page();
        assertEquals("Saved", back.getTitle());
        assertTrue(back.texts.contains("kept text"));
        assertTrue(back.texts.contains("Next"));
    }
}
