/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to AudioService for
 * playback, and keeps the seek bar, time labels, play/pause buttons and shuffle/repeat indicators
 * in step with that service. Track data comes from resource arrays. A permanent playlist is built
 * directly in onCreate. An expandable one is loaded or expanded in the background by
 * Audio214895_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into the shared
 * playlist field and hands to the service. Playback changes come back through AudioServiceReceiver
 * broadcasts and a one-second progress poll. Context menu entries set ringtone, notification or
 * alarm sounds after write-settings and storage permission steps, share text, open track info
 * dialogs filled by background tasks, and drive the audio cache. The player binding and the three
 * receivers are set up in onStart and released in onStop.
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
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-selection and
 * context-menu listener for the PlaylistAdapter rows, so all of those callbacks land in methods of
 * this class.
 */
public class Audio214895 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextListener {

	/**
	 * Dialog IDs passed to showDialog, then handled by onCreateDialog and onPrepareDialog;
	 * DIALOG_GETTING_TRACK_INFO shows a progress spinner while a task fetches data, and
	 * DIALOG_TRACK_INFO then shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult,
	 * where they choose the sound type that gets set.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Used with startActivityForResult for the system write-settings screen and handled in
	 * onActivityResult, a separate channel from the permission codes above.
	 */
	private static final int REQUEST_SET_FIRST_RINGTONE = 50;

	// Context menu group IDs
	private static final int CM_GROUP_SET_AS_RINGTONE = 1;
	/**
	 * Group IDs pick the action in onContextItemSelected, while each menu item ID carries the
	 * playlist position. onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6; the others are
	 * handled when a menu item with that group arrives.
	 */
	private static final int CM_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int CM_GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int CM_GROUP_SHARE_TRACK = 4;
	private static final int CM_GROUP_TRACK_INFO = 6;
	private static final int CM_GROUP_DOWNLOAD_ITEM_PLAY = 11;
	private static final int CM_GROUP_DOWNLOAD_ITEM = 12;
	private static final int CM_GROUP_CANCEL = 13;
	private static final int CM_GROUP_PLAY_NOW = 14;
	private static final int CM_GROUP_PLAY_AS_NEXT = 15;
	private static final int CM_GROUP_PAUSE_AFTER_THIS_TRACK = 16;
	private static final int CM_GROUP_STOP_AFTER_THIS_TRACK = 17;
	private static final int CM_GROUP_RESET_TRACK_POSITION = 18;
	private static final int CM_GROUP_DELETE_CACHED_ITEM = 19;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used as the maximum age of a saved playlist
	 * file when loading it.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
	
	// Application toolbar color
	private int toolbarColor;
	
	// Text shown in the track title view
	private String statusText;
		
	// Audio player service
	private AudioService audioService;
	/**
	 * audioService is set in playerConnection.onServiceConnected and cleared in onDestroy; it is
	 * null until the bind completes, which is why nearly every use is null-checked.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	// Audio cache service
	private AudioCacheService cacheService;
	
	// Audio cache service flag
	private boolean cacheServiceBound;
	
	// Ringtone service broadcast receiver
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Receives actions from the Playlist Manager service
	private PlaylistManagerReceiver playlistReceiver;

	// Task that syncs the Audio Cache Service state with this activity
	private CacheSyncTask cacheTask;
	
	// Track info view
	private View trackInfoView;

	// Track info
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo, read by onPrepareDialog, and written to and read from the saved
	 * instance state, so the info dialog can be rebuilt with the same text after the activity is
	 * recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it before showDialog,
	 * onPrepareDialog consumes it, and showTrackInfo, the progress dialog's cancel listener and
	 * onDestroy clear it; it is also saved as a parcelable.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from and saved to the instance state under "LastBad7Html". When it equals a live
	 * stream's URI, onPrepareDialog skips the metadata fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;
	
	static private boolean firstRun = true;
	

	//
	//------------------------------------------------------------------------
	//  Various interface settings
	//------------------------------------------------------------------------
	//
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	
	// Playlist recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Set while the instance is being retained for a configuration change
	private boolean retainingInstance;

	// Refresh menu item animation
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that arrived before the menu item existed;
	 * onCreateOptionsMenu starts the spinner when it sees the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	
	// Track info display
	boolean showingTrackInfo;

	/**
	 * Static, so a single reachability checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	
	
	//
	//--------------------------------------------------------------------
	//  Track items
	//--------------------------------------------------------------------
	//
	// Current playlist
	private Playlist playlist;
	
	private CacheStore cacheStore;
	
	// Seek bar for song position
	private SeekBar seekBar;

	// Track length text views
	private TextView currentTimeView;

	/**
	 * The time views, play/pause buttons and title view are looked up lazily on first use and then
	 * cached; onStop clears the title view and seek bar so they are looked up again.
	 */
	private TextView totalTimeView;

	// Text view for song title
	private TextView trackTitleView;

	// Play and pause buttons
	private ImageButton playButton;

	private ImageButton pauseButton;

	// For setting ringtones
	private int pendingRequestCode = -1;

	/**
	 * -1 in both fields means no sound request is pending. They keep the request across permission
	 * dialogs and the write-settings screen, and each exit path resets them.
	 */
	private int pendingItemIndex = -1;

	// Type of player to use for this podcast station
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 until onCreate asks AppInfo for the app title resource; it is used in share text when no
	 * track label is available.
	 */
	private int appTitleId = -1;
	
	// Toast display
	private Toast toast = null;
	
	// Theme
	private int activeTintColor = 0xDFFFFFFF;
	/**
	 * Starting values only; applyToolbarTheme in onCreate and onToolbarSwatchReady replace them.
	 * Active tint is used for controls and enabled modes, inactive tint for disabled modes.
	 */
	private int inactiveTintColor = 0xDFFFFFFF;
	
	// Set once the audio service is bound
	private boolean serviceBound = false;
	
	// Set to true while the service is being started but not yet bound
	private boolean serviceBindPending = false;
	

	// Flags for showing/hiding context menu items
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// Flags for showing/hiding options menu items
	private boolean shareActionEnabled = true;

