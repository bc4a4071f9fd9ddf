/*
 * Runs the audio player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and turns button, menu and context-menu actions into intents for that service, the
 * audio cache service or Audio214896_PlaylistManager. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded from or expanded into a saved JSON file by the
 * playlist manager. The manager hands the result back through its static loaded-playlist slot and
 * a broadcast that PlaylistManagerReceiver handles. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local playlist and the service's playlist. Setting a
 * ringtone, notification or alarm sound is a chain of steps (write-settings permission, then
 * storage permission, then SetRingtoneService), and pendingRequestType and pendingRequestItem
 * carry the request across each round trip. Track info dialog state and toolbar flags go into the
 * instance-state bundle so they survive recreation.
 */
package com.ralsavel.dzikirdandoamp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
 * The activity itself is the click listener for every player button, and it is the track-selection
 * and context-menu listener passed three times to the PlaylistAdapter constructor in
 * refreshPlaylistAdapter.
 */
public class Audio214896
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextListener {

    private static boolean initialized = true;

    /**
     * Lower-cases the type label and appends a suffix, so the result is always "audio_event";
     * every call site below calls it for analytics and does not keep the returned value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    ////////// Instance Variables //

    ////// Instance/Member variables /////

    boolean showingTrackInfo;

    /**
     * Title text for the track info dialog; showTrackInfo fills it from the item title plus any
     * stream title, and onPrepareDialog shows a fallback string when it is null or empty.
     */
    String trackInfoTitle;
    /**
     * Album, artist and year rows of the track info dialog; showTrackInfo sets all three to empty
     * strings, and onPrepareDialog hides a row's heading, divider and text whenever its value is
     * null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line station status block (online state, listener counts, bitrate) built in
     * showTrackInfo from stream metadata; empty for non-stream items, which hides its row.
     */
    String trackInfoShoutcast;
    /**
     * Description row text, taken from the item's description; its row is the only one that also
     * restores the scroll offset when shown.
     */
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the track info dialog; captured from the live scroll view in
     * onSaveInstanceState, read back in onCreate with a default of 0, and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Content view inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog and
     * onSaveInstanceState look up rows inside it and skip their work while it is still null.
     */
    private View trackInfoView;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether onStop saves the playlist file and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;

    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * can start the spinner once the item is created; cleared as soon as the spinner is started or
     * hidden.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; when false onCreateOptionsMenu removes the
     * item and refreshMenuItem stays null.
     */
    private boolean refreshNeeded;

    /**
     * Refresh action item, looked up in onCreateOptionsMenu only when refreshNeeded holds;
     * showRefreshAction and hideRefreshAction swap its action view between a progress layout and
     * nothing.
     */
    private MenuItem refreshMenuItem;

    /**
     * True from the moment bindService is called until onStop; together with serviceBound it keeps
     * onStart from binding twice and tells onStop that an unbind is needed even if the connection
     * never completed.
     */
    private boolean serviceBinding = false;

    /**
     * Broadcast receivers created and registered in onStart and unregistered and nulled in onStop;
     * the null checks keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by playerConnection when the binder arrives and cleared on disconnect or in onStop;
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Service instance taken from the binder in playerConnection; null until the connection
     * completes and again after onDestroy, so every control path checks it before sending an
     * intent.
     */
    private AudioService audioService;

    /**
     * When true, track 0 is played as soon as both a playlist and the service are available;
     * refreshPlaylistAdapter and onServiceConnected each clear it after acting, and onCreate
     * resets it to false.
     */
    private boolean pendingTrackStart;

    /**
     * String resource id of the app's label, looked up once in onCreate while it is -1;
     * AppInfo.getName uses it for the fallback share text.
     */
    int appTitleId = -1;

    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * Item whose details are being fetched for the progress dialog; stored in the bundle so a
     * recreated activity can restart the fetch, and cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Station link compared by hasNewBadHtml, which only allows a live-stream metadata fetch when
     * the item link differs from this value; saved and restored through the bundle, and volatile
     * so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Control views looked up lazily by the setters that use them; onStop nulls trackTitleView and
     * seekBar, and playTrack nulls trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle; saved in the bundle, and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Phase of the paused-time blink; each blinkTask tick shows the current time when this is true
     * and hides it when false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Handler created with the no-argument constructor, so it posts to the looper of the thread
     * that built the activity; used to show and remove dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Player type read from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Audio cache service obtained from cacheConnection; when it is null the context-menu download
     * and delete actions fall back to intents that start AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheStore cacheHelper;

    /**
     * Connection for the audio cache service; the binder is a ServiceBinder whose serviceReference
     * yields the service instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this screen's own data file as soon as the connection is
            // made.
            audioCacheService.selectFile("Audio214896_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Identify which preference we are handling
    private int pendingRequestType = -1;
    /**
     * Playlist index for the pending ringtone-style request; it is always set and reset together
     * with pendingRequestType, and -1 in either means nothing is pending.
     */
    private int pendingRequestItem = -1;

    /**
     * Ringtone action codes; the request codes below reuse the same values, so the requestType
     * passed to requestPermissions comes back as requestCode and onRequestPermissionsResult can
     * map it straight to an action.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;

    // Request codes
    private static final int REQUEST_SET_RINGTONE = ACTION_SET_RINGTONE;
    private static final int REQUEST_SET_NOTIFICATION_SOUND =
        ACTION_SET_NOTIFICATION_SOUND;
    private static final int REQUEST_SET_ALARM_SOUND = ACTION_SET_ALARM_SOUND;
    /**
     * Request code for the system write-settings screen, kept apart from the 1 to 3 range used by
     * the storage permission requests.
     */
    private static final int REQUEST_ALLOW_PERMISSIONS_TO_WRITE_SETTINGS = 50;

    // Item context menu

    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;

    private static final int GROUP_ID_GET_TRACK_INFO = 6;


    /**
     * Download groups differ only in the autoplay flag: 11 asks the cache to play once downloaded,
     * 12 downloads in the background.
     */
    private static final int GROUP_ID_DOWNLOAD_PLAY = 11;   // Auto start
    private static final int GROUP_ID_DOWNLOAD_ADD = 12;    // Background
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;

    /**
     * Playback groups; START and PLAY both call playTrack, while PAUSE, STOP and RESTART act only
     * when the chosen row is the current track of the service's playlist.
     */
    private static final int GROUP_ID_START = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE = 19;


    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Ids for the managed dialogs; showDialog builds each once through onCreateDialog, prepares it
     * through onPrepareDialog on every show, and removeDialog discards it so the next show builds
     * it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Running metadata task for the progress dialog; cancelled with interruption in onDestroy and
     * when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * ARGB white at alpha 0xDF until applyThemeColors replaces it; themeColor tints active
     * controls and inactiveColor tints shuffle and repeat while they are off.
     */
    private int themeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Playlist list view and its linear layout manager; the manager also supplies the first fully
     * visible row for savePlaylistPosition and the scroll target in refreshPlaylistAdapter.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown on screen; it can be replaced by the manager's loaded playlist or by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;

    /**
     * Set when the activity is torn down for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Feature switches, all on; each gates both the context-menu entry added in
     * onCreateTrackContextMenu and the matching handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Toolbar swatch color from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported to analytics; it is also the toolbar title set in onCreate.
        return this.getString(R.string.Audio214896_activity_title);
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
        // Class names of the parent activities, read from a string-array resource for the base
        // activity's up navigation.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private static AndromoActivity.ParentReachability parentReachability =
        new AndromoActivity.ParentReachability();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up-navigation reachability is decided by the shared ParentReachability helper with the
        // "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout, which holds the music_controls stub, the recycler view,
        // the seek bar and the ad container looked up in onCreate.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Only hands the view hierarchy back to the superclass; all field values are read back in
     * onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being destroyed for a configuration change, then returns whatever
     * the superclass retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes dialog and toolbar state under string keys that onCreate reads back with the same
     * names; a key renamed on one side only would silently restore defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is running; onCreate treats its presence, or
        // showingTrackInfo, as restoring track info.
        if (this.gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", this.gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view here because nothing else updates
        // trackInfoScrollY while the dialog is scrolled.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            // Record current scroll position
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Refresh spinner state and the expandable flag are saved so a recreated activity can show
        // the same options menu before the playlist manager reports back.
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean(
                "NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Wires the controls, builds or requests the playlist, and restores saved state; service
     * binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio214896_activity_title);

        // The stub is inflated with music_controls; NO_ID keeps whatever id the inflated layout
        // root declares rather than replacing it.
        final ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            final View controlsView = controls.inflate();
            if (controlsView == null) {
                // If controls view can't be inflated, make sure view stub is hidden
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; the same fields are reused by
        // updatePlayPauseButtons, which repeats the lookup if they are still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Each control sends its click to onClick, which branches on the view id; a button absent
        // from the layout is simply skipped.
        final ImageButton prevButton =
            (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton =
            (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton =
            (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton =
            (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        // -1 marks the id as not yet set.
        if (appTitleId == -1) {
            // Look up the string id of the app's label
            appTitleId = AppInfo.getAppTitleId(this);
        }

        final boolean restoringTrackInfo;

        // Reads back every value written in onSaveInstanceState; a missing string key yields null
        // and a missing boolean yields false.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.gettingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch in progress or a shown dialog counts as restoring, which later forces
            // a zero age limit on the saved playlist load.
            restoringTrackInfo =
                    (this.gettingTrackInfoItem != null) || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last status line back at once, before the service connects and sends new
            // text.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A new instance never carries a pending start over from a previous one.
        this.pendingTrackStart = false;

        // When the playlist manager is idle, this activity decides how the playlist is obtained;
        // when it is busy, its broadcast will deliver the playlist later.
        if (!Audio214896_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files arrays by
            // Playlist.isExpandable.
            this.playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio214896_track_types, R.array.Audio214896_track_files);

            if (this.playlistExpandable) {
                // Make sure the refresh button is displayed
                this.refreshNeeded = true;

                // Load the saved playlist
                final long maxAge;

                // A fresh start accepts a saved playlist up to one day old.
                // While track info is shown or being restored, 0 is passed instead.
                if ((!this.showingTrackInfo) && (!restoringTrackInfo)) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
                // makes PlaylistManagerReceiver start an expansion.
                this.loadPlaylistFile(maxAge);
            } else {
                // Build the playlist directly from the resource arrays
                final Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);

                // The same playlist id string is used in expandPlaylist, so playlists built either
                // way carry one id.
                builder.playlistId = "Audio214896/playlist_691875_633959_214896";
                // addTracks reads the four parallel resource arrays (files, titles, descriptions,
                // types) into tracks.
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                    this,
                    R.array.Audio214896_track_files,
                    R.array.Audio214896_track_titles,
                    R.array.Audio214896_track_descriptions,
                    R.array.Audio214896_track_types
                );

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences so a rebuilt playlist
                // keeps the user's last choice.
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();

                // Building directly means no broadcast will arrive, so the adapter is filled right
                // away.
                this.playlist = resourceBuilder.build();

                // Forces our new list to display
                this.refreshPlaylistAdapter();
            }
        } else {
            // A fresh instance works the flags out again; a recreated one keeps the values it just
            // restored from the bundle.
            if (savedInstanceState == null) {
                // A new instance shows the refresh action if this playlist
                // can be expanded.
                this.refreshNeeded =
                    (this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio214896_track_types, R.array.Audio214896_track_files)
                    );
            }

            // Only an expansion shows the spinner; a plain load or save in progress does not.
            if (Audio214896_PlaylistManager.isExpanding(this)) {
                // Begin showing activity progress for refresh.
                this.showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The ad is placed into the contentAdLayout container from the layout.
        AdManager.loadAd(this, layout);

        // Records the current rotation into lastRotation.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the saved flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is placed as an always-visible action with the share icon.
        if (this.shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded holds; if an expansion was started
        // before the menu existed, its spinner is started now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running metadata fetch and drops the item and service references; the binding
     * itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            // cancel(true) also interrupts the worker thread if the task is running.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;

        this.audioService = null;
    }

    /**
     * Returns true for the items it fully handles; the shuffle cases leave handled false, so the
     * superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Prepare and send Share Intent
                String listeningTo = "";
                final String trackTitle;
                String trackURI = "";

                // A track loaded in the service wins: its title is used unless it is empty or
                // equals the no_track placeholder, and a remote item's URI is appended after a
                // space.
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    trackTitle = this.audioService.getTrackTitle();

                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(this.getString(R.string.no_track)))) {
                        listeningTo = this.getString(
                            R.string.listening_to, trackTitle);
                    } else {
                        listeningTo = "";
                    }

                    final AudioItem audio = this.audioService.getCurrentItem();
                    if ((audio != null) && audio.isRemote()) {
                        trackURI = audio.uri;
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += trackURI;
                    }
                } else {
                    // Without a service track, the current playlist item is described instead;
                    // describeTrack already wraps it in the listening_to string.
                    if ((this.playlist != null) &&
                            (this.playlist.getCurrentIndex() != -1)) {
                        final AudioItem audio = this.playlist.getCurrentItem();
                        listeningTo = describeTrack(audio);
                    } else {
                        listeningTo = "";
                    }
                }

                // Falls back to the app's name when nothing describes the track, so the shared
                // text is never empty.
                if (listeningTo.length() == 0) {
                    final String defaultText =
                        AppInfo.getName(this, this.appTitleId);
                    listeningTo = this.getString(
                        R.string.listening_to, defaultText);
                }

                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                final android.content.Intent shareIntent =
                    new android.content.Intent(
                        android.content.Intent.ACTION_SEND
                    );
                shareIntent.setType("text/plain");

                shareIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(shareIntent);

                handled = true;
                break;

            // Stop is sent as an intent to the service class rather than as a direct call, and
            // does nothing when the service is not connected.
            case R.id.stop:
                if (this.audioService != null) {
                    final android.content.Intent stopIntent =
                            new android.content.Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());

                    this.startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position is saved first so refreshPlaylistAdapter can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                // This causes our playlist manager to expand the playlist
                this.savePlaylistPosition();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Menu shuffle choices pass no message, so setPlaylistMode shows no toast.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices are applied only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the return from the system write-settings screen; the permission is checked again
     * rather than trusting resultCode.
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final android.content.Intent data) {
        if (requestCode == REQUEST_ALLOW_PERMISSIONS_TO_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                // Write settings permission was granted.  If we were trying
                // to do something that needed it, do that now.
                if ((this.pendingRequestType != -1) &&
                        (this.pendingRequestItem != -1)) {
                    this.requestStoragePermission(this.pendingRequestType,
                            this.pendingRequestItem);
                }
            } else {
                // Write settings permission is missing.  Cannot proceed.
                this.pendingRequestType = -1;
                this.pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches every player button by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Hands this screen's playlist to the service and asks it to play from the playlist's
            // current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final android.content.Intent playIntent =
                        new android.content.Intent(
                                this.audioService.getPlayAction(),
                                null,
                                this,
                                this.audioService.getClass());

                    final int trackIndex;

                    // The current index can be -1 when the playlist has no current item, and that
                    // value is sent to the service as is; with no playlist, 0 is sent.
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    playIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final android.content.Intent pauseIntent =
                        new android.content.Intent(
                                this.audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass());

                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final android.content.Intent stopIntent =
                        new android.content.Intent(
                                this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());

                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn, with no playback.
                if (this.isPlayingPlaylist()) {
                    final android.content.Intent previousIntent =
                        new android.content.Intent(
                                this.audioService.getPreviousAction(),
                                null,
                                this,
                                this.audioService.getClass());

                    this.startService(previousIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter =
                            this.playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local playlist advances with the MANUAL reason and the list is
                // redrawn.
                if (this.isPlayingPlaylist()) {
                    final android.content.Intent nextIntent =
                        new android.content.Intent(
                                this.audioService.getNextAction(),
                                null,
                                this,
                                this.audioService.getClass());

                    this.startService(nextIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            this.playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows a toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action picked from a track's context menu; the group id picks the action and the
     * item id is the playlist index, while -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final boolean handled;
        final int selectedMenuItemId = item.getItemId();

        if (selectedMenuItemId != -1) {
            switch (item.getGroupId()) {
                // The item id is the playlist index set in onCreateTrackContextMenu.
                case GROUP_ID_SET_RINGTONE:
                    // Set Ring Tone
                    if (ringtoneEnabled) {
                        // With write-settings access already granted, the flow goes straight to
                        // the storage permission step; the break skips the write-settings request
                        // below.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(ACTION_SET_RINGTONE, selectedMenuItemId);
                            break;
                        }

                        // Otherwise the user is first sent to the system write-settings screen,
                        // and onActivityResult resumes the flow from the stored pending values.
                        this.requestWriteSettingsPermission(ACTION_SET_RINGTONE, selectedMenuItemId);
                    }
                    break;

                case GROUP_ID_SET_NOTIFICATION_SOUND:
                    // Set Notification Sound
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(ACTION_SET_NOTIFICATION_SOUND, selectedMenuItemId);
                            break;
                        }

                        this.requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, selectedMenuItemId);
                    }
                    break;

                case GROUP_ID_SET_ALARM_SOUND:
                    // Set Alarm Sound
                    if (alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(ACTION_SET_ALARM_SOUND, selectedMenuItemId);
                            break;
                        }

                        this.requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, selectedMenuItemId);
                    }
                    break;

                // Shares a single track's description, falling back to the app name, or shows an
                // error toast when the playlist or item is missing.
                case GROUP_ID_SHARE:
                    if (shareEnabled) {
                        // Share item link
                        android.content.Intent shareIntent = null;

                        if (playlist != null) {
                            final AudioItem audio =
                                    playlist.getItem(selectedMenuItemId);

                            if (audio != null) {
                                String shareText = describeTrack(audio);

                                if (shareText.length() == 0) {
                                    final String defaultText =
                                        AppInfo.getName(this, this.appTitleId);
                                    shareText = this.getString(
                                            R.string.listening_to, defaultText);
                                }

                                shareIntent = new android.content.Intent(
                                        android.content.Intent.ACTION_SEND
                                );
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                // Error
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Error
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; the actual fetch is started by
                // onPrepareDialog for DIALOG_GET_TRACK_INFO.
                case GROUP_ID_GET_TRACK_INFO:
                    if (this.playlist != null) {
                        final AudioItem audio = playlist.getItem(selectedMenuItemId);
                        if (audio != null) {
                            audio.type.isLiveStream();

                            this.gettingTrackInfoItem = audio;
                            this.showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Live streams and non-downloadable items are skipped; a bound cache service is
                // called directly, otherwise a DOWNLOAD intent starts AudioCacheService with the
                // same URI and autoplay flag.
                case GROUP_ID_DOWNLOAD_PLAY:
                    if (this.playlist != null) {
                        final AudioItem audio = playlist.getItem(selectedMenuItemId);
                        if ((audio != null) &&
                                audio.isDownloadable() &&
                                (!audio.type.isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(
                                    audio.uri, false, true
                                );
                            } else {
                                final android.content.Intent downloadAutoIntent =
                                    new android.content.Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                downloadAutoIntent.putExtra(
                                    "com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
                                    audio.uri
                                );

                                downloadAutoIntent.putExtra(
                                    "com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY",
                                    true
                                );

                                this.startService(downloadAutoIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Background download: identical to download-and-play except autoplay is false in
                // both the direct call and the intent extra.
                case GROUP_ID_DOWNLOAD_ADD:
                    if (this.playlist != null) {
                        final AudioItem audio = playlist.getItem(selectedMenuItemId);
                        if ((audio != null) &&
                                audio.isDownloadable() &&
                                (!audio.type.isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(
                                    audio.uri, false, false
                                );
                            } else {
                                final android.content.Intent downloadAddIntent =
                                    new android.content.Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                downloadAddIntent.putExtra(
                                    "com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
                                    audio.uri
                                );

                                downloadAddIntent.putExtra(
                                    "com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY",
                                    false
                                );

                                this.startService(downloadAddIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case GROUP_ID_CANCEL_DOWNLOAD:
                    if ((this.playlist != null) &&
                            (this.audioCacheService != null)) {
                        final AudioItem audio = playlist.getItem(selectedMenuItemId);
                        if (audio != null) {
                            this.audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;

                case GROUP_ID_START:
                    this.playTrack(selectedMenuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_ID_PLAY:
                    this.playTrack(selectedMenuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the row is the current track of the playlist the service
                // is playing; autoplay is switched off so the service does not start the next
                // track on its own.
                case GROUP_ID_PAUSE:
                    if ((this.audioService != null) && (this.playlist != null) &&
                            // Make sure we are working with the same playlist
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(selectedMenuItemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        final android.content.Intent pauseIntent =
                            new android.content.Intent(
                                    this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());

                        this.startService(pauseIntent);
                    }
                    break;

                // Stop uses the same same-playlist and current-row guard as pause.
                case GROUP_ID_STOP:
                    if ((this.audioService != null) && (this.playlist != null) &&
                            // Make sure we are working with the same playlist
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(selectedMenuItemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        final android.content.Intent stopIntent =
                            new android.content.Intent(
                                this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());

                        this.startService(stopIntent);
                    }
                    break;

                // For the current track of the service's playlist, playback seeks to 0 and the
                // saved progress is cleared; for any other row only the cached progress is reset,
                // and only when the cache service is bound.
                case GROUP_ID_RESTART:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean updateAdapter = false;

                            // Make sure we are working with the same playlist
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(selectedMenuItemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(
                                        this.playlist.getUri(selectedMenuItemId),
                                        0
                                    );
                                }
                                updateAdapter = true;
                            } else {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(
                                        this.playlist.getUri(selectedMenuItemId),
                                        0
                                    );
                                    updateAdapter = true;
                                }
                            }

                            // The list is redrawn only when a reset happened, so progress shown in
                            // the rows matches the cache.
                            if (updateAdapter) {
                                RecyclerView.Adapter adapter =
                                        this.playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Removes the item's cached copy, through a direct call when the cache service is
                // bound or through a DELETE intent otherwise.
                case GROUP_ID_DELETE:
                    if (this.playlist != null) {
                        final AudioItem audio = playlist.getItem(selectedMenuItemId);
                        if (audio != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audio.uri);
                            } else {
                                final android.content.Intent removeFromCacheIntent =
                                    new android.content.Intent(
                                        "com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                removeFromCacheIntent.putExtra(
                                    "com.ralsavel.dzikirdandoamp3.extra.FROM_URI",
                                    audio.uri
                                );

                                this.startService(removeFromCacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly, skipping the handled
                    // assignment below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Persists the list scroll position and player state whenever the screen goes to the
     * background, and clears the retained-instance mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: the track info dialog from the trackInfo
     * fields, and the progress dialog by starting the fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each row follows one rule: a non-empty value shows its heading, divider and text, and a
        // null or empty value hides all three.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (this.trackInfoView != null)) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // scroll view has its content height; it only runs when a description is
                        // shown.
                        final ScrollView scrollView =
                            (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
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
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses a fetch task by item kind; each task's listener ends in showTrackInfo, which
            // clears the task and removes this dialog.
            if (this.gettingTrackInfoItem != null) {
                if (this.gettingTrackInfoItem.type.isLiveStream()) {
                    // A live stream's metadata is fetched only when its link differs from
                    // lastBadHtml; otherwise the dialog shows the playlist details with empty
                    // metadata.
                    if (this.hasNewBadHtml(this.gettingTrackInfoItem.uri)) {
                        final AudioItem audioItem = this.gettingTrackInfoItem;
                        final MetadataFetchTask.ResultListener listener =
                            new Audio214896$16(this, audioItem);
                        final TrackInfoTask task = new MetadataFetchTask(listener);
                        this.trackInfoTask = task;

                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Show the playlist details without station metadata
                        this.showTrackInfo(this.gettingTrackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem audioItem = this.gettingTrackInfoItem;
                    final TrackInfoCallback listener =
                        new Audio214896$17(this, audioItem);

                    // Assets are opened as file descriptors, with the playlist folder prefixed
                    // when set; for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String assetPath = audioItem.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            final AssetFileDescriptor descriptor =
                                    this.getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;

                            this.gettingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        // Any other item is inspected by FileInfoTask using its URI.
                        final FileInfoTask task = new FileInfoTask(listener);
                        this.trackInfoTask = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                );
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSub = shuffleItem.getSubMenu();

            if (shuffleSub != null) {
                final Playlist.ShuffleMode shuffleMode =
                    this.getShuffleMode();

                final int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                final MenuItem item = shuffleSub.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSub = repeatItem.getSubMenu();

            if (repeatSub != null) {
                final int itemId;

                final Playlist.RepeatMode repeatMode =
                    this.getRepeatMode();

                switch (repeatMode) {
                    // Any unexpected repeat mode falls through to OFF so itemId is always
                    // assigned.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem item = repeatSub.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the action type, so a grant for codes 1 to 3 sets the pending item
     * as ringtone, notification or alarm sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array means the request was interrupted and is treated as a
                // denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    this.setRingtoneForItem(this.pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    this.setRingtoneForItem(this.pendingRequestItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    this.setRingtoneForItem(this.pendingRequestItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // This resets the pending request type after permission has been granted or rejected
        this.pendingRequestType = -1;
        this.pendingRequestItem = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the stored manager
     * status: EXPANDED re-runs the expansion, SAVED reloads the file with a one-day age limit, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                Audio214896_PlaylistManager.readStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Set up to load saved playlist

                this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    // Menu context handler
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int itemIndex) {
        if ((this.playlist != null) &&
                (this.playlist.isValidIndex(itemIndex))) {
            AudioItem audio = this.playlist.getItem(itemIndex);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                // Track info is offered only when the row resolves to an item.
                menu.add(GROUP_ID_GET_TRACK_INFO, itemIndex, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasCellularService reports none only when
            // the phone type is NONE.
            if (ringtoneEnabled && (this.hasCellularService())) {
                menu.add(GROUP_ID_SET_RINGTONE, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ID_SET_ALARM_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A negative index is ignored; any other index is played through playTrack.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Binds to the playback service and registers the three receivers each time the screen becomes
     * visible; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already in progress or done; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            final android.content.Intent playIntent =
                    new android.content.Intent(
                            "com.ralsavel.dzikirdandoamp3.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );

            playIntent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);
            bindService(
                    playIntent,
                    this.playerConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // Playback broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            final android.content.IntentFilter intentFilter =
                    new android.content.IntentFilter("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.ERROR");

            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Outcome broadcasts of SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            final android.content.IntentFilter intentFilter =
                new android.content.IntentFilter(
                    "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET"
                );

            intentFilter.addAction(
                "com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR"
            );

            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(
                    this.setRingtoneReceiver,
                    intentFilter
                );
            }
        }

        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error, all handled
        // by PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            // Set up filter to receive broadcasts from playlist manager
            final android.content.IntentFilter filter =
                new android.content.IntentFilter(
                    "com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );

            filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver =
                new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(
                    this.playlistManagerReceiver,
                    filter
                );
            }
        }

        // The service is usually not connected yet, so this normally disables the seek bar;
        // onServiceConnected calls updateSeekBar again once it is.
        this.updateSeekBar();
    }

    /**
     * Saves the playlist, stops background work and releases the binding, receivers and cached
     * views while the screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable &&
                !Audio214896_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even when only a bind was started, then clears both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views forces fresh lookups the next time the screen is shown.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    /**
     * Takes the toolbar swatch for the controls background; -1 means no swatch and leaves the
     * background alone.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch,
                                        int detailSwatch) {
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            final LinearLayout controls =
                (LinearLayout) this.findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The detail swatch becomes the primary control color, or the theme color when it is -1.
        applyThemeColors(detailSwatch);
    }

    /**
     * True for a non-null link that differs from lastBadHtml.
     */
    private boolean hasNewBadHtml(final String stationLink) {
        return (stationLink != null) && (!stationLink.equals(this.lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cache path it maps
     * to exists on disk.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Readable name for a RingtoneManager type, used in toast messages; any type other than the
     * three handled ones throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        final String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + type
                );
        }

        return name;
    }

    ////////// Methods//
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResource(
                this, R.attr.toolbar_theme
            );

            // A missing toolbar theme attribute (id 0) keeps the previous themeColor.
            if (toolbarThemeId != 0) {
                this.themeColor = ThemeUtils.getThemeColor(
                    ThemeUtils.resolveTheme(this, toolbarThemeId)
                );
            }
        } else {
            this.themeColor = primaryColor;
        }

        // inactiveColor starts equal to the theme color and is replaced only when the toolbar
        // theme resolves.
        this.inactiveColor = this.themeColor;

        final int resId = ThemeUtils.getAttrResource(
            this, R.attr.toolbar_theme
        );

        if (resId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.resolveTheme(this, resId), this.themeColor
            );
        }

        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(
                this.themeColor, PorterDuff.Mode.SRC_IN
            );
        }

        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(
                this.themeColor, PorterDuff.Mode.SRC_IN
            );
        }

        final TextView trackTitle =
            (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }

        final TextView currentTime =
            (TextView) this.findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }

        final ImageView prevIndicator =
            (ImageView) this.findViewById(R.id.prev);

        if (prevIndicator != null) {
            prevIndicator.setColorFilter(
                this.themeColor, PorterDuff.Mode.SRC_IN
            );
        }

        final ImageView nextIndicator =
            (ImageView) this.findViewById(R.id.next);

        if (nextIndicator != null) {
            nextIndicator.setColorFilter(
                this.themeColor, PorterDuff.Mode.SRC_IN
            );
        }

        // Shuffle and repeat start in the inactive tint; the update indicator methods switch them
        // to the theme color when their mode is on.
        final ImageView shuffleIndicator =
            (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(
                this.inactiveColor, PorterDuff.Mode.SRC_IN
            );
        }

        final ImageView repeatIndicator =
            (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(
                this.inactiveColor, PorterDuff.Mode.SRC_IN
            );
        }

        final TextView totalTime =
            (TextView) this.findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(this.themeColor);
        }
    }

    /**
     * Builds each managed dialog once; both dialogs get cancel handling that keeps saved state in
     * step with what is on screen.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // There are several types of dialog, distinguished by a unique ID passed to the function

        Dialog dialog = null;

        switch (id) {
            // The track info content view is kept in trackInfoView so onPrepareDialog can fill it
            // on each show.
            case DIALOG_TRACK_INFO:
                // Inflate the track info contents
                this.trackInfoView =
                    LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
                // reopen a dialog the user has closed.
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                            .setView(this.trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                    DialogInterface dialogInterface,
                                    int which
                                ) {
                                    // The user has closed the dialog
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                break;

            // Indeterminate spinner shown while track details are fetched.
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog genericDialog =
                    new ProgressDialog(this);
                dialog = genericDialog;
                genericDialog.setMessage(
                    this.getString(R.string.getting_track_info)
                );

                genericDialog.setIndeterminate(true);

                // Cancelling stops the task, forgets the item and removes the dialog so the next
                // request builds it and fetches again.
                genericDialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        // A reference to the dialog box is retained and returned
        return dialog;
    }

    // Start the refresh action indicator, or remember to once the menu item exists
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(
                    this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            // Remember to start animating progress indicator when action is ready
            this.startProgressWhenReady = true;
        }
    }

    // Stop the refresh action indicator
    private void hideRefreshAction() {
        // Clears the spinner if the item exists; either way nothing is left pending.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Reports whether the device has a phone radio; if no TelephonyManager is returned it assumes
     * one is present.
     */
    private boolean hasCellularService() {
        final TelephonyManager telephonyService =
                (TelephonyManager) this.getSystemService(
                        TELEPHONY_SERVICE);
        boolean retval = true;

        if (telephonyService != null) {
            retval = (telephonyService.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return retval;
    }

    /**
     * The saved preference decides the mode, defaulting to OFF when nothing is stored; the
     * playlist, service and OFF fallbacks below only run when prefs is null.
     * Playlist.RepeatMode.valueOf throws on a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs =
            this.getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity", MODE_PRIVATE
            );

        if (prefs != null) {
            repeatMode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()
                    )
                );
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for shuffle: the preference wins, SEQUENTIAL is the stored
     * default, and the fallback chain only runs when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences prefs =
            this.getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity",
                MODE_PRIVATE
            );

        if (prefs != null) {
            playlistMode =
                Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
                );
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    playlistMode = this.audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Gives the service a new playlist while keeping the track it is on. With no service playlist
     * the new one is simply set. If the service plays a different list, it is left untouched and
     * the method returns. If it plays the same list under another object, the current index is
     * carried over. The service's player state is then copied into the new playlist and it
     * replaces the service's playlist.
     */
    private void adoptPlaylist(final Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            final Playlist oldPlaylist = this.audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.isSameAs((Object) this.playlist)) {
                    // The service is playing a different list, so it is left alone: no
                    // setPlaylist, no startPosition reset and no playback state copy.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The running playlist is the same list, so carry its
                    // current track over to the new one
                    int newCurrentIndex = oldPlaylist.getCurrentIndex();

                    if ((newCurrentIndex == -1) ||
                        (!AudioItem.areSame(oldPlaylist.getItem(newCurrentIndex), this.audioService.getCurrentItem()))
                    ) {
                        final AudioItem audio = audioService.getCurrentItem();

                        if (audio != null) {
                            newCurrentIndex = newPlaylist.indexOf(audio);

                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOfUri(audio.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }

                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }

                // Copies the service's playback state so list rows can draw the right play or
                // pause state.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resources and save it afterwards, and
     * starts the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
      final android.content.Intent expandIntent =
          new android.content.Intent(
              "com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.action.EXPAND",
              null,
              this.getApplicationContext(),
              Audio214896_PlaylistManager.class
          );

      // This allocates a playlist structure for an empty external playlist,
      // which will be filled by the playlist manager.
      final Playlist.PlaylistBuilder builder =
          new Playlist.PlaylistBuilder(this);
      builder.playlistId =
          "Audio214896/playlist_691875_633959_214896";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.className = this.getClass().getName();

      // The empty shell goes into the manager's static slot before the service starts, so the
      // expansion can find it already there.
      Audio214896_PlaylistManager.setLoadedPlaylist(builder.build());

      // The following extras are used by our playlist manager to know how
      // to load the playlist from resources.

      expandIntent.putExtra(
              "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214896_track_files);
      expandIntent.putExtra(
              "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214896_track_titles);
      expandIntent.putExtra(
              "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214896_track_descriptions);
      expandIntent.putExtra(
              "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214896_track_types);
      expandIntent.putExtra(
              "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
              "Audio214896_playlist.json");
      expandIntent.putExtra(
              "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              true);
      // SAVE_AFTER_EXPANDING asks the manager to write the file itself, which is why the expanded
      // branch of PlaylistManagerReceiver does not call savePlaylistFile.
      this.startService(expandIntent);

      this.showRefreshAction();
    }

    /**
     * Before Android M this always returns true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        // WRITE_SETTINGS has to be granted by the user on Android M and later.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen;
     * cancelling or any non-positive button forgets the request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        // Ask the user to allow writing system settings from the Settings screen.

        this.pendingRequestType = requestType;
        this.pendingRequestItem = itemId;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final android.content.Intent writeSettingsIntent =
                                    new android.content.Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                    );

                                // The package URI opens the settings page for this app only; the
                                // result comes back through onActivityResult with
                                // REQUEST_ALLOW_PERMISSIONS_TO_WRITE_SETTINGS.
                                writeSettingsIntent.setData(
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(
                                    writeSettingsIntent,
                                    REQUEST_ALLOW_PERMISSIONS_TO_WRITE_SETTINGS
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending type and item
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;

                        }
                    }
                },
                new OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Reset pending type and item
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE (with an
     * explanation dialog when the platform says one is due) or, if it is already granted, sets the
     * sound at once and clears the pending values.
     */
    private void requestStoragePermission(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingRequestItem = itemId;

        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                this.showConfirmDialog(
                    this.getString(
                        R.string.file_save_permission_request
                    ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type doubles as the request code, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    ActivityCompat.requestPermissions(
                                        Audio214896.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestType
                                    );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Reset pending type and item
                                    pendingRequestType = -1;
                                    pendingRequestItem = -1;
                                    break;
                            }
                        }
                    },
                    new OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Reset pending type and item
                            pendingRequestType = -1;
                            pendingRequestItem = -1;
                        }
                    }
                );
            } else {
                // No explanation is necessary, we can request the permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType
                );
            }
        } else {
            // Permission already granted, so proceed immediately
            switch (requestType) {
                case ACTION_SET_RINGTONE:
                    this.setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case ACTION_SET_NOTIFICATION_SOUND:
                    this.setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ACTION_SET_ALARM_SOUND:
                    this.setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset pending type and item
            this.pendingRequestType = -1;
            this.pendingRequestItem = -1;
        }
    }

    /**
     * Checks that the item can be used and then hands it to SetRingtoneService; every failure
     * shows a toast naming the sound type or the error. Mounted external storage is required
     * first.
     */
    private void setRingtoneForItem(int itemId, int ringtoneType) {
        String storageState =
            Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // We can read and write the media
            if (this.playlist != null) {
                final AudioItem audio;

                if (this.playlist.isValidIndex(itemId)) {
                    audio = this.playlist.getItem(itemId);
                } else {
                    audio = null;
                }

                if (audio != null) {
                    // Live streams are refused for every sound type, with the type name in the
                    // message.
                    if (audio.type.isLiveStream()) {
                        final String message =
                            this.getString(
                                R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)
                            );

                        Toast.makeText(
                            this, message, Toast.LENGTH_LONG
                        ).show();
                    } else if (
                            (!this.hasCellularService()) &&
                                (ringtoneType ==
                                    RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // The service receives the item, the playlist folder for locating asset
                        // files, and the RingtoneManager type; its outcome comes back as a
                        // broadcast to SetRingtoneReceiver.
                        final android.content.Intent setRingtoneIntent =
                            new android.content.Intent(
                                this,
                                SetRingtoneService.class
                            );

                        setRingtoneIntent.putExtra(
                            "com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM", audio);

                        setRingtoneIntent.putExtra(
                            "com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);

                        setRingtoneIntent.putExtra(
                            "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    // Error
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                // Error
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        } else {
            // External storage is not available
            String message = this.getString(
                R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)
            );

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the row current and starts it in the service. The item is taken from the adapter, so
     * nothing plays when there is no adapter or no item at that index, and nothing is sent while
     * the service is not connected.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter =
            (PlaylistAdapter) this.playlistView.getAdapter();

        final AudioItem audio;
        if (adapter != null) {
            audio = adapter.getItem(trackIndex);
        } else {
            audio = null;
        }

        if (audio != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.startPosition = 0;
                // Autoplay is turned off before the play request, as in the other playback paths
                // in this class.
                this.audioService.setAutoPlay(false);

                final android.content.Intent playIntent =
                        new android.content.Intent(
                                this.audioService.getPlayAction(),
                                null,
                                this,
                                this.audioService.getClass());

                playIntent.putExtra(
                        "com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", trackIndex);
                this.startService(playIntent);

                // The title view is forced to be looked up again, and updateSeekBar then reads the
                // new title from the service.
                this.trackTitleView = null;

                // If the connection was lost, the play intent is reused to bind again;
                // onServiceConnected then refreshes the seek bar.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }

    /**
     * maxAgeMillis is forwarded to the manager as MAX_AGE_MILLISECS. This class passes
     * DateUtils.DAY_IN_MILLIS (24 h) or 0.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // Load the saved playlist
        final android.content.Intent loadIntent =
            new android.content.Intent(
                "com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.action.LOAD",
                null,
                this,
                Audio214896_PlaylistManager.class
            );

        // The same file name is used for save and expand, so all three manager actions work on one
        // playlist file.
        loadIntent.putExtra(
                "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
                "Audio214896_playlist.json"
        );

        loadIntent.putExtra(
                "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );

        this.startService(loadIntent);
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file.
     */
    private void savePlaylistFile() {
        final android.content.Intent saveIntent =
            new android.content.Intent(
                "com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.action.SAVE",
                null,
                this,
                Audio214896_PlaylistManager.class
            );

        saveIntent.putExtra(
                "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
                "Audio214896_playlist.json"
        );

        // Share the playlist with the playlist manager
        Audio214896_PlaylistManager.setLoadedPlaylist(this.playlist);

        this.startService(saveIntent);
    }

    /**
     * Pause is shown only while playing and while the service's playlist is this screen's list; in
     * every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPlayingTrack =
                (playing && this.isPlayingPlaylist());

        if (this.playButton == null) {
            this.playButton =
                (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPlayingTrack) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton =
                (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPlayingTrack) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the fetch listeners with the item and its metadata. It clears the fetch state at
     * once and posts the dialog swap, so the dialogs change on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;

        if (this.uiHandler != null) {
            this.uiHandler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        // The empty metadata singleton is compared by identity; with it or null,
                        // only the item title is shown and the station block is left empty.
                        if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        } else {
                            final String lineSeparator =
                                System.getProperty("line.separator");
                            // A stream title is placed under the item title after a blank line,
                            // for example "Radio", a blank line, then "Song".
                            if (metadata.getStreamTitle().length() > 0)
                            {
                                trackInfoTitle =
                                    audioItem.title + lineSeparator +
                                        lineSeparator + metadata.getStreamTitle();
                            }
                            else
                            {
                                trackInfoTitle = audioItem.title;
                            }
                            // The station block has five lines joined by the system line
                            // separator: online or offline, current and unique listeners, peak
                            // listeners, maximum listeners and bitrate.
                            trackInfoShoutcast =
                                (
                                    metadata.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)
                                ) + lineSeparator +
                                getString(
                                    R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners
                                ) + lineSeparator +
                                getString(
                                    R.string.metadata_peak_listeners,
                                    metadata.peakListeners
                                ) + lineSeparator +
                                getString(
                                    R.string.metadata_max_listeners,
                                    metadata.maxListeners
                                ) + lineSeparator +
                                getString(
                                    R.string.metadata_bitrate,
                                    metadata.bitrate
                                );
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // Artist, album and year are always blank here; only the description comes
                        // from the item.
                        trackInfoDescription = audioItem.description;

                        // New info always starts at the top, and showingTrackInfo is set before
                        // showDialog so onPrepareDialog fills the rows.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        hasNewBadHtml(audioItem.uri);
                    }
                });
        }
    }

    /**
     * SHUFFLE tints the button with the theme color and keeps its current image; every other mode
     * restores the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        final ImageButton shuffleIndicator =
            (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicator.setColorFilter(
                        this.inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                        this.themeColor, PorterDuff.Mode.SRC_IN
                    );
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicator.setColorFilter(
                        this.inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, saves it and optionally
     * toasts. The local list is reshuffled when shuffle is turned on.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        final Playlist audioPlaylist;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the freshly
                // shuffled local list, so a list shared by both is not shuffled twice.
                if ((this.playlist == null) || (!audioPlaylist.hasSameOrder(this.playlist))) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        final SharedPreferences prefs =
            this.getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity",
                MODE_PRIVATE
            );

        if (prefs != null) {
            final SharedPreferences.Editor preferencesEditor =
                prefs.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(
                    "PLAYLIST_MODE",
                    playlistMode.name());

                // commit writes the preference synchronously, so getShuffleMode reads the new
                // value at once.
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
     * apart by the inactive versus theme tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator =
            (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                        this.inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                        this.themeColor, PorterDuff.Mode.SRC_IN
                    );
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    // Of the two tint calls in this case, the second replaces the first, so
                    // ALL_TRACKS ends in the theme color.
                    repeatIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    repeatIndicator.setColorFilter(
                        this.themeColor, PorterDuff.Mode.SRC_IN
                    );
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                        this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                        this.inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * Sets the total-time label, looking the view up once and ignoring the call if the layout has
     * no such view.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * True when the service's playlist is the same list as this screen's; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return (
            (this.audioService != null) &&
                (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
        );
    }

    /**
     * Syncs the seek bar with the service. The bar is enabled only while the service plays this
     * screen's playlist, and is disabled otherwise, including while the service is not connected.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int currentPosition =
                        this.audioService.getPosition();

                    // A position of -1 means unknown and shows as 0:00; the same rule applies to
                    // the duration.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    final int totalDuration =
                        this.audioService.getDuration();

                    if (totalDuration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Update progress
                    if (this.audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled one second later and keeps
                        // rescheduling itself.
                        this.seekBar.postDelayed(
                                this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only when the service is playing this
                            // list; the time label follows the thumb either way.
                            if (fromUser && (audioService != null)) {
                                if (isPlayingPlaylist()) {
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
                    }
                );

                final boolean isPlaying = this.audioService.isPlaying();
                this.updatePlayPauseButtons(isPlaying);
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ticks once a second: reads the service position into the bar and the time label, and
     * reschedules itself only while the service is playing, so it ends on pause or stop or when
     * seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update progress indicator
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // For an unknown position (-1) the label shows 0:00; the bar gets -1, which
                    // ProgressBar clamps to its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets the current-time label, looking the view up once and ignoring the call when the view is
     * missing.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is set before the view check so the text is kept for saved state even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index, in this activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager !=
                null) {
            final int visibleFirstItem =
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index;
            if (visibleFirstItem == RecyclerView.NO_POSITION) {
                index = 0;
            } else {
                index = visibleFirstItem;
            }

            // Store list index so we can restore it if the
            // activity shuts down and restarts
            final SharedPreferences preferences =
                    this.getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor preferencesEditor =
                        preferences.edit();

                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", index);

                    if (this.playlist != null) {
                        preferencesEditor.putString("playerState", this.playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into the existing one,
     * then scrolls to the saved row.
     */
    private void refreshPlaylistAdapter() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio214896
                    )
                );
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) this.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            final SharedPreferences prefs =
                this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Without a saved row the list scrolls to position 0.
                int listIndex = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 when the service is stopped, or when it is paused on a
            // different list; a playing service or a pause on this same list is left alone.
            if (this.pendingTrackStart &&
                    (this.playlist != null) &&
                    (this.audioService != null)) {
                // See if selected playlist matches current
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && (!matches))) {
                    this.playTrack(0);
                }

                this.pendingTrackStart = false;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, saves
     * the mode and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs =
            this.getSharedPreferences(
                "com.ralsavel.dzikirdandoamp3.AudioActivity",
                MODE_PRIVATE
            );

        if (prefs != null) {
            final SharedPreferences.Editor preferencesEditor =
                prefs.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(
                    "REPEAT_MODE",
                    repeatMode.name());

                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows non-empty text in the shared Toast, creating it on first use.
     */
    private void showToast(final String message) {

        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
                );
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons, so it must switch on the button value; cancelling by
     * back or outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(
        final String message,
        final DialogInterface.OnClickListener listener,
        final OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds share text for one item. With a title: title plus details in parentheses, e.g. title
     * T, artist A, album B, year Y gives "T (A, B, Y)"; no artist gives "T (B, Y)"; only a year
     * gives "T (Y)". Remote items get " " plus their URI. Without a title the URI alone is used.
     */
    private String describeTrack(AudioItem audio) {
        String result = "";

        if (audio != null) {
            String title = audio.title;
            if ((title != null) && (title.length() > 0)) {
                result = title;

                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                final boolean haveArtist =
                    ((artist != null) &&
                    (artist.length() > 0));
                final boolean haveAlbum =
                    ((album != null) &&
                    (album.length() > 0));
                final boolean haveYear =
                    ((year != null) &&
                    (year.length() > 0));
                if (
                    haveArtist || haveAlbum || haveYear
                ) {
                    // Append the available details in parentheses
                    if (!haveArtist) {
                        result = title + " (";

                        if (haveAlbum) {
                            result += album;

                            if (haveYear) {
                                result += ", " + year;
                            }
                        } else if (haveYear) {
                            result += year;
                        }

                        result += ")";
                    } else {
                        result = title + " (" + artist;

                        if (haveAlbum) {
                            result += ", " + album;
                        }

                        if (haveYear) {
                            result += ", " + year;
                        }

                        result += ")";
                    }
                }

                // Only titled items reach this branch, so an untitled remote item gets its URI
                // once, not twice.
                if (audio.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audio.uri;
                }
            } else {
                String path = audio.uri;

                if ((path != null) &&
                    (path.length() > 0)) {
                    result = audio.uri;
                }
            }
        }

        // The result is wrapped in R.string.listening_to; with no details it stays empty.
        return (result.length() == 0) ? "" : this.getString(
            R.string.listening_to, result
        );
    }

    ////////// Inner Classes //////////

    public class AudioCacheServiceReceiver
        extends android.content.BroadcastReceiver {
        //Broadcast receiver for cache service events

        @Override
        public void onReceive(android.content.Context context,
                android.content.Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(
                final android.content.Context context,
                final android.content.Intent intent) {

            final String action = intent.getAction();
            if (
                "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET".equals(action)
            ) {
                // The SetRingtoneService has notified us that its task is
                // complete.
            } else if ("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR".
                    equals(action)) {
            }
        }

    }

    /**
     * Receives the playlist manager's results and adopts, shows and passes on the playlist it
     * produced.
     */
    public class PlaylistManagerReceiver
        extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(
                android.content.Context context,
                android.content.Intent intent) {

            final String action = intent.getAction();
            // A finished load: the manager's playlist replaces the local one, keeps the user's
            // saved modes, goes to the service, fills the list and is saved back to the file.
            if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the loaded playlist to the audio service when it
                // has none or is already playing this one.
                boolean adoptIt = true;
                // adoptIt is worked out before the local playlist is replaced, so it compares the
                // service's list with the previous local one: false when there is no service or it
                // plays another list.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    adoptIt = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();

                final Playlist loadedPlaylist =
                    Audio214896_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // We can now adopt the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving also puts this playlist into the manager's static slot again.
                    savePlaylistFile();

                    if (adoptIt) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Resumes the paused-time blink when the service turns out to be paused on
                    // this list.
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        (audioService.getState() ==
                            AudioService.PlaybackState.Paused))
                    {
                      if (blinkTask != null) blinkTask.start();
                    }
                }
            } else if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file (missing or too old) makes the manager rebuild the playlist
                // from resources.
                expandPlaylist();
            } else if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the expanded playlist to the audio service when it
                // has none or is already playing this one.
                boolean adoptIt = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    adoptIt = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();

                final Playlist loadedPlaylist =
                    Audio214896_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // We can now adopt the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (adoptIt) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralsavel.dzikirdandoamp3.Audio214896.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure hides the spinner; other error statuses are ignored.
                // PlaylistStatus.valueOf throws on a status name that matches no constant.
                final String statusName = intent.getStringExtra(
                    "com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                  PlaylistStatus serviceStatus = PlaylistStatus.valueOf(statusName);
                  switch (serviceStatus) {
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

    /**
     * Tracks the playback service's broadcasts, but only while the service's playlist is this
     * screen's list; anything about another list is ignored.
     */
    public class AudioServiceReceiver
        extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(
                android.content.Context context,
                android.content.Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                        intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.STATE");

                    intent.getIntExtra(
                        "com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);

                    // PlaybackState.valueOf needs the state extra to be a valid constant name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the progress to 0:00.
                        case Preparing: {
                                if (audioService != null) {
                                    setTrackTitle(audioService.getTrackTitle());
                                }
                                updatePlayPauseButtons(true);
                                if ((blinkTask != null) && (currentTimeView != null)) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                            }
                            break;

                        case Playing: {
                                // Playing re-reads duration, position and title, and restarts the
                                // one-second progress updates.
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                if ((blinkTask != null) && (currentTimeView != null)) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows the play button and starts blinking the current time.
                        case Paused: {
                                updatePlayPauseButtons(false);
                                if (blinkTask != null) blinkTask.start();
                            }
                            break;

                        // Stopped resets the progress and buttons and blanks the title unless it
                        // already shows the no_track placeholder.
                        case Stopped: {
                                if (seekBar == null) {
                                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                                }

                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                                updatePlayPauseButtons(false);
                                if ((blinkTask != null) && (currentTimeView != null)) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if ((statusText != null) &&
                                    ((!statusText
                                            .equals(getString(R.string.no_track)))))
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so each row's play state matches the
                    // service.
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and label to the reported position, 0 when the
                    // extra is missing.
                    if (seekBar != null) {
                        final int seekPos =
                            intent.getIntExtra(
                                    "com.ralsavel.dzikirdandoamp3.extra.SEEK_POSITION",
                                    0);

                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; non-empty text is blanked while
                    // the service is stopped, unless the placeholder is already shown. For
                    // example, text arriving during a stop while the title reads "Song" leaves an
                    // empty title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        // Clear the title when playback has stopped
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED".equals(action)) {
                    // For right now, we do nothing
                } else if ("com.ralsavel.dzikirdandoamp3.broadcast.ERROR".equals(action)) {
                    final String errorMessage =
                        intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE");
                    // Errors replace the title line with the service's message.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Connection to the playback service. On connect it takes the service instance, syncs the seek
     * bar and blink, and reconciles the playlists. If the service holds the same non-empty list,
     * its instance becomes the local one so both share order and index. If it holds none, it
     * receives the local list. A different list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused when the screen binds starts the blink at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }

            if (playlist != null) {
                if (audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();

                    if ((audioPlaylist != null) &&
                        (audioPlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            playlist = audioPlaylist;
                            // The local list now points at the service's instance, and the adapter
                            // is switched to it so rows show the service's current track.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        // We have a playlist, but not in the service yet
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A waiting start is served as soon as the service has a playlist.
                    if (pendingTrackStart) {
                        playTrack(0);
                        pendingTrackStart = false;
                    }
                }
            }

            // Indicators reflect the saved modes; with a readable preference file these match what
            // the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Background pass over the playlist that keeps cache entries in step with the files on disk
     * and the player's state, returning whether any entry changed. The activity field must be set
     * before execute because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask

    {
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Runs only when both the playlist and the cache service are available; otherwise
            // false is returned.
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                boolean cachingEnabled =
                    CachePrefs.isCachingEnabled();
                boolean autoDownloadEnabled =
                    CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playlistsMatch =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    final AudioItem currentItem;
                    // When the lists differ, an empty item stands in as the current item, and
                    // playlistsMatch being false also makes the later current-item checks false.
                    if (playlistsMatch) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int size = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0;((i < size) && (!this.isCancelled())); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            final boolean audioMatches =
                                 audioItem.matches(currentItem);
                            if (activity.audioCacheService.
                                hasItem(uri)
                            ) {
                                final CacheItem cacheItem =
                                    activity.audioCacheService.
                                        getItem(uri);
                                // An expired entry has its flag cleared unless caching is on and
                                // the cached file still exists.
                                if (cacheItem.downloaded && ((!cachingEnabled) || (!activity.isCachedFileAvailable(uri)))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState =
                                    cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on, and
                                // never for live or non-downloadable items. A queued entry that
                                // reaches the else branch is left as it is.
                                if (autoDownloadEnabled &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() &&
                                        (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(
                                            audioItem.uri, false, false
                                        );
                                    }
                                } else {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set to stopped.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if ((!playlistsMatch) || (!audioMatches)) {
                                            activity.audioCacheService.
                                                setItemStatus(
                                                    uri,
                                                    CacheItem.CacheState.STOPPED
                                            );
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current item's entry mirrors the service: streaming or playing
                            // while playing, paused while paused, and unchanged when stopped.
                            if (playlistsMatch && audioMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.
                                            setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING
                                        );
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.
                                            setItemStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING
                                        );
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                        uri,
                                        CacheItem.CacheState.PAUSED
                                    );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-flag check runs.
                    final int size = activity.playlist.size();
                    for (int i = 0;((i < size) && (!this.isCancelled())); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.
                                hasItem(uri)
                            ) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.
                                        getItem(uri);
                                if (cacheItem.downloaded && ((!cachingEnabled) || (!activity.isCachedFileAvailable(uri)))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed as Boolean so the untyped onPostExecute can unbox it.
            return new Boolean(changed);
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean updated = (Boolean) result;

            if ((!this.isCancelled()) &&
                    (updated.booleanValue() && (activity.playlistView != null))) {
                RecyclerView.Adapter adapter =
                    activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Activity whose playlist, cache service and list view the task reads; it must be assigned
         * before the task runs.
         */
        Audio214896 activity;

    }
}
