package com.ralsavel.dzikirdandoamp3;

// fills in the track info of the item and shows the track info dialog
final class Audio214899$17 implements TrackInfoCallback {
	
	final Audio214899 outer;
	final AudioItem item;
	
	Audio214899$17(Audio214899 activity, AudioItem audioItem) {
		super();
		outer=activity;
		item=audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from an earlier item are not shown.
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// All fields are set before showDialog so the dialog shows this item.
		outer.showingTrackInfo = true;
		outer.pendingTrack = null;
		outer.showDialog(2);
	}

}
