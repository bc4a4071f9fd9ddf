/*
 * Covers the time formatter and the playlist adapter that the screens use for their rows. The
 * adapter is bound to a real RecyclerView that is measured and laid out, so rows exist to read
 * texts from, check selection on, and tap.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseHelpersTest {

    @Test
    public void formatsTimes() {
        // Negative input is shown as zero.
        assertEquals("0:00", TimeFormatter.format(-1));
        // 9999 ms shows as 9 seconds, so fractions of a second are cut off, not rounded.
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // An hours field appears only from 3600000 ms up: 3605000 gives 1 hour, 0 minutes, 5
        // seconds.
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void adapterBindsRowsAndDispatchesTapAndContextMenu() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        Playlist playlist = new Playlist.PlaylistBuilder("Audio214848/p", "t")
                .addTracks(new String[] { "a.mp3", "b.mp3" }, new String[] { "One", "" },
                        new String[] { "first", "second" }, new String[] { "asset", "asset" })
                .build();
        // Index 1 is current, so the second row should show as selected.
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<String>();
        PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.OnTrackSelectedListener() {
            @Override
            public void onTrackSelected(int position) {
                calls.add("selected " + position);
            }
        }, new PlaylistAdapter.OnTrackContextListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio214848);

        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        // Without measure and layout the RecyclerView makes no child views, and getChildAt would
        // return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("One", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("first", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        // The second track's empty title is shown as the placeholder string.
        assertEquals(context.getString(R.string.track_has_no_title),
                ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertFalse(first.isSelected());
        assertTrue(second.isSelected());

        second.performClick();
        // The row's own context-menu listener is called with no menu or menu info; the adapter
        // passes the row's position on to the listener.
        shadowOf(second).getOnCreateContextMenuListener().onCreateContextMenu(null, second, null);
        assertEquals("[selected 1, menu 1]", calls.toString());
    }
}
