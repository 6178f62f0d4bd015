/*
 * Robolectric tests of AudioCacheService, driven through start intents and the bound
 * AudioCacheApi, with a local TestServer serving a small WAV body. Each test builds a fresh
 * Device, which clears static caches and the broadcast manager, records AudioCache broadcasts, and
 * runs started services and the main looper until an expected broadcast or condition appears. The
 * tests cover downloading, asking again for a cached URI, deleting, cancelling, switching and
 * reloading cache files, merging an old cache file, and capacity eviction in AudioCacheMap.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by intent actions and extra keys; B prefixes every AudioCache
     * broadcast action the Device listens for.
     */
    static final String P = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS";
    static final String B = P + ".AudioCache.broadcast.";

    private final byte[] song = "RIFF-song-bytes".getBytes();
    private Context context;
    private TestServer server;
    private Device device;
    private String uri;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new TestServer(0).serve("/song.wav", "audio/wav", song);
        uri = server.url("/song.wav");
        // Built in setUp, before any test starts a service, because its constructor clears
        // AudioCacheService's static cache maps; the last action is the loader's LOADED broadcast,
        // which the cache-file tests await.
        device = new Device(B + "DOWNLOADING", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED", B + "SAVED",
                B + "LOADED", B + "ERROR", B + "STATUS_CHANGE", B + "CANCELLED", P + ".AudioCacheLoader.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        // Device.service creates the single AudioCacheService if needed; its binder is cast to
        // LocalBinder to reach the service as AudioCacheApi.
        return ((LocalBinder<AudioCacheService>) device.service(AudioCacheService.class).onBind(null)).getService();
    }

    private void send(String action, String fromUri) {
        // Only queues the start; the command runs when a later await or runUntil starts queued
        // services.
        context.startService(new Intent(context, AudioCacheService.class)
                .setAction(P + ".AudioCache.action." + action).putExtra(P + ".extra.FROM_URI", fromUri));
    }

    private Intent await(String action) {
        // The name is matched against the end of each recorded action, so earlier broadcasts of
        // the same action also satisfy it; tests clear received when they need a fresh one.
        return device.await("AudioCache.broadcast." + action);
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws Exception {
        send("DOWNLOAD", uri);
        Intent downloaded = await("DOWNLOADED");
        File file = new File(downloaded.getStringExtra(P + ".extra.TO_PATH"));
        assertEquals(new File(context.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        AudioCacheApi api = bind();
        assertTrue(api.isDownloaded(uri));
        assertEquals(file.getPath(), api.getFilePath(uri));

        // A second request for a cached URI answers ALREADY_IN_CACHE with the same path instead of
        // downloading again.
        send("DOWNLOAD", uri);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + ".extra.TO_PATH"));
        // Nothing is downloading, so the service is out of the foreground.
        assertTrue(shadowOf(device.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        send("DOWNLOAD", uri);
        File file = new File(await("DOWNLOADED").getStringExtra(P + ".extra.TO_PATH"));
        send("DELETE", uri);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + ".extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(bind().isDownloaded(uri));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.serveHalting("/slow.wav", "audio/wav", song, new CountDownLatch(1), release);
        String slow = server.url("/slow.wav");
        AudioCacheApi api = bind();
        // download returns true when it takes the request; the test counts down release only after
        // the cancel has taken effect, so the download is still running when cancelled.
        assertTrue(api.download(slow));
        await("DOWNLOADING");
        api.cancelDownload(slow);
        // Status is polled rather than a broadcast awaited; only once the item is CANCELLED does
        // release let the server finish, and no DOWNLOADED may follow.
        device.runUntil("CANCELLED", () -> api.getCacheItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        release.countDown();
        assertFalse(api.isDownloaded(slow));
        assertFalse(device.actions().contains("DOWNLOADED"));
    }

    @Test
    public void switchingFilesSavesTheOldCacheAndLoadsItBack() {
        AudioCacheApi api = bind();
        api.setCurrentFile("first.cache");
        api.download(uri);
        await("DOWNLOADED");
        // Cleared so the SAVED and LOADED awaits below cannot match broadcasts left from the
        // download.
        device.received.clear();
        // Switching away writes first.cache and broadcasts SAVED with its name; the new current
        // map does not hold the URI.
        api.setCurrentFile("second.cache");
        assertEquals("first.cache", await("SAVED").getStringExtra(P + ".extra.FILENAME"));
        assertFalse(api.isDownloaded(uri));

        // A new process has no map in memory: the file is read back.
        AudioCacheService.putCacheMap("first.cache", null);
        api.setCurrentFile("first.cache");
        assertEquals("first.cache", await("LOADED").getStringExtra(P + ".extra.FILENAME"));
        assertTrue(api.isDownloaded(uri));
    }

    @Test
    public void theFirstFileKeepsWhatWasDownloadedBeforeIt() {
        AudioCacheApi api = bind();
        api.download(uri);
        await("DOWNLOADED");
        // The first file named after downloads made without one keeps those entries rather than
        // starting empty.
        api.setCurrentFile("first.cache");
        assertTrue(api.isDownloaded(uri));
    }

    @Test
    public void aCacheFileBesideTheCurrentOneCanBeLoadedAgain() throws Exception {
        // Runs twice, rewriting other.cache with a different key each time, so the second pass
        // shows the file is read again rather than the first map being reused.
        for (String track : new String[] {"http://localhost/old.wav", "http://localhost/new.wav"}) {
            AudioCacheMap map = new AudioCacheMap(8, null);
            map.setName(track, "/somewhere/track.wav");
            map.write(context.getFileStreamPath("other.cache"));
            device.received.clear();
            context.startService(new Intent(context, AudioCacheService.class)
                    .setAction(P + ".AudioCache.action.LOAD_CACHE").putExtra(P + ".extra.FILENAME", "other.cache"));
            device.await("AudioCacheLoader.broadcast.LOADED");
            // getCacheMap looks in the static map registry that LOAD_CACHE filled under the file
            // name.
            assertTrue(AudioCacheService.getCacheMap("other.cache").containsKey(track));
        }
    }

    @Test
    public void mergeAndDeleteTakesAnOldCacheFileIn() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setName("http://localhost/old.wav", "/somewhere/old.wav");
        old.setCompleted("http://localhost/old.wav", true);
        File oldFile = context.getFileStreamPath("old.cache");
        // The old entry is marked complete at a path that need not exist, so isDownloaded below
        // rests on the merged entry alone.
        old.write(oldFile);
        AudioCacheApi api = bind();
        api.setCurrentFile("current.cache");
        // The merge loads old.cache, broadcasting LOADED with its name, into the current map and
        // then deletes old.cache, which runUntil waits for.
        api.requestMergeAndDelete("old.cache");
        assertEquals("old.cache", await("LOADED").getStringExtra(P + ".extra.FILENAME"));
        assertTrue(api.isDownloaded("http://localhost/old.wav"));
        assertEquals("/somewhere/old.wav", api.getFilePath("http://localhost/old.wav"));
        device.runUntil("old.cache deleted", () -> !oldFile.exists());
    }

    @Test
    public void anEntryDroppedForCapacityDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each removal as key, file name and success
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, success) -> deleted.add(key + " " + filename + " " + success));
        File first = new File(context.getFilesDir(), "first.wav");
        Files.write(first.toPath(), song);
        map.setName("a", first.getPath());
        // Worked example: after a, b and c the map holds three entries, over its capacity of 2, so
        // the eldest entry a is dropped, its file deleted and the listener called once with
        // success true.
        map.put("b", CacheItem.CacheStatus.READY);
        map.put("c", CacheItem.CacheStatus.READY);
        assertFalse(first.exists());
        assertFalse(map.containsKey("a"));
        assertEquals(Arrays.asList("a " + first.getPath() + " true"), deleted);
    }
}
