/*
 * Each test starts a local HTTP server whose /7.html path returns an HTML page, and builds a
 * LIVE_STREAM item whose uri points at /stream on the same port. The test opens dialog 3 on one
 * screen, blocks on that screen's background job, then drains the main looper so the result
 * callback runs before the checks. A second request with the same item must open the dialog again
 * without creating a new job. stream() starts the server that tearDown stops, so every test has to
 * call it.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Track info of a live stream whose server answers with an HTML page: the dialog shows the item,
 * the uri is remembered in lastBadHtml, and the next request shows the item without a fetch.
 * Audio214880 remembers it in its inline callback, Audio214890 through the shared MetadataListener.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioItem stream() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html answers; any other path on this server gets no page.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = "<html><body><h1>Station</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            // The length is given exactly, so the body is sent in one piece rather than chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        return new AudioItem(url, "Radio", "Live", AudioItem.TrackType.LIVE_STREAM);
    }

    @Test
    public void audio214880RemembersBadStream() throws Exception {
        Audio214880 a = Robolectric.buildActivity(Audio214880.class).setup().get();
        AudioItem item = stream();
        // The item goes in the screen's field before showDialog, because the dialog takes it from
        // there.
        a.pendingTrackInfoItem = item;
        a.showDialog(3);
        // get waits for the background fetch, and idle then delivers the callback it posted to the
        // main thread.
        a.trackInfoLoader.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
        assertEquals("Radio", a.trackInfoTitle);
        assertEquals(item.uri, a.lastBadHtml);
        // Clearing the flag means the next assertion can only pass if the dialog opens a second
        // time.
        a.showingTrackInfo = false;
        a.pendingTrackInfoItem = item;
        a.showDialog(3);
        // A null loader shows the remembered uri was recognised and no fetch was started.
        assertNull(a.trackInfoLoader);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
    }

    @Test
    public void audio214890RemembersBadStream() throws Exception {
        Audio214890 a = Robolectric.buildActivity(Audio214890.class).setup().get();
        AudioItem item = stream();
        // This screen keeps the item in trackInfoItem instead of pendingTrackInfoItem.
        a.trackInfoItem = item;
        a.showDialog(3);
        a.trackInfoLoader.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
        assertEquals("Radio", a.trackInfoTitle);
        assertEquals(item.uri, a.lastBadHtml);
        a.showingTrackInfo = false;
        a.trackInfoItem = item;
        a.showDialog(3);
        assertNull(a.trackInfoLoader);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
    }

    /** 48's stream callback fills and opens the info dialog (it only filled it before). */
    @Test
    public void audio214848ShowsAndRemembersBadStream() throws Exception {
        Audio214848 a = Robolectric.buildActivity(Audio214848.class).setup().get();
        AudioItem item = stream();
        a.pendingTrackInfoItem = item;
        a.showDialog(3);
        // These two screens name their background job trackInfoTask.
        a.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
        assertEquals("Radio", a.trackInfoTitle);
        assertEquals(item.uri, a.lastBadHtml);
        a.showingTrackInfo = false;
        a.pendingTrackInfoItem = item;
        a.showDialog(3);
        assertNull(a.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
    }

    @Test
    public void audio214882ShowsAndRemembersBadStream() throws Exception {
        Audio214882 a = Robolectric.buildActivity(Audio214882.class).setup().get();
        AudioItem item = stream();
        a.pendingTrackInfoItem = item;
        a.showDialog(3);
        a.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
        // Only the remembered uri is checked here, not the title.
        assertEquals(item.uri, a.lastBadHtml);
        a.showingTrackInfo = false;
        a.pendingTrackInfoItem = item;
        a.showDialog(3);
        assertNull(a.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
    }
}
