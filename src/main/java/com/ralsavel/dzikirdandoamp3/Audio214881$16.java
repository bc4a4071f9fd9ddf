package com.ralsavel.dzikirdandoamp3;

/**
 * Metadata listener bound to a single item.
 */
final class Audio214881$16 implements com.ralsavel.dzikirdandoamp3.MetadataFetchTask.ResultListener
{
	final Audio214881 outer;
	
	final AudioItem item;
	
	Audio214881$16(Audio214881 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		this.outer.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int status)
	{
		// Only statuses -3 and -1 keep the stream url in lastBadHtml; other error codes are
		// dropped.
		switch (status)
		{
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
