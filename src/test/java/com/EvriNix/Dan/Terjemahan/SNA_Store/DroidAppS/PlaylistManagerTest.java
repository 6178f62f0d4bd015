/*
 * Runs one set of playlist jobs against two playlist manager services, each row giving the service
 * class, its action prefix, a setter and getter for its static current playlist and four resource
 * array ids. Each test sends explicit intents to the service and reads the replies through a
 * Device built in setUp from the five broadcast action names. The replies are intents whose
 * STATUS, PLAYLIST_ID or FILENAME extras are checked. The current playlist is static state shared
 * across tests, so setUp clears it before each test.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/** The same job through both players' playlist managers, whose code differs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use this one fixed prefix for both managers, while action and broadcast names
     * take each manager's own prefix.
     */
    static final String E = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.";

    /**
     * The test name comes from the first element of each row; the constructor receives it but does
     * not store it.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row must keep its order: name, service class, action prefix, setter, getter, then
        // the array ids as files, titles, descriptions, track types. Both expand and
        // assertTracksOfArrays read the arrays by position 0 to 3.
        return Arrays.asList(
                new Object[] {"AudioplayerPlaylistManager", AudioplayerPlaylistManager.class,
                        AudioplayerPlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) AudioplayerPlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) AudioplayerPlaylistManager::getCurrentPlaylist,
                        new int[] {R.array.audioplayer_files, R.array.audioplayer_titles,
                                R.array.audioplayer_descriptions, R.array.audioplayer_track_types}},
                new Object[] {"Audioplayer_1597858168_b8d1bf2841_PlaylistManager",
                        Audioplayer_1597858168_b8d1bf2841_PlaylistManager.class,
                        Audioplayer_1597858168_b8d1bf2841_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audioplayer_1597858168_b8d1bf2841_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1597858168_b8d1bf2841_PlaylistManager::getCurrentPlaylist,
                        new int[] {R.array.audioplayer_1597858168_b8d1bf2841_files,
                                R.array.audioplayer_1597858168_b8d1bf2841_titles,
                                R.array.audioplayer_1597858168_b8d1bf2841_descriptions,
                                R.array.audioplayer_1597858168_b8d1bf2841_track_types}});
    }

    private final Class<?> manager;
    private final String prefix;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    /**
     * Index 0 holds files, 1 titles, 2 descriptions and 3 track types.
     */
    private final int[] arrays;
    private Context context;
    private Device device;

    public PlaylistManagerTest(String name, Class<?> manager, String prefix, Consumer<Playlist> setCurrent,
                               Supplier<Playlist> current, int[] arrays) {
        this.manager = manager;
        this.prefix = prefix;
        this.setCurrent = setCurrent;
        this.current = current;
        this.arrays = arrays;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Broadcast names are prefix + "broadcast." + name, for example prefix +
        // "broadcast.PLAYLIST_SAVED".
        String b = prefix + "broadcast.";
        device = new Device(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
        // Clearing the static current playlist keeps a playlist left by an earlier test from
        // leaking in; expandingWithoutACurrentPlaylistFails depends on it being null.
        setCurrent.accept(null);
    }

    private Intent intent(String action) {
        // The intent is explicit, aimed at the manager class, with no data URI; intent("LOAD")
        // gives the action prefix + "action.LOAD".
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    private Intent expand(String filename) {
        // All four array ids go with the EXPAND action, and SAVE_AFTER_EXPANDING true means a
        // successful expansion is followed by a save under the given filename.
        return intent("EXPAND").putExtra(E + "FILES_RES_ID", arrays[0]).putExtra(E + "TITLES_RES_ID", arrays[1])
                .putExtra(E + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(E + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(E + "SAVE_AFTER_EXPANDING", true).putExtra(E + "FILENAME", filename);
    }

    /**
     * Tracks are compared position by position with the four arrays; only the files array's length
     * is checked against the track count.
     */
    private void assertTracksOfArrays(Playlist playlist) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(arrays[0]);
        String[] titles = resources.getStringArray(arrays[1]);
        List<AudioItem> tracks = playlist.tracks;
        assertEquals(files.length, tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], tracks.get(i).path);
            assertEquals(titles[i], tracks.get(i).title);
            assertEquals(resources.getStringArray(arrays[2])[i], tracks.get(i).description);
            assertEquals(resources.getStringArray(arrays[3])[i], tracks.get(i).type);
        }
    }

    private String status(String action) {
        // Waits for the named broadcast and returns its STATUS extra, which is null if the reply
        // carries none.
        return device.await(action).getStringExtra(E + "STATUS");
    }

    @Test
    public void loadsExpandsSavesAndLoadsBack() {
        // Nothing has been saved under this name yet, so the first load reports NOT_FOUND.
        context.startService(intent("LOAD").putExtra(E + "FILENAME", "player.playlist"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // filesSource is set before expanding so the test can check that both expansion and the
        // save/load round trip keep it.
        Playlist playlist = new Playlist("player", "Player");
        playlist.filesSource = "files";
        setCurrent.accept(playlist);
        context.startService(expand("player.playlist"));
        assertEquals("player", device.await("PLAYLIST_EXPANDED").getStringExtra(E + "PLAYLIST_ID"));
        assertTracksOfArrays(current.get());
        assertEquals("files", current.get().filesSource);
        // Because SAVE_AFTER_EXPANDING was true, a PLAYLIST_SAVED reply with the same filename
        // follows the expansion.
        assertEquals("player.playlist", device.await("PLAYLIST_SAVED").getStringExtra(E + "FILENAME"));

        // The current playlist is cleared so the later load can only get its tracks from the saved
        // file.
        setCurrent.accept(null);
        context.startService(intent("LOAD").putExtra(E + "FILENAME", "player.playlist"));
        assertEquals("player", device.await("PLAYLIST_LOADED").getStringExtra(E + "PLAYLIST_ID"));
        assertTracksOfArrays(current.get());
        assertEquals("files", current.get().filesSource);
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStale() throws Exception {
        Playlist playlist = new Playlist("player", "Player");
        playlist.tracks.add(new AudioItem("t", "http://localhost/t.wav", "", "audio"));
        // The file is written directly with PlaylistFile, bypassing the service, so only its age
        // makes it fail to load.
        new Playlist.PlaylistFile(playlist).write(context, "old.playlist");
        File file = context.getFileStreamPath("old.playlist");
        // The modification time is moved back by 25L * 60 * 60 * 1000 = 90,000,000 ms, which is 25
        // hours.
        file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        context.startService(intent("LOAD").putExtra(E + "FILENAME", "old.playlist"));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        // A stale file is not installed as the current playlist.
        assertNull(current.get());
    }

    @Test
    public void expandingWithoutACurrentPlaylistFails() {
        // setUp left the current playlist null, so the expansion has nothing to expand and replies
        // on the ERROR broadcast.
        context.startService(expand("player.playlist"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
    }

    @Test
    public void cancelStopsARunningLoadAndTheQueuedExpansion() throws Exception {
        // mkfifo creates a named pipe. Opening it for reading blocks until a writer opens it, so
        // the load stays in progress until the thread below writes. The test needs mkfifo on the
        // host and asserts that its exit code is 0.
        File fifo = context.getFileStreamPath("slow.playlist");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        setCurrent.accept(new Playlist("player", "Player"));
        // Four intents are queued in this order before startAll: load, expand, cancel, then a save
        // that the cancel must not stop.
        context.startService(intent("LOAD").putExtra(E + "FILENAME", "slow.playlist"));
        context.startService(expand("player.playlist"));
        context.startService(intent("CANCEL"));
        context.startService(intent("SAVE").putExtra(E + "FILENAME", "after.playlist"));
        device.startAll();
        // The load is still reading the file when the cancel arrives.
        new Thread(() -> {
            try (OutputStream out = new FileOutputStream(fifo)) {
                // A minimal playlist with id "player" and no tracks unblocks the reading load.
                out.write("{\"id\":\"player\",\"tracks\":[]}".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Waits until two replies have arrived, one for each cancelled job.
        device.runUntil("both cancelled", () -> device.received.size() >= 2);
        assertEquals("CANCELLED_LOADING", device.received.get(0).getStringExtra(E + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", device.received.get(1).getStringExtra(E + "STATUS"));
        // The playlist set above had no tracks and still has none, so the cancelled expansion
        // added none.
        assertArrayEquals(new Object[0], current.get().tracks.toArray());
        // The cancelled expansion ends there: the next reply is the queued save's.
        device.await("PLAYLIST_SAVED");
        // Cancellations arrive on the ERROR broadcast, so the full reply list is two ERRORs
        // followed by the save's PLAYLIST_SAVED.
        assertEquals(Arrays.asList("ERROR", "ERROR", "PLAYLIST_SAVED"), device.actions());
    }
}
