/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes it out. Each result is reported by broadcast. Each phase
 * is also committed to private SharedPreferences under "STATUS", so other components can poll it
 * through the static helpers. The loaded or expanded playlist is kept in a static field shared
 * with the rest of the app, so EXPAND and SAVE work on whatever LOAD, EXPAND or setCurrentPlaylist
 * last stored. CANCEL is caught in onStartCommand on the main thread, so it can reach a job that
 * is already running.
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

public class Audio214880_PlaylistManager
extends IntentService
{
	/**
	 * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread and read on the worker thread; nothing shown resets it, so after one
	 * CANCEL every later LOAD or EXPAND in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest loader from loadPlaylist or savePlaylist, kept so onStartCommand and onDestroy can
	 * cancel it.
	 */
	private	volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it is shared by every instance and by callers of getCurrentPlaylist; the service
	 * replaces it only after a successful load or expand.
	 */
	private static	Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio214880_PlaylistManager.currentPlaylist = currentPlaylist; 
	}

	/**
	 * Gives UNKNOWN until setStatus has written a value; uses the same preferences name and key as
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctx.getSharedPreferences("com.example.dzikirdandoamp3.Audio214880.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") )
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus pls = readStatus(ctx);
		return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus pls = readStatus(ctx);
		return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
	}
	
	public Audio214880_PlaylistManager()
	{
		super("Audio214880_PlaylistManager");
	}
	
	/**
	 * The field is set before the synchronous commit, so a broadcast sent right after this call
	 * carries the new status and readStatus returns it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences("com.example.dzikirdandoamp3.Audio214880.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null )
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier job.
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.example.dzikirdandoamp3.Audio214880.PlaylistManager.action.CANCEL".equals(action) )
			{
				cancelled = true;
				if ( loader != null )
				{
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}			
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.example.dzikirdandoamp3.Audio214880.PlaylistManager.action.LOAD".equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day.
				final long maxAge = intent.getLongExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ( filename != null && !"".equals(filename) )
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Any cancel seen here wins, so CANCELLED_LOADING is reported even if a
					// playlist came back.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The shared playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							broadcast.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ( "com.example.dzikirdandoamp3.Audio214880.PlaylistManager.action.EXPAND".equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a current playlist; without one it reports ERROR_EXPANDING with
				// neither filename nor id.
				final Playlist oldPlaylist = getCurrentPlaylist();
				if ( oldPlaylist != null )
				{
					// Id taken before expanding so cancel and error broadcasts name the playlist
					// being expanded.
					final String origPlaylistId = oldPlaylist.id;
					
					// Callers must supply all four resource ids; the default 0 is not a valid
					// resource id and getStringArray throws for it.
					final int filesResId = intent.getIntExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
					// Example: filename null with the flag true gives true here, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist newPlaylist = null;
					
					// Checked first so a cancel already seen skips building the playlist.
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, oldPlaylist.id);
						return;
					}
					else
					{
						newPlaylist = expandPlaylist(oldPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					
					// The expander's own flag catches a cancel that arrived while the tracks were
					// being built.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else if ( newPlaylist != null )	// success
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if ( newPlaylist != null )
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}

						// savePlaylist changes the status to SAVING and then SAVED or ERROR_SAVING
						// and sends its own broadcast, so a second broadcast follows
						// PLAYLIST_EXPANDED.
						if ( saveAfterExpanding )
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( "com.example.dzikirdandoamp3.Audio214880.PlaylistManager.action.SAVE".equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME");
				// A null current playlist or an empty filename gives ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ( "com.example.dzikirdandoamp3.Audio214880.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException. It sets
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING to match; a cancelled load without an exception
	 * sets none of these.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
			
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null )
		{
			try
			{
				// Time is read before loading, so the time the load takes does not count toward
				// the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.isFailed() )
				{
					// If the loading is cancelled or loading fails, we will not go ahead 
					// to construct a Playlist instance.
					if ( !loader.isCancelled() )
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: now 100000, lastModified 40000 gives age 60000, within a one-day
					// max, so FRESH. A maxAge of 0 or less turns the check off; a negative age
					// counts as stale.
					final long age = currentTimeMillis - loader.lastModified;
					if ( maxAgeMillisecs <= 0 || ( age >= 0 && age <= maxAgeMillisecs ) )
					{
						// The playlist isn't stale, so we can build a Playlist instance.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else 
					{
						// The playlist is stale, cannot use it; Return null, 
						// but leave the current Playlist instance alone.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Builds a new playlist with the old one's id, title, description and author,
	 * plus the tracks from the four string-array resources.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist newPlaylist = null;
		
		if ( playlist != null )
		{
			final Resources res = getResources();
			if ( res != null )
			{
				// Stored in the field before building so a cancel from onStartCommand or onDestroy
				// can reach it during addTracks and build.
				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
				if ( expander != null )
				{
					final String[] filenames = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					
					expander.description = playlist.description;
					expander.author = playlist.author;
					newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( playlist == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so later cancels target this save; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null )
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
				
					final Intent broadcast = new Intent();
					broadcast.setAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status; filename and id extras are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null )
		{
			broadcast.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME", filename);
		}
		if ( playlistId != null )
		{
			broadcast.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left running so it can finish writing the file.
		if ( status == PlaylistStatus.SAVING ) 
		{
			// Let it finish writing.
		}
		else
		{
			if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
			{
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save.
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
}
