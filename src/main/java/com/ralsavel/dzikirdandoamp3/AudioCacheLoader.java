/*
 * Loads a saved AudioCacheMap on the IntentService worker thread and reports it by broadcast. The
 * start intent names a file in the app's files directory. Its bytes are read whole, unmarshalled
 * into a Parcel and rebuilt through AudioCacheMap.CREATOR. The reply always echoes the filename:
 * it carries the LOADED action and the map on success, or the ERROR action and no map when
 * anything throws. The byte layout is whatever AudioCacheSaver wrote with
 * AudioCacheMap.writeToParcel, so the two must change together.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the audio cache map from a file in the app's files directory and broadcasts it. A file
 * that does not exist yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The two extra keys share their values with AudioCacheSaver, so one filename and map key
     * serve both services.
     */
    private static final String EXTRA_FILENAME = "com.ralsavel.dzikirdandoamp3.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.ralsavel.dzikirdandoamp3.extra.AUDIO_CACHE";
    private static final String BROADCAST_LOADED = "com.ralsavel.dzikirdandoamp3.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Built before the try so that both the success and the error broadcast carry the
        // requested filename.
        Intent i = new Intent();
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        try {
            // Starts empty, so a missing file still ends in LOADED with a map that has no items,
            // not in ERROR.
            AudioCacheMap map = new AudioCacheMap();
            File file = new File(getFilesDir(), filename);
            if (file.exists()) {
                // The buffer is sized from the file length at this moment.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    // readFully either fills every byte of the buffer or throws, which ends in the
                    // ERROR broadcast.
                    in.readFully(data);
                }
                finally {
                    in.close();
                }
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the read position at the end of the data, so it must be
                    // rewound to 0 before CREATOR reads the item count.
                    parcel.setDataPosition(0);
                    map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                }
                finally {
                    // Recycled in finally so the pooled Parcel is returned even when parsing
                    // throws.
                    parcel.recycle();
                }
            }
            i.setAction(BROADCAST_LOADED);
            i.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        catch (Exception e) {
            // An unreadable or damaged file
            i.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(i);
    }
}
