/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Every status change goes through updateStatus. It keeps
 * the status in a field and also commits it to private shared preferences, so the static
 * is...-checks can read it from other components. A loaded or expanded playlist sits in a static
 * field that later EXPAND and SAVE requests read, so EXPAND needs an earlier successful LOAD or a
 * setLoadedPlaylist call. A CANCEL intent is handled in onStartCommand on the main thread rather
 * than waiting in the request queue.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio214896_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both loadPlaylist and savePlaylist replace this, so onDestroy and CANCEL act on whichever
     * loader was created last.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so afterwards every LOAD and
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so it outlives a single service instance, and shared with other classes through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null unless the file opened and was fresh enough; if the loader is still running
     * after open, status is left as the caller set it, and a failed read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before load runs, so the age also counts the time spent
                // reading.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A loader that is still running or has failed ends as ERROR_LOADING unless it was
                // cancelled; when cancelled, the status is left unchanged.
                if (!loadTask.isRunning() && !loadTask.isFailed()) {
                    long age = now - loadTask.lastModified;
                    // A maxAgeMillis of zero or less turns the check off, and a negative age
                    // (modified time ahead of now) counts as stale. Example: a limit of 86,400,000
                    // and a file modified 172,800,000 ms ago give STALE, and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loadTask.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass, which keeps NOT_FOUND apart
                // from ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that updateStatus writes, and gives UNKNOWN when the
     * key is absent. A stored string that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Replaces loadTask with a loader that wraps the playlist, so a CANCEL during the write sets
     * that loader's cancel mode, while onDestroy leaves loaders alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any loader is made, and the
        // error broadcast carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }
        try {
            loadTask.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            // announce that the playlist was saved
            Intent broadcast = new Intent();
            broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
            // Returning here skips the ERROR_SAVING path below, which is reached only after an
            // IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place before any broadcast the
     * caller sends next.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field in the broadcast, so callers must call updateStatus first.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Reads the stored status, not a live field, so it needs no service instance. The stored value
     * stays until the next updateStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    public Audio214896_PlaylistManager() {
        super("Audio214896_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Loaders are not cancelled while a save is in progress, but a running or pending builder
        // is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
                loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }


    /**
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String filename =  intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day.
            long maxAgeMillis = intent.getLongExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns. A CANCEL flag, a loader still running, or a
            // builder cancelled by an earlier EXPAND each report CANCELLED_LOADING and discard any
            // playlist that was read.
            if (cancelled || (loadTask!= null && loadTask.isRunning()) || (expandTask != null && expandTask.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so receivers that call
                    // getLoadedPlaylist see the new playlist. The status stays FRESH as set in
                    // loadPlaylist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers whether the cause was STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
        } else if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.action.EXPAND".equals(action)) {
            // Builds the full playlist from the held playlist's id, title and image URL plus four
            // string-array resources whose ids arrive as extras, and the result replaces
            // loadedPlaylist.
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist spec = loadedPlaylist;
            String id = null;
            Playlist playlist = null;
            int filesArrayResId = 0;
            int titlesArrayResId = 0;
            int descriptionsArrayResId = 0;
            int tracktypesArrayResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;
            if (spec != null) {
                id = spec.id;
                // Each id defaults to 0 when its extra is absent, so all four resource ids must be
                // supplied for getStringArray to find arrays.
                filesArrayResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesArrayResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsArrayResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                tracktypesArrayResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
                // A save needs the flag set and a non-empty filename. A null filename passes this
                // check and then makes savePlaylist report ERROR_SAVING.
                saveAfterExpanding =
                        (!"".equals(filename)
                        && intent.getBooleanExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The flag is tested only before building; a cancel during the build is caught through
            // the builder's own state below.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, spec.id);
                return;
            } else if (spec != null) {
                Resources res = getResources();
                if (res != null) {
                    expandTask = new Playlist.PlaylistBuilder(spec.id, spec.title);
                    if (expandTask != null) {
                        String[] files = res.getStringArray(filesArrayResId);
                        String[] titles = res.getStringArray(titlesArrayResId);
                        String[] descriptions = res.getStringArray(descriptionsArrayResId);
                        String[] tracktypes = res.getStringArray(tracktypesArrayResId);
                        expandTask.imageUrl = spec.imageUrl;
                        playlist = expandTask.addTracks(
                                files, titles, descriptions, tracktypes).build();
                    }
                }

            }
            // The builder is cancelled by a CANCEL intent or by onDestroy.
            if (expandTask != null && expandTask.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(broadcast);
                }
                // The save runs after the EXPANDED broadcast, so PLAYLIST_SAVED or the save error
                // follows it and the status moves on through SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }

        } else if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is held; with none held, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME"));

        } else if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for each startService call, before super queues the intent, so a
     * CANCEL reaches a request already running on the worker. The CANCEL intent is still queued
     * afterwards and does nothing in onHandleIntent. stopSelf then ends the service, which leads
     * to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
