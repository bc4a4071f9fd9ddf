/*
 * Runs an audio list screen that shows a playlist and drives playback through a bound
 * AudioService, which it controls by sending action intents. The playlist is either built from
 * resource arrays or loaded and expanded by Audio214890_PlaylistManager. The manager and this
 * activity pass whole playlists through the manager's static current-playlist slot, and the
 * manager answers with broadcasts that PlaylistManagerReceiver turns into a new list and service
 * playlist. AudioServiceReceiver and a once-a-second progress runnable keep the seek bar, time
 * labels, play and pause buttons and title in step with the service. Shuffle and repeat modes are
 * kept in a preferences file shared with the service handover. Services are bound and receivers
 * registered in onStart and released in onStop, so receiver callbacks run only between those two
 * calls.
 */
package com.ralsavel.dzikirdandoamp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavel.dzikirdandoamp3.Playlist.RepeatMode;
import com.ralsavel.dzikirdandoamp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for playing songs from an array of static data and local files.
 */

public class Audio214890 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextListener
{
    /**
     * Last non -1 toolbar color passed to onToolbarSwatchReady; it is painted as the music control
     * panel background.
     */
    private int toolbarColor;
	/**
	 * Text last handed to setTrackTitle. It is saved and restored with the instance state. Its
	 * comparison with the no_track string decides whether a stop or a late now-playing text blanks
	 * the title.
	 */
	private String statusText;

    private static boolean autoStartEnabled = true;

    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();


    /**
	 * Field members.
	 */
	
	// audio service and connection
	private AudioService audioService;
	/**
	 * Non-null only between onStart and onStop; the null check in onStart keeps it from being
	 * registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flipped by cacheConnection on connect and disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. Context menu actions fall back to sending intents to
     * AudioCacheService while this is null, and CacheStatusTask does nothing without it.
     */
    private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, which also stops its per-item loop through isCancelled.
     */
    private Audio214890.CacheStatusTask cacheStatusTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view. It is saved across recreation and
     * re-applied by a posted scrollTo once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the texts of the track info dialog and are written by showTrackInfo. In
     * onPrepareDialog a null or empty value hides the matching section. All of them are saved in
     * the instance state and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is non-null from the context menu pick until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so a recreated activity
     * knows a fetch was underway.
     */
    AudioItem trackInfoItem;
	/**
	 * Running info task, cancelled when the loading dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoLoader;
    /**
     * URI that isNewBadHtml compares against. Being volatile, a write made on another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;
	/**
	 * Set in onCreate from Playlist.isExpandable over the track type and file arrays. It decides
	 * whether onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;  // is this playlist able to expand itself?
	/**
	 * Set to false in onCreate. When true, refreshTrackList or onServiceConnected starts track 0
	 * and then clears it.
	 */
	private boolean reloadPending;  // is a playlist reload pending, putting in new tracks?
	private boolean retainingInstance;
	/**
	 * Recycler showing the playlist rows; many methods reach its adapter without a null check, so
	 * onCreate must find it in the layout.
	 */
	protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null before onCreateOptionsMenu or when the refresh action is removed.
	 * The refresh spinner is attached to it as an action view.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinPending;  // for refresh action button only
	/**
	 * Keeps the refresh item in the options menu. It is true for expandable playlists and survives
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; both dialog buttons and cancel
	 * reset it.
	 */
	boolean showingTrackInfo;

	// playlist and playlist adapter
	private Playlist playlist;
	private TrackInfoTask playlistLoadTask;

	// playback and seekbar controls
	private SeekBar seekBar;
	/**
	 * These cached views are looked up on first use. onStop clears the title view and the seek
	 * bar, so later calls fetch them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// preferences and appearance
	int appTitleId = -1;
	/**
	 * Pending sound request, held as the menu group RINGTONE_MENU, NOTIFICATION_SOUND_MENU or
	 * ALARM_MENU. The same value is the permission request code that onRequestPermissionsResult
	 * switches on, and -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position waiting to be set as a sound, or -1; it is always cleared together with
	 * permissionRequestCode.
	 */
	private int pendingItemId = -1;
	/**
	 * Read from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Context menu groups
	private static final int RINGTONE_MENU = 1;
	private static final int NOTIFICATION_SOUND_MENU = 2;
	private static final int ALARM_MENU = 3;
	private static final int SHARE_MENU = 4;
	private static final int TRACK_INFO_MENU = 6;
	private static final int DOWNLOAD_STREAM_MENU = 11;
	private static final int PLAY_MENU_ALWAYS = 12;
	private static final int CANCEL_DOWNLOAD_MENU = 13;

	// Dialogs
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_LOADING_DIALOG = 3;

	// Activity request codes
	private static final int  ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * A single Toast reused by showToast, so successive messages go through one object instead of
	 * a new one per call.
	 */
	private Toast toast = null;
	
