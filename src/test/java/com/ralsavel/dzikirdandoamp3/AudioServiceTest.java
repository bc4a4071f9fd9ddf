/*
 * Drives AudioService and SoundboardService directly, without a screen, and checks the broadcasts
 * and state that each control intent produces. Every test binds a fresh service with a two-track
 * list and autoplay off, so nothing plays until a PLAY intent arrives. Control intents go straight
 * into onStartCommand. Playback timing runs on Robolectric's paused main looper, which idle
 * advances. The broadcasts helper reads the broadcasts sent since the last call and then clears
 * them, so each assertion sees only what the preceding step sent.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix for the service's extra names and broadcast actions.
     */
    private static final String RL = "com.ralsavel.dzikirdandoamp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every data source reports a 3000 ms duration and a 100 ms preparation delay, so idling
        // 200 ms finishes preparing, and idling about 3200 ms plays a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 100));
    }

    /** Binds the service as a screen does and hands it a two-track list. */
    @SuppressWarnings("unchecked")
    private <T extends AudioService> T bind(Class<T> type, String... files) {
        T service = Robolectric.buildService(type).create().get();
        // The binder's reference leads back to the same service, which gets the playlist the same
        // way a bound screen would give it.
        AudioService bound = ((ServiceBinder<AudioService>) service.onBind(new Intent())).serviceReference.get();
        bound.setPlaylist(new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(files, new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"asset", "asset"})
                .build());
        // With autoplay off, setting the playlist starts nothing, so the first broadcasts come
        // from the test's own PLAY.
        bound.setAutoPlay(false);
        return service;
    }

    private AudioService bind() {
        return bind(AudioService.class, "a214847_1.wav", "a214847_2.wav");
    }

    private static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        // Index -2 marks an action sent with no TRACK_INDEX extra, as the pause, move and stop
        // intents are.
        if (index != -2) {
            intent.putExtra(RL + ".extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs whatever falls due, such as the end of
        // preparation or the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts so far, as "NAME:extra", then forgets them. */
    private List<String> broadcasts() {
        List<String> result = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must carry the default category and be limited to this app's
            // package.
            assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
            assertEquals(app.getPackageName(), i.getPackage());
            // Keeps only the action's last part, e.g. "STATE_CHANGED".
            String name = i.getAction().substring((RL + ".broadcast.").length());
            String extra = name.equals("STATE_CHANGED") ? i.getStringExtra(RL + ".extra.STATE")
                    : name.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(RL + ".extra.NOW_PLAYING_TEXT")
                    : name.equals("ERROR") ? "" + i.getStringExtra(RL + ".extra.ERROR_MESSAGE")
                    : null;
            result.add(extra == null ? name : name + ":" + extra);
        }
        // Cleared so that the next call returns only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return result;
    }

    @Test
    public void controlsPlayPauseMoveAndStopWithBroadcasts() {
        AudioService service = bind();

        send(service, service.getPlayAction(), 1);
        // 200 ms covers the 100 ms preparation delay.
        idle(200);
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Two",
                "STATE_CHANGED:Playing"), broadcasts());
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(3000, service.getDuration());
        assertEquals("Two (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        send(service, service.getPauseAction(), -2);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), broadcasts());
        assertTrue(service.isPaused());

        // PLAY on the paused track resumes it rather than preparing it again
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), broadcasts());

        send(service, service.getPreviousAction(), -2);
        idle(200);
        assertEquals("One", service.getCurrentItem().title);
        // Moving back prepares the track again, so Playing is the fourth broadcast, after
        // Preparing and the track and text changes, as on the first play.
        assertEquals("STATE_CHANGED:Playing", broadcasts().get(3));

        send(service, service.getNextAction(), -2);
        idle(200);
        assertEquals("Two", service.getTrackTitle());
        assertTrue(service.isPlaying());

        send(service, service.getStopAction(), -2);
        // The four broadcasts from preparing the next track take indexes 0 to 3, so Stopped is the
        // fifth entry, at index 4.
        assertEquals("STATE_CHANGED:Stopped", broadcasts().get(4));
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        AudioService service = bind();

        // OFF: on to the next track, and stop after the last
        send(service, service.getPlayAction(), 0);
        // 100 ms of preparation plus 3000 ms of play ends "One", and "Two" is already playing by
        // 3200 ms.
        idle(3200);
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Under OFF, running past the last track clears the cursor, so no item remains.
        idle(3200);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        // ONE_TRACK: the same track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 0);
        idle(3200);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // A position under 1000 ms shows the track restarted rather than running on.
        assertTrue(service.getPosition() < 1000);

        // ALL_TRACKS: from the last back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 1);
        // 3300 ms lets "Two" prepare and end, and then "One" starts again at the wrap.
        idle(3300);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackThatCannotBeOpenedGivesError() {
        AudioService service = bind(AudioService.class, "missing.wav", "a214847_2.wav");

        send(service, service.getPlayAction(), 0);
        List<String> sent = broadcasts();
        // Only the last two broadcasts matter: a Stopped state, then an error naming the track
        // title and its file.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:One: missing.wav"), sent.subList(sent.size() - 2, sent.size()));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlayWhilePlayingStartsOver() {
        SoundboardService service = bind(SoundboardService.class, "a214847_1.wav", "a214847_2.wav");

        send(service, service.getPlayAction(), 0);
        // 1500 ms is 100 ms of preparation plus 1400 ms of play, which is past 1000.
        idle(1500);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() > 1000);

        send(service, service.getPlayAction(), 0);
        // After a second PLAY on the playing track, the position falls back below 500 ms instead
        // of carrying on from about 1400.
        idle(50);
        assertTrue(service.getPosition() < 500);
        assertTrue(service.isPlaying());
    }
}
