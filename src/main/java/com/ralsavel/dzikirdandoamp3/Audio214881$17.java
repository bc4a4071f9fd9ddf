/*
 * Handles the result of a track-info lookup for one item: it closes the progress dialog, clears
 * the pending task and item, fills the outer activity's track-info fields from the item and the
 * result, and shows the track-info dialog.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214881$17 implements TrackInfoCallback
{
	final Audio214881 outer;
	
	final AudioItem item;

	Audio214881$17(Audio214881 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(Audio214881.GETTING_TRACK_INFO_DIALOG_RES_ID);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year.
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
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		// Reset so the dialog opens scrolled to the top.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingTrackItem = null;
		this.outer.showDialog(Audio214881.TRACK_INFO_DIALOG_RES_ID);
	}
}
