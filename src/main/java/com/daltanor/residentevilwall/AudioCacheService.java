package com.daltanor.residentevilwall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private long lastSaveTime;
    private long lastChangeTime;
    private long savingTime;

    //  Returns whether there is anything to be saved by the service
    private boolean isDirty() {
        // The cache is dirty when a status change or load is newer than the last confirmed save.
        // lastSaveTime is set only when the saver reports SAVED for the file being saved, to the
        // time that save started, so changes made while it runs are saved again.
        return lastChangeTime > lastSaveTime;
    }

    private String savingFile;
    private String loadingFile;
    private String pendingFile = "";

    String currentFile = "";

    private CacheManager.StatusListener listener;

    private static final int cacheCapacity = 1024;
    /**
     * This is static, so caches registered by file name are shared across service instances and
     * survive onDestroy. ConcurrentHashMap rejects null keys and values, which registerCache and
     * getCache avoid by checking first.
     */
    private static Map<String, AudioCacheMap> caches;

    static int getCapacity() {
        return cacheCapacity;
    }

    /**
     * This is called by AudioCacheMap after it tries to delete a file. A failed deletion becomes
     * an error broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener cacheEvents = new AudioCacheMap.DeleteListener() {
        //  Notifies listeners that the file located at path and identified by key has been deleted
        //  from the cache directory
        public void deleted(String key, String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);
            else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    //  A reference to the current instance of AudioCacheMap
    AudioCacheMap cache = new AudioCacheMap(getCapacity(), cacheEvents);

    private CacheManager.StatusListener cacheStatusListener = new CacheManager.StatusListener() {
        //  Relays the status of the specified item on to any listeners
        public void statusChanged(String key, CacheItem.Status status) {
            // Every status change marks the cache dirty, so saveIfChanged will flush it.
            lastChangeTime = System.currentTimeMillis();

            //  Broadcast the status change through the local broadcast manager
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            //  Notify any listener set directly on the service
            if (listener != null)
                listener.statusChanged(key, status);
        }
    };

    private Set<String> pendingDownloads;

    //  Registers a download with an ongoing status in the pendingDownloads collection
    private void addPendingDownload(String key) {
        // The set is created lazily and dropped again when it becomes empty. A null set therefore
        // means no downloads are pending, and isPending handles that case.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null
                && pendingDownloads.contains(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    //  Notifies the service that one of its ongoing downloads has completed, either
    //  succesfully, as an error, or having been cancelled
    private void onDownloadFinished() {
        // Each startForegroundNotification call is matched by at most one call here. The counter
        // is clamped at zero so a stray completion cannot drive it negative and block the next
        // stop.
        activeDownloads--;
        // Only when the last download finishes is the cache flushed and the notification
        // dismissed. Earlier completions leave the foreground state in place for the downloads
        // still running.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            //  If the last item has been downloaded, save the cache
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /*  Set up notifications    */
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions the builder's channel id
        // "audio_cache" is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //  Retrieve or create the audio cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCapacity(), cacheEvents);
        }
        cache.statusListener = cacheStatusListener;

        /*  Register for download broadcasts    */
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltanor.residentevilwall.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.daltanor.residentevilwall.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.daltanor.residentevilwall.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.daltanor.residentevilwall.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.daltanor.residentevilwall.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        /*  Register for audio cache save broadcasts    */
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltanor.residentevilwall.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.daltanor.residentevilwall.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.daltanor.residentevilwall.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        /*  Register for audio cache load broadcasts    */
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltanor.residentevilwall.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.daltanor.residentevilwall.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.daltanor.residentevilwall.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.daltanor.residentevilwall.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        /*  Register for audio cache updates after inter-service download broadcasts */
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltanor.residentevilwall.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.daltanor.residentevilwall.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.daltanor.residentevilwall.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        //  Unregister broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //  When the Service is stopped flush any changes to the cache
        saveIfChanged();

        //  Make sure we cancel any listeners from the caches and remove the current one from this object
        if (caches != null) {
            for (AudioCacheMap registered : caches.values()) {
                registered.statusListener = null;
                registered.deleteListener = null;
            }
        }
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is assumed to be non-null with an action. START_NOT_STICKY means the system
        // does not redeliver a null intent after the process is killed.
        String intentAction = intent.getAction();

        if (intentAction.equals(ACTION_START)) {

        } else if (intentAction.equals(ACTION_SAVE_CACHE)) {
            //  Specify the cache file
            String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to currentFile. If both are empty,
            // startSaver ignores the request.
            if ((cacheFile == null || cacheFile.length() == 0)
                    && currentFile != null && currentFile.length() > 0 ) {
                cacheFile = currentFile;
            }
            //  If set to save only if changed then check if there are any changes since the last save
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLYIFCHANGED, false);
            // A forced save runs even when nothing has changed. The onlyIfChanged flag restricts
            // saving to a dirty cache.
            if (!onlyIfChanged || isDirty())
                saveCache(cacheFile);
        } else if (intentAction.equals(ACTION_LOAD_CACHE)) {
            //  Specify the cache file
            String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
            if ((cacheFile == null || cacheFile.length() == 0)
                    && currentFile != null && currentFile.length() > 0 ) {
                cacheFile = currentFile;
            }
            loadFile(cacheFile);
        }
        else if (intentAction.equals(ACTION_SET_ITEM)) {

        } else if (intentAction.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (intentAction.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The service is not restarted automatically after being killed, so pending downloads are
        // lost on process death.
        return START_NOT_STICKY;
    }

    //  Records in the service preferences that the specified cache file was not found
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() == 0)
            return;

        //  Retrieve service preferences
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Keys are stored as "notfound_" plus the cache file name. For example,
                // "songs.cache" is stored as notfound_songs.cache.
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    //  Flushes the cache to disk if there are any changes
    private void saveIfChanged() {
        if (isDirty())
            startSaver(currentFile, cache);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //  Shows a notification for a new download
    private void startForegroundNotification(Notification notification) {
        // This is incremented before the download is known to start. When download returns early,
        // whether from an existing cached file, an empty key or no network, it calls
        // onDownloadFinished to lower the counter again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    //  Retutrns the name of the file pointed to by the specified path
    private static String fileNameOf(String file) {
        if (file == null)
            return "";
        // Forward slashes are searched first, and backslashes only if none are present. For
        // example, "a/b\\c.mp3" gives "b\\c.mp3".
        int separator = file.lastIndexOf('/');
        if (separator < 0)
            separator = file.lastIndexOf('\\');
        return separator >= 0 ? file.substring(separator + 1) : file;
    }

    //  Registers a cache under the specified file name, or removes it if cache is null
    public static void registerCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (cache != null)
                caches.put(file, cache);
            else caches.remove(file);
        }
    }

    //  Merges the cache filed specified in fileName into the current cache
    private boolean mergeCache(String fileName) {
        // Merging the current file into itself is refused. Otherwise the current cache file would
        // be deleted below.
        if (fileName == null || fileName.length() == 0 || fileName.equals(currentFile))
            return false;

        //  Get as AudioCacheMap associated with the file
        AudioCacheMap otherCache = getCache(fileName);
        if (otherCache == null)
            return false;

        //  Bind this AudioCacheService as listener to the
        //  otherCache's events
        otherCache.deleteListener = cacheEvents;
        otherCache.statusListener = cacheStatusListener;

        //  Merge the current cache into the otherCache
        if (otherCache != cache && cache != null)
            otherCache.merge(cache);

        //  Re-assign this service's cache to otherCache,
        //  and register the cache with the current file name
        cache = otherCache;
        // The merged cache is registered under currentFile, not fileName. fileName is removed
        // from the registry further down.
        registerCache(currentFile, cache);

        //  Delete the cache file
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();

        //  Delete the file
        if (file.exists()) {
            // The source file is deleted asynchronously and the result is ignored. The merge is
            // reported as successful even if the deletion fails.
            new FileDeleteTask((result) -> {
            }).execute(path);
        }

        //  Mark the cache as not found
        markNotFound(this, fileName);

        //  Remove the cache from the static collection
        if (fileName != null && fileName.length() > 0 && caches != null)
            caches.remove(fileName);

        return true;
    }

    //  Returns a specific cache from the collection of audio
    //  caches, or null if none is registered under the file name
    public static AudioCacheMap getCache(String file) {
        if (file != null && file.length() > 0 && caches != null)
            return caches.get(file);
        return null;
    }

    //  Starts saving the specified cache to the specified file
    private void startSaver(String file, AudioCacheMap cache) {
        // A save already running for the same file is not restarted. savingFile is cleared again
        // on the saver's SAVED, CANCELLED or ERROR broadcast.
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            //  Adds a cache with the specified name to the collection of caches
            //  which are managed by these classes
            registerCache(file, cache);
            //  Save the current cache to the specified file
            intent.putExtra(EXTRA_FILENAME, file);
            savingFile = file;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /*  Saves the current cache to disk */
    final void saveCache(String file) {
        startSaver(file, cache);
    }

    //  Loads the specified cache file into memory
    final void loadFile(String file) {
        // A second load of a file already loading is ignored until the loader reports back and
        // loadingFile is cleared.
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            //  Load the specified cache from file
            intent.putExtra(EXTRA_FILENAME, file);
            loadingFile = file;
            startService(intent);
            //  Reset the pending file if necessary
            if (file.equals(pendingFile))
                pendingFile = "";
        }
    }

    //  Sets the current cache map to the specified file, either by
    //  reusing a registered one or creating a new one and loading
    //  it from the file
    final void selectCache(String file, boolean loadExisting) {
        AudioCacheMap activeCache = getCache(file);

        // An unregistered file gets an empty cache immediately while it loads in the background.
        // Items set in the meantime live in that new map.
        if (activeCache == null) {
            //  Create a new instance
            cache =  new AudioCacheMap(getCapacity(), cacheEvents);
            cache.statusListener = cacheStatusListener;
            //  Store the newly registered cache under the new file name
            registerCache(file, cache);
            loadFile(file);
        }
        else {
            //  Rebind the current instance of AudioCacheService
            //  as the register's delete and status listener
            activeCache.deleteListener = cacheEvents;
            activeCache.statusListener = cacheStatusListener;

            //  Merge the current cache into the registered one
            if (loadExisting && cache != null && activeCache != cache)
                activeCache.merge(cache);
            cache = activeCache;
        }
        // currentFile is updated last, after cache. The loader receiver compares against it, so
        // setting it earlier would change which LOADED broadcasts are accepted.
        currentFile = file;
    }

    //  Public access methods
    public final void setItemState(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setItemStateAt(String key, int offset, CacheItem.Status status) {
        if (cache != null)
            cache.setStatusAt(key, offset, status);
    }

    public final void setItemIndex(String key, int dateIndex) {
        if (cache != null)
            cache.setIndex(key, dateIndex);
    }

    public final void setItemFlag(String key, boolean on) {
        if (cache != null)
            cache.setCached(key, on);
    }

    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    //  Downloads a file to the cache directory
    public final boolean download(String key, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight returns true without another notification or counter increment.
        // Duplicate requests therefore do not unbalance activeDownloads.
        if (isPending(key))
            return true;

        //  Show download progress in a notification
        startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());

        //  Local reference to the current cache map
        AudioCacheMap dCache = cache;

        if (dCache != null && key != null && key.length() > 0) {
            //  Check whether a file should be downloaded or instead the cache should be updated
            //  using a previously downloaded file
            if (!overwrite && dCache.isCached(key)) {
                String path = dCache.getPath(key);
                // The cached flag alone is not trusted. The file must still exist on disk,
                // otherwise the key is downloaded again.
                if (new File(path).exists()) {
                    dCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    onDownloadFinished();
                    return true;
                }
            }

            if (NetworkUtil.isConnected()) {
                //  Set the status of the download to QUEUED
                dCache.setStatus(key, CacheItem.Status.QUEUED);

                //  Set the path where the file download will be saved
                File file = new File(dCache.getDirectory());
                file.mkdirs();
                String fileName = dCache.createFileName(key);
                // The file name is set before the intent reads getPath. The destination path
                // passed to the downloader depends on it.
                dCache.setFileName(key, fileName);

                //  Compose the intent that will start the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, dCache.getPath(key));
                intent.putExtra("com.daltanor.residentevilwall.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);

                //  Store the name of the current audio cache file
                intent.putExtra("com.daltanor.residentevilwall.extra.AUDIO_CACHE_FILENAME", currentFile);

                //  Send the timestamp of the current operation
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.daltanor.residentevilwall.extra.TIMESTAMP", timestamp);

                //  Store the autoplay intent if one has been specified
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

                //  Store the value of the overwrite flag
                intent.putExtra(EXTRA_OVERWRITE, overwrite);

                //  Make sure HTML pages aren't downloaded
                ArrayList<String> filters = new ArrayList<>();
                filters.add("text/html");
                intent.putStringArrayListExtra("com.daltanor.residentevilwall.extra.UNACCEPTABLE_MIME_TYPES", filters);

                //  Start the download
                startService(intent);

                //  Store a reference to this download in the pendingDownloads collection
                addPendingDownload(key);

                return true;
            }
        }

        onDownloadFinished();
        return false;
    }

    public final boolean deleteCached(final String key) {
        if (cache == null || key == null || key.length() == 0)
            return false;

        // Deletion is refused without network, even though the deletion itself is purely local.
        if (!NetworkUtil.isConnected())
            return false;

        // This returns true for a cached key even when its path is empty and nothing is deleted.
        // Callers learn only whether the key was cached.
        if (cache.isCached(key)) {
                String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        /*  If the file could be deleted clear the cached
                         *  flag for the key
                         */
                        // The callback runs later, so it keeps to the map that holds the key now,
                        // even after selectCache or onDestroy.
                        AudioCacheMap keyCache = cache;
                        new FileDeleteTask((result) -> {
                            if (result) {
                                keyCache.setCached(key, false);
                                keyCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    }
                    else {
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
            return true;
        }
        return false;
    }

    //  Returns a CacheItem for the  specified key
    public final CacheItem getItem(String key) {
            if (cache != null)
                return cache.getItem(key);
            else
                return CacheItem.empty();
    }

    //  Returns whether the cache contains an item for the specified key
    //  either as requested or as actually downloaded
    public final boolean hasItem(String key) {
        if (cache != null)
            return cache.contains(key);
        return false;
    }

    //  Returns true if the specified key is actually
    //  downloaded and cached
    public final boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);
        return false;
    }

    //  Returns the full path to the cached file if
    //  available, or an empty string
    public final String getCachePath(String key) {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    public final String getCacheFileName(String key) {
        if (cache != null)
            return cache.getFileName(key);
        return "";
    }

    //  Broadcast manager interface
    public static final String ACTION_START = "com.daltanor.residentevilwall.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.daltanor.residentevilwall.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.daltanor.residentevilwall.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.daltanor.residentevilwall.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.daltanor.residentevilwall.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.daltanor.residentevilwall.AudioCache.action.DELETE";
    public static final String ACTION_SAVED = "com.daltanor.residentevilwall.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.daltanor.residentevilwall.AudioCache.broadcast.LOADED";
    public static final String ACTION_DELETED = "com.daltanor.residentevilwall.AudioCache.broadcast.DELETED";
    public static final String ACTION_DOWNLOADED = "com.daltanor.residentevilwall.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.daltanor.residentevilwall.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_CANCELLED = "com.daltanor.residentevilwall.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.daltanor.residentevilwall.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = "com.daltanor.residentevilwall.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.daltanor.residentevilwall.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.daltanor.residentevilwall.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.daltanor.residentevilwall.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.daltanor.residentevilwall.extra.FILE";
    public static final String EXTRA_FILENAME = "com.daltanor.residentevilwall.extra.FILENAME";
    public static final String EXTRA_PROGRESS_BYTES = "com.daltanor.residentevilwall.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.daltanor.residentevilwall.extra.TOTAL_BYTES";
    public static final String EXTRA_AUTOPLAY = "com.daltanor.residentevilwall.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.daltanor.residentevilwall.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.daltanor.residentevilwall.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.daltanor.residentevilwall.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLYIFCHANGED = "com.daltanor.residentevilwall.extra.ONLY_IF_CHANGED";

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.daltanor.residentevilwall.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        i.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String file) {
        Intent i = new Intent();
        i.setAction(ACTION_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //  Handles the broadcasts of AudioCacheSaver by finishing the
    //  saving operation and loading any pending file
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.daltanor.residentevilwall.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts for a file other than the one being saved are ignored, so a stale
                // saver cannot clear savingFile.
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = savingTime;
                    broadcastSaved(file);
                    savingFile = "";
                    //  If a new file is pending load it
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.daltanor.residentevilwall.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String file = intent.getStringExtra(EXTRA_FILENAME);
                    if (file != null && file.equals(savingFile)) {
                        broadcastCancelled(file);
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
            }
            else if ("com.daltanor.residentevilwall.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String file = intent.getStringExtra(EXTRA_FILENAME);
                    if (file != null && file.equals(savingFile))  {
                        broadcastError();
                        savingFile = "";

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
            }
        }
    }

    //  Handles the broadcast of AudioCacheLoader.ACTION_LOADED by
    //  performing last operations on the newly loaded cache and
    //  then broadcasting the load event
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.daltanor.residentevilwall.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    //  Check whether the loaded file should be merged into
                    //  the current cache
                    boolean merge = intent.getBooleanExtra("com.daltanor.residentevilwall.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        if (mergeCache(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file != null && file.equals(currentFile))  {
                        selectCache(file, true);
                        if (file != null && file.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.daltanor.residentevilwall.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.daltanor.residentevilwall.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.daltanor.residentevilwall.extra.MERGE_AND_DELETE", false);
                // For merge loads, a missing file is only recorded in preferences. No error is
                // broadcast, because the current load has not failed.
                if (merge)  {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.daltanor.residentevilwall.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.daltanor.residentevilwall.extra.MERGE_AND_DELETE", false);
                if (!merge && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    //  Handles the broadcast of AudioCacheUpdater.ACTION_SAVED by
    //  performing last operations on the newly saved audio cache
    //  and broadcasting the download completed event.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.daltanor.residentevilwall.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //  Retrieve the key and path sent to the updater
                String key = intent.getStringExtra("com.daltanor.residentevilwall.extra.KEY");
                if (key != null && key.length() > 0)  {
                    String path = intent.getStringExtra("com.daltanor.residentevilwall.extra.PATH");
                    //  Check whether autoplay has been specified
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    //  Check if the item being saved was pending
                    if (isPending(key)) {
                        removePendingDownload(key);

                        //  Broadcast downloaded
                        broadcastDownloaded(key, path);

                        //  Fire the onDownloadFinished event
                        onDownloadFinished();
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            else if ("com.daltanor.residentevilwall.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.daltanor.residentevilwall.extra.KEY");
                if (key != null && key.length() > 0)  {
                    //  If the key was pending then remove it and call onDownloadFinished
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.daltanor.residentevilwall.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.daltanor.residentevilwall.extra.KEY");
                if (key != null && key.length() > 0) {
                    //  If the key was pending then remove it and call onDownloadFinished
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    //  Listens for notifications from class FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //  Check whether the download is specific to the current cache file
            String cacheFile = intent.getStringExtra("com.daltanor.residentevilwall.extra.AUDIO_CACHE_FILENAME");
            // A missing cache-file extra counts as not current. The event is then handled only if
            // the current cache already contains the URI.
            boolean forCurrentCache = cacheFile != null && cacheFile.equals(currentFile);

            if ("com.daltanor.residentevilwall.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (forCurrentCache
                        || cache.contains(uri))) {
                    String pathname = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    //  Make sure the key is contained in pendingDownloads
                    addPendingDownload(uri);
                    //  Rebroadcast the signal
                    Intent outro = new Intent();
                    outro.setAction(ACTION_DOWNLOADING);
                    outro.addCategory(Intent.CATEGORY_DEFAULT);
                    outro.putExtra(EXTRA_FROM_URI, uri);
                    outro.putExtra(EXTRA_TO_PATH, pathname);
                    localBroadcastManager.sendBroadcast(outro);
                }
            }
            if ("com.daltanor.residentevilwall.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    //  Download to the current cache if the downloaded file
                    //  is specific to it or happens to be relative to the
                    //  current cache
                    if (forCurrentCache || cache.contains(uri)) {
                        String pathname = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        //  Check whether autoplay has been specified
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent intentAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                }
                                catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        //  Either the download belongs to the current cache file or
                        //  it was in the collection of pendingDownloads
                        boolean notifyFinished = forCurrentCache || isPending(uri);

                        //  Remove the key from pendingDownloads
                        removePendingDownload(uri);

                        //  Broadcast the ACTION_DOWNLOADED event
                        broadcastDownloaded(uri, pathname);

                        //  Notifying that this download has finished
                        //  may stop the foreground state of the service
                        if (notifyFinished)
                             onDownloadFinished();
                    }
                    //  If the download does not belong to the current
                    //  cache file, let AudioCacheUpdater update that
                    //  file without loading it into memory
                    if (!forCurrentCache) {
                        String pathname = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFile != null && !cacheFile.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && pathname != null && !pathname.isEmpty()) {
                            // Only downloads recorded for another cache file reach this branch.
                            // The updater writes the item into that file directly, so the file
                            // never has to be loaded into memory and the current cache is never
                            // swapped out.
                            Intent saver = new Intent(
                                    "com.daltanor.residentevilwall.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            //  Feed whatever intent extras are available
                            saver.putExtras(intent.getExtras());

                            //  Overwrite the cache file name
                            saver.putExtra("com.daltanor.residentevilwall.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            saver.putExtra("com.daltanor.residentevilwall.extra.KEY", uri);
                            saver.putExtra("com.daltanor.residentevilwall.extra.PATH", pathname);

                            //  Start the updater
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, saver);
                        }
                    }
                }
            }
            if ("com.daltanor.residentevilwall.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (forCurrentCache
                            || cache.contains(uri))) {
                    //  Get notification info
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    //  Delegate progress notification to the notifications manager
                    String pathname = intent.getStringExtra(EXTRA_TO_PATH);
                    String title = (pathname != null ? fileNameOf(pathname) : "");

                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    Notification notification = notificationBuilder
                            .setContentText(title)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    //  Update the progress notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.daltanor.residentevilwall.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || cache.contains(uri))
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    //  A download started for an earlier cache file is released as well
                    if (forCurrentCache || isPending(uri)) {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.daltanor.residentevilwall.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.Status.ERROR);

                        //  Get the error message and rebroadcast it
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            //  Rebroadcast the signal
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // Both cancellation and error release the pending slot exactly once, also for
                    // a download started for an earlier cache file. removePendingDownload ignores
                    // keys that are absent.
                    if (forCurrentCache || isPending(uri)) {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
