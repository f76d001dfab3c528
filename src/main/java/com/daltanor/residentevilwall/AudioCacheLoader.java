/*
 * Loads a saved audio cache from the app's private storage on the service's worker thread and
 * hands it to AudioCacheService.registerCache. It reports the outcome as a local broadcast whose
 * action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The file name and the
 * merge-and-delete flag go back in the extras so the receiver can match the reply to its request.
 */
package com.daltanor.residentevilwall;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//  Reads the app's private cache file named by EXTRA_FILENAME and registers it with AudioCacheService
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.daltanor.residentevilwall.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.daltanor.residentevilwall.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy; volatile so the worker thread sees the change.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.readFrom(this, fileName, AudioCacheService.getCapacity());
            // Checked after the read, so a cache read while the service was being destroyed is
            // never registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass; that order lets a missing file be reported apart from other read errors.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Echoed back unchanged, false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
