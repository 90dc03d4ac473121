package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

/**
 * MicroEmulator started headless in the test JVM with the system class loader, so the MIDlet's
 * classes are the test's: the browser MIDlet is started once and the tests drive its canvas.
 */
final class Emu {

    /** The addresses handed to platformRequest. */
    static final List<String> platformRequests = new ArrayList<String>();
    /** The folder mounted as the file root "root1/". */
    static File root;
    /** The screen shown when the first start had ended, and the address of the first page. */
    static Object firstScreen;
    static String firstPage;
    /** The address shown after the terms of use were accepted. */
    static String acceptedPage;
    /**
     * The first start's screen in the rectangle of its help dialog, each frame painted over the one
     * before as on the phone: [0] with the dialog open, [2] with it closed; [1] and [3] the dialog
     * and then the page under it (the terms of use) painted alone.
     */
    static final int[][] firstShots = new int[4][];
    /** The bounds of the start page's pane button after the start. */
    static int[] firstPaneButton;
    /** Paths served by the local server: content type and body. */
    static final Map<String, Object[]> served = new HashMap<String, Object[]>();
    /** Paths posted to the local server: the last request body and its content type. */
    static final Map<String, Object[]> received = new HashMap<String, Object[]>();
    /** Paths asked of the local server: the headers of the last request. */
    static final Map<String, Headers> asked = java.util.Collections.synchronizedMap(new HashMap<String, Headers>());
    private static HttpServer server;

    /** A step run on the display's event thread. */
    interface Job {
        void run() throws Exception;
    }

    /** A condition waited for. */
    interface Check {
        boolean holds() throws Exception;
    }

    /** A condition on the page the current tab shows. */
    interface PageCheck {
        boolean holds(Board page) throws Exception;
    }

    private static Common emulator;
    private static Device device;
    private static Map<String, String> fsConfig;

    private Emu() {
    }

    /** Starts the MIDlet on the first call; later calls put the emulator back in place. */
    static synchronized AppMidlet start() throws Exception {
        if (emulator == null) {
            root = java.nio.file.Files.createTempDirectory("emu").toFile();
            new File(root, "root1").mkdir();
            fsConfig = new HashMap<String, String>();
            fsConfig.put(FileSystem.fsRootConfigProperty, root.getAbsolutePath());
            System.setProperty("java.awt.headless", "true");
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return component;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Emu.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    platformRequests.add(url);
                    return false;
                }
            };
            emulator = new Common(context);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("--usesystemclassloader");
            args.add(WebClient.class.getName());
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            device = DeviceFactory.getDevice();
            mount();
            emulator.initMIDlet(true);
            long end = System.currentTimeMillis() + 20000;
            while ((WebClient.mainCanvas == null || WebClient.instance.loadingScreen == null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            waitFor(new Check() {
                public boolean holds() {
                    return WebClient.instance.loadingScreen.state == -1;
                }
            });
            // The screen after the loading screen (setCurrent is queued: under load it may lag).
            waitFor(new Check() {
                public boolean holds() {
                    return WebClient.instance.display.getCurrent() != WebClient.instance.loadingScreen;
                }
            });
            firstScreen = WebClient.instance.display.getCurrent();
            firstPage = WebClient.mainCanvas.currentTab().getCurrentItem().url;
            firstPaneButton = AppMidlet.overlayRect1.clone();
            startServer();
            // The first start shows the help dialog over the terms of use: close it, accept.
            ui(new Job() {
                public void run() {
                    AppMidlet app = WebClient.mainCanvas;
                    if (AppMidlet.isDialogOpen()) {
                        PageStack help = app.pendingPage;
                        Image screen = Image.createImage(app.getWidth(), app.getHeight());
                        // Painted until the dialog has scrolled to its focus (smooth scrolling).
                        Board page = help.getCurrentItem();
                        for (int i = 0; i < 100 && page.scrollY != page.targetY; i++) app.paint(screen.getGraphics());
                        firstShots[0] = shot(screen, null, help);
                        firstShots[1] = shot(null, help, help);
                        app.onCommand(help.getRightKey());
                        firstShots[2] = shot(screen, null, help);
                        firstShots[3] = shot(null, app.currentTab(), help);
                    }
                    if ("lp_navi_useterms".equals(page().url)) app.execute((byte) 106);
                }
            });
            sync();
            acceptedPage = WebClient.mainCanvas.currentTab().getCurrentPage().url;
        } else {
            MIDletBridge.setMicroEmulator(emulator);
            DeviceFactory.setDevice(device);
            mount();
        }
        // What an earlier test left open is closed: dialog, pushed forms, other screens.
        ui(new Job() {
            public void run() {
                AppMidlet app = WebClient.mainCanvas;
                if (AppMidlet.isDialogOpen()) app.onCommand(app.pendingPage.getRightKey());
                while (!app.pageStack.isEmpty()) app.pushMenu((PageStack) app.pageStack.peek());
                WebClient.instance.display.setCurrent(app);
            }
        });
        return WebClient.mainCanvas;
    }

    /**
     * The pixels in the view of area: of screen with the canvas painted over it, or (screen null)
     * of stack painted alone on a clear image.
     */
    private static int[] shot(Image screen, PageStack stack, PageStack area) {
        AppMidlet app = WebClient.mainCanvas;
        Image image = screen != null ? screen : Image.createImage(app.getWidth(), app.getHeight());
        if (stack == null) app.paint(image.getGraphics());
        else stack.paint(new Graphics2(image.getGraphics()), 2359418);
        int[] rgb = new int[area.viewWidth * area.viewHeight];
        image.getRGB(rgb, 0, area.viewWidth, area.viewX, area.viewY, area.viewWidth, area.viewHeight);
        return rgb;
    }

