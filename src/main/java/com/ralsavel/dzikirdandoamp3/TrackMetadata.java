/*
 * Stream statistics with a fixed title and public counters that start at zero.
 */
package com.ralsavel.dzikirdandoamp3;

/**
 * SHOUTcast statistics of a live stream. empty() is one shared instance that stands for
 * "no metadata".
 */
final class TrackMetadata {
    /**
     * Built once with an empty title. Every caller of empty() gets this same object, so its public
     * counters are shared by all of them.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String streamTitle;

    TrackMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
