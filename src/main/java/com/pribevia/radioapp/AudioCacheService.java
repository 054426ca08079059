/*
 * Keeps an in-memory audio cache map for one named cache file, starts downloads of audio URLs into
 * it, and saves or loads the map through separate saver, loader and updater services. Commands
 * arrive through onStartCommand or the bound CacheOwner methods. Replies come back as local
 * broadcasts, which four inner receivers turn into item status changes and re-broadcasts under the
 * AudioCache action prefix. A static registry maps cache file names to AudioCacheMap objects, and
 * startSave registers the map there before the saver starts. activeDownloads counts started
 * downloads; each terminal reply lowers it, and at zero the service saves if changed and leaves
 * the foreground.
 */
package com.pribevia.radioapp;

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
import android.os.Build;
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

/**
 * Served to clients through CacheBinder in onBind, so the public final methods below run on the
 * bound instance and act on whichever map is current at call time.
 */
public class AudioCacheService extends Service implements CacheOwner {

    /**
     * Capacity given to every AudioCacheMap this service creates, and returned by
     * getDefaultCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Static, so it outlives any one service instance within the process; keys are cache file
     * names. It is created lazily in registerCache as a ConcurrentHashMap, so it stays null until
     * the first registration.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Raised only in showForegroundNotification and lowered by the receivers on a terminal reply
     * for a counted download; it is clamped at zero, and reaching zero is what ends the foreground
     * state.
     */
    private int activeDownloads;
    /**
     * URLs whose downloads this service counted. Set back to null whenever the last one is
     * removed, so every reader checks for null first.
     */
    private Set<String> queuedFiles;
    /**
     * savedAt and loadedAt are wall-clock stamps compared by hasPendingChanges; savedAt moves only
     * on a confirmed save.
     */
    private long savedAt;
    private long loadedAt;
    /**
     * Name of the save or load now in flight, or empty when none; replies for any other name are
     * ignored, and a second request for the same name is dropped as a duplicate.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Name under which the current cacheMap is registered and saved; empty until switchCache sets
     * it, and while it is empty saveIfChanged saves nothing.
     */
    String currentFileName = "";
    /**
     * A name to load once the save in flight ends; the saver receiver starts that load after
     * SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private CacheOwner.StatusListener statusListener;
    /**
     * Attached to every map that becomes current. It reports each deletion the map makes as a
     * DELETED broadcast, or as an ERROR broadcast carrying the failing path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onFileDeleted(String fileName, String filePath, boolean success) {
            if (success) broadcastDeleted(fileName, filePath);
            else broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Created at field initialisation; onCreate replaces it only when it is null or the EMPTY
     * sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, evictionListener);
    /**
     * Each item status change stamps loadedAt, which makes hasPendingChanges true until the next
     * confirmed save. It then broadcasts STATUS_CHANGE with the status name and forwards the
     * change to the listener a bound client may have set.
     */
    private CacheOwner.StatusListener itemStatusListener = new CacheOwner.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            loadedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pribevia.radioapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.pribevia.radioapp.extra.STATUS", status.name());
            intent.putExtra("com.pribevia.radioapp.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Sets the flag notfound_ followed by the name to true in the private preferences file named
     * AudioCacheService. apply writes it asynchronously, and a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
        editor.apply();
    }

