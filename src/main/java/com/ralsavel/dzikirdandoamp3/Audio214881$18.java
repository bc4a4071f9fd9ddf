package com.ralsavel.dzikirdandoamp3;

final class Audio214881$18 implements Runnable
{
	final Audio214881 outer;
	
	final AudioItem item;

	Audio214881$18(Audio214881 paramAudio214881, AudioItem item)
	{
		this.outer = paramAudio214881;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio214881.access$5100(this.outer);
		Audio214881.access$5300(this.outer);
		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		Audio214881.access$4900(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
