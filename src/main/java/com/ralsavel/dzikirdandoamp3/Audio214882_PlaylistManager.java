/*
 * Runs playlist work on an IntentService worker thread. Each queued intent does one job: load a
 * saved playlist from a file, expand the currently loaded playlist with tracks from string-array
 * resources, or save it to a file. Each job reports its outcome as a broadcast. The result of a
 * load or expand goes into a static field that other components reach through getLoadedPlaylist
 * and setLoadedPlaylist, so EXPAND and SAVE act only on what an earlier LOAD, EXPAND or
 * setLoadedPlaylist call left there. Progress is written to private shared preferences under the
 * key STATUS, which the static isLoading, isExpanding and isSaving read from any context. Cancel
 * requests are acted on in onStartCommand, which flags the running tasks.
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

public class Audio214882_PlaylistManager extends IntentService
{

////=====================================================================================================================
////=====================================================================================================================
public static final String PLAYLIST_LOADED = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.broadcast.PLAYLIST_LOADED";
/**
 * Sent when a load ends without a playlist; EXTRA_STATUS then names the stored reason, such as
 * STALE or NOT_FOUND, or LOADING when the loader was cancelled but no cancel flag was seen.
 */
public static final String PLAYLIST_NOT_LOADED = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
/**
 * Carries EXTRA_PLAYLIST_ID of the newly built playlist.
 */
public static final String PLAYLIST_EXPANDED = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
/**
 * Carries EXTRA_FILENAME of the file just written.
 */
public static final String PLAYLIST_SAVED = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.broadcast.PLAYLIST_SAVED";
/**
 * Always carries EXTRA_STATUS, and also EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing job
 * had one.
 */
public static final String ERROR = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.broadcast.ERROR";

////=====================================================================================================================
////=====================================================================================================================
public static final String ACTION_EXPAND = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.action.EXPAND";
/**
 * Takes EXTRA_FILENAME and an optional EXTRA_MAX_AGE_MILLISECS.
 */
public static final String ACTION_LOAD = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.action.LOAD";
/**
 * Writes loadedPlaylist to the file named by EXTRA_FILENAME.
 */
public static final String ACTION_SAVE = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.action.SAVE";
/**
 * Acted on in onStartCommand; onHandleIntent does nothing for it.
 */
public static final String ACTION_CANCEL = "com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager.action.CANCEL";

////=====================================================================================================================
////=====================================================================================================================
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
/**
 * Used for load, for save and for the optional save after expanding.
 */
public static final String EXTRA_FILENAME = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME";
public static final String EXTRA_FILES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID";
/**
 * Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms); zero or a negative value accepts a
 * file of any age.
 */
public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
public static final String EXTRA_PLAYLIST_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID";
/**
 * Ignored when EXTRA_FILENAME is an empty string.
 */
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_STATUS = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS";

////=====================================================================================================================
////=====================================================================================================================
private static Playlist loadedPlaylist = null;

////=====================================================================================================================
////=====================================================================================================================
private volatile boolean cancelled;
/**
 * These fields are assigned on the worker thread in onHandleIntent and read on the main thread in
 * onStartCommand and onDestroy, hence volatile.
 */
