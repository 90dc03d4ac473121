package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The device singleton: what the phone offers (touch, alpha, colours, memory, file APIs, text box
 * size), read from MIDP system properties, the Display, a probe canvas and the MIDlet's JAD
 * properties. Device quirks that MIDP cannot report are bits of the JAD property "Device-Flags".
 */
public final class Platform {

    /** Quirk bits of the "Device-Flags" JAD property. */
    public static final int FLAG_REMAP_SOFT_KEYS = 1;
    public static final int FLAG_LIMIT_KEY_REPEAT = 2;
    public static final int FLAG_EXIT_AFTER_REQUEST = 4;
    public static final int FLAG_RETRY_AFTER_REQUEST = 8;
    public static final int FLAG_JAR_RENAME = 16;
    public static final int FLAG_NAND = 32;
    public static final int FLAG_DEBUG = 64;
    public static final int FLAG_NO_HINTS = 128;
    public static final int FLAG_VERTICAL_NAV = 256;
    public static final int FLAG_NO_DOWNLOADS = 512;
    public static final int FLAG_NO_AUTO_CHECK = 1024;
    public static final int FLAG_NO_SKIN = 2048;
    public static final int FLAG_RESTRICTED = 4096;
    /** The phone has a full QWERTY keyboard. */
    public static final int FLAG_QWERTY = 8192;
    /** Clear a document's image cache before loading a batch of its images (ImageLoader). */
    public static final int FLAG_CLEAR_BEFORE_BATCH = 262144;

    /** Free heap below which the device counts as low on memory. */
    private static final long LOW_HEAP = 2L * 1024L * 1024L;
    /**
     * Total heap at or above this counts as high memory. Between 2 MB and 4 MB a device is neither
     * low nor high.
     */
    private static final long HIGH_HEAP = 4L * 1024L * 1024L;

    /**
     * Created lazily under getInstance's lock. Every static quirk and screen query goes through
     * it, so the first such query probes the device.
     */
    private static Platform instance;

    /**
     * Page timer shared by all pages. markRendered measures from the end of loading, so markLoaded
     * has to come first. Example: a start at 1000 ms, loading done at 1300 and rendering done at
     * 1450 give loadTime 300 and renderTime 150.
     */
    private static long timerStart;
    private static long loadTime;
    private static long renderTime;

    /** Heap size at start. */
    public long totalMemory;
    /** Canvas size in full-screen mode. */
    public int screenWidth;
    public int screenHeight;
    public boolean pointer;
    public boolean pointerMotion;
    public boolean repeatEvents;
    public boolean doubleBuffered;
    public int alphaLevels;
    public int colors;
    /** Largest text a TextBox of this device takes. */
    public int maxTextSize;
    /** Quirk bits from "Device-Flags". */
    public int flags;
    /** Capability level the canvas sets after probing (1 pointer, 3 few alpha levels, 0xf all). */
    public int capability;

    public String subscriberId;
    public String deviceId;
    public String cellId;
    public String ua;
    public String osInfo;
    public boolean uaReady;

    private Platform() {
        Runtime rt = Runtime.getRuntime();
        totalMemory = rt.totalMemory();
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // Full-screen mode is set before the size is read, so the size includes the area the title
        // and command labels would otherwise take.
        probe.setFullScreenMode(true);
        screenWidth = probe.getWidth();
        screenHeight = probe.getHeight();
        pointer = probe.hasPointerEvents();
        pointerMotion = probe.hasPointerMotionEvents();
        repeatEvents = probe.hasRepeatEvents();
        doubleBuffered = probe.isDoubleBuffered();
        // Without a running MIDlet there is no Display to ask. The minimum MIDP allows is used
        // instead: two alpha levels (no translucency) and two colours.
        MIDlet midlet = WebClient.instance;
        if (midlet != null) {
            Display d = Display.getDisplay(midlet);
            alphaLevels = d.numAlphaLevels();
            colors = d.numColors();
        } else {
            alphaLevels = 2;
            colors = 2;
        }
        // A TextBox may grant a smaller maximum than the one asked for, and getMaxSize reports
        // what the device took. If construction fails, 1024 is used.
        try {
            maxTextSize = new TextBox(null, "", 65536, TextField.ANY).getMaxSize();
        } catch (Exception e) {
            maxTextSize = 1024;
        }
        // The default passed for a missing value is 0, meaning no quirks. A device without key
        // repeat events always gets FLAG_LIMIT_KEY_REPEAT added, whatever the JAD says.
        flags = StringUtil.parseInt(appProperty("Device-Flags"), 0);
        if (!repeatEvents) {
            flags |= FLAG_LIMIT_KEY_REPEAT;
        }
        // Property names are tried in order and the first non-empty value wins. Null means none
        // gave one, and hasSim reads that null.
        subscriberId = firstProperty(new String[] { "com.nokia.mid.imsi", "IMSI", "phone.imsi" });
        deviceId = firstProperty(new String[] { "com.nokia.mid.imei", "IMEI", "phone.imei", "com.sonyericsson.imei" });
        cellId = firstProperty(new String[] { "com.nokia.mid.cellid", "Cell-ID", "phone.cid" });
        osInfo = StringUtil.nullToEmpty(StringUtil.getProperty("microedition.platform"));
    }

