/*
 * Downloads a URL to a file path on the service's worker thread, one request at a time. It reports
 * each step as a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR. Every broadcast carries all of the request's extras, so receivers can tell which
 * download it concerns. An existing file counts as already downloaded unless overwrite is asked
 * for, and HTTP errors or refused content types end in ERROR before any file is opened for
 * writing.
 */
package com.daltanor.residentevilwall;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

//  Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, broadcasting each step
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.daltanor.residentevilwall.FileDownloader.broadcast.";
    /**
     * Progress broadcasts go out at most once per 250 ms, however fast the data arrives.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set by onDestroy and checked between chunks.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    //  A broadcast of the step with the extras the download was given
    private static Intent broadcast(String step, Intent request) {
        Intent broadcast = new Intent(BROADCAST + step);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every request extra, including the URL, the path and any extra the
        // caller added.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void fail(Intent request, String message) {
        send(broadcast("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File destination = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Without the overwrite extra, an existing file counts as done and no connection is
        // opened.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && destination.exists()) {
            send(broadcast("DOWNLOADED", intent));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.daltanor.residentevilwall.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Example: a 404 reply gives the message "HTTP 404 Not Found" when the server sends
            // that reason phrase.
            if (code >= 400) {
                fail(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.daltanor.residentevilwall.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lower-cased, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg", and only lower-case entries in the list can match.
            if (contentType != null && refused != null
                    && refused.contains(contentType.split(";")[0].trim().toLowerCase())) {
                fail(intent, "Unacceptable content type " + contentType);
                return;
            }
            send(broadcast("DOWNLOADING", intent));
            // This is -1 when the server sends no length; it is passed on as the total unchanged.
            long total = connection.getContentLengthLong();
            long received = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel leaves the loop before the chunk is written; the partial file is
                    // deleted once both streams are closed.
                    if (cancelled)
                        break;
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(broadcast("PROGRESS", intent)
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, received)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (cancelled) {
                destination.delete();
                send(broadcast("CANCELLED", intent));
            } else {
                send(broadcast("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Any I/O failure, including one while connecting, deletes the partial file; a null
            // exception message is sent as "null".
            destination.delete();
            fail(intent, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including the early returns for HTTP errors and refused types.
            if (connection != null)
                connection.disconnect();
        }
    }
}
