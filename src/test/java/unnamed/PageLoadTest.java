/*
 * Starts a local HTTP server once per class and checks two paths through the page code. parse
 * feeds an HTML string through StyleSheet into a fresh Board, and the tests read its title, texts,
 * image sources, link records, form values and layout rectangles. load runs a ParseListener on the
 * test thread against the server and compares its status, the request the server recorded, and the
 * page it filled. setUp installs a proxy Device before any test runs, which supplies the font
 * manager. lastRequest is static state that the server's handler writes and the tests read after
 * load returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Pages parsed into a Board by StyleSheet, and loaded by ParseListener over HTTP from a small
 * server on 127.0.0.1 (MicroEmulator's Connector runs outside the emulator).
 */
public class PageLoadTest {

    /**
     * Bound to port 0, so the system picks a free port and base is built from it afterwards.
     */
    private static HttpServer server;
    private static String base;
    /** Method, query and body of the last request the server saw. */
    private static String lastRequest;

    @BeforeClass
    public static void setUp() throws Exception {
        // The font manager class is loaded by name and created reflectively, then handed out by
        // the proxy below.
        final Object fonts = Class.forName("org.microemu.device.j2se.J2SEFontManager").newInstance();
        // Every Device method goes through this handler: getFontManager returns the real font
        // manager, and all others return a default value.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getFontManager")) return fonts;
                        // Proxy methods with primitive return types must not return null, or the
                        // call throws NullPointerException, so boolean and int get false and 0.
                        if (m.getReturnType() == boolean.class) return Boolean.FALSE;
                        if (m.getReturnType() == int.class) return new Integer(0);
                        return null;
                    }
                }));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String body = new String(readAll(ex.getRequestBody()), "UTF-8");
                // Recorded as method, raw query and body joined by spaces; a POST has no query, so
                // getRawQuery gives null and the text reads "POST null q=a+b".
                lastRequest = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body;
                reply(ex, 200, "<html><title>Got</title><p>got " + ex.getRequestMethod() + "</p></html>");
            }
        });
        server.createContext("/missing", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Sends a 404 that carries a body, so the error page depends on the status rather
                // than on this text.
                reply(ex, 404, "<p>no such page</p>");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        return bos.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String html) throws java.io.IOException {
        byte[] b = html.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, so the client gets a
        // fixed-length response that matches what is written.
        ex.sendResponseHeaders(status, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        // Closing the body stream ends the exchange.
        out.close();
    }

    /** Collects the href of every link record under box. */
    private static void links(LayoutBox box, Vector out) {
        // Each child index is checked twice: as a nested LayoutBox, which is walked recursively,
        // and as a record through Board.childAt, which gives null for non-records.
        for (int i = 0; i < box.childCount; i++) {
            if (box.children[i] instanceof LayoutBox) {
                links((LayoutBox) box.children[i], out);
            }
            byte[] rec = Board.childAt(box, i);
            if (rec != null && Board.isLink(rec[0])) {
                int off = LayoutBox.findAttr(rec, Board.hrefAttr);
                out.addElement(new String(rec, off + 2, Board.readShort(rec, off)));
            }
        }
    }

    /** Loads url the way startRequest does, on this thread; contentType "" is a GET. */
    private static ParseListener load(String url, String contentType, Board page) {
        // The form has one field, q with value "a b"; slot 1 of the last String array is the
        // content type, so "" sends q=a+b in the query and the form type sends it as the body.
        ParseListener l = new ParseListener(null, null, page, url, 0, new String[] {"q"},
                new String[] {"a b"}, null, null, new String[] {null, contentType, null}, 0, null, 0);
        // run is called directly rather than on a new thread, so the load, including the response
        // and parse, is finished before the assertions read status and page.
        l.run();
        return l;
    }

    /** The page html builds at http://host/dir/page.html, parsed with no listener. */
    private static Board parse(String html) throws Exception {
        Board b = Board.create();
        b.setUrl("http://host/dir/page.html");
        StyleSheet sheet = new StyleSheet(null, null, b, null,
                new StreamReader(new ByteArrayInputStream(html.getBytes("UTF-8"))), 0);
        // The casts pick the parse overload for null arguments; render then lays out the parsed
        // tree, which rectOf reads.
        sheet.parse((BookmarkEntry) null, (ParseCallback) null);
        sheet.render();
        return b;
    }

    @Test
    public void pageWithTextLinkImageAndFormIsBuilt() throws Exception {
        String html = "<html><head><title>T</title></head><body><h1>Head</h1><p>Hello <b>world</b>"
                + "<a href=\"next.html\">Next</a><img src=\"pic.png\" alt=\"pic\">"
                + "<form action=\"/go\"><input name=\"q\" value=\"x\"><input type=\"checkbox\" name=\"c\""
                + " value=\"y\" checked><input type=\"submit\" value=\"Go\"></form></body></html>";
        Board b = parse(html);
        assertEquals("T", b.getTitle());
        assertTrue(b.texts.contains("Head"));
        assertTrue(b.texts.contains("Hello "));
        assertTrue(b.texts.contains("world"));
        assertEquals("http://host/dir/pic.png", new String((byte[]) b.imageSources.elementAt(0), "UTF-8"));
        Vector hrefs = new Vector();
        links(b.rootNode, hrefs);
        assertTrue(hrefs.contains("http://host/dir/next.html"));
        // Row 0 holds field names and row 1 their values, one column per field; the checked box is
        // the second column.
        String[][] v = b.form.getValues();
        assertEquals("q", v[0][0]);
        assertEquals("x", v[1][0]);
        assertEquals("c", v[0][1]);
        assertEquals("y", v[1][1]);
    }

    /** A parse with no listener (a saved page opened again) goes on past a background image. */
    @Test
    public void backgroundImageWithoutListenerKeepsTheParseGoing() throws Exception {
        String html = "<html><body><div style=\"background-image:url(bg.png)\">In</div><p>After</p></body></html>";
        Board b = parse(html);
        assertTrue(b.texts.contains("After"));
    }

    /** Padding sets the text in from the edges of its box, inside the box's background. */
    @Test
    public void paddedTextLiesInsideItsBoxsBackground() throws Exception {
        Board b = parse("<html><body><div style=\"background:#ccccff;padding:12px\">padded text</div></body></html>");
        // The tree runs rootNode, then body, then the div, whose child 0 is the text record.
        LayoutBox body = (LayoutBox) b.rootNode.children[0];
        LayoutBox div = (LayoutBox) body.children[0];
        assertEquals("padded text", LayoutBox.textOf(Board.childAt(div, 0), b));
        // rectOf gives x, y, width and height; with the div at y 0 and height 40, the text must
        // start at y 12 or below and end by y 28.
        int[] box = b.rectOf(body, 0);
        int[] text = b.rectOf(div, 0);
        assertTrue(text[0] >= box[0] + 12 && text[1] >= box[1] + 12
                && text[1] + text[3] + 12 <= box[1] + box[3]);
    }

    @Test
    public void formIsSentAsGet() {
        Board page = Board.create();
        ParseListener l = load(base + "/form", "", page);
        assertEquals(200, l.status);
        // The body is empty, so the line ends in a space; the space in "a b" is sent as +.
        assertEquals("GET q=a+b ", lastRequest);
        assertTrue(page.texts.contains("got GET"));
    }

    @Test
    public void formIsSentAsPost() {
        Board page = Board.create();
        ParseListener l = load(base + "/form", "application/x-www-form-urlencoded", page);
        assertEquals(200, l.status);
        assertEquals("POST null q=a+b", lastRequest);
        assertEquals("Got", page.getTitle());
    }

    /** The emulator's connection gives no body for an error status, so the page names it. */
    @Test
    public void errorStatusGivesAnErrorPage() {
        Board page = Board.create();
        ParseListener l = load(base + "/missing", "", page);
        // The status is kept on the listener even though no body came back.
        assertEquals(404, l.status);
        assertEquals("HTTP 404", page.getTitle());
    }
}
