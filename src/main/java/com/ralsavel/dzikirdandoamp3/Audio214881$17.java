package com.ralsavel.dzikirdandoamp3;

final class Audio214881$17 implements TrackInfoCallback
{
	final Audio214881 outer;
	
	final AudioItem item;

	Audio214881$17(Audio214881 paramAudio214881, AudioItem item)
	{
		this.outer = paramAudio214881;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(3);
		Audio214881.access$5100(this.outer);
		this.outer.trackInfoTitle = item.title;
		// A null info clears artist, album and year so that values from a previous track are not
		// shown.
		if ( info != null )
		{
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for a track.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		Audio214881.access$4900(this.outer);
		// All fields are set before showDialog(2), so the dialog is built from this track's
		// values.
		this.outer.showingTrackInfo = true;
		Audio214881.access$5300(this.outer);
		this.outer.showDialog(2);
	}
}
