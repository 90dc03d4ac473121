/*
 * Runs ServiceStandIn inside the test and talks to it only over real HTTP. Each test gets its own
 * instance from startService and loses it in stopService. request() sends a GET or a URL-encoded
 * form POST, adds an X-Online-Host header when one is given, and collects status, content type and
 * body into an Answer. The bookmark tests rely on the instance keeping an upload between requests
 * and returning it zlib-compressed on download, which inflate() undoes.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.InflaterInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The service stand-in, started in-process on a free 127.0.0.1 port and asked over plain HTTP. */
public class ServiceStandInTest {

    /** One answer: status, content type and body. */
    private static final class Answer {
        int status;
        String type;
        byte[] body;
    }

    private ServiceStandIn service;

    @Before
    public void startService() throws IOException {
        // getAddress, read in request(), supplies the host and port actually bound, so no test
        // hard-codes a port.
        service = ServiceStandIn.start(0, null);
    }

    @After
    public void stopService() {
        // Runs after every test, so the next test talks only to the instance its own startService
        // made.
        service.stop();
    }

    /**
     * Sends a request the way the browser does through its proxy address: to the stand-in, with
     * the host the browser meant in X-Online-Host (null for none).
     */
    private Answer request(String method, String pathAndQuery, String onlineHost, String form)
            throws IOException {
        URL url = new URL("http://" + service.getAddress() + pathAndQuery);
        // NO_PROXY keeps any proxy set for the JVM from rerouting the request away from the local
        // service.
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        if (onlineHost != null) {
            // An empty string still sends the header with no value; only null leaves it out.
            c.setRequestProperty("X-Online-Host", onlineHost);
        }
        if (form != null) {
            // An empty form "" still turns the request into a POST with a zero-length body, as
            // theUpdateCheckAnswersNoUpdate sends.
            byte[] body = form.getBytes("UTF-8");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        Answer a = new Answer();
        a.status = c.getResponseCode();
        a.type = c.getContentType();
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so those bodies
        // come from getErrorStream, which may be null; that case gives an empty array.
        InputStream in = a.status >= 400 ? c.getErrorStream() : c.getInputStream();
        a.body = in == null ? new byte[0] : readAll(in);
        c.disconnect();
        return a;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toByteArray();
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The downloaded bookmark answer inflated back to text (what Bookmarks.importData does). */
    private static String inflate(byte[] data) throws IOException {
        // InflaterInputStream expects zlib-wrapped deflate data, so a download that is not in that
        // format fails here with an IOException.
        return new String(readAll(new InflaterInputStream(new java.io.ByteArrayInputStream(data))),
                "UTF-8");
    }

    private static String text(Answer a) throws IOException {
        return new String(a.body, "UTF-8");
    }

    @Test
    public void uploadedBookmarksComeBackOnDownload() throws IOException {
        // The text Bookmarks.exportEntries makes: a header row, then id|parentId|name|url|flag.
        String part1 = "id|\u7236id|\u540d\u79f0|url|\u76f4\u8fde\u6807\u793a`1||News|"
                + "http://news.example.org/?a=1&b=2|`2||\u4e66\u7b7e folder||`";
        String part2 = "3|2|Search %7C engine|http://search.example.org/|1`";
        Answer up = request("POST", "/", "", "command=uploadfavo_fn&protocol=20091212&favoData="
                + enc(part1) + "&favoData2=" + enc(part2));
        assertEquals(200, up.status);
        // Three records means rows 1, 2 and 3 across both fields; the header row is not counted.
        assertTrue(text(up).indexOf("3 bookmark record(s)") >= 0);

        Answer down = request("POST", "/", "", "command=downloadfavo_fn");
        assertEquals(200, down.status);
        // The download must be both fields joined back to back, byte for byte, including the
        // literal %7C inside row 3.
        assertEquals(part1 + part2, inflate(down.body));
    }

    @Test
    public void aLaterUploadReplacesTheEarlierOne() throws IOException {
        request("POST", "/", null, "command=uploadfavo_fn&protocol=20091212&favoData=" + enc("a`1||x|y|`"));
        // The same command with different data; the assertion below expects only this second text.
        request("POST", "/", null, "command=uploadfavo_fn&protocol=20091212&favoData=" + enc("a`2||z|w|`"));
        // The download as a query, the form a command without a form body takes.
        Answer down = request("GET", "/?command=downloadfavo_fn", "", null);
        assertEquals("a`2||z|w|`", inflate(down.body));
    }

    @Test
    public void downloadBeforeAnyUploadIsEmpty() throws IOException {
        Answer down = request("POST", "/", "", "command=downloadfavo_fn");
        assertEquals(200, down.status);
        // Before any upload the body is empty, not even a zlib header, so inflate() is never
        // called on it.
        assertEquals(0, down.body.length);
    }

    @Test
    public void theUpdateCheckAnswersNoUpdate() throws IOException {
        // The update check is posted to its own path with a host header, and no update is
        // signalled by a 200 with an empty octet-stream body.
        Answer a = request("POST", "/usquery.php", "update.home.example", "");
        assertEquals(200, a.status);
        assertEquals("application/octet-stream", a.type);
        assertEquals(0, a.body.length);
    }

    @Test
    public void theOtherCommandsAnswerAPage() throws IOException {
        String[] forms = {"command=favo_fn", "command=delck",
                "command=saveto&page_url=" + enc("http://a.example.org/") + "&img_url="
                        + enc("http://a.example.org/i.png"),
                "command=download&url=" + enc("http://a.example.org/f.zip") + "&ref=",
                "command=uclx&link_url=" + enc("http://a.example.org/g.zip") + "&page_url=x"};
        // The form is passed as the assertion message so a failure names the command that broke.
        for (int i = 0; i < forms.length; i++) {
            Answer a = request("POST", "/", "", forms[i]);
            assertEquals(forms[i], 200, a.status);
            assertTrue(forms[i], a.type.startsWith("application/xhtml+xml"));
        }
        // The command sits in the path with X-Online-Host set to "command". The image address
        // expected in the list comes from the earlier saveto form in this same test.
        Answer list = request("GET", "/command=lookfileList?upload_ucfly_id=7", "command", null);
        assertEquals(200, list.status);
        assertTrue(text(list).indexOf("http://a.example.org/i.png") >= 0);
    }

    @Test
    public void thePseudoAddressesAnswer() throws IOException {
        assertEquals(200, request("GET", "/command=startpage", "command", null).status);
        assertEquals(200, request("GET", "/command=startpage_search", "command", null).status);
        // command=null gets a 200 with nothing in the body.
        Answer none = request("GET", "/command=null", "command", null);
        assertEquals(200, none.status);
        assertEquals(0, none.body.length);
    }

    @Test
    public void feedbackIsKept() throws IOException {
        Answer sent = request("POST", "/feedback/index/index?instance=EN", "feedback.portal.example",
                "content=" + enc("works"));
        assertEquals(200, sent.status);
        Answer form = request("GET", "/feedback/index/index?instance=EN", "feedback.portal.example", null);
        // The GET shows a count of the notes posted, here exactly the one sent above.
        assertTrue(text(form).indexOf("1 note(s)") >= 0);
    }
}
