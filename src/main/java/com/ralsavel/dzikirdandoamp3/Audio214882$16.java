/*
 * Forwards the track metadata fetched for one item to the activity's showTrackInfo; on an error it
 * can only record the failing url, and never shows anything.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214882$16 implements MetadataFetchTask.ResultListener {
    final Audio214882 activity;
    final AudioItem item;

    Audio214882$16(Audio214882 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -3 and -1 keep the url in lastBadHtml; -2 and every other code are
        // ignored.
        switch(errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
                return;
            case -2:
            default:
                return;
        }
    }
}
