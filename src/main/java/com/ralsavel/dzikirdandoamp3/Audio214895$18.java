/*
 * Shows the track-info dialog using only the item's own title and description. It first removes
 * the progress dialog, clears the pending task and track, empties the other info fields and resets
 * scrolling.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214895$18 implements Runnable
{
	final Audio214895 outer;
    final AudioItem item;

    Audio214895$18(final Audio214895 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio214895.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrack = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog, so the dialog is built while the flag is already true.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio214895.DIALOG_TRACK_INFO);
    }
}
