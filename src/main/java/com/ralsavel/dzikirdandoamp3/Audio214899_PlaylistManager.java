/*
 * Runs playlist loading, expansion and saving as an IntentService, handling ACTION_LOAD,
 * ACTION_EXPAND and ACTION_SAVE one at a time on its worker thread and reporting each outcome by
 * broadcast. Progress is written as a PlaylistStatus name into private shared preferences, so
 * other components can query it through the static getStatus helpers without binding to the
 * service. The playlist itself lives in a static field: load fills it, expand reads and replaces
 * it, and save writes it, so expand and save only do work after a load or a setCurrentPlaylist
 * call. ACTION_CANCEL is intercepted in onStartCommand on the main thread, so it can flag and stop
 * work that the worker thread is already running.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214899_PlaylistManager extends IntentService {
	static final String PREF_FILENAME = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager";
	static final String EXTRA_FILENAME = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MS = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS";
	static final String BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_LOAD = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.action.CANCEL";
	/**
	 * In-memory copy of the last status set by setStatus, read by broadcastError and onDestroy;
	 * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save, so onStartCommand and onDestroy always reach the most
	 * recent storage task when cancelling.
	 */
	private volatile Playlist.PlaylistLoader storageTask;
	private volatile Playlist.PlaylistBuilder expanderTask;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and read by the worker thread before expanding
	 * and after loading.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared by every action and
	 * by callers of the static accessors.
	 */
	private static Playlist currentPlaylist;

	public Audio214899_PlaylistManager() {
		super("Audio214899_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			if (playlistPreferences.contains("STATUS")) {
				String status = playlistPreferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(status);
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; every other outcome returns null
	 * and records why in the status, except a cancelled load, which leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		storageTask = new Playlist.PlaylistLoader();
		if (storageTask != null) {
			try {
				// The time is taken before load, so the time spent opening the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				storageTask.load(this, filename);
				if (!storageTask.isCancelled() && !storageTask.isFailed()) {
					// For example, with maxAgeMillisecs at one day (86,400,000) and a file last
					// modified two days earlier, the age is 172,800,000, so the status becomes
					// STALE and nothing is returned. A negative age, meaning a modification time
					// in the future, is also stale, and a maxAgeMillisecs of zero or less skips
					// the age check.
					long fileAgeInMillisecs = now - storageTask.lastModified;
					if (maxAgeMillisecs > 0L &&
							(fileAgeInMillisecs < 0L || fileAgeInMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = storageTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!storageTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails straight away with ERROR_SAVING rather
	 * than creating a task.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the task starts so that onDestroy sees it and does not cancel the
		// write.
		setStatus(PlaylistStatus.SAVING);
		storageTask = new Playlist.PlaylistLoader(playlist);
		if (storageTask == null) {
			return;
		}
		try {
			storageTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedPlaylistBroadcast = new Intent();
			savedPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			savedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			savedPlaylistBroadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(savedPlaylistBroadcast);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences playlistPreferences = getSharedPreferences(
				PREF_FILENAME, Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			SharedPreferences.Editor playlistPreferencesEdit = playlistPreferences.edit();
			if (playlistPreferencesEdit != null) {
				playlistPreferencesEdit.putString("STATUS", newStatus.name());
				playlistPreferencesEdit.commit();
			}
		}
	}

	/**
	 * The current status name goes into every error broadcast so receivers can tell which step
	 * failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorMessage = new Intent();
		errorMessage.setAction(BROADCAST_ERROR);
		errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
		errorMessage.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorMessage.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorMessage);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load is cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (storageTask != null &&
					(storageTask.isRunning() || storageTask.isPending())) {
				storageTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expanderTask != null &&
				(expanderTask.isRunning() || expanderTask.isPending())) {
			expanderTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The playlist counts as loaded only if neither the service flag nor either
					// task reports cancellation, even if the loader itself finished.
					if (!cancelled && !(storageTask != null &&
							storageTask.isCancelled()) &&
							!(expanderTask != null &&
									expanderTask.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent playlistLoadedBroadcast = new Intent();
								playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistLoadedBroadcast);
							}
						} else {
							Intent playlistNotLoadedBroadcast = new Intent();
							playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
							playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistNotLoadedBroadcast);
						}
					} else {
						// A cancelled load is reported through the error broadcast, not the
						// not-loaded broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion rebuilds the current playlist with full track data taken from four
				// string-array resources named in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist simplePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				if (simplePlaylist != null) {
					String playlistId = simplePlaylist.id;
					// A resource id left at its default of 0 names no resource, so the matching
					// getStringArray call would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) passes this check, so with the flag set the later
					// save reports ERROR_SAVING.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					// Checked before any resource arrays are read, so a cancel that arrived
					// earlier skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylist.id);
						return;
					} else if (simplePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expanderTask = new Playlist.PlaylistBuilder(
									simplePlaylist.id, simplePlaylist.title);
							if (expanderTask != null) {
								String[] audioFiles = res.getStringArray(filesResId);
								String[] audioFileNames = res.getStringArray(titlesResId);
								String[] audioFileDescriptions = res.getStringArray(descriptionsResId);
								String[] audioFileTypes = res.getStringArray(trackTypesResId);
								expanderTask.description = simplePlaylist.description;
								expandedPlaylist = expanderTask
										.addTracks(audioFiles, audioFileNames, audioFileDescriptions, audioFileTypes)
										.build();
							}
						}
					}
					// A cancelled builder wins over a built result, so a playlist built after
					// cancellation is neither published nor saved.
					if (expanderTask != null && expanderTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent playlistExpandedBroadcast = new Intent();
							playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist here means a later ACTION_SAVE writes
							// the expanded version.
							currentPlaylist = expandedPlaylist;
							playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(playlistExpandedBroadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so receivers get EXPANDED before
							// any SAVED or save error broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist may replace this status with ERROR_SAVING when the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storageTask != null) {
					storageTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expanderTask != null) {
					expanderTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
