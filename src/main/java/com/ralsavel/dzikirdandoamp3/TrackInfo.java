/*
 * Holds three tag strings copied from a MediaMetadataRetriever, and any of them may be null when
 * that tag is absent.
 */
package com.ralsavel.dzikirdandoamp3;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a local file or asset.
 */
final class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever that has its data source; null when none is present. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null is returned only when all three tags are missing. A single present tag still yields
        // an object, so callers must null-check each field.
        if (info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
