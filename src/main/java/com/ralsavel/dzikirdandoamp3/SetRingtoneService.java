/*
 * Runs one request at a time on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from the extras, then picks the public directory for that type and
 * copies the track's bytes there. Next it replaces any media-store row for that path with a new
 * row and sets it as the system default for the type. It always ends with a single broadcast,
 * success or error, carrying the default category.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes one track the ringtone, notification sound or alarm sound. The track is copied to the
 * matching public directory, added to the media store and set as the default for its type.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Sent only after a store row was inserted and set as default; every other outcome sends the
     * error action.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means TYPE_RINGTONE. An unknown value also keeps the ringtones
        // directory, but all three IS_ flags below are then false.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // Starting from the error action means any exception, and a null insert result, ends in an
        // error broadcast without further code.
        String action = BROADCAST_ERROR;
        try {
            InputStream in;
            // Assets are opened through the asset manager with a folder-relative path, for example
            // folder "audio" and uri "a.mp3" give "audio/a.mp3"; other items are read as plain
            // file paths.
            if (item.isAsset()) {
                // An empty folder means the assets root
                String assetPath = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
                in = getAssets().openFd(assetPath).createInputStream();
            }
            else {
                in = new FileInputStream(item.uri);
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the directory is still missing, the
            // FileOutputStream below throws and the error broadcast is sent.
            dir.mkdirs();
            // Only the last path segment of the uri is kept, so two tracks with the same file name
            // overwrite each other in this directory.
            File file = new File(dir, new File(item.uri).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream, and only the first n bytes of each chunk are
                // written.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                out.close();
                in.close();
            }
            final String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A track set before is already in the store under the same path
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(contentUri, values);
            // insert may return null, and the action then stays as error.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        }
        catch (Exception e) {
            // The track could not be opened or copied, or the store or settings refused it
        }
        // Runs after both success and failure, so a listener always receives one outcome per
        // request.
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }
}
