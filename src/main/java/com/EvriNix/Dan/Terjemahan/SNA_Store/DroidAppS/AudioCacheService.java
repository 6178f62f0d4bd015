package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the active AudioCacheMap and coordinates the loader, saver, updater and downloader services
 * through local broadcasts. An empty currentFileName means no cache file is active. The service
 * stays in the foreground while foregroundCount is above zero.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    static int defaultCapacity() { return 1024; }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaded = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
                if (loaded != null && loaded.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache with the active one, then delete the loaded cache file
                        if (loaded.length() > 0 && !loaded.equals(currentFileName)) {
                            // The loaded map comes from the static registry. If nothing is
                            // registered under that name, the broadcast is dropped and no file is
                            // deleted. Otherwise the active map's entries are merged into the
                            // loaded map, and the loaded map becomes the active one.
                            AudioCacheMap newCache = getCacheMap(loaded);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if (newCache != cacheMap) {
                                    if (cacheMap != null) newCache.merge(cacheMap);
                                }
                                cacheMap = newCache;
                                // Store the merged map under the current filename
                                putCacheMap(currentFileName, cacheMap);
                                // Delete the loaded cache file
                                File deletedFile = getFileStreamPath(loaded);
                                String deletedPath = deletedFile.getAbsolutePath();
                                if (deletedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) { }
                                    });
                                    task.execute(deletedPath);
                                }
                                // The name is flagged even though the delete task has not
                                // finished. isMarkedNotFound will then make requestMergeAndDelete
                                // skip this file from now on.
                                markNotFound(AudioCacheService.this, loaded);
                                // Forget the map that was merged
                                if (loaded.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(loaded);
                                // Stamping the change time makes isDirty true, so the next
                                // saveIfChanged writes the merged map out under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loaded);
                            }
                        }
                        return;
                    }
                    // Only activate if this is still the current file
                    if (loaded.equals(currentFileName)) {
                        activateCache(loaded, true);
                        if (loaded.equals(pendingLoadFileName)) pendingLoadFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loaded);
                        // Cleared only after activateCache has run. While loadingFileName still
                        // names this file, a loadFile call made inside activateCache for the same
                        // name is skipped, so no second load is started.
                        loadingFileName = "";
                    } else if (loaded.equals(loadingFileName)) {
                        // A load of a file that is not (or no longer) the current one has ended
                        // too, so a later request for it is not skipped.
                        loadingFileName = "";
                    }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelled = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
                // Only the load that this service is tracking is reported as cancelled.
                if (cancelled != null && cancelled.equals(loadingFileName)) {
                    broadcastCancelled(cancelled);
                    loadingFileName = "";
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
                boolean mergeAndDeleteNF = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode a missing file is only flagged so it won't be requested
                // again. No error is broadcast, and loadingFileName is left alone because such
                // loads never set it.
                if (mergeAndDeleteNF) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
                boolean mergeAndDeleteErr = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped silently. Only the load tracked
                // in loadingFileName is reported.
                if (!mergeAndDeleteErr && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saved = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
                if (saved != null && saved.equals(savingFileName)) {
                    // lastSaveTime is set only on success. After a cancel or an error, isDirty
                    // stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent outBroadcast = new Intent();
                    outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.SAVED");
                    outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME", saved);
                    broadcastManager.sendBroadcast(outBroadcast);
                    // The save operation is complete, so reset
                    // savingFileName to an empty string to indicate that
                    // we are no-longer saving anything
                    savingFileName = "";
                    // Load the cache file that was queued for loading, if any
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // A load that was queued behind the save starts only after the save has
                        // ended, whether it succeeded, was cancelled or failed.
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saved = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
                if (saved != null && saved.equals(savingFileName)) {
                    broadcastCancelled(AudioCacheService.this.savingFileName);
                    // Because the save operation was cancelled we can clear
                    // the name of the cache that we were saving out
                    savingFileName = "";
                    // Load the cache file that was queued for loading, if any
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saved = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
                if (saved != null && saved.equals(savingFileName)) {
                    // An error was encountered by the audio cache saver
                    broadcastError();
                    // Since an error occurred during saving, we can reset
                    // the name of the cache that we are currently saving
                    // out since we are no longer saving the named file
                    savingFileName = "";
                    // Load the cache file that was queued for loading, if any
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.PATH");
                    // Fire the autoplay intent if one was requested
                    boolean autoplay = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) { /* ignored */ }
                        }
                    }
                    // Broadcast the download and, for a tracked download, decrement the
                    // download counter
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when it becomes empty. isPendingDownload and
                            // addPendingDownload both treat null as an empty set.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        // Clamping at 0 absorbs extra decrements. The save is started before
                        // stopForeground so it is issued while the service is still in the
                        // foreground.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    // The update was cancelled; decrement the download counter
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    // The update failed; decrement the download counter
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages are handled for the currently active cache or for
            // entries that the active cache map contains
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while this same file was active;
            // requestDownload tags each request with currentFileName. A null or different tag is
            // treated as belonging to another cache file.
            boolean isCurrentCache = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentCache || cacheMap.containsKey(from))) {
                    // set our status to downloading, then re-raise the signal for our caller
                    String filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH");
                    cacheMap.put(from, CacheItem.CacheStatus.DOWNLOADING);
                    // Track this download
                    addPendingDownload(from);
                    Intent outBroadcast = new Intent();
                    outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.DOWNLOADING");
                    outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", from);
                    outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(outBroadcast);
                }
            }
            if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                if (isCurrentCache || cacheMap.containsKey(from)) {
                    // set our status to downloaded, then re-broadcast a message to the caller
                    // informing them that the download completed
                    String filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH");
                    cacheMap.setCompleted(from, true);
                    cacheMap.put(from, CacheItem.CacheStatus.DOWNLOADED);
                    // Fire the autoplay intent if one was requested
                    boolean autoplay = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) { /* ignored */ }
                        }
                    }
                    // The download counter is decreased for current cache downloads
                    // and for tracked downloads
                    boolean alteredCount = isCurrentCache;
                    if (!isCurrentCache && isPendingDownload(from)) {
                        alteredCount = true;
                    }
                    // The URI is untracked whether or not the count changed, so a repeated
                    // DOWNLOADED for it cannot lower the count a second time.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(from, filename);
                    if (alteredCount) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // All downloads are complete so use this opportunity to save our
                            // cache map if it was changed
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs even if the block above also handled the entry, so an entry that is
                // known locally but tagged with another file is updated both here and by the
                // updater.
                if (!isCurrentCache) {
                    // The entry belongs to another cache file, so delegate
                    // its update to the updater service
                    String toPath = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH");
                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                            from != null && from.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copy extras such as the autoplay intent to the updater service
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.KEY", from);
                        updaterIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.PATH", toPath);
                        // On Android 8 and later, a service started this way must call
                        // startForeground within a few seconds of starting.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentCache || cacheMap.containsKey(from))) {
                    long progress = intent.getLongExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TOTAL_BYTES", 0);
                    // Get the download destination and extract just the filename
                    // for the notification
                    String filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH");
                    String title = "";
                    if (filename != null) {
                        // Keeps only the last path segment; for example, "/sdcard/q/001.mp3" gives
                        // "001.mp3". A backslash is tried only when there is no '/', and a name
                        // with no separator is used whole.
                        int start = filename.lastIndexOf('/');
                        if (start < 0) start = filename.lastIndexOf('\\');
                        title = (start >= 0) ? filename.substring(start + 1) : filename;
                    }
                    // Send to foreground notification
                    Notification downloadNotification =
                            getNotificationBuilder()
                                    .setContentText(title)
                                    .setProgress((int)total, (int)progress, false)
                                    .build();
                    // Posting under the same id as startForeground updates the foreground
                    // notification in place instead of adding a new one.
                    notificationManager.notify(
                        R.id.audio_download_notification,
                        downloadNotification);
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentCache || cacheMap.containsKey(from))) {
                    // set our status to cancelled
                    cacheMap.put(from, CacheItem.CacheStatus.CANCELLED);
                    // For a current cache download or a tracked download, stop tracking it
                    // and decrease the foreground counter
                    if (isCurrentCache || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // All downloads are complete so use this opportunity to save our
                            // cache map if it was changed
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentCache || cacheMap.containsKey(from))) {
                    // set our status to error, then re-broadcast the error
                    cacheMap.put(from, CacheItem.CacheStatus.ERROR);
                    String errMsg = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        // Re-broadcast the provided error message
                        Intent outBroadcast = new Intent();
                        outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.ERROR");
                        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carried as broadcastErrorMessage carries it: the message in ERROR_MESSAGE
                        // and the URI in FILE.
                        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.ERROR_MESSAGE", errMsg);
                        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILE", from);
                        broadcastManager.sendBroadcast(outBroadcast);
                    } else {
                        // No error message available, issue a default error broadcast
                        broadcastError();
                    }
                    // For a current cache download or a tracked download, stop tracking it
                    // and decrease the foreground counter
                    if (isCurrentCache || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // All downloads are complete (even though one had an error) so
                            // use this opportunity to save our cache map if it was changed
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty string means no cache file is active yet.
     */
    private String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    private String pendingLoadFileName = "";   // cache file to load once the current save has ended
    private Set<String> pendingDownloads;      // URIs of downloads being tracked by the service
    private long lastChangeTime;
    private long lastSaveTime;
    private int foregroundCount;

    LocalBroadcastManager broadcastManager;
    private StatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call raises the count by one. The downloader and updater receivers lower it on each
     * completion, cancel or error. When it reaches 0 they clamp it there, save if dirty and drop
     * the notification. Because the same id is used each time, a later call replaces the posted
     * notification rather than adding one.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification , notification);
    }

    // Static map of the filenames to the audio caches tracked by the service
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map is static, so registrations outlive any single service instance within the process.
     * ConcurrentHashMap rejects null keys and values, so an empty name is ignored and a null map
     * removes the entry instead of storing it.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(filename, cacheMap);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // Preference key prefix marking cache files that were not found
    private static final String NOT_FOUND_PREF_PREFIX = "notfound_";

    /**
     * Stored in the "AudioCacheService" preferences under the prefix plus the name. For example,
     * "a.cache" becomes "notfound_a.cache". Nothing in this class ever clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOT_FOUND_PREF_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * This field must stay above the cacheMap initializer below. Field initializers run in source
     * order, so if it were declared after it, the first map would be built with a null delete
     * listener.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDelete(String uri, String filename, boolean success) {
            if (success) {
                broadcastDeleted(uri, filename);
            } else {
                broadcastErrorMessage(uri,
                    getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * statusListener is declared further down and is still null here. onCreate attaches it to this
     * map, and activateCache does the same for every map it swaps in.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    // Marks the cache as changed on any status change, re-broadcasts the change
    // and forwards it to the external status listener
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent outBroadcast = new Intent();
            outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.STATUS_CHANGE");
            outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.STATUS", status.name());
            outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILE", uri);
            broadcastManager.sendBroadcast(outBroadcast);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<AudioCacheService>(this); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Create a notification manager
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android 8 and later. Calling this again on a later onCreate
        // reuses the existing "audio_cache" channel, and the system does not change the importance
        // of a channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel that we'll use for all notifications
            // Silent channel with no lights, no vibrations and no badge
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared Empty placeholder is never used as the working map; a fresh map with the same
        // capacity replaces it.
        if (cacheMap == null || cacheMap == AudioCacheMap.Empty)
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFileName and loadingFileName are null until their receivers are registered
                // here. The equals checks elsewhere accept a null field.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Teardown order matters. The receivers dereference cacheMap without a null check, so they are
     * unregistered before the map is dropped. saveIfChanged runs while the map still exists,
     * because startSaver registers it under currentFileName. The listeners are then detached so a
     * map kept in the static registry no longer calls back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * The data is dirty when the last change is newer than the last successful save. For example,
     * a change at 1000 with a save at 900 is dirty; once a save is recorded at 1200 it is clean
     * again.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * An existing map gets the listeners reattached, since onDestroy may have removed them. With
     * merge set, the previous active map's entries are merged into it. A missing map is created
     * empty (with merge set, holding the previous map's entries), registered, and filled by a load
     * request. currentFileName is switched only after cacheMap has been replaced.
     */
    private void activateCache(String filename, boolean merge) {
        AudioCacheMap existingMap = getCacheMap(filename);
        if (existingMap == null) {
            // There is no existing map, so create a fresh one
            // that will be populated by the loader
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            // With merge set, the entries of the previous map are kept in the fresh one
            if (merge && previousMap != null) cacheMap.merge(previousMap);
            // Add to list of maps and start the load
            putCacheMap(filename , cacheMap);
            loadFile(filename);
        } else {
            existingMap.deleteListener = deleteListener;
            existingMap.statusListener = statusListener;
            if (merge && cacheMap != null && existingMap != cacheMap)
                existingMap.merge(cacheMap);
            cacheMap = existingMap;
        }
        currentFileName = filename;
    }

    /**
     * Nothing happens for a null or empty name, or when this name is already loading. Only one
     * load is tracked at a time. CANCELLED, FILE_NOT_FOUND and ERROR replies are matched against
     * loadingFileName, so starting a different file means replies for the earlier one are ignored.
     */
    final void loadFile(String filename) {
        // Ask the loader service to place cache into the map
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME", filename);
            loadingFileName = filename;
            this.startService(loaderIntent);
            if (filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName , cacheMap);
        }
    }

    /**
     * The map is registered under the target name before the saver starts, so it can be found
     * through getCacheMap. A request for the name already being saved is dropped. A different name
     * replaces savingFileName, and saver replies for the earlier name are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Ask the saver service to save the current cache
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename , cacheMap);
            saverIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * The builder is built once and reused. setContentText changes the shared builder, so every
     * later build carries whatever text was set most recently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext() , "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.ALREADY_IN_CACHE");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", from);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(outBroadcast);
    }

    // ---- AudioCacheApi implementation ----

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        // Propagate the status change to our cache map
        if (cacheMap != null) cacheMap.put(uri, status);
    }

    public final void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        // Update both the progress and the status with one call
        if (cacheMap != null) cacheMap.put(uri, progress, status);
    }

    public final void updateProgress(String uri, int progress) {
        if (cacheMap != null) cacheMap.put(uri, progress);
    }

    public final void setCompleted(String uri, boolean completed) {
        if (cacheMap != null) cacheMap.setCompleted(uri, completed);
    }

    /**
     * filename must not be null. Switching away from a current file saves the old map under its
     * own name and activates the new one without merging. With no current file, the present
     * entries are merged into the new file's map instead.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    // This is already the current file
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0)
                {
                    // There is no current file, so merge the present cache into the new one
                    activateCache(filename, true);
                    return;
                }
                // There is a current file and this isn't it
                // Add the existing cache to the map
                putCacheMap(currentFileName , cacheMap);
                // Fire off the save request
                saveCache(currentFileName);
            }
            activateCache(filename, false);
        }
    }

    public final boolean isDownloaded(String uri) {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    public final boolean hasCacheEntry(String uri) {
        return cacheMap != null && cacheMap.containsKey(uri);
    }

    public final String getCacheDirectory() {
        return (cacheMap != null) ?
                cacheMap.getCacheDirectory() : "";
    }

    public final String getFilePath(String uri) {
        return (cacheMap != null) ?
                cacheMap.getFileName(uri) : "";
    }

    public final String getFileName(String uri) {
        return (cacheMap != null) ?
                cacheMap.getName(uri) : "";
    }

    public final CacheItem getCacheItem(String uri) {
        return (cacheMap != null)
                ?  cacheMap.get(uri) : CacheItem.empty();
    }

    public final boolean download(String uri) {
        return requestDownload(uri, false  /* overwrite */, false  /* autoplay */, null  /* autoplayIntent */);
    }

    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already tracked returns true at once, without posting a notification or
        // raising the count.
        if (isPendingDownload(uri)) {
            // This endpoint is already queued up for download. Don't enqueue it twice
            return true;
        }
        // Get notification builder instance; it is posted once a download is started below
        Notification downloadNotification =
                getNotificationBuilder().setContentText("").build();
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // If the entry says downloaded but the file is gone from disk, the code falls through
            // and downloads it again.
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                // Item is already downloaded, so report it as already in cache
                String to = cacheMap.getFileName(uri);
                // Make sure that the file path is valid
                File dnfile = new File(to);
                if (dnfile.exists()) {
                    cacheMap.put(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, to);
                    return true;
                }
                // else - the cached file is missing, so download it again
            }
            if (NetworkUtils.isAvailable()) {
                // Set us to the queued status and start the download
                cacheMap.put(uri, CacheItem.CacheStatus.QUEUED);
                // Create the directory for the cache if necessary
                File dir = new File(cacheMap.getCacheDirectory());
                dir.mkdirs();
                String to = cacheMap.getOutputName(uri);
                // Associate the file name to the output
                cacheMap.setName(uri, to);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH", cacheMap.getFileName(uri));
                serviceIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.ACCEPT_HEADER", "audio/*");
                // Pass autoplay flag and intent forward through the FileDownloader
                serviceIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUTOPLAY", autoplay);
                // Each download is tagged with the cache file that was active when it was
                // requested. If the active file changes before it finishes, its DOWNLOADED receipt
                // no longer counts as current and is handed to AudioCacheUpdater.
                serviceIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    serviceIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT", autoplayIntent);
                serviceIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.OVERWRITE", false);
                ArrayList<String> blackList = new ArrayList<>();
                blackList.add("text/html");
                serviceIntent.putStringArrayListExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.UNACCEPTABLE_MIME_TYPES", blackList);
                // Fire off the download request. Only a started download raises the count, so the
                // early returns for a cached file or a missing network leave it as it was.
                startForegroundNotification(downloadNotification);
                startService(serviceIntent);
                // Track this download
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the URI is not downloaded or NetworkUtils reports no network. Otherwise
     * it returns true even when the stored file name is empty and nothing is done. The result of
     * an actual delete arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 &&
                NetworkUtils.isAvailable() && cacheMap.isDownloaded(uri)) {
            // Item is downloaded; proceed with the deletion
            final String filename = cacheMap.getFileName(uri);
            if (filename != null && filename.length() > 0) {
                // Make sure that the file path is valid
                File dnfile = new File(filename);
                if (dnfile.exists()) {
                    // Issue a delete request
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // File was deleted from the disk; reset its entry
                                // and broadcast a message to acknowledge the deletion
                                // Through the null-safe setters: onDestroy may have dropped
                                // cacheMap before this callback runs.
                                setCompleted(uri, false);
                                setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, filename);
                            } else {
                                broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    task.execute(filename);
                } else {
                    // File does not exist, so just reset the state of the endpoint
                    // to the ready state
                    cacheMap.setCompleted(uri, false);
                    cacheMap.put(uri, CacheItem.CacheStatus.READY);
                }
            }
            // The outcome of the deletion is reported by a DELETED or ERROR broadcast
            return true;
        }
        return false;
    }

    /**
     * filename must not be null. Names already flagged as not found, and the current file, are
     * never requested. The loader is asked to reply with the MERGE_AND_DELETE flag set, which
     * routes the reply to the merge branch.
     */
    public final void requestMergeAndDelete(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME", filename);
            loaderIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean(NOT_FOUND_PREF_PREFIX + filename, false);
    }

    final void broadcastDownloaded(String uri, String filename) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.DOWNLOADED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", uri);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(outBroadcast);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.DELETED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", uri);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(outBroadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.LOADED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(outBroadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.CANCELLED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(outBroadcast);
    }

    final void broadcastError() {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.ERROR");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILE", "");
        broadcastManager.sendBroadcast(outBroadcast);
    }

    final void broadcastErrorMessage(String uri, String errorMsg) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.broadcast.ERROR");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.ERROR_MESSAGE", errorMsg);
        outBroadcast.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILE", uri);
        broadcastManager.sendBroadcast(outBroadcast);
    }

    /**
     * The intent and its action must both be non-null. START_NOT_STICKY means the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Determine which action the user desires
        String action = intent.getAction();
        if (action.equals("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.action.START")) {
            // Nothing to do, this is a nudge to start us running
        } else if (action.equals("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.action.SAVE_CACHE")) {
            // User wants to save the current cache if there is one
            String requestFile = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file.
            if ((requestFile == null || requestFile.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                requestFile = currentFileName;
            // Verify whether we should perform an onlyifchanged save
            // If there was a change, perform the save otherwise do not do anything
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a clean cache is not saved at all.
            if (!saveOnlyIfChanged || isDirty()) saveCache(requestFile);
        } else if (action.equals("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.action.LOAD_CACHE")) {
            // User wants to load the cache, if there is one
            String requestFile = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
            if ((requestFile == null || requestFile.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                requestFile = currentFileName;
            loadFile(requestFile);
        } else if (action.equals("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled here
        } else if (action.equals("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD")) {
            // Attempt to download the requested file
            String uri = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT");
            requestDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCache.action.DELETE")) {
            // Attempt to delete the already-downloaded file
            String uri = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return  START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A cancel is sent only while the entry is QUEUED or DOWNLOADING. The downloader's CANCELLED
     * receipt then untracks the URI and lowers the foreground count.
     */
    public final void cancelDownload(String uri) {
        // Issue a cancellation to the downloader, but only if the file
        // is currently queued or downloading
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }
}
