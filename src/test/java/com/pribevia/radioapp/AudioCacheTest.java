/*
 * End-to-end tests of the audio cache service against a local HTTP server: downloads, cancels,
 * deletes, saving and loading cache files, merging, and eviction past capacity. A
 * LocalBroadcastManager receiver records each broadcast action, without the package prefix, into
 * got, and adds the source URL after every DOWNLOADING. Tests then wait on got through
 * AndroidHost.waitFor and check order and presence. Each test binds a new AudioCacheService and
 * reads or sets up entries through its cacheMap directly.
 */
package com.pribevia.radioapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; the receiver strips it, so got holds the short names.
     */
    private static final String P = "com.pribevia.radioapp.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order, so indexOf gives the order of events.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Holds /slow.mp3 responses halfway until a test counts it down; tearDown counts it down too,
     * so no server thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while a slow response is held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Only /page is sent as HTML, which the tests expect the downloader to report as an
            // error.
            boolean html = exchange.getRequestURI().getPath().equals("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // Every path declares 3000 bytes and sends two 1500-byte halves of zeros, so a
            // finished file is 3000 bytes long.
            exchange.sendResponseHeaders(200, 3000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1500]);
            // Flushing sends the first half to the client, so PROGRESS arrives while the slow
            // response is held.
            out.flush();
            if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                try {
                    // The wait is bounded: a test that never releases still gets the rest of the
                    // response after 10 s.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            out.write(new byte[1500]);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DOWNLOADED"}) {
            filter.addAction(P + action);
        }
        // Every category an intent carries must be in the filter for it to match, so DEFAULT is
        // listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent.getAction().substring(P.length()));
                // The URL lets a test tell which downloads actually began.
                if (intent.getAction().endsWith("DOWNLOADING")) got.add(intent.getStringExtra(P + "extra.FROM_URI"));
            }
        }, filter);
        // Bound after the receiver is registered, so broadcasts sent as the service starts are
        // caught.
        service = AndroidHost.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releasing first lets any held handler finish before the server stops.
        release.countDown();
        AndroidHost.shutdown();
        server.stop(0);
    }

    private String url(String path) {
        // Loopback address with the port picked at start.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String url) {
        // Setting both action and component lets AndroidHost route the intent by class name.
        context.startService(new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
    }

    // A cached entry of the service's map with its file on disk.
    private File cached(String url) throws Exception {
        // An entry needs a file name before getPath can place its file; createFileName derives one
        // from the URL.
        service.cacheMap.setFileName(url, service.cacheMap.createFileName(url));
        service.cacheMap.setCached(url, true);
        File file = new File(service.cacheMap.getPath(url));
        // The cache directory may not exist yet in a new test.
        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so two entries sharing one path would
        // fail here.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void downloadStoresTheFileAndSavesTheCache() {
        // Gives the service a named cache file to save to; the last check looks for d.dat on disk.
        service.switchCache("d.dat", true);
        String url = url("/a.mp3");
        start("DOWNLOAD", url);
        // SAVED follows the download's end, so waiting for it covers the whole run.
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.SAVED"));
        // A download must report start, then progress, then completion.
        assertTrue(got.indexOf("FileDownloader.broadcast.DOWNLOADING") < got.indexOf("FileDownloader.broadcast.PROGRESS"));
        assertTrue(got.indexOf("FileDownloader.broadcast.PROGRESS") < got.indexOf("FileDownloader.broadcast.DOWNLOADED"));
        // 3000 bytes means both halves of the response were written.
        assertEquals(3000, new File(service.cacheMap.getPath(url)).length());
        assertTrue(service.cacheMap.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(url));
        assertTrue(context.getFileStreamPath("d.dat").exists());
    }

    @Test
    public void htmlIsAnErrorAndCancelStopsARunningDownload() {
        String page = url("/page");
        // No switchCache here: this test runs on the cache the service starts with.
        start("DOWNLOAD", page);
        AndroidHost.waitFor(() -> got.contains("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.cacheMap.getStatus(page));
        // A rejected HTML response leaves no file behind.
        assertFalse(new File(service.cacheMap.getPath(page)).exists());

        String slow = url("/slow.mp3");
        start("DOWNLOAD", slow);
        // PROGRESS means the first half has arrived and the server is holding the rest, so the
        // cancel lands mid-download.
        AndroidHost.waitFor(() -> got.contains("FileDownloader.broadcast.PROGRESS"));
        // The cancel goes to FileDownloader itself, not through the cache service.
        cancel(slow);
        // Releasing after the cancel lets the download go on, and it must then notice the cancel.
        release.countDown();
        AndroidHost.waitFor(() -> got.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(got.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(slow));
        // The cache directory ends up empty: the partial file is removed, and the HTML attempt
        // left none.
        assertEquals(0, new File(service.cacheMap.getPath(slow)).getParentFile().list().length);
    }

    private void cancel(String url) {
        // AndroidHost routes this by component, so it reaches FileDownloader's own start.
        context.startService(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url));
        // The cancel runs at once, before the test releases the server.
        AndroidHost.runServices();
    }

    @Test
    public void cancelOfAQueuedDownloadNeverStartsIt() {
        // The held slow download keeps the downloader busy, so the next request waits in its
        // queue.
        start("DOWNLOAD", url("/slow.mp3"));
        AndroidHost.waitFor(() -> got.contains("FileDownloader.broadcast.PROGRESS"));
        String queued = url("/b.mp3");
        start("DOWNLOAD", queued);
        // Delivers the second DOWNLOAD so it is queued before the cancel arrives.
        AndroidHost.runServices();
        cancel(queued);
        release.countDown();
        AndroidHost.waitFor(() -> got.contains("FileDownloader.broadcast.CANCELLED"));
        // Both the cancel and the first download's end must be seen before the checks.
        AndroidHost.waitFor(() -> got.contains("FileDownloader.broadcast.DOWNLOADED"));
        // got holds the URL of every DOWNLOADING broadcast, so a missing queued URL shows it never
        // began.
        assertFalse(got.contains(queued));
        assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(queued));
        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(url("/slow.mp3")));
    }

    @Test
    public void downloadOfASwitchedAwayCacheIsRecordedInItsFile() throws Exception {
        // x.dat is the cache the download starts under.
        service.switchCache("x.dat", true);
        String slow = url("/slow.mp3");
        start("DOWNLOAD", slow);
        AndroidHost.waitFor(() -> got.contains("FileDownloader.broadcast.PROGRESS"));
        // The path is read before the switch, to compare with the stored entry later.
        String path = service.cacheMap.getPath(slow);
        // x.dat is written while the download is still held, so the entry is saved unfinished.
        service.saveCache("x.dat");
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.SAVED"));
        // The switch happens mid-download; afterwards the live map has no entry for slow.
        service.switchCache("y.dat", false);
        release.countDown();
        // The finished download must be recorded in x.dat, the file of the cache it started under,
        // not in the current one.
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.DOWNLOADED"));
        AudioCacheMap stored = AudioCacheMap.readFrom(context.getFileStreamPath("x.dat"), 8);
        assertTrue(stored.isCached(slow));
        assertEquals(CacheItem.Status.DOWNLOADED, stored.getStatus(slow));
        assertEquals(path, stored.getPath(slow));
        assertFalse(service.cacheMap.hasItem(slow));
    }

    @Test
    public void downloadOfACachedFileReportsItWithoutDownloading() throws Exception {
        service.switchCache("c.dat", true);
        String url = url("/a.mp3");
        // The entry is marked cached and its file exists, so DOWNLOAD must not fetch it again.
        cached(url);
        start("DOWNLOAD", url);
        AndroidHost.runServices();
        assertTrue(got.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // Null shows that no FileDownloader was ever started for the cached file.
        assertNull(AndroidHost.service(FileDownloader.class));
        // No download is left counted, so the end of the next one saves the cache.
        start("DOWNLOAD", url("/b.mp3"));
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void deleteRemovesTheFileAndUncaches() throws Exception {
        String url = url("/a.mp3");
        File file = cached(url);
        // Without switchCache, DELETE works on the cache the service starts with.
        start("DELETE", url);
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.cacheMap.isCached(url));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceAndAMissingFileIsAnError() throws Exception {
        String url = url("/a.mp3");
        cached(url);
        // The FILENAME extra names the file SAVE_CACHE writes.
        context.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "s.dat"));
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.SAVED"));
        // Kept to show that the reloaded entry keeps the same file name.
        String fileName = service.cacheMap.getFileName(url);
        // Robolectric records the stop, and runServices turns it into a destroy.
        context.stopService(new Intent(context, AudioCacheService.class));
        AndroidHost.runServices();
        AudioCacheService.registerCache("s.dat", null);

        // A new instance, so anything it knows about url must come from s.dat.
        service = AndroidHost.bind(AudioCacheService.class);
        service.switchCache("s.dat", true);
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.LOADED"));
        assertTrue(service.cacheMap.isCached(url));
        assertEquals(fileName, service.cacheMap.getFileName(url));

        // Loading another saved file switches the service to it.
        String theirs = url("/b.mp3");
        // A second map, written straight to t.dat, holds an entry the service has never seen.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setFileName(theirs, "b.mp3");
        other.setCached(theirs, true);
        other.writeTo(context.getFileStreamPath("t.dat"));
        // Clearing got makes the wait below see this load's LOADED, not the earlier one.
        got.clear();
        context.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "t.dat"));
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.LOADED"));
        // currentFileName follows the file that was loaded.
        assertEquals("t.dat", service.currentFileName);
        assertTrue(service.cacheMap.isCached(theirs));

        context.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "missing.dat"));
        // A file that doesn't exist produces an AudioCache ERROR instead of LOADED.
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        String mine = url("/a.mp3"), theirs = url("/b.mp3");
        cached(mine);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setFileName(theirs, "b.mp3");
        other.setCached(theirs, true);
        File file = context.getFileStreamPath("o.dat");
        other.writeTo(file);
        // Sent straight to AudioCacheLoader; MERGE_AND_DELETE asks it to fold o.dat into the live
        // map and then remove the file.
        context.startService(new Intent(context, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "o.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        // The file's removal marks the end of the loader's work.
        AndroidHost.waitFor(() -> !file.exists());
        assertTrue(got.contains("AudioCache.broadcast.LOADED"));
        // The service's own entry survives alongside the one merged from o.dat.
        assertTrue(service.cacheMap.isCached(mine));
        assertTrue(service.cacheMap.isCached(theirs));
        assertEquals("b.mp3", service.cacheMap.getFileName(theirs));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        File first = cached(url("/1.mp3"));
        File second = cached(url("/2.mp3"));
        // Reading /1.mp3 makes it the more recently used, so /2.mp3 becomes the least recently
        // used.
        service.cacheMap.getItem(url("/1.mp3"));
        // Two entries already exist, and i from 2 to N (the default capacity) adds N - 1 more, so
        // the total is N + 1, one past capacity.
        for (int i = 2; i <= AudioCacheService.getDefaultCapacity(); i++) {
            // Plain keys are enough here, as only the number of entries matters.
            service.cacheMap.setStatus("u" + i, CacheItem.Status.READY);
        }
        // Eviction deletes the file and broadcasts DELETED asynchronously, so the test waits for
        // it.
        AndroidHost.waitFor(() -> got.contains("AudioCache.broadcast.DELETED"));
        assertFalse(second.exists());
        assertFalse(service.cacheMap.hasItem(url("/2.mp3")));
        assertTrue(first.exists());
        assertTrue(service.cacheMap.hasItem(url("/1.mp3")));
    }
}
