/*
 * Runs playlist work (load from a file, expand, save) one request at a time on the IntentService
 * worker thread, reporting each outcome by broadcast and keeping the result in the static
 * currentPlaylist. onHandleIntent dispatches on the intent action. Load asks a PlaylistLoader for
 * the file and accepts it only if it is not older than the given age. Expand feeds the current
 * playlist's id, title and metadata plus four string-array resources into a PlaylistBuilder, and
 * may then save. Save writes currentPlaylist out. Each step records its status both in a field and
 * in private SharedPreferences, so the static helpers can report progress from any context. Cancel
 * is handled in onStartCommand on the main thread, flagging the loader and builder currently in
 * use.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214881_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the status as the enum constant's name under STATUS_KEY, written
     * by updateStatus and read by readStatus.
     */
    private static final String PREFERENCE_NAME = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit for a saved playlist when the load intent gives none: 24 × 60 × 60 × 1000
     * = 86,400,000 ms, one day.
     */
    private static final long MS_PER_DAY = 86400000L;

    /**
     * Volatile because these two are assigned on the worker thread but read and cancelled from the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the last value given to updateStatus; broadcastError and the not-loaded
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand and never cleared, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each short-lived service instance; expand and save both
     * start from it, and only successful load or expand replace it.
     */
    private static Playlist currentPlaylist;

    public Audio214881_PlaylistManager() {
        super("Audio214881_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeded and is fresh. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING, and a cancelled load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // A new loader each call replaces the previous one, so a cancel arriving now targets this
        // load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.isFailed()) {
                        // The saved playlist may have expired
                        long playlistAge = currentTimeMillis - playlistStore.lastModified;
                        // A maxAge of zero or less turns the check off; otherwise a file time in
                        // the future (negative age) also counts as stale. Example: maxAge
                        // 86,400,000 and a file last modified two days ago gives age 172,800,000,
                        // which exceeds the limit, so STALE and null.
                        if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                            updateStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistStore.toPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Works from any context, so other components can check progress; returns UNKNOWN when no
     * status has been stored yet. valueOf throws IllegalArgumentException if the stored text names
     * no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expand is in progress according to the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING; on success
     * SAVED is stored and a saved broadcast carries the filename.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if (newPlaylist != null) {
            if (filename != null && !"".equals(filename)) {
                updateStatus(PlaylistStatus.SAVING);
                playlistStore = new Playlist.PlaylistLoader(newPlaylist);
                if (playlistStore == null) {
                    return;
                }
                try {
                    playlistStore.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(localIntent);
                    // Returning here keeps the error steps below from running after a successful
                    // save.
                    return;
                } catch(IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone, so a write in progress is not cancelled;
        // otherwise a running or pending load is marked cancelled. The builder is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
           if (playlistStore.isRunning() || playlistStore.isPending()) {
              playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
           }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the stored status is already visible through readStatus when
     * this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcast carrying the current status name, so receivers can tell which failure
     * occurred; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(localIntent);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a request that fails
                // at once passes through it.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies.
                final long maxAgeMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MS_PER_DAY);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel wins over whatever loadPlaylist returned, replacing its status with
                    // CANCELLED_LOADING; the builder check covers one left over from an earlier
                    // expand.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // calling getPlaylist sees the new one.
                            setPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(localIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expand needs a playlist already in currentPlaylist; without one it reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Missing extras leave an id of 0, which getStringArray cannot resolve (it
                    // throws Resources.NotFoundException), so callers must supply all four.
                    final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // True only when the extra flag is set and the filename is not the empty
                    // string.
                    boolean saveAfterExpand = (!"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before building stops here and reports
                    // CANCELLED_EXPANDING with the old id.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder gets the old id, title, description, author and
                            // imageUrl, plus the four resource arrays passed together to
                            // addTracks; build gives the new playlist.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] tracks = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins over any playlist it returned.
                    if (playlistExpander!= null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, which carries only the playlist id;
                            // receivers fetch the playlist through getPlaylist.
                            setPlaylist(playlist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(localIntent);
                        }
                        // Saving runs within this same request, after the expanded broadcast, and
                        // its SAVING then SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist when the inputs are valid.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore. This action cancels an existing intent -- there's no reason
                // to enqueue another request to cancel.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and builder again if they
                // are still running or pending.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
