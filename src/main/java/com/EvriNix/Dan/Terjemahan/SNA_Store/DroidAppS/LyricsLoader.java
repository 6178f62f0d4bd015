/*
 * Runs one lyrics lookup per task instance. The constructor derives the .txt path. doInBackground
 * fetches it over HTTP or from disk, and on failure records an error code and message. Then
 * onPostExecute or onCancelled passes exactly one outcome to the callback on the main thread.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Loads a track's lyrics off the main thread: a text file beside its audio, with the same name and
 * the extension .txt, read over HTTP for a uri or from disk for a file. The callback hears of them
 * on the main thread, or of an error: NONE when there are none, CANCELLED, or FAILED.
 */
public class LyricsLoader extends AsyncTask<Void, Void, Lyrics> {

    public interface Callback {
        void onLyricsLoaded(Lyrics lyrics);

        void onLyricsError(String message, int code);
    }

    /**
     * The error codes are negative, so a caller can tell "no lyrics" (NONE) apart from a cancel or
     * an I/O failure.
     */
    public static final int NONE = -1;
    public static final int CANCELLED = -2;
    public static final int FAILED = -3;

    private final Context context;
    private final String path;
    private final Callback callback;
    /**
     * errorCode and errorMessage are written in the background and read in onPostExecute;
     * AsyncTask makes those writes visible on the main thread.
     */
    private int errorCode;
    private String errorMessage;

    public LyricsLoader(Context context, String audioPath, Callback callback) {
        // Holding the application context keeps a running task from holding on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        // A dot counts only after the last slash. "a/song.mp3" gives "a/song.txt", while
        // "a.b/song" has its dot in a directory name and gives "a.b/song.txt".
        int dot = audioPath.lastIndexOf('.');
        this.path = (dot > audioPath.lastIndexOf('/') ? audioPath.substring(0, dot) : audioPath) + ".txt";
        this.callback = callback;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    protected Lyrics doInBackground(Void... nothing) {
        try {
            // The derived path is what gets tested, so an http or https audio uri gives a lyrics
            // uri on the same server.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                try {
                    // A 404 becomes a FileNotFoundException, so it is reported as NONE, the same
                    // as a missing local file.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new FileNotFoundException(path);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        return new Lyrics(read(in));
                    }
                } finally {
                    connection.disconnect();
                }
            }
            try (InputStream in = new FileInputStream(new File(path))) {
                return new Lyrics(read(in));
            }
        } catch (FileNotFoundException e) {
            errorCode = NONE;
            errorMessage = context.getString(R.string.no_lyrics);
        } catch (IOException e) {
            errorCode = FAILED;
            errorMessage = context.getString(R.string.unable_to_load_lyrics);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Lyrics lyrics) {
        if (lyrics != null) {
            callback.onLyricsLoaded(lyrics);
        } else {
            callback.onLyricsError(errorMessage, errorCode);
        }
    }

    /**
     * After cancel(), AsyncTask calls this instead of onPostExecute, so the callback gets
     * CANCELLED whatever doInBackground returned.
     */
    @Override
    protected void onCancelled(Lyrics lyrics) {
        callback.onLyricsError(context.getString(R.string.lyrics_cancelled), CANCELLED);
    }
}
