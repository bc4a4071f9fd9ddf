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
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
