package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Downloads and saved pages (jobs 17, 18) written to the mounted folder root1/. */
public class FileJobsTest {

    private AppMidlet app;

    @Before
    public void start() throws Exception {
        app = Emu.start();
    }

    /** A link to a file opened: the download manager writes it to the chosen folder. */
    @Test
    public void aDownloadOfAServedFileIsWrittenWithItsSize() throws Exception {
        new File(Emu.root, "root1/dl").mkdir();
        StorageManager.recentPath = "/root1/dl/";
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        final String url = Emu.serve("/files/data.bin", "application/octet-stream", data);
        Emu.ui(() -> app.navigateTo(url));
        final File written = new File(Emu.root, "root1/dl/data.bin");
        assertTrue(Emu.waitFor(() -> written.length() == 5000));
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
