/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, posted as a
 * Runnable.
 */
package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

final class Audio214848$19
implements Runnable {
    final Audio214848 activity;

    Audio214848$19(Audio214848 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
