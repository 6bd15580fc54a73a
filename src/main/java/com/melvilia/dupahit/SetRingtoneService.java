/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras. copyToSoundFolder places the file and returns its MediaStore uri, and
 * that uri becomes the default sound. Every non-null intent ends in exactly one broadcast,
 * whatever happens. The type picks both the public folder and which IS_* flag is set.
 */
package com.melvilia.dupahit;

import android.app.IntentService;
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
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound: copies its file into
 * the matching public folder, records the copy in MediaStore and makes it the default for
 * RINGTONE_TYPE. Reports RINGTONE_SET or ERROR by local broadcast, with RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.melvilia.dupahit.SetRingtoneService.";
    // intent extras
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    // broadcasts
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means the ringtone.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        // With no item, or an item without a uri, nothing is copied and ERROR is sent.
        if (item != null && item.uri != null) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToSoundFolder(item, folder, type));
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        final Intent msg = new Intent(set ? RINGTONE_SET : ERROR);
        // Every category on an intent must be in a receiver's filter, so listeners need
        // CATEGORY_DEFAULT in theirs to match.
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is sent back so a listener can tell which of the three sounds was set or
        // failed.
        msg.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    /**
     * Copies the item into the public folder for the type and records the copy in MediaStore;
     * returns its MediaStore uri. From Android 10 on, MediaStore makes the file in that folder and
     * the copy is written through it. Asset paths are relative to the playlist folder; other items
     * are read from their address.
     */
    private Uri copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the Ringtones folder, including a
        // value RingtoneManager does not define.
        final String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // The copy keeps the last path segment of the item uri. For example, "a/b/song.mp3" gives
        // "song.mp3", and an asset path without a scheme is split on "/" in the same way.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        // A missing or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        // For "song.mp3" the extension is "mp3", which maps to a MIME type. An unknown extension
        // gives null and leaves MIME_TYPE unset.
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For the three known types exactly one flag is true. For any other type all three are
        // false, even though the file goes into Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // IS_MUSIC is cleared so the copy is not listed with the user's music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // An asset is opened from the app's assets, under the playlist folder when one is given:
        // folder "pl" and uri "a.mp3" open "pl/a.mp3". Any other item is opened as a URL, so its
        // uri needs a scheme that URL accepts.
        final InputStream in = item.isAsset()
                ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        // The input stream is closed in finally on every path, including the IOExceptions thrown
        // below. copy closes the output stream.
        try {
            final Uri uri;
            // From Android 10 the file is placed by RELATIVE_PATH and written through the content
            // resolver. DATA is not set on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when no row could be made. Turning that into an IOException
                // makes onHandleIntent report ERROR.
                if (uri == null) {
                    throw new IOException("MediaStore did not record " + name);
                }
                // The row is made first, and its uri then gives the output stream for the file
                // MediaStore created.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Android 10 the file is written straight into the public directory, which
                // is created first when missing.
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                // A file with the same name already in the folder is overwritten.
                final File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // On this path the row is inserted only after the file is complete, and it points
                // at the file through its absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not record " + file);
                }
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks until read returns -1. The output is closed even when a
            // read or write throws, but closing the input is left to the caller.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
