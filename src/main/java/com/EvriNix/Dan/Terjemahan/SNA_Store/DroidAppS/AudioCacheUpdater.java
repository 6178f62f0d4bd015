/*
 * Records a finished download in a cache file, on the IntentService worker thread while running in
 * the foreground. It prefers the map AudioCacheService already holds for that file; otherwise it
 * reads the file from disk or starts an empty map. It then sets the entry's path, completion and
 * status and writes the whole map back. The reply carries every extra of the request, so the
 * listener can tell which download it concerns.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded, at PATH, in the cache file AUDIO_CACHE_FILENAME, saves that
 * file, and answers SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** The notification that the saver and the updater show while they run in the foreground. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply broadcast.
        if (!"com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file, AudioCacheService.defaultCapacity());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Path and completion are set before the status, so a statusListener on a registered
            // map hears DOWNLOADED only after the entry is complete.
            map.setName(key, intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.PATH"));
            map.setCompleted(key, true);
            map.put(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
