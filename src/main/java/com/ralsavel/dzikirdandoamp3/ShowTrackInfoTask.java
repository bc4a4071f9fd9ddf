/*
 * Fills the track-info fields of an Audio214880 from the item alone, setting its title and
 * description and blanking artist, album, year and shoutcast. It then shows dialog 2 with the
 * scroll reset to the top.
 */
package com.ralsavel.dzikirdandoamp3;

    final class ShowTrackInfoTask implements Runnable
    {
        private final Audio214880 owner;
        private final AudioItem item;

        ShowTrackInfoTask(final Audio214880 activity, final AudioItem audioItem)
        {
            super();
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed and the loader and pending item are cleared first, so nothing
            // stale is left in the owner.
            owner.removeDialog(3);
            owner.trackInfoLoader = null;
            owner.pendingTrackInfoItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
