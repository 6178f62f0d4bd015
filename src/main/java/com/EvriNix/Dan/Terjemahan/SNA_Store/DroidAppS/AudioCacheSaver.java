/*
 * Saves one in-memory cache map to its file on the IntentService worker thread. Meanwhile it runs
 * as a foreground service with the download notification, and when done it broadcasts SAVED or
 * ERROR along with the filename.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the AudioCacheMap registered under FILENAME to that file and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id and content as AudioCacheUpdater.
        startForeground(R.id.audio_download_notification, AudioCacheUpdater.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A filename with no map registered in AudioCacheService answers ERROR without touching
        // the file, and a failed write also answers ERROR after its stack trace is printed.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
