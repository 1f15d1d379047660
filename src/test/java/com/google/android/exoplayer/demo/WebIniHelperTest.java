/*
 * Tests WebIniHelper against the JDK's HttpServer on a free loopback port. The server serves the
 * initiator with its content type, an HTML page and a 404. Every outcome reaches the Callback set
 * in setUp, which records it as a string in events, and the tests compare the list's text. Results
 * from the network arrive on the main looper, so awaitEvents idles it until enough events have
 * come. getInstance returns a shared helper, so setUp replaces its callback before every test.
 */
package com.google.android.exoplayer.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebIniHelperTest {

    /**
     * LA_URL holds an escaped "&amp;". The parse test expects it unescaped as LA_URL but kept
     * verbatim inside the WRMHEADER text. The newlines let the download test check that they are
     * dropped.
     */
    static final String INITIATOR = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<PlayReadyInitiator><LicenseAcquisition>\n"
            + "<Header><WRMHEADER version=\"4.0.0.0\"><DATA>"
            + "<LA_URL>http://la.example/rm?a=1&amp;b=2</LA_URL></DATA></WRMHEADER></Header>\n"
            + "<CustomData>token-1</CustomData>\n"
            + "<Content>http://media.example/movie.ism/manifest</Content>\n"
            + "</LicenseAcquisition></PlayReadyInitiator>";

    /**
     * Filled by the callbacks either at once or while the test thread idles the main looper, and
     * read by the tests afterwards.
     */
    private final List<String> events = new ArrayList<String>();
    private HttpServer server;
    private WebIniHelper helper;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from getAddress;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Content-Type carries a "; charset" parameter, so the check must accept the initiator
        // type even with parameters after it.
        serve("/initiator", 200, "application/vnd.ms-playready.initiator+xml; charset=utf-8",
                INITIATOR);
        serve("/page", 200, "text/html", "<html/>");
        serve("/missing", 404, "application/xml", "");
        server.start();
        // setCallback replaces the callback any earlier test left on the shared instance.
        helper = WebIniHelper.getInstance();
        helper.setCallback(new WebIniHelper.Callback() {
            @Override
            public void onPathCheckDone(boolean isValid) {
                events.add("check " + isValid);
            }

            @Override
            public void onInitiatorDownloaded(String initiatorXml) {
                events.add("download " + initiatorXml);
            }

            @Override
            public void onError(Exception e) {
                events.add("error");
            }
        });
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void checkPathAcceptsInitiatorTypeWithParameters() throws Exception {
        helper.checkPath(url("/initiator"));
        assertEquals("[check true]", awaitEvents(1));
    }

    @Test
    public void checkPathRefusesOtherType() throws Exception {
        helper.checkPath(url("/page"));
        assertEquals("[check false]", awaitEvents(1));
    }

    @Test
    public void checkPathReportsNon200ThenFalse() throws Exception {
        helper.checkPath(url("/missing"));
        // The 404 is reported as an error first, then as a failed check.
        assertEquals("[error, check false]", awaitEvents(2));
    }

    @Test
    public void checkPathReportsEmptyOrMalformedUri() {
        helper.checkPath(Uri.EMPTY);
        helper.checkPath(Uri.parse("nohttp://host/initiator"));
        // Both are reported before any looper idling, since events is read directly.
        assertEquals("[error, error]", events.toString());
    }

    @Test
    public void downloadJoinsTheLines() throws Exception {
        helper.downloadInitiator(url("/initiator"));
        // The download joins the lines with nothing between them, so the newlines vanish.
        assertEquals("[download " + INITIATOR.replace("\n", "") + "]", awaitEvents(1));
    }

    @Test
    public void parseGivesTheFourValues() {
        Map<String, String> values = helper.parseInitiatorXml(INITIATOR);
        // The WRM header comes back as its raw XML, with the entity still escaped.
        assertEquals("<WRMHEADER version=\"4.0.0.0\"><DATA><LA_URL>http://la.example/rm?a=1&amp;b=2"
                + "</LA_URL></DATA></WRMHEADER>", values.get(WebIniHelper.INITIATOR_KEY_WRM_HEADER));
        assertEquals("http://la.example/rm?a=1&b=2", values.get(WebIniHelper.INITIATOR_KEY_LA_URL));
        assertEquals("token-1", values.get(WebIniHelper.INITIATOR_KEY_CUSTOM_DATA));
        assertEquals("http://media.example/movie.ism/manifest",
                values.get(WebIniHelper.INITIATOR_KEY_CONTENT));
        // Without CustomData that key maps to null, while the other values are still parsed.
        values = helper.parseInitiatorXml(INITIATOR.replace("<CustomData>token-1</CustomData>", ""));
        assertEquals("http://la.example/rm?a=1&b=2", values.get(WebIniHelper.INITIATOR_KEY_LA_URL));
        assertNull(values.get(WebIniHelper.INITIATOR_KEY_CUSTOM_DATA));
    }

    @Test
    public void parseGivesNullForEmptyAndReportsBrokenDocument() {
        // An empty string gives null and reports no error; a document missing its closing Content
        // tag gives null and one error.
        assertNull(helper.parseInitiatorXml(""));
        assertTrue(events.isEmpty());
        assertNull(helper.parseInitiatorXml(INITIATOR.replace("</Content>", "")));
        assertEquals("[error]", events.toString());
    }

    private void serve(String path, int code, String type, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", type);
            // HttpExchange treats -1 as "no body" and 0 as a chunked body, so the empty 404 is
            // sent as -1.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private Uri url(String path) {
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Idles the main looper, where the task's results arrive, until count events have come. */
    private String awaitEvents(int count) throws InterruptedException {
        // After 10 s the events so far are returned, so a failing assertion shows which events are
        // missing.
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return events.toString();
    }
}
