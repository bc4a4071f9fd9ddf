/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

final class Audio214898$19 implements Runnable {
    final Audio214898 activity;
    
    Audio214898$19(final Audio214898 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
