/*
 * Runs playback as a started and bound Service around one PlayerWrapper at a time. Clients bind to
 * hand over a Playlist and read state, and they start the service with action intents that
 * onStartCommand maps to play, pause, stop, previous, skip and rewind. playItem releases the old
 * player, builds a new one and opens it asynchronously. PlayerWrapper.onPrepared then seeks,
 * starts and calls back into onPrepared, which sets Playing, shows the foreground notification and
 * starts the one-second position timer. Every state change is mirrored into the playlist and
 * broadcast to this app only. AudioFocusHelper pauses or ducks on focus loss. The protected hooks
 * and package-private methods are extension points for subclasses.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the current Playlist through a MediaPlayer. Activities bind it to hand over their list and
 * read its state, and start it with the action intents below; it reports back in broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Set only through setPlaybackState, which also copies it into the playlist and broadcasts its
     * name.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * NoFocusCanDuck lowers the volume to 0.2, and the other values play at full volume.
     */
    public enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String PREFIX = "com.ralsavel.dzikirdandoamp3";
    /**
     * Read by restartIfPlaying; -1 or a missing value means the current track.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "playback";
    /**
     * One id, so each startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Position (ms) where the next PLAY starts; reset after use. */
    public int startPosition;

    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper focusManager;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when nothing is loaded; a new wrapper is built for every track.
     */
    PlayerWrapper player;

    private Playlist playlist;
    private boolean autoPlay;
    /** The track loaded in the player (or last loaded). */
    private AudioItem currentItem;
    private String notificationText = "";
    /**
     * Bound to the main looper, so timeUpdater ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // About once a second while playing
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // The tick stops reposting itself once the state leaves Playing; setPlaybackState
            // restarts it on the next Playing.
            if (playbackState == PlaybackState.Playing && player != null) {
                onTimeUpdate(currentItem.uri, player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusHelper(getApplicationContext(), this);

        // Notification channels exist from Android O on. LOW importance shows the playback
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The timer is removed before the player is released so a pending tick cannot read a
        // released player.
        handler.removeCallbacks(timeUpdater);
        releasePlayer();
        focusManager.abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action matches no branch, because each test calls equals on the
        // constant.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            restartIfPlaying(intent);
        } else if (getPauseAction().equals(action)) {
            pausePlayback(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // START only keeps the service alive

        return START_NOT_STICKY;
    }

/***************************************************
 ** Actions
 **************************************************/
    public String getPlayAction() { return PREFIX + ".audio.action.PLAY"; }
    /**
     * Instance methods, so a subclass could supply its own action strings.
     */
    public String getPauseAction() { return PREFIX + ".audio.action.PAUSE"; }
    public String getStopAction() { return PREFIX + ".audio.action.STOP"; }
    public String getPreviousAction() { return PREFIX + ".audio.action.PREVIOUS"; }
    public String getNextAction() { return PREFIX + ".audio.action.NEXT"; }
    public String getSkipAction() { return PREFIX + ".audio.action.SKIP"; }
    public String getRewindAction() { return PREFIX + ".audio.action.REWIND"; }

