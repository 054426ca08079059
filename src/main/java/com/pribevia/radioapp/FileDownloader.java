/*
 * A started service that runs downloads one after another on a single worker thread.
 * onStartCommand records each URL in pending and queues a call to download. A CANCEL request only
 * marks a pending URL in cancelled, and download checks that mark before it starts and after each
 * buffer it reads. When a task finishes, the worker drops its URL and stops the service with the
 * newest start id once pending is empty. Every broadcast echoes the request's identifying extras
 * so listeners can tell which download it concerns.
 */
package com.pribevia.radioapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts. The body goes
 * to TO_PATH.part first and is renamed when complete; a response of an unacceptable MIME type is
 * an error and leaves no file. The CANCEL action stops a queued or running download of its URL.
 */
public class FileDownloader extends Service {

    /**
     * Prefix for every extra key, in requests and in broadcasts alike, for example EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.pribevia.radioapp.extra.";
    /**
     * The event name is appended to this prefix, giving actions such as BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.pribevia.radioapp.FileDownloader.broadcast.";
    /**
     * 500,000,000 nanoseconds, which is half a second between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_NS = 500000000L;

    /**
     * A single thread, so downloads run strictly in the order they were queued and never at the
     * same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * URLs queued or running, and those of them asked to stop. Both are guarded by pending.
     */
    private final Set<String> pending = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();
    private int lastStartId;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Both actions read the URL this way; a CANCEL request names its target under the same
        // key.
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (pending) {
            lastStartId = startId;
            if ("com.pribevia.radioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // A URL that is not pending has nothing to stop. When nothing is pending at all,
                // no worker task will call stopSelf, so this start stops the service itself.
                if (pending.contains(url)) cancelled.add(url);
                else if (pending.isEmpty()) stopSelf(startId);
                return START_NOT_STICKY;
            }
            // A second request for a URL that is already pending shares the single set entry, and
            // the first of them to finish removes it.
            pending.add(url);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, url);
                // The service stops once nothing is left and no newer start came in meanwhile.
                synchronized (pending) {
                    pending.remove(url);
                    // Clears any cancel mark, so a later request for the same URL starts fresh.
                    cancelled.remove(url);
                    if (pending.isEmpty()) stopSelf(lastStartId);
                }
            }
        });
        // With START_NOT_STICKY, the system does not recreate a killed service just to redo these
        // requests.
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String url) {
        synchronized (pending) {
            return cancelled.contains(url);
        }
    }

    private void download(Intent request, String url) {
        // A cancel that arrived while the request waited in the queue stops it before any
        // DOWNLOADING broadcast.
        if (isCancelled(url)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        broadcast("DOWNLOADING", request, null);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        boolean overwrite = request.getBooleanExtra(EXTRA + "OVERWRITE", false);
        // Without OVERWRITE a file already at TO_PATH is kept and counts as the download.
        if (!overwrite && file.exists()) {
            broadcast("DOWNLOADED", request, null);
            return;
        }
        // Writing to a sibling file first means a half-written body never appears at TO_PATH.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Any status other than 200, such as 206 or 404, is
            // reported as an error and nothing is written.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped and case is folded: "Text/HTML; charset=UTF-8" becomes
                // "text/html", so the listed types must be lowercase and carry no parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(request, "Unacceptable content type " + contentType);
                    return;
                }
            }
            // This is -1 when the server sends no Content-Length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // Setting the start one interval back makes the first chunk broadcast PROGRESS at
                // once.
                long sentAt = System.nanoTime() - PROGRESS_INTERVAL_NS;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked only after a read returns, so a cancel waits for the next chunk, and
                    // that chunk is not written.
                    if (isCancelled(url)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (System.nanoTime() - sentAt >= PROGRESS_INTERVAL_NS) {
                        sentAt = System.nanoTime();
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", request, progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The second check catches a cancel that came after the last read.
            if (stopped || isCancelled(url)) {
                part.delete();
                broadcast("CANCELLED", request, null);
                return;
            }
            // An existing file is deleted before the rename. A failure in either step becomes an
            // IOException, so the catch below removes the part file and reports ERROR.
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            broadcast("DOWNLOADED", request, null);
        } catch (IOException e) {
            // Also covers a malformed URL and failures while streaming, so no partial part file is
            // left behind.
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast("ERROR", request, error);
    }

    // Sends BROADCAST + event with the request's own extras carried back, plus those of extras.
    private void broadcast(String event, Intent request, Intent extras) {
        // When a progress or error intent is given, it is reused so its extras go out together
        // with the echoed ones.
        Intent intent = extras != null ? extras : new Intent();
        intent.setAction(BROADCAST + event);
        // A receiver's IntentFilter must list this category for the broadcast to match it.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // Defaults to false when the request had no AUTOPLAY extra, so the echo always carries a
        // boolean.
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every download still queued or running is cancelled; each reports CANCELLED from the worker.
     */
    @Override
    public void onDestroy() {
        synchronized (pending) {
            cancelled.addAll(pending);
        }
        // shutdown rather than shutdownNow: tasks already queued still run and report CANCELLED,
        // and no new task is accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so binding gets no interface.
        return null;
    }
}
