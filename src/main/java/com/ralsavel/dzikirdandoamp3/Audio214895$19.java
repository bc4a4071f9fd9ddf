/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched; it changes no other activity state.
 */
package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

final class Audio214895$19 implements Runnable
{
	final Audio214895 outer;

    Audio214895$19(final Audio214895 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio214895.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
