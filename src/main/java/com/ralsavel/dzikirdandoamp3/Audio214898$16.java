/*
 * Receives the metadata-fetch result for one audio item and passes a successful result, together
 * with that item, to the activity's showTrackInfo.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214898$16 implements MetadataFetchTask.ResultListener {
    final Audio214898 activity;
    final AudioItem item;
    
    Audio214898$16(final Audio214898 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(item, trackMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Codes -3 and -1 keep the url in lastBadHtml; any other code is dropped.
        switch (code) {
            case -3:
            case -1:
                // Only the url is kept; the error is not shown to the user here.
                activity.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