private volatile Playlist.PlaylistBuilder expandTask;
private volatile Playlist.PlaylistLoader loadTask;
/**
 * Mirrors the value last written by saveStatus; broadcastError and the PLAYLIST_NOT_LOADED
 * broadcast report its name.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

////=====================================================================================================================
////=====================================================================================================================
static Playlist getLoadedPlaylist()
{
    return loadedPlaylist;
}

////=====================================================================================================================
////=====================================================================================================================
private Playlist loadPlaylist(String filename, long maxAgeInMilis)
{
    // Returns a playlist only when the file loaded and is fresh enough. In every other case it
    // returns null: the reason is left in status as STALE, NOT_FOUND or ERROR_LOADING, and a
    // cancelled loader leaves the LOADING status set by the caller.
    Playlist p = null;

    // Kept in a field so a cancel request from the main thread can reach the running loader.
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null)
    {
        try
        {
            // The clock is read before loading, so the time spent reading is not added to the
            // file's age.
            long now = System.currentTimeMillis();
            loadTask.load(this, filename);
            if (!loadTask.isCancelled() && !loadTask.isFailed())
            {
                long age = now - loadTask.lastModified;
                // With the one-day default, a file modified 3,600,000 ms ago passes, while one
                // modified 90,000,000 ms ago is STALE. A negative age, from a timestamp later than
                // now, is also STALE unless the limit is zero or less.
                if (maxAgeInMilis <= 0 || (age >= 0 && age <= maxAgeInMilis))
                {
                    p = loadTask.toPlaylist(this);
                    saveStatus(PlaylistStatus.FRESH);
                }
                else
                    saveStatus(PlaylistStatus.STALE);
            }
            else if (!loadTask.isCancelled())
                saveStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this catch has to come first
            // to report NOT_FOUND instead of a generic loading error.
            saveStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }
    }
    return p;
}

////=====================================================================================================================
////=====================================================================================================================
static PlaylistStatus readStatus(ContextWrapper contextWrapper)
{
    // Falls back to UNKNOWN when nothing has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Uses the same preferences file and key that saveStatus writes, so any component can see the
    // service's last recorded state.
    SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager", Context.MODE_PRIVATE);
    if (statusPrefs != null && statusPrefs.contains("STATUS"))
        status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return status;
}

////=====================================================================================================================
////=====================================================================================================================
static void setLoadedPlaylist(Playlist p)
{
    // Replaces the playlist that later SAVE and EXPAND intents act on.
    loadedPlaylist = p;
}

////=====================================================================================================================
////=====================================================================================================================
private void savePlaylist(Playlist pl, String filename)
{
    // A null playlist, or a null or empty filename, is treated as an error without touching any
    // file: status becomes ERROR_SAVING and an ERROR broadcast goes out.
    boolean error = false;
    if (pl == null || filename == null || "".equals(filename))
        error = true;
    else
    {
        saveStatus(PlaylistStatus.SAVING);

        // The playlist is wrapped in a loader, which performs the write. Storing it in loadTask
        // lets onDestroy see it, and onDestroy leaves it alone while the status is SAVING.
        loadTask = new Playlist.PlaylistLoader(pl);
        if (loadTask == null)
            return;

        try
        {
            loadTask.save(this, filename);

            // SAVED is recorded, and PLAYLIST_SAVED sent, only when save returns without an
            // IOException.
            saveStatus(PlaylistStatus.SAVED);
            Intent signal = new Intent();
            signal.setAction(PLAYLIST_SAVED);
            signal.addCategory(Intent.CATEGORY_DEFAULT);
            signal.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(signal);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            error = true;
        }
    }

    if (error)
    {
        saveStatus(PlaylistStatus.ERROR_SAVING);
        // Only the filename is reported; no playlist id is attached.
        broadcastError(filename, null);
    }
}

////=====================================================================================================================
////=====================================================================================================================
private void saveStatus(PlaylistStatus status)
{
    // The in-memory copy is set first, so broadcastError reports the new value.
    this.status = status;
    SharedPreferences statusPrefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214882.PlaylistManager", Context.MODE_PRIVATE);
    if (statusPrefs != null)
    {
        SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
        if (statusPrefsEditor != null)
        {
            statusPrefsEditor.putString("STATUS", status.name());
            // commit() writes synchronously, so a readStatus call made right after this one
            // already sees the new value.
            statusPrefsEditor.commit();
        }
    }
}

////=====================================================================================================================
////=====================================================================================================================
private void broadcastError(String filename, String playlistId)
{
    // EXTRA_STATUS takes the value each caller stored just before, which names the kind of
    // failure.
    Intent signal = new Intent();
    signal.setAction(ERROR);
    signal.addCategory(Intent.CATEGORY_DEFAULT);
    signal.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
        signal.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
        signal.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(signal);
}

////=====================================================================================================================
////=====================================================================================================================
static boolean isExpanding(ContextWrapper contextWrapper)
{
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
}

////=====================================================================================================================
////=====================================================================================================================
static boolean isLoading(ContextWrapper contextWrapper)
{
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

////=====================================================================================================================
////=====================================================================================================================
static boolean isSaving(ContextWrapper contextWrapper)
{
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

////=====================================================================================================================
////=====================================================================================================================
public Audio214882_PlaylistManager()
{
    // The name is given to the IntentService worker thread.
    super("Audio214882_PlaylistManager");
}

////=====================================================================================================================
////=====================================================================================================================
@Override
public void onCreate()
{
    super.onCreate();
}

////=====================================================================================================================
////=====================================================================================================================
@Override
public void onDestroy()
{
    // cancel tasks when this service is destroyed; a running save is left to finish
    if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
        loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    // The builder is cancelled only while it is running or waiting to run.
    if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
        expandTask.cancel();
    
    super.onDestroy();
}

////=====================================================================================================================
////=====================================================================================================================
@Override
protected void onHandleIntent(Intent intent)
{
    if (intent != null)
    {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename is checked, so a status reader sees the job as
            // started.
            saveStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives the one-day limit; see EXTRA_MAX_AGE_MILLISECS.
            final long maxAgeInMilis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
            if (filename == null || "".equals(filename))
            {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
			else
			{
				final Playlist playlist = loadPlaylist(filename, maxAgeInMilis);
				// Any cancel outweighs the result: even a playlist already read is dropped, and
				// CANCELLED_LOADING goes out as an ERROR broadcast.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
				else
                {
                	if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent signal = new Intent();
                            signal.setAction(PLAYLIST_LOADED);
                            signal.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published to the shared field before the broadcast,
                            // so receivers that call getLoadedPlaylist find it.
                            loadedPlaylist = playlist;
                            signal.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(signal);
                        }
                    }
                	else
                    {
                        Intent signal = new Intent();
                        signal.setAction(PLAYLIST_NOT_LOADED);
                        signal.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE versus NOT_FOUND.
                        signal.putExtra(EXTRA_STATUS, status.name());
                        signal.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(signal);
                    }
				}
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            saveStatus(PlaylistStatus.EXPANDING);
            // A local copy is taken so that a setLoadedPlaylist call elsewhere during the build
            // does not change which playlist is expanded.
            Playlist thisPlaylist = loadedPlaylist;
            if (thisPlaylist == null)
            {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else
            {
                // The id is captured here for the error broadcasts further down.
                final String playlistId = thisPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this empty-string test; savePlaylist then rejects
                // it and records ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // The cancel flag is checked before any resource arrays are read or a builder is
                // created.
                if (cancelled)
                {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylist.id);
                    return;
                }
                else
                {
                    if (thisPlaylist != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            expandTask = new Playlist.PlaylistBuilder(thisPlaylist.id, thisPlaylist.title);
                            if (expandTask != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = r.getStringArray(trackTypesResId);
                                expandTask.description = thisPlaylist.description;
                                expandTask.copyright = thisPlaylist.copyright;
                                expandTask.author = thisPlaylist.author;
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                }
                // A cancel during the build reports CANCELLED_EXPANDING even if build() returned a
                // playlist, which is then discarded.
                if (expandTask != null && expandTask.isCancelled())
                {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (playlist == null)
                    {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent signal = new Intent();
                            signal.setAction(PLAYLIST_EXPANDED);
                            signal.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = playlist;
                            signal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(signal);
                        }
                        // The save runs after the EXPANDED broadcast and moves status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                }
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // SAVING is stored even when savePlaylist goes on to reject a missing playlist or
            // filename.
            saveStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // This is handled by onStartCommand() below
        }
    }
}

////=====================================================================================================================
////=====================================================================================================================
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy with an
    // earlier intent.
    if (intent != null)
    {
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action))
        {
            // The flag is never reset, so on this service instance any LOAD or EXPAND that reaches
            // its check afterwards also reports as cancelled.
            cancelled = true;
            
            if (loadTask != null)
            {
                // The loader is cancelled by setting its cancelMode field; the builder has a
                // cancel() method instead.
                loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            
            if (expandTask != null)
                expandTask.cancel();
                
            // stopSelf() without a start id stops the service whatever is still queued, which
            // leads to onDestroy.
            stopSelf();
        }
    }
    // super still queues the CANCEL intent, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
}

}
