/*
 * Closes the getting-track-info progress dialog and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

final class Audio214881$19 implements Runnable
{
	final Audio214881 outer;

	Audio214881$19(Audio214881 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(Audio214881.GETTING_TRACK_INFO_DIALOG_RES_ID);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
