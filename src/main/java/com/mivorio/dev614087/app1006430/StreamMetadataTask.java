/*
 * Reads the tags of a web URL or a local path on the worker thread with a MediaMetadataRetriever.
 * It passes the resulting TrackInfo, or null on any failure, to the callback on the main thread.
 */
package com.mivorio.dev614087.app1006430;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of an audio URL or file path (not a live stream, not an asset) and hands them to
 * a TrackInfoCallback, or null when the source cannot be read.
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The scheme test ignores case, but the original url is what gets passed on, so its
            // path keeps its case.
            String lower = url.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // Web sources use the overload that takes a header map; the empty map adds no
                // request headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(lower.startsWith("file://") ? url.substring("file://".length()) : url);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a source it cannot read, and that
            // failure ends here as null.
            return null;
        } finally {
            try {
                // release runs after success and failure alike.
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.callback.onTrackInfo(info);
    }
}