/***************************************************
 ** Public API
 **************************************************/
    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto play on, the new list starts playing at once. */
    public void setPlaylist(Playlist playlist) {
        // Replacing the list does not stop the track that is playing; only a later PLAY, skip or
        // previous reads the new list.
        this.playlist = playlist;

        if (autoPlay && playlist != null) {
            // The intent has no TRACK_INDEX, so restartIfPlaying plays the list's current track,
            // or the first one.
            restartIfPlaying(new Intent(getPlayAction()));
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /** ms; -1 when no track is prepared. */
    public int getPosition() {
        // Stays -1 while Preparing because player.prepared is set only when preparation ends.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** ms; -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** A track is prepared in the player. */
    public boolean hasTrack() {
        return player != null && player.prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return getSourceName();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL and OFF are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int ms) {
        // Does nothing, and broadcasts nothing, for a live stream or before the track is prepared.
        if (hasTrack() && player.supports(PlayerWrapper.PlayerCommand.SEEK_TO)) {
            player.seekTo(ms);

            Intent intent = new Intent(PREFIX + ".broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + ".extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

/***************************************************
 ** Playback (SoundboardService overrides some)
 **************************************************/
    int getPlaybackType() {
        return 0;
    }

    int getSourceType() {
        return 0;
    }

    /** (Re)claims audio focus before playing. */
    void resetState() {
        // Asks only when not already Focused. A refused request leaves audioFocus unchanged.
        if (audioFocus != AudioFocus.Focused && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * The PLAY handler: TRACK_INDEX (-1 = the current track, or the first) becomes the current
     * track. The track already loaded keeps on playing, or resumes if paused; another one starts.
     */
    void restartIfPlaying(Intent intent) {
        if (playlist != null) {
            // Example: an index of 2 on a five-track list becomes current. An index of -1 keeps
            // the current track, or picks 0 when the list has none.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            } else if (playlist.getCurrentItem() == null) {
                playlist.setCurrentIndex(0);
            }

            AudioItem item = playlist.getCurrentItem();

            // The same uri with a live player goes to playIfPaused, which acts only when Paused,
            // so a playing or preparing track goes on undisturbed. Any other track is loaded
            // afresh.
            if (item != null && item.matches(currentItem) && player != null) {
                playIfPaused(intent);
            } else if (item != null) {
                playItem(item);
            }
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;

        if (playlist != null) {
            playlist.playerState = state;
        }

        // Removing before reposting keeps at most one pending tick, however often the state
        // changes.
        handler.removeCallbacks(timeUpdater);

        if (state == PlaybackState.Playing) {
            handler.postDelayed(timeUpdater, 1000);
        }

        Intent intent = new Intent(PREFIX + ".broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + ".extra.STATE", state.name());
        intent.putExtra(PREFIX + ".extra.PLAYER_TYPE", getPlaybackType());
        broadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** The current track's title. */
    String getSourceName() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** In the foreground with the notification while playing; out of it otherwise. */
    void refreshNotification() {
        // Each Playing call rebuilds the notification from notificationText, which onPrepared sets
        // to the title plus the playing label.
        if (playbackState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setOngoing(true)
                    .build());
        } else {
            stopForeground(true);
        }
    }

    /** Pauses a playing track; a pause that is not temporary also gives up audio focus. */
    void pausePlayback(boolean abandonFocus) {
        // Only Playing pauses. From Preparing or Stopped nothing changes except that focus may
        // still be given up.
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            refreshNotification();
        }

        if (abandonFocus) {
            focusManager.abandonFocus();
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused && player != null) {
            // Reclaims focus before resuming. AudioService.onPrepared does not use its argument,
            // so passing null re-runs the Playing state, notification and onStartPlayback.
            resetState();
            player.start();
            // The same steps as a freshly prepared track
            onPrepared(null);
        }
    }

    /** On to the next track; past the last one (when not repeating all) it stops. */
    void skip() {
        if (playlist != null) {
            // Whether the list wraps or runs out is Playlist's rule. playCurrent then stops when
            // no current item is left.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        playCurrent();
    }

    private void previous() {
        if (playlist != null) {
            playlist.previous();
        }
        playCurrent();
    }

    void stop() {
        // The player is released first so the Stopped broadcast never describes a live player.
        // stopSelf ends the started state, though bound clients keep the service alive.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        refreshNotification();

        focusManager.abandonFocus();
        audioFocus = AudioFocus.NoFocusNoDuck;

        onStopPlayback();
        stopSelf();
    }

    void rewind() {
        seekTo(0);
    }

    /** Plays the uri in the intent's data. */
    void handleUrl(Intent intent) {
        Uri data = intent.getData();

        if (data != null) {
            String uri = data.toString();
            // Any uri starting with "http", https included, becomes URL. Anything else, such as a
            // file uri, becomes FILE, titled with its last path segment.
            playItem(new AudioItem(uri, data.getLastPathSegment(), "",
                    uri.startsWith("http") ? AudioItem.TrackType.URL : AudioItem.TrackType.FILE));
        }
    }

    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;

        if (item != null) {
            playItem(item);
        } else {
            // Clearing currentItem makes a later PLAY load the track again instead of trying to
            // resume a released player.
            currentItem = null;
            stop();
        }
    }

    private void playItem(AudioItem item) {
        // Releasing first keeps only one MediaPlayer alive. Clients then receive Preparing,
        // TRACK_CHANGED and the now-playing text, in that order.
        releasePlayer();
        currentItem = item;
        resetState();
        player = new PlayerWrapper(this, item);
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + ".broadcast.TRACK_CHANGED"));
        onSourceChanged(getSourceName());

        Intent intent = new Intent(PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(intent);

        try {
            // Without a playlist, assets are looked up from the assets root.
            player.open(playlist != null ? playlist.folder : "", item);
        } catch (IOException e) {
            // Only synchronous failures from openFd or setDataSource land here. Failures during
            // preparation arrive later through onError.
            error(getSourceName() + ": " + e.getMessage());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled before the hook runs, so hasTrack is already false inside onReleasePlayer.
            player = null;
            onReleasePlayer();
        }
    }

    private void error(String message) {
        // Stopping first means receivers see the Stopped state before the ERROR broadcast.
        stop();

        Intent intent = new Intent(PREFIX + ".broadcast.ERROR");
        intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

/***************************************************
 ** Hooks
 **************************************************/
    protected void onStartPlayback() {
    }

    protected void onStopPlayback() {
    }

    protected void onPlaybackFinished() {
    }

    protected void onReleasePlayer() {
    }

    protected void onSourceChanged(String title) {
    }

    protected void onTimeUpdate(String uri, long ms) {
    }

/***************************************************
 ** MediaPlayer Events
 **************************************************/
    /** The player has started (PlayerWrapper starts it once prepared, or on resume). */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reached after a real preparation through PlayerWrapper and after a resume through
        // playIfPaused.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getSourceName() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
        onStartPlayback();
    }

    /** At the end of a track: ONE_TRACK plays it again, otherwise the list moves on. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackFinished();

        // ONE_TRACK rewinds and restarts the same player without changing state, so no new
        // STATE_CHANGED is sent.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK && player != null) {
            player.seekTo(0);
            player.start();
        } else {
            skip();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        error(getSourceName() + ": MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would skip to the next track.
        return true;
    }

    /** One MediaPlayer; once prepared it seeks to startPosition, starts and tells the service. */
    static class PlayerWrapper implements MediaPlayer.OnPreparedListener {

        enum PlayerCommand { PLAY, PAUSE, STOP, SEEK_TO }

        private final AudioService service;
        /**
         * One MediaPlayer per wrapper. It is never reused after release; the service builds a new
         * wrapper instead.
         */
        private final MediaPlayer mediaPlayer = new MediaPlayer();
        private final boolean live;
        /**
         * Set only in onPrepared; hasTrack relies on it to gate position, duration and seeking.
         */
        boolean prepared;

        PlayerWrapper(AudioService service, AudioItem item) {
            this.service = service;
            live = item.type.isLiveStream();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The partial wake lock keeps the CPU running during playback while the screen is off.
            mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            // Completion and errors go straight to the service, while preparation passes through
            // this wrapper first.
            mediaPlayer.setOnCompletionListener(service);
            mediaPlayer.setOnErrorListener(service);
        }

        /** Assets are opened from folder/uri ("" = the assets root), the rest by uri. */
        void open(String folder, AudioItem item) throws IOException {
            if (item.isAsset()) {
                // Example: folder "audio" and uri "track1.mp3" open "audio/track1.mp3". An empty
                // folder opens "track1.mp3".
                AssetFileDescriptor fd = service.getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns, because MediaPlayer
                    // keeps its own reference.
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once. Preparation later ends in onPrepared or in the service's onError.
            mediaPlayer.prepareAsync();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;

            // The seek happens before start, so playback begins at the saved position.
            if (service.startPosition > 0 && supports(PlayerCommand.SEEK_TO)) {
                mp.seekTo(service.startPosition);
            }
            service.startPosition = 0;
            mp.start();
            service.onPrepared(mp);
        }

        /** Live streams cannot seek. */
        boolean supports(PlayerCommand command) {
            // Example: a live wrapper asked about SEEK_TO gives false; every other command, and
            // every command on a non-live track, gives true.
            return command != PlayerCommand.SEEK_TO || !live;
        }

        void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }

        void start() {
            mediaPlayer.start();
        }

        void pause() {
            mediaPlayer.pause();
        }

        int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        int getDuration() {
            return mediaPlayer.getDuration();
        }

        void setVolume(float volume) {
            // The same level on both channels, used for ducking.
            mediaPlayer.setVolume(volume, volume);
        }

        void release() {
            mediaPlayer.release();
        }
    }

    /** Asks for audio focus; losing it pauses the service, or ducks it when allowed. */
    static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager;
        private final AudioService service;

        AudioFocusHelper(Context context, AudioService service) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.service = service;
        }

        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Another app may keep playing quietly over us, so only the volume drops.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                service.audioFocus = AudioFocus.NoFocusCanDuck;
            } else if (focusChange < 0) {
                service.audioFocus = AudioFocus.NoFocusNoDuck;
                // A permanent loss gives focus up; a transient one keeps the claim
                service.pausePlayback(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            } else {
                service.audioFocus = AudioFocus.Focused;
            }

            if (service.player != null) {
                // 0.2 while ducking, full volume otherwise. This runs on every focus change, so
                // regaining focus restores the volume.
                service.player.setVolume(service.audioFocus == AudioFocus.NoFocusCanDuck ? 0.2f : 1f);
            }
        }
    }
}
