package com.ralsavel.dzikirdandoamp3;

/**
 * Results go to the audio object. Only error codes -1 and -3 record the message in lastBadHtml;
 * other codes are ignored.
 */
final class MetadataListener implements MetadataTask.Listener 
{
    final Audio214890 audio;
    final AudioItem item;

    MetadataListener(Audio214890 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaybackResult result)
    {
    	Audio214890.access$3100(this.audio, this.item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
    	switch (code)
    	{
    	default:
    		return;
    	case -1:
    		this.audio.lastBadHtml = message;
    		return;
    	case -3:
    	}
    	this.audio.lastBadHtml = message;
    }
}
