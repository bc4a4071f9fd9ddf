/*
 * Checks MetadataFetchTask against a local HTTP server that serves an adjustable page at /7.html,
 * and checks FileInfoTask and AssetInfoTask against tags registered in
 * ShadowMediaMetadataRetriever. Every callback appends to one shared results list, so each test
 * reads its outcomes by their position in call order. finish blocks until a task's background work
 * ends, then drains the main looper, so all callbacks have run before the asserts.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * The handler reads this field on every request, so changing it changes later responses
     * without restarting the server.
     */
    private String page;
    /**
     * Holds TrackMetadata objects, "url code" strings from onError, and the tag strings built by
     * collect.
     */
    private final List<Object> results = new ArrayList<>();

    @After
    public void tearDown() {
        // Tests that never call serve leave server null.
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(String body) throws Exception {
        page = body;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Runs the task, waits for its background work and delivers onPostExecute. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get also rethrows a failure from the background work wrapped in ExecutionException,
        // which fails the test.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetch(String url) throws Exception {
        finish(new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onResult(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String errorUrl, int code) {
                results.add(errorUrl + " " + code);
            }
        }).execute(url));
    }

    @Test
    public void statusLineGivesNumbersAndSong() throws Exception {
        // The first six comma-separated fields map to current 12, online 1, peak 50, max 100,
        // unique 10 and bitrate 128; everything after them, comma included, is the title "Artist,
        // Song", and exactly one callback arrives.
        fetch(serve("<html><body>12,1,50,100,10,128,Artist, Song</body></html>"));
        assertEquals(1, results.size());
        TrackMetadata m = (TrackMetadata) results.get(0);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(50, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(10, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist, Song", m.getStreamTitle());
    }

    @Test
    public void htmlPageGivesMinusOneThenEmpty() throws Exception {
        String url = serve("<html><head><title>Station</title></head><body><h1>Hi</h1></body></html>");
        fetch(url);
        // A page with no status line gives onError with -1 first, then onResult with the shared
        // empty instance; assertSame proves it is that single object and not a copy.
        assertEquals(url + " -1", results.get(0));
        assertSame(TrackMetadata.empty(), results.get(1));
    }

    @Test
    public void badLineGivesMinusThreeThenEmpty() throws Exception {
        // The second field "x" is not a number, so the code is -3 instead of the -1 for an HTML
        // page.
        String url = serve("<html><body>12,x,50</body></html>");
        fetch(url);
        assertEquals(url + " -3", results.get(0));
        assertSame(TrackMetadata.empty(), results.get(1));
    }

    @Test
    public void unreachablePortGivesMinusTwoThenEmpty() throws Exception {
        int port;
        // The port is bound and released at once, so nothing listens on it and the connection is
        // refused, which gives -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";
        fetch(url);
        assertEquals(url + " -2", results.get(0));
        assertSame(TrackMetadata.empty(), results.get(1));
    }

    private TrackInfoCallback collect() {
        // Missing tags print as "null" through string concatenation, and a null result becomes
        // "none".
        return info -> results.add(info == null ? "none" : info.artist + "|" + info.album + "|" + info.year);
    }

    @Test
    public void fileInfoTaskReadsTagsOfPathAndUrl() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/a.mp3"),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/a.mp3"),
            MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The url is keyed together with an empty header map, unlike the plain path above it.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource("http://example.com/b.mp3", Collections.<String, String>emptyMap()),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        finish(new FileInfoTask(collect()).execute("/sdcard/a.mp3"));
        finish(new FileInfoTask(collect()).execute("http://example.com/b.mp3"));
        // Nothing is registered for this path, so the callback receives null.
        finish(new FileInfoTask(collect()).execute("/sdcard/untagged.mp3"));
        assertEquals("Artist|null|1999", results.get(0));
        assertEquals("null|Album|null", results.get(1));
        assertEquals("none", results.get(2));
    }

    @Test
    public void assetInfoTaskReadsTagsOfDescriptor() throws Exception {
        AssetFileDescriptor afd =
            RuntimeEnvironment.getApplication().getAssets().openFd("a214847_1.wav");
        // Asset tags are keyed by the descriptor, start offset and length of this exact afd.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset album");
        finish(new AssetInfoTask(collect()).execute(afd));
        // A different asset has no registered tags, so its result is "none".
        finish(new AssetInfoTask(collect()).execute(
            RuntimeEnvironment.getApplication().getAssets().openFd("a214847_2.wav")));
        assertEquals("null|Asset album|null", results.get(0));
        assertEquals("none", results.get(1));
    }
}
