/*
 * Handles download requests one at a time on the IntentService worker thread: each one fetches a
 * uri over HTTP, checks the status and the content type, streams the body to a local path and
 * sends a broadcast for each step (DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR). A cancel
 * takes a side path: onStartCommand, on the main thread, records the uri in cancelledUri at once,
 * and the copy loop checks it between buffers. The actions and extras are private strings, so
 * receivers and senders must use the same literal values.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one remote file per request to the given path and broadcasts the outcome. A CANCEL
 * request for the uri being downloaded stops it and removes the partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * The extra keys serve both requests and broadcasts: a request passes FROM_URI and TO_PATH,
     * and may pass ACCEPT_HEADER, AUTOPLAY and UNACCEPTABLE_MIME_TYPES; AUTOPLAY comes back
     * unchanged in the DOWNLOADED broadcast.
     */
    private static final String ACTION_CANCEL = "com.ralsavel.dzikirdandoamp3.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ralsavel.dzikirdandoamp3.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralsavel.dzikirdandoamp3.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralsavel.dzikirdandoamp3.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralsavel.dzikirdandoamp3.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE";
    private static final String BROADCAST_DOWNLOADING = "com.ralsavel.dzikirdandoamp3.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.ralsavel.dzikirdandoamp3.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.ralsavel.dzikirdandoamp3.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.FileDownloader.broadcast.ERROR";

    // Set on the main thread by a CANCEL request, read by the download loop on the worker thread.
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests run one after another, so a cancel is noted here, before it would queue
        // behind the download it is meant to stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand; by the time it comes up in the queue,
        // the downloads queued before it have ended.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        // Clears a cancel left over from an earlier request so that it cannot stop this one; a
        // cancel for this uri that arrives later still counts.
        cancelledUri = null;
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, even another 2xx, ends the request with an ERROR such as
            // "HTTP 404 <uri>" before any file is opened.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + code + " " + fromUri);
                return;
            }
            // The type is compared without its parameters, e.g. "; charset=utf-8"
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header
            // becomes an empty type.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Entries are matched exactly against the lowered type, so they must be lower case and
            // have no parameters.
            if ((unacceptable != null) && unacceptable.contains(type)) {
                broadcastError(fromUri, "Unacceptable content type " + type + " " + fromUri);
                return;
            }
            // DOWNLOADING is sent only after both checks pass, so a rejected request never reports
            // it.
            broadcastDownloading(fromUri, toPath);
            InputStream in = connection.getInputStream();
            // Creates or truncates the file at toPath; from here on, a cancel or an I/O failure
            // deletes it.
            OutputStream out = new FileOutputStream(file);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check comes after a read and before its write, so on a cancel the last
                    // buffer read is dropped; only a cancel whose uri equals this one stops the
                    // loop.
                    if (fromUri.equals(cancelledUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed, so a CANCELLED uri leaves nothing at toPath.
                file.delete();
                broadcastCancelled(fromUri);
            }
            else {
                broadcastDownloaded(fromUri, toPath, autoplay);
            }
        }
        catch (IOException e) {
            // Covers a bad URL, a failed connection and failed reads or writes: any partial file
            // is removed, and the exception text becomes the error message.
            file.delete();
            broadcastError(fromUri, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        // Every broadcast carries CATEGORY_DEFAULT and the uri so that a receiver can match it to
        // its request; DOWNLOADING and DOWNLOADED also carry the path.
        Intent i = new Intent(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent i = new Intent(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri) {
        Intent i = new Intent(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String message) {
        Intent i = new Intent(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(i);
    }
}
