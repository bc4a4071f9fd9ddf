/*
 * Runs a music player screen for one built-in playlist. It obtains the playlist, lists it in a
 * RecyclerView, and turns taps and menu choices into start intents for the bound playback service,
 * while the service's broadcasts drive the seek bar, time labels, title and play/pause buttons.
 * The playlist is either built at once from four resource arrays or obtained from the playlist
 * manager service, which loads the saved file or, when that fails, expands the arrays, and reports
 * back through broadcasts. Shuffle and repeat choices live in shared preferences and are reapplied
 * to every playlist the screen receives. onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so the two must stay paired.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Player screen for one fixed playlist. It binds to AudioService for playback and listens for its
 * broadcasts. It asks Audio214880_PlaylistManager to load, expand or save the playlist file
 * "Audio214880_playlist.json". The activity's own playlist and the service's playlist are separate
 * references until they are found to match, so most actions first check isSamePlaylist before steering
 * the service.
 */
public class Audio214880 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextListener {

    /**
     * Created in onCreate. savePlaylistState reads the first fully visible row from it, and
     * refreshAdapter scrolls it back to the saved "listIndex".
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean retainingInstance;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAppTitleId, and it is passed to
     * AppInfo.getName for the fallback share text.
     */
    int appTitleId = -1;
    /**
     * Vertical scroll offset of the track info dialog's description. onSaveInstanceState captures
     * it while the dialog shows, onCreate restores it, and onPrepareDialog scrolls back to it;
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of dialog 2. onPrepareDialog hides the heading, divider
     * and text of any section whose string is null or empty. All six are saved and restored with
     * the instance state, so an open dialog keeps its content when the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view; it is null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. Context action 6 sets it, onPrepareDialog(3) reads it to
     * start the fetch, and it is cleared when a result arrives, when the fetch is cancelled or
     * fails, and in onDestroy. It is saved as a parcelable so onCreate knows a fetch was under
     * way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; showTrackInfo clears it as soon as results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled.
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to ask for a
     * playlist no older than 0 ms.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose metadata fetch gave null or empty metadata. hasNewHtml
     * returns false for that uri, so asking for its info again shows the plain title without
     * another fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from the expandable check,
     * and it is saved with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Set when startRefreshIndicator runs before the refresh menu item exists, so
     * onCreateOptionsMenu can show the spinner once the item is created; stopRefreshIndicator
     * clears it. Saved with the instance state.
     */
    private boolean refreshProgressPending;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
     * needed; both indicator methods check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable for this screen's arrays. When true the playlist goes
     * through the manager's file, onStop saves it and onRestart reloads or re-expands it; when
     * false onCreate builds it directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set before each bindService call so onStart does not bind a second time while a bind is
     * pending or the service has disconnected. onStop clears it after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds only
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Tracks the cache service binding; it is cleared, together with pendingCacheItem, when that
     * service disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * When true, the first of onServiceConnected and refreshAdapter that finds both a playlist and
     * the service starts track 0 and clears it. onCreate resets it to false.
     */
    private boolean pendingRefreshOnBind;
    /**
     * The screen's playlist. Each loaded or expanded playlist replaces it, and onServiceConnected
     * swaps in the service's own instance when both hold the same playlist, so later changes reach
     * both.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it set, so most callers test it for null and many also test serviceHoldsThisPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare
     * it with R.string.no_track, and it is saved so onCreate can show it again.
     */
    private String statusText;
    /**
     * Background colour given to the music controls by onToolbarSwatchReady; unset until a swatch
     * colour other than -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * accentColor and primaryColor keep these starting values only until applyToolbarTheme runs at
     * the end of onCreate.
     */
    private int accentColor = 0xdfffffff;
    private int primaryColor = 0xdfffffff;
    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons and then kept for the life of the
     * activity.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, which keeps every registration matched by one
     * unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask pendingCacheItem;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and pendingRequestPosition
     * is the playlist position. Both are -1 when no request is waiting. They carry the choice
     * across the permission prompt and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;
    /**
     * These flags gate both the context menu entries added in onCreateTrackContextMenu and the
     * matching handlers in onContextItemSelected; shareActionEnabled decides whether the toolbar
     * share item is shown as an action or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility for the blinking time label; the blink runnable applies it and then flips
     * it.
     */
    private boolean blinkOn = false;
    /**
     * One Toast is made on first use and reused, with its text replaced for each message.
     */
    private Toast toast;
    /**
     * Created while the activity is constructed on the main thread, so posted work runs there;
     * showTrackInfo and the track info error paths use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Static, so all instances of the screen share it; isParentReachable asks it about this
     * activity with "material".
     */
    private static AndromoActivity.ParentReachability sParentChecker = new AndromoActivity.ParentReachability();

