/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

final class Audio214882$19 implements Runnable {
    final Audio214882 activity;

    Audio214882$19(Audio214882 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
