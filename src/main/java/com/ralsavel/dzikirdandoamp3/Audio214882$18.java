/*
 * Shows dialog 2 for an item with only its title and description, after closing dialog 3 and
 * clearing the task and pending item; all the other track info fields are left empty.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214882$18 implements Runnable {
    final Audio214882 activity;
    final AudioItem item;

    Audio214882$18(Audio214882 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
