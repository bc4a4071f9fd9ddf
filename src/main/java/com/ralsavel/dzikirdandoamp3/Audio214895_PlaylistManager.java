/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a saved playlist if
 * the file is fresh enough, expands the current playlist with tracks from string-array resources,
 * and saves it to a file. Each job records its progress as a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static readStatus helpers can check it from other
 * components. Each job reports its outcome through broadcasts. The loaded or expanded result is
 * kept in the static currentPlaylist, which EXPAND and SAVE read. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running loader or builder before the job
 * queue sees it.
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

public class Audio214895_PlaylistManager extends IntentService {
	/**
	 * Shared across the process and replaced before the LOADED or EXPANDED broadcast goes out, so
	 * receivers calling getCurrentPlaylist see the new playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent creates them on the worker thread; each job replaces its own, and they keep
	 * pointing at the last job's object afterwards.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared in this class, so for the rest of this service instance an
	 * EXPAND stops before building and a LOAD reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	public Audio214895_PlaylistManager() {
		super("Audio214895_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist value) { currentPlaylist = value; }
	
	/**
	 * Reads the status the last job committed, or UNKNOWN when nothing was stored; a stored name
	 * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		final String key = "com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager";
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		
		prefs = cw.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return retval;
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed and only a load is
		// marked cancelled, while the builder is cancelled whatever job is running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String action;
		String filename;
		
		if (intent == null) {
			return;
		}
		
		action = intent.getAction();
		
		if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.action.LOAD".equals(action)) {
			Playlist playlist = null;
			Intent broadcast;
			
			// Recorded before the filename check so isLoadingOrExpanding is true for the whole
			// job.
			saveStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
			// The default maximum age is one day.
			final long maxAgeMS = intent.getLongExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// A null or empty filename skips loading; broadcastError adds the filename extra only
			// when it is non-null, so an empty string is still sent.
			if (filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMS);
				
				// Checked before the result because a cancelled loader leaves no status behind in
				// loadPlaylist; the expander test looks at a builder left by an earlier EXPAND,
				// since this job creates none.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					broadcast = new Intent();
					broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
		} else if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.action.EXPAND".equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			
			// Works on a snapshot of the shared playlist, so a later change to currentPlaylist
			// does not affect this job.
			final Playlist playlist = currentPlaylist;
			
			if (playlist != null) {
				boolean saveAfterExpanding;
				Playlist expandedPlaylist = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				
				// All four ids must name string-array resources; a missing extra leaves 0, for
				// which getStringArray throws Resources.NotFoundException.
				filesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename other than the empty string; a null
				// filename still passes here, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					final Resources resources = getResources();
					
					if (resources != null) {
						// The builder takes the id and title from the current playlist, the other
						// metadata is copied below, and the tracks come from the four arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						
						if (expander != null) {
							final String[] filesArray = resources.getStringArray(filesResId);
							final String[] titlesArray = resources.getStringArray(titlesResId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							
							expander.description = playlist.description;
							expander.copyright = playlist.copyright;
							expander.author = playlist.author;
							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// Cancellation from onStartCommand wins over a built result.
				if (expander != null && expander.isCancelled()) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (expandedPlaylist != null) {
					saveStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			} else {
				// With no current playlist there is nothing to expand, so neither a filename nor
				// an id is sent.
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.action.SAVE".equals(action)) {
			saveStatus(PlaylistStatus.SAVING);
			
			filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current at this moment; a null one gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing here, onStartCommand handles cancellation
		}
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching storage.
	 * The new PlaylistLoader becomes the loader, so a CANCEL during the save marks it.
	 */
	private void savePlaylist(final Playlist inPlaylist, final String inFilename) {
		if (inPlaylist == null || inFilename == null || "".equals(inFilename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilename, null);
		} else {
			// Recorded again because after an EXPAND the status is still EXPANDED when this runs.
			saveStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(inPlaylist);
			
			if (loader == null) {
				
			} else {
				try {
					loader.save(this, inFilename);
					
					// SAVED is recorded only when save returns without an IOException.
					saveStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", inFilename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(inFilename, null);
				}
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist retval = null;
		long now;
		long age;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				now = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					age = now - loader.lastModified;
					
					// A maxAgeMS of zero or less turns the age check off. With the one-day default
					// of 86,400,000 ms, a file last modified 90,000,000 ms before now gives age
					// 90,000,000 and is STALE; a lastModified later than now gives a negative age
					// and is STALE too. A stale file returns null without being converted.
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						retval = loader.toPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}

	private void saveStatus(final PlaylistStatus value) {
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// readStatus in another component sees the value once this returns.
		status = value;
		
		final SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Callers must call saveStatus first, because the status extra comes from the field.
		broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			
			if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread when the intent arrives, so it reaches a job already
				// running on the worker thread; the CANCEL intent is still passed to super and
				// queued, and onHandleIntent ignores it.
				cancelled = true;
				
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the cancellation for a
				// loader or builder still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
