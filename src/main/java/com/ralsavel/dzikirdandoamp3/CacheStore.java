/*
 * Declares the cache operations, all keyed by remote uri: callers set progress, state, local path
 * and the downloaded flag for a uri and read them back through getItem, getStatus, getPath and
 * isCached, while one registered CacheListener hears of each change.
 */
package com.ralsavel.dzikirdandoamp3;

/** The audio cache keyed by remote uri. Every setter creates a missing item and fires the listener. */
public interface CacheStore {

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setItemProgress(String fromUri, int progress);

    void setItemStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String path);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    /** "" if unknown. */
    String getPath(String fromUri);

    String getName(String fromUri);

    /** A unique file in the cache directory. */
    String createPath(String fromUri);
}
