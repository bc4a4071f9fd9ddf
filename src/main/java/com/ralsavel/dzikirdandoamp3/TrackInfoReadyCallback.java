/*
 * Receives track info for one item and copies it into the fields of its Audio214880, together with
 * the item's title and description. It clears the loader and the pending item, then shows dialog 2
 * scrolled to the top.
 */
package com.ralsavel.dzikirdandoamp3;

    final class TrackInfoReadyCallback implements TrackInfoCallback
    {
        private final Audio214880 owner;
        private final AudioItem item;

        TrackInfoReadyCallback(final Audio214880 activity, final AudioItem audioItem)
        {
            super();
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            owner.removeDialog(3);
            owner.trackInfoLoader = null;
            owner.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings rather than left at earlier values.
            if (trackInfo != null)
            {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingTrackInfoItem = null;
            owner.showDialog(2);
        }
    }
