/*
 * Robolectric tests of AudioService playback order. ShadowMediaPlayer media info makes each
 * playlist track last 1000 ms, and idling the main looper past that ends a track. The tests check
 * moving on to the next track, the static onPlaylistLoaded replacing the playing playlist only
 * when the id matches, and playback stopping after onPlaylistExpanded.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService service;

    private static Playlist playlist(String id, String... paths) {
        Playlist playlist = new Playlist(id, id);
        for (String path : paths) {
            // Registers each path with a 1000 ms duration so the shadow player can prepare it and
            // finish it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
            playlist.tracks.add(new AudioItem(path, path, "", "audio"));
        }
        return playlist;
    }

    private static void trackEnds() {
        // 1100 ms is past the 1000 ms duration, so the current track's completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Before
    public void setUp() {
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @Test
    public void goesOnToTheNextTrackWhenOneEnds() {
        Playlist playlist = playlist("p", "http://localhost/1.wav", "http://localhost/2.wav");
        service.play(playlist, 0, "http://localhost/1.wav");
        assertTrue(service.isPlaying());
        trackEnds();
        assertEquals("http://localhost/2.wav", service.getCurrentTrack().path);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aLoadedPlaylistWithTheSameIdReplacesTheOnePlaying() {
        service.play(playlist("p", "http://localhost/1.wav", "http://localhost/2.wav"), 0, "http://localhost/1.wav");
        AudioService.onPlaylistLoaded(playlist("p", "http://localhost/1.wav", "http://localhost/new.wav"));
        // A loaded playlist with another id leaves the playing one alone, so the next track comes
        // from the replacement p list.
        AudioService.onPlaylistLoaded(playlist("other", "http://localhost/x.wav", "http://localhost/y.wav"));
        trackEnds();
        assertEquals("http://localhost/new.wav", service.getCurrentTrack().path);
    }

    @Test
    public void anExpandedPlaylistEndsWithTheCurrentTrack() {
        Playlist playlist = playlist("p", "http://localhost/1.wav", "http://localhost/2.wav");
        service.play(playlist, 0, "http://localhost/1.wav");
        // After expansion the current track is the last in the list, so its completion leaves it
        // current and playback stopped.
        AudioService.onPlaylistExpanded(playlist);
        trackEnds();
        assertEquals("http://localhost/1.wav", service.getCurrentTrack().path);
        assertFalse(service.isPlaying());
    }
}
