/*
 * Opens the track-info dialog on Audio214890 without any fetched metadata. run closes the loading
 * dialog and clears the pending loader and item. It then fills in only the title and description
 * from the item, blanks artist, album, year and the shoutcast field, and shows TRACK_INFO_DIALOG
 * at the top.
 */
package com.ralsavel.dzikirdandoamp3;

final class ShowTrackInfoRunnable
        implements Runnable {
    final Audio214890 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio214890 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio214890.TRACK_LOADING_DIALOG);
        audio.trackInfoLoader = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio214890.TRACK_INFO_DIALOG);
    }
}
