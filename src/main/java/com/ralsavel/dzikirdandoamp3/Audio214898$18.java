/*
 * Shows dialog 2 for one audio item using only the item's title and description. Before that it
 * closes dialog 3 and clears the pending task and item, leaving artist, album, year and shoutcast
 * empty, as the track-info callback does for a null result.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214898$18 implements Runnable {
    final Audio214898 activity;
    final AudioItem item;
    
    Audio214898$18(final Audio214898 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
