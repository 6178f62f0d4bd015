/*
 * Robolectric tests of the audio player screens opened from MainActivity's dashboard items 112 and
 * 113, against a TestServer on fixed port 18765 that serves a track and its lyrics. A Device runs
 * AudioService and AudioCacheService so the activity binds to those instances, and runUntil runs
 * services and the looper while lyrics, downloads and track info load. The tests check track lists
 * and titles, playback, lyrics and their error texts, caching a track through the download
 * control, and showing its tags or a toast when they cannot be read.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * The port is fixed because TRACK1, the URL the player is expected to play, names it.
     */
    static final String HOST = "http://localhost:18765";
    static final String TRACK1 = HOST + "/audioplayer/track1.wav";

    private TestServer host;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // Only track1 and its lyrics are served normally; track3.txt answers status 500 with an
        // empty body.
        host = new TestServer(18765)
                .serve("/audioplayer/track1.wav", "audio/wav", "RIFF-track-one".getBytes())
                .serve("/audioplayer/track1.txt", "text/plain", "La la la".getBytes())
                .handle("/audioplayer/track3.txt", exchange -> TestServer.send(exchange, 500, "text/plain", new byte[0]));
        // A 60000 ms duration keeps TRACK1 playing through each test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK1), new ShadowMediaPlayer.MediaInfo(60000, 0));
        device = new Device();
        // Creating both services first registers their binders, so the activity's bindService gets
        // these same instances.
        device.service(AudioService.class);
        device.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Opens the player from the dashboard item at index and waits for its tracks. */
    private AudioplayerActivity open(int index, int tracks) {
        // The item's opener only records a started intent on MainActivity; that intent is then
        // used to build the named AudioplayerActivity subclass by hand.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        MainActivity.ITEMS[index].opener.open(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        AudioplayerActivity player;
        try {
            player = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(AudioplayerActivity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
            // A started class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
        ListView list = player.findViewById(R.id.tracks);
        // Waits until the adapter holds the expected number of tracks, since the playlist is not
        // there when setup returns.
        device.runUntil("the playlist", () -> list.getAdapter() != null && list.getAdapter().getCount() == tracks);
        return player;
    }

    private static void tap(AudioplayerActivity player, int position) {
        shadowOf((ListView) player.findViewById(R.id.tracks)).performItemClick(position);
    }

    private String lyricsShown(AudioplayerActivity player, String text) {
        TextView lyrics = player.findViewById(R.id.lyrics);
        // contentEquals compares the characters of the CharSequence, so spans on the TextView text
        // do not matter.
        device.runUntil("lyrics", () -> text.contentEquals(lyrics.getText()));
        return lyrics.getText().toString();
    }

    @Test
    public void theFirstPlayerPlaysATrackAndShowsItsLyrics() {
        AudioplayerActivity player = open(112, 3);
        ListView list = player.findViewById(R.id.tracks);
        assertEquals("Track One", list.getAdapter().getItem(0));
        tap(player, 0);
        AudioService audio = device.service(AudioService.class);
        assertEquals(TRACK1, audio.getCurrentTrack().path);
        assertTrue(audio.isPlaying());
        assertEquals("La la la", lyricsShown(player, "La la la"));
    }

    @Test
    public void onlyMissingOrUnreadableLyricsAreShownAsAnError() {
        AudioplayerActivity player = open(112, 3);
        // Position 1 has no lyrics and position 2's lyrics request fails; each shows its own
        // message.
        tap(player, 1);
        lyricsShown(player, player.getString(R.string.no_lyrics));
        tap(player, 2);
        lyricsShown(player, player.getString(R.string.unable_to_load_lyrics));
        // A cancelled lyrics load, with a null second argument here, must not replace lyricsError:
        // it still holds the text from position 2.
        new AudioplayerActivity.LyricsCallback(player, null).onLyricsError("cancelled", LyricsLoader.CANCELLED);
        assertEquals(player.getString(R.string.unable_to_load_lyrics), player.lyricsError);
    }

    @Test
    public void theSecondPlayerListsItsOwnTracks() {
        AudioplayerActivity player = open(113, 2);
        ListView list = player.findViewById(R.id.tracks);
        assertEquals("Song One", list.getAdapter().getItem(0));
        assertEquals("Song Two", list.getAdapter().getItem(1));
        assertEquals(player.getString(R.string.audioplayer_1597858168_b8d1bf2841_title), player.getTitle().toString());
    }

    private String downloadFirstTrack(AudioplayerActivity player) {
        tap(player, 0);
        // The download control caches the track chosen by the tap, which is why the tap comes
        // first.
        player.findViewById(R.id.download).performClick();
        AudioCacheApi cache = device.service(AudioCacheService.class);
        device.runUntil("the download", () -> cache.isDownloaded(TRACK1));
        // Returns the path the cache reports, which the tag tests key their shadow metadata on.
        return cache.getFilePath(TRACK1);
    }

    private AlertDialog trackInfoDialog(AudioplayerActivity player) {
        player.findViewById(R.id.track_info).performClick();
        AtomicReference<Dialog> dialog = new AtomicReference<>();
        device.runUntil("dialog 2", () -> {
            dialog.set(ShadowDialog.getLatestDialog());
            // Waits for both the loaded flag and a showing AlertDialog, since the dialog comes
            // only after track info loads.
            return player.trackInfoLoaded && dialog.get() instanceof AlertDialog && dialog.get().isShowing();
        });
        return (AlertDialog) dialog.get();
    }

    @Test
    public void theDownloadControlCachesTheTrackWhoseTagsTheInfoShows() {
        AudioplayerActivity player = open(112, 3);
        String file = downloadFirstTrack(player);
        assertTrue(file.startsWith(player.getFilesDir().getPath()));
        // Tags are registered on the cached file's path, so they show only if track info reads the
        // cached copy.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        AlertDialog dialog = trackInfoDialog(player);
        assertEquals("The Artist", player.trackArtist);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Album: The Album"));
        assertTrue(((TextView) player.findViewById(R.id.track)).getText().toString().contains("Genre: Pop"));
    }

    @Test
    public void trackInfoOfATrackNotDownloadedHasNoTags() {
        AudioplayerActivity player = open(112, 3);
        tap(player, 0);
        AlertDialog dialog = trackInfoDialog(player);
        assertTrue(player.trackInfoLoaded);
        // Without a cached file there are no tags: the artist is empty, and the dialog and track
        // text begin with the track's title.
        assertEquals("", player.trackArtist);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Track One"));
        assertTrue(((TextView) player.findViewById(R.id.track)).getText().toString().startsWith("Track One"));
    }

    @Test
    public void trackInfoThatCannotBeReadIsToldInAToast() {
        AudioplayerActivity player = open(112, 3);
        String file = downloadFirstTrack(player);
        // Makes reading this file's metadata throw, which the player reports in a toast;
        // lyricsError stays null, so the failure does not reach the lyrics error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException("bad"));
        player.findViewById(R.id.track_info).performClick();
        device.runUntil("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(player.lyricsError);
    }
}
