package com.ralsavel.dzikirdandoamp3;

// shows the track info dialog with only the item's own title and description
final class Audio214899$18 implements Runnable {
	
	final Audio214899 outer;
	final AudioItem item;
	
	Audio214899$18(Audio214899 activity, AudioItem audioItem) {
		super();
		outer=activity;
		item=audioItem;
	}
	
	@Override
	public final void run() {
		// hide progress dialog(s)
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingTrack = null;
		// Only title and description come from the item; artist, album, year and shoutcast are
		// blanked.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
