package com.pribevia.radioapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, in the foreground, and reports SAVED, CANCELLED or ERROR. A save whose map is no
 * longer registered, or that is still queued when the service goes, is CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.pribevia.radioapp.extra.FILENAME";
    private final List<Intent> queued = new ArrayList<>();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.saving_audio_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
        synchronized (queued) {
            queued.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (queued) {
            if (!queued.remove(intent)) return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            broadcast("CANCELLED", fileName);
            return;
        }
        try {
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
    public void onDestroy() {
        synchronized (queued) {
            for (Intent intent : queued) broadcast("CANCELLED", intent.getStringExtra(EXTRA_FILENAME));
            queued.clear();
        }
        super.onDestroy();
    }
}
