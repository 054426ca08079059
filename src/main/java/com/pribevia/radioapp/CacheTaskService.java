/*
 * Runs cache requests one at a time on IntentService's worker thread and tracks which of them are
 * still waiting. onStartCommand records each intent before the base class queues it.
 * onHandleIntent takes the intent off that list before calling handle, and onDestroy passes
 * whatever is left to cancelled. The main thread and the worker thread both use the queued list,
 * so every access locks it.
 */
package com.pribevia.radioapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the audio cache's saver, loader and updater: an IntentService that handles its requests
 * in order and reports each one still queued when the service goes as cancelled.
 */
abstract class CacheTaskService extends IntentService {

    private final List<Intent> queued = new ArrayList<>();

    CacheTaskService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queued) {
            queued.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        synchronized (queued) {
            // Intent does not override equals, so this matches the same instance. An intent that
            // is no longer listed, for example after onDestroy cleared the list, is skipped and
            // never handled.
            if (!queued.remove(intent)) return;
        }
        handle(intent);
    }

    /** Carries out one request. */
    protected abstract void handle(Intent intent);

    /** Reports a request that was never carried out. */
    protected abstract void cancelled(Intent intent);

    /** For a service started with startForegroundService, which must then call startForeground. */
    final void startInForeground(int notificationId) {
        // Builds an ongoing notification on the audio_cache channel, since startForeground needs
        // one to show.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.saving_audio_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    @Override
    public void onDestroy() {
        synchronized (queued) {
            // The lock is held while cancelled runs, so every leftover request is reported before
            // super.onDestroy.
            for (Intent intent : queued) cancelled(intent);
            queued.clear();
        }
        super.onDestroy();
    }
}
