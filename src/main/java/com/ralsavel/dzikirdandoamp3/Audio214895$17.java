package com.ralsavel.dzikirdandoamp3;

final class Audio214895$17 implements TrackInfoCallback
{
	final Audio214895 outer;
    final AudioItem item;

    Audio214895$17(final Audio214895 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the task is cleared first; every field is then set, so no value
        // from an earlier track remains.
        this.outer.removeDialog(Audio214895.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // With no lookup result, the fields are set to empty strings rather than being left unset.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The flag is set after the fields are filled and before dialog 2 appears.
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrack = null;
        this.outer.showDialog(Audio214895.DIALOG_TRACK_INFO);
    }
}
