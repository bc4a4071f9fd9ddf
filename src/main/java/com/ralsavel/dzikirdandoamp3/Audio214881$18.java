/*
 * Shows the track-info dialog for an item with only its title and description; it clears the
 * pending task and item, blanks artist, album, year and shoutcast fields, and resets the scroll
 * position first.
 */
package com.ralsavel.dzikirdandoamp3;

final class Audio214881$18 implements Runnable
{
	final Audio214881 outer;
	
	final AudioItem item;

	Audio214881$18(Audio214881 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(Audio214881.GETTING_TRACK_INFO_DIALOG_RES_ID);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackItem = null;
		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio214881.TRACK_INFO_DIALOG_RES_ID);
	}
}
