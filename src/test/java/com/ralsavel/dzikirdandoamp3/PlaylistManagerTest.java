/*
 * Drives the playlist managers (IntentServices) by handing them intents directly and reading the
 * broadcasts they send back. Audio214847's manager is run through EXPAND with save, then LOAD, and
 * its answers are checked for freshness and staleness. The Manager helper finds every launcher
 * screen's own manager by naming convention. It then checks, with each screen's own action, extra
 * and preferences names, that an unreadable file and an expand after a cancel are each reported
 * once.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A playlist manager driven as a screen drives it: EXPAND and save, then LOAD. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.";
    private static final String BROADCAST = "com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.";
    /**
     * The extra prefix has no screen name in it, unlike the action and broadcast prefixes.
     */
    private static final String EXTRA = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.";
    private static final String FILE = "Audio214847_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent run(Intent intent) {
        // The intent is handled at once on the test thread, not on the IntentService worker, so
        // its broadcasts exist when the call returns.
        Robolectric.buildIntentService(Audio214847_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the manager's final answer; earlier ones, such as
        // PLAYLIST_EXPANDED, stay in the list.
        return sent.get(sent.size() - 1);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS bounds how old the saved file may be before LOAD calls it stale.
        return run(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandSavesTheArraysAndLoadReadsThemBack() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.playlistId = "Audio214847/playlist_691875_633959_214847";
        // The template carries the playlist id that EXPAND keeps, and it is held in the manager's
        // static playlist.
        Audio214847_PlaylistManager.setPlaylist(template.build());
        Intent expanded = run(new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio214847_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio214847_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio214847_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio214847_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Because SAVE_AFTER_EXPANDING is set, the final broadcast is the save, and the expand
        // broadcast comes before it.
        assertEquals(BROADCAST + "PLAYLIST_SAVED", expanded.getAction());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (BROADCAST + "PLAYLIST_EXPANDED").equals(i.getAction())));

        // Cleared so that LOAD has to rebuild the playlist from the file.
        Audio214847_PlaylistManager.setPlaylist(null);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", load(60000).getAction());
        // The file was written moments ago, well inside the 60000 ms limit, so it counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio214847_PlaylistManager.getStatus(app));
        Playlist loaded = Audio214847_PlaylistManager.getPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio214847_track_files);
        assertEquals(files.length, loaded.size());
        assertEquals(files[2], loaded.getItem(2).uri);
        assertEquals(app.getResources().getStringArray(R.array.Audio214847_track_titles)[1], loaded.getItem(1).title);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Audio214847/playlist_691875_633959_214847", loaded.id);

        File saved = app.getFileStreamPath(FILE);
        // Backdating the file by 120000 ms, twice the 60000 ms limit, makes the next load report
        // STALE.
        saved.setLastModified(System.currentTimeMillis() - 120000);
        Intent stale = load(60000);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    /** Every screen's manager, driven with its own action, extra and preferences names. */
    private static final class Manager {
        final String prefix;
        final String extra;
        final IntentService service;

        Manager(Class<?> screen) throws Exception {
            String name = screen.getSimpleName();
            // Audio214880's manager uses a different package prefix for its action and extra
            // names.
            String base = "Audio214880".equals(name) ? "com.example.dzikirdandoamp3." : "com.ralsavel.dzikirdandoamp3.";
            prefix = base + name + ".PlaylistManager";
            extra = base + "PlaylistManager.extra.";
            // Each screen's manager class is named after the screen with "_PlaylistManager" added.
            service = Robolectric.buildIntentService(Class.forName(screen.getName() + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
        }

        List<Intent> handle(String action, String filename) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Counting first means only the broadcasts from this call are returned.
            int before = shadowOf(app).getBroadcastIntents().size();
            // Every action gets the same four resource ids, whether or not it reads them.
            Intent intent = new Intent(prefix + ".action." + action).putExtra(extra + "FILENAME", filename)
                    .putExtra(extra + "FILES_RES_ID", R.array.Audio214847_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio214847_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio214847_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio214847_track_types);
            // CANCEL goes through onStartCommand. Other actions reach onHandleIntent by
            // reflection, and getDeclaredMethod finds it only if the manager class declares that
            // method itself.
            if ("CANCEL".equals(action)) {
                service.onStartCommand(intent, 0, 1);
            } else {
                service.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
            }
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            return sent.subList(before, sent.size());
        }

        String storedStatus() {
            // Each manager keeps its last status under "STATUS" in preferences named by its
            // prefix.
            return service.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null);
        }
    }

    @Test
    public void aFileThatIsNotAPlaylistIsAnErrorForEveryManager() throws Exception {
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Text that is not a playlist, so loading it must fail.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (Class<?> screen : MainActivity.SCREENS) {
            Manager manager = new Manager(screen);
            List<Intent> sent = manager.handle("LOAD", "broken.json");
            // Exactly one broadcast per manager, and the same status is also stored in its
            // preferences.
            assertEquals(screen.getSimpleName(), 1, sent.size());
            assertEquals(manager.prefix + ".broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
            assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(manager.extra + "STATUS"));
            assertEquals("ERROR_LOADING", manager.storedStatus());
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelledByEveryManager() throws Exception {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.playlistId = "template";
        // A saved template gives every manager a file whose LOAD succeeds before the cancel.
        new Playlist.PlaylistLoader(template.build()).save(app, FILE);
        for (Class<?> screen : MainActivity.SCREENS) {
            Manager manager = new Manager(screen);
            assertEquals(manager.prefix + ".broadcast.PLAYLIST_LOADED", manager.handle("LOAD", FILE).get(0).getAction());
            manager.handle("CANCEL", null);
            List<Intent> sent = manager.handle("EXPAND", "");
            // After CANCEL, an EXPAND sends only a single ERROR broadcast carrying
            // CANCELLED_EXPANDING.
            assertEquals(screen.getSimpleName(), 1, sent.size());
            assertEquals(manager.prefix + ".broadcast.ERROR", sent.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(manager.extra + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", manager.storedStatus());
        }
    }

    @Test
    public void aMissingFileIsNotFound() {
        // Nothing in this test writes FILE, so LOAD finds no file.
        Intent missing = load(60000);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }
}
