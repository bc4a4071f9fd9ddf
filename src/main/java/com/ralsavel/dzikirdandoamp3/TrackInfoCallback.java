/*
 * A one-method callback that hands a single read result to the waiting screen.
 */
package com.ralsavel.dzikirdandoamp3;

/**
 * Receives the tags read by AssetInfoTask or FileInfoTask; null means the source has no tags.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
