package com.ralsavel.dzikirdandoamp3;

final class Audio214895$16 implements MetadataFetchTask.ResultListener
{
	final Audio214895 outer;
    final AudioItem item;

    Audio214895$16(final Audio214895 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String url, final int status) {
        // Only status codes -1 and -3 record the url. Every other error code is dropped
        // without any action.
        switch (status) {
            case -1:
            case -3:
                this.outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