    private static void mount() {
        new FileSystem().registerImplementation(fsConfig);
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
    }

    /** Runs job on the display's event thread and waits for it (and for the events before it). */
    static void ui(final Job job) throws Exception {
        final Object done = new Object();
        final Throwable[] failure = new Throwable[1];
        final boolean[] finished = new boolean[1];
        Display.getDisplay(WebClient.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 20000;
            while (!finished[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw new RuntimeException(failure[0]);
    }

    /** Waits for the events queued so far. */
    static void sync() throws Exception {
        ui(new Job() {
            public void run() {
            }
        });
    }

    /** Waits up to 10 s for check to hold (asked on the event thread); true when it did. */
    static boolean waitFor(final Check check) throws Exception {
        final boolean[] ok = new boolean[1];
        long end = System.currentTimeMillis() + 10000;
        do {
            ui(new Job() {
                public void run() throws Exception {
                    ok[0] = check.holds();
                }
            });
            if (ok[0]) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Paints the canvas for 30 frames, enough for page's smooth scrolling to end. */
    static void settle(final Board page) throws Exception {
        ui(() -> {
            Image screen = Image.createImage(WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
            for (int i = 0; i < 30; i++) WebClient.mainCanvas.paint(screen.getGraphics());
        });
    }

    /** After settle: the input box lies over page's focused field, wholly above the touch keypad. */
    static boolean boxOverFieldAboveKeypad(final Board page) throws Exception {
        settle(page);
        final boolean[] ok = new boolean[1];
        ui(() -> {
            int[] at = WebClient.mainCanvas.getAnchorPoint(page);
            ok[0] = at[1] + InputBox.getInstance().getGap() <= Hud.getInstance().getTop()
                    && InputBox.getInstance().handlePointer((short) (at[0] + 1), (short) (at[1] + 1), 1);
        });
        return ok[0];
    }

    /** Command i of a screen, as its soft keys show them. */
    static javax.microedition.lcdui.Command command(javax.microedition.lcdui.Displayable d, int i)
            throws Exception {
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (javax.microedition.lcdui.Command) ((java.util.Vector) m.invoke(d)).elementAt(i);
    }

    /** Presses and releases the left (-6) or right (-7) soft key on the canvas. */
    static void softKey(final boolean left) throws Exception {
        ui(new Job() {
            public void run() {
                WebClient.mainCanvas.onKeyPressed(left ? -6 : -7);
                WebClient.mainCanvas.onKeyReleased(left ? -6 : -7);
            }
        });
    }

    /** Ticks (or clears) the check box named name on page. */
    static void tick(Board page, String name, boolean on) {
        for (int i = 0; i < page.form.fields.size(); i++) {
            Board.Field f = (Board.Field) page.form.fields.elementAt(i);
            if (name.equals(f.name)) f.checked = on;
        }
    }

    /** The page shown in the current tab. */
    static Board page() {
        return WebClient.mainCanvas.currentTab().getCurrentItem();
    }

    /** Opens url as the address bar does and waits until the current tab shows it; the page. */
    static Board load(final String url) throws Exception {
        ui(new Job() {
            public void run() {
                WebClient.mainCanvas.navigateTo(url);
            }
        });
        waitForPage(new PageCheck() {
            public boolean holds(Board b) {
                return url.equals(b.url);
            }
        });
        return page();
    }

    /**
     * waitFor() on the page the current tab shows, once it has one and its load has ended: for a
     * moment after an address is opened the tab holds no page, which is "not yet", not an error.
     */
    static boolean waitForPage(final PageCheck check) throws Exception {
        return waitFor(new Check() {
            public boolean holds() throws Exception {
                Board b = page();
                return b != null && !b.isLoading() && check.holds(b);
            }
        });
    }

    /** The address of path on the local server, which answers it with type and body. */
    static String serve(String path, String type, byte[] body) {
        served.put(path, new Object[] {type, body});
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** serve() with a cookie the answer sets (its Set-Cookie header). */
    static String serve(String path, String type, byte[] body, String cookie) {
        String url = serve(path, type, body);
        served.put(path, new Object[] {type, body, cookie});
        return url;
    }

    /** serve() for a page the server answers only after ms milliseconds. */
    static String serveSlowly(String path, String type, byte[] body, int ms) {
        String url = serve(path, type, body);
        served.put(path, new Object[] {type, body, null, new Integer(ms)});
        return url;
    }

    /** serve() for an HTML page with the title and body text. */
    static String page(String path, String title, String text) throws IOException {
        return serve(path, "text/html; charset=utf-8", ("<html><head><title>" + title
                + "</title></head><body><p>" + text + "</p></body></html>").getBytes("UTF-8"));
    }

    private static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                if ("POST".equals(ex.getRequestMethod())) {
                    java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
                    InputStream in = ex.getRequestBody();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0;) got.write(buf, 0, n);
                    received.put(ex.getRequestURI().getPath(), new Object[] {
                            ex.getRequestHeaders().getFirst("Content-Type"), got.toByteArray()});
                }
                asked.put(ex.getRequestURI().getPath(), ex.getRequestHeaders());
                Object[] answer = served.get(ex.getRequestURI().getPath());
                if (answer != null && answer.length > 2 && answer[2] != null) {
                    ex.getResponseHeaders().add("Set-Cookie", (String) answer[2]);
                }
                if (answer != null && answer.length > 3) {
                    try {
                        Thread.sleep((Integer) answer[3]);
                    } catch (InterruptedException e) {
                    }
                }
                byte[] body = answer == null ? "<p>none</p>".getBytes("UTF-8") : (byte[]) answer[1];
                ex.getResponseHeaders().add("Content-Type",
                        answer == null ? "text/html" : (String) answer[0]);
                ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }
}
