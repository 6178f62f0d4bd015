/*
 * Adapts the shared AudioplayerActivity to one playlist by overriding its hooks. Every hook
 * forwards to static members of Audioplayer_1597858168_b8d1bf2841_PlaylistManager, so the current
 * playlist lives in that class and outlives any one activity instance. The activity itself
 * supplies only the resource arrays to build the playlist from.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.Intent;

/** The second audio player: its own playlist manager, title and playlist resources. */
public class Audioplayer_1597858168_b8d1bf2841 extends AudioplayerActivity {

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1597858168_b8d1bf2841_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1597858168_b8d1bf2841_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1597858168_b8d1bf2841_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1597858168_b8d1bf2841_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597858168_b8d1bf2841_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getPlaylistArrays() {
        // Order matters here: files, titles, descriptions, then track types, the same order
        // PlaylistBuilder.addTracks takes its arrays.
        return new int[] {R.array.audioplayer_1597858168_b8d1bf2841_files,
                R.array.audioplayer_1597858168_b8d1bf2841_titles,
                R.array.audioplayer_1597858168_b8d1bf2841_descriptions,
                R.array.audioplayer_1597858168_b8d1bf2841_track_types};
    }
}
