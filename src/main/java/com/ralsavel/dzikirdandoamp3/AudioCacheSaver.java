/*
 * Saves an AudioCacheMap handed over in the start intent. The map is flattened with writeToParcel,
 * marshalled to bytes and written privately under the given filename, replacing any earlier
 * content. A broadcast that echoes the filename then reports SAVED or ERROR. AudioCacheLoader
 * reads these bytes back with unmarshall and AudioCacheMap.CREATOR.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the audio cache map it is given to a file in the app's files directory. */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.ralsavel.dzikirdandoamp3.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.ralsavel.dzikirdandoamp3.extra.AUDIO_CACHE";
    private static final String BROADCAST_SAVED = "com.ralsavel.dzikirdandoamp3.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        // IntentService handles intents one at a time on a worker thread, so saves are written in
        // the order they were started.
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        Intent i = new Intent();
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        // Obtained outside the try and recycled in finally, so the pooled Parcel goes back on both
        // the SAVED and the ERROR path.
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            // MODE_PRIVATE truncates the file, so each save replaces the whole map instead of
            // appending to it.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            }
            finally {
                out.close();
            }
            i.setAction(BROADCAST_SAVED);
        }
        catch (IOException e) {
            i.setAction(BROADCAST_ERROR);
        }
        finally {
            parcel.recycle();
        }
        sendBroadcast(i);
    }
}
