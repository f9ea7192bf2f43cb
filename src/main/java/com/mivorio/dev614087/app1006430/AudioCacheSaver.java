/*
 * Persists a registered cache map from a foreground IntentService. onStartCommand promotes the
 * service with the shared notification before the request is queued. onHandleIntent then looks the
 * map up by the file name extra, writes it and broadcasts SAVED or ERROR with that name. The
 * updater reuses write and notification, so both services share the channel, and only their
 * notification ids differ.
 */
package com.mivorio.dev614087.app1006430;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the {@link AudioCacheMap} registered with {@link AudioCacheService} under a file name to
 * that file of the app's files, and answers SAVED or ERROR. It runs in the foreground, because
 * the cache service starts it with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This action prefix is completed by the result word, in the same scheme the loader uses.
     */
    private static final String BROADCAST = "com.mivorio.dev614087.app1006430.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the super call queues the intent, because a service started
        // with startForegroundService must call startForeground promptly on Android 8 and later.
        this.startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // A name the service no longer holds answers ERROR without touching the file.
        AudioCacheMap map = AudioCacheService.findCache(name);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, name, map);
                result = "SAVED";
            } catch (Exception e) {
                // Any failure still answers, because the service waits for one answer per request.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map as UTF-8 JSON, items least recently used first, to "name.tmp" and then
     * renames that over the file, so a failed write never spoils the last good one.
     */
    static void write(Context context, String name, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // snapshot copies under the map's lock, so the JSON is built without blocking updates to
        // the live map.
        for (CacheItem item : map.snapshot()) {
            items.put(new JSONObject()
                    .put("url", item.url)
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        }
        // The version field is written, but the loader's read does not check it.
        JSONObject json = new JSONObject().put("version", 1).put("items", items);
        // MODE_PRIVATE overwrites any temp file left over from an earlier failed write.
        try (OutputStream out = context.openFileOutput(name + ".tmp", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        File file = context.getFileStreamPath(name);
        // If the rename fails, the previous state file is left as it was and the request answers
        // ERROR.
        if (!context.getFileStreamPath(name + ".tmp").renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * The ongoing notification of the saver and the updater, on the cache service's channel,
     * which is made here if the service has not made it yet.
     */
    static Notification notification(Context context) {
        // Channels exist only from API 26, and on earlier versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent, so an existing channel is left as it is.
            if (manager.getNotificationChannel("audio_cache") == null) {
                String name = context.getString(R.string.audio_manager_notification_channel);
                NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
                // Uses low importance with no lock-screen content, badge, lights or vibration,
                // since the notice only reports a background save.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setOngoing(true)
                .build();
    }
}
