/*
 * Loads, expands and saves a playlist in the background and reports each outcome by broadcast. The
 * playlist is kept in a static field shared by the whole process. Each action runs in
 * onHandleIntent on the IntentService worker thread, one intent at a time. Every state change goes
 * through setStatus, which keeps the status in a field and in private shared preferences, so the
 * static getters can read it from any context. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag the loader or builder while a worker intent is still running.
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

public class Audio214890_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success,
     * setCurrentPlaylist sets it from outside, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value written by setStatus; the error and not-loaded broadcasts read it to
     * report the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save, replaced on every call. It is volatile so the main-thread
     * methods see the worker's current task.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Set only by EXPAND and kept afterwards, so a builder cancelled earlier in this instance also
     * makes a later LOAD report a cancellation.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and not reset here. LOAD checks it after loading, and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;

    public Audio214890_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio214890_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // don't interrupt a save
        if (status != PlaylistStatus.SAVING)
        {
            // Only a loader that is running or waiting is flagged; setting cancelMode is the whole
            // cancel request made here.
            if (null != fileTask)
            {
                if (fileTask.isRunning() || fileTask.isPending())
                    fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, because a save only starts after the build
        // has finished.
        if (null != expander)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        // Called last, after the flags are set; the superclass then stops the worker looper.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onHandleIntent handles one intent at a time, so a CANCEL waiting in its queue would only
        // be seen after the current work ends; it is acted on here instead.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (fileTask != null)
                    fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // With no start id this stops the service even if other starts are still queued.
                stopSelf();
            }
        }
        // The intent is still queued for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads a playlist from a file; returns null if it could not be loaded or is too old
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        long now = 0, age = 0;
        Playlist result = null;

        // Kept in the field so that CANCEL and onDestroy can reach the loader while load() runs.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null)
            try {
                // The time is read before the load, so the time spent reading does not add to the
                // age.
                now = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A failed read is ERROR_LOADING. A cancelled one returns null without changing
                // the status, which is still LOADING; the caller then reports the cancellation.
                if (fileTask.isFailed() && !fileTask.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileTask.isCancelled() || fileTask.isFailed())
                    return result;

                // Example with the default 86,400,000 ms: a file written 2 hours ago has an age of
                // 7,200,000 and is FRESH. A file written 2 days ago has an age of 172,800,000 and
                // is STALE. A timestamp in the future gives a negative age, which is also STALE.
                age = now - fileTask.lastModified;
                // A limit of zero or less turns the age check off.
                if (maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) )
                {
                    // The playlist is built only when the file is fresh; a stale file returns null
                    // with status STALE.
                    result = fileTask.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // On a null filename the error broadcast carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the loader is created, so onDestroy, which skips a loader while the status is
        // SAVING, leaves this write alone.
        setStatus(PlaylistStatus.SAVING);

        fileTask = new Playlist.PlaylistLoader(playlist);

        if (fileTask == null)
        {
            return;
        }

        try {
            fileTask.save(this, filename);
            // The status is committed before the broadcast, so a receiver that calls getStatus
            // sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored preference are always updated together. commit() writes
     * synchronously, which is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // This preference file name must match the one in getStatus.
        SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Every caller sets an error or cancel status first, so the STATUS extra gives the cause. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is not a
     * current constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus curStatus = Audio214890_PlaylistManager.getStatus(context);
        // EXPANDING counts as loading.
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return Audio214890_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus curStatus = Audio214890_PlaylistManager.getStatus(context);
        // EXPANDING also counts as saving, so during an expansion both isLoading and isSaving are
        // true.
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before the filename is checked, so even a rejected request passes through
                // LOADING.
                setStatus(PlaylistStatus.LOADING);

                // Load an existing playlist from file
                String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age is one day.
                long maxAgeMillis = intent.getLongExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancellation takes precedence over the result, so a playlist that finished
                    // loading despite CANCEL is dropped. A cancelled read returns null with status
                    // still LOADING; it is turned into CANCELLED_LOADING here.
                    if (cancelled
                            || (fileTask != null && fileTask.isCancelled())
                            || (expander != null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers can read it through
                        // getCurrentPlaylist. The status stays FRESH, as set in loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                boolean saveAfterExpanding = false;

                // Read into a local once, so a concurrent setCurrentPlaylist cannot change the
                // source during the build.
                Playlist curPlaylist = currentPlaylist;

                if (curPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before building, so the error broadcasts name the source playlist.
                String playlistId = curPlaylist.id;
                // A missing extra leaves the resource id at 0.
                filesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", filesResId);
                titlesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
                descriptionsResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
                trackTypesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
                String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test, because "".equals(null) is false.
                // savePlaylist later rejects it with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // This is checked before any resources are read, so a CANCEL that arrives first
                // skips the build.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;
                }
                else if (curPlaylist != null)
                {
                    Resources res = getResources();

                    // The builder is assigned inside the condition, so the field is set before
                    // building and CANCEL can reach it during addTracks.
                    if (null != res
                            && (expander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.title)) != null )
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The id and title go through the constructor; the remaining metadata is
                        // copied from the current playlist.
                        expander.author = curPlaylist.author;
                        expander.genre = curPlaylist.genre;
                        expander.description = curPlaylist.description;
                        expander.imageUrl = curPlaylist.imageUrl;

                        playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }

                // A cancelled builder is reported as a cancellation even if build() returned a
                // playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (null != playlist)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(broadcastIntent);

                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again. With no current playlist it reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.action.CANCEL".equals(action))
            {
                // Do nothing. This action is intended for onStartCommand()
            }
        }
    }

}
