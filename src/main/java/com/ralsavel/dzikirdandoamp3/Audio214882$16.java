package com.ralsavel.dzikirdandoamp3;

/**
 * Receives the metadata fetch result for a single item.
 */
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
    public final void onError(String html, int errorCode) {
        // Codes -3 and -1 keep the returned html in lastBadHtml; -2 and every other code are
        // ignored.
        switch(errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
