/*
 * Shows the screen titles in a plain list and, on a tap, starts the activity class at the same
 * position. SCREENS and TITLES are parallel arrays, and the list is built from TITLES in order, so
 * the tapped position indexes SCREENS directly.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped. Every screen
 * names it in R.array.activity_000_classes, so Up from a screen comes back here.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Entry i must be the screen whose title is TITLES[i], so adding a screen means adding to both
     * arrays at the same place; otherwise a tap opens the wrong screen or runs past the end.
     */
    static final Class<?>[] SCREENS = {
        Audio214847.class,
        Audio214848.class,
        Audio214880.class,
        Audio214881.class,
        Audio214882.class,
        Audio214890.class,
        Audio214895.class,
        Audio214896.class,
        Audio214898.class,
        Audio214899.class,
    };

    static final int[] TITLES = {
        R.string.Audio214847_activity_title,
        R.string.Audio214848_activity_title,
        R.string.Audio214880_activity_title,
        R.string.Audio214881_activity_title,
        R.string.Audio214882_activity_title,
        R.string.Audio214890_activity_title,
        R.string.Audio214895_activity_title,
        R.string.Audio214896_activity_title,
        R.string.Audio214898_activity_title,
        R.string.Audio214899_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Titles are resolved once, when the activity is created, through getString.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, tapping position 0 opens Audio214847, the first entry.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
