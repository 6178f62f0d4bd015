/*
 * Callback that reports the new cache status of the item at a URI.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
