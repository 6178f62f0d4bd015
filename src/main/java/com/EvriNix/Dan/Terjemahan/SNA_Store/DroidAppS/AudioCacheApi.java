/*
 * Declares what a bound client may ask of the audio download cache. It can change an entry's
 * status, progress or completion, ask whether a uri is downloaded and where its file lives, and
 * start, cancel or delete downloads.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.PendingIntent;

/** What a bound caller of AudioCacheService may ask of the audio download cache. */
public interface AudioCacheApi {
    void setStatus(String uri, CacheItem.CacheStatus status);

    void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status);

    void updateProgress(String uri, int progress);

    void setCompleted(String uri, boolean completed);

    /**
     * AudioplayerActivity calls this with its per-player cache file name right before calling
     * download.
     */
    void setCurrentFile(String filename);

    boolean isDownloaded(String uri);

    boolean hasCacheEntry(String uri);

    String getCacheDirectory();

    String getFilePath(String uri);

    String getFileName(String uri);

    CacheItem getCacheItem(String uri);

    boolean download(String uri);

    boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String uri);

    void requestMergeAndDelete(String filename);

    void cancelDownload(String uri);
}
