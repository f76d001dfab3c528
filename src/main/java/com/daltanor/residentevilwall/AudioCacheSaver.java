/*
 * Writes a registered audio cache to the app's private file of the same name on the service's
 * worker thread. It reports SAVED, CANCELLED or ERROR by a local broadcast carrying the file name.
 * The service runs in the foreground while it works, using a notification that AudioCacheUpdater
 * shows too.
 */
package com.daltanor.residentevilwall;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

//  Writes the cache registered under EXTRA_FILENAME to the app's private file of that name
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.daltanor.residentevilwall.AudioCacheSaver.broadcast.";
    /**
     * AudioCacheUpdater uses this id too, so the two services post one shared notification rather
     * than two.
     */
    static final int NOTIFICATION_ID = 1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    //  The notification shown while a cache file is written in the foreground
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request before the intent is queued, so the service is in the
        // foreground before its work begins.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default, and it is what is sent when no cache is registered under the name.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Set while the service is being destroyed; it is checked once, before the write starts.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
