/*
 * Runs an Android audio player screen that builds or loads a track playlist, lists it in a
 * RecyclerView and hands playback to AudioService, mirroring that service's state in play and
 * pause buttons, a seek bar, a time readout and a title line. The playerConnection callbacks fill
 * audioService, and three broadcast receivers registered in onStart and unregistered in onStop
 * carry player, ringtone and playlist-manager events back into the views. For expandable
 * playlists, loading, expanding and saving go through Audio214899_PlaylistManager, which answers
 * by broadcast; the receiver then swaps in the new playlist and syncs it into the player service.
 * Shuffle and repeat modes persist in a shared preferences file and are reapplied to every
 * playlist built or received. Track context-menu actions for sounds, sharing, track info and cache
 * downloads share pendingRequestCode and pendingTrackPosition across permission round trips.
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

/**
 * Serves as the click listener for the transport controls and as both the selection and the
 * context-menu listener of PlaylistAdapter, which is why refreshList passes this three times when
 * it builds the adapter.
 */
public class Audio214899 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * Static, so every instance shares one checker; isParentReachable queries it with this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * -1 means the title id has not been looked up; onCreate fills it from AppInfo once, and the
     * share actions use it to name the app when a track yields no share text.
     */
    int appTitleId = -1;
    private int toolbarColor;

    /**
     * Last text written through setTitleText, kept even when the title view is not found; it is
     * saved as StatusText for recreation and compared with the no_track string when the player
     * stops.
     */
    private String statusText;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * The view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView: saved in onSaveInstanceState, restored in
     * onCreate, reset to 0 by showTrackInfo, and applied by a posted scrollTo in onPrepareDialog
     * so it takes effect after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the info dialog's content; they survive recreation through the
     * instance-state bundle, so onPrepareDialog can rebuild the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while dialog 3 is open; set before showDialog(3), cleared
     * by showTrackInfo, by a cancel and by onDestroy, and saved as GettingTrackInfo so a recreated
     * activity still holds it.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI that isNewErrorHtml compares against: while a live stream's URI equals it,
     * onPrepareDialog shows empty metadata instead of starting a fetch. Restored from instance
     * state in onCreate; volatile makes a write from any thread visible to later reads on the UI
     * thread.
     */
    volatile String lastErrorHtml;

    /**
     * Which sound action waits on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * It lives in a field so the value survives the dialog callbacks and the trip to the system
     * settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position of the chosen track, which setAsSound takes as its position argument.
     * -1 means none.
     */
    private int pendingTrackPosition = -1;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;

    /**
     * Whether the track arrays describe a playlist that the playlist manager must expand; when
     * true, loading, saving on stop, refresh and the restart re-sync go through that service
     * instead of building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate before any other method reads it; playTrack, onClick and the receivers
     * call getAdapter on it without a null check, so the layout must provide it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * replays showRefreshProgress when it is set, and it is saved across recreation.
     */
    private boolean refreshAnimating;

    /**
     * Whether the refresh menu item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; serviceStarting
     * marks a bind already requested. onStart binds only when both are false, and onStop unbinds
     * when either is true, so each bindService is paired with one unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Receives the player service once bound: stores it, refreshes the seek bar, reconciles the
     * playlists and replays any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance,
            // which is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Needs audioService, so it runs only after the assignment above.
            updateSeekBar();

            // A paused player starts the blinking of the current-time text, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's object so both share current index and state; if the
            // service has none or an empty one, this activity's playlist is handed over. A
            // non-empty, different service playlist is left untouched here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback from this screen starts at offset 0 and without auto-play
                        // unless playTrack or the play button asks for it.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Replays an auto-play requested before the service connected; playTrack(0) sets
                // the service's playlist to this one.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the modes stored in shared preferences, not the service's
            // fields.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Receives the cache service when bound and points it at this screen's own cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("Audio214899_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the cache store with the connection; audioCacheService keeps its reference.
            cacheStore = null;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is how
     * both methods know whether to act.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True while the info dialog counts as open; cleared by its OK button and cancel, saved across
     * recreation, and it shortens the playlist load age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it may be the very object the service plays after
     * onServiceConnected or playTrack hands it over.
     */
    private Playlist playlist;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Toggles the current-time text between visible and invisible on each tick; started when
     * playback pauses and stopped, with the text forced visible, on Preparing, Playing and
     * Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // blinkVisible starts false, so the first tick after the timer starts hides the
                // text and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cancelled in onStop if one is running.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheStore cacheStore;
    /**
     * Both tints are recomputed by applyThemeColors at the end of onCreate and again in
     * onToolbarSwatchReady.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * One Toast is created on first use and reused by showToast, so a new message replaces the
     * text of the existing toast.
     */
    private Toast toast = null;
    /**
     * These flags gate both the context-menu entries and the actions they trigger; the ringtone
     * entry also needs a phone device.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The refresh item of the current options menu, or null when the menu is not built yet or has
     * no refresh action; showRefreshProgress and hideRefreshProgress put the spinner on it.
     */
    private MenuItem refreshMenuItem;
    private static boolean firstLaunch = true;

    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created with the activity, so its posts run on the UI thread; showTrackInfo and the asset
     * error path use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Looks the current-time view up on first use and caches it; if the layout has no such view
     * the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Refreshes seek bar and time once a second: each run re-posts itself only while the service
     * is playing, so the loop ends by itself on pause or stop. A position of -1 still goes to
     * setProgress, with the text shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String positionText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Worked example: title "A", artist "B", album empty, year "2000" gives
     * "A (B, 2000)". With only an album and a year it gives "A (Album, 2000)". A shareable URI is
     * appended after a space. With no title, the URI alone is used, or an empty string when that
     * is empty too. A null item also yields an empty string. Any other result is wrapped in the
     * listening_to format, and an empty one is returned as it is.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty so a null item returns an empty string without formatting.
        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one detail exists, and commas go
                // only between present parts.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only remote items get their URI appended; for a local item with a title the URI
                // is left out.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                // With no title the URI is used whether or not the item is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        // listening_to is a format string taking the description as its argument.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Records code and position before anything else, because the rationale dialog, the system
     * permission callback and the granted path all read them from the fields.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        // A permission already held skips both dialogs and applies the sound at once in the else
        // branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system advises explaining the request, a confirm dialog comes first and the
            // real request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The same listener serves OK and Cancel; only the positive button asks for the
                // permission, and any other button clears the pending state.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode so onRequestPermissionsResult
                                // receives the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio214899.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };

                // Dismissing the dialog by back or outside touch also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, okListener, cancelListener);

            } else {
                // The answer comes back to onRequestPermissionsResult with requestCode, which
                // picks the sound type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

        } else {
            // position is passed as setAsSound's position argument, and the request code selects
            // the RingtoneManager type.
            switch (requestCode) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after acting so onActivityResult or a later permission result does not
            // repeat the action.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing age as its maximum age in
     * milliseconds; PlaylistManagerReceiver handles the reply, and a PLAYLIST_NOT_LOADED reply
     * makes it expand the playlist from the track arrays.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent(
                "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.action.LOAD", null, this,
                Audio214899_PlaylistManager.class);
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214899_playlist.json");
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Called with fetch results; clears the pending state at once, so a later cancel of the
     * progress dialog finds no task and does nothing, then does all dialog work in a Runnable
     * posted to the UI-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog so the next showDialog(3) creates and prepares
                    // it again.
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by reference with the object TrackMetadata.empty() returns; in that
                    // case or for null only the plain title is shown and the stream section is
                    // blank.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Example: title "Morning" and stream title "Song" give "Morning", two
                        // line separators, then "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is an int flag; any non-zero value counts as online.
                        int statusId = (metadata.online != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;

                        trackInfoShoutcast = new StringBuilder().
                                append(getString(statusId)).
                                append(lineSeparator).
                                append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)).
                                append(lineSeparator).
                                append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).
                                append(lineSeparator).
                                append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).
                                append(lineSeparator).
                                append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new info dialog opens at the top of its scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog 2 is filled from the fields above by onPrepareDialog, so they must be
                    // set before this call.
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator and persists the mode. toast is optional; the options-menu path passes null and
     * shows no message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Shuffling happens only when switching to SHUFFLE; switching to SEQUENTIAL only sets
            // the field here.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            // The service list is shuffled only when hasSameOrder says it differs from this list;
            // with no local playlist it is shuffled unconditionally.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        // Stored as the enum name under PLAYLIST_MODE in the AudioActivity preferences file that
        // loadShuffleMode reads; commit writes synchronously before the toast.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * For SHUFFLE only the tint changes and the current drawable stays; the other modes also reset
     * the drawable to the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
     * apart only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist independently, so it reaches the
     * service even when it plays another list; then updates the indicator and persists the name
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Builds an OK/Cancel alert where both buttons share onClickListener, which tells them apart
     * by the button constant; back or outside dismissal goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = builder.setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create();
        alert.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this screen's playlist, play in every other case, including playback of another list.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether a cached copy of the given track exists on disk.
    private boolean isCachedFileAvailable(String uri) {
        // Cheap checks first: with no cache service or an empty URI the disk is not touched and
        // the result is false.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A null URI gives false; otherwise true unless it equals lastErrorHtml.
     */
    private boolean isNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Unlike the storage path, this always shows the explanation dialog first; OK opens the system
     * write-settings screen for this package under request 50, and onActivityResult continues with
     * the stored code and position.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
    }

    // Keeps the activity's playlist in step with the one the service is playing.
    private void syncServicePlaylist(Playlist newServicePlaylist) {
        // Without a service or a new list nothing happens. When the service's old list is this
        // screen's own, the new list replaces it without any index transfer.
        if (audioService != null && newServicePlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();

            if (oldServicePlaylist != null) {
                Playlist.prepare();
                // The service plays some other list: it is replaced only if isSamePlaylist matches
                // the new one, otherwise the method returns and the service keeps that list.
                if (!oldServicePlaylist.isSameAs((Object) playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(newServicePlaylist)) {
                        return;
                    }

                    // The old index is reused only when it still points at the service's current
                    // item; otherwise the item is searched in the new list by identity, then by
                    // URI. Example: old index 3, but the service plays an item now at 5 in the new
                    // list, so 5 becomes current.
                    int currentPosition = oldServicePlaylist.getCurrentIndex();
                    if (currentPosition == -1
                            || !AudioItem.areSame(oldServicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = newServicePlaylist.indexOf(currentItem);
                            if (currentPosition == -1) {
                                currentPosition = newServicePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newServicePlaylist.isValidIndex(currentPosition)) {
                        newServicePlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // Carries the player state over so the new list reflects whether playback is
                // running.
                newServicePlaylist.playerState = audioService.getState();
            }

            // Handing over resets the start offset to 0.
            audioService.setPlaylist(newServicePlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Passing -1 derives the active tint from the toolbar_theme attribute, keeping the previous
     * value if that attribute is 0; any other value is used directly. The inactive tint starts
     * equal to the active one and is derived from it when the theme attribute exists, then both
     * are applied to the control views.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbar_theme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbar_theme));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;

        int toolbar_theme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbar_theme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator set the active one for enabled modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Starts SetRingtoneService for the track at position after checks that each end in a long
     * toast: external storage mounted, a playlist, a valid index, not a live stream, and, for a
     * ringtone, a phone device. soundType must be one of the three RingtoneManager types
     * getSoundTypeName accepts.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (externalStorageAvailable) {
            if (playlist != null) {
                // An invalid position gives a null item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice()
                            && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the sound type
                        // as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime check here
     * and get true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        // super always runs, so other request codes reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a voice
     * radio, counts as non-phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Throws IllegalArgumentException for any other type.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved and restored.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True whenever the service's playlist matches this one, playing or not; a null service or
     * playlist gives false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks position current in this playlist, reads the item from the adapter, and when the
     * service exists hands it the playlist and starts that index through a play intent. Without a
     * service nothing starts, though the local index still moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar refresh the title from the new
            // track, since it only sets the title when titleView is null.
            titleView = null;

            // If not bound, binding now makes onServiceConnected run updateSeekBar; otherwise it
            // runs at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built without tracks with the manager, carrying the id, the saved modes
     * and this class name, then asks it to expand the four track arrays and save the result to the
     * JSON file; PLAYLIST_EXPANDED later brings the list back to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio214899_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio214899/playlist_691875_633959_214899";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio214899_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214899_track_files);
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214899_track_titles);
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214899_track_descriptions);
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214899_track_types);
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
                "Audio214899_playlist.json");
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * scroll position saved as listIndex. A pending auto-play starts track 0 only when the service
     * is stopped, or paused on a different playlist; the flag is cleared once checked with both
     * playlist and service present.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio214899));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A missing key yields OFF; a stored name that matches no enum constant makes valueOf throw
     * IllegalArgumentException. The playlist, service and OFF fallbacks apply only if the
     * preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String modeID = sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeID);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors loadRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String modeID = sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeID);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Keeps the scroll position per activity under listIndex, which refreshList restores.
     * findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, which
     * is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The player state and current index are saved beside the scroll index when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only for a non-null item; the sound and share entries
                // follow their flags regardless.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on phone devices, matching the check in setAsSound.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and starts its current index,
     * or 0 without a playlist; prev and next go to the service only when it holds this playlist,
     * otherwise they move this list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist even when it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is false for a null service, so it also guards the
                // audioService dereference below.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the persisted mode rather than the playlist's field, so the stored
                // preference decides the next state.
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // set as ringtone
                case 1: {
                    // Sound actions first need write-settings access, then storage permission;
                    // both steps carry the code 1, 2 or 3 and the position through the pending
                    // fields.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                // set as notification sound
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                // set as alarm sound
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // share track
                case 4: {
                    if (shareEnabled) {
                        String shareText;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // describeTrack returns an empty string when it has nothing, and
                                // the app name is shared instead.
                                shareText = describeTrack(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appTitleId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                // track info
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The fetch starts in onPrepareDialog for dialog 3, which reads
                            // pendingTrack, so it must be set before showDialog.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // download and play
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only downloadable, non-live items are fetched; with the cache service
                        // bound the call is direct, otherwise a DOWNLOAD intent starts
                        // AudioCacheService with AUTOPLAY true.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(
                                        "com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                // download only
                case 12: {
                    // Same as the previous group but with auto-play off.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(
                                        "com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                // cancel download
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent path for it
                    // here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // play track
                case 14: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Behaves exactly like the play group above.
                case 15: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // pause track
                case 16: {
                    // Pauses only when the service holds this playlist and position is its current
                    // track; other positions are ignored.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrentTrack = isServicePlaylist && playlist.isCurrentIndex(position);

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                // stop track
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrentTrack = isServicePlaylist && playlist.isCurrentIndex(position);

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                // reset playback position
                case 18: {
                    // Rewinds the current track to 0 in the player and, for any track, resets the
                    // stored progress in the cache service; rows are redrawn only if something
                    // changed.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrentTrack = isServicePlaylist && playlist.isCurrentIndex(position);

                        boolean doRefresh = false;

                        // With no cache service, a non-current track changes nothing and no redraw
                        // happens.
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            doRefresh = true;
                        }

                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // delete downloaded file
                case 19: {
                    // Deletes through the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the controls, wires buttons and the list, restores instance
     * state, then either builds the playlist from resources or requests it from the playlist
     * manager, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214899_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The list view must exist in audio_main; several methods call it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the list view, so it skips relayout of its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppTitleId(this);
        }

        // Restores the info-dialog state, the title text, the deferred spinner and the refresh
        // flags saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastErrorHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is idle the playlist is requested or built now; when it is busy loading
        // or expanding, no request is sent here and the list arrives through
        // PlaylistManagerReceiver, so only the flags and spinner are restored.
        if (!Audio214899_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214899_track_types,
                    R.array.Audio214899_track_files);

            // Expandable lists go through the manager, and the refresh action is offered for them.
            if (playlistExpandable) {
                needRefreshAction = true;

                long age;
                // Max age 0 when the info dialog was open or being fetched; otherwise one day.
                if (showingTrackInfo || pendingTrack != null) {
                    age = 0;
                } else {
                    age = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(age);
            } else {
                // Non-expandable lists are built synchronously from the four track arrays with the
                // saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.playlistId = "Audio214899/playlist_691875_633959_214899";
                builder = builder.addTracks(this,
                        R.array.Audio214899_track_files,
                        R.array.Audio214899_track_titles,
                        R.array.Audio214899_track_descriptions,
                        R.array.Audio214899_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio214899_track_types,
                        R.array.Audio214899_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio214899_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colors from the theme until onToolbarSwatchReady
        // supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Creates dialog 2, the track info, and dialog 3, the indeterminate progress shown while info
     * is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // track info
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so onPrepareDialog,
                                // onCreate and the saved state no longer treat it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // getting track info
            case 3: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling without a running task lets the dialog close
                                // normally; with one, the task is cancelled, the pending state
                                // cleared and the dialog removed so it is rebuilt next time.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an action icon or removes it, and keeps the refresh
     * item only when needRefreshAction is set, replaying a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // showRefreshProgress clears refreshAnimating once the item exists.
            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops references to the pending track and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles share, stop, refresh and mode items; ids not marked handled fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.share) {
            String shareText = "";

            // Share text prefers the service's track title unless it is the no_track string, then
            // appends the current item's URI when remote. Example: title "T" and a remote item
            // give listening_to("T") followed by a space and the URI; without a title only the URI
            // remains.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With no service track, the current playlist item is described instead.
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getName(this, appTitleId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first, because refreshList restores it when the
            // expanded list arrives.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave handled false, so super also sees them.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items act only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and current track each time the screen leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the title, then shows or hides artist, album, year, stream and description,
     * each with its heading and line, depending on whether its text is empty. Dialog 3: starts the
     * fetch for pendingTrack, which ends in showTrackInfo or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is flagged as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the posted error Runnable can read it after
            // pendingTrack is cleared.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastErrorHtml skips the network fetch and
                    // shows empty metadata.
                    if (isNewErrorHtml(item.uri)) {
                        // The task gets a callback built from this activity and the item.
                        MetadataFetchTask.ResultListener callback = new Audio214899$16(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    TrackInfoCallback callback = new Audio214899$17(this, item);

                    // Asset tracks are read through an asset file descriptor; other non-live
                    // tracks go by URI to FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask fetchTask = new AssetInfoTask(callback);
                        pendingTask = fetchTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed. Example: folder "audio" and
                            // URI "a.mp3" open the asset "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            fetchTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.could_not_get_metadata,
                                                item.title);
                                        showToast(message);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fetchTask = new FileInfoTask(callback);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // With no pending track the dialog closes with the same toast and an empty name.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String message = getString(R.string.could_not_get_metadata, "");
                            showToast(message);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching each persisted mode; any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on, and an unlisted repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeMenuOptions = shuffleModeMenu.getSubMenu();

            if (shuffleModeMenuOptions != null) {
                int optionId;
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                switch (playlistMode) {
                    case SEQUENTIAL: {
                        optionId = R.id.shuffle_mode_off;
                        break;
                    }
                    default: {
                        optionId = R.id.shuffle_mode_on;
                        break;
                    }
                }

                MenuItem item = shuffleModeMenuOptions.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu repeatModeMenuOptions = repeatModeMenu.getSubMenu();
            if (repeatModeMenuOptions != null) {
                int optionId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        optionId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        optionId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        optionId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        optionId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = repeatModeMenuOptions.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply the matching sound type to pendingTrackPosition when the first result is
     * granted; other codes go to super. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackPosition carries the track position here.
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable playlists on return to the screen, ads resume and the list is re-synced by
     * manager status: EXPANDED triggers a fresh expansion, SAVED a reload with a one-day maximum
     * age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio214899_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Sets retainingInstance before deferring to the base class; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog fields, the pending fetch track, the title text and the refresh flags
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrack);
        }

        outState.putString("LastBad7Html",
                lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll offset is read live from the open dialog; otherwise no offset is written and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                refreshAnimating);

        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist; otherwise maps
     * state, position, now-playing text and error broadcasts onto the views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean inPlaylist = isPlayingThisPlaylist();

            if (inPlaylist) {
                if ("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateText = intent
                            .getStringExtra("com.ralsavel.dzikirdandoamp3.extra.STATE");
                    intent.getIntExtra(
                            "com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE",
                            0);

                    // The state extra must be a PlaybackState name; valueOf throws for anything
                    // else.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateText);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets progress to 0.
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getTrackTitle());
                            }

                            updatePlayButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }

                        // Stopped resets progress and shows play; the title is blanked unless it
                        // already reads no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }

                            break;
                        }

                        // Playing reloads duration and progress through updateSeekBar, which also
                        // restarts the once-a-second updates.
                        case Playing: {
                            updateSeekBar();

                            updatePlayButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        // Paused shows play and starts blinking the current time.
                        case Paused: {
                            updatePlayButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }
                    }

                    // Rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position updates move the bar and time only if the seek bar has been found.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.ralsavel.dzikirdandoamp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(positionText);
                    }
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String newStatus = intent
                            .getStringExtra("com.ralsavel.dzikirdandoamp3.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty one is blanked while the service
                    // is stopped and the current title is not no_track. Example: stopped, title
                    // "Song A", new text "Song B" gives an empty title.
                    if (newStatus == null || newStatus.length() == 0) {
                        newStatus = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newStatus = "";
                        }
                    }
                    setTitleText(newStatus);
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED".equals(
                        action)) {
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title as it was.
                    String errorMessage = intent
                            .getStringExtra("com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reads the player type, binds the player service unless a bind is active or pending,
     * registers the three receivers if not yet registered, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The binding intent carries the START action and player type 0.
            Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, unregisters all three receivers and forgets the cached title
     * and seek bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio214899_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling titleView makes the next updateSeekBar reload the title from the service.
        titleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so a later menu does not replay the spinner.
        hideRefreshProgress();
    }

    /**
     * toolbarColor -1 leaves the controls background alone; the theme color is passed on either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Takes the playlist manager's answers: a loaded or expanded list replaces this screen's
     * playlist, gets the saved modes, is synced into the service and shown; NOT_LOADED triggers an
     * expansion and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist is replaced: true when the service has no playlist or
            // holds this screen's previous list, so the new list is handed over only in those
            // cases.
            boolean isServicePlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist newPlaylist;

            if ("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                newPlaylist = Audio214899_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Sync comes before refreshList, so auto-play there sees the service's updated
                    // list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());

                    updateRepeatIndicator(loadRepeatMode());

                    // A freshly loaded list is written back through the manager; the expanded
                    // branch skips this, since expandPlaylist already asked the manager to save.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused player resumes the blinking time once the new list is in place.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                newPlaylist = Audio214899_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());

                    updateRepeatIndicator(loadRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion has finished, so the spinner stops even when the manager returned no
                // playlist.
                hideRefreshProgress();
            } else if ("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusID = intent
                        .getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS");

                if (statusID != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusID);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to save it to this screen's JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ralsavel.dzikirdandoamp3.Audio214899.PlaylistManager.action.SAVE", null, this,
                Audio214899_PlaylistManager.class);
        intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214899_playlist.json");
        Audio214899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the refresh item present the spinner view is set now; otherwise the request is
     * remembered in refreshAnimating and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the deferred request, even when the item is absent.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist it enables
     * the bar, loads duration and position, refreshes the title only if titleView is null, shows
     * total time, starts the updater while playing, installs the drag listener and syncs the play
     * buttons; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Duration sets the bar's maximum, so positions from getPosition and values
                    // passed to seekTo share that unit.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getTrackTitle());
                    }

                    // -1 means no position yet and shows as 0 at 0:00.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String positionText = TimeFormatter
                                .format(currentPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // -1 shows as 0:00 total time.
                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        String totalTimeText = TimeFormatter.format(totalTime);
                        setTotalTimeText(totalTimeText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service still holds this playlist; the
                // time text follows the drag regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String positionText = TimeFormatter.format(progress);
                            setCurrentTimeText(positionText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and the player state in the background,
     * returning whether any entry changed; onPostExecute redraws the rows only in that case and if
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read by every step of the task, so it must point at a live activity before execute.
         */
        Audio214899 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // A downloaded flag is kept only while caching is enabled and the cached file
                // exists on disk.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean isCurrentTrack;

                    // If the service plays another list, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            isCurrentTrack = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean bFileExists = cachingEnabled && activity.isCachedFileAvailable(fromUri);

                                    if (!bFileExists) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded here when auto-download is on and
                                // the item is downloadable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isServicePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing,
                            // PAUSED while paused, and left as is otherwise.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean bFileExists = cachingEnabled && activity.isCachedFileAvailable(fromUri);

                                    if (!bFileExists) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows redraw only when the task ran to the end, something changed and the list still
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
