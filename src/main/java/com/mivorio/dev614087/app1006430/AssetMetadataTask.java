/*
 * Reads the tags of the asset slice an AssetFileDescriptor points at inside doInBackground, then
 * hands the resulting TrackInfo, or null, to the callback given at construction once onPostExecute
 * runs. A RuntimeException from setting the source or from reading the tags becomes null. The
 * retriever and the descriptor are both released in every case, so the caller must not reuse the
 * descriptor after execute.
 */
package com.mivorio.dev614087.app1006430;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (uncompressed) asset and hands them to a TrackInfoCallback, or null
 * when the asset cannot be read. The worker closes the descriptor it is given.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Null is the only failure signal the callback receives.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
            try {
                afd.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.callback.onTrackInfo(info);
    }
}
