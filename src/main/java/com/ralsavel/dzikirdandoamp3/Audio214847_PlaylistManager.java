/*
 * Runs playlist work on a background worker, one queued intent at a time: it loads a saved
 * playlist file, expands the current playlist into tracks from string-array resources, and saves a
 * playlist to a file. The chosen playlist sits in a static field that the rest of the app shares.
 * Each step writes a status name to shared preferences, so the static query methods can read
 * progress from any context. Results go out as broadcasts carrying the filename, playlist id or
 * status name. A cancel intent is handled in onStartCommand before it is queued, so it can flag
 * the loader or builder of the job already running.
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

public class Audio214847_PlaylistManager extends IntentService {

	/**
	 * Shared by callers through getPlaylist and setPlaylist, and replaced here only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, hence volatile.
	 * Nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus. The static queries read the
	 * persisted copy, not this field.
	 */
	private volatile PlaylistStatus status;

	public Audio214847_PlaylistManager() {
		super("Audio214847_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the file reads without failure or cancellation and is
	 * young enough; otherwise it returns null and leaves the reason in status. A maxAge of zero or
	 * less turns the age check off. For example, a file modified 2 hours ago under the default
	 * one-day limit has an age of 7,200,000 ms, which is within 86,400,000, so the result is
	 * FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The timestamp is taken before reading, so the age is measured against the moment
				// the load began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// If the loader was cancelled, the status stays as the caller left it and null is
				// returned; a failed read is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					// A negative age means the modification time lies in the future; under a
					// positive limit that file counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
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
	 * Reads the status persisted by setStatus, so it works from any component without needing the
	 * service instance. A missing key gives UNKNOWN. A stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status_name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(status_name);
			}
		}

		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a loader built from it, then announces PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here skips the error path below, which every other route through
					// this method reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the stored copy. commit writes to disk before returning, unlike apply.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status set just before this call, which tells receivers which step failed.
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expansion
		// can go on to save when asked.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels unfinished work when the service ends. The exception is a loader used for saving,
	 * which is left alone while the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				// The default age limit is one day, which is 86,400,000 ms.
				long max_age = intent.getLongExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, max_age);

					// Cancellation is checked after the load finishes, so a cancel that arrives
					// during the load overrides whatever status the load set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// The STATUS extra tells why nothing loaded: NOT_FOUND, STALE or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current one before
								// receivers are told.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String template_id   = null;
				int    files_res_id  = 0;
				int    titles_res_id = 0;
				String filename      = null;
				boolean save_after_expanding = false;

				// Expansion needs a current playlist to use as its template. Without one it fails
				// with ERROR_EXPANDING and a null playlist id.
				Playlist template = currentPlaylist;
				if (template != null) {
					template_id = template.id;

					files_res_id = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					titles_res_id = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id  = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
					filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
					// With no SAVE_AFTER_EXPANDING extra, the default of false keeps the expanded
					// playlist in memory only.
					save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(template.id, template.title);
							if (expander != null) {
								// Each resource id is 0 when its extra is absent, and
								// getStringArray throws Resources.NotFoundException for an id it
								// cannot resolve.
								String[] files = r.getStringArray(files_res_id);
								String[] titles = r.getStringArray(titles_res_id);
								String[] descriptions = r.getStringArray(descriptions_res_id);
								String[] track_types = r.getStringArray(track_types_res_id);
								expander.description = template.description;
								expander.genre = template.genre;
								expander.author = template.author;
								expander.imageUrl = template.imageUrl;
								// The builder takes the template's id, title and metadata, but its
								// track list comes only from the four arrays.
								expanded = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}

					// A cancel that reached the builder during the build wins over its result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template_id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}
						if (save_after_expanding) {
							// Runs after the EXPANDED broadcast, so receivers hear about the
							// expanded playlist first and the save outcome second.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, template_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, template_id);
				}
			} else if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and saves currentPlaylist. If that playlist is
				// null, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.CANCEL".equals(action)) {
				// NOP
			}
		}
	}

	/**
	 * Called on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier job is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which also cancels any loader or builder still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
