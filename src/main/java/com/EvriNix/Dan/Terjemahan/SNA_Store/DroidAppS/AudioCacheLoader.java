/*
 * Loads one saved cache file on the IntentService worker thread and registers the map with
 * AudioCacheService. It then broadcasts the outcome locally, so listeners learn which file was
 * handled and whether a merge was asked for.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename,
                    AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.defaultCapacity()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag is only passed back to the listener, false when absent; this
        // service never acts on it.
        reply.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
