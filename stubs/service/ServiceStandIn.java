/*
 * Stand-in for the browser maker's online service, which cannot be had. It is a plain HTTP server
 * for this machine (127.0.0.1), not part of the MIDlet: the browser reaches it when its proxy
 * address setting (AppConfig.proxyAddress) is "127.0.0.1:<port>". It answers the service requests
 * in the form the browser's code reads:
 *   - command=uploadfavo_fn (protocol, favoData, favoData2, ...): keeps the uploaded bookmark text;
 *   - command=downloadfavo_fn: the kept text, UTF-8 and zlib-compressed (what Bookmarks.importData
 *     inflates), an empty body when nothing was uploaded;
 *   - command=favo_fn: the bookmark sync page (links to upload and download);
 *   - command=delck, saveto, download, uclx: short pages that let their callers finish;
 *   - command=fullimg (url, zoom): the image at url scaled, as PNG (zoom 1, 3, 5: 100, 300, 500 %;
 *     999 zoom out: half size; 99 zoom in: twice the size);
 *   - .../usquery.php (the update check): "no update", an empty 200 answer;
 *   - http://command/command=startpage | startpage_search | null | lookfileList: short pages;
 *   - feedback (/feedback...): a form, and it keeps the notes sent; sharing (/share...): a page
 *     telling what was shared.
 * Requests for other hosts (the browser sends every page through its proxy address) are passed on
 * to those hosts as a plain HTTP proxy does. Nothing is kept after the stand-in stops.
 *
 * Start: java -cp target/classes service.ServiceStandIn [port]   (the port defaults to 8080)
 */
package service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/** A local stand-in for the browser maker's service (see the comment at the top of the file). */
public final class ServiceStandIn {

    /** Port used when none is given on the command line. */
    public static final int DEFAULT_PORT = 8080;

    private static final String XHTML = "application/xhtml+xml; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService pool;
    private PrintStream log;

    /** The bookmark text last uploaded, null before the first upload. */
    private String bookmarks;
    /** Items sent with command=saveto: {page_url, saved url}. */
    private final List<String[]> savedItems = new ArrayList<String[]>();
    /** Feedback texts received. */
    private final List<String> feedback = new ArrayList<String>();

