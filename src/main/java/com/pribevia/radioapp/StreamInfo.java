/*
 * Holds one immutable snapshot parsed from a status line, with the counts as public final fields
 * and the song title behind a getter.
 */
package com.pribevia.radioapp;

/**
 * A stream server's status as its status page reports it: server status, listener counts,
 * bitrate and the song now playing. StreamInfo.empty() stands for a status that could not be had.
 */
public class StreamInfo {

    /**
     * Zeros and "" instead of nulls let callers read every field without checks. Because this is a
     * single shared instance, a missing status is detected by identity (info ==
     * StreamInfo.empty()); a parsed line of all zeros is a different object.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String nowPlaying;

    /**
     * Package-private, so instances are created within this package, as parse and EMPTY do.
     */
    StreamInfo(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String nowPlaying) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /**
     * The song title the server reports, "" when it reports none.
     */
    public String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * The one shared instance that means no server data.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
