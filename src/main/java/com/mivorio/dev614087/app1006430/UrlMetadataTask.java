/*
 * Turns a live stream URL into a ShoutcastInfo read from the server's status page. The worker
 * thread fetches at most MAX_BYTES of /7.html from the stream's host and port and parses them. It
 * leaves the URL and any error code in fields that onPostExecute reads on the main thread. The
 * listener hears onShoutcastInfo last in every outcome, and after a failure onHtmlResult comes
 * first.
 */
package com.mivorio.dev614087.app1006430;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the SHOUTcast v1 status page (7.html) of a live stream and hands the reading to a
 * listener. Every run that is not cancelled ends with onShoutcastInfo, so the caller can always
 * close its progress dialog.
 */
final class UrlMetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
    // No usable HTTP answer: I/O error, timeout, an ICY audio answer or a status other than 200.
    static final int ERROR_NO_PAGE = -1;
    // An HTTP 200 answer that is not a 7.html body.
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Applies to connecting and to each read, so a silent server stalls each phase for about ten
     * seconds at most.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    // Enough for any status page; an audio answer is cut off here.
    private static final int MAX_BYTES = 8192;
    // A v1 server answers other agents with the audio stream instead of the page.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    /**
     * Receives the result on the main thread. On failure onHtmlResult gets the requested stream URL
     * and the error code, and onShoutcastInfo then gets ShoutcastInfo.empty().
     */
    interface DownloadListener2 {
        void onShoutcastInfo(ShoutcastInfo info);

        void onHtmlResult(String url, int code);
    }

    private final DownloadListener2 listener;
    // Set by the worker, read in onPostExecute.
    private String streamUrl;
    /**
     * Stays 0 when a page parses. It is set to one of the ERROR_ codes only when the result is
     * null.
     */
    private int error;

    UrlMetadataTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // Kept in a field because onPostExecute hands it to onHtmlResult on failure.
        this.streamUrl = params[0];
        String page;
        try {
            page = fetch(this.streamUrl);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException comes from a URL the platform cannot open (e.g. a bad port).
            page = null;
        }
        if (page == null) {
            this.error = ERROR_NO_PAGE;
            return null;
        }
        // A page that fetch returns but parse rejects also gives null, with ERROR_BAD_PAGE. Both
        // failure kinds reach onPostExecute as a null result.
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        if (info == null) {
            this.error = ERROR_BAD_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The null test alone separates success from the two failure codes.
        if (info != null) {
            this.listener.onShoutcastInfo(info);
        } else {
            this.listener.onHtmlResult(this.streamUrl, this.error);
            this.listener.onShoutcastInfo(ShoutcastInfo.empty());
        }
    }

    // The start of the status page at the stream's scheme, host and port, or null without a
    // 200 answer.
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only protocol, host and port are kept, so the stream's path and query are dropped. A URL
        // without a port has getPort -1, which makes the new URL use the protocol's default port.
        URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // A non-HTTP protocol such as file: yields another connection type and counts as no page.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        try {
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            http.setRequestProperty("User-Agent", USER_AGENT);
            // An "ICY 200 OK" audio answer gives -1 here.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            InputStream in = http.getInputStream();
            try {
                int read;
                // read may return fewer bytes than asked, so the loop keeps filling until the
                // buffer is full or the stream ends. An endless audio body therefore stops at 8192
                // bytes.
                while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
                    length += read;
                }
            } finally {
                in.close();
            }
            // ISO-8859-1 maps each byte to one char, so any bytes decode without error and a cut
            // at the buffer's end cannot split a character.
            return new String(buffer, 0, length, "ISO-8859-1");
        } finally {
            // disconnect runs on every path once the connection exists, including the early null
            // return for a non-200 status.
            http.disconnect();
        }
    }
}