    // Merges the cache stored under fileName into the current one, then deletes its file.
    private boolean mergeAndDelete(String fileName) {
        // The current file is refused so the live map is never merged into itself and then deleted
        // from disk.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;
        // Works only when the loader has already put the stored map in the registry; without one
        // nothing changes and false is returned.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) return false;
        if (cache != null) {
            // The loaded map takes over as current, so it needs this service's listeners before
            // any item changes reach it.
            cache.evictionListener = evictionListener;
            cache.statusListener = itemStatusListener;
            // merge is called on the loaded map with the old current map before the loaded one
            // replaces it.
            if (cache != cacheMap && cacheMap != null) cache.merge(cacheMap);
            cacheMap = cache;
            // Re-registered under the current name, so a later startSave for currentFileName finds
            // this merged map.
            registerCache(currentFileName, cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory.
        File fileStreamPath = getFileStreamPath(fileName);
        String absolutePath = fileStreamPath.getAbsolutePath();
        if (fileStreamPath.exists()) {
            // The delete runs in DeleteFileTask and its result is ignored; the merge already
            // counts as done.
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {}
            }).execute(absolutePath);
        }
        // The name is flagged in preferences and dropped from the registry, so getCache no longer
        // returns the merged-away map.
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches != null) audioCaches.remove(fileName);
        }
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that belong to a stored
     * cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribevia.radioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pribevia.radioapp.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.pribevia.radioapp.extra.PATH");
                // The autoplay PendingIntent fires before any bookkeeping; a cancelled
                // PendingIntent is skipped silently.
                if (intent.getBooleanExtra("com.pribevia.radioapp.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.pribevia.radioapp.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // The counter is released only when this service counted the key, so a reply for
                // an uncounted key can never drive activeDownloads below the real number.
                if (isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) queuedFiles = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    // On the last outstanding download the cache is saved if it changed, and
                    // stopForeground(true) removes the progress notification as it leaves the
                    // foreground.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                // An uncounted key is still reported as DOWNLOADED but leaves the counter
                // untouched.
                broadcastDownloaded(key, path);
            } else if ("com.pribevia.radioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pribevia.radioapp.extra.KEY");
                // Cancels for keys this service never counted are ignored, for the same counting
                // reason as above.
                if (key == null || key.length() <= 0 || !isQueued(key)) return;
                if (queuedFiles != null) {
                    queuedFiles.remove(key);
                    if (queuedFiles.isEmpty()) queuedFiles = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.pribevia.radioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pribevia.radioapp.extra.KEY");
                // Errors for uncounted keys are ignored; a counted one releases its slot exactly
                // like a cancel.
                if (key == null || key.length() <= 0 || !isQueued(key)) return;
                if (queuedFiles != null) {
                    queuedFiles.remove(key);
                    if (queuedFiles.isEmpty()) queuedFiles = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply is applied to the current map when it names the
     * current cache file or when its URL is already an item there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.pribevia.radioapp.extra.AUDIO_CACHE_FILENAME");
            // enqueue puts currentFileName into this extra, so the flag is true only while the
            // cache that started the download is still current.
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.pribevia.radioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.pribevia.radioapp.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cacheMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.pribevia.radioapp.extra.TO_PATH");
                    // Setting DOWNLOADING goes through the item status listener, which stamps
                    // loadedAt and re-broadcasts the status.
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Adding to the set is idempotent, so a URL enqueue already marked stays a
                    // single entry.
                    markQueued(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.pribevia.radioapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.pribevia.radioapp.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.pribevia.radioapp.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.pribevia.radioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.pribevia.radioapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.pribevia.radioapp.extra.TO_PATH");
                        // The item is marked cached before its status becomes DOWNLOADED, so
                        // listeners reacting to the status see it as cached.
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.pribevia.radioapp.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.pribevia.radioapp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Taken before the removal below, which would otherwise make isQueued
                        // false and skip the decrement.
                        boolean wasQueued = isCurrentCache || isQueued(url);
                        if (queuedFiles != null) {
                            queuedFiles.remove(url);
                            if (queuedFiles.isEmpty()) queuedFiles = null;
                        }
                        broadcastDownloaded(url, path);
                        // Released once per counted download; at zero the cache is saved if
                        // changed and the foreground notification is removed.
                        if (wasQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentCache) {
                        // The download belongs to another stored cache; let the updater record it there.
                        String path = intent.getStringExtra("com.pribevia.radioapp.extra.TO_PATH");
                        // All three values must be non-empty, otherwise the download is not
                        // recorded anywhere else. The updater gets every original extra, including
                        // autoplay, with file name, key and path set explicitly.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.pribevia.radioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.pribevia.radioapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.pribevia.radioapp.extra.KEY", url);
                            updaterIntent.putExtra("com.pribevia.radioapp.extra.PATH", path);
                            // startForegroundService is used so the updater can be started as a
                            // foreground service on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.pribevia.radioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.pribevia.radioapp.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cacheMap.hasItem(url))) {
                    // Both byte counts default to 0 when the extra is missing.
                    long progressBytes = intent.getLongExtra("com.pribevia.radioapp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pribevia.radioapp.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.pribevia.radioapp.extra.TO_PATH");
                    // Only the last path segment is shown: "/x/y/abc.mp3" gives "abc.mp3". The
                    // backslash is tried only when there is no slash, and a null path shows empty
                    // text.
                    String name = "";
                    if (path != null) {
                        name = path;
                        int lastIndexOf = name.lastIndexOf('/');
                        if (lastIndexOf < 0) lastIndexOf = name.lastIndexOf('\\');
                        if (lastIndexOf >= 0) name = name.substring(lastIndexOf + 1);
                    }
                    // The shared builder is mutated here, so this progress stays on it for later
                    // builds until something overwrites it. Total bytes is the maximum and
                    // received bytes the position, with the bar determinate.
                    Notification notification = buildNotification().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the foreground notification's id, so it updates that notification
                    // instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.pribevia.radioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.pribevia.radioapp.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cacheMap.hasItem(url))) {
                    // The item is marked CANCELLED whenever it is known here, but the counter
                    // drops only for a download that was counted.
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isQueued(url)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(url);
                            if (queuedFiles.isEmpty()) queuedFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pribevia.radioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.pribevia.radioapp.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cacheMap.hasItem(url))) {
                    // A downloader message is forwarded with the URL as FILE; without one,
                    // broadcastError sends an error with an empty FILE.
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.pribevia.radioapp.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.pribevia.radioapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.pribevia.radioapp.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.pribevia.radioapp.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else broadcastError();
                    if (isCurrentCache || isQueued(url)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(url);
                            if (queuedFiles.isEmpty()) queuedFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A MERGE_AND_DELETE reply folds a stored cache into the
     * current one; any other reply finishes the load this service started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribevia.radioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;
                // For merge loads the current file name stays the same; only a successful merge
                // counts as loaded and is broadcast.
                if (intent.getBooleanExtra("com.pribevia.radioapp.extra.MERGE_AND_DELETE", false)) {
                    if (mergeAndDelete(fileName)) {
                        loadedAt = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
                    // A load of another file, as LOAD_CACHE starts, switches the service to it.
                    switchCache(fileName, true);
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    loadedAt = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Cleared only after switchCache, so when this name is the one loading, a
                    // startLoad that switchCache makes for the same name sees it as in flight and
                    // returns.
                    loadingFileName = "";
                }
            } else if ("com.pribevia.radioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
                // Only a cancel for the load in flight is reported.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.pribevia.radioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
                // A missing file during a merge load is only flagged in preferences; no broadcast
                // goes out and loadingFileName is left alone.
                if (intent.getBooleanExtra("com.pribevia.radioapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // A missing file for any name other than the one loading is ignored.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            } else if ("com.pribevia.radioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
                // Errors during merge loads are never reported, and neither are errors for a name
                // that is not loading.
                if (!intent.getBooleanExtra("com.pribevia.radioapp.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save in flight. Each outcome clears savingFileName,
     * then starts the pending load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pribevia.radioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // savedAt moves only here, so after a cancelled or failed save
                    // hasPendingChanges stays true and the next saveIfChanged tries again.
                    savedAt = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pribevia.radioapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.pribevia.radioapp.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName == null || pendingFileName.length() <= 0) return;
                    // The pending load starts only after savingFileName is cleared, so a save
                    // requested from the load's replies is not taken for a duplicate.
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.pribevia.radioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName == null || pendingFileName.length() <= 0) return;
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.pribevia.radioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName == null || pendingFileName.length() <= 0) return;
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Every receiver registration and broadcast here goes through this in-process manager, so none
     * of these intents leave the app.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 buildNotification needs the audio_cache channel. It has low importance and
        // is hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the EMPTY sentinel, then attaches the status listener, which the
        // field initialiser does not set.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CAPACITY, evictionListener);
        cacheMap.statusListener = itemStatusListener;
        // Each receiver is registered once and kept in a field, so onDestroy can unregister
        // exactly these instances.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pribevia.radioapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pribevia.radioapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pribevia.radioapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pribevia.radioapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pribevia.radioapp.FileDownloader.broadcast.ERROR");
            // The filter lists the DEFAULT category, so intents that carry it pass the category
            // check.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pribevia.radioapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pribevia.radioapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pribevia.radioapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSave is not taken for a
                // duplicate.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pribevia.radioapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pribevia.radioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pribevia.radioapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pribevia.radioapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, no load is in flight at start.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pribevia.radioapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pribevia.radioapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pribevia.radioapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond making sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.pribevia.radioapp.AudioCache.action.START"))
            ;
        else if (action.equals("com.pribevia.radioapp.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file name when there is one.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when hasPendingChanges is true; without it
            // the save always runs.
            if (!intent.getBooleanExtra("com.pribevia.radioapp.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.pribevia.radioapp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pribevia.radioapp.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.pribevia.radioapp.AudioCache.action.SET_ITEM"))
            ;
        else if (action.equals("com.pribevia.radioapp.AudioCache.action.DOWNLOAD")) {
            // A DOWNLOAD intent passes its extras straight to enqueue. A missing OVERWRITE or
            // AUTOPLAY extra means false, and a missing PendingIntent means null.
            enqueue(intent.getStringExtra("com.pribevia.radioapp.extra.FROM_URI"), intent.getBooleanExtra("com.pribevia.radioapp.extra.OVERWRITE", false), intent.getBooleanExtra("com.pribevia.radioapp.extra.AUTOPLAY", false), intent.getParcelableExtra("com.pribevia.radioapp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.pribevia.radioapp.AudioCache.action.DELETE")) {
            deleteCacheFile(intent.getStringExtra("com.pribevia.radioapp.extra.FROM_URI"));
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one download and calls startForeground with the same id, so several
     * downloads share one notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        // Saves under currentFileName, so nothing is saved while it is empty.
        if (hasPendingChanges()) startSave(currentFileName, cacheMap);
    }

    final void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * The saver receives only the file name and reads the map from the static registry, which is
     * why registerCache runs before the saver starts. A request for a name already saving is
     * dropped.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) return;
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(fileName, cache);
        intent.putExtra("com.pribevia.radioapp.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Only one load name is tracked at a time, so starting a different name replaces
     * loadingFileName. Replies for the older name are then ignored unless it is the current file.
     */
    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.pribevia.radioapp.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * A null cache removes the entry instead of storing it, and a null or empty name changes
     * nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (audioCaches == null) audioCaches = new ConcurrentHashMap<>();
        if (audioCaches == null) return;
        if (cache != null) audioCaches.put(fileName, cache);
        else audioCaches.remove(fileName);
    }

    /**
     * Returns null for an empty name or before any registration.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        return audioCaches != null ? audioCaches.get(fileName) : null;
    }

    /**
     * With no registered map, a fresh empty map becomes current at once and is registered under
     * the name while its load starts. With a registered map, listeners are rebound and, when
     * invalidate is set, the old current map is merged in. currentFileName is set last in both
     * cases.
     */
    final void switchCache(String filename, boolean invalidate) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, evictionListener);
            cacheMap.statusListener = itemStatusListener;
            registerCache(filename, cacheMap);
            startLoad(filename);
        } else {
            cache.evictionListener = evictionListener;
            cache.statusListener = itemStatusListener;
            if (invalidate && cacheMap != null && cache != cacheMap) cache.merge(cacheMap);
            cacheMap = cache;
        }
        currentFileName = filename;
    }

    // True when the cache was touched after the last successful save.
    private boolean hasPendingChanges() {
        // Example: loadedAt 2000 and savedAt 1500 gives true; at start both are 0, which gives
        // false.
        return loadedAt > savedAt;
    }

    private void markQueued(String url) {
        // Created lazily, because every removal path sets the set back to null once it is empty.
        if (queuedFiles == null) queuedFiles = new ArraySet<>();
        queuedFiles.add(url);
    }

    final boolean isQueued(String url) {
        return queuedFiles != null && url != null && queuedFiles.contains(url);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return enqueue(url, false, false, null);
    }

    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already queued, already cached with its file on disk, or a new
     * download has started. It returns false when there is no map, the URL is empty or there is no
     * connection.
     */
    public final boolean enqueue(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isQueued(url)) return true;
        if (cacheMap != null && url != null && url.length() > 0) {
            // A cached entry whose file is missing falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyCached(url, path);
                    return true;
                }
            }
            if (!ConnectionChecker.isAvailable()) {
                return false;
            }
            // QUEUED is set before the connection-independent steps below, and it reaches
            // listeners through the item status listener.
            cacheMap.setStatus(url, CacheItem.Status.QUEUED);
            // The mkdirs result is ignored; an existing directory is fine.
            new File(cacheMap.getDirectory()).mkdirs();
            // The map assigns the URL a file name, and the TO_PATH sent below is derived from it.
            String fileName = cacheMap.createFileName(url);
            cacheMap.setFileName(url, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.pribevia.radioapp.extra.FROM_URI", url);
            intent.putExtra("com.pribevia.radioapp.extra.TO_PATH", cacheMap.getPath(url));
            intent.putExtra("com.pribevia.radioapp.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.pribevia.radioapp.extra.AUTOPLAY", autoplay);
            // The downloader echoes this back, and FileDownloaderReceiver compares it with
            // currentFileName to decide whether the reply belongs to the current cache.
            intent.putExtra("com.pribevia.radioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.pribevia.radioapp.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.pribevia.radioapp.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.pribevia.radioapp.extra.OVERWRITE", false);
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add("text/html");
            intent.putStringArrayListExtra("com.pribevia.radioapp.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
            // Counted only for a download that starts, so every count has its reply.
            showForegroundNotification(buildNotification().setContentText("").build());
            startService(intent);
            markQueued(url);
            return true;
        }
        return false;
    }

    /**
     * Requires a connection and an entry marked cached, otherwise it returns false. It returns
     * true for a cached entry even when its path is empty and nothing is done.
     */
    public final boolean deleteCacheFile(final String url) {
        final String filePath;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!ConnectionChecker.isAvailable()) return false;
            if (cacheMap.isCached(url)) {
                filePath = cacheMap.getPath(url);
                if (filePath != null && filePath.length() > 0) {
                    // An existing file is deleted in DeleteFileTask, and the entry is reset and
                    // DELETED broadcast only in the callback after success.
                    if (new File(filePath).exists()) {
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setCached(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, filePath);
                                } else
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }).execute(filePath);
                    } else {
                        // A file that is already gone just resets the entry, without any
                        // broadcast.
                        cacheMap.setCached(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * These delegates return empty values or do nothing when cacheMap is null, as it is after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fileName) {
        return cacheMap != null ? cacheMap.getItem(fileName) : CacheItem.empty();
    }

    public final boolean hasEntry(String fileName) {
        return cacheMap != null && cacheMap.hasItem(fileName);
    }

    public final boolean isCached(String fileName) {
        return cacheMap != null && cacheMap.isCached(fileName);
    }

    public final void setKeepOnDisk(String fileName, boolean keepOnDisk) {
        if (cacheMap != null) cacheMap.setCached(fileName, keepOnDisk);
    }

    public final void setProgress(String fileName, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fileName, progress);
    }

    public final void setStatus(String fileName, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(fileName, status);
    }

    public final void setProgressStatus(String fileName, int progress, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setProgressStatus(fileName, progress, status);
    }

    public final String getFilePath(String fileName) {
        return cacheMap != null ? cacheMap.getPath(fileName) : "";
    }

    public final String getFileName(String fileName) {
        return cacheMap != null ? cacheMap.getFileName(fileName) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so replies that arrive after this point no longer touch a map that
        // is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set, so a final save can still start.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after this, so its listeners are detached to
            // stop it calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service.
        return new CacheBinder<>(this);
    }

    /**
     * These helpers all send through the local manager with the DEFAULT category; the URL goes in
     * FROM_URI and the file path in TO_PATH.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pribevia.radioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pribevia.radioapp.extra.FROM_URI", url);
        intent.putExtra("com.pribevia.radioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pribevia.radioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pribevia.radioapp.extra.FROM_URI", url);
        intent.putExtra("com.pribevia.radioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pribevia.radioapp.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pribevia.radioapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pribevia.radioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pribevia.radioapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pribevia.radioapp.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pribevia.radioapp.extra.FROM_URI", url);
        intent.putExtra("com.pribevia.radioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pribevia.radioapp.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pribevia.radioapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, plus a message and the file it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pribevia.radioapp.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pribevia.radioapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pribevia.radioapp.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Exposes the capacity used for new maps to other code in the package.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

}
