/*
 * Robolectric tests of AndromoActivity through Screen, a subclass that records what happens to it
 * in events. The first test feeds ParentReachability several parent lists. Only a list naming
 * MainActivity is reachable; the screen's own class, an unknown class name, an empty list and a
 * plain Activity are not. The second test runs the full lifecycle, then checks the up arrow, a
 * single swatch callback, the toolbar title, and that up starts the parent with CLEAR_TOP and
 * finishes the screen.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the Audio2148NN classes make one. */
    public static class Screen extends AndromoActivity {
        /**
         * Not final, so the first test can swap the parent list between checks.
         */
        String[] parents = { MainActivity.class.getName() };
        final List<String> events = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that views inflated during it use
            // AppTheme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // Records whether audio_main's recycler exists once super.onCreate returns, which
            // shows the base class called setContentView() inside it.
            events.add("onCreate:" + (findViewById(R.id.recycler) != null));
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentReachability().isReachable(this, "material");
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int darkSwatch, int lightSwatch) {
            // Recorded so the test can check the callback ran exactly once and which values it
            // received.
            events.add("swatch:" + darkSwatch + "," + lightSwatch);
        }
    }

    @Test
    public void parentIsReachableOnlyThroughAnotherLoadableClass() {
        AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();
        Screen screen = new Screen();
        assertTrue(reachability.isReachable(screen, "material"));
        screen.parents = new String[] { Screen.class.getName() };
        assertFalse(reachability.isReachable(screen, "material"));
        screen.parents = new String[] { "com.ralsavel.dzikirdandoamp3.NoSuchActivity" };
        assertFalse(reachability.isReachable(screen, "material"));
        screen.parents = new String[0];
        assertFalse(reachability.isReachable(screen, "material"));
        // A plain Activity is not an AndromoActivity and is never reachable.
        assertFalse(reachability.isReachable(new Activity(), "material"));
    }

    @Test
    public void createsToolbarWithUpThenSwatchOnceAndUpGoesToParent() {
        // setup() drives create, start and resume, so the toolbar and swatch callback have run
        // before the checks.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        ActionBar actionBar = screen.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Order matters: the content check comes first, then one swatch event with both values -1.
        assertEquals("[onCreate:true, swatch:-1,-1]", screen.events.toString());
        screen.setToolbarTitle(R.string.app_name);
        assertEquals(screen.getString(R.string.app_name), String.valueOf(actionBar.getTitle()));

        // The home item is handled (true), and the parent intent is then recorded by the shadow
        // for the checks below.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
