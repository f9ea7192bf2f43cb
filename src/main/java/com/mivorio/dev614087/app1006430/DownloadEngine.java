/*
 * download gets its connection from connect, which follows redirects by hand, then checks the
 * media type and the declared length. It streams the body into the part file while reporting to
 * the listener, and renames the part file onto the target only when every byte has arrived. The
 * finally block disconnects and deletes the part file on every path except success, so a cancel,
 * an exception or a short body leaves nothing behind. RuntimeExceptions from the URL and
 * connection classes are wrapped, so callers need to catch only IOException.
 */
package com.mivorio.dev614087.app1006430;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL into a file with an HTTP GET, on the caller's thread, reporting progress and
 * stopping when the listener asks. Partial data only ever lies in "file.part", never at the file
 * itself, because an existing file counts as a finished download.
 */
final class DownloadEngine {
    /**
     * connect follows this many redirects; the sixth 3xx answer with a Location header throws.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told the size before the body is read (0 when unknown), then the bytes so far each time at
     * least getBufferSize() more have arrived. onProgress returns true to cancel.
     */
    interface DownloadListener2 {
        int getBufferSize();

        boolean onProgress(long progress);

        void setTotalBytes(long totalBytes);
    }

    private DownloadEngine() {
    }

    /**
     * Returns normally when the file is complete or the listener cancelled (then nothing is left).
     * Any failure, including an answer whose media type is unacceptable, throws IOException with a
     * readable message.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadListener2 listener) throws IOException {
        // For example, the target /c/a.mp3 downloads into /c/a.mp3.part.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = connect(url, acceptHeader);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the case is folded, so "Text/HTML; charset=utf-8"
                // becomes "text/html"; the set must therefore hold lowercase bare types.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + url);
                }
            }
            // -1 stands for unknown: a missing or non-numeric Content-Length.
            long length = -1;
            String header = connection.getHeaderField("Content-Length");
            if (header != null) {
                try {
                    length = Long.parseLong(header.trim());
                } catch (NumberFormatException ignored) {
                }
            }
            listener.setTotalBytes(length >= 0 ? length : 0);
            File parent = part.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; a folder that could not be made shows up as
                // FileOutputStream's exception.
                parent.mkdirs();
            }
            long count = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    count += n;
                    // Reports after at least getBufferSize() new bytes; with 65536 and full
                    // 8192-byte reads, that is every eighth read. A last chunk smaller than that
                    // is never reported.
                    if (count - reported >= listener.getBufferSize()) {
                        reported = count;
                        if (listener.onProgress(count)) {
                            // Cancelled: the finally block removes the part file.
                            return;
                        }
                    }
                }
            }
            // Only a known length is checked. With an unknown length, any body counts as complete.
            if (length >= 0 && count < length) {
                throw new IOException("Download of " + url + " ended after " + count + " of " + length + " bytes");
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to move the download to " + file);
            }
            // Set last, so any throw above leaves done false and the finally block deletes the
            // part file.
            done = true;
        } catch (RuntimeException e) {
            // IOExceptions pass through unchanged; only runtime ones are wrapped together with the
            // URL.
            throw new IOException("Unable to download " + url + ": " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                part.delete();
            }
        }
    }

    /**
     * Opens url with the timeouts, following up to MAX_REDIRECTS redirects, also between http and
     * https (which HttpURLConnection does not do by itself). Throws for an answer other than 2xx.
     */
    private static HttpURLConnection connect(String url, String acceptHeader) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException, before any
        // connection is made.
        URL address = new URL(url);
        for (int hop = 0; ; hop++) {
            URLConnection opened = address.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP address: " + address);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            // Redirects are handled in this loop, so the hop limit and the switches between http
            // and https are applied here.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; a timeout or a refused connection throws to the
            // caller.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx answer without Location is not treated as a redirect and falls into the error
            // branch; for example, a bare 304 throws "HTTP 304 ...".
            if (code >= 300 && code < 400 && location != null) {
                connection.disconnect();
                if (hop >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                // Location is resolved against the current address, so a relative value such as
                // /b/c works.
                address = new URL(address, location);
            } else if (code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + message);
            } else {
                // The caller owns the returned connection and must disconnect it.
                return connection;
            }
        }
    }
}