	// Flag for blinking time text view
	private boolean blinkVisible = false;
	
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the UI
	 * thread; this is what lets showTrackInfo be called from task callbacks.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Rotation at creation time, read from the default display in onCreate.
	 */
	private int lastRotation = -1;

	//
	//--------------------------------------------------------------------
	//  Track info support for currently-selected item
	//--------------------------------------------------------------------
	//
	// Get information for the current track
	private String buildTrackLabel(AudioItem trackItem) {
		// Builds "title (artist, album, year)", dropping empty parts, then appends the URI for
		// remote items. For example, title "T", album "A", year "Y" and remote URI "u" give "T
		// (A, Y) u". Without a title the URI alone is used; with neither, the label is empty.
		String trackLabel = "";
		if (trackItem != null) {
			
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				trackLabel = title;
				
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;

				// An empty string counts as absent, the same as null, for each of the three parts.
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					
					StringBuilder sb = new StringBuilder(trackLabel);
					
					// Format: title (artist, album, year), skipping empty parts
					sb.append(" (");
					
					// A comma goes only between parts that are present. For example, artist "Ar"
					// with year "Y" and no album gives "(Ar, Y)".
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ").append(album);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					}
					else if (hasAlbum) {
						sb.append(album);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					}
					else if (hasYear) {
						sb.append(year);
					}

					sb.append(")");
					trackLabel = sb.toString();
				}
				
				// Only remote items get their URI appended; for a local asset or file the label
				// stops at the title part.
				if (trackItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel = trackLabel + " ";
					}
					trackLabel = trackLabel + trackItem.uri;
				}
			}
			else {
				// With no title the URI alone is the label. For a remote item this branch skips
				// the append step above, so the URI does not appear twice.
				String url = trackItem.uri;
				if (url != null && url.length() > 0) {
					trackLabel = trackItem.uri;
				}
			}
		}

		// The label is wrapped in the listening_to format; an empty label gives an empty string.
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	//
	//--------------------------------------------------------------------
	//  Read/write permissions
	//--------------------------------------------------------------------
	//
	// Check for read/write permissions before setting a track as the ringtone, notification sound, or alarm sound
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		// Stored first so the rationale dialog's callback and onRequestPermissionsResult know
		// which item and sound type to use once the user answers.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// Request permission from user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio214895.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, or any other button, drops the pending request
										// so a later onActivityResult cannot replay it.
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

				// The app will be notified of the result in onRequestPermissionsResult()
			}
		}
		else { // Permission already granted

			// Permission already held: dispatch at once. An unknown code does nothing, but the
			// pending state is still cleared below.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	//
	//--------------------------------------------------------------------
	//  Initialization
	//--------------------------------------------------------------------
	//

	
	// Loads the saved playlist unless it's older than the given age
	private void loadSavedPlaylist(long maxAgeInMillisecs) {
		// Asynchronous: the manager service gets the file name and the maximum age, and the result
		// arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.action.LOAD", null,
				this, Audio214895_PlaylistManager.class);
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214895_playlist.json");
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	// Fill in the track info from the item and its metadata and display it in a dialog
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {

		// Cleared at once, so the progress dialog's cancel listener, which only acts while
		// trackInfoTask is set, no longer acts, and onSaveInstanceState stops saving the pending
		// track.
		this.trackInfoTask = null;
		this.pendingTrack = null;
		
		if (uiHandler != null) {
			// The dialog work is posted to the UI thread through uiHandler, so callers on any
			// thread can use this method safely with respect to views.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					
					// Remove the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// Create track info and metadata
					
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String br = System.getProperty("line.separator");
						
						if (metadata.getStreamTitle().length() > 0) {
							// A non-empty stream title is placed under the item title after a
							// blank line; otherwise the item title alone is used.
							trackInfoTitle = trackItem.title + br + br + metadata.getStreamTitle();
						}
						else {
							trackInfoTitle = trackItem.title;
						}
						
						StringBuilder sbShoutcast = new StringBuilder();
						// A nonzero online value picks the online status string; the listener
						// counts and bitrate follow, one per line.
						sbShoutcast.append(metadata.online != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						sbShoutcast.append(br).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						sbShoutcast.append(br).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						sbShoutcast.append(br).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						sbShoutcast.append(br).append(getString(R.string.metadata_bitrate, metadata.bitrate));
						
						trackInfoShoutcast = sbShoutcast.toString();
					}
					else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three rows for every dialog built by this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					
					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isDifferentLastBad(trackItem.uri);
				}
			});
		}
	}
	
	//--------------------------------------------------------------------------

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// Shuffle only tints the existing icon with the active color; sequential resets the
			// drawable and tints it with the inactive color.
			switch (mode) {
				case SHUFFLE:
					indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	//--------------------------------------------------------------------------
	
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
		
		// The local playlist is shuffled directly, and then the service's list gets the same mode.
		if (this.playlist != null) {
			this.playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist svcPlaylist = (this.audioService != null)? this.audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately unless hasSameOrder reports it already
				// matches the local one just shuffled, so a list that already matches is not
				// shuffled a second time.
				if (this.playlist == null || !svcPlaylist.hasSameOrder(this.playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}
				
		updateShuffleIndicator(newMode);
		
		// Saved under PLAYLIST_MODE in a preference file shared with setRepeatMode;
		// loadShuffleMode reads it back. commit writes synchronously before the toast appears.
		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", newMode.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	//--------------------------------------------------------------------------

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain
				// repeat icon and differ only in tint.
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	//--------------------------------------------------------------------------

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		
		// The service and the local playlist both get the new mode, so it holds whichever list
		// ends up playing. It is then saved under REPEAT_MODE for loadRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);
		
		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", newMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	//--------------------------------------------------------------------------
	
	private void showConfirmDialog(String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		// Dismissing the dialog by back press or an outside tap calls cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}


	//--------------------------------------------------------------------------
	
	private void updatePlayPauseButtons(boolean playing) {

		// The pause button shows only while the service is playing this activity's playlist;
		// otherwise the play button shows. For example, when the service is playing another list
		// this screen still offers play. Exactly one of the two is visible.
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingCurrentPlaylist) this.playButton.setVisibility(View.GONE);
			else this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {			
			if (playingCurrentPlaylist) this.pauseButton.setVisibility(View.VISIBLE);
			else this.pauseButton.setVisibility(View.GONE);
		}
	}

	//--------------------------------------------------------------------------

	// True if the cache file for the given key exists
	private boolean hasCacheFile(String key) {
		// False when the cache service is not bound or the key is null or empty; otherwise the
		// file at the service's path for that key is checked on disk.
		return this.cacheService != null && key != null && key.length() > 0
				&& new File(this.cacheService.getPath(key)).exists();
	}
	
	//--------------------------------------------------------------------------

	private boolean isDifferentLastBad(String uri) {
		// A null URI gives false, so onPrepareDialog treats it like the stored URI and does not
		// start a fetch.
		return uri != null && !uri.equals(lastBadHtml);
	}

	//--------------------------------------------------------------------------

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}
	
	//--------------------------------------------------------------------------

	/**
	 * Save the request code and item index until the user responds
	 * @param requestCode	1, 2 or 3 (one of the REQUEST_xyz constants)
	 * @param itemIndex		Index of the item in the playlist
	 */
	private void requestSettingsPermission(int requestCode, int itemIndex) {
		// OK opens the system write-settings page for this package with request code 50.
		// onActivityResult then re-enters setSoundWithPermission with the saved values if the
		// grant is now present.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralsavel.dzikirdandoamp3"));
								startActivityForResult(intent, REQUEST_SET_FIRST_RINGTONE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	//--------------------------------------------------------------------------
	
	private static void applyPlaylistToService(Audio214895 activity, Playlist newPlaylist) {
		
		// Assign new playlist to service if needed
		if (activity.audioService != null && newPlaylist != null) {
			
			// The shared Playlist.prepare() step runs before the playlists are compared.
			Playlist currentPlaylist = activity.audioService.getPlaylist();
			if (currentPlaylist != null) {	
				Playlist.prepare();

				// This block runs when the service holds an object other than the activity's
				// current playlist. If it is a different playlist altogether, the method returns
				// and leaves the service untouched, so playback of another list is not replaced.
				if (!currentPlaylist.isSameAs((Object) activity.playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
						
					// Preserve the current track
					int currentTrack = currentPlaylist.getCurrentIndex();
					int newTrack = -1;
					
					// The service's index is kept only if the item there is still the service's
					// current item. Otherwise that item is looked up in the new list, first by
					// identity and then by URI. For example, if the playing item moves from index
					// 3 to index 5, newTrack becomes 5.
					if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
						
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							int i = newPlaylist.indexOf(currentItem);
							if (i == -1) {
								i = newPlaylist.indexOfUri(currentItem.uri);
							}
							newTrack = i;
						}
					}
					else {
						newTrack = currentTrack;
					}
					// -1 or an out-of-range result leaves the new list's index as it was.
					if (newPlaylist.isValidIndex(newTrack)) {
						newPlaylist.setCurrentIndex(newTrack);
					}
				}
					
				// The new list takes over the service's playback state before it replaces the old
				// list, and playback restarts from position 0.
				newPlaylist.playerState = activity.audioService.getState();
			}
			
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.startPosition = 0;
		}
	}

	//--------------------------------------------------------------------------
			
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so rapid messages replace its text instead of queuing one
			// toast after another.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	//--------------------------------------------------------------------------
	
	private void applyToolbarTheme(int overlayColor) {
		
		// An overlay of opaque white 0xFFFFFFFF means the active tint is taken from the
		// toolbar_theme attribute. If that attribute is missing, the active tint keeps its earlier
		// value.
		if (overlayColor == 0xFFFFFFFF) {
			int resId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.activeTintColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, resId));
			}
		}
		else {
			this.activeTintColor = overlayColor;
		}
		
		// The inactive tint defaults to the active one and is derived from the toolbar theme when
		// one is set.
		this.inactiveTintColor = this.activeTintColor;
		
		int resId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), this.activeTintColor);
		}
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeTintColor);
		}
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeTintColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator recolor them later according to the current mode.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeTintColor);
		}
	}

	//--------------------------------------------------------------------------

	private void startSetRingtone(int itemIndex, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, and for ringtones a phone-capable device. Each failure shows a long toast
		// naming the cause.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type needs hasPhoneService.
						boolean canProceed = hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE;

						if (canProceed) {
							// SetRingtoneService does the work, receiving the item, the playlist
							// folder and the type; its result comes back as a broadcast to
							// SetRingtoneReceiver.
							Intent intent = new Intent(Audio214895.this, SetRingtoneService.class);
							intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(Audio214895.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio214895.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio214895.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio214895.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio214895.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	//--------------------------------------------------------------------------
	
	private void setTotalTimeText(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	//--------------------------------------------------------------------------

	private void playTrack(int trackIndex) {
		
		// The local index is set first, and the item is then read from the adapter at that index.
		// With no adapter or no item, nothing is sent to the service.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = (adapter != null)? adapter.getItem(trackIndex) : null;
		if (item != null) {
			
			if (this.audioService != null) {

				// Assign playlist to service
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
				
				// Need to send intent to service for ACTION_PLAY
				Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio214895.this, this.audioService.getClass());
				intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Look up the track title view again on the next update
				this.trackTitleView = null;
				
				// Start observing changes to the audio service
				if (this.serviceBound == false) {
					this.serviceBindPending = true;
					bindService(intent,  this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	
	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	//--------------------------------------------------------------------------
	
	private static String getEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//--------------------------------------------------------------------------
	
	private String getTypeName(int type) {
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException. Callers pass only those three.
		String typeName = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	//--------------------------------------------------------------------------


	private void setTrackTitle(String text) {
		// statusText keeps the text so it can be saved in the instance state and compared against
		// no_track by the service receiver.
		this.statusText = text;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	
	//--------------------------------------------------------------------------
	//
	//  App Menu
	//	
	
	// Expand the playlist in a background service
	private void expandPlaylist() {
		// An empty playlist with this screen's ID, the saved modes and the class name is
		// registered as the manager's current playlist. The EXPAND intent then passes the four
		// resource arrays, and the manager fills the list, saves it, and broadcasts
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio214895_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio214895/playlist_691875_633959_214895";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = this.getClass().getName();

		Audio214895_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214895_track_files);
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214895_track_titles);
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214895_track_descriptions);
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214895_track_types);
		
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214895_playlist.json");
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts at once, or is deferred until the menu exists; PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING status stops it.
		showRefreshAction();
	}
	
	//--------------------------------------------------------------------------
	
	// Refresh the playlist view
	private void refreshPlaylistView() {
		
		if (this.recyclerView != null) {
			
			// The adapter is created on the first call; later calls only swap in the current
			// playlist.
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						this.playlist,
						R.layout.audio_list_row_audio214895));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Restores the scroll row that savePlaylistState stored under "listIndex" in this
			// activity's own preferences, defaulting to the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// Update the service if a refresh is pending
			if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
				
				boolean serviceIsPlayingList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !serviceIsPlayingList))
				{
					playTrack(0);
				}
				this.pendingRefresh = false;
			}
		}
	}
	
	//--------------------------------------------------------------------------
	
	private Playlist.RepeatMode loadRepeatMode() {
		
		// Reads the mode saved by setRepeatMode and defaults to OFF when nothing has been saved.
		// The preference file is the one setPlaylistMode also uses.
		SharedPreferences prefs = getSharedPreferences(
				"com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	//--------------------------------------------------------------------------
	
	private Playlist.ShuffleMode loadShuffleMode() {
		// Reads the mode saved by setPlaylistMode and defaults to SEQUENTIAL when nothing has been
		// saved.
		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	//--------------------------------------------------------------------------

	private void savePlaylistState() {

		if (this.layoutManager != null) {
			// NO_POSITION when no row is completely visible, for example with an empty list or a
			// row taller than the screen. 0 is stored in that case.
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					// Player state and the current index are saved next to the scroll row when a
					// playlist exists. Nothing is saved before the layout manager is created.
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------

	private boolean isPlayingCurrentPlaylist() {
		// False whenever the service is unbound or there is no playlist. Otherwise the answer
		// comes from Playlist.isSamePlaylist, not from object identity.
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	//-------------------------------------------------------------------------------------------------

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 there is no runtime write-settings grant, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	//-------------------------------------------------------------------------------------------------

	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no phone, as on a Wi-Fi-only tablet; a missing
		// TelephonyManager still counts as a phone.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	//--------------------------------------------------------------------------
	//
	//  App UI Actions (called on the app menu)
	//
	
	private void showRefreshAction() {

		// The refresh item's icon is swapped for an indeterminate progress layout. If the menu has
		// not been built yet, the request is kept in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}
	
	//--------------------------------------------------------------------------

	private void hideRefreshAction() {

		// Clearing the action view brings back the item's icon. The flag is reset so a later menu
		// rebuild does not restart the spinner.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}	
		this.startProgressWhenReady = false;
	}
	
	//--------------------------------------------------------------------------
	
	private void updateSeekBar() {

		// Looked up on every call because onStop sets seekBar to null.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			
			// The bar is disabled unless the service is bound and playing this playlist, so a drag
			// here cannot seek another list's track.
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
			}
			else {
				
				this.seekBar.setEnabled(true);
				
				if (this.audioService.hasTrack()) {
					
					// Initialize max, song title view, progress and time text
					// before adding a seek bar listener and polling for progress updates
					
					// Length of the loaded track
					this.seekBar.setMax(this.audioService.getDuration());

					// Set song title if the view isn't known yet
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getTrackTitle());
					}
					
					// Set initial seek bar position and time duration text
					int currentPosition = this.audioService.getPosition();
					// -1 means the position is unknown, and the bar and label show 0 and "0:00".
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalTime = this.audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}
						
					// Poll progress every 1000ms while playing
					if (this.audioService.isPlaying()) {
						// Starts the progressUpdater loop, which posts itself again each second
						// while the service keeps playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				
				// Respond to user taps and swipes on this seek bar
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser) {
						
						// Only user drags seek. Programmatic setProgress calls from the updater
						// and the receivers have fromUser false, which avoids seek feedback.
						if (fromUser && audioService != null) {
							// Checked again at drag time because the service may switch playlists
							// after the bar was enabled; the time label follows the drag either
							// way.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(formatTime(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Update the play and pause buttons
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}
	
	private void savePlaylist() {
		// The manager reads the list from its static current-playlist slot, so it is set before
		// the SAVE intent is sent; PLAYLIST_SAVED is ignored by the receiver.
		Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.action.SAVE", null,
				this, Audio214895_PlaylistManager.class);
		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214895_playlist.json");
		Audio214895_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	//--------------------------------------------------------------------------
	
	//
	// Called when a track in the list is selected
	// Implements OnTrackSelectedListener
	//
	
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as -1 for a row with no adapter position, are ignored.
		if (position >= 0) {

			playTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateTrackContextMenu(
			ContextMenu menu,
			int position) {
		
		// Each entry's item ID is the row position, so onContextItemSelected can recover the
		// track; the group ID picks the action.
		if (this.playlist != null) {
			
			if (this.playlist.isValidIndex(position)) {
						
				AudioItem trackItem = this.playlist.getItem(position);
				
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(CM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// "Set as Ringtone"
				if (this.ringtoneMenuEnabled && hasPhoneService()) {
					menu.add(CM_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				
				// "Set as Notification Sound"
				if (this.notificationMenuEnabled) {
					menu.add(CM_GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				
				// "Set as Alarm Sound"
				if (this.alarmMenuEnabled) {
					menu.add(CM_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				// "Share" 
				if (this.shareMenuEnabled) {
					menu.add(CM_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
				}

			}
		}
	}
	
	//
	//
	// Methods for Android
	//
	//

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214895_activity_title);
	}
	
	//--------------------------------------------------------------------------
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	//--------------------------------------------------------------------------

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	//--------------------------------------------------------------------------

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	//--------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The write-settings screen's result code is not consulted; canWriteSettings is checked
		// directly. If writing is now allowed and a request is pending, the flow moves on to the
		// storage permission step; otherwise the request is dropped.
		switch (requestCode) {
			case REQUEST_SET_FIRST_RINGTONE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else {
					this.pendingRequestCode = -1;
					this.pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	//--------------------------------------------------------------------------
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//--------------------------------------------------------------------------
	
	//
	// Implements View.OnClickListener for the ImageButton views
	//
	@Override
	public void onClick(View view) {
		
		if (view != null) {
			int viewId = view.getId();
			// Play hands the local playlist to the service and plays its current index, or 0 when
			// there is no playlist, with player type 0.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					
					// Assign playlist to service
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					
					Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio214895.this, this.audioService.getClass());
					intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			
			else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio214895.this, this.audioService.getClass());
					startService(intent);
				}
			}
			
			else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, Audio214895.this, this.audioService.getClass());
					startService(intent);
				}
			}
			
			else if (viewId == R.id.prev) {
				// When the service plays this list, it moves to the previous track. Otherwise only
				// the local index moves and the list redraws; nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, Audio214895.this, this.audioService.getClass());
					startService(intent);
				}
				else if (this.playlist != null) {

					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio214895.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				// The next button mirrors the previous button, advancing with reason MANUAL when
				// the service is on another list.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, Audio214895.this, this.audioService.getClass());
					startService(intent);
				}
				else if (this.playlist != null) {

					this.playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio214895.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				
				// The toggle reads the saved mode rather than the playlist field, so it works even
				// before a playlist exists.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Each tap moves the repeat mode one step through the cycle OFF → ONE_TRACK →
				// ALL_TRACKS → OFF, with a toast for each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}	
	}

	//--------------------------------------------------------------------------

	//
	//  Called when user selects an item from the context menu
	//
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		// The item ID is the playlist position; -1 marks an entry not built from a row and goes to
		// the superclass.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {

			switch (item.getGroupId()) {

				case CM_GROUP_SET_AS_RINGTONE:
					if (this.ringtoneMenuEnabled) {
						// If system settings cannot be written yet, the user first goes through
						// requestSettingsPermission; otherwise the flow goes straight to the
						// storage permission check.
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_SET_RINGTONE, itemIndex);
						}
						else {
							requestSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
						}
					}
					break;

				case CM_GROUP_SET_AS_NOTIFICATION:
					if (this.notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_SET_NOTIFICATION, itemIndex);
						}
						else {
							requestSettingsPermission(REQUEST_SET_NOTIFICATION, itemIndex);
						}
					}
					break;

				case CM_GROUP_SET_AS_ALARM_SOUND:
					if (this.alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_SET_ALARM, itemIndex);
						}
						else {
							requestSettingsPermission(REQUEST_SET_ALARM, itemIndex);
						}
					}
					break;

				// The share text is the track label, or "listening to" plus the app name when the
				// label is empty, sent as a plain-text ACTION_SEND. A missing playlist or item
				// shows an error toast instead.
				case CM_GROUP_SHARE_TRACK:
					if (this.shareMenuEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem playItem = this.playlist.getItem(itemIndex);
							if (playItem != null) {
								String sharedText = buildTrackLabel(playItem);
								if (sharedText.length() == 0) {
									// Use the app name by default
									sharedText = getString(R.string.listening_to, AppInfo.getName(this, this.appTitleId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedText);
							}
							else {
								Toast.makeText(Audio214895.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio214895.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case CM_GROUP_TRACK_INFO:
					if (this.playlist != null) {

						AudioItem infoItem = this.playlist.getItem(itemIndex);
						if (infoItem != null) {
							infoItem.type.isLiveStream();
							// Stored before showDialog because onPrepareDialog reads pendingTrack
							// to choose and start the fetch task.
							this.pendingTrack = infoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				//
				//  Audio caching menu items
				//

				case CM_GROUP_DOWNLOAD_ITEM_PLAY:
					if (this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(itemIndex);
						if (downloadItem != null) {
							// Only downloadable items that are not live streams are cached. A
							// bound cache service is called directly; otherwise the service is
							// started with a DOWNLOAD intent, with autoplay on for this group.
							if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {

								if (this.cacheService != null) {
									this.cacheService.download(downloadItem.uri, false, true);
								}
								else {
									Intent downloadIntent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", downloadItem.uri);
									downloadIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case CM_GROUP_DOWNLOAD_ITEM:
					if (this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(itemIndex);
						if (downloadItem != null) {
							if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {

								if (this.cacheService != null) {
									this.cacheService.download(downloadItem.uri, false, false);
								}
								else {
									Intent downloadIntent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", downloadItem.uri);
									downloadIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;

				case CM_GROUP_CANCEL:
					// Cancelling needs the bound cache service; without one the entry does
					// nothing.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem cancelItem = this.playlist.getItem(itemIndex);
						if (cancelItem != null) {
							this.cacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;

				// Both the play-now and play-as-next groups start the chosen track at once through
				// playTrack.
				case CM_GROUP_PLAY_NOW:
					playTrack(itemIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case CM_GROUP_PLAY_AS_NEXT:
					playTrack(itemIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case CM_GROUP_PAUSE_AFTER_THIS_TRACK:
					if (this.audioService != null && this.playlist != null) {
						boolean serviceOverride = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						// Acts only when the service is playing this list and the chosen row is
						// its current track. It then sends the pause intent at once, with autoplay
						// off and position 0.
						if (serviceOverride && this.playlist.isCurrentIndex(itemIndex)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);

							Intent intent = new Intent(this.audioService.getPauseAction(), null,
									Audio214895.this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;

				case CM_GROUP_STOP_AFTER_THIS_TRACK:
					if (this.audioService != null && this.playlist != null) {
						boolean serviceOverride = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						if (serviceOverride && this.playlist.isCurrentIndex(itemIndex)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);

							Intent intent = new Intent(this.audioService.getStopAction(), null,
									Audio214895.this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;

				case CM_GROUP_RESET_TRACK_POSITION:
					if (this.audioService != null && this.playlist != null) {
						boolean needUpdate = false;
						boolean serviceOverride = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						// For the service's current track, the player seeks to 0 and the cached
						// progress is zeroed; for any other row only the cached progress is
						// zeroed, and only when the cache service is bound. The list redraws when
						// something changed.
						if (serviceOverride && this.playlist.isCurrentIndex(itemIndex)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);

							this.audioService.seekTo(0); // set current position to 0
							if (this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
							}
							needUpdate = true;
						}
						else if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
							needUpdate = true;
						}

						if (needUpdate) {
							RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CM_GROUP_DELETE_CACHED_ITEM:
					if (this.playlist != null) {
						AudioItem cachedItem = this.playlist.getItem(itemIndex);
						if (cachedItem != null) {
							// Like the download entries, a bound cache service is called directly;
							// otherwise a DELETE intent starts the service with the item's URI.
							if (this.cacheService != null) {
								this.cacheService.deleteItem(cachedItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", cachedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					// Unknown groups return the superclass result without going through the
					// handled flag.
					return super.onContextItemSelected(item);
			}

			// Every known group counts as handled, even when a guard left it doing nothing.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	//-------------------------------------------------------------------------------------------------

	/**
	 * MONITOR AUDIO SERVICE CHANGES
	 * Makes things shown on this screen update when the audio service is connected.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				ComponentName name,
				IBinder iBinder) {

			// The binder carries a reference to the service, and get() resolves it to the running
			// instance.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			
			//
			// Sync the UI with audio service state
			//

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			// Connect to the playlist that the service is currently using
			if (playlist != null && audioService != null) {
				
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no list or an empty list gets the activity's list. If the service
				// already holds the same playlist, the activity adopts the service's instance, so
				// both share one object and the adapter shows the service's state. A different
				// list is left alone.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					
					// Give the service the activity playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				
				// A refresh deferred until binding starts track 0 now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// Load the last playlist mode for this activity
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	//
	//	Monitors Audio Cache service state
	//
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				ComponentName name,
				IBinder iBinder) {

			// The same binder pattern as playerConnection; the service is then pointed at this
			// screen's cache file, "Audio214895_cache.dat".
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;

			cacheService.selectFile("Audio214895_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheServiceBound = false;
			cacheStore = null;
		}

	};
	
	//--------------------------------------------------------------------------
	//
	//	Blink the current time text when paused
	//
	
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {

			// Each tick flips the label's visibility and then the flag, so successive ticks
			// alternate between visible and invisible. The receivers make the label visible again
			// when they stop the timer.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	//--------------------------------------------------------------------------
	//
	//	Update song position
	//
	
	// Runs on UI thread
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			// Runs on the UI thread through seekBar.postDelayed. The loop ends when the service
			// stops playing or when seekBar is null, which onStop arranges.
			if (audioService != null) {
				
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					}
					else {
						// A -1 position is passed to the bar as is, and the label shows "0:00".
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					// Update every 1000ms
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//-------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio214895_activity_title);

		// Music controls are inflated from a view stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root view with whatever id the music_controls
			// layout gives it.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		// Shuffle and repeat indicators
		
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		
		ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}
		
		// RecyclerView
		
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		if (appTitleId == -1) {
			this.appTitleId = AppInfo.getAppTitleId(this);
		}
		
		//
		// Load saved instance values
		//

		boolean gettingTrackInfo = false;
		// The info dialog is treated as still in use if it was showing or a fetch was pending;
		// that choice sets the saved playlist's maximum age below.
		if (savedInstanceState != null) {
			
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfo = this.showingTrackInfo;
			
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = gettingTrackInfo || this.pendingTrack != null;


			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			// The saved title text is shown again before the service reports a new one.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
			
		this.pendingRefresh = false;
		// When the manager is not busy, this decides whether the playlist is expandable. An
		// expandable list is loaded in the background and needs the refresh action. A permanent
		// list is built now from the four resource arrays, with the saved modes, and shown at
		// once.
		if (!Audio214895_PlaylistManager.isLoadingOrExpanding(this)) {
			
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214895_track_types, R.array.Audio214895_track_files);
			
			if (this.playlistExpandable) {
				// This is an expandable playlist
				this.needRefreshAction = true;

				// Load the saved playlist unless it's over a day old; while track info is shown, accept any age
				long maxPlaylistAgeMillisecs = !this.showingTrackInfo && !gettingTrackInfo ? MILLISECS_PER_DAY : 0;
				loadSavedPlaylist(maxPlaylistAgeMillisecs); // do this in the background
			}
			else { // Permanent playlist
				
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.playlistId = "Audio214895/playlist_691875_633959_214895";

				Playlist.PlaylistBuilder trackBuilder = pb.addTracks(
						this,
						R.array.Audio214895_track_files,
						R.array.Audio214895_track_titles,
						R.array.Audio214895_track_descriptions,
						R.array.Audio214895_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.className = this.getClass().getName();
				this.playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		}
		else {
			
			// While the manager is loading or expanding, its result arrives by broadcast. On a
			// fresh start the expandable flag is recomputed, and a running expansion shows the
			// spinner.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214895_track_types, R.array.Audio214895_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			if (Audio214895_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContent);
		
		// Get initial screen orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		
		// Opaque white asks applyToolbarTheme to take the tints from the toolbar theme until the
		// real swatch arrives in onToolbarSwatchReady.
		this.applyToolbarTheme(0xFFFFFFFF);
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so the dialog is not
							// rebuilt after a configuration change.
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
				
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only while a task is running. It cancels the task and calls
						// removeDialog so the spinner is discarded rather than kept for reuse.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share
		if (this.shareActionEnabled) {
			// Share is always shown as a toolbar action with the share icon; when sharing is
			// disabled the item is removed.
			MenuItem shareButton = menu.findItem(R.id.share);
			if (shareButton != null) {
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareButton != null) {
					shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareButton.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Refresh
		if (this.needRefreshAction) {
			// The refresh item is kept only for expandable playlists and stored so
			// showRefreshAction and hideRefreshAction can swap its action view; a spinner
			// requested earlier starts now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	//-------------------------------------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The info task is cancelled and the pending track and service reference dropped when the
		// activity is destroyed.
		if (trackInfoTask != null) { 
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}
	
	//-------------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.share:
			// Show a chooser dialog that lets the user share this podcast
			String sharedText = "";
			// Share text prefers the service's current track title unless it equals the no_track
			// string, and appends a remote URI. For example, title "T" and URI "u" give the
			// listening_to text for "T", a space, then "u". Otherwise the local current item's
			// label is used, and finally the app name.
			if (this.audioService != null && this.audioService.hasTrack()) {
				
				String trackTitle = this.audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (sharedText.length() > 0) {
						sharedText = sharedText + " ";
					}
					sharedText = sharedText + currentItem.uri;
				}
			}
			else if (this.playlist != null) {
				int currentTrack = this.playlist.getCurrentIndex();
				if (currentTrack != -1) {
					sharedText = buildTrackLabel(this.playlist.getCurrentItem());
				}
			}

			if (sharedText.length() == 0) {
				// Use the app name by default
				sharedText = getString(R.string.listening_to, AppInfo.getName(this, appTitleId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio214895.this, this.audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// once the expanded list arrives.
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle entries leave handled false, so the superclass also sees them after the
			// mode changes.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			// Repeat entries are applied and marked handled only when a playlist exists.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(Audio214895.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	//-------------------------------------------------------------------------------------------------

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row and player state are saved each time the screen leaves the foreground.
		savePlaylistState();
		this.retainingInstance = false;
	}

	//-------------------------------------------------------------------------------------------------

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			
			// Runs on each showDialog. Each section is set to GONE when its text is empty, and the
			// title falls back to track_has_no_title.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				
				// Set title
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Set artist
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				// Set album
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				// Set year
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				
				// Set metadata
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				
				// Set description
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore scroll position
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			
			final AudioItem trackItem = this.pendingTrack;
			if (trackItem != null) {
				// A live stream fetches metadata for its URI unless the URI equals lastBadHtml; in
				// that case empty metadata is shown right away.
				if (trackItem.type.isLiveStream()) {
					
					if (isDifferentLastBad(trackItem.uri)) { // Live stream
						
						this.pendingTrack = trackItem;

						MetadataFetchTask.ResultListener callback = new Audio214895$16(this, trackItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {
							trackItem.uri
						});
					}
					else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				}
				else { // Asset or file
					this.pendingTrack = trackItem;
					TrackInfoCallback callback = new Audio214895$17(this, trackItem);
					
					// An asset is opened at folder/uri and handed to AssetInfoTask. If opening
					// fails, the task and pending track are cleared and a post shows the dialog
					// with empty metadata.
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetTask;

						try {
							String fileName = trackItem.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// With folder "f" and uri "a.mp3" the asset path is "f/a.mp3"; a null
							// or empty folder, or a playlist not loaded yet, gives "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { // ../category/filename
									getAssets().openFd(assetPath)
							});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						// Any other item is read from its URI by FileInfoTask.
						FileInfoTask fileTask = new FileInfoTask(callback);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[] {
							trackItem.uri
						});
					}
				}
			}
			else { // pendingTrack was cleared while the dialog was shown
				// With no pending track, for example when the fetch was cleared before the dialog
				// was shown again, the progress dialog is removed on a later UI pass.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// Remove the progress dialog
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				
				// The radio items are checked from the saved modes, so the menu matches what the
				// indicators show.
				int selectedShuffleModeId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				
				item = subMenu.findItem(selectedShuffleModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}			
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int selectedRepeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedRepeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedRepeatModeId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						selectedRepeatModeId = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(selectedRepeatModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}


	//--------------------------------------------------------------------------
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					// Permission was granted, so set the ringtone.
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}

			case REQUEST_SET_NOTIFICATION: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted, so set the notification sound.
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			}

			case REQUEST_SET_ALARM: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted, so set the alarm sound.
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);

				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including codes passed to the superclass, so a stale
		// item index never carries over to a later request.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Reload or expand the playlist if it's expandable
		if (this.playlistExpandable) {
			
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio214895_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadSavedPlaylist(MILLISECS_PER_DAY); // Load playlist if older than a day
			}
		}
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	//--------------------------------------------------------------------------
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// retainingInstance is set here and cleared in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//--------------------------------------------------------------------------
	//
	//	Save track info and UI state
	//
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingTrack is written only when set; onCreate then reads null and starts no fetch.
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		// The scroll offset is captured only while the info dialog is showing; otherwise the key
		// is absent and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// These keys must match the ones onCreate reads, or the restored dialog and refresh state
		// come back empty.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	//--------------------------------------------------------------------------
	//
	//  Loads preferences, binds the audio service and registers receivers
	//
	
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from the preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if not already bound
		if (!this.serviceBound && !this.serviceBindPending) {
			
			this.serviceBindPending = true;
			Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.audio.action.START", null, Audio214895.this, AudioService.class);
			intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		//
		// Register for audio service events
		//
		
		if (this.audioServiceReceiver == null) {

			// Receivers are created only when their field is null, and onStop nulls the fields
			// after unregistering, so each start registers each receiver once.
			IntentFilter audioFilter = new IntentFilter("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}

		//
		// Register for ringtone events
		//
		
		if (this.ringtoneReceiver == null) {

			IntentFilter ringtoneFilter = new IntentFilter("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null) {

			IntentFilter playlistFilter = new IntentFilter("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		
		//
		// Watch for song change
		//
		
		updateSeekBar();
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable playlist whenever the user leaves this activity
		if (this.playlistExpandable && !Audio214895_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// A bind still in progress is also undone, and both flags reset so the next onStart binds
		// afresh.
		if (this.serviceBound || this.serviceBindPending) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// Views are dropped so they are looked up again after restart. Nulling seekBar also ends
		// the progressUpdater loop, and the refresh spinner is stopped.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int overlayColor) {
		// An opaque white swatch leaves the controls background unchanged; the overlay color still
		// sets the tints.
		if (swatchColor != 0xFFFFFFFF) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		
		this.applyToolbarTheme(overlayColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	//
	//-------------------------------------------------------------------------------------------------
	//  SetRingtoneService broadcast receiver
	//-------------------------------------------------------------------------------------------------
	//
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Both the success and the error broadcast from SetRingtoneService are received but
			// not acted on.
			if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action to take
			}
			else if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR".equals(action)) {
				// No action to take
			}
		}
	}

	//--------------------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed against the old playlist before it is replaced: true when the service
				// has no list or is playing the same one, so the new list may take its place.
				boolean serviceOverride = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve current settings
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				// Make sure the new playlist gets put in place
				Playlist managerPlaylist = Audio214895_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Order matters: the list is handed to the service with its index carried
					// over, then the view and indicators are refreshed and the list is saved back
					// to the file. Only then does serviceOverride reassign it with position 0.
					applyPlaylistToService(Audio214895.this, playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();

					// Use new playlist if service matches old one
					if (serviceOverride) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The seek bar is synced, and a paused service on this list makes the time
					// label blink.
					updateSeekBar();

					// Blink while paused
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			else if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand the playlist in the background
				expandPlaylist();
			}

			else if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but without saving, since the EXPAND intent asked
				// the manager to save. The spinner stops even when no list came back.
				boolean serviceOverride = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve current settings
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				// Make sure the new playlist gets put in place
				Playlist managerPlaylist = Audio214895_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(Audio214895.this, playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Use new playlist if service matches old one
					if (serviceOverride) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}

			else if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action to take
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214895.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The STATUS extra is parsed by name into PlaylistStatus; only ERROR_EXPANDING
				// stops the spinner, and other errors leave the UI as it is.
				String statusText = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	//--------------------------------------------------------------------------
	//  AudioService broadcast receiver
	//
	//  Receives notifications when the audio player's state changes.
	//--------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Playback is active if the playlist being played is the same one assigned to the adapter
			if (isPlayingCurrentPlaylist()) {

				//
				// Handle media player state changes
				//

				if ("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED".equals(action)) {

					String stateString = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.STATE");
					intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);

					// Stopped resets the bar, the time and the buttons, stops blinking, and blanks
					// the title unless it shows no_track. Playing restarts polling through
					// updateSeekBar. Paused starts the blink.
					switch (AudioService.PlaybackState.valueOf(stateString)) {

					case Stopped:

						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Reset the time duration field
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						// Stop blinking
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:

						updateSeekBar();
						updatePlayPauseButtons(true);

						// Stop blinking
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:

						updatePlayPauseButtons(false);

						// Blink while paused
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Preparing takes the title from the service and passes true so the pause
					// button shows while loading; it also stops blinking and resets the bar and
					// the time.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);

						// Stop blinking
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset the progress bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// Reset the time duration field
						setCurrentTimeText("0:00");
						break;

					default:
						break;
					}

					// Refresh the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				//
				// Service is telling us that the position changed
				//

				else if ("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {
						// Without a SEEK_POSITION extra the bar moves to 0 and the time shows
						// "0:00".
						int seekPosition = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					}
				}

				//
				// Handle current playing text sent by AudioService
				//

				else if ("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlayingText = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes no_track. Text arriving while the service is
					// stopped and the title is not no_track is blanked.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					else {
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				}

				//
				// Track changes need no handling here
				//

				else if ("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED".equals(action)) {
				}

				//
				// Handle errors detected by AudioService
				//

				else if ("com.ralsavel.dzikirdandoamp3.broadcast.ERROR".equals(action)) {

					String errorMessage = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE");

					// An error message replaces the title text; a missing message changes nothing.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * Asynchronously resets cache entries whose files are missing and syncs
	 * cache item states with the audio service, then refreshes the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity field is read without a null check, so it must be set before execute;
		 * doInBackground reads the activity's playlist and services from the worker thread.
		 */
		Audio214895 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean needUpdate = false;

			// Runs only with both a playlist and a bound cache service; otherwise the result is
			// false and the list is not redrawn.
			if (activity.playlist != null && activity.cacheService != null) {

				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					boolean serviceOverride = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// The track the service is playing if it's using this playlist
					AudioItem svcTrack = serviceOverride ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Update each item's cache status
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; ++i) {

						// Cancellation is checked before each item, so onStop's cancel stops the
						// loop at the next item.
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String key = item.uri;
							boolean isItemServiceTrack = item.matches(svcTrack);

							// Does the item have cache data?
							if (activity.cacheService.hasItem(key)) {

								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded) {

									// Reset the entry if its cached file is missing
									boolean needToReset = !(cachingEnabled && activity.hasCacheFile(key));
									if (needToReset) {
										activity.cacheService.setItemDownloaded(key, false);
										needUpdate = true;
									}
								}

								// Is the item queued but in the wrong status?
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued downloadable non-live items are
								// enqueued again so their downloads start.
								if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Enqueue to start the download task
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {

									// A PLAYING or STREAMING entry for any track the service is
									// not playing from this list becomes STOPPED.
									if (!serviceOverride || !isItemServiceTrack) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}

							//
							// Check if service has this item
							//

							if (serviceOverride && isItemServiceTrack) {

								// Update the cache service's status for the current track
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
										needUpdate = true;
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
										needUpdate = true;
									}
								}

								// Reflect pause state in the cache service
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else { // service not running
					// Without a bound audio service, only the downloaded-file check runs for each
					// item.
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; i++) {

						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String key = item.uri;
							if (activity.cacheService.hasItem(key)
									&& activity.cacheService.getItem(key).downloaded
									&& !(cachingEnabled && activity.hasCacheFile(key))) {
								activity.cacheService.setItemDownloaded(key, false);
								needUpdate = true;
							}
						}
					}
				}
			}

			// Boxed because the task is raw-typed; onPostExecute unboxes it.
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onPostExecute(Object needUpdate) {
			// Refresh the adapter if the task wasn't cancelled and at least one item changed
			if (!isCancelled() && (boolean) (Boolean) needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	//
	//  AudioCacheService broadcast receiver
	//
	//--------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

}
