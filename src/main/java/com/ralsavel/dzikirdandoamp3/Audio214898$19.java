package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

final class Audio214898$19 implements Runnable {
    final Audio214898 this$0;
    
    Audio214898$19(final Audio214898 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
