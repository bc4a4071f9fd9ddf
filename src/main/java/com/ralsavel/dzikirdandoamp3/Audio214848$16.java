package com.ralsavel.dzikirdandoamp3;

final class Audio214848$16
implements MetadataFetchTask.ResultListener {
    final Audio214848 activity;
    final AudioItem audioItem;

    Audio214848$16(Audio214848 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.onTrackInfoLoaded(this.audioItem, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Code -1 falls through to the same
        // store, and every other code is ignored.
        switch (code) {
            default: {
                return;
            }
            case -3: {
                break;
            }
            case -1: 
        }
        this.activity.lastBadHtml = url;
    }
}
