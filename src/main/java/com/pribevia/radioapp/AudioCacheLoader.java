/*
 * Runs as a CacheTaskService, one intent per load, and answers through local broadcasts whose
 * action ends in the event name. The merge flag passes unchanged from request to reply, so the
 * receiver can decide what to do with the map it finds registered.
 */
package com.pribevia.radioapp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCache) and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with
 * FILENAME and MERGE_AND_DELETE carried back. A load still queued when the service goes is
 * CANCELLED.
 */
public class AudioCacheLoader extends CacheTaskService {

    private static final String EXTRA_FILENAME = "com.pribevia.radioapp.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pribevia.radioapp.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void handle(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        try {
            // The map is read at the default capacity, so a stored file with more entries than
            // that keeps only the last ones written, which are the most recently used.
            AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity()));
            broadcast("LOADED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(String event, Intent request) {
        Intent intent = new Intent("com.pribevia.radioapp.AudioCacheLoader.broadcast." + event);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void cancelled(Intent intent) {
        broadcast("CANCELLED", intent);
    }
}
