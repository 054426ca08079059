/*
 * Runs as a CacheTaskService and answers through local broadcasts that carry only the file name.
 * The map is taken from AudioCacheService when the job runs, not from the intent, so the save
 * writes whatever the map holds at that moment.
 */
package com.pribevia.radioapp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, in the foreground, and reports SAVED, CANCELLED or ERROR. A save whose map is no
 * longer registered, or that is still queued when the service goes, is CANCELLED.
 */
public class AudioCacheSaver extends CacheTaskService {

    private static final String EXTRA_FILENAME = "com.pribevia.radioapp.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground is entered on every start command, before the superclass queues the job.
        startInForeground(R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void handle(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // A map unregistered before the job ran leaves nothing to save.
        if (cache == null) {
            broadcast("CANCELLED", fileName);
            return;
        }
        try {
            // writeTo holds the map's lock while it serialises, so changes from other threads wait
            // until the JSON is built.
            cache.writeTo(getFileStreamPath(fileName));
            broadcast("SAVED", fileName);
        } catch (IOException e) {
            broadcast("ERROR", fileName);
        }
    }

    private void broadcast(String event, String fileName) {
        Intent intent = new Intent("com.pribevia.radioapp.AudioCacheSaver.broadcast." + event);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void cancelled(Intent intent) {
        broadcast("CANCELLED", intent.getStringExtra(EXTRA_FILENAME));
    }
}
