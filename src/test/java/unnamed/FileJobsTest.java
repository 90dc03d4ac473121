package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/** File browser and saved pages on the mounted folder root1/. */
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

        // Copy with no row focused marks nothing.
        Emu.ui(() -> Emu.page().focusIndex = -1);
        menu(23);
        assertFalse(browser.hasSource());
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
        final Object asking = WebClient.instance.display.getCurrent();
        Emu.softKey(true);
        // The delete's worker shows the folder listed again, then its own alert: the test ends after
        // both, or the next test's start closes the browser while the worker still adds its page.
        assertTrue(Emu.waitFor(() -> !copy.exists() && rows().size() == 1
                && WebClient.instance.display.getCurrent() != asking
                && WebClient.instance.display.getCurrent() instanceof Alert));
        assertTrue(new File(work, "b.txt").isFile());
    }

    /**
     * An image opened with Fire shows in the image view; Next (its middle key, Fire) shows the
     * folder's next image and the right soft key closes the view, back to the listing.
     */
    @Test
    public void theImageViewCyclesWithNextAndClosesOnItsRightKey() throws Exception {
        final File dir = new File(Emu.root, "root1/pics");
        dir.mkdir();
        for (String name : new String[] {"a.png", "b.png"}) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8,
                    java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
        }
        FileBrowser.rootPath = "/root1/pics/";
        Emu.ui(() -> app.execute((byte) -100));
        assertTrue(Emu.waitFor(() -> rows().contains("a.png")));
        select((FileBrowser) app.currentTab().screen, "a.png");
        key(-5);
        assertEquals("a.png", Emu.page().getTitle());
        key(-5);
        assertEquals("b.png", Emu.page().getTitle());
        Emu.softKey(false);
        assertTrue(rows().contains("a.png"));
    }

    /**
     * A long press on an image outside a link (the link before it keeps the focus) opens the
     * image's menu; Image > Save image saves that image's own bytes into the folder of the form.
     */
    @Test
    public void saveImageOnAnUnlinkedImageSavesItsOwnBytes() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] served = png.toByteArray();
        Emu.serve("/plain.png", "image/png", served);
        new File(Emu.root, "root1/images").mkdir();
        StorageManager.recentPath = "/root1/images/";
        final Board page = Emu.load(Emu.serve("/plainimg.html", "text/html", ("<html><body><p><a href=\"x.html\">"
                + "x</a></p><p><img src=\"plain.png\"></p></body></html>").getBytes("UTF-8")));
        final int[] at = new int[2];
        // The image's middle on the screen, once it is laid out.
        assertTrue(Emu.waitFor(() -> {
            LayoutBox[] box = {page.layout};
            int[] index = {-1};
            if (page.store.get(0) == null || page.store.next(page.layout, 1L << Board.IMAGE, null, box, index, 1) == null) {
                return false;
            }
            java.util.Vector rects = page.getRecordRects(box[0], index[0]);
            if (rects == null || rects.isEmpty()) return false;
            int[] r = (int[]) ((Object[]) rects.elementAt(0))[1];
            at[0] = r[0] + r[2] / 2 - page.offsetX + app.currentTab().viewX;
            at[1] = r[1] + r[3] / 2 - page.offsetY + app.currentTab().viewY + app.currentTab().bodyTop;
            return true;
        }));
        // A tap first: the first touch starts the thread that times a hold, which then waits for the next.
        Emu.ui(() -> {
            app.onPointerPressed(at[0], at[1]);
            app.onPointerReleased(at[0], at[1]);
        });
        Thread.sleep(300);
        Emu.ui(() -> app.onPointerPressed(at[0], at[1]));
        assertTrue(Emu.waitFor(() -> app.currentTab().activeMenu != null && app.currentTab().activeMenu.visible));
        Emu.ui(() -> app.onPointerReleased(at[0], at[1]));
        Menu menu = app.currentTab().activeMenu;
        int i = 0;
        while (!Menu.hasSubMenu(menu.getItem(i))) i++;
        key('1' + i);
        key('1');
        assertTrue(Emu.waitForPage(p -> "plain.png".equals(value(p, "dwfn"))));
        Emu.softKey(true);
        final File written = new File(Emu.root, "root1/images/plain.png");
        assertTrue(Emu.waitFor(() -> written.length() == served.length));
        assertArrayEquals(served, Files.readAllBytes(written.toPath()));
    }

    /**
     * ImageSaver writes the image as a BMP (5x2 pixels give 86 bytes) and says so; a save onto a
     * name that exists, or of an image too large for memory, returns false, keeps the file there
     * and leaves no part of a new one.
     */
    @Test
    public void anImageSaverSaveThatFailsSaysSoAndLeavesNoPartialFile() throws Exception {
        new File(Emu.root, "root1/shots").mkdir();
        final File bmp = new File(Emu.root, "root1/shots/a.bmp");
        final boolean[] saved = new boolean[3];
        final Image huge = new Image() {
            public int getWidth() {
                return 46000;
            }

            public int getHeight() {
                return 46000;
            }
        };
        Emu.ui(() -> {
            saved[0] = new ImageSaver().save(Image.createImage(5, 2), "file:///root1/shots/a");
            saved[1] = new ImageSaver().save(Image.createImage(3, 3), "file:///root1/shots/a");
            saved[2] = new ImageSaver().save(huge, "file:///root1/shots/b");
        });
        assertTrue(saved[0]);
        assertFalse(saved[1]);
        assertEquals(86, bmp.length());
        assertFalse(saved[2]);
        assertFalse(new File(Emu.root, "root1/shots/b.bmp").exists());
    }

    /** The value of a form field, as the save form's OK reads it. */
    private static String value(Board page, String name) {
        String[][] fields = page.content.formFields();
        return PageFactory.lookup(fields[0], fields[1], name);
    }

    private void key(final int code) throws Exception {
        Emu.ui(() -> {
            app.onKeyPressed(code);
            app.onKeyReleased(code);
        });
    }

    /** Names of the rows the file browser lists on the page shown. */
    private static List<String> rows() {
        List<String> names = new ArrayList<String>();
        Board page = Emu.page();
        // A listing being rebuilt (no layout yet) counts as not shown.
        if (page == null || !"ext:fls".equals(page.pageId) || page.box == null) return names;
        for (int i = 0; i < page.data.size(); i++) names.add((String) ((Object[]) page.data.elementAt(i))[0]);
        return names;
    }

    /**
     * Focuses the row named name, as moving the focus onto it does; tried again while the listing
     * is being rebuilt by the browser's worker.
     */
    private static void select(FileBrowser browser, String name) throws Exception {
        assertTrue("no row " + name, Emu.waitFor(() -> {
            Board page = Emu.page();
            if (!rows().contains(name)) return false;
            for (int i = 0; i < page.box.childCount; i++) {
                page.focusIndex = i;
                String path = page.isFocusable(page.box, i) ? browser.getPath() : null;
                if (path != null && (path.endsWith("/" + name) || path.endsWith("/" + name + "/"))) return true;
            }
            return false;
        }));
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

    /**
     * Fire on a file field opens the file chooser (FileBrowser mode 2), its
     * Select (102) writes the focused file's path into the field, and Send posts it as a file part.
     */
    @Test
    public void aFilePickedForAFileFieldIsPostedAsAFilePart() throws Exception {
        final File dir = new File(Emu.root, "root1/up");
        dir.mkdir();
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13 + 7);
        Files.write(new File(dir, "pic.bin").toPath(), data);
        final String url = Emu.serve("/upform.html", "text/html", ("<html><body><form method=\"post\" "
                + "enctype=\"multipart/form-data\" action=\"/up\"><input type=\"file\" name=\"f\">"
                + "<input type=\"submit\" value=\"Send\"></form></body></html>").getBytes("UTF-8"));
        Emu.received.remove("/up");
        final Board form = Emu.load(url);
        // Fire on the file field opens the chooser.
        Emu.ui(() -> {
            focusField(form, Board.FILE);
            form.activate();
        });
        assertTrue(app.currentTab().screen instanceof FileBrowser);
        final FileBrowser chooser = (FileBrowser) app.currentTab().screen;
        final Board list = app.currentTab().getCurrentPage();
        assertTrue(Emu.waitFor(() -> list.data.size() > 0));
        Emu.ui(() -> chooser.navigateTo(list, "/root1/up/"));
        Emu.ui(() -> {
            for (int i = 0; i < list.box.childCount; i++) {
                list.focusIndex = i;
                String path = list.isFocusable(list.box, i) ? chooser.getPath() : null;
                if (path != null && path.endsWith("/pic.bin")) return;
            }
            throw new AssertionError("no row pic.bin");
        });
        // Select, the chooser menu's item for mode 2, puts the path in the field and closes it.
        Emu.ui(() -> chooser.handleCommand((byte) 102, null));
        assertTrue(Emu.waitFor(() -> Emu.page() == form));
        assertEquals("/root1/up/pic.bin", form.handler.focusedField().value);
        // Send, the form's submit button.
        Emu.ui(() -> {
            focusField(form, Board.BUTTON);
            form.activate();
        });
        assertTrue(Emu.waitFor(() -> Emu.received.containsKey("/up")));
        Object[] got = Emu.received.get("/up");
        assertTrue(((String) got[0]).startsWith("multipart/form-data"));
        String body = new String((byte[]) got[1], "ISO-8859-1");
        int head = body.indexOf("name=\"f\"; filename=\"pic.bin\"");
        assertTrue(head >= 0);
        int start = body.indexOf("\r\n\r\n", head) + 4;
        int end = body.indexOf("\r\n--", start);
        assertArrayEquals(data, body.substring(start, end).getBytes("ISO-8859-1"));
    }

    /**
     * Clear (103) in the file chooser empties the calling form's file field; a file whose read fails
     * is not posted as an empty part, the request fails with an error.
     */
    @Test
    public void aFileFieldIsClearedInTheChooserAndAnUnreadableFileIsNotPosted() throws Exception {
        final File dir = new File(Emu.root, "root1/up2");
        dir.mkdir();
        // A file whose read fails: the start of /proc/self/mem cannot be read (Input/output error).
        Files.createSymbolicLink(new File(dir, "bad.bin").toPath(), new File("/proc/self/mem").toPath());
        final Board form = Emu.load(Emu.serve("/upform2.html", "text/html", ("<html><body><form method=\"post\" "
                + "enctype=\"multipart/form-data\" action=\"/up2\"><input type=\"file\" name=\"f\">"
                + "<input type=\"submit\" value=\"Send\"></form></body></html>").getBytes("UTF-8")));
        Emu.ui(() -> {
            focusField(form, Board.FILE);
            form.handler.focusedField().value = "/root1/up2/bad.bin";
            form.activate();
        });
        final Board list = app.currentTab().getCurrentPage();
        assertTrue(Emu.waitFor(() -> list.data.size() > 0));
        final FileBrowser chooser = (FileBrowser) app.currentTab().screen;
        Emu.ui(() -> chooser.navigateTo(list, "/root1/up2/"));
        // Clear, the chooser menu's (its left soft key) item, is offered while the field holds a path.
        Emu.softKey(true);
        Menu menu = chooser.menu;
        assertTrue(menu.visible);
        int i = 0;
        while (Menu.getCommand(menu.getItem(i)) != 103) i++;
        assertTrue(Menu.isEnabled(menu.getItem(i)));
        key('1' + i);
        assertTrue(Emu.waitFor(() -> Emu.page() == form));
        assertEquals("", form.handler.focusedField().value);

        Emu.received.remove("/up2");
        Emu.ui(() -> {
            form.handler.focusedField().value = "/root1/up2/bad.bin";
            focusField(form, Board.BUTTON);
            form.activate();
        });
        // The error dialog names the read's failure.
        assertTrue(Emu.waitFor(() -> AppMidlet.isDialogOpen()));
        assertTrue(app.pendingPage.getCurrentItem().texts.contains("Input/output error"));
        assertFalse(Emu.received.containsKey("/up2"));
    }

    /** Moves the focus of page to its first field of kind (setFocus counts the focusable records). */
    private static void focusField(Board page, byte kind) {
        for (int i = 0; i < 10; i++) {
            page.focus(true, i);
            Board.Field f = page.handler.focusedField();
            if (f != null && f.kind == kind) return;
        }
        throw new AssertionError("no field of kind " + kind);
    }
}
