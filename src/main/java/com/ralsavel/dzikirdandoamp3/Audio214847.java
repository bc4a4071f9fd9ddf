/*
 * Runs a music player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat commands to a bound AudioService through
 * start intents. onStart binds the player service and registers receivers for player, ringtone and
 * playlist-manager broadcasts, and onStop undoes both. While the service holds this screen's
 * playlist, those broadcasts update the seek bar, the title, the play and pause buttons, and a
 * blinking time display. The playlist field is handed to the service whenever a playlist is
 * played, loaded or expanded. Shuffle and repeat modes live in shared preferences, so they survive
 * reloads. Per-track context menus offer sharing, cache actions, a track-info dialog filled by
 * background tasks, and setting a track as a sound, which first walks through the write-settings
 * and storage permission steps.
 */
package com.ralsavel.dzikirdandoamp3;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio214847 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextListener
{
	private static boolean initialized = true;
	/**
	 * One reachability checker is shared by all instances of this screen and queried by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Ids for the showDialog mechanism: 2 is the finished track-info dialog and 3 is the progress
	 * dialog shown while the info is fetched. onCreateDialog builds both dialogs and
	 * onPrepareDialog fills them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It stays
	 * apart from the permission request codes 1 to 3, which name the sound type.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * The trackInfo fields hold the text shown by DIALOG_TRACK_INFO. fillTrackInfo or the
	 * TrackInfoCallback fills them, onSaveInstanceState saves them and onCreate restores them, so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Last text passed to setTrackTitle, saved across recreation. The stop and now-playing
	 * handlers compare it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * The track whose info is being fetched. It is non-null while the progress dialog is up and is
	 * saved as a parcelable, so the fetch can restart after recreation.
	 */
	AudioItem pendingTrack;
	boolean showingTrackInfo;
	private boolean configChanging;
	/**
	 * Vertical scroll of the info dialog's description. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Set by playerConnection. It stays null until the first bind completes, so every user checks
	 * it before calling into the service.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStateTask cacheTask;
	TrackInfoTask infoTask;
	private CacheStore cacheRequest;
	/**
	 * hasNewHtml compares this with a stream uri. Being volatile, a value written on another
	 * thread is seen by the main thread.
	 */
	volatile String lastHtml;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * The string id of the app's label, filled in by onCreate. -1 means not yet resolved, or a
	 * label that is not a string resource.
	 */
	int appTitleId = -1;
	private int toolbarColor;
	/**
	 * Permission flow state: the sound-type request code (1 ringtone, 2 notification, 3 alarm) and
	 * the playlist index it applies to. They are held across the rationale dialog, the settings
	 * screen and the permission prompt; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private int displayRotation = -1;
	private PlayerType currentPlayerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colors for the controls. Both start as a translucent white and are replaced by
	 * applyThemeColors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * When true, track 0 is played at the next point where both a bound service and a playlist
	 * exist; the flag is cleared once used.
	 */
	private boolean autoplayPending;
	private boolean playlistExpandable;
	/**
	 * serviceBound turns true in onServiceConnected. serviceStarting marks a bind that was issued
	 * but has not connected yet, so onStart does not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Whether the refresh action belongs in the options menu; it is set for an expandable
	 * playlist.
	 */
	private boolean needRefresh;
	/**
	 * Set when a refresh animation is requested before the menu item exists. onCreateOptionsMenu
	 * starts the animation once refreshMenuItem is found.
	 */
	private boolean progressPending;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean blinkVisible = false;
	private boolean shareInMenu = true;
	private boolean cacheBound;
	/**
	 * The refresh menu item. It is non-null only while the built menu includes it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Player service connection. On connect it stores the service, syncs the seek bar, starts the
	 * blink if playback is paused, reconciles the two playlists and restores the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder boundService)
		{
			// The binder carries a reference to the service object, so the service is then called
			// directly.
			audioService =
				(AudioService) (((ServiceBinder<?>)boundService).serviceReference.get());
			serviceBound = true;
			updateSeekBar();

			// A paused service blinks the current time.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
				{
					blinkTask.start();
				}
			}

			// Reconciles the playlists. A service with an empty playlist gets this screen's
			// playlist without autoplay. A service already holding the same playlist is adopted,
			// so the screen shows the service's current index and state. A service on a different
			// playlist is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				if ((currentPlaylist == null) ||
					(currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						// Both sides now share one Playlist object, and the adapter is switched to
						// it as well.
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// Autoplay waits for the connection because playTrack needs audioService to send
				// its intent.
				if (autoplayPending)
				{
					playTrack(0);
					autoplayPending = false;
				}
			}

			// The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder boundService)
		{
			cacheService =
				(AudioCacheService) (((ServiceBinder<?>)boundService).serviceReference.get());
			cacheBound = true;

			// Points the cache service at this screen's cache file as soon as the service
			// connects.
			cacheService.selectFile("Audio214847_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Tick body for the paused-time blink. Each run shows or hides the current-time view by
	 * blinkVisible and then flips the flag, so the view alternates on every tick while the timer
	 * runs.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = (!blinkVisible);
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service. It reposts itself every 1000 ms
	 * while the service reports playing, so the chain ends when playback stops; updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					// -1 is the service's no-position value, for which the time text falls back to
					// 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Check again in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True only for a non-null value that differs from lastHtml, so a null argument never counts
	 * as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return ((html != null) && (!html.equals(lastHtml)));
	}

	/**
	 * Builds the share text for an item from its title, with artist, album and year in
	 * parentheses, plus the uri for remote items. For title T, artist A and year Y the inner text
	 * is T (A, Y), and a remote item adds a space and its uri. The result is wrapped in the
	 * listening_to format.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String itemTitle = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0))
			{
				itemTitle = title;

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				// Parts that are present are joined with a comma and space in the fixed order
				// artist, album, year, and absent parts leave no stray comma. With only album B
				// and year Y the suffix is (B, Y).
				if (haveArtist || haveAlbum || haveYear)
				{
					itemTitle += " (";

					if (haveArtist)
					{
						itemTitle += artist;

						if (haveAlbum)
						{
							itemTitle += (", " + album);
						}

						if (haveYear)
						{
							itemTitle += (", " + year);
						}
					}
					else if (haveAlbum)
					{
						itemTitle += album;

						if (haveYear)
						{
							itemTitle += (", " + year);
						}
					}
					else if (haveYear)
					{
						itemTitle += year;
					}

					itemTitle += ")";
				}

				// Remote items also carry their uri. This branch is reached only when the item has
				// a title.
				if (audioItem.isRemote())
				{
					String itemUrl = audioItem.uri;

					if (itemTitle.length() > 0)
					{
						itemTitle += " ";
					}

					itemTitle += itemUrl;
				}
			}
			else
			{
				// Without a title the uri is used on its own, and a null or empty uri leaves the
				// result empty.
				String itemUrl = audioItem.uri;

				if ((itemUrl != null) && (itemUrl.length() > 0))
				{
					itemTitle = audioItem.uri;
				}
			}
		}

		// An empty description gives an empty string, so the callers' default text applies.
		return (itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
	}

	/**
	 * Runs the storage-permission step of the set-as-sound flow. The request code and index are
	 * stored first, because the rationale dialog and the system prompt answer later through
	 * callbacks that read them. When permission is already granted, the sound is applied at once
	 * and the pending state is cleared.
	 */
	private void checkStoragePermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE");

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// This branch runs when the platform asks for a rationale. OK in the dialog issues the
			// real request with the stored code, and Cancel or dismissal clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio214847.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									permissionRequestCode);

								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;

								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				// The request code is the sound type code, so onRequestPermissionsResult knows
				// which sound to set.
				ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code only clears
			// the pending state.
			switch(requestCode)
			{
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so the method reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as a phone.
	 */
	private boolean hasTelephony()
	{
		boolean hasPhone = true;

		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			hasPhone = (telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasPhone;
	}

	/**
	 * Runs the write-settings step. OK opens the system screen for this package with request code
	 * 50, and onActivityResult then continues with checkStoragePermission using the stored code
	 * and index. Cancel or dismissal clears them.
	 */
	private void checkWriteSettingsPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case Dialog.BUTTON_POSITIVE:
					Intent intent =
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					// The package: uri scopes the system screen to this app's own grant.
					intent.setData(Uri.parse("package:com.ralsavel.dzikirdandoamp3"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

					break;

				case Dialog.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingItemIndex = -1;

					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Fills the track-info fields for a live stream. With null metadata, or the very object
	 * returned by TrackMetadata.empty(), only the title and description are set. Otherwise the
	 * stream title goes below the item title after two line breaks, and a five-line statistics
	 * block is built: online state, current and unique listeners, peak, maximum and bitrate.
	 * Artist, album and year are blanked in every case.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata stats)
	{
		if ((stats == null) || (stats == TrackMetadata.empty()))
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");

			if (stats.getStreamTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + newline + newline + stats.getStreamTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			trackInfoShoutcast =
				((stats.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
				newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
				newline + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
				newline + getString(R.string.metadata_max_listeners, stats.maxListeners) +
				newline + getString(R.string.metadata_bitrate, stats.bitrate);
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Takes fetched metadata, or empty metadata when the stream needs no fetch. infoTask and
	 * pendingTrack are cleared at once, so cancelling the progress dialog no longer finds a task.
	 * The dialog swap is posted to the main-thread handler: it removes the progress dialog, fills
	 * the fields, resets the scroll and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata stats)
	{
		infoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Shows the shuffle state. SHUFFLE tints the button with activeColor; SEQUENTIAL or any other
	 * mode resets the shuffle drawable with inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
	{
		ImageButton imageView =
			(ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			switch (playlistMode)
			{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's playlist. The mode is
	 * stored under PLAYLIST_MODE in the shared preferences file that getShuffleMode reads, and the
	 * notice is shown when non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String notice)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		// The service playlist is shuffled separately only when hasSameOrder reports that it does
		// not match the screen's playlist. When both are the same object shuffled just above, the
		// second shuffle is skipped, so the two keep one order.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needShuffle = true;

				if (playlist != null)
				{
					if (servicePlaylist.hasSameOrder(playlist))
					{
						needShuffle = false;
					}
				}

				if (needShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(playlistMode);

		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new mode.
				editor.commit();
			}
		}

		if ((notice != null) && (notice.length() > 0))
		{
			showToast(notice);
		}
	}

	/**
	 * Picks the repeat drawable and tint. ONE_TRACK uses the single-track icon, ONE_TRACK and
	 * ALL_TRACKS get the active color, and OFF or any other mode gets the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView =
			(ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the playlist, refreshes the icon and stores
	 * REPEAT_MODE. getRepeatMode reads that preference before either object.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((notice != null) && (notice.length() > 0))
		{
			showToast(notice);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. Back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showChoiceDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Pause shows only while the service is playing this screen's playlist; otherwise Play shows.
	 * The buttons are looked up lazily because they live in the inflated controls layout.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause =
			playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles playlist manager broadcasts. A loaded or expanded playlist replaces the screen's own
	 * and may be passed to the service, a failed load starts an expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced. It is true when the service exists and
				// holds either no playlist or the same playlist as the screen, so the service may
				// take the new instance; a service on another playlist is left alone.
				boolean audioPlaylistMatched = true;

				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					(!audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					audioPlaylistMatched = false;
				}

				// The loaded playlist may carry other modes, so the preference-backed modes are
				// reapplied to it.
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingPlaylistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio214847_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingPlaylistMode;

					// syncPlaylist carries the playing index over to the new instance before the
					// list is redrawn.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back at once. The expanded branch does not save
					// here; expandPlaylist's request carries SAVE_AFTER_EXPANDING instead.
					savePlaylist();

					if (audioPlaylistMatched)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							AudioService.PlaybackState state = audioService.getState();

							if (state == AudioService.PlaybackState.Paused)
							{
								if (blinkTask != null)
								{
									blinkTask.start();
								}
							}
						}
					}
				}
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the playlist is rebuilt from the track resources
				// through the manager.
				expandPlaylist();
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean audioPlaylistMatched = true;

				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					(!audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					audioPlaylistMatched = false;
				}

				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingPlaylistMode = getShuffleMode();
				Playlist expandedPlaylist = Audio214847_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingPlaylistMode;

					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (audioPlaylistMatched)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status =
					intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus statusCode =
						PlaylistStatus.valueOf(status);

					switch (statusCode)
					{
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
	 * Background pass that reconciles cache entries with the files on disk and with playback.
	 * Downloaded flags are cleared unless caching is on and the file exists. With a bound player,
	 * queued items may start downloading, stale PLAYING or STREAMING marks become STOPPED, and the
	 * current item gets STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether the
	 * list must be redrawn.
	 */
	final class CacheStateTask
		extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are read. It must be set before execute, since
		 * doInBackground dereferences it.
		 */
		Audio214847 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean needDisplay = false;

			if ((activity.playlist != null) &&
				(activity.cacheService != null))
			{
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean resumeDownloads = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					// When the service plays another playlist, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
					AudioItem currentItem =
						samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();

					// isCancelled is checked before each item, so the cancel issued in onStop ends
					// the loop early.
					for (int i = 0; (i < length) && (!isCancelled()); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String itemUrl = audioItem.uri;
							boolean weArePlaying = audioItem.matches(currentItem);

							if (activity.cacheService.hasItem(itemUrl))
							{
								CacheItem cached = activity.cacheService.getItem(itemUrl);

								if (cached.downloaded)
								{
									// A downloaded mark is kept only when caching is enabled and
									// the cached file still exists on disk.
									boolean keepAnyway =
										(cachingEnabled && activity.hasCachedFile(itemUrl));

									if (!keepAnyway)
									{
										activity.cacheService.setItemDownloaded(itemUrl, false);
										needDisplay = true;
									}
								}

								CacheItem.CacheState itemStatus = cached.state;

								// With auto-download on, queued items that are downloadable and
								// not live streams start downloading, without autoplay.
								if (resumeDownloads && (itemStatus == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable())
									{
										if (!audioItem.type.isLiveStream())
										{
											// queued item, start downloading it
											activity.cacheService.download(audioItem.uri, false, false);
										}
									}
								}
								else if ((itemStatus == CacheItem.CacheState.PLAYING) ||
									(itemStatus == CacheItem.CacheState.STREAMING))
								{
									// A row marked PLAYING or STREAMING is reset to STOPPED unless
									// it is the service's current item on this playlist.
									if (!samePlaylist || (!weArePlaying))
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
										needDisplay = true;
									}
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. A stopped service leaves the
							// state as it is.
							if (samePlaylist)
							{
								if (weArePlaying)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
											needDisplay = true;
										}
										else
										{
											activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
											needDisplay = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
										needDisplay = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a player service, only the downloaded flags are checked.
					int length = activity.playlist.size();

					for (int i = 0; (i < length) && (!isCancelled()); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String itemUrl = audioItem.uri;

							if (activity.cacheService.hasItem(itemUrl))
							{
								CacheItem cached = activity.cacheService.getItem(itemUrl);

								if (cached.downloaded)
								{
									boolean keepAnyway =
										(cachingEnabled && activity.hasCachedFile(itemUrl));

									if (!keepAnyway)
									{
										activity.cacheService.setItemDownloaded(itemUrl, false);
										needDisplay = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(needDisplay);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needDisplay = (Boolean) result;

			// The redraw runs on the main thread and only when some entry changed.
			if (!isCancelled())
			{
				if ((needDisplay) && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to player service broadcasts only while the service holds this screen's playlist;
	 * broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingThisPlaylist())
			{
				if ("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName =
						intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.STATE");

					intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);

					// valueOf throws if the state extra is absent or is not a PlaybackState name.
					AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);

					switch (state)
					{
					// Stopped resets the seek bar and time to zero, shows Play, and stops the
					// blink with the time left visible. It blanks the title unless the title
					// already reads no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}

						break;

					// Preparing shows the service's title and switches the controls to the pause
					// state before playback starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);

						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;

					// Paused shows Play and starts the time blinking. Every other state stops the
					// blink and makes the time visible, so the time is not left hidden.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask != null)
						{
							blinkTask.start();
						}

						break;

					default:
						break;
					}

					// Every state change redraws the rows, so per-track state icons follow
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED".equals(action))
				{
					// SEEK_POSITION defaults to 0 when the extra is absent.
					if (seekBar != null)
					{
						int seekPosition =
							intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText =
						intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.NOW_PLAYING_TEXT");

					// An empty text becomes no_track. A non-empty one is blanked while the service
					// is stopped, unless the title already reads no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track))))
							{
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.ralsavel.dzikirdandoamp3.broadcast.ERROR".equals(action))
				{
					String errorMessage =
						intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Hands a playlist to the service while keeping the playing position. It makes no change when
	 * the service's playlist is neither the screen's current object nor the same playlist as the
	 * argument. Otherwise the playing index is the service playlist's current index, or, when that
	 * is -1 or points at another item, the position of the service's current item in the argument,
	 * found by item and then by uri. A valid index becomes the argument's current index, and the
	 * argument takes the player state before it is handed over.
	 */
	private void syncPlaylist(Playlist playlist)
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null)
				{
					Playlist.prepare();

					// When the service already holds this very object, the index search is skipped
					// and only the player state is copied.
					if (!servicePlaylist.isSameAs((Object) this.playlist))
					{
						if (!servicePlaylist.isSamePlaylist(playlist))
						{
							return;
						}

						int playingIndex = servicePlaylist.getCurrentIndex();

						if ((playingIndex == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(playingIndex),
								audioService.getCurrentItem())))
						{
							AudioItem currentItem = audioService.getCurrentItem();

							if (currentItem != null)
							{
								playingIndex = playlist.indexOf(currentItem);

								if (playingIndex == -1)
								{
									playingIndex = playlist.indexOfUri(currentItem.uri);
								}
							}
							else
							{
								playingIndex = -1;
							}
						}

						if (playlist.isValidIndex(playingIndex))
						{
							playlist.setCurrentIndex(playingIndex);
						}
					}

					playlist.playerState = audioService.getState();
				}

				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Reuses one Toast, so a new notice replaces the text of the last one.
	 */
	private void showToast(String notice)
	{
		if ((notice != null) && (notice.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(notice);
				toast.show();
			}
		}
	}

	/**
	 * Tints the player controls. -1 means the active color comes from the toolbar theme, and the
	 * current color is kept if no toolbar theme is set; any other value is used as it is. The
	 * inactive color, used for the shuffle and repeat buttons, is derived from the active color
	 * and the toolbar theme, or equals the active color when there is no toolbar theme.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			// use default accent color

			int toolbarTheme =
				ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				activeColor =
					ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else
		{
			// use the given accent color

			activeColor = accentColor;
		}

		inactiveColor = activeColor;

		int toolbarTheme =
			ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			inactiveColor =
				ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme),
					activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null)
		{
			prevView.setColorFilter(activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null)
		{
			nextView.setColorFilter(activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String typeName;

		switch (soundType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return typeName;
	}

	/**
	 * Starts SetRingtoneService for one playlist item. It checks, in order, mounted external
	 * storage, a playlist, a valid index, a non-live item and, for a ringtone only, a
	 * phone-capable device. Each failed check shows a long toast naming the reason instead.
	 */
	private void setAsSound(int itemIndex, int soundType)
	{
		String extState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extState))
		{
			if (playlist != null)
			{
				AudioItem itemToSet = null;

				if (playlist.isValidIndex(itemIndex))
				{
					itemToSet =
						playlist.getItem(itemIndex);
				}

				if (itemToSet != null)
				{
					if (!itemToSet.type.isLiveStream())
					{
						if (hasTelephony() ||
							(soundType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this,
								SetRingtoneService.class);

							intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM", itemToSet);
							intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String message = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));

						Toast.makeText(this, message,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType));

			Toast.makeText(this, message,
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView =
				(TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the playlist's current index, then asks the service to play the item at that index
	 * through a start intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item
	 * there or audioService is null.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem itemToPlay =
			adapter == null ? null : adapter.getItem(index);

		if (itemToPlay != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

				intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", index);

				startService(intent);

				// updateSeekBar sets the title only while titleView is null, so nulling it here
				// makes the next update show the new track's title.
				titleView = null;

				// If the service is not bound yet, binding with the same intent connects it, and
				// onServiceConnected then calls updateSeekBar.
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView =
				(TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Lowercases the type name and appends _event, giving audio_event.
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * The text is recorded in statusText before it is shown, so the stop and now-playing handlers
	 * compare against it even when the view is missing.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (titleView == null)
		{
			titleView =
				(TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
	 * playlist shell with this screen's id, modes and class name is placed in the manager before
	 * the start intent is sent. The receiver handles the outcome through the PLAYLIST_EXPANDED and
	 * ERROR broadcasts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio214847_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);

		builder.playlistId = "Audio214847/playlist_691875_633959_214847";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio214847_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio214847_track_files);

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio214847_track_titles);

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio214847_track_descriptions);

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio214847_track_types);

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
			"Audio214847_playlist.json");

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist and scrolls to the saved listIndex. The adapter is created on
	 * first use, with this activity passed for context and for both listener roles. A pending
	 * autoplay starts track 0 only when the service is stopped, or paused on another playlist, so
	 * a session that is already playing is not replaced.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio214847));
			}
			else
			{
				PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (autoplayPending && (playlist != null) &&
				(audioService != null))
			{
				boolean matchedPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && (!matchedPlaylist)))
				{
					playTrack(0);
				}

				autoplayPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file written by setRepeatMode, with OFF as the
	 * default. A stored name that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			String lastRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(lastRepeatMode);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The stored preference wins, with "SEQUENTIAL" as the default. A stored name that is not a
	 * ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			String lastPlaylistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(lastPlaylistMode);
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Saves the first fully visible row (0 when there is none) plus the playlist's player state
	 * and current index. They go into this activity's own preferences, and refreshList scrolls
	 * back to listIndex.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor =
					prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whatever its playback
	 * state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True only when the cache service is bound, the url is non-empty and a file exists at the
	 * cache path for that url.
	 */
	private boolean hasCachedFile(String itemUrl)
	{
		boolean hasFile = false;

		if (cacheService != null)
		{
			if (itemUrl != null)
			{
				if (itemUrl.length() > 0)
				{
					String filePath =
						cacheService.getPath(itemUrl);

					File cachedFile =
						new File(filePath);

					hasFile = cachedFile.exists();
				}
			}
		}

		return hasFile;
	}

	/**
	 * The playlist is placed in the manager through its static setter before the SAVE request
	 * starts, so the request finds the current playlist already in place.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.SAVE", null,
			this, Audio214847_PlaylistManager.class);

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
			"Audio214847_playlist.json");

		Audio214847_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Shows the indeterminate progress view on the refresh item. If the menu is not built yet,
	 * progressPending defers this to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. When the service holds
	 * this playlist, the bar is enabled, its maximum is set to the duration, the position and
	 * total time are shown, and the one-second progress loop starts while playing; otherwise the
	 * bar is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
					{
						String nowPlayingText =
							audioService.getTrackTitle();

						setTrackTitle(nowPlayingText);
					}

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					// A duration of -1 shows 0:00 as the total time.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Check again in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek. Programmatic setProgress calls from the updaters
						// arrive with fromUser false and are ignored.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public final void onTrackSelected(int selectedIndex)
	{
		// Negative indices are ignored.
		if (selectedIndex >= 0)
		{
			playTrack(selectedIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu. Group ids carry the action (6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share) and item ids carry the row index, which onContextItemSelected reads back.
	 * Ringtone is offered only on phone-capable devices.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(selectedIndex))
			{
				AudioItem audioItem =
					playlist.getItem(selectedIndex);

				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled)
				{
					if (hasTelephony())
					{
						menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationEnabled)
				{
					menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		// The item id holds the row index; -1 marks an item that carries no row, and it goes to
		// the base class.
		int selectedIndex = menuItem.getItemId();

		if (selectedIndex == -1)
		{
			handled = super.onContextItemSelected(menuItem);
		}
		else
		{
			// Dispatch by group id. 14 and 15 play the row, 18 rewinds it, and 16 and 17 pause or
			// stop it when it is the current track of the loaded playlist. 11 and 12 download it
			// with or without autoplay, 13 cancels and 19 deletes its download, 1 to 3 set it as a
			// sound, 4 shares it and 6 opens track info.
			switch (menuItem.getGroupId())
			{
			case 14:
				playTrack(selectedIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(selectedIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 18:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean samePlaylist =
							(playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean changed = false;

						// For the current track of the loaded playlist, the player also seeks to
						// 0. In both branches the cached progress is reset to 0 when the cache
						// service is bound.
						if ((playlist.isCurrentIndex(selectedIndex)) && samePlaylist)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setItemProgress(
									playlist.getUri(selectedIndex), 0);
							}

							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(
									playlist.getUri(selectedIndex), 0);

								changed = true;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter =
								recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;

			case 16:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean samePlaylist =
							(playlist.isSamePlaylist(audioService.getPlaylist()));

						if (samePlaylist && (playlist.isCurrentIndex(selectedIndex)))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
						}
					}
				}

				break;

			case 17:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean samePlaylist =
							(playlist.isSamePlaylist(audioService.getPlaylist()));

						if (samePlaylist && (playlist.isCurrentIndex(selectedIndex)))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
						}
					}
				}

				break;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);

					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								// With the cache service bound, the request is a direct call.
								// Otherwise a DOWNLOAD start intent carries the uri with AUTOPLAY
								// false, matching the third argument of the direct call.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
										audioItem.uri);

									intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
					}
				}

				break;

			case 13:
				if (playlist != null)
				{
					if (cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}

				break;

			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
									audioItem.uri);

							startService(intent);
						}
					}
				}

				break;

			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);

					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
										audioItem.uri);

									intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", true);

									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}

				break;

			// Setting a sound goes through write settings first, then storage permission; the
			// group id doubles as the request code.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(1, selectedIndex);
					}
					else
					{
						checkWriteSettingsPermission(1, selectedIndex);
					}
				}

				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(2, selectedIndex);
					}
					else
					{
						checkWriteSettingsPermission(2, selectedIndex);
					}
				}

				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(3, selectedIndex);
					}
					else
					{
						checkWriteSettingsPermission(3, selectedIndex);
					}
				}

				break;

			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);

						if (audioItem != null)
						{
							String sharingText = describeTrack(audioItem);

							// When describeTrack yields nothing, the share text falls back to
							// listening_to with the app name.
							if (sharingText.length() == 0)
							{
								sharingText =
									getString(R.string.listening_to, AppInfo.getName(this, appTitleId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;

			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// pendingTrack must be set before showDialog, because onPrepareDialog
						// reads it to choose and start the fetch.
						pendingTrack = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;

			default:
				return super.onContextItemSelected(menuItem);
			}

			handled = true;
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data)
	{
		// On return from the write-settings screen: if access is now granted and a request is
		// pending, the storage step continues; if it is refused, the pending request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (pendingItemIndex != -1))
				{
					checkStoragePermission(permissionRequestCode, pendingItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands the playlist to the service and plays its current index, or index 0
			// without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

					intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// The skip buttons command the service only when it holds this playlist. Otherwise
				// they move the local cursor and redraw the list.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					playlistMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		setToolbarTitle(R.string.Audio214847_activity_title);

		// The play, pause, skip, shuffle and repeat buttons live in the stub's layout, so the stub
		// is inflated before they are looked up.
		ViewStub viewStub =
			(ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);

			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton =
			(ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton =
			(ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton =
			(ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton =
			(ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView =
			(RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager =
			new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1)
		{
			appTitleId = AppInfo.getAppTitleId(this);
		}

		boolean existingTrackInfo = false;

		// Restores the dialog and title state saved by onSaveInstanceState; a saved pendingTrack
		// means a fetch was in progress.
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastHtml = savedState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");

			if (pendingTrack != null)
			{
				existingTrackInfo = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		autoplayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file, and a fixed one is built directly from the resource arrays. While the manager is
		// loading, the playlist is left for the PLAYLIST_LOADED broadcast to supply.
		if (!Audio214847_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio214847_track_types,
				R.array.Audio214847_track_files);

			if (playlistExpandable)
			{
				// cached playlist may be up to one day old
				long playlistAge = DateUtils.DAY_IN_MILLIS;

				// When track info was open or pending, 0 is passed instead.
				if (showingTrackInfo || existingTrackInfo)
				{
					playlistAge = 0;
				}

				// Expandable playlists get the refresh action.
				needRefresh = true;
				loadPlaylist(playlistAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);

				builder.playlistId = "Audio214847/playlist_691875_633959_214847";

				Playlist.PlaylistBuilder resourceBuilder =
					builder.addTracks(this, R.array.Audio214847_track_files,
						R.array.Audio214847_track_titles, R.array.Audio214847_track_descriptions,
						R.array.Audio214847_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();

				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// Without saved state the flags are computed here; with saved state they were restored
			// above.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio214847_track_types,
					R.array.Audio214847_track_files);

				needRefresh = playlistExpandable;
			}

			if (Audio214847_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
		// repeats the call with the swatch's accent color.
		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the age limit in
	 * MAX_AGE_MILLISECS. onCreate passes one day, or 0 when track info was open or pending.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.action.LOAD", null,
			this, Audio214847_PlaylistManager.class);

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
			"Audio214847_playlist.json");

		intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop unless a save is already running.
		if (playlistExpandable && (!Audio214847_PlaylistManager.isSaving(this)))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			// Cancelling interrupts the cache pass, whose loop checks isCancelled.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds also when a bind is still pending, so the connection does not stay registered.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped, so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareInMenu pins share to the action bar with its icon; otherwise the item is removed.
		if (shareInMenu)
		{
			MenuItem shareItem =
				menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh appears only when needRefresh is set, and a deferred refresh animation starts
		// now that the item exists.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels a running info fetch and drops the service reference, which onStop has already
		// unbound.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;

		audioService = null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
		// Info dialog: OK or cancel clears showingTrackInfo, so the dialog is not saved as open.
		// Its text is filled in onPrepareDialog.
		case DIALOG_TRACK_INFO:
			LayoutInflater dialogInflater = LayoutInflater.from(this);
			trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

			builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(
				new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
			break;

		// Progress dialog shown while info loads. Cancelling it cancels the fetch, forgets the
		// track and removes the dialog, so it is rebuilt for the next request.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;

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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean proceed = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();

			proceed = true;
			break;

		// The shuffle items leave proceed false, so the base class also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				proceed = true;
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				proceed = true;
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				proceed = true;
			}

			break;

		case R.id.refresh:
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			proceed = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
					null, Audio214847.this, audioService.getClass()));
			}

			proceed = true;
			break;

		// Share text comes from the service's track when it has one, skipping the no_track text
		// and adding the uri for remote items. Otherwise it comes from the playlist's current item
		// through describeTrack, and failing both it uses the app name.
		case R.id.share:
			String sharingText = "";

			if ((audioService != null) && audioService.hasTrack())
			{
				String trackTitle =
					audioService.getTrackTitle();

				if (trackTitle != null)
				{
					if (trackTitle.length() > 0)
					{
						if (!trackTitle.equals(getString(R.string.no_track)))
						{
							sharingText =
								getString(R.string.listening_to, trackTitle);
						}
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						String streamUrl = currentItem.uri;

						if (sharingText.length() > 0)
						{
							sharingText += " ";
						}

						sharingText += streamUrl;
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();

					if (index != -1)
					{
						sharingText = describeTrack(playlist.getCurrentItem());
					}
				}
			}

			if (sharingText.length() == 0)
			{
				sharingText =
					getString(R.string.listening_to, AppInfo.getName(this, appTitleId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharingText);
			startActivity(intent);

			proceed = true;
			break;
		}

		return (proceed || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check marks in the shuffle and repeat submenus follow the stored modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resourceId = R.id.shuffle_mode_on;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					resourceId = R.id.shuffle_mode_off;
				}

				MenuItem checkItem =
					shuffleMenu.findItem(resourceId);

				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resourceId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
				case OFF:
					resourceId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				}

				MenuItem checkItem = repeatMenu.findItem(resourceId);

				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from checkStoragePermission. A grant sets the stored item as that
		// sound, a refusal does nothing, and the pending state is cleared either way.
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		// Fills the info dialog from the trackInfo fields. Artist, album, year, statistics and
		// description each show their heading, divider and text only when the text is non-empty.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView =
					(TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					// A missing or empty title shows track_has_no_title.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);

				View artistLine =
					trackInfoView.findViewById(R.id.artist_line);

				TextView artistView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);

				View albumLine =
					trackInfoView.findViewById(R.id.album_line);

				TextView albumView =
					(TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);

				View yearLine =
					trackInfoView.findViewById(R.id.year_line);

				TextView yearView =
					(TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);

				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);

				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);

				TextView descriptionView =
					(TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// restore the saved scroll position once the view is laid out
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts the fetch for pendingTrack when the progress dialog appears; each path ends by
		// showing the info dialog.
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem audioTrack =
				pendingTrack;

			if (audioTrack != null)
			{
				// For live streams, fresh metadata is fetched when hasNewHtml reports the uri as
				// new; otherwise the dialog shows with empty metadata.
				if (audioTrack.type.isLiveStream())
				{
					if (hasNewHtml(audioTrack.uri))
					{
						pendingTrack = audioTrack;

						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onResult(TrackMetadata stats)
							{
								showTrackInfo(audioTrack, stats);
							}
						});

						infoTask = fetchTask;
						fetchTask.execute(new String[] { audioTrack.uri });
					}
					else
					{
						showTrackInfo(audioTrack, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrack = audioTrack;

					// Callback for file and asset tags. It replaces the progress dialog with the
					// info dialog, taking artist, album and year from the tags, or blanks when no
					// info was read.
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							infoTask = null;
							trackInfoTitle = audioTrack.title;

							if (info != null)
							{
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							else
							{
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}

							trackInfoShoutcast = "";
							trackInfoDescription = audioTrack.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTrack = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Assets are opened by name under the playlist folder when one is set; for
					// example, folder audio and uri a.mp3 give audio/a.mp3.
					if (audioTrack.isAsset())
					{
						AssetInfoTask localTask = new AssetInfoTask(callback);
						infoTask = localTask;

						try
						{
							String assetName = audioTrack.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;

							if ((assetFolder != null) && (!"".equals(assetFolder)))
							{
								assetName = assetFolder + "/" + assetName;
							}

							AssetFileDescriptor fd =
								getAssets().openFd(assetName);

							localTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException iox)
						{
							// If the asset cannot be opened, the dialog still appears with the
							// basic item fields, posted through the handler.
							iox.printStackTrace();
							infoTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										fillTrackInfo(audioTrack, TrackMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask streamTask = new FileInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] { audioTrack.uri });
					}
				}
			}
			else
			{
				// With no track to fetch, the progress dialog is removed on a later pass of the
				// main loop.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}

			break;
		}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved on every pause, so refreshList can restore it.
		saveListState();

		// configChanging is cleared here and set by onRetainCustomNonConfigurationInstance during
		// a configuration change.
		configChanging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState)
	{
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingTrack is saved so that onPrepareDialog can restart the fetch after recreation.
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is open; otherwise the last stored
		// value is not written.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView =
					trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio214847_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// A primary color of -1 leaves the controls background unchanged. The accent color is
		// passed on, where -1 means theme colors.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout musicLayout =
				(LinearLayout) findViewById(R.id.music_controls);

			if (musicLayout != null)
			{
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		currentPlayerType =
			PodcastPreferences.getPlayerType(this);

		// Binds unless a bind is connected or pending; the START intent binds with
		// BIND_AUTO_CREATE, which creates the service when needed.
		if (!serviceBound)
		{
			if (!serviceStarting)
			{
				serviceStarting = true;

				Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.audio.action.START", null,
					this, AudioService.class);

				intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered once per start and unregistered in onStop; the null checks
		// keep it from being registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralsavel.dzikirdandoamp3.Audio214847.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The seek bar is synced now and again in onServiceConnected, since the service may not be
		// bound yet.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return, based on the manager's last status.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus audioPlaylistStatus =
				Audio214847_PlaylistManager.getStatus(this);

			// An expanded list is expanded again on return. A saved one is reloaded if it is at
			// most a day old.
			if (audioPlaylistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (audioPlaylistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
}
