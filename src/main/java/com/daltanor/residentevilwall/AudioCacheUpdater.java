/*
 * Records a finished download in a cache file other than the one in use by setting the key's file
 * name, cached flag and DOWNLOADED status, then writing the map back. If a cache is registered
 * under the file name, that cache is changed in memory; otherwise the file is read, or an empty
 * map is started when no file exists yet. The outcome goes out as a local broadcast ending in
 * SAVED, CANCELLED or ERROR, and only a success also carries the path and autoplay extras.
 */
package com.daltanor.residentevilwall;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

//  Records a finished download in a cache file that is not the current one
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.daltanor.residentevilwall.AudioCacheUpdater.broadcast.";
    static final String EXTRA_KEY = "com.daltanor.residentevilwall.extra.KEY";
    static final String EXTRA_PATH = "com.daltanor.residentevilwall.extra.PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daltanor.residentevilwall.extra.AUDIO_CACHE_FILENAME";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // The action is set last, once the result is known; the key goes on every reply.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if ("com.daltanor.residentevilwall.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && key != null && path != null && fileName != null && fileName.length() > 0) {
            // Reached only for the SET_DOWNLOADED action with a key, a path and a non-empty file
            // name; any other request falls through to an ERROR reply.
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null)
                    cache = readOrCreate(fileName);
                // Only the path's last part is stored; AudioCacheMap.getPath joins it to
                // getDirectory.
                cache.setFileName(key, new File(path).getName());
                cache.setCached(key, true);
                // Status is set last, so a status listener hears DOWNLOADED only after the file
                // name and cached flag are in place.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole map is rewritten, even when it was read from disk only for this
                // change.
                cache.writeTo(this, fileName);
                result = "SAVED";
                // Autoplay defaults to false, and the pending intent may be null when the request
                // had none.
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast.setAction(BROADCAST + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    //  The cache file as it is on disk, or an empty cache when there is no file yet
    private AudioCacheMap readOrCreate(String fileName) throws IOException {
        try {
            return AudioCacheMap.readFrom(this, fileName, AudioCacheService.getCapacity());
        } catch (FileNotFoundException e) {
            // Only a missing file becomes an empty map; other read errors propagate, and the reply
            // is then ERROR.
            return new AudioCacheMap(AudioCacheService.getCapacity(), null);
        }
    }
}
