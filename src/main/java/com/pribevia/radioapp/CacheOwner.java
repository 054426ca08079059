/*
 * Declares the callback through which a cache owner learns the new status of each entry, keyed by
 * file name.
 */
package com.pribevia.radioapp;

/**
 * Something that owns an audio cache; its StatusListener hears of each status change of a cached
 * entry.
 */
public interface CacheOwner {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
