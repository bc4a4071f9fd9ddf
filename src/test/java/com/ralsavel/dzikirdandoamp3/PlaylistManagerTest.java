package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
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
    private static final String EXTRA = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.";
    private static final String FILE = "Audio214847_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent run(Intent intent) {
        Robolectric.buildIntentService(Audio214847_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Intent load(long maxAge) {
        return run(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandSavesTheArraysAndLoadReadsThemBack() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.playlistId = "Audio214847/playlist_691875_633959_214847";
        Audio214847_PlaylistManager.setPlaylist(template.build());
        Intent expanded = run(new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio214847_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio214847_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio214847_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio214847_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", expanded.getAction());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (BROADCAST + "PLAYLIST_EXPANDED").equals(i.getAction())));

        Audio214847_PlaylistManager.setPlaylist(null);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", load(60000).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio214847_PlaylistManager.getStatus(app));
        Playlist loaded = Audio214847_PlaylistManager.getPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio214847_track_files);
        assertEquals(files.length, loaded.size());
        assertEquals(files[2], loaded.getItem(2).uri);
        assertEquals(app.getResources().getStringArray(R.array.Audio214847_track_titles)[1], loaded.getItem(1).title);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Audio214847/playlist_691875_633959_214847", loaded.id);

        File saved = app.getFileStreamPath(FILE);
        saved.setLastModified(System.currentTimeMillis() - 120000);
        Intent stale = load(60000);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMissingFileIsNotFound() {
        Intent missing = load(60000);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }
}
