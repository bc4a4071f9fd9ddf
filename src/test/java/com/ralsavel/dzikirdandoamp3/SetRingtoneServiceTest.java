/*
 * Checks that SetRingtoneService copies a bundled asset into the public directory for the chosen
 * sound type, adds it to the media store and makes it that type's default, then broadcasts a
 * result action. setUp registers a small provider under MediaStore.AUTHORITY, so media store calls
 * land in a map keyed by file path. Tests can then read the flags of a row and compare the last
 * inserted uri with the system default. setSound runs the service on the test thread and reads its
 * broadcast, so every assertion sees finished work.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The media store as the app sees it at targetSdk 28: rows keyed by a unique _data. Robolectric's
     * own FakeMediaProvider refuses _data and deletes by item uri only.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Maps each _data path to the ContentValues passed to insert, so tests can read flags such
         * as IS_ALARM straight from the stored values.
         */
        final Map<String, ContentValues> rows = new HashMap<>();
        /**
         * Uri handed out by the most recent accepted insert; it stays unchanged when an insert is
         * rejected.
         */
        Uri lastInserted;
        /**
         * Starts at 1 and grows only on accepted inserts, so a path that is deleted and inserted
         * again gets a new item uri.
         */
        private int nextId = 1;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * Returns no cursor, so any query made through this provider finds nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A second row for a path that already has one is refused with null, the way a unique
            // _data column behaves; a repeated track gets a new uri only if its old row was
            // deleted first.
            if (rows.containsKey(values.getAsString(MediaStore.MediaColumns.DATA))) {
                return null;
            }
            rows.put(values.getAsString(MediaStore.MediaColumns.DATA), values);
            // The assignment records the new uri and also returns it; the id is appended to the
            // collection uri the caller used, so the first insert ends in /1.
            return lastInserted = ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only deletion by path is supported; any other selection fails the test from inside
            // the provider call.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            // args[0] is the path, and the count is 1 only if a row was actually removed.
            return rows.remove(args[0]) != null ? 1 : 0;
        }
    }

    /**
     * Extras and broadcast actions are named with the service's full class name and a dot, for
     * example PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.ralsavel.dzikirdandoamp3.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Registering again in every test means each one starts with no rows and no lastInserted.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Starts the service as the screens do and returns the action it broadcast. */
    private String setSound(String uri, int type) {
        // For an ASSET item the uri is the asset file name, and the folder extra is left empty.
        AudioItem item = new AudioItem(uri, "Tone", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously, so the copy, the insert and the
        // broadcast are all done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up across calls within one test, so only the newest one belongs to this
        // call.
        Intent last = sent.get(sent.size() - 1);
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    @Test
    public void assetBecomesDefaultForEachType() {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        for (int t = 0; t < types.length; t++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound("a214847_1.wav", types[t]));
            // The three arrays line up by index: each type must land in its own public directory
            // and set its own media store flag.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[t]), "a214847_1.wav");
            assertEquals(8044, copy.length());
            assertTrue(media.rows.get(copy.getAbsolutePath()).getAsBoolean(flags[t]));
            assertEquals(media.lastInserted, RingtoneManager.getActualDefaultRingtoneUri(app, types[t]));
        }
        // Setting the same track again replaces its media store row.
        assertEquals(PREFIX + "RINGTONE_SET", setSound("a214847_1.wav", RingtoneManager.TYPE_ALARM));
        // After the repeat, the alarm default must equal whatever uri the provider handed out
        // last.
        assertEquals(media.lastInserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingTrackIsAnErrorAndChangesNothing() {
        // Sets a real track first, so the ringtone default has a known value before the failing
        // call.
        setSound("a214847_2.wav", RingtoneManager.TYPE_RINGTONE);
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", setSound("no_such_track.wav", RingtoneManager.TYPE_RINGTONE));
        // The failed set must leave that earlier default untouched.
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
