/*
 * For each screen it builds the activity, runs AppHost, opens dialog 3 with no track set, runs the
 * host again and returns the latest toast. Audio214899 shows the stream-info message with no name
 * after it, while the other two show the generic one.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The wait dialog shown again with no track left to fetch (as after a restore) closes with a message. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoWaitTest {

    private String waitWithoutTrack(Class<? extends Activity> type) throws Exception {
        AppHost host = new AppHost();
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        screen.showDialog(3);
        host.run();
        // Each call builds a new screen, so the latest toast always comes from the screen just
        // opened.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void messageIsFilledIn() throws Exception {
        assertEquals("Could not get the stream info for ", waitWithoutTrack(Audio214899.class));
        assertEquals("Unable to get track info", waitWithoutTrack(Audio214898.class));
        assertEquals("Unable to get track info", waitWithoutTrack(Audio214882.class));
    }
}
