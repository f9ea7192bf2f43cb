/*
 * Tests the download cache through AudioCacheService's methods. The service starts FileDownloader,
 * AudioCacheSaver and AudioCacheLoader as intent services. Each test takes the started intent off
 * the application's queue and calls that service's onHandleIntent itself, on the test thread or,
 * for the slow file, on a worker thread. Results are posted back to the main looper, so the looper
 * is idled before item status is read. Error broadcasts are collected through
 * LocalBroadcastManager, and the local MediaServer provides an episode, a slow file and an HTML
 * page.
 */
package com.mivorio.dev614087.app1006430;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache's jobs, driven through the cache service's binder API, with the services it
 * starts run as the system would run them, against the local media server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The app's action and extra names are built by appending to this prefix.
     */
    private static final String P = "com.mivorio.dev614087.app1006430.";
    private static final String EPISODE = "http://localhost:8093/episode1.mp3";
    private static final String SLOW = "http://localhost:8093/slow.mp3";
    // The ERROR broadcasts that a screen's receiver hears.
    private final List<Intent> errors = new ArrayList<>();
    /**
     * Broadcasts are kept in arrival order, so a test can count them and read the first one's file
     * extra.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheServiceTest.this.errors.add(intent);
        }
    };
    private MediaServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;

    @Before
    public void start() throws Exception {
        // Clears state kept across tests in the process before the server and service are created.
        AppHost.forgetProcessState();
        this.server = new MediaServer();
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        this.service = this.controller.get();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.service).registerReceiver(this.receiver, filter);
    }

    // The LocalBroadcastManager outlives a test, so the service and the receiver leave it.
    @After
    public void stop() {
        this.controller.destroy();
        LocalBroadcastManager.getInstance(this.service).unregisterReceiver(this.receiver);
        this.server.close();
    }

    // The next request started for the given service; requests for others are passed over.
    private static Intent next(Class<?> type) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Each call removes an intent from the queue, so skipped intents are lost and a later call
        // only sees intents queued after the match.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    // Runs the main looper until the condition holds, while other threads work.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms give the other threads about five seconds. Idling the looper
        // each round delivers their posted results, and the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // Downloads url: the downloader handles the service's request on this thread, as its worker would.
    private CacheItem download(String url) {
        assertTrue(this.service.downloadFile(url));
        Intent request = next(FileDownloader.class);
        // Running onHandleIntent on the test thread means the transfer is finished when the call
        // returns. Idling then delivers the downloader's reports to the service.
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        return this.service.getCacheItem(url);
    }

    @Test
    public void aDownloadIsRecordedAndKeptOffline() throws Exception {
        CacheItem item = this.download(EPISODE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // Downloading through downloadFile pins the item, keeping it for offline use.
        assertTrue(item.pinned);
        assertTrue(this.service.isCached(EPISODE));
        try (InputStream in = MediaServer.class.getResourceAsStream("/media/episode1.mp3")) {
            // The stored file must match the bundled resource byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(this.service.getFilePath(EPISODE)).toPath()));
        }
        assertTrue(this.errors.isEmpty());
    }

    @Test
    public void anHtmlPageInPlaceOfAudioIsRefused() {
        String page = "http://localhost:8093/page.html";
        // The server answers with an HTML type, which the downloader refuses. The item ends in
        // ERROR, no file is kept, and exactly one error broadcast names the type.
        assertEquals(CacheItem.CacheStatus.ERROR, this.download(page).status);
        assertFalse(new File(this.service.getFilePath(page)).exists());
        assertFalse(this.service.isCached(page));
        assertEquals(1, this.errors.size());
        assertTrue(this.errors.get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
    }

    // Starts the slow download on a worker thread of its own, as the system would, and returns the
    // thread once the bytes flow.
    private Thread startSlowDownload() throws Exception {
        assertTrue(this.service.downloadFile(SLOW));
        Intent request = next(FileDownloader.class);
        this.downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The worker thread leaves the test thread free to drive the main looper. await returns
        // once the service has marked the item DOWNLOADING.
        Thread worker = new Thread(() -> this.downloader.onHandleIntent(request));
        worker.start();
        await(() -> this.service.getCacheItem(SLOW).status == CacheItem.CacheStatus.DOWNLOADING);
        return worker;
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws Exception {
        Thread worker = this.startSlowDownload();

        this.service.cancelDownload(SLOW);
        // The system hands the CANCEL to the running downloader's onStartCommand.
        this.downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // Joining waits for the download loop to notice the cancel and return.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, this.service.getCacheItem(SLOW).status);
        File file = new File(this.service.getFilePath(SLOW));
        assertFalse(file.exists());
        // Neither the finished file nor the partial .part file remains.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(this.errors.isEmpty());
    }

    @Test
    public void aCancelWithoutExtrasStopsTheRunningDownload() throws Exception {
        Thread worker = this.startSlowDownload();

        // This CANCEL names no URL, yet it still stops the download in progress.
        this.downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, this.service, FileDownloader.class), 0, 2);
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, this.service.getCacheItem(SLOW).status);
        assertFalse(new File(this.service.getFilePath(SLOW)).exists());
    }

    @Test
    public void cancellingAQueuedDownloadLeavesTheRunningOneAndReportsNoError() throws Exception {
        Thread worker = this.startSlowDownload();
        assertTrue(this.service.downloadFile(EPISODE));
        Intent queued = next(FileDownloader.class);

        this.service.cancelDownload(EPISODE);
        // This second CANCEL names the queued episode, so the slow transfer it reaches while
        // running must carry on to the end.
        Intent cancel = next(FileDownloader.class);
        this.downloader.onStartCommand(cancel, 0, 3);
        worker.join();
        // The system queues every request, the CANCEL too, behind the running download.
        this.downloader.onHandleIntent(queued);
        this.downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        // The slow file finished, and the queued request and its CANCEL were then handled without
        // any error broadcast.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getCacheItem(SLOW).status);
        assertTrue(this.errors.isEmpty());
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesNoNotification() {
        this.download(EPISODE);
        // Once the download ends, the service is no longer in the foreground.
        assertTrue(shadowOf(this.service).isForegroundStopped());
        // Already cached, and no key at all.
        assertTrue(this.service.downloadFile(EPISODE));
        // A URL that is already cached returns true and starts nothing, and an empty key returns
        // false. Neither case brings the foreground back.
        assertFalse(this.service.downloadFile(""));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUrl() {
        File folder = new File(this.service.getFilesDir(), "music");
        assertTrue(folder.mkdirs());
        Intent request = new Intent(this.service, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", EPISODE)
                .putExtra(P + "extra.TO_PATH", folder.getPath());
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        assertTrue(new File(folder, "episode1.mp3").exists());
    }

    @Test
    public void deletingADownloadRemovesItsFile() throws Exception {
        this.download(EPISODE);
        File file = new File(this.service.getFilePath(EPISODE));
        assertTrue(this.service.deleteCachedFile(EPISODE));
        // The file is deleted on an AsyncTask thread, and the result comes back to the main thread.
        await(() -> !this.service.isCached(EPISODE));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, this.service.getCacheItem(EPISODE).status);
    }

    @Test
    public void theStateFileKeepsTheItemsOverARestart() {
        String file = "audio_cache.dat";
        String queued = "http://localhost:8093/episode2.mp3";
        // Selecting a file name ties the items that follow to that state file.
        this.service.selectFile(file);
        this.service.downloadFile(EPISODE);
        this.service.downloadFile(queued);
        // The progress value 42 and the pin are set so that the reload can be checked field by
        // field.
        this.service.setItemState(EPISODE, 42, CacheItem.CacheStatus.DOWNLOADED);
        this.service.setItemPinned(EPISODE, true);
        this.service.setItemStatus(queued, CacheItem.CacheStatus.DOWNLOADING);
        String path = this.service.getFilePath(EPISODE);
        // SAVE_CACHE makes the service start AudioCacheSaver, whose handler writes the file on the
        // test thread.
        this.service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        // After a restart nothing is in memory, and selecting the file loads it.
        this.controller.destroy();
        AudioCacheService.registerCache(file, null);
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService restarted = this.controller.get();
        restarted.selectFile(file);
        // Selecting the file on the new instance starts AudioCacheLoader. Its handler reads the
        // file, and idling the looper delivers the items to the service.
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        CacheItem item = restarted.getCacheItem(EPISODE);
        assertEquals(path, item.path);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
        // No transfer outlives the process, so a running download is queued again.
        assertEquals(CacheItem.CacheStatus.QUEUED, restarted.getCacheItem(queued).status);
    }

    @Test
    public void aChangeMadeWhileTheFileIsSavedIsSavedNextTime() throws Exception {
        this.service.selectFile("audio_cache.dat");
        this.service.setItemStatus(EPISODE, CacheItem.CacheStatus.QUEUED);
        this.service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The change comes a moment later, before the service hears that the save is done.
        Thread.sleep(5);
        this.service.setItemStatus(EPISODE, CacheItem.CacheStatus.DOWNLOADING);
        shadowOf(Looper.getMainLooper()).idle();

        // With ONLY_IF_CHANGED, a saver is started only when the state changed after the last
        // save. The call to next throws if no AudioCacheSaver request appears, so that call is the
        // assertion.
        this.service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        next(AudioCacheSaver.class);
    }
}
