/*
 * Handles the track-info result for one audio item. It closes dialog 3, clears the running task,
 * and fills the activity's track-info fields before opening dialog 2. Title and description always
 * come from the item, and a null result leaves artist, album and year empty.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214898$17 implements TrackInfoCallback {
    final Audio214898 activity;
    final AudioItem item;
    
    Audio214898$17(final Audio214898 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so the newly shown dialog starts at the top instead of a previous item's scroll
        // position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
