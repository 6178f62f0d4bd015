/*
 * Streams an HTTP response body into a file. The status and content type are checked before the
 * file is opened. After every buffer the listener hears the running total, and it can stop the
 * copy.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadUtils {

    /** Hears of a download's size and progress; onProgress returns true to stop it. */
    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long downloadedBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads uri into the file to. A response that fails, or whose content type is one of
     * unacceptableMimeTypes, is refused with an IOException.
     */
    public static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 is refused before the target file is opened, so a refused
            // download leaves to untouched.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            // Only the media type before any parameters is compared, exactly and case-sensitively:
            // "text/html; charset=UTF-8" is checked as "text/html".
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + uri);
            }
            // getContentLength gives -1 when the length is unknown, so listeners must allow for
            // that.
            listener.setTotalBytes(connection.getContentLength());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                // The listener's buffer size must be positive; it sets how much is copied between
                // onProgress calls.
                byte[] buffer = new byte[listener.getBufferSize()];
                long downloaded = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    if (listener.onProgress(downloaded)) {
                        // Stopping early keeps the bytes written so far in to. The streams and the
                        // connection are still closed on the way out.
                        return;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
