package com.mivorio.dev614087.app1006430;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    // Called on a playlist manager's worker thread after a fresh load.
    static void onPlaylistLoaded(Playlist playlist) {
    }

    // Called on a playlist manager's worker thread with the list as it was before expanding.
    static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }
}
