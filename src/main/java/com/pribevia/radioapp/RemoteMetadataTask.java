/*
 * doInBackground reads the tags from the URL, and onPostExecute passes the first four, in order,
 * to the callback.
 */
package com.pribevia.radioapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file item from its URL. A file that cannot be read gives no tags.
 */
public class RemoteMetadataTask extends MetadataTask<String, String[]> {

    private final MetadataTask.Callback callback;

    public RemoteMetadataTask(MetadataTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a network URL; the path form takes files.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            // Four nulls let onPostExecute index tags[0] to tags[3] just as after a successful
            // read, so on failure the callback gets all nulls.
            return new String[4];
        }
        finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
