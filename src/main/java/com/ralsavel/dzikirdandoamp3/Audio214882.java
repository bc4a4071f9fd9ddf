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

public class Audio214882 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean sFirstRun = true;
    private static AndromoActivity.ParentReachability parentResolver =
            new AndromoActivity.ParentReachability();
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean reloadPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Audio214882.CacheCleanupTask cacheCleanupTask;
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean refreshNeeded;
    private Playlist playlist;
    private TrackInfoTask infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The string id of the app title; holds -1 until onCreate resolves it.
     */
    int appTitleId = -1;
    private boolean serviceBindRequested = false;
    /**
     * -1 here and in pendingTrackIndex means no ringtone request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints are ARGB colors. They start as white with alpha 0xDF (223 of 255) until
     * applyThemeColors runs.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private String statusText;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "Band", no album and year "1999"
     * give "Song (Band, 1999)". When isRemote holds, the uri follows after a space. A null item,
     * or one with no title and no uri, gives an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String songTitle = "";

        if (item != null) {
            songTitle = item.title;

            if (songTitle != null && songTitle.length() > 0) {
                String songArtist = item.artist;
                String songAlbum = item.album;
                String songYear = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (songArtist != null && songArtist.length() > 0) {
                    hasArtist = true;
                }

                if (songAlbum != null && songAlbum.length() > 0) {
                    hasAlbum = true;
                }

                if (songYear != null && songYear.length() > 0) {
                    hasYear = true;
                }

                // The parts appear in the order artist, album, year, separated by commas. The
                // parentheses are added only when at least one part is present.
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";

                    if (hasArtist) {
                        songTitle += songArtist;

                        if (hasAlbum) {
                            songTitle += ", " + songAlbum;
                        }

                        if (hasYear) {
                            songTitle += ", " + songYear;
                        }
                    } else if (hasAlbum) {
                        songTitle += songAlbum;

                        if (hasYear) {
                            songTitle += ", " + songYear;
                        }
                    } else if (hasYear) {
                        songTitle += songYear;
                    }

                    songTitle += ")";
                }

                if (item.isRemote()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }

                    songTitle += item.uri;
                }
            } else {
                // Without a title only the uri is used, with no metadata. No title and no uri give
                // an empty string.
                String songUri = item.uri;

                if (songUri != null && songUri.length() >0) {
                    songTitle = item.uri;
                } else {
                    songTitle = "";
                }
            }
        }

        return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
    }

    /**
     * type is 1 for ringtone, 2 for notification and 3 for alarm. The same numbers serve as
     * context menu group ids and as the permission request codes read in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermissionAndSetRingtone(int type, int itemIndex) {
        // The pending pair carries the choice across the rationale dialog and the system prompt. A
        // value of -1 in both means nothing is pending.
        pendingPermissionType = type;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the confirm dialog comes first, and the system request is
            // made only on its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The request code is pendingPermissionType, which at this point
                                // holds type.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Yes button clicked
                                    ActivityCompat.requestPermissions(Audio214882.this, new
                                            String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionType);

                                    break;

                                // Any button other than positive, and cancelling the dialog, drop
                                // the pending choice.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // No button clicked
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest
                        .permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // When permission is already held the action runs at once; an unknown type does
            // nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The pending state is cleared after acting, so a later permission result cannot run
            // the action again.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxage is in milliseconds. Callers pass 86400000 (24 x 60 x 60 x 1000, one day) or 0. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxage) {
        Intent intent = new Intent(Audio214882_PlaylistManager.ACTION_LOAD, null, this,
            Audio214882_PlaylistManager.class);

        intent.putExtra(Audio214882_PlaylistManager.EXTRA_FILENAME, "Audio214882_playlist.json");
        intent.putExtra(Audio214882_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxage);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The comparison is by reference, so only the very instance returned by
        // TrackMetadata.empty() counts as no metadata. Any other TrackMetadata object takes the
        // full branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            if (metadata.getStreamTitle().length() > 0) {
                // For example, title "Morning" with stream title "Live" gives "Morning", an empty
                // line, and then "Live".
                trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 reads offline and any other value online. After it come one line each
            // for current and unique listeners, peak, max and bitrate.
            trackInfoShoutcast = (((metadata.online != 0) ? getString(R.string.metadata_status_online)
                                                          : getString(R.string.metadata_status_offline)) + separator +
                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                getString(R.string.metadata_bitrate, metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so those rows stay hidden in the info
        // dialog unless restored from saved state.
        trackInfoArtist = "";
        trackInfoAlbum  = "";
        trackInfoYear   = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared first, so a later onSaveInstanceState does not
        // save the item again for another lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The result can arrive from a task callback. The dialog work is posted to a handler
            // that was created along with the activity on the main thread.
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The wait dialog (3) is removed before the info dialog (2) is shown, and
                        // the scroll position starts at the top for the newly loaded track.
                        removeDialog(3);
                        fillTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadHtml(item.uri);
                    }
                });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newValue) {
        ImageButton indicatorIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorIcon != null) {
            switch (newValue) {
                case SEQUENTIAL:
                    indicatorIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;

        // The activity list is shuffled here and the service list separately below, so each list
        // keeps its own order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // A service list with the same items as the activity list is not shuffled a second
            // time. A service list with different items, or one with no activity list beside it,
            // is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Shuffle and repeat modes live in this named preferences file, which getPlaylistMode and
        // getRepeatMode read with the same keys. List position is kept apart, in getPreferences.
        SharedPreferences preferences = getSharedPreferences("com.ralsavel.dzikirdandoamp3" + ".AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // The mode is stored as the enum constant name and read back with valueOf.
                // Renaming a ShuffleMode constant would make older stored values throw
                // IllegalArgumentException when read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);

        if (iconView != null) {
            switch (mode) {
                case OFF:
                    iconView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newValue, String toastMsg) {
        // Both the service and the activity list get the new repeat mode; the service's list
        // object is not touched directly here.
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }

        if (playlist != null) {
            playlist.repeatMode = newValue;
        }

        updateRepeatIndicator(newValue);

        SharedPreferences preferences = getSharedPreferences("com.ralsavel.dzikirdandoamp3" + ".AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // As with PLAYLIST_MODE, the RepeatMode constant name is stored and must stay
                // valid for valueOf.
                editor.putString("REPEAT_MODE", newValue.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the caller reports playing and this list is the one the service
        // plays. After this call exactly one of the two buttons is visible, if both exist.
        boolean doPause = (isPlaying && isPlaybackActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (doPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (doPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileSaved(String uri) {
        // This is false while the cache service is unbound, or when the uri is null or empty.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // This is true when url differs from the last recorded bad uri; a null url never counts as
        // new. lastBadHtml survives recreation through instance state.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and reused; each message replaces its text before it is shown.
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
     * The write-settings grant is asked for before storage permission. Request code 50 is matched
     * in onActivityResult, which continues to the storage check with the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new
                DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Yes button clicked
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package: uri opens the write-settings page for this app alone.
                            intent.setData(Uri.parse("package:com.ralsavel.dzikirdandoamp3"));
                            startActivityForResult(intent, 50);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            // No button clicked
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the new playlist to the service, carrying over the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service reference and a new list. When the service holds no
        // list at all, the new list is handed over as it is, with no index or playback state
        // copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service list still matches the activity's current list, the index step
                // is skipped and only the playback state is copied below. Otherwise the service
                // must hold the same list as the incoming one, or this method returns and leaves
                // the service list untouched.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own cursor is used only when the item at that index is
                    // the item the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();

                    // If there is no trustworthy index, the current item is looked up in the new
                    // list, first as an item and then by uri alone. If there is no current item
                    // the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so its rows show what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset to 0 whenever a list is handed to the service, as in every other
            // setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyThemeColors(int colorPrimary) {
        // App buttons
        if (colorPrimary == -1) {
            int theme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);

            // A theme id of 0 means the attribute did not resolve, and activeTint then keeps its
            // earlier value.
            if (theme != 0) {
                activeTint = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            activeTint = colorPrimary;
        }

        // The inactive tint starts equal to the active one and is dimmed only when the toolbar
        // theme resolves.
        inactiveTint = activeTint;

        int theme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeTint);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Text view
        TextView titleTextView = (TextView)findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(activeTint);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeTint);
        }

        // Prev and next icons
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Playlist mode icons
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active.
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeTint);
        }
    }

    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        // Checks run in this order: storage mounted, list present, valid index, not a live stream,
        // and telephony for ringtones. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType ==
                            RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the list's folder and the type go to SetRingtoneService. The
                        // receiver registered in onStart listens for its RINGTONE_SET and ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The cursor moves before the adapter check, so an index with no matching row still moves it.
     * recyclerView must already exist, which onCreate ensures.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Starting playback needs both a row at that index and a service reference; otherwise only
        // the cursor has moved.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Autoplay is turned off because the play intent below names the track explicitly.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar read the title from the service
            // again, since it sets the title only while the view is null.
            trackTitleView = null;

            // The first play from an unbound activity binds using the same intent. Once bound, the
            // seek bar is refreshed immediately.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String buildAnalyticsEventName() {
        String what = "Audio";

        return (what.toLowerCase() + "_event");
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private void setTrackTitle(String text) {
        // statusText keeps the last title even when the view is not found. It is saved in instance
        // state and compared with the no_track text by the service receiver.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent(Audio214882_PlaylistManager.ACTION_EXPAND, null,
            getApplicationContext(), Audio214882_PlaylistManager.class);
        // The list is built here without tracks, using the same key, modes and class name as in
        // onCreate; the manager fills it from the resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistId = "Audio214882/playlist_691875_633959_214882";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio214882_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra(Audio214882_PlaylistManager.EXTRA_FILES_RES_ID,
            R.array.Audio214882_track_files);
        intent.putExtra(Audio214882_PlaylistManager.EXTRA_TITLES_RES_ID,
            R.array.Audio214882_track_titles);
        intent.putExtra(Audio214882_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
            R.array.Audio214882_track_descriptions);
        intent.putExtra(Audio214882_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
            R.array.Audio214882_track_types);
        intent.putExtra(Audio214882_PlaylistManager.EXTRA_FILENAME, "Audio214882_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does no save of its own.
        intent.putExtra(Audio214882_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards handed each new list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio214882));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                // The scroll position comes from the per-activity preferences written by
                // savePlaylistPosition, and is 0 when none was saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending reload starts track 0 only when the service is stopped, or paused on a
            // different list. The flag is cleared in every case.
            if (reloadPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist     = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                reloadPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.ralsavel.dzikirdandoamp3" + ".AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            // A missing key gives OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }

        // The fallbacks below run only when no preferences object is returned.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.ralsavel.dzikirdandoamp3" + ".AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            // A missing key gives SEQUENTIAL, and an unknown stored name makes valueOf throw.
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
                    .name());
            result = Playlist.ShuffleMode.valueOf(value);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) is stored as 0, so refreshAdapter never scrolls to -1.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        // Playback state and current index are written only when a list exists,
                        // while listIndex is always written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * This is true only when a service reference exists and its list is the same as this
     * activity's. Many controls switch between service and local behavior on this test.
     */
    private boolean isPlaybackActive() {
        boolean result = (audioService != null) && (playlist != null);

        if (result) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 (M) there is no write-settings grant, so it always counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE counts as no
        // telephony, which hides the ringtone entry and blocks setting a ringtone.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // The binder must be a ServiceBinder, and the service instance is read from its
                // serviceReference.
                ServiceBinder binder = (ServiceBinder)serviceBinder;

                audioService = (AudioService)binder.serviceReference.get();
                serviceBound = true;
                updateSeekBar();

                // A service that is already paused makes the current-time text blink as soon as
                // the activity binds.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A missing or empty service list receives this activity's list with autoplay
                    // off, so binding by itself does not start playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A pending reload plays track 0 only after the list has been handed over
                    // above.
                    if (reloadPending) {
                        playTrackAt(0);
                        reloadPending = false;
                    }
                }

                // The indicators are redrawn from the stored preferences, not from the service.
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared here.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                ServiceBinder binder = (ServiceBinder)serviceBinder;

                // This uses the same binder type as the playback connection. The cache file name
                // selected here is specific to this screen.
                audioCacheService = (AudioCacheService)binder.serviceReference.get();
                cacheBound        = true;
                audioCacheService.selectFile("Audio214882_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound            = false;
                // The info loader is dropped together with the cache connection.
                infoLoader            = null;
            }
        };

    /**
     * A spinner start is remembered in progressStartPending until onCreateOptionsMenu supplies the
     * menu item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressStartPending = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only when this list is the one the service plays; otherwise it is
            // disabled and left as it was.
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar uses the units that getDuration returns, and progress shares them.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();

                    // A position of -1 from the service means it is unknown and is shown as 0:00;
                    // the same applies to the duration below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Send message with delay to update seek bar
                    if (audioService.isPlaying()) {
                        // One update is scheduled a second ahead. progressUpdater schedules itself
                        // again only while playing, so the chain ends on pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                                fromUser) {
                                // Only the user's drags cause a seek. While another list is
                                // playing, the time text still follows the thumb but no seek is
                                // sent.
                                if (fromUser && audioService != null) {
                                    if (isPlaybackActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Do nothing
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Do nothing
                            }
                        });
                // The buttons follow the service's playing flag, which updatePlayPauseButtons
                // combines with isPlaybackActive.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                // The updates stop once the service or the seek bar is gone; onStop clears
                // seekBar.
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();

                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            // A position of -1 is passed to the bar unchanged, and the label shows
                            // 0:00.
                            seekBar.setProgress(pos);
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
     * Each tick switches the current-time text between visible and invisible. Callers that stop
     * the timer set the text visible themselves, because it may stop in the hidden phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        });

    private void savePlaylist() {
        Intent intent = new Intent(Audio214882_PlaylistManager.ACTION_SAVE, null, this,
                Audio214882_PlaylistManager.class);
        intent.putExtra(Audio214882_PlaylistManager.EXTRA_FILENAME, "Audio214882_playlist.json");
        // The list reaches the manager through the static current-playlist slot, so that slot must
        // be set before the service is started. expandPlaylist follows the same order.
        Audio214882_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Nothing is added when there is no list or the index is out of range. The group ids must
        // match the cases in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. The item id carries the track index.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214882_activity_title);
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. The result code is ignored and the grant is
        // checked again with canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, because the decline path of the confirm
                // dialog resets them to -1.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service before the start intent, so the
                    // service plays this list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The track index is the list's current index, or 0 when there is no list. The
                    // player type is 0, as in onStart.
                    intent.putExtra("com.ralsavel.dzikirdandoamp3" + ".extra.TRACK_INDEX", (playlist != null) ? playlist
                        .getCurrentIndex() : 0);
                    intent.putExtra("com.ralsavel.dzikirdandoamp3" + ".extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When this list is not the one playing, prev and next only move the list's own
                // cursor and redraw the rows; nothing starts playing.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();

                // Shuffle toggles between two modes, and any mode other than SEQUENTIAL turns it
                // off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R
                            .string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R
                            .string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R
                                .string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R
                                .string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R
                                .string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the track index set by onCreateTrackContextMenu, and the group id selects the
        // action.
        int itemIndex  = item.getItemId();

        // NO_POSITION is -1, so an item that carries no track index is passed to the superclass.
        if (itemIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Alarm, notification and ringtone share one flow: the write-settings grant first,
                // then storage permission, then SetRingtoneService.
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }

                    // The item counts as handled even when its action is turned off, so the
                    // superclass never receives these groups.
                    result = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }

                    result = true;
                    break;

                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }

                    result = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);

                            if (trackItem != null) {
                                String textMessage = getListeningToText(trackItem);

                                // If the text is empty, the app name for appTitleId is shared
                                // instead.
                                if (textMessage.length() == 0) {
                                    textMessage = getString(R.string.listening_to, AppInfo.getName(this,
                                                appTitleId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
                            } else {
                                Toast.makeText(this, R.string
                                    .error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    result = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            trackItem.type.isLiveStream();

                            // The item is parked in pendingTrackInfoItem for onPrepareDialog(3),
                            // which starts the lookup. It is also saved in instance state, so
                            // recreation starts the lookup again.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }

                    result = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        // Only remote items that are not live streams are downloaded. Group 11
                        // passes autoplay true and group 12 passes false. Without a bound cache
                        // service, the request is sent as an intent instead.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem
                                .type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type
                                .isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    result = true;
                    break;

                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);

                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }

                    result = true;
                    break;

                case 14:
                    playTrackAt(itemIndex);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrackAt(itemIndex);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 16:
                    if (audioService != null) {
                        // Pause (16) and stop (17) act only when the chosen row is the current
                        // track of the list the service is playing.
                        boolean isCurrentTrack = (playlist != null) ?
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(itemIndex) : false;

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    result = true;
                    break;

                case 17:
                    if (audioService != null) {
                        boolean isCurrentTrack = (playlist != null) ?
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(itemIndex) : false;

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    result = true;
                    break;

                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                                .isCurrentIndex(itemIndex);

                            boolean listChanged = false;

                            // Reset (18) also rewinds a playing current track to 0. For any other
                            // item, only its stored progress is cleared, and only while the cache
                            // service is bound.
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                }

                                listChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                listChanged = true;
                            }

                            if (listChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    result = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service, the delete request is sent as an
                                // intent.
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    result = true;
                    break;

                default:
                    break;
            }
        }

        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214882_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            // onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout, so the root of
            // music_controls must carry that id and be a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView is required, since several handlers call recyclerView.getAdapter()
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appTitleId is resolved once, and -1 means it is not yet known.
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppTitleId(this);
        }

        boolean pendingTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html"
        // and "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml      = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                pendingTrackInfo = true;
            }

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText       = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored so the menu can show the spinner again after
            // recreation.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded        = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable   = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        reloadPending = false;

        // Check static to see if initialized yet
        if (!Audio214882_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214882_track_types, R
                    .array.Audio214882_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Not initialized and expandable, so load or expand the playlist
                long maxage = DateUtils.DAY_IN_MILLIS;

                // maxage is one day, 86400000 ms, and drops to 0 when the info dialog was showing
                // or its lookup was pending before recreation.
                if (showingTrackInfo || pendingTrackInfo) {
                    maxage = 0;
                }

                startPlaylistLoad(maxage);
            } else {
                // Not initialized and not expandable, so build the playlist directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.playlistId = "Audio214882/playlist_691875_633959_214882";
                builder = builder.addTracks(this, R.array.Audio214882_track_files,
                        R.array.Audio214882_track_titles,
                        R.array.Audio214882_track_descriptions,
                        R.array.Audio214882_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                // A list that cannot expand is built synchronously and shown at once; no broadcast
                // follows.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Already initialized
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable flags are recomputed.
                // After a restore they come from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214882_track_types,
                        R.array.Audio214882_track_files);
                refreshNeeded = playlistExpandable;
            }

            // But it might still be busy expanding
            if (Audio214882_PlaylistManager.isExpanding(this)) {
                // A running expand keeps the spinner going until PLAYLIST_EXPANDED stops it.
                showRefreshAction();
            }
        }

        // While this screen is in front, the volume keys control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // displayRotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }

        // Theme colors are applied only after the stub is inflated, because they look up the
        // control views by id.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog and
            // for saving the scroll position. Closing it by button or by cancel clears
            // showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout
                            .audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case 3:
                // Dialog 3 waits while the info loads. Cancelling it cancels the running task with
                // interruption and drops the pending item.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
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
            MenuItem item = menu.findItem(R.id.share);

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

        // The refresh item exists only for a list that can expand. A spinner start requested
        // before the menu existed is replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                showRefreshAction();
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

        // A running info task is cancelled so its result is not posted to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String metadataText = "";

                // The share text comes first from the service's title, unless it is the no_track
                // text, plus the uri when the item shows it. Failing that it uses the list's
                // current item, and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        metadataText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (metadataText.length() > 0) {
                            metadataText += " ";
                        }

                        metadataText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    metadataText = getListeningToText(playlist.getCurrentItem());
                }

                if (metadataText.length() == 0) {
                    metadataText = getString(R.string.listening_to, AppInfo.getName(this,
                                appTitleId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, metadataText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The position is saved before expanding, so refreshAdapter can scroll back to it
                // when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a list. Without one, the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast
                        .LENGTH_LONG).show();

                handled = true;
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // The dialog's fields are filled only while showingTrackInfo is set. Each section
            // below is hidden when its text is null or empty.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty title falls back to the no-title string instead of hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading              = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine           = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView   = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                heading              = trackInfoView.findViewById(R.id.album_heading);
                View albumLine       = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine     = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                heading                 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine      = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                heading                   = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine      = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id
                        .description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id
                                .scrollview);

                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY holds either the restored value or 0 for a new
                            // track.
                            scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Preparing dialog 3 starts the info lookup for pendingTrackInfoItem. The result
            // arrives through showTrackInfo, which replaces this dialog with dialog 2.
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml gets no new fetch and is shown at
                    // once with empty metadata.
                    if (isNewBadHtml(pendingTrackInfoItem.uri)) {
                        final AudioItem currentItem = pendingTrackInfoItem;

                        // The task is kept in trackInfoTask so that cancelling the wait dialog, or
                        // destroying the activity, can cancel it.
                        trackInfoTask = new MetadataFetchTask(new Audio214882$16(this, currentItem));
                        trackInfoTask.execute(new String[] {
                                currentItem.uri });
                    } else {
                        showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem currentItem = pendingTrackInfoItem;

                    TrackInfoCallback resultHandler = new Audio214882$17(this, currentItem);

                    // Assets are opened through the asset manager, with a non-empty playlist
                    // folder put in front of the uri. For example, folder "audio" and uri "a.mp3"
                    // give "audio/a.mp3".
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(resultHandler);

                        trackInfoTask = task;

                        try {
                            String assetFileName = currentItem.uri;

                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetFileName = playlist.folder + "/" + assetFileName;
                            }

                            AssetFileDescriptor afd  = getAssets().openFd(assetFileName);

                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask        = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio214882$18(this, currentItem));
                            }
                        }
                    } else {
                        // Every other item that is not a live stream is passed by uri to
                        // FileInfoTask.
                        FileInfoTask task = new FileInfoTask(resultHandler);

                        trackInfoTask = task;
                        task.execute(new String[] {
                                currentItem.uri });
                    }
                }
            } else {
                // With no pending item, the wait dialog is removed by a posted call instead of
                // inside this callback, and a toast says the info could not be had.
                if (handler != null) {
                    handler.post(new Audio214882$19(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R
                        .id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(modeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the fallback when the mode matches no case.
                int modeId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(modeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Request codes 1 to 3 are the types from checkStoragePermissionAndSetRingtone. An empty
        // grant array sets nothing.
        switch (requestCode) {
            case 1: // RINGTONE

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2: // NOTIFICATION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3: // ALARM
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, whether granted or not, and including
        // codes this class does not handle.
        pendingPermissionType = -1;
        pendingTrackIndex     = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a list that can expand is refreshed on return. An EXPANDED status expands again and
        // SAVED reloads with a one-day max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio214882_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // The flag is set here and cleared in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending info item is saved so onCreate can start the lookup again after recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is showing; otherwise no value is
        // written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first connection is still pending.
        // onStop resets both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralsavel.dzikirdandoamp3" + ".extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters it and sets its field to
        // null, so the next start registers a new one.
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    Audio214882_PlaylistManager.PLAYLIST_LOADED);

            intentFilter.addAction(Audio214882_PlaylistManager.PLAYLIST_NOT_LOADED);
            intentFilter.addAction(Audio214882_PlaylistManager.PLAYLIST_SAVED);
            intentFilter.addAction(Audio214882_PlaylistManager.PLAYLIST_EXPANDED);
            intentFilter.addAction(Audio214882_PlaylistManager.ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The seek bar is refreshed at once. If the service is not bound yet, the bar stays
        // disabled until onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving or
        // expanding it
        if (playlistExpandable && !Audio214882_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbinding resets both flags so that onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are cleared so they are looked up again, and progressUpdater stops on its next
        // tick because seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden, and progressStartPending is cleared along with it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int darkSwatchFillColor, int lightSwatchFillColor) {
        // A dark swatch of -1 leaves the controls background as laid out. The light swatch, or -1,
        // becomes the active tint through applyThemeColors.
        if (darkSwatchFillColor != -1) {
            toolbarColor = darkSwatchFillColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightSwatchFillColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio214882_PlaylistManager.PLAYLIST_LOADED.equals(action)) {
                // doRefresh must be computed before playlist is replaced, because it compares the
                // service list with the old activity list. It is true when the service has no
                // list, or when it was playing the list being replaced. Moving it below the
                // assignment would compare against the new list instead.
                boolean doRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the loaded list is adopted and are then
                // written onto it. The user's stored choices therefore override whatever modes the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio214882_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list through syncServicePlaylist. When doRefresh
                    // holds it gets the list again below, with startPosition reset.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved straight back, so the stored copy carries the modes
                    // just applied.
                    savePlaylist();

                    if (doRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused track of this list starts the time text blinking, the same as after
                    // binding.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (Audio214882_PlaylistManager.PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing could be loaded, so the list is expanded again from the resource arrays.
                expandPlaylist();
            } else if (Audio214882_PlaylistManager.PLAYLIST_EXPANDED.equals(action)) {
                // The steps match PLAYLIST_LOADED except that nothing is saved here. The expand
                // request already sets SAVE_AFTER_EXPANDING.
                boolean doRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio214882_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (doRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner started by expandPlaylist stops here, or on ERROR_EXPANDING
                // below.
                hideRefreshAction();
            } else if (!Audio214882_PlaylistManager.PLAYLIST_SAVED.equals(action)
                    && Audio214882_PlaylistManager.ERROR.equals(action)) {
                // The status extra must hold a PlaylistStatus constant name, or valueOf throws
                // IllegalArgumentException. A missing extra is skipped.
                String statusName = intent.getStringExtra(Audio214882_PlaylistManager.EXTRA_STATUS);

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless this activity's list is the one the service plays.
            if (isPlaybackActive()) {
                if ("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.ralsavel.dzikirdandoamp3" + ".extra.STATE");
                    intent.getIntExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
                    // The state extra must hold a PlaybackState constant name; a null or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Stopped resets the bar and the time and stops the blinking. It also
                        // clears the title unless the title already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R
                                            .string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Preparing already counts as playing for the buttons, and the position
                        // shows 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.ralsavel.dzikirdandoamp3" +
                                ".extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra(
                            "com.ralsavel.dzikirdandoamp3" +
                            ".extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. While the service is stopped, any
                    // other text is blanked unless the title already shows no_track.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R
                                                .string.no_track))) {
                                newText = "";
                            }
                        }
                    }

                    setTrackTitle(newText);
                } else if (!"com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralsavel.dzikirdandoamp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.ralsavel.dzikirdandoamp3" +
                            ".extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Runs in the background and brings the cache entries of the activity's list in line with
     * playback. It returns whether anything changed, so onPostExecute redraws the rows only in
     * that case.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio214882 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean updated;

            // It needs both a list and a bound cache service, and otherwise reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepSaved   = CachePrefs.isCachingEnabled();
                boolean enqueueItem = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingListAvailable = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    // Current item might be in a completely different playlist
                    AudioItem currentItem = playingListAvailable
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    updated = false;

                    // The loop checks isCancelled on every item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String uri         = playlistItem.uri;
                            boolean isSelected = playlistItem.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Unflag items whose saved file is not kept
                                if (cacheItem.downloaded && !(keepSaved && activity.isCachedFileSaved(uri))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // If cache item is marked queued but pref now set to auto dl
                                if (enqueueItem && (status == CacheItem.CacheState.QUEUED)) {
                                    // Only remote items that are not live streams are downloaded.
                                    if ((playlistItem.isDownloadable() && !playlistItem.type
                                                .isLiveStream())) {
                                        activity.audioCacheService.download(playlistItem.uri,
                                            false, false);
                                    }

                                    // If cache item for a playlist item is still marked playing or
                                    // streaming
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!playingListAvailable || !isSelected)) {
                                    // No longer the current item in the current playlist, so
                                    // change it to stopped
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track of the playing list gets STREAMING, PLAYING or
                            // PAUSED from the service. A stopped service leaves its status
                            // unchanged.
                            if (playingListAvailable && isSelected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag pass runs.
                    int numItems = activity.playlist.size();

                    updated = false;

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepSaved && activity.isCachedFileSaved(uri))) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Playlist or cache service not ready yet
                updated = false;
            }

            return new Boolean(updated);
        }

        @Override
        final protected void onCancelled() {}

        @Override
        final protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            // A cancelled task never touches the list.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