    private ServiceStandIn(HttpServer server) {
        this.server = server;
        this.pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    /**
     * Starts a stand-in listening on 127.0.0.1 at port (0 takes a free port). log receives one
     * line per request; it may be null.
     */
    public static ServiceStandIn start(int port, PrintStream log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        ServiceStandIn s = new ServiceStandIn(server);
        s.log = log;
        server.start();
        return s;
    }

    /** The port it listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the browser's proxy address setting: "127.0.0.1:<port>". */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    /** Stops listening and ends the request threads. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The bookmark text last uploaded, or null. */
    public synchronized String getBookmarks() {
        return bookmarks;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ServiceStandIn s = start(port, System.out);
        System.out.println("Service stand-in listening on http://" + s.getAddress() + "/");
        System.out.println("Set the browser's proxy address (AppConfig.proxyAddress) to "
                + s.getAddress() + ". Stop with Ctrl+C.");
    }

    // ==================== Dispatch ====================

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            byte[] body = readAll(ex.getRequestBody());
            String host = uri.getHost() != null
                    ? (uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost())
                    : ex.getRequestHeaders().getFirst("X-Online-Host");
            host = host == null ? "" : host.trim();
            String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/"
                    : uri.getRawPath();
            String query = uri.getRawQuery();
            // A service address with nothing before its query ("http://?command=...") leaves the
            // query in the host header.
            int q = host.indexOf('?');
            if (q >= 0) {
                query = query == null ? host.substring(q + 1) : query + "&" + host.substring(q + 1);
                host = host.substring(0, q);
            }
            if (!isLocal(host)) {
                forward(ex, host, uri.getRawPath() == null ? "/" : uri.getRawPath(),
                        uri.getRawQuery(), body);
                return;
            }
            String charset = charsetOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(query, charset, params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null
                    || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, "ISO-8859-1"), charset, params);
            }
            answerLocal(ex, host, path, params, body);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", utf8("stand-in error: " + e));
        } finally {
            ex.close();
        }
    }

    /**
     * Hosts served here: none (the service address), "command" (the pseudo-addresses), the
     * reserved ".example" names the browser's code gives its service addresses, and the stand-in.
     */
    private boolean isLocal(String host) {
        String h = host.toLowerCase();
        int colon = h.lastIndexOf(':');
        String name = colon >= 0 ? h.substring(0, colon) : h;
        String port = colon >= 0 ? h.substring(colon + 1) : "";
        if (name.length() == 0 || name.equals("command") || name.endsWith(".example")) {
            return true;
        }
        boolean self = name.equals("127.0.0.1") || name.equals("localhost");
        return self && port.equals(String.valueOf(getPort()));
    }

    private void answerLocal(HttpExchange ex, String host, String path, Map<String, String> params,
                             byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        if (path.endsWith("usquery.php")) {
            note(method, host, path, "update check: no update");
            send(ex, 200, "application/octet-stream", new byte[0]);
            return;
        }
        if (path.startsWith("/command=")) {
            String command = decode(path.substring("/command=".length()), "UTF-8");
            note(method, host, path, "pseudo-address " + command);
            answerPseudo(ex, command, params);
            return;
        }
        if (params.containsKey("command")) {
            note(method, host, path, "command=" + params.get("command"));
            answerCommand(ex, params.get("command"), params);
            return;
        }
        if (path.startsWith("/feedback")) {
            note(method, host, path, "feedback");
            answerFeedback(ex, params);
            return;
        }
        if (path.startsWith("/share")) {
            note(method, host, path, "share");
            answerShare(ex, params);
            return;
        }
        if (path.equals("/")) {
            note(method, host, path, "index");
            sendPage(ex, 200, "Service stand-in", "<p>This is the local stand-in for the browser's"
                    + " online service.</p>" + link("http://command/command=startpage", "Start page"));
            return;
        }
        note(method, host, path, "not served");
        sendPage(ex, 404, "Not found", "<p>" + esc(path) + " is not served by this stand-in.</p>");
    }

    // ==================== Service commands (url "" with command=...) ====================

    private void answerCommand(HttpExchange ex, String command, Map<String, String> params)
            throws IOException {
        if (command.equals("favo_fn")) {
            int n;
            synchronized (this) {
                n = countRecords(bookmarks);
            }
            sendPage(ex, 200, "Bookmark sync", "<p>" + (n < 0 ? "No bookmarks uploaded yet."
                    : n + " bookmark record(s) kept here.") + "</p>"
                    + link("ext:upload_favo", "Upload bookmarks")
                    + link("u:bsd", "Download bookmarks"));
        } else if (command.equals("uploadfavo_fn")) {
            String text = joinFavoData(params);
            if (text == null) {
                sendPage(ex, 400, "Bookmark upload", "<p>The upload carried no favoData.</p>");
                return;
            }
            synchronized (this) {
                bookmarks = text;
            }
            sendPage(ex, 200, "Bookmark upload", "<p>" + countRecords(text)
                    + " bookmark record(s) uploaded (protocol "
                    + esc(String.valueOf(params.get("protocol"))) + ").</p>"
                    + link("u:bsc", "Bookmark sync"));
        } else if (command.equals("downloadfavo_fn")) {
            String text;
            synchronized (this) {
                text = bookmarks;
            }
            send(ex, 200, "application/octet-stream", text == null ? new byte[0] : deflate(utf8(text)));
        } else if (command.equals("delck")) {
            sendPage(ex, 200, "Cookies", "<p>Cookies cleared. The stand-in keeps no cookies of"
                    + " its own.</p>");
        } else if (command.equals("saveto")) {
            String target = firstOf(params, "img_url", "link_url");
            String page = params.get("page_url");
            if (target == null) {
                target = page;
            }
            if (target == null) {
                sendPage(ex, 400, "Save", "<p>Nothing to save: no img_url, link_url or page_url.</p>");
                return;
            }
            synchronized (this) {
                savedItems.add(new String[] {page == null ? "" : page, target});
            }
            sendPage(ex, 200, "Saved", "<p>Saved to the file list: " + esc(target) + "</p>"
                    + link("http://command/command=lookfileList", "File list"));
        } else if (command.equals("download") || command.equals("uclx")) {
            String target = firstOf(params, "url", "link_url");
            if (target == null) {
                sendPage(ex, 400, "Download", "<p>No address to download.</p>");
                return;
            }
            String from = firstOf(params, "ref", "page_url");
            sendPage(ex, 200, "Download", "<p>Download the file directly:</p>" + link(target, target)
                    + (from == null || from.length() == 0 ? "" : "<p>From: " + esc(from) + "</p>"));
        } else if (command.equals("fullimg")) {
            answerFullImage(ex, params);
        } else {
            sendPage(ex, 404, "Unknown command", "<p>The command " + esc(command)
                    + " is not served by this stand-in.</p>");
        }
    }

    /** command=fullimg: the image at url, fetched directly, scaled by the zoom code, as PNG. */
    private void answerFullImage(HttpExchange ex, Map<String, String> params) throws IOException {
        String target = params.get("url");
        String zoom = params.get("zoom");
        int code = zoom == null ? 1 : Integer.parseInt(zoom.trim());
        BufferedImage image = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            image = ImageIO.read(c.getInputStream());
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            sendPage(ex, 502, "Zoom", "<p>" + esc(String.valueOf(target)) + " gave no image.</p>");
            return;
        }
        int w = code == 999 ? image.getWidth() / 2 : code == 99 ? image.getWidth() * 2 : image.getWidth() * code;
        int h = code == 999 ? image.getHeight() / 2 : code == 99 ? image.getHeight() * 2 : image.getHeight() * code;
        BufferedImage scaled = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** favoData, favoData2, favoData3, ... joined in order; null when there is no favoData. */
    static String joinFavoData(Map<String, String> params) {
        String first = params.get("favoData");
        if (first == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(first);
        for (int i = 2; params.containsKey("favoData" + i); i++) {
            sb.append(params.get("favoData" + i));
        }
        return sb.toString();
    }

    /** Bookmark records ('`'-separated, after the header row) in text; -1 for no text. */
    private static int countRecords(String text) {
        if (text == null) {
            return -1;
        }
        int n = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('`', start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                n++;
            }
            start = end + 1;
        }
        return n > 0 ? n - 1 : 0;
    }

    // ==================== http://command/command=... ====================

    private void answerPseudo(HttpExchange ex, String command, Map<String, String> params)
            throws IOException {
        if (command.equals("startpage")) {
            sendPage(ex, 200, "Start page", link("ext:bmk", "Bookmarks")
                    + link("http://command/command=startpage_search", "Search")
                    + link("http://command/command=lookfileList", "File list"));
        } else if (command.equals("startpage_search")) {
            String q = firstOf(params, "q", "keyword");
            String form = "<form action=\"http://command/command=startpage_search\" method=\"get\">"
                    + "<p><input type=\"text\" name=\"q\" value=\"" + esc(q == null ? "" : q)
                    + "\"/><input type=\"submit\" value=\"Search\"/></p></form>";
            sendPage(ex, 200, "Search", (q == null ? "" : "<p>No search engine stands behind"
                    + " this stand-in; the query was: " + esc(q) + "</p>") + form);
        } else if (command.equals("null")) {
            send(ex, 200, XHTML, new byte[0]);
        } else if (command.equals("lookfileList")) {
            StringBuilder sb = new StringBuilder();
            String id = params.get("upload_ucfly_id");
            if (id != null) {
                sb.append("<p>Upload id: ").append(esc(id)).append("</p>");
            }
            synchronized (this) {
                if (savedItems.isEmpty()) {
                    sb.append("<p>No files saved.</p>");
                }
                for (int i = 0; i < savedItems.size(); i++) {
                    String[] item = savedItems.get(i);
                    sb.append(link(item[1], item[1]));
                }
            }
            sendPage(ex, 200, "File list", sb.toString());
        } else {
            sendPage(ex, 404, "Unknown command", "<p>The address command=" + esc(command)
                    + " is not served by this stand-in.</p>");
        }
    }

    // ==================== Feedback and sharing ====================

    private void answerFeedback(HttpExchange ex, Map<String, String> params) throws IOException {
        String text = firstOf(params, "content", "text");
        if (text == null || text.length() == 0) {
            int n;
            synchronized (this) {
                n = feedback.size();
            }
            sendPage(ex, 200, "Feedback", "<p>" + n + " note(s) received so far.</p><form action=\"/feedback/index/index\" method=\"post\">"
                    + "<p><textarea name=\"content\" rows=\"4\" cols=\"20\"></textarea></p>"
                    + "<p><input type=\"submit\" value=\"Send\"/></p></form>");
            return;
        }
        synchronized (this) {
            feedback.add(text);
        }
        sendPage(ex, 200, "Feedback", "<p>Thank you; the note was kept.</p>"
                + link("/feedback/index/index", "Feedback"));
    }

    private void answerShare(HttpExchange ex, Map<String, String> params) throws IOException {
        String url = params.get("url");
        String text = params.get("text");
        if (url == null && text == null) {
            sendPage(ex, 400, "Share", "<p>Nothing to share: no url or text.</p>");
            return;
        }
        String type = params.get("type");
        sendPage(ex, 200, "Share", "<p>Shared" + (type == null ? "" : " to " + esc(type)) + ": "
                + esc(text == null ? "" : text) + " " + esc(url == null ? "" : url) + "</p>");
    }

    // ==================== Passing other hosts on ====================

    private void forward(HttpExchange ex, String host, String path, String query, byte[] body)
            throws IOException {
        String method = ex.getRequestMethod();
        String target = "http://" + host + path + (query == null ? "" : "?" + query);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(target).openConnection(Proxy.NO_PROXY);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            Headers in = ex.getRequestHeaders();
            for (Map.Entry<String, List<String>> e : in.entrySet()) {
                String k = e.getKey().toLowerCase();
                if (k.equals("host") || k.equals("x-online-host") || k.equals("connection")
                        || k.equals("proxy-connection") || k.equals("keep-alive")
                        || k.equals("content-length") || k.equals("transfer-encoding")
                        || k.equals("accept-encoding")) {
                    continue;
                }
                for (String v : e.getValue()) {
                    c.addRequestProperty(e.getKey(), v);
                }
            }
            c.setRequestProperty("Accept-Encoding", "identity");
            if (body.length > 0) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = c.getResponseCode();
            InputStream stream = status >= 400 ? c.getErrorStream() : null;
            if (status < 400) {
                try {
                    stream = c.getInputStream();
                } catch (IOException e) {
                    stream = null;
                }
            }
            byte[] answer = stream == null ? new byte[0] : readAll(stream);
            Headers out = ex.getResponseHeaders();
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                if (e.getKey() == null) {
                    continue;
                }
                String k = e.getKey().toLowerCase();
                if (k.equals("transfer-encoding") || k.equals("content-length")
                        || k.equals("connection") || k.equals("keep-alive")) {
                    continue;
                }
                for (String v : e.getValue()) {
                    out.add(e.getKey(), v);
                }
            }
            note(method, host, path, "passed on: " + status);
            boolean noBody = method.equals("HEAD") || status == 204 || status == 304
                    || answer.length == 0;
            ex.sendResponseHeaders(status, noBody ? -1 : answer.length);
            if (!noBody) {
                OutputStream o = ex.getResponseBody();
                o.write(answer);
                o.close();
            }
        } catch (IOException e) {
            note(method, host, path, "passing on failed: " + e);
            sendPage(ex, 502, "Bad gateway", "<p>" + esc(target) + " could not be reached: "
                    + esc(String.valueOf(e.getMessage())) + "</p>");
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    // ==================== Helpers ====================

    private void note(String method, String host, String path, String what) {
        PrintStream p = log;
        if (p != null) {
            p.println(method + " " + host + path + " -> " + what);
        }
    }

    private static void sendPage(HttpExchange ex, int status, String title, String bodyXhtml)
            throws IOException {
        String page = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + bodyXhtml
                + "</body></html>\n";
        send(ex, status, XHTML, utf8(page));
    }

    /** Sends a whole answer with its Content-Length (an empty body gets Content-Length 0). */
    private static void send(HttpExchange ex, int status, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream o = ex.getResponseBody();
            o.write(body);
            o.close();
        }
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    private static String firstOf(Map<String, String> params, String a, String b) {
        String v = params.get(a);
        return v != null ? v : params.get(b);
    }

    /** Adds the pairs of an urlencoded form (query string or body) to params. */
    static void parseForm(String form, String charset, Map<String, String> params) {
        if (form == null || form.length() == 0) {
            return;
        }
        int start = 0;
        while (start <= form.length()) {
            int end = form.indexOf('&', start);
            if (end < 0) {
                end = form.length();
            }
            String pair = form.substring(start, end);
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq), charset);
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1), charset);
                if (!params.containsKey(k)) {
                    params.put(k, v);
                }
            }
            start = end + 1;
        }
    }

    private static String decode(String s, String charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("unknown charset " + charset);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The charset parameter of a content type, UTF-8 when there is none. */
    private static String charsetOf(String type) {
        if (type != null) {
            int i = type.toLowerCase().indexOf("charset=");
            if (i >= 0) {
                String cs = type.substring(i + 8).trim();
                int e = cs.indexOf(';');
                cs = (e >= 0 ? cs.substring(0, e) : cs).trim().replace("\"", "");
                if (cs.length() > 0) {
                    return cs;
                }
            }
        }
        return "UTF-8";
    }

    /** data zlib-compressed, the form DecompressStream (used by Bookmarks.importData) inflates. */
    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bos);
        out.write(data);
        out.close();
        return bos.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
