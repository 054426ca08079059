/*
 * Keeps the cache state of one URL in mutable public fields. The copy constructor makes an
 * independent snapshot, and empty() returns one shared default instance.
 */
package com.pribevia.radioapp;

/**
 * One entry of an AudioCacheMap: the state of a URL's download, the name of its file in the cache
 * directory and whether that file is kept on disk.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every empty() call returns this same object, so changing its fields would change what all
     * callers see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public String filename = "";
    public boolean keepOnDisk;
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem item) {
        status = item.status;
        filename = item.filename;
        keepOnDisk = item.keepOnDisk;
        progress = item.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
