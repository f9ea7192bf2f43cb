package com.mivorio.dev614087.app1006430;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks, so that a screen can hold and cancel whichever one is
 * running. After cancel no result reaches the listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
