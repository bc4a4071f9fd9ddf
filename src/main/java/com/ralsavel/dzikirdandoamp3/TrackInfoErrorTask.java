/*
 * Removes dialog 3 on an Audio214880 and shows a long toast saying track info is unavailable; it
 * leaves the owner's track-info fields unchanged.
 */
package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

    final class TrackInfoErrorTask implements Runnable
    {
        private final Audio214880 owner;

        TrackInfoErrorTask(Audio214880 activity)
        {
            super();
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
