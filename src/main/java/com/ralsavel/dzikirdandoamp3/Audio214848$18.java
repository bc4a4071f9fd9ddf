package com.ralsavel.dzikirdandoamp3;

final class Audio214848$18
implements Runnable {
    final Audio214848 activity;
    final AudioItem audioItem;

    Audio214848$18(Audio214848 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and URL. Unlike the result callback, the
        // dialog is prepared before the fields are set.
        this.activity.removeDialog(3);
        this.activity.clearPendingTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoUrl = this.audioItem.url;
        this.activity.refreshTrackInfoViews();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
