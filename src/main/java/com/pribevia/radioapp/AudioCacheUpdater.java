/*
 * Works on the stored file, not on a registered map: each job reads the whole file, marks one
 * entry as downloaded and writes the file back. The autoplay extras are only carried through, so
 * the receiver can start playback once the entry is saved.
 */
package com.pribevia.radioapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * For SET_DOWNLOADED, marks KEY as downloaded to PATH in the stored cache file
 * AUDIO_CACHE_FILENAME, in the foreground, and reports SAVED, CANCELLED or ERROR with KEY, PATH
 * and the AUTOPLAY and AUTOPLAY_INTENT it was given. A missing cache file is an ERROR; an update
 * still queued when the service goes is CANCELLED.
 */
public class AudioCacheUpdater extends CacheTaskService {

    /**
     * The prefix shared by every extra that is read or sent.
     */
    private static final String EXTRA = "com.pribevia.radioapp.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void handle(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.pribevia.radioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The file name comes from the intent, so one updater serves any stored map.
        File file = getFileStreamPath(intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        try {
            // A missing file makes FileInputStream throw, which lands in the ERROR branch.
            AudioCacheMap cache = AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity());
            // Only the last path segment is stored, because getPath rebuilds the full path from
            // the cache folder.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            // The map read from the file has no status listener, so this change is saved but not
            // announced.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(String event, Intent request) {
        Intent intent = new Intent("com.pribevia.radioapp.AudioCacheUpdater.broadcast." + event);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA + "KEY", request.getStringExtra(EXTRA + "KEY"));
        intent.putExtra(EXTRA + "PATH", request.getStringExtra(EXTRA + "PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        // The pending intent is copied only when present, while AUTOPLAY is always sent and
        // defaults to false.
        if (autoplayIntent != null) intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void cancelled(Intent intent) {
        broadcast("CANCELLED", intent);
    }
}
