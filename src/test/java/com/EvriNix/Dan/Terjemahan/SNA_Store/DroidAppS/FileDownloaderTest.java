/*
 * Robolectric tests of the FileDownloader service against a TestServer serving a 3000-byte body.
 * Requests are start intents carrying the source URI, the target path and an extra request value;
 * a Device records the DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED broadcasts and runs
 * the service until one arrives. The tests check the order and extras of the broadcasts, refused
 * MIME types, HTTP errors, missing parameters, cancelling with and without extras, and keeping an
 * existing file.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    static final String P = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS";
    static final String B = P + ".FileDownloader.broadcast.";

    /**
     * 3000 bytes, filled with 7 in setUp, so the final progress and total are both 3000.
     */
    private final byte[] body = new byte[3000];
    private Context context;
    private TestServer server;
    private Device device;
    private File folder;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        context = RuntimeEnvironment.getApplication();
        server = new TestServer(0).serve("/song.mp3", "audio/mpeg", body);
        device = new Device(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
        folder = context.getFilesDir();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String uri, String toPath) {
        // The request extra is not one of the service's own keys; the first test checks that every
        // broadcast carries it back unchanged.
        return new Intent(context, FileDownloader.class)
                .putExtra(P + ".extra.FROM_URI", uri)
                .putExtra(P + ".extra.TO_PATH", toPath)
                .putExtra("request", 42);
    }

    private void start(Intent intent) {
        context.startService(intent);
    }

    @Test
    public void downloadsIntoAFolderAndReportsEachStep() throws Exception {
        String uri = server.url("/song.mp3");
        // Given a folder, the file takes the URI's last segment, song.mp3.
        start(request(uri, folder.getPath()));
        Intent downloaded = device.await("DOWNLOADED");
        File file = new File(folder, "song.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        int last = device.received.size() - 1;
        assertEquals("DOWNLOADING", device.actions().get(0));
        // The last progress broadcast comes just before DOWNLOADED and reports 3000 of 3000 bytes.
        assertEquals("PROGRESS", device.actions().get(last - 1));
        assertEquals("DOWNLOADED", device.actions().get(last));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(P + ".extra.TO_PATH"));
        Intent progress = device.received.get(last - 1);
        assertEquals(3000L, progress.getLongExtra(P + ".extra.PROGRESS_BYTES", 0));
        assertEquals(3000L, progress.getLongExtra(P + ".extra.TOTAL_BYTES", 0));
        for (Intent intent : device.received) {
            assertEquals(uri, intent.getStringExtra(P + ".extra.FROM_URI"));
            assertEquals(42, intent.getIntExtra("request", 0));
        }
    }

    @Test
    public void refusedOrFailedDownloadsEndInError() {
        // The served type carries a charset parameter, yet the refused text/html entry still
        // blocks it, and no file is left.
        server.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes());
        ArrayList<String> refused = new ArrayList<>(Arrays.asList("text/html"));
        start(request(server.url("/page"), new File(folder, "page").getPath())
                .putStringArrayListExtra(P + ".extra.UNACCEPTABLE_MIME_TYPES", refused));
        device.await("ERROR");
        assertFalse(new File(folder, "page").exists());

        device.received.clear();
        start(request(server.url("/missing"), new File(folder, "missing").getPath()));
        // A path the server does not serve ends in ERROR, whose message contains 404.
        assertTrue(device.await("ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE").contains("404"));

        device.received.clear();
        // A null target path fails with the invalid-parameters message, and nothing is downloaded.
        start(request(server.url("/song.mp3"), null));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                device.await("ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertFalse(device.actions().contains("DOWNLOADED"));
    }

    @Test
    public void aCancelWithoutExtrasIsAnswered() {
        // A cancel with no URI is still answered: CANCELLED, then ERROR, in that order.
        start(new Intent(P + ".FileDownloader.action.CANCEL", null, context, FileDownloader.class));
        device.await("ERROR");
        assertEquals(Arrays.asList("CANCELLED", "ERROR"), device.actions());
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        File file = new File(folder, "song.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With overwrite off and the file already there, only DOWNLOADED is sent and the old three
        // bytes stay.
        start(request(server.url("/song.mp3"), file.getPath()).putExtra(P + ".extra.OVERWRITE", false));
        device.await("DOWNLOADED");
        assertEquals(Arrays.asList("DOWNLOADED"), device.actions());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.serveHalting("/slow", "audio/mpeg", body, sent, release);
        String uri = server.url("/slow");
        start(request(uri, new File(folder, "slow").getPath()));
        device.await("DOWNLOADING");
        // Waits up to ten seconds for the server to count down sent, so the cancel reaches a
        // download already under way.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        start(new Intent(P + ".FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                .putExtra(P + ".extra.FROM_URI", uri));
        // CANCELLED carries back the URI that was cancelled.
        assertEquals(uri, device.await("CANCELLED").getStringExtra(P + ".extra.FROM_URI"));
        // release is counted down only after CANCELLED, so the halted response ends; the download
        // then finishes in ERROR, never DOWNLOADED.
        release.countDown();
        device.await("ERROR");
        assertFalse(device.actions().contains("DOWNLOADED"));
    }
}
