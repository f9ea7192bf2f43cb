/*
 * Runs on the IntentService worker thread, one request at a time: it reads the named JSON state
 * file, rebuilds the cache entries, hands the map to the cache service's registry and broadcasts
 * the outcome locally. The answer carries the file name and the merge-and-delete flag back
 * unchanged, so the receiver can match it to its request. read is also called directly by the
 * updater to load a file that is not registered.
 */
package com.mivorio.dev614087.app1006430;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache state file of the app's files into a new {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService} under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The result word is appended to form the action, e.g. this prefix followed by LOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev614087.app1006430.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1006430.extra.FILENAME";
    /**
     * This flag is only echoed back in the answer, and it is false when the request lacks it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev614087.app1006430.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // Registered before LOADED goes out, because the service looks the map up then.
            AudioCacheService.registerCache(name, read(this, name));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // Any failure still answers, because the service waits for one answer per request.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, name);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the state file written by {@link AudioCacheSaver#write}. An unknown status reads as
     * NONE, and DOWNLOADING as QUEUED, because no transfer outlives the process.
     */
    static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            // Copies the whole file in 8 KB chunks, and the -1 that read returns at end of stream
            // stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // Only "items" is read and "version" is not looked at; a missing "url" throws
        // JSONException, so the request answers ERROR.
        JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // restore puts entries in without evicting, so a file holding more items than the default
        // capacity still loads all of them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = new CacheItem(json.getString("url"));
            item.setPath(json.optString("path", ""));
            for (CacheItem.CacheStatus status : CacheItem.CacheStatus.values()) {
                if (status.name().equals(json.optString("status"))) {
                    item.status = status == CacheItem.CacheStatus.DOWNLOADING ? CacheItem.CacheStatus.QUEUED : status;
                }
            }
            item.pinned = json.optBoolean("pinned", false);
            item.progress = json.optInt("progress", 0);
            map.restore(item);
        }
        return map;
    }
}
