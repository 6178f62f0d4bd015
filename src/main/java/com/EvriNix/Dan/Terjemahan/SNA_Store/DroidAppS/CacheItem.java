/*
 * A plain mutable cache entry with no locking. empty() gives one that is READY, at progress 0, not
 * completed, with no file name.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

/** One entry of the audio cache: its status, progress, completed flag and file. */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean completed;
    public String file = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
