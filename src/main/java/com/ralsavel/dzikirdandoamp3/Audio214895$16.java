package com.ralsavel.dzikirdandoamp3;

final class Audio214895$16 implements MetadataFetchTask.ResultListener
{
	final Audio214895 outer;
    final AudioItem item;

    Audio214895$16(final Audio214895 r7, final AudioItem audioItem) {
        this.outer = r7;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String html, final int status) {
        // Only status codes -1 and -3 record the returned HTML. Every other error code is dropped
        // without any action.
        switch (status) {
            case -1:
            case -3:
                this.outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
