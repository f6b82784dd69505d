/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent chooses the public
 * folder and MediaStore flag from the requested type, then opens the track through open(). From
 * Android 10 it inserts a MediaStore entry first and writes into it. On older versions it writes a
 * file first, then registers the file's path. The new entry then becomes the default sound for the
 * type. insert() and copy() serve both branches; copy closes the output stream, and onHandleIntent
 * closes the input. The result is reported only by local broadcast.
 */
package com.syvetro.hj.samiallah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: registers it in MediaStore
 * under the public folder for that sound type, writes the track there (an asset, or the downloaded
 * copy of a remote file) and makes it RingtoneManager's default. Broadcasts RINGTONE_SET (with
 * RINGTONE_TYPE) or ERROR (with ERROR_MESSAGE) locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.syvetro.hj.samiallah.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extras are keyed with PREFIX; a missing type falls back to TYPE_RINGTONE.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The ringtone folder and flag are the defaults; any type other than notification or
            // alarm keeps them.
            String directory = Environment.DIRECTORY_RINGTONES;
            String flag = MediaStore.Audio.Media.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
            }
            // The file name is the last path segment of the item's URI, e.g. "sounds/bell.mp3"
            // gives "bell.mp3". The MIME type is guessed from its extension and is null for an
            // unknown one.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(flag, true);
            // The track is opened before either branch, so a missing download fails before
            // anything is written or registered. The finally below closes it whatever happens.
            InputStream in = open(item, folder);
            Uri uri;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore gives each insert its own file in the type's public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = insert(values, name);
                    // copy() closes the MediaStore output stream once the data is written.
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // If the folder cannot be created, the FileOutputStream below throws
                    // FileNotFoundException, which is reported as ERROR.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // An existing file of the same name is overwritten.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // A file set before under the same path is registered anew.
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                    // The insert comes after the delete, so the path has only the new row.
                    uri = insert(values, name);
                }
            } finally {
                in.close();
            }
            // The new entry's URI becomes the system default for this type only.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Each category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from folder/uri, a remote file from its downloaded copy.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read from inside the folder, e.g. folder "audio" and uri "bell.mp3" open
        // "audio/bell.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // A null cache and an uncached URI both end in FileNotFoundException, which onHandleIntent
        // reports as ERROR.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        throw new FileNotFoundException("Not downloaded: " + item.uri);
    }

    private Uri insert(ContentValues values, String name) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The resolver returns null when it refuses the row; turning that into an IOException
        // sends ERROR instead of writing to a null URI.
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        return uri;
    }

    /**
     * Closes only the output stream; the caller owns and closes the input stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
