/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, its assets folder and the sound type from extras named with PREFIX, then opens the
 * track's data. store copies that data into shared storage and registers it. Only when store
 * returns a uri is it made the system default for that type. Every exception is logged and
 * reported as ERROR, so each request ends in one local broadcast.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm (4): it copies the
 * track into the public folder of that sound type, adds it to the media store and sets it as the
 * default, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix for both the extras and the broadcast actions, for example PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the ringtone (type 1).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the default is actually set.
        String result = "ERROR";
        try {
            Uri sound = store(item, open(item, folder), type);
            // A null uri means the media store insert gave no row, so no default is changed.
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's data: the asset under the folder, the URL or the file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets live under the playlist's folder: folder "burdah" and uri "a.mp3" open
            // "burdah/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // When shouldShowUri() is true the uri is opened as a URL; any other non-asset uri is
        // opened as a file path.
        return item.shouldShowUri() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    /**
     * Copies the track into the public folder of the sound type and adds it to the media store,
     * flagged as that sound type; returns its media store uri.
     */
    private Uri store(AudioItem item, InputStream in, int type) throws IOException {
        // Any type other than ringtone or notification, such as 4, goes to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // The file name is the last path segment, so "tracks/a.mp3" gives "a.mp3"; a uri with no
        // slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName works from the extension and returns null for one it does not
        // know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of these three flags is true, the one matching the type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        OutputStream out;
        Uri sound;
        if (Build.VERSION.SDK_INT >= 29) {
            // Shared storage is written through the media store.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The file lands in the relative folder of the sound type, and its bytes are written
            // through the uri the insert returns.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = sound != null ? getContentResolver().openOutputStream(sound) : null;
        } else {
            // Before API 29 the file is written straight into the public folder, and DATA then
            // links the new media store row to that path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            // Creates the folder when it is missing; failing to create it ends the request as
            // ERROR.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies until read returns -1; with no output stream, nothing is copied.
            while (out != null && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing the input here means store owns the stream that open() created.
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return sound;
    }
}
