/*
 * Removes the track-info progress dialog and shows the unable_to_get_track_info string as a long
 * toast, leaving the track-info fields unchanged.
 */
package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

final class Audio214896$19 implements Runnable {
    final Audio214896 activity;

    Audio214896$19(final Audio214896 inAudio214896) {
        this.activity = inAudio214896;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio214896.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
