package com.mivorio.dev614087.app1006430;

/**
 * Receives the result of a StreamMetadataTask or AssetMetadataTask, once, on the main thread.
 */
interface TrackInfoCallback {
    // info is null when the source could not be read.
    void onTrackInfo(TrackInfo info);
}
