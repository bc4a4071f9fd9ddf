/*
 * Shows the track-info dialog for one item without fetched info: the title and description come
 * from the item, and the artist, album, year and Shoutcast fields are all blank.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214896$18 implements Runnable {
    final Audio214896 activity;
    final AudioItem item;

    Audio214896$18(final Audio214896 inAudio214896, final AudioItem item) {
        this.activity = inAudio214896;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio214896.DIALOG_GET_TRACK_INFO);
        this.activity.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled. In Audio214896$17 it is
        // cleared after them.
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top rather than at an earlier scroll position.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio214896.DIALOG_TRACK_INFO);
    }
}
