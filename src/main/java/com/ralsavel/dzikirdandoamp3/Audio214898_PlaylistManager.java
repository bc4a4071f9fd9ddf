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

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. Each
 * step's status is also written to shared preferences, so other components can read it through the
 * static getStatus.
 */
public class Audio214898_PlaylistManager extends IntentService {

	// this flag is used to support a sort of cancellation mechanism
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// a reference to the currently loaded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and signal cancellation
	 * through these fields while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; // used internally during loading and saving to allow for cancellation mechanism
	private volatile Playlist.PlaylistBuilder playlistExpander; // only used internally during expanding to allow for cancellation mechanism
	
	public Audio214898_PlaylistManager() {
		super("Audio214898_PlaylistManager");
	}
	
	/***********************************************************
	 * STATIC ACCESSOR METHODS
	 ***********************************************************/
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Determines if a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if a playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if a playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a service
	 * instance. Returns UNKNOWN until a status has been written. The stored string must be a
	 * PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager", Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because a queued intent would reach
			// onHandleIntent only after the current request finishes. stopSelf leads to onDestroy,
			// which signals the loader and expander again.
			if("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// This still queues CANCEL to the worker thread, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// signal to the loader task (if it's running) to cancel
		if(status != PlaylistStatus.SAVING) { // an active save is left alone
			if(playlistLoader != null) {
				if(playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
			
		// signal for cancellation of any active playlist expander process
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	// this method is invoked on the worker thread with a request to process.
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day.
				long maxAgeMillis = intent.getLongExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								// broadcast an Intent indicating the playlist has been loaded
								Intent announce = new Intent();
								announce.setAction("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.broadcast.PLAYLIST_LOADED");
								announce.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers of PLAYLIST_LOADED can read
								// it through getCurrentPlaylist.
								currentPlaylist = playlist;
								announce.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(announce);
							}
						}
						else {
							// broadcast an Intent indicating the playlist was not loaded
							Intent announce = new Intent();
							announce.setAction("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							announce.addCategory(Intent.CATEGORY_DEFAULT);
							// The status holds the reason loadPlaylist recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							announce.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
							announce.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(announce);
						}
						
					}
					else {
						// report failure to the caller by broadcasting a failure Intent
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// report failure to the caller by broadcasting a failure Intent
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a later setCurrentPlaylist does not change what is being
				// expanded.
				Playlist originalPlaylist = currentPlaylist;
				if(originalPlaylist != null) {
					String originalPlaylistID = originalPlaylist.id;
					// All four resource ids must be supplied; the default 0 makes getStringArray
					// throw Resources.NotFoundException.
					final int filesResID = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					
					if(cancelled) {
						// report failure to the caller by broadcasting a failure Intent
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if(resources != null) {
							// Stored in the field before building so that CANCEL or onDestroy can
							// reach the running builder.
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if(playlistExpander != null) {
								String[] linkEntries = resources.getStringArray(filesResID);
								String[] titleEntries = resources.getStringArray(titlesResID);
								String[] descriptionEntries = resources.getStringArray(descriptionsResID);
								String[] trackTypeEntries = resources.getStringArray(trackTypesResID);
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								expandedPlaylist = playlistExpander
										.addTracks(linkEntries, titleEntries, descriptionEntries, trackTypeEntries)
										.build();
							}
						}
					}
					
					// check whether the expander was cancelled
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						// report failure to the caller by broadcasting a failure Intent
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
					else if(expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							// broadcast an Intent indicating the playlist has been expanded
							Intent announce = new Intent();
							announce.setAction("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							announce.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							announce.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(announce);
						}
						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						// report failure to the caller by broadcasting a failure Intent
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				}
				else {
					// report failure to the caller by broadcasting a failure Intent
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				// Saves whatever the current playlist is. A null playlist or an empty filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads a playlist.
	 * @param filename the name of the playlist file to load.
	 * @param maxAgeMillis the acceptable age (in milliseconds), of a cached version of the playlist.
	 * 
	 * If the cached playlist is older than the age threshold, it is considered stale and is not returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the load is cancelled, fails, is stale, is not found or hits an
		// IOException. The status records which of these happened.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before load, so the cache age is measured from when loading started.
				long currentTime = System.currentTimeMillis(); // record the time the load process started
				playlistLoader.load(this, filename);
				boolean fresh = true;
				if(playlistLoader.isCancelled() || playlistLoader.isFailed())
					fresh = false;
				if(playlistLoader.isFailed() && !playlistLoader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(fresh) {
					long cacheAge = currentTime - playlistLoader.lastModified;
					// A maximum age of 0 or less disables the check. A negative age, meaning
					// lastModified is later than the start time, counts as stale. Example: with a
					// maximum of 86400000 and lastModified 25 hours earlier, the age is 90000000,
					// so the result is STALE.
					if(maxAgeMillis > 0 && (cacheAge < 0 || cacheAge > maxAgeMillis)) {
						// This means we were able to get a copy of the local file, but it was considered to be stale.
						fresh = false;
						setStatus(PlaylistStatus.STALE);
					}
				}
				if(fresh) {
					// The playlist is read only once the file passed the freshness check.
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the specified playlist under the given file name.
	 * 
	 * @param playlist the playlist to be saved
	 * @param filename the name to be used for the saved playlist.  The caller is responsible for adding
	 * the correct file extension.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
			if(playlist != null) {
				if(filename != null && !"".equals(filename)) {
					
					// SAVING is set before the loader is replaced, so onDestroy leaves this save
					// running.
					setStatus(PlaylistStatus.SAVING);
					
					playlistLoader = new Playlist.PlaylistLoader(playlist);
					if(playlistLoader == null)
						return;
					try {
						playlistLoader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						
						// broadcast an Intent indicating the playlist has been saved
						Intent announce = new Intent();
						announce.setAction("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.broadcast.PLAYLIST_SAVED");
						announce.addCategory(Intent.CATEGORY_DEFAULT);
						announce.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(announce);
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		
		// Every path that does not reach a successful save ends here, including a null playlist
		// and an empty filename.
		if(!saved) {
			// if we get here, something went wrong
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent announce = new Intent();
		announce.setAction("com.ralsavel.dzikirdandoamp3.Audio214898.PlaylistManager.broadcast.ERROR");
		announce.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Uses the current status field, so callers set the failure status before calling this.
		announce.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			announce.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
		if(playlistID != null)
			announce.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		sendBroadcast(announce);
	}
	
}