    /**
     * On connect it caches the service, syncs the seek bar and blink state, then reconciles
     * playlists: an empty service receives this playlist, a service already holding the same
     * playlist lends its instance to the screen and adapter, and a service holding a different
     * playlist is left alone. Indicators are then redrawn from the stored preferences.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused track makes the current time label start blinking as soon as the screen
            // binds.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // No playlist, or an empty one, in the service: this screen's playlist is handed
                // over without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist to the service in this class resets
                    // startPosition, and most also turn auto resume off.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means index moves and mode changes made here
                    // and in the service act on one object, and setShuffleMode then finds both in
                    // the same order and shuffles only once.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A start requested before the service was bound runs here, and the flag is
                // cleared so refreshAdapter does not start it again.
                if (pendingRefreshOnBind) {
                    playTrackAt(0);
                    pendingRefreshOnBind = false;
                }
            }
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is reset; serviceBindRequested stays true, so onStart does not
            // issue a second bind and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's record file before any lookups are made.
            audioCacheService.selectFile("Audio214880_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * Makes the current time label flash while paused by toggling its visibility on each tick. It
     * is started on Paused and stopped on Playing, Stopped and Preparing, where the label is also
     * forced VISIBLE because stopping may leave it hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the label and the next one shows it
                // again.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and current time label.
     * It stops rescheduling itself once isPlaying is false, and updateSeekBar starts it again. A
     * position of -1 means there is no position and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The delay is posted on the seek bar, so the next poll runs on the main
                        // thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track. For example, title "Song", artist "A" and year "2001"
     * give "Song (A, 2001)". Album sits between artist and year when present. Remote tracks
     * get " " plus the uri appended. With no title, only the uri is used (no credits). A null
     * track or empty uri gives an empty string; any other result is wrapped in
     * R.string.listening_to.
     */
    private String formatTrackTitle(AudioItem track) {
        String shareText = "";
        if (track != null) {
            shareText = track.title;
            if (shareText != null && shareText.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Credits join with ", " in the order artist, album, year. With no artist, album
                // "B" and year "1999" give "Song (B, 1999)", and a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (track.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    shareText = track.uri;
                } else {
                    shareText = "";
                }
            }
        } else {
            shareText = "";
        }
        // Both share paths test for the returned "" and then use the app name instead.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE before a sound can be set. requestCode 1, 2 or 3 selects
     * ringtone, notification or alarm, and is also used as the permission request code. position is
     * the playlist position. If permission is already held, the sound is set at once and the
     * pending pair is cleared. Otherwise onRequestPermissionsResult finishes the job.
     */
    private void ensureStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without blocking further
            // prompts. An explanation dialog then comes first, and only its OK button goes on to
            // the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // showConfirmDialog passes this one listener for both buttons, so
                                // the switch on the button value tells OK from Cancel.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio214880.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so no sound is set later.
                                        pendingRequestCode = -1;
                                        pendingRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The pending pair must stay set here, because the permission callback reads
            // pendingRequestPosition.
            return;
        }
        // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types; any
        // other code sets nothing but still clears the pending pair.
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * Asks the playlist manager to read this screen's saved playlist file, passing maxAgeMillis as
     * its maximum age. onCreate passes 0 while track info is open or pending and one day
     * otherwise, and onRestart passes one day. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from the arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.action.LOAD", (Uri) null, this, Audio214880_PlaylistManager.class);
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214880_playlist.json");
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row saved by savePlaylistState, or 0 if none was
     * saved. It also runs a pending start once the service is there. With no RecyclerView it does
     * nothing.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214880));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int top = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(top);
                }
            }
            // The pending start plays track 0 only when the service is stopped, or paused on
            // another playlist. Anything playing, or this playlist paused, is left as it is. The
            // flag is cleared in every case.
            if (pendingRefreshOnBind && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                pendingRefreshOnBind = false;
            }
        }
    }

    /**
     * Receives fetched metadata for item and clears the fetch bookkeeping at once, then posts the
     * dialog work through uiHandler. There it closes progress dialog 3, fills the trackInfo fields
     * and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream title is added below the item title after one blank line; title
                        // "Radio" and stream title "News" give "Radio", an empty line, then
                        // "News".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of station statistics, each from its own string resource:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so their sections stay hidden; only
                    // title, statistics and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with accentColor; SEQUENTIAL and any other value reset the
     * shuffle icon and tint it with the muted primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies mode to the screen's playlist and to the service's, shuffling each for SHUFFLE, then
     * redraws the indicator, stores the choice and shows toastText when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean forceShuffle = true;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only if its order differs from the screen's.
                // When both are one instance, as after onServiceConnected adopts it, the shuffle
                // above has already reordered it and a second shuffle is skipped.
                forceShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (forceShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored as the enum name under PLAYLIST_MODE in the shared
        // "com.ralsavel.dzikirdandoamp3.AudioActivity" preferences, where getShuffleModePref reads
        // it back. commit() writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the accent tint with the plain and single-track repeat icons;
     * OFF and any other value use the plain icon with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service through setRepeatMode and on the screen's playlist directly,
     * then stores it as REPEAT_MODE in the same preferences file as the shuffle mode, where
     * getRepeatModePref reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share onOkClick, which must switch on the button value; back or a touch
     * outside goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClick)
                .setNegativeButton(android.R.string.cancel, onOkClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is on and the service holds this playlist. Exactly
     * one of play and pause is visible afterwards. A button not found yet is looked up here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && serviceHoldsThisPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing.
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
     * Keeps the pending pair and asks whether to open the system screen that grants write-settings
     * access to this package. OK starts it with request code 50, and onActivityResult then
     * continues with ensureStoragePermission once access is granted, so setting a sound takes both
     * permissions in that order.
     */
    private void ensureWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralsavel.dzikirdandoamp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service, keeping the
     * service's current track selected when both playlists hold the same tracks.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When servicePlaylist.isSameAs(playlist) holds, the matching below is skipped and
                // the new playlist takes over with the service's state.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service holds some other playlist, so it is left untouched.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's saved index is kept only if it is valid and its item is the
                    // service's current item. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by uri; a track at index 3 before a
                    // refresh and at 5 after it gives 5. No current item gives -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found, or is out of range, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist copies the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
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
     * swatchTextColor -1 means no swatch colour. The accent then becomes the text colour of
     * the toolbar theme. accentColor tints active controls and text. primaryColor, a muted mix of
     * theme text colour and accent, tints the shuffle and repeat indicators when they are off.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int theme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            accentColor = swatchTextColor;
        }
        // primaryColor falls back to accentColor when the toolbar theme attribute is missing.
        primaryColor = accentColor;
        {
            int theme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), accentColor);
            }
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, selectedIndex is
     * valid, the item is not a live stream, and that a ringtone is set only on a device with
     * telephony; the first failing check shows a long toast. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through broadcasts.
     */
    private void setAsRingtoneOrSound(int selectedIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    audioItem = playlist.getItem(selectedIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position current, hands the whole playlist to the service with auto resume off, and
     * sends the play intent with TRACK_INDEX set to position. The item is looked up through the
     * adapter, so no item at that position, or no service, means nothing is sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selected = null;
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                selected = adapter.getItem(position);
            }
        }
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar look it up again and
                // write the service's track title into it.
                trackTitleView = null;
                // When not yet bound, it binds with the same intent and onServiceConnected updates
                // the seek bar; when bound, the seek bar is updated here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when the key is absent. The
     * fallbacks to the playlist, the service and OFF apply only when no preferences object is
     * returned. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL; unknown names make valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * service's playback, returning Boolean true when any record changed so onPostExecute redraws
     * the list. Each loop checks isCancelled, so the cancel in onStop ends it between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio214880 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean shouldRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this playlist an empty item is compared instead, so no row counts as
                    // the service's track.
                    AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String uniqueId = playlistItem.uri;
                            boolean isServiceItem = playlistItem.matches(serviceItem);
                            if (activity.audioCacheService.hasItem(uniqueId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uniqueId);
                                // A record marked downloaded is reset when caching is off or its
                                // file is gone; a track whose cached file was deleted is marked
                                // not downloaded and the list redraws.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (uniqueId != null && uniqueId.length() > 0) {
                                                File cachedFile = new File(activity.audioCacheService.getPath(uniqueId));
                                                if (cachedFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uniqueId, false);
                                        shouldRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued records of downloadable, non-live
                                // tracks start downloading with the same arguments as context
                                // action 12.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(playlistItem.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isServiceItem) {
                                        activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.STOPPED);
                                        shouldRefresh = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; any other state leaves its record as
                            // it is.
                            if (isCurrentPlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.STREAMING);
                                        shouldRefresh = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.PLAYING);
                                        shouldRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.PAUSED);
                                    shouldRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service only the downloaded-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String uniqueId = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(uniqueId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uniqueId);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (uniqueId != null && uniqueId.length() > 0) {
                                                File cachedFile = new File(activity.audioCacheService.getPath(uniqueId));
                                                if (cachedFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uniqueId, false);
                                        shouldRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(shouldRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so playback
     * started elsewhere does not drive these controls. serviceHoldsThisPlaylist
     * only compares playlists.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (serviceHoldsThisPlaylist()) {
                if ("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.STATE");
                    int playerTypeCode = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
                    // Playing refreshes the seek bar and its polling and shows pause; Paused shows
                    // play and starts blinking; Stopped resets bar and time and clears the title;
                    // Preparing shows the service's track title with the time at 0:00. Other
                    // states only redraw the list.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            Audio214880.this.updateSeekBar();
                            Audio214880.this.updatePlayPauseButtons(true);
                            if (Audio214880.this.blinkController != null && Audio214880.this.currentTimeView != null) {
                                Audio214880.this.blinkController.stop();
                                Audio214880.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio214880.this.updatePlayPauseButtons(false);
                            if (Audio214880.this.blinkController != null) {
                                Audio214880.this.blinkController.start();
                            }
                            break;
                        case Stopped:
                            if (Audio214880.this.seekBar == null) {
                                Audio214880.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Audio214880.this.seekBar != null) {
                                Audio214880.this.seekBar.setProgress(0);
                            }
                            Audio214880.this.setCurrentTimeText("0:00");
                            Audio214880.this.updatePlayPauseButtons(false);
                            if (Audio214880.this.blinkController != null && Audio214880.this.currentTimeView != null) {
                                Audio214880.this.blinkController.stop();
                                Audio214880.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already reads no_track, in which case
                            // that text stays.
                            if (Audio214880.this.statusText != null && !Audio214880.this.statusText.equals(getString(R.string.no_track))) {
                                Audio214880.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (Audio214880.this.audioService != null) {
                                String title = Audio214880.this.audioService.getTrackTitle();
                                Audio214880.this.setTrackTitle(title);
                            }
                            Audio214880.this.updatePlayPauseButtons(true);
                            if (Audio214880.this.blinkController != null && Audio214880.this.currentTimeView != null) {
                                Audio214880.this.blinkController.stop();
                                Audio214880.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio214880.this.seekBar != null) {
                                Audio214880.this.seekBar.setProgress(0);
                            }
                            Audio214880.this.setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio214880.this.seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.SEEK_POSITION", 0);
                        Audio214880.this.seekBar.setProgress(position);
                        Audio214880.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, non-empty text is
                    // replaced by "" unless the title already reads no_track; stopped with title
                    // "Song", the title is left blank.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (Audio214880.this.audioService != null && Audio214880.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio214880.this.statusText != null) {
                            if (!Audio214880.this.statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    Audio214880.this.setTrackTitle(text);
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE");
                    // A null message leaves the title as it is.
                    if (error != null) {
                        Audio214880.this.setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * reapply the stored shuffle and repeat modes, attach it to the service, and refresh the list
     * and indicators; LOADED also saves it back and restarts blinking when paused, EXPANDED ends
     * the spinner. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING ends the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist oldPlaylist = null;
                boolean isCurrentPlaylist = false;
                // Decided before the swap: the service counts as holding this playlist when it has
                // none or when its playlist matches the screen's previous one. It can be true only
                // when audioService is non-null, which the handover below relies on.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isCurrentPlaylist = true;
                    } else {
                        oldPlaylist = audioService.getPlaylist();
                        if (oldPlaylist.isSamePlaylist(playlist)) {
                            isCurrentPlaylist = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio214880_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // Writes the playlist back through savePlaylistToFile, which also makes it the
                    // manager's current playlist.
                    savePlaylistToFile();
                    // Hands the new instance over again with startPosition reset, only when the
                    // service held nothing or this screen's previous playlist.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && serviceHoldsThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist oldPlaylist = null;
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isCurrentPlaylist = true;
                    } else {
                        oldPlaylist = audioService.getPlaylist();
                        if (oldPlaylist.isSamePlaylist(playlist)) {
                            isCurrentPlaylist = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio214880_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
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
     * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist carrying the id, the stored modes and this class name, makes it the
     * manager's current playlist, then sends EXPAND with the file, title, description and type
     * arrays. SAVE_AFTER_EXPANDING asks for the result to be written to the playlist file, and the
     * refresh spinner runs until EXPANDED or an expansion ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Audio214880_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is given to the playlist onCreate builds directly from the arrays.
        builder.playlistId = "Audio214880/playlist_691875_633959_214880";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.className = getClass().getName();
        Audio214880_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214880_track_files);
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214880_track_titles);
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214880_track_descriptions);
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214880_track_types);
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214880_playlist.json");
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214880_activity_title);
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primary colour of -1 leaves the controls' background as it is; the text colour, -1
     * included, goes on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 is the write-settings screen opened by ensureWriteSettingsPermission. Without
     * access the pending pair is dropped; with access and a complete pair the storage step
     * follows. Other codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingRequestPosition = -1;
                } else {
                    if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingRequestPosition);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist over and plays its current index, or 0 without a playlist, with
     * player type 0. Pause and stop are sent to the service as intents and do nothing without it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // only the screen's playlist moves its current index and the list is redrawn, with
                // no playback.
                boolean holdsPlaylist = serviceHoldsThisPlaylist();
                if (holdsPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, with a
                // toast.
                Playlist.ShuffleMode mode = getShuffleModePref();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.RepeatMode mode = getRepeatModePref();
                switch (mode) {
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

    /**
     * The item id carries the playlist position and the group id picks the action;
     * onCreateTrackContextMenu adds groups 1 to 4 and 6. A position of -1, or a group not listed,
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Pause (16) and stop (17) act only on the row that is the current track of the
                // playlist the service holds; for other rows nothing happens.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 15 and 14 both start playback at the row.
                case 15:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 14:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Restart (18) seeks the current row to 0 and resets its cached progress; for
                // another row it only resets the cached progress, which needs the bound cache
                // service. Both redraw the list.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Delete (19) goes through the bound cache service, or through a DELETE intent
                // with the item uri when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel download (13) needs the bound cache service and otherwise does nothing.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Download (12) and download-and-play (11) skip items that are not downloadable
                // and live streams, using the bound cache service or a DOWNLOAD intent whose
                // AUTOPLAY extra is false or true.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Setting an alarm (3), notification (2) or ringtone (1) sound takes
                // write-settings access first and storage permission second; each step stores the
                // pending code and position.
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            ensureWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            ensureWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            ensureWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                // Share sends ACTION_SEND plain text built by formatTrackTitle, or the app name
                // when that is empty; without a playlist or item a toast shows instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = formatTrackTitle(audioItem);
                                // formatTrackTitle gives "" for a track with no title and no uri.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appTitleId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info (6) records the item and opens progress dialog 3; onPrepareDialog for
                // that dialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214880_activity_title);
        // The controls are a ViewStub replaced by R.layout.music_controls; if inflating gives
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout's root with the id declared in
            // R.layout.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as click listener, and onClick routes by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved on the first onCreate only while still -1.
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppTitleId(this);
        }
        boolean trackInfoPending = false;
        // A track info fetch counts as pending if an item was being fetched or the dialog was
        // showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            } else {
                trackInfoPending = showingTrackInfo;
            }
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefreshOnBind = false;
        // When the manager is busy with this playlist, its broadcast supplies the playlist later
        // and only the refresh flags and spinner are set here. Otherwise an expandable playlist is
        // loaded from its file and a fixed one is built at once from the arrays.
        if (!Audio214880_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214880_track_types, R.array.Audio214880_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age is 0 while track info is open or pending, else
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                long cacheRefreshInterval = (showingTrackInfo || trackInfoPending) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(cacheRefreshInterval);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio214880/playlist_691875_633959_214880";
                builder = builder.addTracks(this, R.array.Audio214880_track_files, R.array.Audio214880_track_titles, R.array.Audio214880_track_descriptions, R.array.Audio214880_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModePref();
                builder.repeatMode = getRepeatModePref();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; on a first start they are computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214880_track_types, R.array.Audio214880_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio214880_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour yet; onToolbarSwatchReady applies the real colours later.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the track info view and clears showingTrackInfo on OK or cancel; dialog 3 is
     * an indeterminate progress dialog whose cancel stops the fetch. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds a fresh one and fetches again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded; a spinner requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String trackName = "";
                // Text comes from the service's track title, ignored when it reads no_track, plus
                // the uri for remote items; without a service track, from the playlist's current
                // item through formatTrackTitle; with neither, from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getTrackTitle();
                    if (name != null && name.length() > 0) {
                        String noTrackText = getString(R.string.no_track);
                        if (!name.equals(noTrackText)) {
                            trackName = getString(R.string.listening_to, name);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (trackName.length() > 0) {
                                trackName += " ";
                            }
                            trackName += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackName = formatTrackTitle(currentItem);
                    }
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppInfo.getName(this, appTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle choices leave handled false, so the result comes from super; the repeat
            // choices do nothing without a playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Only a toast saying there is no current track is shown.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position, player state and current track are saved each time the screen pauses.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView labelView;
        View heading;
        View line;
        TextView text;
        // Each section's heading, divider and text are shown when its string is non-empty and
        // hidden otherwise; an empty title shows track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    labelView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (labelView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            labelView.setText(trackInfoTitle);
                        } else {
                            labelView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the text is laid out and
                                // the scroll range is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch metadata from their uri unless it failed before; for a uri
                // that failed, empty metadata is shown at once, which gives only the title.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                if (metadata == null || metadata.equals(TrackMetadata.empty())) {
                                    // A null or empty result records the uri so it is not fetched
                                    // again.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other items read their tags: assets through a file descriptor, anything else
                    // by its uri.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder + "/" + uri when the playlist folder is
                            // set, so folder "audio" and uri "a.mp3" give "audio/a.mp3"; otherwise
                            // the bare uri is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio214880.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio214880.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is prepared; an unknown repeat mode checks the off entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem;
                Playlist.ShuffleMode mode = getShuffleModePref();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatModeItem = null;
                Playlist.RepeatMode mode = getRepeatModePref();
                switch (mode) {
                    case OFF:
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Codes 1 to 3 come from ensureStoragePermission, and pendingRequestPosition holds the playlist
     * position. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a grant sets the sound for pendingRequestPosition; a denial or an empty
                // result array sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's stored status picks the step: EXPANDED expands
        // again, SAVED reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio214880_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate. The scroll offset is written only while the info
        // dialog shows; otherwise TrackInfoScrollY is absent and onCreate reads 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0 unless already bound or a bind is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
        }
        // All three receivers filter on their actions plus CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Syncs the seek bar with a service that is still bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is written unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio214880_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or lost binding is released too. Resetting both flags lets the next onStart
        // bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart; stopping the spinner
        // also clears the pending spinner flag.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * RecyclerView.NO_POSITION from findFirstCompletelyVisibleItemPosition, when no row is fully
     * visible, is stored as 0. The playlist state and current track are saved alongside.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise isSamePlaylist against the
     * service's playlist.
     */
    private boolean serviceHoldsThisPlaylist() {
        boolean holds = false;
        if (audioService != null) {
            if (playlist != null) {
                holds = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return holds;
    }

    /**
     * Before API 23 there is no such grant, so access counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        boolean have = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                have = false;
            }
        }
        return have;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; without the item the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered request.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * Finds the bar again on every call. It is enabled only when the service holds this playlist;
     * then, with a track, its maximum becomes the duration and bar, time labels and polling follow
     * the service. A position or duration of -1 shows 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean holdsPlaylist = false;
            if (audioService != null) {
                holdsPlaylist = serviceHoldsThisPlaylist();
                if (holdsPlaylist) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is written only when no title view is cached, as after
                        // playTrackAt or onStop dropped it.
                        if (trackTitleView == null) {
                            String titleStr = audioService.getTrackTitle();
                            setTrackTitle(titleStr);
                        }
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int dur = audioService.getDuration();
                        if (dur != -1) {
                            setTotalTimeText(TimeFormatter.format(dur));
                        } else {
                            setTotalTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    // A drag seeks only if the service still holds this playlist at that moment;
                    // the time label follows the thumb either way.
                    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (serviceHoldsThisPlaylist()) {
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
                    };
                    // Each call installs a fresh listener in place of the previous one.
                    seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                }
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist; the intent carries
     * only the filename, and the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.example.dzikirdandoamp3.Audio214880.PlaylistManager.action.SAVE", (Uri) null, this, Audio214880_PlaylistManager.class);
        intent.putExtra("com.example.dzikirdandoamp3.PlaylistManager.extra.FILENAME", "Audio214880_playlist.json");
        Audio214880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses the action as group id and the position as item id, which
        // onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
        // entry needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
