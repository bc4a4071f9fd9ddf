/*
 * Turns fetched track info for an audio item into the state of the track-info dialog on
 * Audio214890. onTrackInfo closes the loading dialog, clears the pending loader and item, and
 * takes the title and description from the item. It takes artist, album and year from the result,
 * blanking all three when the result is null, then shows TRACK_INFO_DIALOG.
 */
package com.ralsavel.dzikirdandoamp3;

final class ShowTrackInfoCallback
        implements TrackInfoCallback 
{
    final Audio214890 audio;
    final AudioItem item;

    ShowTrackInfoCallback(Audio214890 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio214890.TRACK_LOADING_DIALOG);
        this.audio.trackInfoLoader = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(Audio214890.TRACK_INFO_DIALOG);
    }
}
