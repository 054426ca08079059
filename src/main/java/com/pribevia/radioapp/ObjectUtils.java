/*
 * Equality that tolerates null, which Playlist.isSamePlaylist uses to compare ids that may be
 * null.
 */
package com.pribevia.radioapp;

/** Small helpers for comparing objects that may be null. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or a equals b. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
