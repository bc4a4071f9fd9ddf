/*
 * Runs AudioCacheService against a local HttpServer that serves one audio body and one HTML page.
 * One test checks that a download is stored at the body's length and survives the service being
 * destroyed and recreated on the same cache file, then removed by DELETE. The other checks that an
 * HTML reply gives ERROR with no file kept. The AppHost runs any services the cache service
 * starts.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String DOWNLOAD = "com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD";
    private static final String DELETE = "com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE";
    /**
     * Only the length of these bytes is checked, against the stored file.
     */
    private static final byte[] AUDIO = "RIFF....WAVEfmt fake audio".getBytes();

    private HttpServer server;
    private String base;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", ex -> reply(ex, "audio/x-wav", AUDIO));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent as Content-Length.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void start(ServiceController<AudioCacheService> controller, String action, String uri) throws Exception {
        // Starts the command with the action and source uri, then runs whatever services that
        // start queued.
        controller.withIntent(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 1);
        host.run();
    }

    private ServiceController<AudioCacheService> newServiceWithFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Both calls use the same file name, so the second service reads the map the first one
        // saved.
        controller.get().selectFile("screen_cache.dat");
        // Runs anything the file selection started before the test continues.
        host.run();
        return controller;
    }

    @Test
    public void downloadIsKeptAcrossServicesAndDeleted() throws Exception {
        String uri = base + "/track.wav";
        ServiceController<AudioCacheService> controller = newServiceWithFile();
        start(controller, DOWNLOAD, uri);
        AudioCacheService service = controller.get();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.getItem(uri).downloaded);
        File file = new File(service.getPath(uri));
        // The stored file must hold every byte the server sent.
        assertEquals(AUDIO.length, file.length());

        // Destroying the service saves the map; a new service loads it for the same file.
        controller.destroy();
        host.run();
        controller = newServiceWithFile();
        service = controller.get();
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getPath(uri));

        start(controller, DELETE, uri);
        // Deletion completes off the main thread, so this polls up to 100 × 20 ms = 2 s, idling
        // the main looper so posted results apply.
        for (int i = 0; i < 100 && service.isCached(uri); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = base + "/page";
        ServiceController<AudioCacheService> controller = newServiceWithFile();
        start(controller, DOWNLOAD, uri);
        AudioCacheService service = controller.get();
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // getPath still gives a path for a refused uri, and nothing may exist there.
        assertFalse(new File(service.getPath(uri)).exists());
    }
}
