package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** A file link opens the save form; its folder chooser and OK write the file there. */
public class DownloadJobsTest {

    private AppMidlet app;

    @Before
    public void start() throws Exception {
        app = Emu.start();
    }

    @Test
    public void aFileLinkIsSavedIntoTheFolderChosenOnItsForm() throws Exception {
        // The folder must exist on disk before the chooser can navigate into it.
        new File(Emu.root, "root1/chosen").mkdir();
        // A static shared across tests, set to a known start folder whatever an earlier test left
        // in it.
        StorageManager.recentPath = "/";
        byte[] data = new byte[7000];
        // A body of 7000 bytes that vary with the index; the checks below compare only its length.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        final String url = Emu.serve("/files/link.bin", "application/octet-stream", data);
        Emu.ui(() -> app.navigateTo(url));
        // The save form: its file name comes from the address.
        assertTrue(Emu.waitForPage(p -> app.currentTab().payload instanceof String[]
                && "link.bin".equals(value(p, "dwfn"))));
        final Board form = Emu.page();
        // Fire on the Folder field opens the folder chooser (FileBrowser mode 1); its OK (100)
        // writes the folder back into the field.
        Emu.ui(() -> {
            // Moves focus forward at most 5 times. If the Folder field is never reached, activate
            // fires on whatever field has focus and the FileBrowser check below fails.
            for (int i = 0; i < 5 && !isFolderField(form.handler.focusedField()); i++) form.focus(true, i);
            form.activate();
        });
        assertTrue(app.currentTab().screen instanceof FileBrowser);
        final FileBrowser chooser = (FileBrowser) app.currentTab().screen;
        // The chooser lists its first folder on a worker thread; the folder is picked after that.
        final Board list = app.currentTab().getCurrentPage();
        assertTrue(Emu.waitFor(() -> list.data.size() > 0));
        Emu.ui(() -> chooser.navigateTo(list, "/root1/chosen/"));
        Emu.ui(() -> chooser.handleCommand((byte) 100, null));
        assertTrue(Emu.waitFor(() -> Emu.page() == form));
        assertEquals("/root1/chosen/", value(form, "dwurl"));
        // OK, the form's left soft key (command 103).
        Emu.ui(() -> app.execute((byte) 103));
        final File written = new File(Emu.root, "root1/chosen/link.bin");
        // The file reaching 7000 bytes marks the end of the write; the task's own state is checked
        // after it.
        assertTrue(Emu.waitFor(() -> written.length() == 7000));
        // The enqueue appended this download as the list's last task.
        Task t = (Task) DownloadManager.tasks.lastElement();
        assertEquals("link.bin", t.fileName);
        assertTrue(Emu.waitFor(() -> t.state == Task.DONE && t.done == 7000));
    }

    /** The options grid's Downloads cell (45) over a page opens the list on top; its Back returns to the page. */
    @Test
    public void theDownloadsOpenedOverAPageGoBackToIt() throws Exception {
        final Board page = Emu.load(Emu.page("/under-downloads.html", "Under", "the page under the downloads"));
        Emu.ui(() -> app.execute((byte) 45));
        assertEquals("ext:lp:lp_dw_manager", Emu.page().url);
        Emu.softKey(false);
        assertTrue(Emu.waitFor(() -> Emu.page() == page));
    }

    private static boolean isFolderField(Board.Field f) {
        return f != null && "dwurl".equals(f.name);
    }

    /** The value of a form field, as saveFiles reads it. */
    private static String value(Board page, String name) {
        String[][] fields = page.content.formFields();
        return PageFactory.lookup(fields[0], fields[1], name);
    }
}
