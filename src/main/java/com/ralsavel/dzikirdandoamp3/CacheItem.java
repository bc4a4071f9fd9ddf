/*
 * Holds one cached download: its remote uri, its local path, its progress, a downloaded flag and a
 * CacheState; a new item starts with an empty path and state NONE.
 */
package com.ralsavel.dzikirdandoamp3;

/** One entry of the audio cache: the remote uri, its local file and its state. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every empty() caller, so a change to its public fields would be seen by all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public String fromUri;
    public String path = "";
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    public CacheItem(String fromUri) {
        this.fromUri = fromUri;
    }

    /** One shared item in state NONE. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
