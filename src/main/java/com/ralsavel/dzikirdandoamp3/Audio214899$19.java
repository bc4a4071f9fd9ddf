package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

// hides the progress dialog and reports that no track info could be fetched
final class Audio214899$19 implements Runnable {
	
	final Audio214899 outer;
	
	Audio214899$19(Audio214899 activity) {
		super();
		outer=activity;
	}
	
	@Override
	public final void run() {
		// Removes only the progress dialog; the refresh progress and track info fields stay
		// unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
