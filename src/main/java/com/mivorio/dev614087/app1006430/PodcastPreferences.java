/*
 * Player preferences; the stream type is always STREAM, whatever the context.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;

/**
 * The listener's player preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    // Streaming is the one way the player takes its audio.
    static AudioStreamType getStreamType(Context context) {
        return AudioStreamType.STREAM;
    }
}
