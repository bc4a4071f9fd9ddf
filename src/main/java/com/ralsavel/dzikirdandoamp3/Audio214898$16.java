package com.ralsavel.dzikirdandoamp3;

final class Audio214898$16 implements MetadataFetchTask.ResultListener {
    final Audio214898 this$0;
    final AudioItem val$item;
    
    Audio214898$16(final Audio214898 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Codes -3 and -1 keep s in lastBadHtml; any other code is dropped.
        switch (n) {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                return;
            default:
                return;
        }
    }
}
