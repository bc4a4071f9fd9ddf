package com.ralsavel.dzikirdandoamp3;

// listener that passes the fetched metadata of an item on to the activity
final class Audio214899$16 implements MetadataFetchTask.ResultListener {
	
	final Audio214899 outer;
	final AudioItem item;
	
	Audio214899$16(Audio214899 activity, AudioItem audioItem) {
		super();
		outer=activity;
		item=audioItem;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		// Passes back the item given at construction, so the result is shown for the item that
		// started the fetch.
		outer.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String url, int code) {
		// keep the url for these codes only
		switch(code) {
	    // Codes -3 and -1 store the url on the activity; any other code has no effect.
	    case -3:
	    case -1:
	    	outer.lastErrorHtml = url;
	    	break;
	    default:
	    	break;
	    }
	}
	
}
