/*
 * Runs as a MetadataTask: doInBackground reads the four tags off the main thread, and
 * onPostExecute hands them to the callback as separate values.
 */
package com.pribevia.radioapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the app's assets through its AssetFileDescriptor, which it
 * closes when done. A file that cannot be read gives no tags.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final MetadataTask.Callback callback;

    public AssetMetadataTask(MetadataTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because an asset is a slice of the app's package
            // file, not a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            // Four nulls keep onPostExecute's indexes 0 to 3 in range when reading fails.
            return new String[4];
        }
        finally {
            release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
