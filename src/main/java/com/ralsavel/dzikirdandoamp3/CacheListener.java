/*
 * A single callback, given the uri and its new state after each change.
 */
package com.ralsavel.dzikirdandoamp3;

/** Told of every change a CacheStore setter makes. */
public interface CacheListener {

    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
