/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through a broadcast. Other components can query the progress without
 * binding to the service, because every step is written to a PlaylistStatus field and to private
 * SharedPreferences, which the static readers consult. LOAD reads a file through PlaylistLoader
 * and accepts it only when its stored time is within a maximum age. EXPAND rebuilds the current
 * playlist from four string-array resources through PlaylistBuilder and can then save it. Both
 * publish their result in the static current playlist, which SAVE writes out. CANCEL is caught in
 * onStartCommand on the main thread, which flags the worker and cancels whichever loader or
 * builder is active.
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

public class Audio214848_PlaylistManager extends IntentService {
	
	/**
	 * Set only through setStatus; it is volatile because onDestroy reads it on the main thread
	 * while the worker thread changes it, and broadcastError and the not-loaded broadcast copy its
	 * name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by loading and saving: each replaces it with a new loader, so onDestroy and
	 * onStartCommand cancel whichever one ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set to true only by a CANCEL in onStartCommand and never cleared in this class, so later
	 * intents handled by the same instance also take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance; it is replaced after a successful load or
	 * expansion, and EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;

	public Audio214848_PlaylistManager() {
		super("Audio214848_PlaylistManager");
	}
	
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed; the status
     * records which. A cancelled load without an exception leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistStorage = new Playlist.PlaylistLoader();
    	if (playlistStorage != null) {
    	    long currentMillis;
			try {
				// The clock is read before the file is read, so the time spent loading does not
				// count toward the age.
				currentMillis = System.currentTimeMillis();
			
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					long storedMillis = playlistStorage.lastModified;
					long diffMillis = currentMillis - storedMillis;
					// A non-positive maximum age accepts any stored playlist
					if (maxAgeMillis <= 0L || (diffMillis >= 0L && diffMillis <= maxAgeMillis)) {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStorage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }

	
	/**
	 * Reads the status that setStatus stored, so it gives UNKNOWN before any request has run; a
	 * stored name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is cancelled, but not while status is SAVING, so that a save
		// is left to finish; an active expansion is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; pass
				// zero or less to accept any age.
				final long maxAgeMillis = intent.getLongExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				// A null filename gives an error broadcast without a FILENAME extra; an empty one
				// is included, because broadcastError skips only null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Start data load
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still thrown away if a CANCEL arrived meanwhile.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one. The status
							// stays FRESH from loadPlaylist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// Something else went wrong
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String autoSaveFilename = null;
				String errPlaylistId = null;
				boolean saveAfterExpanding = false;
				Playlist resultPlaylist = null;
				Playlist sourcePlaylist = Audio214848_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					errPlaylistId = sourcePlaylist.id;
					// A missing resource id stays 0; getStringArray would then be asked for
					// resource 0.
					int filesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					autoSaveFilename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so saving can be requested;
					// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
					if (!"".equals(autoSaveFilename))
						saveAfterExpanding = intent.getBooleanExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This early return is the only exit that skips the final status choice below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the source's id and title; the remaining metadata
							// is copied across, and addTracks receives the four arrays in
							// parallel.
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.genre = sourcePlaylist.genre;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								resultPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked after building, so a cancel during addTracks
					// discards the result even if build returned one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errPlaylistId);
					} else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (resultPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(resultPlaylist);
							expandedIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, autoSaveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errPlaylistId);
					}
				} else {
					// Without a current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio214848_PlaylistManager.getCurrentPlaylist(), filename);
			} else if ("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist and a null or empty filename. Both that case and an IOException fall
	 * through to the shared ERROR_SAVING path below, which the early return skips after a
	 * successful save. The new loader goes into playlistStorage, and onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field is updated before the preferences. commit writes synchronously, so a readStatus
	 * that runs after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	 	status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS is always attached; FILENAME and PLAYLIST_ID are attached only when they are
	 * non-null.
	 */
	private void broadcastError(String errFilename, String errPlaylistId) {
		Intent errIntent = new Intent();
		errIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214848.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
		if (errFilename != null)
		    errIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", errFilename);
		if (errPlaylistId != null)
		    errIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", errPlaylistId);
		sendBroadcast(errIntent);
	}
}