    /** The device singleton, probed on the first call. */
    public static synchronized Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    /** Probes the device if that has not been done yet. */
    public static void init() {
        getInstance();
    }

    /** A JAD/manifest property of the running MIDlet, or null. */
    public static String appProperty(String key) {
        MIDlet midlet = WebClient.instance;
        return midlet == null ? null : midlet.getAppProperty(key);
    }

    private static String firstProperty(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            String v = StringUtil.getProperty(keys[i]);
            if (StringUtil.isNotEmpty(v)) {
                return v;
            }
        }
        return null;
    }

    /**
     * The value of key in "key=value" lines (or ';'/'&' separated pairs) of a data blob such as
     * the jar's /data resource; null when absent.
     */
    public static String readProperty(String key, byte[] data) {
        if (key == null || data == null) {
            return null;
        }
        String text = StringUtil.fromBytes(data);
        int start = 0;
        int len = text.length();
        while (start < len) {
            int end = start;
            // Entries end at CR, LF, ';' or '&'. An empty entry between CR and LF has no '=' and
            // is passed over.
            while (end < len && "\r\n;&".indexOf(text.charAt(end)) < 0) {
                end++;
            }
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            // The first matching entry wins. eq > 0 skips entries that start with '=' and so have
            // no key. Example: key "b" in "a=1&b= 2 " gives "2".
            if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                return line.substring(eq + 1).trim();
            }
            start = end + 1;
        }
        return null;
    }

    /** The requested text size, clamped to what a TextBox of this device takes. */
    public int getLimit(int wanted) {
        // A TextBox needs a maximum of at least 1, so requests of zero or less become 1. Example:
        // wanted 5000 with maxTextSize 1024 gives 1024.
        if (wanted <= 0) {
            return 1;
        }
        return Math.min(wanted, maxTextSize);
    }

    /** Free heap in bytes. */
    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /** True when less than bytes of heap are free. */
    public boolean isLowMemory(int bytes) {
        return Runtime.getRuntime().freeMemory() < bytes;
    }

    /** Raises the capability level (levels are or-ed, so a later call can only add). */
    public void setCapability(int level) {
        // Example: setCapability(1) and then setCapability(3) leaves 3. No call ever lowers the
        // level.
        capability |= level;
    }

    /** A device command: 29 frees memory, 18 restarts the page timer. */
    public void handleCommand(int code) {
        if (code == 29) {
            freeMemory();
        } else if (code == 18) {
            resetTimer();
        }
    }

    /** The device line sent with requests: "platform|width x height|configuration". */
    public String getDeviceInfo() {
        return StringUtil.join(osInfo, "|" + screenWidth + "x" + screenHeight + "|",
                StringUtil.nullToEmpty(StringUtil.getProperty("microedition.configuration")));
    }

    // ----------------------------------------------------------------- quirks

    /** True when the quirk bit is set in "Device-Flags". */
    public static boolean isEnabled(int bit) {
        return (getInstance().flags & bit) != 0;
    }

    public static boolean remapsSoftKeys() {
        return isEnabled(FLAG_REMAP_SOFT_KEYS);
    }

    public static boolean limitsKeyRepeat() {
        return isEnabled(FLAG_LIMIT_KEY_REPEAT);
    }

    /** The MIDlet has to exit for a platform request to run. */
    public static boolean exitAfterRequest() {
        return isEnabled(FLAG_EXIT_AFTER_REQUEST);
    }

    /** A pending operation is retried after an accepted platform request. */
    public static boolean retryAfterRequest() {
        return isEnabled(FLAG_RETRY_AFTER_REQUEST);
    }

    public static boolean needsJarRename() {
        return isEnabled(FLAG_JAR_RENAME);
    }

    public static boolean isNandDevice() {
        return isEnabled(FLAG_NAND);
    }

    public static boolean isDebug() {
        return isEnabled(FLAG_DEBUG);
    }

    public static boolean showsHints() {
        return !isEnabled(FLAG_NO_HINTS);
    }

    public static boolean supportsVerticalNav() {
        return isEnabled(FLAG_VERTICAL_NAV);
    }

    public static boolean hasDownloadManager() {
        return !isEnabled(FLAG_NO_DOWNLOADS);
    }

    public static boolean isAutoCheckEnabled() {
        return !isEnabled(FLAG_NO_AUTO_CHECK) && !AppConfig.isOffline();
    }

    /** A device whose MIDlet runs untrusted: network and file access ask the user each time. */
    public static boolean isRestricted() {
        if (isEnabled(FLAG_RESTRICTED)) {
            return true;
        }
        MIDlet midlet = WebClient.instance;
        // checkPermission gives 1 only when the permission is granted outright. Both 0 (denied)
        // and -1 (the user is asked) count as restricted. Without a MIDlet, only the flag decides.
        return midlet != null && midlet.checkPermission("javax.microedition.io.Connector.http") != 1;
    }

    // ----------------------------------------------------------------- screen and input

    public static boolean isTouchScreen() {
        return getInstance().pointer;
    }

    /**
     * A full QWERTY keyboard (letter keys give letter shortcuts): the phone reports one
     * ("com.nokia.keyboard.type" is "FullKeyboard"), or "Device-Flags" has FLAG_QWERTY.
     */
    public static boolean isQwerty() {
        return isEnabled(FLAG_QWERTY) || "FullKeyboard".equals(StringUtil.getProperty("com.nokia.keyboard.type"));
    }

    /** Touch without drag events: taps only. */
    public static boolean isSimpleMode() {
        Platform p = getInstance();
        return p.pointer && !p.pointerMotion;
    }

    /** The full-screen setting is on (the canvas itself always takes the whole screen). */
    public static boolean isFullScreen() {
        return AppConfig.fullScreenFlag == 1;
    }

    /** A narrow screen (under 176 px) that gets the short texts. */
    public static boolean isCompact() {
        return getInstance().screenWidth < 176;
    }

    public static boolean supportsAlpha() {
        return getInstance().alphaLevels > 2;
    }

    /** Translucent drawing is used: the canvas raised the capability level to full (0xf). */
    public static boolean alphaEnabled() {
        // Of the levels 1, 3 and 0xf, only 0xf has bit 4 set.
        return (getInstance().capability & 4) != 0;
    }

    public static boolean supportsGradients() {
        return getInstance().colors >= 4096;
    }

    public static boolean supportsDoubleBuffer() {
        return getInstance().doubleBuffered;
    }

    /** Images for tab and list backgrounds: enough colours and memory for them. */
    public static boolean useImageFill() {
        return supportsGradients() && !isLowMemory();
    }

    /** Theme skins can be used: more than one theme image set and enough memory. */
    public static boolean isSkinAvailable() {
        return !isEnabled(FLAG_NO_SKIN) && AppConfig.getImageCount() >= 2 && !isLowMemory();
    }

    /** A skin other than the built-in one is chosen. */
    public static boolean isSkinEnabled() {
        return AppConfig.skinIndex != 0;
    }

    // ----------------------------------------------------------------- device class

    /** Small heap (under 2 MB). */
    public static boolean isLowMemory() {
        return getInstance().totalMemory < LOW_HEAP;
    }

    public static boolean isHighMemory() {
        return getInstance().totalMemory >= HIGH_HEAP;
    }

    /** An older device: CLDC 1.0 or MIDP 1.0. */
    public static boolean isLegacyDevice() {
        String conf = StringUtil.getProperty("microedition.configuration");
        String prof = StringUtil.getProperty("microedition.profiles");
        // A missing property counts as not legacy. Example: "MIDP-2.0 MIDP-1.0" is not legacy,
        // while "MIDP-1.0" alone is.
        return (conf != null && conf.indexOf("1.0") >= 0) || (prof != null && prof.indexOf("MIDP-2") < 0);
    }

    /** A device too slow for smooth effects: legacy, or a screen smaller than 176x208. */
    public static boolean isSlowDevice() {
        Platform p = getInstance();
        // 176 * 208 = 36608 pixels. A 128x160 screen (20480) counts as slow, and so does a 240x150
        // screen (36000), even though it is wider.
        return isLegacyDevice() || p.screenWidth * p.screenHeight < 176 * 208;
    }

    // ----------------------------------------------------------------- features

    public static boolean supportsFileConnection() {
        return StringUtil.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** The Motorola file API is present. */
    public static boolean hasFileAccess() {
        try {
            // Only probes for the class. Throwable is caught so that linkage errors while loading
            // also count as absent.
            Class.forName("com.motorola.io.FileConnection");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Pages and files can be saved: a file API is present. */
    public static boolean hasStorage() {
        return supportsFileConnection() || hasFileAccess();
    }

    /** A SIM is known (its subscriber id can be read). */
    public static boolean hasSim() {
        return getInstance().subscriberId != null;
    }

    /** Messages can be sent (the wireless messaging API is present). */
    public static boolean canShare() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // ----------------------------------------------------------------- memory and timing

    /** Runs the garbage collector. */
    public static void freeMemory() {
        System.gc();
    }

    public static long usedMemory() {
        Runtime rt = Runtime.getRuntime();
        // Reads the current heap, which may differ from the startup value kept in totalMemory.
        return rt.totalMemory() - rt.freeMemory();
    }

    /** Starts timing a page load. */
    public static void resetTimer() {
        timerStart = System.currentTimeMillis();
        loadTime = 0;
        renderTime = 0;
    }

    /** Marks the end of loading of the timed page. */
    public static void markLoaded() {
        loadTime = System.currentTimeMillis() - timerStart;
    }

    /** Marks the end of rendering of the timed page. */
    public static void markRendered() {
        renderTime = System.currentTimeMillis() - timerStart - loadTime;
    }

    public static long getLoadTime() {
        return loadTime;
    }

    public static long getRenderTime() {
        return renderTime;
    }
}
