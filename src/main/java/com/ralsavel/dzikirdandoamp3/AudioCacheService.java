/*
 * Keeps an in-memory map of audio items keyed by source URI and answers every CacheStore call by
 * forwarding to it, with defaults once the map is gone. Downloads, saves and loads run in three
 * helper services: FileDownloader, AudioCacheSaver and AudioCacheLoader. Each is started by intent
 * and reports back through a receiver registered in onCreate. Those receivers update the map and
 * send this service's own broadcasts. Switching cache files goes through selectFile: the loaded
 * file is saved first, the new name waits in pendingFilename, and the saver receiver starts the
 * load once the save ends. savingFilename and loadingFilename mark the save and the load in
 * flight, and replies naming any other file are ignored.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.ralsavel.dzikirdandoamp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients can use the service itself as a CacheStore. Each forwarding method checks
 * cacheStore for null because onDestroy sets that field to null.
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * These public actions are the ones onStartCommand accepts from outside. ACTION_START and
	 * ACTION_SET_ITEM are accepted but change nothing.
	 */
	public final static String ACTION_START = "com.ralsavel.dzikirdandoamp3.AudioCache.action.START";
	public final static String ACTION_SET_ITEM = "com.ralsavel.dzikirdandoamp3.AudioCache.action.SET_ITEM";
	public final static String ACTION_SAVE_CACHE = "com.ralsavel.dzikirdandoamp3.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.ralsavel.dzikirdandoamp3.AudioCache.action.LOAD_CACHE";
	/**
	 * Requests to the helper services and replies from them both use these extra keys. A value is
	 * found only when sender and reader use the identical string.
	 */
	public final static String EXTRA_FILENAME = "com.ralsavel.dzikirdandoamp3.extra.FILENAME";
	public final static String EXTRA_FILE = "com.ralsavel.dzikirdandoamp3.extra.FILE";
	public final static String EXTRA_FROM_URI = "com.ralsavel.dzikirdandoamp3.extra.FROM_URI";
	
	private final static String ACTION_DOWNLOAD = "com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD";
	private final static String ACTION_DELETE = "com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE";
	private final static String EXTRA_TO_PATH = "com.ralsavel.dzikirdandoamp3.extra.TO_PATH";
	private final static String EXTRA_AUTOPLAY = "com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY";
	private final static String EXTRA_OVERWRITE = "com.ralsavel.dzikirdandoamp3.extra.OVERWRITE";
	private final static String EXTRA_STATUS = "com.ralsavel.dzikirdandoamp3.extra.STATUS";
	private final static String EXTRA_ERROR_MESSAGE = "com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE";
	private final static String EXTRA_AUDIO_CACHE = "com.ralsavel.dzikirdandoamp3.extra.AUDIO_CACHE";
	private final static String EXTRA_ACCEPT_HEADER = "com.ralsavel.dzikirdandoamp3.extra.ACCEPT_HEADER";
	private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralsavel.dzikirdandoamp3.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * The broadcast methods below send these actions, each with CATEGORY_DEFAULT added.
	 */
	private final static String BROADCAST_DOWNLOADING = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.DOWNLOADING";
	private final static String BROADCAST_DOWNLOADED = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.DOWNLOADED";
	private final static String BROADCAST_STATUS_CHANGE = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.STATUS_CHANGE";
	private final static String BROADCAST_SAVED = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.SAVED";
	private final static String BROADCAST_LOADED = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.LOADED";
	private final static String BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.ERROR";
	private final static String BROADCAST_DELETED = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.DELETED";
	private final static String BROADCAST_CANCELLED = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.CANCELLED";
	private final static String BROADCAST_ALREADY_IN_CACHE = "com.ralsavel.dzikirdandoamp3.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * The receivers registered in onCreate filter on these DOWNLOADER_, SAVER_ and LOADER_
	 * actions. A helper's broadcast reaches this service only if it uses exactly these strings.
	 */
	private final static String DOWNLOADER_ACTION_CANCEL = "com.ralsavel.dzikirdandoamp3.FileDownloader.action.CANCEL";
	private final static String DOWNLOADER_BROADCAST_DOWNLOADING = "com.ralsavel.dzikirdandoamp3.FileDownloader.broadcast.DOWNLOADING";
	private final static String DOWNLOADER_BROADCAST_DOWNLOADED = "com.ralsavel.dzikirdandoamp3.FileDownloader.broadcast.DOWNLOADED";
	private final static String DOWNLOADER_BROADCAST_CANCELLED = "com.ralsavel.dzikirdandoamp3.FileDownloader.broadcast.CANCELLED";
	private final static String DOWNLOADER_BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.FileDownloader.broadcast.ERROR";
	private final static String SAVER_BROADCAST_SAVED = "com.ralsavel.dzikirdandoamp3.AudioCacheSaver.broadcast.SAVED";
	private final static String SAVER_BROADCAST_CANCELLED = "com.ralsavel.dzikirdandoamp3.AudioCacheSaver.broadcast.CANCELLED";
	private final static String SAVER_BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.AudioCacheSaver.broadcast.ERROR";
	private final static String LOADER_BROADCAST_LOADED = "com.ralsavel.dzikirdandoamp3.AudioCacheLoader.broadcast.LOADED";
	private final static String LOADER_BROADCAST_CANCELLED = "com.ralsavel.dzikirdandoamp3.AudioCacheLoader.broadcast.CANCELLED";
	private final static String LOADER_BROADCAST_ERROR = "com.ralsavel.dzikirdandoamp3.AudioCacheLoader.broadcast.ERROR";
	
	/**
	 * Starts as an empty map and is replaced wholesale when a load succeeds. onDestroy sets it to
	 * null, so the forwarding methods check it before use.
	 */
	private CacheStore cacheStore = new AudioCacheMap();
	/**
	 * This listener may be null and can be set at any time. The forwarding listeners read it
	 * afresh on each status change.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();
	/**
	 * A non-empty savingFilename makes saveCache refuse a second save of the same name until a
	 * saver reply resets it to an empty string.
	 */
	private boolean saving;
	private String savingFilename;
	/**
	 * loadingFilename blocks a repeated load of one name the same way, and it is cleared by any
	 * loader reply that matches it.
	 */
	private boolean loading;
	private String loadingFilename;
	/**
	 * An empty value means no cache file has been loaded yet. selectFile then loads directly, and
	 * saveCache ignores the empty name passed in onDestroy.
	 */
	private String loadedFilename = "";
	private String pendingFilename = ""; // Name of the item to be loaded after currently loading is complete
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * onStartCommand uses this name when a save or load request carries no filename or an empty
	 * one.
	 */
	public final static String INITIAL_FILENAME = "com.example.dzikirdandoamp3_cache.dat";
	
	// Registers a receiver for broadcasts sent from within this application.
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from API 33. It keeps the receiver from
		// getting other apps' broadcasts, while this app's own broadcasts still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	// Saves the audio cache to file.
	private void saveCache(String filename) {
		// The guard skips a null or empty name, a missing store, and a name whose save is already
		// running. Example: calling saveCache("a") twice before the reply starts only one
		// AudioCacheSaver.
		if ((filename != null) && (filename.length() > 0)
				&& (cacheStore != null)
				&& (!filename.equals(savingFilename)))
		{
			Intent i = new Intent(this, AudioCacheSaver.class);
			Bundle extras = new Bundle();
			// The map must be an AudioCacheMap to go into the Bundle as a Parcelable, so the cast
			// ties this service to that implementation.
			extras.putParcelable(EXTRA_AUDIO_CACHE, (AudioCacheMap)cacheStore);
			extras.putString(EXTRA_FILENAME, filename);
			// The saving state is set before startService so that the saver's reply can be matched
			// against savingFilename.
			saving = true;
			savingFilename = filename;
			i.putExtras(extras);
			startService(i);
		}
	}
	
	@Override
	public CacheItem getItem(String fromUri) {
		// After onDestroy, callers get CacheItem.empty() rather than null.
		return ((cacheStore != null) ? cacheStore.getItem(fromUri) : CacheItem.empty());
	}
	
	@Override
	public String getCacheDirectory() {
		return ((cacheStore != null) ? cacheStore.getCacheDirectory() : "");
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Turns FileDownloader broadcasts into map updates and this service's own broadcasts. Replies
	 * without a URI, or for a URI the current map does not hold, are ignored, as happens after
	 * another cache file has been loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent ireceived) {
			final String action = ireceived.getAction();
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				final String fromUri = ireceived.getStringExtra(EXTRA_FROM_URI);
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (cacheStore.hasItem(fromUri)) {
						final String toPath = ireceived.getStringExtra(EXTRA_TO_PATH);
						// The map is updated before BROADCAST_DOWNLOADING goes out. A client that
						// queries the service on that broadcast therefore already sees
						// DOWNLOADING.
						cacheStore.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String fromUri = ireceived.getStringExtra(EXTRA_FROM_URI);
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (cacheStore.hasItem(fromUri)) {
						final String toPath = ireceived.getStringExtra(EXTRA_TO_PATH);
						// The downloaded flag is set first, so by the time the status reads
						// DOWNLOADED the item is also marked downloaded.
						cacheStore.setItemDownloaded(fromUri, true);
						cacheStore.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// autoplay makes a round trip. download() puts it into the FileDownloader
						// intent, it is read back here with false as the default, and it is passed
						// on in BROADCAST_DOWNLOADED.
						boolean autoplay = ireceived.getBooleanExtra(EXTRA_AUTOPLAY, false);
						broadcastDownloaded(fromUri, toPath, autoplay);
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				final String fromUri = ireceived.getStringExtra(EXTRA_FROM_URI);
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (cacheStore.hasItem(fromUri)) {
						// Only the status changes here; this branch sends no broadcast of its own.
						cacheStore.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				final String fromUri = ireceived.getStringExtra(EXTRA_FROM_URI);
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (cacheStore.hasItem(fromUri)) {
						cacheStore.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
						final String error = ireceived.getStringExtra(EXTRA_ERROR_MESSAGE);
						// If the downloader supplied a message, it is forwarded. Otherwise the
						// bare error broadcast goes out, carrying an empty EXTRA_FILE.
						if ( (error != null) && (error.length() > 0) ) {
							broadcastError(error);
						}
						else {
							broadcastError();
						}
					}
				}
			}
		}
	}
	
	/**
	 * All three outcomes (saved, cancelled, error) clear the saving state and then start any
	 * pending load. A file chosen through selectFile is therefore loaded even when saving the
	 * previous one failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent ireceived) {
			final String action = ireceived.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action)) {
				final String filename = ireceived.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastSaved(filename);
					saving = false;
					savingFilename = "";
					// loadCache clears pendingFilename itself when it starts that name. The extra
					// clear on the next line covers the case where it returns early, e.g. pending
					// "b" while "b" is already loading.
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = ireceived.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if (SAVER_BROADCAST_ERROR.equals(action)) {
				final String filename = ireceived.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastError();
					saving = false;
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
	    }
	}
	
	// Starts loading the audio cache from file.
	final void loadCache(String filename) {
		// The guard has the same shape as in saveCache, so a name already loading is not requested
		// twice. It does not look at savingFilename; selectFile orders save before load by parking
		// the name in pendingFilename.
		if ((filename != null) && (filename.length() > 0)
			&& (cacheStore != null)
			&& (!filename.equals(loadingFilename)))
		{
			Intent i = new Intent(this, AudioCacheLoader.class);
			Bundle extras = new Bundle();
			extras.putString(EXTRA_FILENAME, filename);
			loading = true;
			loadingFilename = filename;
			i.putExtras(extras);
			startService(i);
			// Clear any pending file operations
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}
	
	/**
	 * On success the loaded map replaces cacheStore outright. Changes to the previous map that
	 * were never saved are not carried over, which is why selectFile saves before it loads.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent ireceived) {
			final String action = ireceived.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				final String filename = ireceived.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(loadingFilename))) {
					// Replace the current audio cache map with the newly loaded one
					loadedFilename = filename;
					// The cast requires the loader to have put an AudioCacheMap under
					// EXTRA_AUDIO_CACHE.
					cacheStore = (AudioCacheMap)ireceived.getParcelableExtra(EXTRA_AUDIO_CACHE);
					// Clear any pending file operations
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
					// The forwarding listener from onCreate was attached to the old map, so the
					// same forwarding is attached to the new one. Without it, status changes in
					// the loaded map would reach neither BROADCAST_STATUS_CHANGE nor the listener.
					cacheStore.setListener(new CacheListener(){
						@Override
						public void onStatusChanged(String fromUri, CacheState status) {
							broadcastStatus(fromUri, status);
							if (listener != null) {
								listener.onStatusChanged(fromUri, status);
							}
						}
					});
					broadcastLoaded(filename);
					loading = false;
					loadingFilename = "";
				}
			}
			else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				// On cancel or error, the previous map and loadedFilename stay as they were and
				// only the loading state is cleared. Unlike the saver receiver, no pending name is
				// started here.
				final String filename = ireceived.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(loadingFilename))) {
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			}
			else if (LOADER_BROADCAST_ERROR.equals(action)) {
				final String filename = ireceived.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(loadingFilename))) {
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
	    }
	}
	
	/**
	 * Example: with nothing loaded, selectFile("a") loads "a". Once "a" is loaded, selectFile("b")
	 * parks "b" and saves "a", and the saver reply then loads "b". Calling selectFile("a") again
	 * only clears the pending name. An empty name is ignored, and a null name throws at length().
	 */
	public void selectFile(String filename) {
		if (filename.length() > 0) {
			if ((loadedFilename == null) || (loadedFilename.length() == 0)) {
				loadCache(filename);
			}
			else if (!filename.equals(loadedFilename)) {
				pendingFilename = filename; // This item will be loaded after loadedFilename has been saved
				saveCache(loadedFilename);
			}
			else {
				pendingFilename = ""; // The selected item is already loaded
			}
		}
	}

	/**
	 * The setters below do nothing once onDestroy has cleared cacheStore. The getters then return
	 * false, CacheState.NONE or an empty string.
	 */
	@Override
	public void setItemProgress(String fromUri, int progress) {
		if (cacheStore != null) { cacheStore.setItemProgress(fromUri, progress); }		
	}

	@Override
	public void setItemStatusWithProgress(String fromUri, int progress, CacheState status) {
		if (cacheStore != null) { cacheStore.setItemStatusWithProgress(fromUri, progress, status); }		
	}

	@Override
	public void setItemStatus(String fromUri, CacheState status) {
		if (cacheStore != null) { cacheStore.setItemStatus(fromUri, status); }
	}

	@Override
	public void setItemPath(String fromUri, String path) {
		if (cacheStore != null) { cacheStore.setItemPath(fromUri, path); }		
	}

	@Override
	public void setItemDownloaded(String fromUri, boolean downloaded) {
		if (cacheStore != null) { cacheStore.setItemDownloaded(fromUri, downloaded); }		
	}
	
	@Override
	public boolean hasItem(String fromUri) {
		return ((cacheStore != null) ? cacheStore.hasItem(fromUri) : false);
	}

	@Override
	public boolean isCached(String fromUri) {
		return ((cacheStore != null) ? cacheStore.isCached(fromUri) : false);
	}

	@Override
	public CacheState getStatus(String fromUri) {
		return ((cacheStore != null) ? cacheStore.getStatus(fromUri) : CacheState.NONE);
	}

	@Override
	public String getPath(String fromUri) {
		return ((cacheStore != null) ? cacheStore.getPath(fromUri) : "");
	}

	@Override
	public String getName(String fromUri) {
		return ((cacheStore != null) ? cacheStore.getName(fromUri) : "");
	}

	@Override
	public String createPath(String fromUri) {
		return ((cacheStore != null) ? cacheStore.createPath(fromUri) : "");
	}
	
	/**
	 * Returns true when a download was started or the file is already present. It returns false
	 * for a null or empty URI, a missing store, or unavailable storage. An item marked cached
	 * whose file no longer exists on disk is fetched again.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if ((cacheStore != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// We need to check whether the item has actually been downloaded
			if (overwrite || !cacheStore.isCached(fromUri)
				|| !new File(cacheStore.getPath(fromUri)).exists())
			{
				if (CachePrefs.isStorageAvailable()) {
					// QUEUED is set before the intent is sent. cancelDownload sees this status
					// until FileDownloader reports DOWNLOADING.
					cacheStore.setItemStatus(fromUri, CacheState.QUEUED);
					// Creates the cache directory and any parents before a path inside it is
					// handed to the downloader.
					new File(cacheStore.getCacheDirectory()).mkdirs();
					// The new path is stored on the item and then read back from the store for the
					// intent, so the intent carries whatever the store kept.
					String toPath = cacheStore.createPath(fromUri);
					cacheStore.setItemPath(fromUri, toPath);
					Intent i = new Intent(this, FileDownloader.class);
					i.putExtra(EXTRA_FROM_URI, fromUri);
					i.putExtra(EXTRA_TO_PATH, cacheStore.getPath(fromUri));
					i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					i.putExtra(EXTRA_AUTOPLAY, autoplay);
					i.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptableTypes = new ArrayList<String>();
					unacceptableTypes.add("text/html");
					i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
					startService(i);
					return true;
				}
			}
			else {
				// When the file is already present, the item is marked READY and the stored path
				// goes out with the caller's autoplay flag, so a client can play it without a
				// download.
				cacheStore.setItemStatus(fromUri, CacheState.READY);
				broadcastAlreadyInCache(fromUri, cacheStore.getPath(fromUri), autoplay);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true whenever storage is available and the item is marked cached, including when the
	 * path is empty and nothing changes. A failure in the background delete arrives later as
	 * BROADCAST_ERROR carrying the URI.
	 */
	public boolean deleteItem(final String fromUri) {
		if ((cacheStore != null) && (fromUri != null) && (fromUri.length() > 0)) {
			if (CachePrefs.isStorageAvailable() && cacheStore.isCached(fromUri)) {
				final String path = cacheStore.getPath(fromUri);
				if ((path != null) && (path.length() > 0)) {
					final File f = new File(path);
					if (f.exists()) {
						// The map is updated only after the callback reports success, so a failed
						// delete leaves the item marked downloaded.
						DeleteFileTask t = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									cacheStore.setItemDownloaded(fromUri, false);
									cacheStore.setItemStatus(fromUri, CacheItem.CacheState.READY);
									broadcastDeleted(fromUri, path);
								}
								else {
									broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						t.execute(path);
					}
					else {
						// The file is already gone, so the item is reset at once and no broadcast
						// is sent.
						cacheStore.setItemDownloaded(fromUri, false);
						cacheStore.setItemStatus(fromUri, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an item in DOWNLOADING gets a cancel intent; every other status, QUEUED included,
	 * changes nothing here. CANCELLED is set when FileDownloader answers with its CANCELLED
	 * broadcast.
	 */
	public void cancelDownload(String fromUri) {
		if ((cacheStore != null) && (fromUri != null) && (fromUri.length() > 0)) {
			final CacheState status = cacheStore.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED)
			{
				// Downloading has not started yet
	        }
			else if (status == CacheItem.CacheState.DOWNLOADING)
			{
				// This constructor sets the action, no data URI, and FileDownloader as the
				// explicit target in one call.
				Intent cancelDownloadIntent = new Intent(
						DOWNLOADER_ACTION_CANCEL,
						null,
						getApplicationContext(),
						FileDownloader.class);
				cancelDownloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
				startService(cancelDownloadIntent);
			}
		}
	}
	
	// Broadcast methods
	
	final void broadcastDownloading(String fromUri, String toPath) {
		// Each broadcast method builds an implicit intent with CATEGORY_DEFAULT and sends it with
		// sendBroadcast. Any receiver whose filter matches both action and category gets it.
		Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(i);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(i);
	}
	
	final void broadcastStatus(String fromUri, CacheState status) {
		Intent i = new Intent();
        i.setAction(BROADCAST_STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum's name, which receivers can turn back with
        // CacheState.valueOf. The URI is under EXTRA_FILE here, not EXTRA_FROM_URI.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(i);
	}
	
	final void broadcastSaved(String filename) {
		Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
	}
	
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
	}
	
	final void broadcastError()
	{
		// The three error overloads carry different extras. This one has only an empty EXTRA_FILE,
		// the next only the message, and the third both. Receivers must handle whichever extras
		// are missing.
		Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        sendBroadcast(i);
	}
	
	final void broadcastError(String error)
	{
		Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(i);
	}
	
	final void broadcastError(String fromUri, String error)
	{
		Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, error);
        i.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(i);
	}
	
	final void broadcastDeleted(String fromUri, String path) {
		Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(i);
	}
	
	final void broadcastCancelled(String filename)
	{
		// Carries a cache filename and is used for cancelled saves and cancelled loads alike.
		Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
	}
	
	final void broadcastAlreadyInCache(String fromUri, String path, boolean autoplay) {
		Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, path);
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(i);
	}
	
	// Service methods
	
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	return true; // onRebind() is called when clients bind again
    }
    
    @Override
    public void onCreate() {
    	// The field initializer already creates a map. This check covers a null store and the
    	// shared AudioCacheMap.EMPTY instance.
    	if ((cacheStore == null) || (cacheStore == AudioCacheMap.EMPTY)) {
    		cacheStore = new AudioCacheMap();
   		}
    	// Store status changes go both to BROADCAST_STATUS_CHANGE and to whatever listener
    	// setListener has stored at that moment.
    	cacheStore.setListener(new CacheListener(){
			@Override
			public void onStatusChanged(String fromUri, CacheState status) {
				broadcastStatus(fromUri, status);
				if (listener != null) {
					listener.onStatusChanged(fromUri, status);
				}
			}
        });
    	final String EMPTY_STRING = "";
        // Each receiver is created and registered only once. Registering the saver and loader also
        // resets their state, so saves and loads start unblocked.
        if (downloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
            	registerAppReceiver(downloaderReceiver, filter);
            }
        }
    	if (saverReceiver == null) {
        	IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
            	registerAppReceiver(saverReceiver, filter);
            	saving = false;
            	savingFilename = EMPTY_STRING;
            }
        }
    	if (loaderReceiver == null) {
        	IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
            	registerAppReceiver(loaderReceiver, filter);
            	loading = false;
            	loadingFilename = EMPTY_STRING;
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent's action. START_NOT_STICKY means the system does not restart
		// the service after killing it to redeliver a pending intent.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			saveCache(((filename != null) && (filename.length() > 0)) ? filename : INITIAL_FILENAME);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			loadCache(((filename != null) && (filename.length() > 0)) ? filename : INITIAL_FILENAME);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			// Download an audio file. If already downloaded return path broadcast
			download(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		}
		else if (action.equals(ACTION_DELETE)) {
			// deleteItem's result is not needed here; its outcome reaches clients through
			// broadcasts.
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}
    
    @Override
    public void onDestroy() {
    	// All receivers are unregistered before the final save, and that clears the saving state.
    	// The closing saveCache is therefore never blocked by an earlier save of the same name,
    	// but its reply no longer reaches this service.
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFilename = "";
    	}
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFilename = "";
    	}
    	// Write cache entries to disk
    	saveCache(loadedFilename);
    	// The listener is detached and the field cleared after the save intent has been built with
    	// the current map. From then on the forwarding methods return defaults.
    	if (cacheStore != null) {
    		cacheStore.setListener(null);
    	}
    	cacheStore = null;
	}
}
