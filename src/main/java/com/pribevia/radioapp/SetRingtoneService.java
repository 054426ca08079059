/*
 * The IntentService runs on its worker thread and handles one intent at a time. onHandleIntent
 * checks the item and the type, then store copies the audio (through openAudio and copy) and
 * registers it. Only a non-null MediaStore entry becomes the default sound. Every failure ends as
 * a single ERROR local broadcast carrying a reason string, so each request produces exactly one of
 * the two broadcast actions.
 */
package com.pribevia.radioapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an audio item the default ringtone, notification or alarm sound: copies its audio (an
 * asset under the playlist's audio folder, or a remote file) to the matching public folder of
 * external storage, adds the copy to MediaStore (from Android 10 by writing it through MediaStore)
 * and sets it with RingtoneManager. Broadcasts RINGTONE_SET with the new MediaStore entry, or
 * ERROR with a reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * All extras and actions share this prefix, which keeps their keys apart from those of other
     * components.
     */
    private static final String PREFIX = "com.pribevia.radioapp.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_REASON = PREFIX + "REASON";
    public static final String RINGTONE_SET_BROADCAST_ACTION = PREFIX + "RINGTONE_SET";
    public static final String ERROR_BROADCAST_ACTION = PREFIX + "ERROR";

    /**
     * Connect and read timeouts for downloading a remote item, in milliseconds.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1, which getDirectory maps to null, so the request ends with the
        // unknown-type error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // The item checks come before the directory check, so a missing item or a live stream is
        // reported even when the type is also bad.
        String directory = getDirectory(type);
        if (item == null) {
            broadcastError("No audio item");
        }
        else if (item.type.isLive()) {
            broadcastError("A live stream has no file to copy: " + item.uri);
        }
        else if (directory == null) {
            broadcastError("Unknown ringtone type: " + type);
        }
        else {
            try {
                Uri uri = store(item, folder, type, directory);
                if (uri == null) {
                    broadcastError("MediaStore did not add " + item.uri);
                }
                else {
                    // A SecurityException from this call is reported as an error below, but the
                    // copy already added to MediaStore stays there.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    // The entry goes as an extra: an intent with data would not match the receivers'
                    // filters, which name no data.
                    Intent broadcast = new Intent(RINGTONE_SET_BROADCAST_ACTION);
                    // Receivers' filters must list CATEGORY_DEFAULT, because every category on an
                    // intent has to appear in a filter for it to match.
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_RINGTONE_URI, uri);
                    broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                }
            }
            catch (IOException | SecurityException e) {
                e.printStackTrace();
                broadcastError(e.toString());
            }
        }
    }

    /** The public external storage folder for a RingtoneManager type, null for any other value. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the item's audio, under the file name its URI ends with, into the folder of external
     * storage and adds it to MediaStore. Returns the new MediaStore entry, null when MediaStore
     * adds none.
     */
    private Uri store(AudioItem item, String folder, int type, String directory) throws IOException {
        // The last path segment becomes both the file name and the display name, for example a URI
        // ending in "/clips/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // The MIME type comes from the name's extension; an unknown extension leaves MIME_TYPE
        // unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three flags is true, the one matching the type, and IS_MUSIC is
        // false, so the entry is not flagged as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 shared storage is written through MediaStore, not by file path. The
            // entry stays pending, hidden from other apps, until the copy is complete.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // A null insert returns null, which onHandleIntent reports as MediaStore not adding
            // the item.
            Uri uri = resolver.insert(
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                return null;
            }
            // Both streams are closed before IS_PENDING is cleared, so the entry becomes visible
            // only after all its bytes are written.
            try (InputStream in = openAudio(item, folder);
                 OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            catch (IOException e) {
                // A failed copy deletes the pending entry, so no partial entry is left, and the
                // original exception is rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
            // The values are cleared so that the update changes only IS_PENDING and does not send
            // the other columns again.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        // Before Android 10 the file is written by path into the public folder and then registered
        // by its DATA path.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // A folder that already exists is used as is, and mkdirs also creates any missing parent
        // folders.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // FileOutputStream replaces any existing file of the same name in that folder.
        File file = new File(dir, name);
        try (InputStream in = openAudio(item, folder);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The size is read after the streams have closed, so it is the full copied length.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read may return fewer bytes than the buffer holds, so only count bytes are written, and
        // -1 marks the end of the input.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * The caller owns the returned stream, and store closes it with try-with-resources.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The same path rule as the screen's: "audio" and "a.mp3" give "audio/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // getResponseCode sends the request, and any status other than 200 closes the
            // connection and fails the copy.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // An item that is neither an asset nor a remote file ends as an IOException and therefore
        // as an ERROR broadcast.
        throw new IOException("Neither an asset nor a remote file: " + item.uri);
    }

    /**
     * The reason is free text, either a fixed message or an exception's toString.
     */
    private void broadcastError(String reason) {
        Intent broadcast = new Intent(ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_REASON, reason);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
