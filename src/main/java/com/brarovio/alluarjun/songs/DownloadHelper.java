package com.brarovio.alluarjun.songs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
final class DownloadHelper {
    private DownloadHelper() {
    }

    interface DownloadListener {
        void setTotalBytes(long bytes);

        int getBufferSize();

        /** Returns true to stop the copy. */
        boolean onProgress(long bytesCopied);
    }

    /**
     * Opens an HTTP connection with the given Accept header (and User-Agent, where one is given)
     * and timeouts in milliseconds; null for a URL that is not HTTP.
     */
    static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(spec).openConnection();
        // For example a file: URL; nothing has been sent yet.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // In milliseconds; 0 means no timeout.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return (HttpURLConnection) connection;
    }

    /**
     * True when the answer's MIME type, without its parameters, is one of the given types.
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // "text/html; charset=utf-8" gives "text/html".
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the answer into the file in chunks of the listener's buffer size, telling it the
     * bytes copied after each chunk; an HTTP error status throws.
     */
    static void saveToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        int responseCode = connection.getResponseCode();
        // Any 4xx or 5xx status. The connection is closed here because the try below, which closes
        // it otherwise, never runs.
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            String message = "HTTP " + responseCode + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        // -1 when the server sends no length.
        listener.setTotalBytes(connection.getContentLength());
        // The buffer size must be positive; with 0 the loop below copies nothing and stops at
        // once.
        byte[] buffer = new byte[listener.getBufferSize()];
        long copied = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            while (true) {
                int chunk = 0;
                int read = 0;
                // Reads until the buffer is full or the stream ends, so progress comes once per
                // buffer, not once per read. read stays -1 once the stream has ended.
                while (chunk < buffer.length && (read = in.read(buffer, chunk, buffer.length - chunk)) >= 0) {
                    chunk += read;
                }
                // Nothing read means the stream had ended.
                if (chunk == 0) {
                    break;
                }
                out.write(buffer, 0, chunk);
                copied += chunk;
                // A chunk that ended on end of stream is the last one, so no further read is made.
                if (listener.onProgress(copied) || read < 0) {
                    break;
                }
            }
        } finally {
            // Runs after both streams are closed.
            connection.disconnect();
        }
    }
}
