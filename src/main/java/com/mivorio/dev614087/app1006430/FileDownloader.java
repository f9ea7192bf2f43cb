/*
 * Runs file downloads one request at a time on an IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras, and download resolves the
 * target file, holds a Wi-Fi lock and passes the transfer to DownloadEngine with a
 * ProgressListener that broadcasts PROGRESS. Cancel intents are matched in onStartCommand on the
 * main thread, which raises the volatile cancelled flags on the service and on the current
 * listener. The worker reads these flags on each progress callback and after the transfer ends.
 * Every broadcast copies the request's extras first and then sets its own keys over them.
 */
package com.mivorio.dev614087.app1006430;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file-downloading
 * requests in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Timestamp and URL of the request in progress are written by the worker and read on the main
     * thread by onStartCommand to decide whether a cancel applies, so they are volatile.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    private volatile String downloadUrl;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its own cancelled flag so the
     * running transfer sees the cancel.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Turns DownloadEngine callbacks for one request into PROGRESS broadcasts and carries a cancel
     * flag for that transfer.
     */
    final class ProgressListener implements DownloadEngine.DownloadListener2 {

        private long totalBytes;
        private String url;
        private Intent intent;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getBufferSize() {
            // For a 100 MB total, 5% is 5,242,880 bytes and is used; for 10 MB, 5% is 524,288, so
            // the 2,097,152 floor wins. A totalBytes of 0, before setTotalBytes runs, also gives
            // the floor.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progress) {
            // Here cancelled is the listener's own field, which shadows the service's field; once
            // it is set, broadcasts stop and every later callback returns true to DownloadEngine.
            if (!cancelled) {
                sendProgress(url, progress, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Written on the main thread by onStartCommand and onDestroy and read on the worker by
         * onProgress, hence volatile.
         */
        volatile boolean cancelled;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when an argument is null or after an IOException, which has already been
     * broadcast as ERROR. For a directory path the file is named from the URL, and this throws if
     * the URL yields no file name.
     */
    private File download(String url, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (null == url || null == filePath) {
            return null;
        }
        File file = new File(filePath);
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(url, null, null);
            if (null == fileName) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent then
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock. A
                // failed acquire is only logged and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPath = file.getAbsolutePath();
            sendDownloading(url, toPath, intent);
            // The listener gets its own copy of the request, so PROGRESS broadcasts carry the
            // request's extras.
            progressListener = new ProgressListener(url, new Intent(intent));
            // A cancel that came before this listener was made still stops the transfer.
            progressListener.cancelled = cancelled;
            DownloadEngine.download(url, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(url, e.getMessage(), intent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * The request's extras go in before FROM_URI, so the broadcast's own value replaces any
     * request value under that key; each send method keeps this order.
     */
    private void sendCancelled(String url, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(FileDownloader.BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(FileDownloader.BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // For example, when the request's TO_PATH is a directory, this broadcast's TO_PATH is
            // replaced by the resolved file path.
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String url, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(FileDownloader.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendProgress(String url, long progress, long total, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(FileDownloader.BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request is handled, since every send method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes the listener's next onProgress return true to DownloadEngine.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its work in onStartCommand. It is queued here too, but it is not a
        // download request.
        if ("com.mivorio.dev614087.app1006430.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp is stored as 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        downloadUrl = url;
        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so without the extra an existing file is fetched again.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (url != null && filePath != null) {
            File file = download(url, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel is checked before the result, so a cancelled transfer reports CANCELLED with
            // this request's extras instead of DOWNLOADED. onStartCommand has already sent one
            // CANCELLED carrying the cancel intent's extras. A request that failed with an
            // IOException and was also cancelled gets ERROR and then CANCELLED.
            if (cancelled) {
                sendCancelled(url, intent);
            } else if (file != null) {
                sendDownloaded(url, file.getAbsolutePath(), intent);
            }
        } else {
            // url may be null here, so this ERROR can carry a null FROM_URI.
            sendError(url, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while a download may be running on the worker, so it only reads
        // the shared fields and raises the volatile flags.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev614087.app1006430.FileDownloader.action.CANCEL")) {

                    String url = intent.getStringExtra(EXTRA_FROM_URI);
                    long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // a cancel request older than the current download does not apply to it
                    boolean matchTimestamps = true;
                    // A zero on either side matches. For example, a cancel stamped 100 against a
                    // current 200 does not match, while 300 against 200 does.
                    if (ts != 0 && timestamp != 0) {
                        if (ts < timestamp) {
                            matchTimestamps = false;
                        }
                    }

                    // && binds tighter than ||, so a cancel without a URL stops whatever is
                    // running regardless of timestamps, and an empty URL never matches.
                    if (null == url || url.length() > 0 && url.equals(downloadUrl) && matchTimestamps) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the current download's URL, which is null if no request has
                        // started, together with the cancel intent's extras.
                        sendCancelled(downloadUrl, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions of the local broadcasts, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING
            = "com.mivorio.dev614087.app1006430.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS
            = "com.mivorio.dev614087.app1006430.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR
            = "com.mivorio.dev614087.app1006430.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED
            = "com.mivorio.dev614087.app1006430.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED
            = "com.mivorio.dev614087.app1006430.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Keys shared by requests and broadcasts: requests supply FROM_URI, TO_PATH, TIMESTAMP,
     * ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES and OVERWRITE, and broadcasts add PROGRESS_BYTES,
     * TOTAL_BYTES and ERROR_MESSAGE.
     */
    private static final String PACKAGE = "com.mivorio.dev614087.app1006430.extra";
    public static final String EXTRA_FROM_URI = PACKAGE + ".FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE + ".TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE + ".PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PACKAGE + ".TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = PACKAGE + ".TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = PACKAGE + ".OVERWRITE";
}
