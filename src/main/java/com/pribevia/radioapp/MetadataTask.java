/*
 * Shares tag reading and retriever cleanup among the metadata tasks, while each subclass picks its
 * own parameter and result types. readTags returns the tags in the same order as the Callback's
 * arguments: title, artist, album, year.
 */
package com.pribevia.radioapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetches. Each runs in the background and hands its result to its
 * callback on the main thread; a cancelled task never calls its callback, since AsyncTask then
 * calls onCancelled instead of onPostExecute.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a file item; a tag the file does not have is null.
     */
    public interface Callback {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, so any entry of the array may be null.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * Frees the retriever's native resources. The IOException that release declares is printed and
     * swallowed, so callers can use this in finally blocks without a catch.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
