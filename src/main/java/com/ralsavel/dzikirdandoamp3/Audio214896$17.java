/*
 * Receives the track-info result for one item and shows it in the track-info dialog, copying
 * artist, album and year from the result, or blanks when the result is null.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214896$17 implements TrackInfoCallback {
    final Audio214896 activity;
    final AudioItem item;

    Audio214896$17(final Audio214896 inAudio214896, final AudioItem item) {
        this.activity = inAudio214896;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo inTrackInfoResult) {
        this.activity.removeDialog(Audio214896.DIALOG_GET_TRACK_INFO);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (inTrackInfoResult != null) {
            this.activity.trackInfoArtist = inTrackInfoResult.artist;
            this.activity.trackInfoAlbum = inTrackInfoResult.album;
            this.activity.trackInfoYear = inTrackInfoResult.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blank on this path, whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(Audio214896.DIALOG_TRACK_INFO);
    }
}
