package com.pribevia.radioapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * external storage, adds the copy to MediaStore and sets it with RingtoneManager. Broadcasts
 * RINGTONE_SET with the new MediaStore entry as data, or ERROR with a reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.pribevia.radioapp.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_REASON = PREFIX + "REASON";
    public static final String RINGTONE_SET_BROADCAST_ACTION = PREFIX + "RINGTONE_SET";
    public static final String ERROR_BROADCAST_ACTION = PREFIX + "ERROR";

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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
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
                Uri uri = addToMediaStore(item, copyAudio(item, folder, directory), type);
                if (uri == null) {
                    broadcastError("MediaStore did not add " + item.uri);
                }
                else {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    Intent broadcast = new Intent(RINGTONE_SET_BROADCAST_ACTION, uri);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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

    /** Copies the item's audio into the folder under its own file name and returns the copy. */
    private File copyAudio(AudioItem item, String folder, String directory) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File file = new File(dir, name);
        InputStream in = openAudio(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return file;
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The same path rule as the screen's: "audio" and "a.mp3" give "audio/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        throw new IOException("Neither an asset nor a remote file: " + item.uri);
    }

    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    private void broadcastError(String reason) {
        Intent broadcast = new Intent(ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_REASON, reason);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
