/*
 * Tests AudioCacheService by starting it under Robolectric, then driving it through start intents
 * and through its binder, as a bound client would. A local HttpServer serves the audio that
 * downloads fetch. The service hands its work to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater by starting them. Robolectric only records those starts, so each test runs
 * them itself with runStarted, in the order they were requested. A receiver registered in setUp
 * collects every service broadcast into one list. await and idleUntil poll the main looper until
 * the expected step shows up, because the worker services finish on other threads.
 */
package com.daltanor.residentevilwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Each service action is this prefix plus a step name, and steps() strips it back off to get
     * the name.
     */
    private static final String SERVICE_BROADCAST = "com.daltanor.residentevilwall.AudioCache.broadcast.";
    /**
     * The same body is sent for every path, so tests check the cached file's contents and length
     * against these bytes.
     */
    private static final byte[] AUDIO = "not really audio, but bytes to cache".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Filled in delivery order, and only while the main looper is idled, so a step is seen only
     * after await or idleUntil runs.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started with ACTION_START through create and startCommand. The channel and receiver
        // checks in the first test rely on that start.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START))
                .create().startCommand(0, 1).get();
        IntentFilter filter = new IntentFilter();
        // Only the steps listed here are recorded. await for any other step fails after its
        // 10-second deadline.
        for (String name : new String[] {"SAVED", "LOADED", "DELETED", "DOWNLOADED", "DOWNLOADING",
                "ERROR", "STATUS_CHANGE", "ALREADY_IN_CACHE"})
            filter.addAction(SERVICE_BROADCAST + name);
        // An IntentFilter matches only if it holds every category of the intent, so intents sent
        // with CATEGORY_DEFAULT need the category listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Port 0 lets the system pick a free port, and url() reads that port back for each
        // request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 or .html answer 200 and any other path answers 404, still with
            // the same body. For example, /missing.ogg gives the 404 that the failed-download test
            // looks for in the error message.
            int code = path.endsWith(".mp3") ? 200 : path.endsWith(".html") ? 200 : 404;
            // .html paths are labelled text/html, which the refused-download test expects to see
            // named in the error. Every other path, including the 404 ones, is labelled
            // audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the body's exact length, so the client reads exactly
            // AUDIO.length bytes.
            exchange.sendResponseHeaders(code, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the listener at once, leaving nothing running between tests.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    //  Starts the service that was last asked for, as Android would
    private <T extends Service> T runStarted(Class<T> expected) {
        // This pops the oldest recorded start from Robolectric's queue. Each call consumes one, so
        // the calls must follow the order in which the services were started.
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Creating and starting the recorded intent runs onCreate and onStartCommand on the test
        // thread, as the system would.
        return Robolectric.buildService(expected, next).create().startCommand(0, 1).get();
    }

    //  Waits until the service broadcasts the step, delivering broadcasts meanwhile
    private Intent await(String step) throws InterruptedException {
        // The worker services run on their own threads, so this polls for up to 10 seconds rather
        // than waiting on one event.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // LocalBroadcastManager delivers on the main looper, so pending broadcasts reach the
            // list only when that looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // Returns the first match, even one broadcast earlier in the test, so tests clear
                // the list before awaiting a step a second time.
                if (intent.getAction().equals(SERVICE_BROADCAST + step))
                    return intent;
            }
            if (System.currentTimeMillis() > deadline)
                fail("no " + step + " among " + steps());
            Thread.sleep(10);
        }
    }

    //  Delivers broadcasts until the condition holds
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle. The assertion fails the test once 10 seconds
        // have passed without it holding.
        for (long deadline = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < deadline);
        }
    }

    private List<String> steps() {
        List<String> steps = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String step = intent.getAction().substring(SERVICE_BROADCAST.length());
            // A STATUS_CHANGE is recorded as its status extra, so the list reads as a sequence
            // such as QUEUED, DOWNLOADING.
            steps.add(step.equals("STATUS_CHANGE") ? intent.getStringExtra(AudioCacheService.EXTRA_STATUS) : step);
        }
        return steps;
    }

    private void start(Intent intent) {
        // Calls onStartCommand on the running instance directly, so no start of the service itself
        // is added to the queue that runStarted reads.
        service.onStartCommand(intent, 0, 2);
    }

    private AudioCacheService bound() {
        // Goes through onBind, so calls reach the service the way a bound client's would.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.getService();
    }

    //  Puts a cached item whose file exists in the current cache
    private File cachedFile(String key, String fileName) throws Exception {
        // The file is written under the current cache directory, creating its folders, before the
        // map is given its name and marked cached. This way a cached flag never points at a
        // missing file.
        File file = new File(service.getCacheDirectory(), fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cache.setFileName(key, fileName);
        service.setItemFlag(key, true);
        return file;
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is "audio_cache".
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // sendBroadcast returns true only when some receiver matched. A true result here shows the
        // service registered for the downloader's PROGRESS and the updater's ERROR actions.
        assertTrue(LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.daltanor.residentevilwall.FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)));
        assertTrue(LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.daltanor.residentevilwall.AudioCacheUpdater.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSavesTheCache() throws Exception {
        // Registering under a name and then selecting it makes this map the current one, which the
        // saver later writes to download.cache.
        AudioCacheService.registerCache("download.cache", new AudioCacheMap(AudioCacheService.getCapacity(), null));
        bound().selectCache("download.cache", false);
        String key = url("/music/theme.mp3");
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, key));
        // Asking for a download puts the service in the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        // The download begins only when the FileDownloader the service started is run here.
        runStarted(FileDownloader.class);
        Intent downloaded = await("DOWNLOADED");
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(service.getCachePath(key), path);
        assertEquals(new File(service.getCacheDirectory(), "theme.mp3").getPath(), path);
        assertEquals(new String(AUDIO, StandardCharsets.UTF_8), new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertTrue(service.isCached(key));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), steps());
        // The foreground ends once the download has finished.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A finished download leads the service to start a saver. The saved file is then read back
        // with capacity 10 to check the key.
        runStarted(AudioCacheSaver.class);
        await("SAVED");
        assertTrue(AudioCacheMap.readFrom(app, "download.cache", 10).isCached(key));

        // Cleared so that the next await finds only the new broadcasts.
        broadcasts.clear();
        // A key that is already cached still returns true. It answers ALREADY_IN_CACHE and starts
        // a saver, not a downloader, and leaves the foreground stopped.
        assertTrue(bound().requestDownload(key));
        await("ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // An empty key is refused outright.
        assertFalse(bound().requestDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void forcedDownloadFetchesAFileAlreadyOnDisk() throws Exception {
        String key = url("/forced.mp3");
        File file = cachedFile(key, "forced.mp3");
        // Shrinking the file to one byte lets the length check below prove that it was fetched
        // again.
        Files.write(file.toPath(), new byte[] {1});
        // The true second argument forces the download even though the key is already cached.
        assertTrue(bound().download(key, true, false, null));
        runStarted(FileDownloader.class);
        await("DOWNLOADED");
        assertEquals(AUDIO.length, file.length());
    }

    @Test
    public void refusedOrFailedDownloadsEndInError() throws Exception {
        String page = url("/page.html");
        String missing = url("/missing.ogg");
        assertTrue(bound().requestDownload(page));
        runStarted(FileDownloader.class);
        Intent error = await("ERROR");
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The error names the refused content type.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        broadcasts.clear();
        assertTrue(bound().requestDownload(missing));
        runStarted(FileDownloader.class);
        assertTrue(await("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).getStatus());
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).getStatus());
        assertFalse(service.isCached(page));
        // A failed download leaves no file at the key's cache path.
        assertFalse(new File(service.getCachePath(page)).exists());
    }

    @Test
    public void saveWritesTheCacheOnceAtATime() throws Exception {
        // A queued item gives the saved map content to check after reading it back.
        service.setItemState("http://host/a.mp3", CacheItem.Status.QUEUED);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache");
        start(save);
        // The second save comes while the first saver has not yet run.
        start(save);
        runStarted(AudioCacheSaver.class);
        // Only one saver was recorded for the two requests.
        assertNull("a save under way is not started again", shadowOf(app).getNextStartedService());
        assertEquals("saved.cache", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFrom(app, "saved.cache", 10).getItem("http://host/a.mp3").getStatus());

        // With onlyIfChanged set and nothing changed since the save, no saver is started.
        start(save.putExtra(AudioCacheService.EXTRA_ONLYIFCHANGED, true));
        assertNull("nothing changed since the save", shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectedCacheFileIsLoadedOnce() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setCached("http://host/b.mp3", true);
        // Written into the app's files so that a loader can read it under this name.
        stored.writeTo(app, "select.cache");
        bound().selectCache("select.cache", false);
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        runStarted(AudioCacheLoader.class);
        // The explicit load and the selection made before it start only one loader between them.
        assertNull("a load under way is not started again", shadowOf(app).getNextStartedService());
        assertEquals("select.cache", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("http://host/b.mp3"));

        // Selecting a name that has no file starts a loader, and that loader broadcasts ERROR.
        bound().selectCache("absent.cache", false);
        runStarted(AudioCacheLoader.class);
        await("ERROR");
    }

    @Test
    public void mergeTakesInAnotherCacheFileAndDeletesIt() throws Exception {
        // The key is cached here while the merged file marks it ERROR, so the test checks which
        // entry survives the merge.
        service.setItemFlag("http://host/both.mp3", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://host/both.mp3", CacheItem.Status.ERROR);
        other.setCached("http://host/other.mp3", true);
        other.writeTo(app, "merge.cache");
        // The loader is run directly with the merge-and-delete extra, not through the service.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "merge.cache")
                .putExtra("com.daltanor.residentevilwall.extra.MERGE_AND_DELETE", true))
                .create().startCommand(0, 1);
        await("LOADED");
        assertTrue(service.isCached("http://host/other.mp3"));
        assertTrue("the cached item wins", service.isCached("http://host/both.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/both.mp3").getStatus());
        // The merged cache is unregistered at once. Its file goes later, so the test polls for the
        // deletion.
        assertNull(AudioCacheService.getCache("merge.cache"));
        idleUntil(() -> !app.getFileStreamPath("merge.cache").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = "http://host/delete.mp3";
        File file = cachedFile(key, "delete.mp3");
        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, key));
        assertEquals(file.getPath(), await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));

        String stuck = "http://host/stuck";
        // The file is replaced by a folder holding a child, so File.delete fails on the non-empty
        // folder. The service then reports the string resource filled with that path.
        File folder = cachedFile(stuck, "stuck");
        folder.delete();
        new File(folder, "inside").mkdirs();
        assertTrue(bound().deleteCached(stuck));
        Intent error = await("ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // After a failed deletion the key stays cached.
        assertTrue(service.isCached(stuck));

        // The service goes away before the deletion ends: the map that held the key is updated
        String late = "http://host/late.mp3";
        File lateFile = cachedFile(late, "late.mp3");
        // Kept before onDestroy, so the test can check that this same map lost the key.
        AudioCacheMap lateCache = service.cache;
        broadcasts.clear();
        assertTrue(bound().deleteCached(late));
        service.onDestroy();
        assertEquals(lateFile.getPath(), await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(lateCache.isCached(late));
    }

    @Test
    public void boundClientActsOnTheCurrentCache() {
        AudioCacheService client = bound();
        client.setItemStateAt("http://host/c.mp3", 42, CacheItem.Status.DOWNLOADING);
        client.setItemIndex("http://host/c.mp3", 7);
        client.cache.setFileName("http://host/c.mp3", "c.mp3");
        CacheItem item = client.getItem("http://host/c.mp3");
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertEquals(42, item.getOffset());
        assertEquals(7, item.getIndex());
        assertTrue(client.hasItem("http://host/c.mp3"));
        assertEquals("c.mp3", client.getCacheFileName("http://host/c.mp3"));
        assertEquals(new File(client.getCacheDirectory(), "c.mp3").getPath(), client.getCachePath("http://host/c.mp3"));
        assertFalse(client.hasItem("http://host/none.mp3"));
        // An unknown key gives an empty path, not null.
        assertEquals("", client.getCachePath("http://host/none.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        AudioCacheService.registerCache("earlier.cache", new AudioCacheMap(10, null));
        bound().selectCache("earlier.cache", false);
        String key = url("/earlier.mp3");
        assertTrue(bound().requestDownload(key));
        // Taken before the switch, so this download belongs to earlier.cache.
        Intent download = shadowOf(app).getNextStartedService();
        AudioCacheService.registerCache("later.cache", new AudioCacheMap(10, null));
        bound().selectCache("later.cache", false);
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // peek leaves the start in the queue, so runStarted can take it next as AudioCacheUpdater,
        // which writes the result into earlier.cache.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted(AudioCacheUpdater.class);
        assertEquals(key, await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(AudioCacheMap.readFrom(app, "earlier.cache", 10).isCached(key));
        // The cache selected now never gains the key.
        assertFalse(service.hasItem(key));

        // A download that fails after its cache was switched away still ends
        String missing = url("/missing.ogg");
        // Clearing the queue makes the next start the one for this request.
        shadowOf(app).clearStartedServices();
        assertTrue(bound().requestDownload(missing));
        Intent failing = shadowOf(app).getNextStartedService();
        bound().selectCache("earlier.cache", false);
        Robolectric.buildService(FileDownloader.class, failing).create().startCommand(0, 1);
        // The failure must clear the pending mark even though the cache was switched in between.
        idleUntil(() -> !service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void oneItemTooManyDropsTheLeastRecentlyUsed() throws Exception {
        service.setItemState("http://host/touched.mp3", CacheItem.Status.READY);
        File file = cachedFile("http://host/oldest.mp3", "oldest.mp3");
        // Together with touched and oldest this fills the cache to exactly its capacity. With
        // capacity 10 that is touched, oldest and 0 to 7.
        for (int i = 0; i < AudioCacheService.getCapacity() - 2; i++)
            service.setItemState("http://host/" + i, CacheItem.Status.READY);
        // Reading touched makes it recently used, which leaves oldest as the least recently used
        // item.
        service.getItem("http://host/touched.mp3");
        // One item over capacity evicts oldest. Its file is deleted, with DELETED broadcast for
        // that file's path.
        service.setItemState("http://host/one-more", CacheItem.Status.READY);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service.hasItem("http://host/oldest.mp3"));
        assertFalse(file.exists());
        assertTrue(service.hasItem("http://host/touched.mp3"));
        assertTrue(service.hasItem("http://host/0"));
    }
}
