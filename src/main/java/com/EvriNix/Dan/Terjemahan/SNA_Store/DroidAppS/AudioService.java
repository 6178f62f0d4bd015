/*
 * Plays one track at a time, creating a fresh MediaPlayer per track and moving through the
 * playlist on completion. A static instance lets the playlist managers reach the running service:
 * onPlaylistLoaded swaps in a reloaded playlist with the same id, and onPlaylistExpanded makes the
 * current track the last. The public methods, the completion callback and both hooks all
 * synchronize on the service.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, going on to the next track when one ends. The
 * playlist managers keep it in step through onPlaylistLoaded and onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    private static final String TAG = "AudioService";

    /** The running service, for the managers' hooks. */
    private static AudioService instance;

    private Playlist playlist;
    /**
     * Stays -1 until play is first called, so getCurrentTrack returns null before then.
     */
    private int index = -1;
    /** Set when the playlist is being replaced by its expansion: the current track is the last. */
    private boolean stopAfterTrack;
    private MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    /** Plays track index of playlist from path: the track's cached file, or its uri. */
    public synchronized void play(Playlist playlist, int index, String path) {
        this.playlist = playlist;
        this.index = index;
        // A new play cancels any pending stop left by an earlier expansion.
        stopAfterTrack = false;
        start(path);
    }

    public synchronized AudioItem getCurrentTrack() {
        return playlist != null && index >= 0 && index < playlist.tracks.size() ? playlist.tracks.get(index) : null;
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void start(String path) {
        // The old player is released before a new one is made, so only one plays at a time.
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            // prepare is synchronous and blocks until the source is ready; any failure is only
            // logged, and the player is left unstarted.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to play " + path, e);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
        // Example: with three tracks and index 2 playing, index + 1 is 3, which is not below 3, so
        // playback stops; a next track plays from its path field directly.
        if (!stopAfterTrack && playlist != null && index + 1 < playlist.tracks.size()) {
            index++;
            start(playlist.tracks.get(index).path);
        }
    }

    /** A loaded playlist with the id of the one playing replaces it. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        if (service != null && loaded != null) {
            synchronized (service) {
                if (service.playlist != null && service.playlist.id.equals(loaded.id)) {
                    service.playlist = loaded;
                }
            }
        }
    }

    /** The playlist is being replaced by its expansion: finish the track, then stop. */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        if (service != null && expanded != null) {
            synchronized (service) {
                if (service.playlist != null && service.playlist.id.equals(expanded.id)) {
                    service.stopAfterTrack = true;
                }
            }
        }
    }
}
