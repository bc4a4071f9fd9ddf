/*
 * Checks Playlist's cursor movement under each repeat mode, that shuffling keeps the current
 * track, how playlists are compared, and the AudioItem parcel round trip and matching rules.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cursor, shuffle and comparison rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each uri also serves as the track's title and description, and every track is an asset.
     */
    private static Playlist playlist(String id, Playlist.RepeatMode repeat, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "t");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        builder.repeatMode = repeat;
        return builder.addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void cursorMovesPerRepeatMode() {
        Playlist off = playlist("a", Playlist.RepeatMode.OFF, "1", "2");
        // A new playlist has no current track.
        assertNull(off.getCurrentItem());
        off.advance(Playlist.AdvanceReason.MANUAL);
        off.advance(Playlist.AdvanceReason.MANUAL);
        // The first advance goes from no track to index 0, and the second to index 1.
        assertEquals("2", off.getCurrentItem().uri);
        off.previous();
        off.previous();
        // Stepping back from index 1 reaches 0, and one more step back stays at 0.
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(1);
        off.advance(Playlist.AdvanceReason.MANUAL);
        // Under OFF, advancing past the last track leaves the list at index -1.
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = playlist("a", Playlist.RepeatMode.ALL_TRACKS, "1", "2");
        all.setCurrentIndex(1);
        all.advance(Playlist.AdvanceReason.MANUAL);
        // ALL_TRACKS wraps from the last index to 0, and previous wraps from 0 back to the last.
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(1, all.getCurrentIndex());
        // An index past the end gives null rather than throwing.
        assertNull(all.getItem(2));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndComparisonsTellListsApart() {
        Playlist p = playlist("a", Playlist.RepeatMode.OFF, "1", "2", "3", "4", "5", "6", "7", "8");
        Playlist copy = playlist("a", Playlist.RepeatMode.OFF, "1", "2", "3", "4", "5", "6", "7", "8");
        p.setCurrentIndex(3);
        assertTrue(p.hasSameOrder(copy));
        // A shuffle can leave the order as it was, so it is repeated until the order differs.
        do {
            p.shuffle();
        } while (p.hasSameOrder(copy));
        // "4" was current at index 3 before the shuffle and stays current, wherever it moved.
        assertEquals("4", p.getCurrentItem().uri);
        assertEquals(p.getCurrentIndex(), p.indexOfUri("4"));
        assertTrue(p.isSamePlaylist(copy));
        // isSamePlaylist ignores track order, while isSameAs is false once the order differs.
        assertFalse(p.isSameAs(copy));
        assertFalse(p.isSamePlaylist(playlist("b", Playlist.RepeatMode.OFF, "1")));
        assertFalse(p.isSamePlaylist(null));
    }

    @Test
    public void audioItemSurvivesAParcelAndMatchesByUri() {
        AudioItem item = playlist("a", Playlist.RepeatMode.OFF, "http://h/x.mp3").getItem(0);
        // The type is set to LIVE_STREAM before parceling, so the round trip must keep a value
        // that isn't the default.
        item.type = AudioItem.TrackType.fromString("LIVE_STREAM");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewound so that reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("http://h/x.mp3", back.uri);
        assertSame(AudioItem.TrackType.LIVE_STREAM, back.type);
        assertTrue(item.matches(back));
        assertFalse(back.isDownloadable());
        // A live stream at an http uri counts as remote but not downloadable.
        assertTrue(back.isRemote());
        // An empty item never matches, not even another empty item.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        // An unknown type name falls back to ASSET.
        assertSame(AudioItem.TrackType.ASSET, AudioItem.TrackType.fromString("nonsense"));
    }
}