	/**
	 * ARGB tints replaced by applyToolbarTheme. The active tint colors playback controls, time
	 * texts and modes that are on; the inactive tint colors shuffle and repeat indicators that are
	 * off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	
	/**
	 * serviceBound becomes true in onServiceConnected, while serviceStartRequested is set as soon
	 * as bindService is called. Together they keep onStart and playTrackAt from binding twice and
	 * let onStop unbind whenever either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	
	/**
	 * Each flag gates both adding its context menu entry and acting on it. All are true here, and
	 * shareActionEnabled gates the share action in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Visibility the blink runnable will apply next; it flips on every run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built on the thread that creates the activity, which is the main thread, so runnables posted
	 * to it touch views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Receives broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Acts only while the service plays this activity's playlist, so broadcasts about another
         * playlist never touch these controls. STATE_CHANGED resets or resumes the controls for
         * each state and redraws the rows. POSITION_CHANGED moves the bar,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as the title.
         */
        @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (isPlayingThisPlaylist()) {
                    if ("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED".equals(action)) {
                        // valueOf needs a PlaybackState constant name; a missing or unknown name
                        // makes it throw.
                        String stateName = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.STATE");
                        intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);

                        switch (AudioService.PlaybackState.valueOf(stateName)) {
                            case Stopped:
                                // onStop clears seekBar, so a stop that arrives after a restart
                                // may need a fresh lookup before the bar is reset.
                                if (seekBar == null) {
                                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                                updatePlayButtons(false);
                                if (timeBlinker != null && currentTimeView != null) {
                                    timeBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                // The title is blanked only when it shows real text; a null status
                                // or the no_track text is left as it is.
                                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                    // do nothing
                                } else {
                                    setTrackTitle("");
                                }
                                break;

                            case Preparing:
								// Preparing already shows the new title and the pause button. It
								// stops any pause blinking and pins the time label visible at
								// 0:00.
								if (audioService != null) {
									setTrackTitle(audioService.getTrackTitle());
								}
								updatePlayButtons(true);
								if (timeBlinker != null && currentTimeView != null) {
									timeBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
								setCurrentTimeText("0:00");
								break;
								
							// updateSeekBar also starts the once-a-second progress polling while
							// the service plays.
							case Playing:
								updateSeekBar();
								updatePlayButtons(true);
	                            if (timeBlinker != null && currentTimeView != null) {
	                                timeBlinker.stop();
	                                currentTimeView.setVisibility(View.VISIBLE);
	                            }
								break;
			
							// Paused starts the blinker so the frozen current time flashes until
							// playback resumes or stops.
							case Paused:
								updatePlayButtons(false);
								if (timeBlinker != null) {
									timeBlinker.start();
								}
								break;
				
							default:
								break;
						}

						// Update the list
                        RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
                            adapter.notifyDataSetChanged();
						}
					}
					else if ("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED".equals(action)) {
						if (seekBar != null) {
							// The position is in the same units as the bar's max, which
							// updateSeekBar sets from the track duration.
							int position = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
	                        setCurrentTimeText(TimeFormatter.format(position));
						}
					}
					else if ("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String nowPlayingText = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.NOW_PLAYING_TEXT");
			            // An empty text falls back to no_track. If the service is stopped and the
			            // status shows real text, the new text becomes an empty string. If the
			            // status is null or no_track, the new text is shown.
			            if (nowPlayingText == null || nowPlayingText.length() == 0) {
			                nowPlayingText = getString(R.string.no_track);
			            }
			            else {
	                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
	                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
	                                // do nothing
	                            }
	                            else {
	                                nowPlayingText = "";
	                            }
	                        }
			            }
			            setTrackTitle(nowPlayingText);
					}
					else if ("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED".equals(action)) {
						// Nothing to do, a now-playing message is coming
					}
					else if ("com.ralsavel.dzikirdandoamp3.broadcast.ERROR".equals(action)) {
						// Display the error message
						String message = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE");
						// Only a present message replaces the title; an ERROR broadcast without
						// one changes nothing.
						if (message != null) {
							setTrackTitle(message);
						}
					}
				}
			}
	}

    /**
	 * A broadcast receiver that listens for broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both SetRingtoneService actions are matched, and neither leads to any action here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
	 * A broadcast receiver for playlists loaded, expanded or saved by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
        /**
         * Applies the manager's results. LOADED and EXPANDED replace the activity's playlist with
         * the manager's current one while keeping the stored repeat and shuffle modes, then
         * refresh the list and indicators. NOT_LOADED falls back to building the playlist by
         * expansion. ERROR with ERROR_EXPANDING stops the refresh spinner.
         */
        @Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
		
			if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the swap. The service takes the new playlist if it has none
				// yet or holds one with the same identity as the old activity playlist. A service
				// on another playlist keeps it.
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from preferences, not from the loaded file, so a toggle made
				// since the last save survives the reload.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				
				// Now always replace the playlist used by the activity, but keep the existing
				// repeat and shuffle modes.
				Playlist newPlaylist = Audio214890_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// A null manager playlist leaves the current list and service untouched.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
	                // Carries the service's current track over to the new playlist and hands that
	                // playlist to the service before the list is rebuilt.
	                syncSharedPlaylistWithActivity(playlist);
					refreshTrackList();
			        updateShuffleIndicator(loadShuffleMode());
			        updateRepeatIndicator(loadRepeatMode());
			        // Only the LOADED path saves here; expandPlaylist already asks the manager to
			        // save after expanding.
			        savePlaylist();
		            if (playing) {
		            	audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
		            }

					updateSeekBar();
					// A service that is paused on this playlist gets its time blinking again,
					// since updateSeekBar has just redrawn the position.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist came back, so it is built from the resource arrays through the
				// manager instead.
				expandPlaylist();
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				
				// Now always replace the playlist used by the activity, but keep the existing
				// repeat and shuffle modes.
				Playlist newPlaylist = Audio214890_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
	                syncSharedPlaylistWithActivity(playlist);
					refreshTrackList();
			        updateShuffleIndicator(loadShuffleMode());
			        updateRepeatIndicator(loadRepeatMode());
			        if (playing) {
		            	audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
		            }
				}
				// The spinner started by expandPlaylist stops even when the manager had no
				// playlist to give.
				stopRefreshAnimation();
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status is ignored, while an unknown status name makes valueOf throw.
				String statusName = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS");
				PlaylistStatus status = statusName == null ? null : PlaylistStatus.valueOf(statusName);
				
				if (status != null) {
                    switch (status) {
                        // Only an expansion failure ends the refresh spinner; other error states
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
			}
		}
	}

    /**
     * Receiver whose onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background task that brings cache item flags and states in line with the cache settings and the player.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * The activity whose playlist and services are checked. doInBackground dereferences it
         * without a check, so it must be set before execute.
         */
        Audio214890 activity;

        /**
         * Walks each playlist item that has a cache record. A downloaded flag is dropped when
         * caching is off or the file is gone. A queued item is queued again when auto download is
         * on. PLAYING, STREAMING and PAUSED marks are moved onto the service's current track. It
         * returns true if any record changed, so onPostExecute redraws the list.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updatePosted = false;
	        
	        // Without a playlist or a cache service nothing is checked and false is returned.
	        if (activity.playlist != null && activity.audioCacheService != null) {
	    		boolean cachingEnabled = CachePrefs.isCachingEnabled();
	    		boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
	    		
	    		if (activity.audioService != null) {
		    		// When the service plays another playlist, AudioItem.empty() is compared
		    		// instead, so no row counts as the current track.
		    		boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    		String uri;
		    		String path;
		    		boolean isCurrentTrack;
	    			AudioItem currentTrack = isSamePlaylist
	    					? activity.audioService.getCurrentItem()
	    					: AudioItem.empty();
	    					
		    		// Checking isCancelled on each step lets the cancel issued in onStop end the
		    		// walk early.
		    		for (int i = 0, n = activity.playlist.size(); i < n && ! isCancelled(); i++) {
		    			AudioItem audioItem = activity.playlist.getItem(i);
		    			
		    			if (audioItem != null) {
		    				uri = audioItem.uri;
		    				isCurrentTrack = audioItem.matches(currentTrack);
		    				
		    				if (activity.audioCacheService.hasItem(uri)) {
			    				CacheItem item = activity.audioCacheService.getItem(uri);
			    				
			    				// A flagged item keeps its flag only when caching is on and
			    				// its cached file still exists. Otherwise the flag is cleared and
			    				// a redraw is requested.
			    				if (item.downloaded) {
			    					// Success if caching is on and file is (still) there
			    					boolean success = false;
			    					if (cachingEnabled) {
				    					if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
				    						path = activity.audioCacheService.getPath(uri);
				    						// The flag survives only if caching is on, the uri is
				    						// non-empty and the cached file still exists on disk.
				    						if (new File(path).exists()) {
				    							success = true;
				    						}
				    					}
			    					}
		    						if (! success) {
		    							activity.audioCacheService.setItemDownloaded(uri, false);
		    							updatePosted = true;
		    						}
			    				}
			    				
			    				CacheItem.CacheState state = item.state;
			    				// Auto download requeues QUEUED items by calling download with
			    				// both flags false. Live streams and items that are not
			    				// downloadable are skipped.
			    				if (autoDownload && state == CacheItem.CacheState.QUEUED) {
			    					// Re-queue the download
			    					if (audioItem.isDownloadable() && ( ! audioItem.type.isLiveStream())) {
				        				activity.audioCacheService.download(audioItem.uri, false, false);
				        			}
			    				}
			    				else if (state == CacheItem.CacheState.PLAYING 
			    						|| state == CacheItem.CacheState.STREAMING) {
			    					// Items that are no longer current are marked stopped
			    					if ( ! isSamePlaylist || ! isCurrentTrack) {
			    						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
			    						updatePosted = true;
			    					}
			    				}
		    				}
		    						
		    				// The current track's mark follows the service: STREAMING or PLAYING
		    				// while it plays, PAUSED while paused. A stopped service leaves the
		    				// record as it is.
		    				if (isSamePlaylist && isCurrentTrack) {
		    					if (activity.audioService.isPlaying()) {
			    					if (activity.audioService.isStreaming()) {
			    						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
			    						updatePosted = true;
			    					}
			    					else {
			    						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
			    						updatePosted = true;
			    					}
		    					}
		    					else if (activity.audioService.isPaused()) {
		    						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
		    						updatePosted = true;
		    					}
		    				}
		    			}
		    		}
	    		}
	    		else {
	    			// Only clear stale flags.
		    		for (int i = 0, n = activity.playlist.size(); i < n && ! isCancelled(); i++) {
		    			AudioItem audioItem = activity.playlist.getItem(i);
		    			
		    			if (audioItem != null) {
		    				String uri = audioItem.uri;
		    				
		    				if (activity.audioCacheService.hasItem(uri)) {
			    				CacheItem item = activity.audioCacheService.getItem(uri);
			    				
			    				if (item.downloaded) {
			    					// Success if caching is on and file is (still) there
			    					boolean success = false;
			    					if (cachingEnabled) {
				    					if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
				    						String path = activity.audioCacheService.getPath(uri);
				    						if (new File(path).exists()) {
				    							success = true;
				    						}
				    					}
			    					}
		    						if (! success) {
		    							activity.audioCacheService.setItemDownloaded(uri, false);
		    							updatePosted = true;
		    						}
			    				}
		    				}
		    			}
		    		}
	    		}
	        }

			// Boxed because the task is a raw AsyncTask; onPostExecute unboxes it.
			return new Boolean(updatePosted);
        }

		/**
		 * Nothing to undo on cancel; AsyncTask calls this instead of onPostExecute once the task
		 * was cancelled.
		 */
		@Override
		protected 
		void onCancelled() {
			
		}

		/**
		 * Runs on the main thread and redraws the list only when a record changed and the task was
		 * not cancelled.
		 */
		@Override
		protected 
		void onPostExecute(Object result) {
			boolean updatePosted = ((Boolean)result).booleanValue();
			
            if ( ! isCancelled()) {
	        	if (updatePosted) {
	    			if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
	    			}
	        	}
            }
		}
    }
	
	/**
	 * Methods.
	 */
	 
	/**
	 * Builds the "listening to" text for a track.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Example: title "T", artist "A", no album, year "Y" and uri "u" give "T (A, Y) u".
		// Without a title only the uri is used. The result goes through the listening_to string,
		// and an empty body gives an empty string.
		StringBuilder text = new StringBuilder();
		
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0; 
				boolean hasYear = year != null && year.length() > 0; 
				
				text.append(title);
				// The bracket lists the present fields in artist, album, year order with comma
				// separators. For example album "B" and year "Y" without an artist give "T (B,
				// Y)", and no fields at all leave just "T".
				if (hasArtist || hasAlbum || hasYear) {
					text.append(" (");
				
					if (hasArtist) {
						text.append(artist);
						
						if (hasAlbum) {
							text.append(", ");
							text.append(album);
						}
						
						if (hasYear) {
							text.append(", ");
							text.append(year);
						}
					}
					else if (hasAlbum) {
						text.append(album);
							
						if (hasYear) {
							text.append(", ");
							text.append(year);
						}
					}
					else if (hasYear) {
						text.append(year);
					}
					
					text.append(")");
				}
				
				// Only remote items get the uri appended after a space. A local item with title
				// "T", artist "A" and year "Y" gives "T (A, Y)".
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text.append(" ");
					}
					
					text.append(audioItem.uri);
				}
			}
			else {
				// A title-less item falls back to its uri; with an empty uri too, the text stays
				// empty.
				String uri = audioItem.uri;
				
				if (uri != null && uri.length() > 0) {
					text.append(audioItem.uri);
				}
			}
		}
		
		return text.length() == 0 ? "" : getString(R.string.listening_to, text.toString());
	}
	
	/**
	 * Asks for permission to write external storage before setting a sound, or sets it if already granted.
	 */
	private void requestStoragePermission(int type, int position) {
		// The request is stored before any branch, so the dialog callbacks and
		// onRequestPermissionsResult know which sound type and row to set.
		permissionRequestCode = type;
		pendingItemId = position;
		
		// If the permission is already granted, the stored request is handled at once further
		// down.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, the user confirms first. OK launches the
            // system request with the menu group as request code, while Cancel or dismissing
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The outcome arrives in onRequestPermissionsResult, keyed
                                        // by the same menu group.
                                        ActivityCompat.requestPermissions(Audio214890.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		}
		else {
			// The menu group maps to a RingtoneManager type here. Any other stored value sets
			// nothing, but is still cleared below.
			switch (permissionRequestCode) {
				case RINGTONE_MENU:
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_SOUND_MENU:
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_MENU:
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
					break;

                default:
                    break;
			}
			// Cleared after use so a later permission result cannot replay this request.
			permissionRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist unless it is older than the given age.
	 */
	private void loadSavedPlaylist(long maxAgeMillis) {
		// The manager answers later with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver, and nothing changes on screen until then.
		Intent loadIntent = new Intent(
				"com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.action.LOAD",
                null,
				this,
				Audio214890_PlaylistManager.class);
		// Same file name as savePlaylist and expandPlaylist use, so all three work on one saved
		// playlist.
		loadIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214890_playlist.json");
        loadIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills in the track info from the metadata and shows the track info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Clearing trackInfoItem first means onSaveInstanceState no longer records a fetch in
        // progress once results are in.
        trackInfoLoader = null;
        trackInfoItem = null;
		if (handler != null) {
			// All dialog and field work is posted to the handler, so it runs on the main thread
			// whatever thread calls this. Without a handler nothing is shown.
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(TRACK_LOADING_DIALOG);
					String newline = System.getProperty("line.separator");
                    // Real stream metadata adds the stream title below the item title after a
                    // blank line, plus a status block with listeners and bitrate. With null or the
                    // shared empty metadata, only the item title is shown and the stream status is
                    // blank.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = (
                                (metadata.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate, metadata.bitrate)
                        );
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The fields and the flag are set before showDialog, because onPrepareDialog
                    // reads them when the dialog shows.
                    showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Highlights the shuffle indicator only if shuffle is on.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// SHUFFLE keeps whatever drawable is set and only tints it active. SEQUENTIAL and any
			// other mode reset the shuffle drawable and tint it inactive.
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveTint, Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				shuffle.setColorFilter(activeTint, Mode.SRC_IN);
				break;
				
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveTint, Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Saves the shuffle mode in this activity and its player service.
	 * @param mode
	 * @param message
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		// Update for next playlist load
		if (playlist != null) {
			// Turning shuffle on reorders the activity's playlist at once, so the list shows the
			// new order.
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update for current playlist
		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when there is no activity playlist or the
				// two orders differ. If the service shares the activity's order, it keeps the
				// order just produced.
				if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
        
		updateShuffleIndicator(mode);

		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		// Always save the shuffle mode in the public location for all activities
		settings = getSharedPreferences(
				"com.ralsavel.dzikirdandoamp3.AudioActivity",
                MODE_PRIVATE);	
    	if (settings != null) {
    		editor = settings.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			// commit writes synchronously, so a loadShuffleMode call right after sees the new
    			// mode.
    			editor.commit();
    		}
    	}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Highlights the repeat indicator only if repeat is on.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain
			// repeat drawable, tinted inactive and active respectively.
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveTint, Mode.SRC_IN);
				break;
			
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeTint, Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				// This second filter replaces the one set just before, so the active tint is what
				// shows.
				repeat.setColorFilter(activeTint, Mode.SRC_IN);
				break;
				
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveTint, Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Saves the repeat mode in this activity and its player service.
	 * @param mode
	 * @param message
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// The mode goes to the service, then to the activity playlist, then to the shared
		// preference that loadRepeatMode reads.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		// Always save the repeat mode in the public location for all activities
		settings = getSharedPreferences(
				"com.ralsavel.dzikirdandoamp3.AudioActivity",
                MODE_PRIVATE);	
    	if (settings != null) {
    		editor = settings.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Displays a confirmation dialog, delegating its closing to the given handlers.
	 * @param message
	 * @param confirmHandler
	 * @param cancelHandler
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener confirmHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		// Both buttons report to confirmHandler, which tells them apart by its which argument.
		// Dismissing without a button goes to cancelHandler instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmHandler)
				.setNegativeButton(android.R.string.cancel, confirmHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}
	
	/**
	 * Shows the pause button while this playlist is playing, otherwise the play button.
	 */
	private void updatePlayButtons(boolean playing) {
		// Pause shows only when the caller says it is playing and the service holds this playlist.
		// When both buttons exist, exactly one of them is visible.
		boolean pauseVisible = playing && isPlayingThisPlaylist() ? true : false;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pauseVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Whether the URI differs from the last one that returned bad HTML.
	 */
	private boolean isNewBadHtml(String uri) {
		// True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
		// non-null uri counts as new.
		return uri != null && ! uri.equals(lastBadHtml);
	}
	
	/**
	 * Asks the user to allow writing system settings before setting a sound.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		// Stored so onActivityResult can continue the same request after the settings screen
		// closes.
		permissionRequestCode = type;
		pendingItemId = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				         		// Opens the system write-settings screen for this package. Its
				         		// result returns to onActivityResult under
				         		// ACTIVITY_REQUEST_WRITE_SETTINGS.
				         		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				         		intent.setData(Uri.parse("package:com.ralsavel.dzikirdandoamp3"));
				         				
				         		startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
				            break;
				        case DialogInterface.BUTTON_NEGATIVE:
				        default:
				        	permissionRequestCode = -1;
				        	pendingItemId = -1;
				            break;
				        }
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}
	
	/**
	 * Show the toast on screen.
	 * 
	 * @param message
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused; null or empty messages are
			// ignored.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Selectively update the colors in widgets directly managed by this activity.
	 */
	private void applyToolbarTheme(int color) {
		int toolbarTheme;
        ImageView image;
        TextView text;
        
        // A color of -1 takes the active tint from the toolbar_theme attribute. If no such theme
        // exists, the previous activeTint is kept.
        if (color == -1) {
        	toolbarTheme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        	if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        	}
        	// Otherwise do nothing
        }
        else {
        	activeTint = color;
        }
        
        // The inactive tint starts equal to the active one and becomes the theme's inactive
        // variant of it when a toolbar theme exists.
        inactiveTint = activeTint;
        toolbarTheme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
        	inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeTint);
        }

        // Playback buttons, title and time texts get the active tint. The shuffle and repeat
        // indicators start inactive until updateShuffleIndicator and updateRepeatIndicator recolor
        // them.
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeTint, Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeTint, Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
        	text.setTextColor(activeTint);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
        	text.setTextColor(activeTint);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
        	image.setColorFilter(activeTint, Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
        	image.setColorFilter(activeTint, Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
        	image.setColorFilter(inactiveTint, Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
        	image.setColorFilter(inactiveTint, Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

	/**
	 * Asks SetRingtoneService to set the item at the position as a ringtone, notification or alarm sound.
	 */
	private void setItemAsSound(int position, int type) {
		// Needs mounted external storage; otherwise a toast names the sound type, and an unknown
		// type makes getSoundTypeLabel throw.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        AudioItem audioItem;
			
			if (playlist != null) {
				// An out-of-range position gives null and the could-not-get-item toast.
				audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					// Live streams cannot be set as sounds. A ringtone also needs a phone radio
					// according to isCellularNetwork, the same test that hides the ringtone menu
					// entry.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), 
								Toast.LENGTH_LONG
								).show();
					}
					else if ( ! isCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG
								).show();
					}
					else {
						// SetRingtoneService does the work from the item, the playlist folder and
						// the RingtoneManager type, and its result broadcasts reach
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE", type);
		
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG
						).show();
			}
		}
		else {
			Toast.makeText(
					this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), 
					Toast.LENGTH_LONG
					).show();
		}
	}
	
	/**
	 * Sets the time in the Total Time widget.
	 * @param time
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Hands the playlist to the audio service and starts playing the track at the position.
	 */
	private void playTrackAt(int position) {
	    // The position is made current before the handover, so the service receives the playlist
	    // already pointing at the chosen track.
	    if (playlist != null) {
	        playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter == null ? null : adapter.getItem(position);
        
		// Nothing plays without an adapter item at the position or without a connected service.
		if (audioItem != null) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
	            audioService.startPosition = 0;
	            audioService.setAutoPlay(false);

				// The service is started, not just bound. In Android a started service keeps
				// running after onStop unbinds it.
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio214890.this, audioService.getClass());
				intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar fetch the track
				// title from the service again.
				trackTitleView = null;

				// If no binding exists yet, one is made. onServiceConnected then runs
				// updateSeekBar, otherwise it is refreshed here.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Sets the time in the Current Time widget.
	 * @param time
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

    /**
     * @return the event name for this kind of activity
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Converts the sound type to a label.
	 */
	private String getSoundTypeLabel(int type) {
		String label;
		
		// Only the ringtone, notification and alarm types have labels; any other type throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return label;
	}
	
	/**
	 * Sets the text that appears in the track title widget.
	 * @param title 
	 */
	private void setTrackTitle(String title) {
		// The status is kept even when the view is missing, so onSaveInstanceState can save it and
		// onCreate can reapply it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Builds a playlist for this activity, hands it to the playlist manager and asks it to expand
	 * the playlist from the static track data and save it.
	 */
	private void expandPlaylist() {
        // The manager reads the four resource arrays and expands the published playlist. With
        // SAVE_AFTER_EXPANDING it saves to the shared file and reports back through
        // PlaylistManagerReceiver.
        Intent expandIntent = new Intent(
                "com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.action.EXPAND",
                null,
                Audio214890.this.getApplicationContext(),
                Audio214890_PlaylistManager.class);

        // An empty playlist carrying this activity's id, class and stored modes is published
        // through the manager's static slot before the intent is sent; the intent itself only
        // carries resource ids.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio214890/playlist_691875_633959_214890";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
		Audio214890_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra(
				"com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio214890_track_files
				);

		expandIntent.putExtra(
				"com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio214890_track_titles
				);

		expandIntent.putExtra(
				"com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio214890_track_descriptions
				);

		expandIntent.putExtra(
				"com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio214890_track_types
				);
		
        expandIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214890_playlist.json");
        expandIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		
    	// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    	startRefreshAnimation();
	}
	
	/**
	 * Present the new track list to the RecyclerView.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			// The first call creates the adapter with this activity as context and as both
			// listeners. Later calls only swap in the new playlist, which keeps the adapter and
			// its scroll state.
			if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio214890));

            }
			else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
                    adapter.setPlaylist(playlist);
				}
			}

            // Restores the list position written by savePlaylistState, or 0 when none was saved.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

	        // A pending reload starts the first track when the service is stopped, or paused on a
	        // different playlist. The flag is then cleared so it fires once.
	        if (reloadPending && playlist != null && audioService != null) {
	        	boolean refreshingService = playlist.isSamePlaylist(audioService.getPlaylist());
	        	
	        	if (audioService.isStopped() || (audioService.isPaused() && ! refreshingService)) {
					playTrackAt(0);
	        	}
	        	
	            reloadPending = false;
	        }
		}
	}

	/**
	 * Loads the repeat mode from SharedPreferences, falling back to the playlist's, the service's
	 * or the default.
	 * @return
	 */
	private RepeatMode loadRepeatMode() {
		// Reads the preference file that setRepeatMode writes. A missing key yields OFF, while an
		// unknown stored name makes valueOf throw. The playlist, service and OFF fallbacks below
		// apply only when no preferences object comes back.
		RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

		if (repeatMode == null) {
			if (playlist != null) { 
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Loads the shuffle mode from SharedPreferences, falling back to the playlist's, the service's
	 * or the default.
	 * @return
	 */
	private ShuffleMode loadShuffleMode() {
		// Same lookup as loadRepeatMode, using the PLAYLIST_MODE key with a SEQUENTIAL default.
		ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.ralsavel.dzikirdandoamp3.AudioActivity",
                MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) { 
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * Determine whether the service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Matches by isSamePlaylist, not by reference, so a freshly loaded copy of the same
        // playlist still counts as playing.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	/**
	 * Whether the app may write system settings; always true before Android M.
	 * @return
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23; older versions grant the right at
		// install.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
	 * @return true if this is a cellular phone, based on
	 * the information supplied by the telephony manager
	 */
	private boolean isCellularNetwork() {
		// A missing telephony service counts as cellular, while a device whose phone type is
		// PHONE_TYPE_NONE does not.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Starts the refresh progress, or remembers to start it once the menu item exists.
	 */
	private void startRefreshAnimation() {
		// Before the options menu exists, the request is remembered in refreshSpinPending and
		// replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			// The indeterminate progress layout set as action view replaces the refresh icon while
			// expansion runs.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinPending = false;
		}
		else {
			refreshSpinPending = true;
		}
	}
	
	/**
	 * Stops the refresh progress.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// A null action view restores the plain icon. The pending flag is cleared even before
			// a menu exists, so a later onCreateOptionsMenu does not start the spinner.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinPending = false;
	}

	/**
	 * Binding callbacks for AudioService. The binder carries a reference to the service object
	 * itself, so the activity calls it directly.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName connectedName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// audioService stays set until onDestroy; a disconnect only clears serviceBound.
			serviceBound = true;
	
			updateSeekBar();
            // A service that is already paused gets the time blinking as soon as it connects.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks gets this playlist without starting playback. A service
                // holding the same playlist is adopted instead, so activity, adapter and service
                // share one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Take over the service's instance of the same playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A reload that waited for the service starts the first track now that it is
                // connected.
                if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, which may differ from what the service
            // reported.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName connectedName, IBinder binder) {
			// The cache service is pointed at this activity's own cache file as soon as it
			// connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("Audio214890_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoadTask = null;
		}
		
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

		// Each run flips the current-time label between visible and invisible. BlinkTimer repeats
		// it between start and stop.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
		
	}
	);

	/**
	 * Polls the service position once a second. It reposts itself only while the service is
	 * playing, so a pause or stop ends the loop after one more run.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 resets the bar and the label to zero instead of formatting
					// it.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);  // effectively sets this to 0
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
			}
		}
		
	};

	/**
	 * Enables or disables the seekbar and updates it based on player state.
	 */
	private void updateSeekBar() {
		// The bar is always looked up again, since onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Only playback of this playlist drives the bar; otherwise the bar is disabled so
			// drags cannot seek another playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					// The max is the track duration, so bar progress, broadcast positions and
					// seekTo share the same units.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the progress loop one second later, only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only if it plays this playlist, and the time label
				// follows the drag either way. Programmatic progress changes are ignored through
				// fromUser.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { 
						
					}
					
				});

				// The buttons are redrawn from the service's real state, after the bar has been
				// rebuilt.
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Hands the current playlist to the playlist manager to be saved.
     */
	private  void savePlaylist() {
		// The playlist goes through the manager's static slot, set just before the service starts.
		// The intent only names the file to write.
		Intent saveIntent = new Intent(
                "com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.action.SAVE",
				null,
				this,
                Audio214890_PlaylistManager.class);

		// The file name must match the one used by loadSavedPlaylist and expandPlaylist.
		saveIntent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214890_playlist.json");
		Audio214890_PlaylistManager.setCurrentPlaylist(playlist);  // pass it an object since it's huge
		startService(saveIntent);
	}
	
	/**
	 * Called after a new playlist is loaded.  Carries the service's current track over to the
	 * new playlist and gives the new playlist to the audio service.
	 */
	private void syncSharedPlaylistWithActivity(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // A service holding the activity's playlist (isSameAs) keeps the current index as
                // it is. A service on an unrelated playlist (isSamePlaylist false) returns here
                // and keeps its own playlist.
                if (! servicePlaylist.isSameAs(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Look the current track up again if the index no longer refers to it
                    if (currentIndex == -1
                            || (! AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                            ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is looked up first by item and then by uri. For example, if
                            // the playing track moved from index 3 in the old list to 5 in the new
                            // one, indexOf finds 5 and it becomes current.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index still -1 leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the state lets savePlaylistState store the service's real state with the
                // new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
	}

	/**
	 *  Called when a track in the list is selected.
	 */
	@Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
			playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses the track position as its id and the action as its group, and
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				// The ringtone entry appears only on devices with a phone radio, matching the
				// check in setItemAsSound.
				if (isCellularNetwork()) {
					menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU, position, 0, R.string.audio_context_menu_notification_sound);
			}

            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
			}

            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
			}
		}
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214890_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Continues setting a sound once the user has allowed writing system settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The app is back from the write-settings screen. If writing is now allowed, the stored
		// request moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemId != -1) {
					requestStoragePermission(permissionRequestCode, pendingItemId);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingItemId = -1;
			}
		}
		
		// The superclass still sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// Play hands over the playlist and asks for its current index, or 0 without a
			// playlist. Sending the intent starts the service rather than binding it.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio214890.this, audioService.getClass());
					serviceIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Audio214890.this,
							audioService.getClass()
					);
					startService(serviceIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							Audio214890.this,
							audioService.getClass()
					);
					startService(serviceIntent);
				}
				break;
				
			// Prev and next go to the service when it plays this playlist. Otherwise they only
			// move the activity playlist's current index and redraw the rows, without playing.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(),
                            null,
							Audio214890.this,
							audioService.getClass()
					);
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
                            adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio214890.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
                            null,
							Audio214890.this,
							audioService.getClass()
					);
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
	                        adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio214890.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			// Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode, and confirms
			// with a toast.
			case R.id.indicator_shuffle:
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
				
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
				// mode, and confirms each step with a toast.
				RepeatMode repeatMode = loadRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
					
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		boolean handled;
		// The item id is the track position; -1 marks items not built by onCreateTrackContextMenu.
		int position = item.getItemId();

		if (position == -1) {
			handled = super.onContextItemSelected(item);
		}
		else {
			// The three sound groups first check the write-settings right. Without it the user is
			// sent to the system screen, and with it the storage permission step follows, ending
			// in setItemAsSound.
			switch(item.getGroupId()) {
                case RINGTONE_MENU:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_MENU, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_MENU, position);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_MENU:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_MENU, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU, position);
                        }
                    }
                    break;

                case ALARM_MENU:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_MENU, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_MENU, position);
                        }
                    }
                    break;

                // The share text comes from buildNowPlayingText. When the track yields no text, it
                // falls back to the listening_to string with the app name.
                case SHARE_MENU:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getName(Audio214890.this, appTitleId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio214890.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // The item is stored and the loading dialog shown; onPrepareDialog then starts the
                // fetch for trackInfoItem.
                case TRACK_INFO_MENU:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;

                            showDialog(TRACK_LOADING_DIALOG);
                        }
                    }
                    break;

                // Downloads through the bound cache service directly, or through a DOWNLOAD intent
                // with AUTOPLAY true when it is not bound. Live streams and items that are not
                // downloadable are skipped.
                case DOWNLOAD_STREAM_MENU:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && ! audioItem.type.isLiveStream()
                                ) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio214890.this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the download entry, but the cache call's last flag and the intent's
                // AUTOPLAY are false.
                case PLAY_MENU_ALWAYS:

                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(position);
                        if (entry != null
                                && entry.isDownloadable()
                                && ( ! entry.type.isLiveStream())
                                ) {
                            if (audioCacheService != null) {
                                audioCacheService.download(entry.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio214890.this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", entry.uri);
                                downloadIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_MENU:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem entry = playlist.getItem(position);
                        if (entry != null) {
                            audioCacheService.cancelDownload(entry.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track at the position, like a tap on the row.
                case 14:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Group 16 sends the pause action and group 17 the stop action. Both act only when
                // the service plays this playlist and the position is its current track.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio214890.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:

                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio214890.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Group 18 resets progress. The service's current track seeks to 0 and also has
                // its cache progress zeroed. Other tracks only have their cache progress zeroed,
                // which needs the cache service. Rows are redrawn only when something changed.
                case 18:
                    boolean changed;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            else {
                                changed = false;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached copy, either directly or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE",
                                        null,
                                        Audio214890.this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

			// Every group handled above reaches here; unknown groups already returned the
			// superclass result.
			handled = true;
		}

		return handled;
	}

	/**
	 * Sets up the controls and the track list, restores saved state and loads or builds the playlist.
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters here. The controls are inflated before their listeners are set, saved
		// state is restored before the playlist is chosen, and the theme is applied last once all
		// views exist.
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214890_activity_title);
        
        // The controls layout is inflated into the stub. setInflatedId(NO_ID) keeps the id set
        // inside the inflated layout instead of giving its root the stub's id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
        	musicControls.setLayoutResource(R.layout.music_controls);
        	musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code reaches its adapter without null
        // checks.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        
        if (appTitleId == -1) {
        	appTitleId = AppInfo.getAppTitleId(this);
        }
        
        boolean gettingTrackInfo;
       // Restores dialog, title and refresh state written by onSaveInstanceState. The keys must
       // match those used there.
       if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // A saved item means a fetch was underway, which counts like an open info dialog for
		    // the load below.
		    gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            refreshSpinPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
       else {
            gettingTrackInfo = false;
       }
		
        reloadPending = false;
        
        // While the manager is still loading, its broadcast will deliver the playlist later. Only
        // the flags are set, plus the spinner if an expansion runs.
        if (Audio214890_PlaylistManager.isLoading(this)) {
        	if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Audio214890_track_types,
						R.array.Audio214890_track_files);
        	}

	        if (Audio214890_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
	        }
        }
        else {
            // Expandable playlists load the saved file. The age limit is one day, 1000 × 60 × 60 ×
            // 24 = 86,400,000 ms, but 0 is passed when track info is showing or being fetched.
            // Other playlists are built directly from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio214890_track_types,
                    R.array.Audio214890_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;

                loadSavedPlaylist(!showingTrackInfo && !gettingTrackInfo
                        ? 1000L * 60L * 60L * 24L
                        : 0L
                );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio214890/playlist_691875_633959_214890";

                builder = builder.addTracks(
                        this,
                        R.array.Audio214890_track_files,
                        R.array.Audio214890_track_titles,
                        R.array.Audio214890_track_descriptions,
                        R.array.Audio214890_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                refreshTrackList();
            }
        }
                
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 takes the tints from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyToolbarTheme(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO_DIALOG:
            // A fresh info view is inflated each time the dialog is created. Both OK and cancel
            // clear showingTrackInfo, so a recreated activity does not reopen it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}					
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}					
				})
                .create();
			break;
			
		case TRACK_LOADING_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the loading dialog cancels the running fetch and removes the dialog, so
			// the next request builds it again. With no loader, the cancel only closes it.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						trackInfoItem = null;
						removeDialog(TRACK_LOADING_DIALOG);				
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;

    	// Share becomes an always-visible action with its icon when enabled, and is removed
    	// otherwise.
    	if (shareActionEnabled) {
    		item = menu.findItem(R.id.share);
    		if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        		if (item != null) {
            		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		item.setIcon(R.drawable.ic_share_black_24dp);
        		}
    		}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}

        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // starts now, through refreshSpinPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

        	if (refreshSpinPending) {
        		startRefreshAnimation();
        	}
        }
        else {
            refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Cancels a running fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.share:
			// The share text prefers the service's track title plus the remote uri, then the
			// playlist's current item, then the app name. It always sends a plain-text
			// ACTION_SEND.
			String message = "";
			
			// Describe the service's current track
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null
						&& title.length() > 0
						&& ! title.equals(getString(R.string.no_track))
						) {
					message = getString(R.string.listening_to, title);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					
					message += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(
						R.string.listening_to,
						AppInfo.getName(Audio214890.this, appTitleId));
			}

			Intent textIntent = new Intent(Intent.ACTION_SEND);
			textIntent.setType("text/plain");
			textIntent.putExtra(Intent.EXTRA_TEXT, message);
	        startActivity(textIntent);
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
                        null,
						Audio214890.this,
						audioService.getClass()
				);
				startService(serviceIntent);
			}
			break;
			
		// Saves the list position first, then expands the playlist again from the resource arrays.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		    
		// Shuffle choices are applied and then passed to the superclass as well, because handled
		// stays false.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.repeat_mode_off:
			// Repeat choices need an activity playlist; without one the superclass handles the
			// item.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
			
		case R.id.goto_current_track:
			// Always shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
    /**
     * Write the current position to a shared place.
     */
	 @Override
    protected void onPause() {

        super.onPause();

        // Saves the list position and playback state on every pause, so refreshTrackList can
        // restore the position.
        savePlaylistState();
        
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its text is non-empty, and hides all three otherwise. A
			// missing title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View heading;
					View line;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
							
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
							
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
							
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
							
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
							
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

                        	// The scroll is posted so it runs after layout has given the
                        	// description its height, restoring the saved offset.
                        	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
    							scrollView.post(new Runnable() {

    								@Override
    								public void run() {
    									scrollView.scrollTo(0, trackInfoScrollY);
    								}
    								
    							});
                            }
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
			}
			break;
			
		case TRACK_LOADING_DIALOG:
            // Starts the fetch for trackInfoItem. Live streams use MetadataFetchTask unless
            // isNewBadHtml rejects the uri, in which case empty metadata is shown at once. Assets
            // are opened through a file descriptor, and other files go to FileInfoTask.
            final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
    		    		trackInfoItem = audioItem;
                        MetadataListener listener = new MetadataListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
    	    			trackInfoLoader = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
				}
				else {
	                trackInfoItem = audioItem;

                    ShowTrackInfoCallback listener = new ShowTrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoLoader = task;
						try {
                            String filename = audioItem.uri;
                            // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder opens the uri as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
							    filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor assetFile = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {assetFile});
						}
						catch (IOException ioe) {
							ioe.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										showTrackInfo(audioItem, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[] {audioItem.uri});
					}
				}
			}
			else {
				// With no item to load, the loading dialog is removed on the next main-thread
				// turn.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(TRACK_LOADING_DIALOG);
						}
						
					});
				}
			}
			break;
		}
	}
	
	/**
	 * Checks the current shuffle and repeat modes in their submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// Checks the stored shuffle mode in its submenu; any mode other than SEQUENTIAL checks
		// shuffle_mode_on.
		item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = loadShuffleMode();
                int menuId = mode == ShuffleMode.SEQUENTIAL 
                        ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				item = subMenu.findItem(menuId);
        		
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = loadRepeatMode();
				int menuId;
				
				// Any mode outside the three known ones checks repeat_mode_off.
				switch (mode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
					
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
        
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the pending sound once permission to write external storage has been granted.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[], 
			int[] grantResults
	) {
		// The request codes are the menu groups set by requestStoragePermission. Only a grant of
		// the first permission sets the sound, and the pending request is cleared in every case.
		switch (requestCode) {
			case RINGTONE_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_SOUND_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Expands or reloads an expandable playlist depending on the playlist manager's status.
	 */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			
			// Statuses other than EXPANDED and SAVED leave the playlist as it is.
			PlaylistStatus status = Audio214890_PlaylistManager.getStatus(this);

            // A finished expansion is run again. A saved playlist is loaded again, or rebuilt when
            // older than 86,400,000 ms, one day.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(1000L * 60L * 60L * 24L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change handover; onPause sets it back to false.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// A fetch still in progress is saved as its item, so the recreated activity knows one was
		// underway.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read and written only while the info dialog shows and has a
        // scroll view.
        if (showingTrackInfo && trackInfoView != null) {
        	View scroller = trackInfoView.findViewById(R.id.scrollview);
        	if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        // The player type is re-read on each start, so a preference change applies after returning
        // to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start. BIND_AUTO_CREATE creates the service if needed, and
		// onServiceConnected finishes the setup.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
            Intent playIntent = new Intent("com.ralsavel.dzikirdandoamp3.audio.action.START", null, Audio214890.this, AudioService.class);
            playIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // These receivers are unregistered in onStop; the null checks keep each one registered
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214890.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the bar for a service that is already connected; before the connection, it
        // only disables the bar.
        updateSeekBar();
    }

	/**
	 * Saves an expandable playlist, unbinds from the service and unregisters the receivers.
	 */
    @Override
	protected void onStop() {
		
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && ! Audio214890_PlaylistManager.isSaving(this)) {
            savePlaylist();
		}
        // Cancelling stops the cache walk between items; onPostExecute then does not run.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds when bound or when a bind is still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Cached views are dropped so later lookups find the current layout.
        trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

    /**
     * Update theme colors for the music controls.
     * @param color the toolbar's color, or -1 if there is none
     * @param tintColor the tint for the controls, or -1 to take it from the toolbar theme
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        if (color != -1) {
            toolbarColor = color;
            
            // The panel found under music_controls takes the toolbar color as background.
            LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
            if (panel != null) {
            	panel.setBackgroundColor(toolbarColor);
            }
        }
    
        // tintColor is passed on, and -1 takes the tint from the toolbar theme.
        applyToolbarTheme(tintColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
    /**
     * Saves the list position and the playlist's playback state in the activity's preferences.
     */
    private void savePlaylistState() {
    	// Needs the layout manager. The list index is saved in any case, but the player state and
    	// current index only with a playlist.
    	if (layoutManager  != null) {
	    	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	
	    	// NO_POSITION means no row is fully visible, so it is stored as 0.
	    	if (index == RecyclerView.NO_POSITION) {
	    		index = 0;
	    	}
	
	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if (settings != null) {
	            SharedPreferences.Editor editor = settings.edit();
	            if (editor != null) {
	                editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
	                // commit writes synchronously, so refreshTrackList and onCreate read the new
	                // values right away.
	                editor.commit();
	            }
	        }
    	}
    }

}
