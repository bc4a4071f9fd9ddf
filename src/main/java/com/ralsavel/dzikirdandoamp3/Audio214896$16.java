package com.ralsavel.dzikirdandoamp3;

/**
 * Passes track results for one item back to the activity.
 */
final class Audio214896$16 implements MetadataFetchTask.ResultListener {
    final Audio214896 activity;
    final AudioItem item;

    Audio214896$16(final Audio214896 inAudio214896, final AudioItem item) {
        this.activity = inAudio214896;
        this.item = item;
    }
    
    @Override
	public final void onResult(final TrackMetadata inTrackResultInfo) {
		this.activity.showTrackInfo(this.item, inTrackResultInfo);
	}

	@Override
	public final void onError(final String url, final int code)
	{
		switch (code)
		{
		// Only these two codes keep the url, stored in lastBadHtml. Other codes are
		// dropped.
		case -1: 
		case -3:
			this.activity.lastBadHtml = url;
			break;
		default: 
			break;
		}
	}
}
