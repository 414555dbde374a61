/*
 * Runs each request on the IntentService worker thread. It reads the track, its folder and the
 * ringtone type from the extras, copies the sound and sets it as the default, then sends a local
 * broadcast for success or error. setSound picks the target folder from the type and opens the
 * source (asset, HTTP link or local file) before it creates any destination. It then writes
 * through a MediaStore row on newer platforms, or on older ones writes a file and registers it
 * afterwards. Any exception counts as failure and is reported through the error broadcast.
 */
package turtle.disco.onlinemusic.in;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of the requested RingtoneManager type.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "turtle.disco.onlinemusic.in.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "turtle.disco.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "turtle.disco.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "turtle.disco.onlinemusic.in.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "turtle.disco.onlinemusic.in.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;

        // A null intent still ends in the error broadcast, because done stays false.
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra defaults to TYPE_RINGTONE.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            try {
                // A null item fails without calling setSound. Every exception, including network
                // and storage errors, becomes the error broadcast instead of ending the worker.
                done = item != null && setSound(item, folder, type);
            } catch (Exception e) {
                done = false;
            }
        }

        Intent localIntent = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws Exception {
        // Any type other than NOTIFICATION or ALARM, including unknown values, goes to the
        // Ringtones folder.
        String dirName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dirName = Environment.DIRECTORY_ALARMS;
        }

        // The last path segment becomes the file name; a URI with no path segments fails here,
        // before anything is opened.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            return false;
        }

        // The MIME type comes from the name's extension; when it can't be mapped, MIME_TYPE is
        // left unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Only the flag for the requested type is true, and IS_MUSIC is false, so MediaStore lists
        // the file as that kind of sound and not as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The source is opened first, so a missing track leaves nothing behind.
        HttpURLConnection connection = null;
        InputStream in;
        // Assets are read from folder + "/" + uri inside the app's assets. Links are fetched over
        // HTTP, and the connection is kept so it can be disconnected later. Anything else is read
        // as a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (item.hasLink()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }

        // From Android 10 on, MediaStore creates the file in the public folder and refuses a given
        // path (DATA); before, the file is written there first and then added with its path.
        Uri uri = null;
        // Set only on the older path, and later tells the code that the MediaStore row still has
        // to be inserted.
        File file = null;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            // The row, and with it the destination file, is created first; a null uri means
            // MediaStore refused it, and the request fails below.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // The mkdirs result is ignored; if the folder can't be made, FileOutputStream throws
            // and the request fails through the exception.
            dir.mkdirs();
            // An existing file with the same name is overwritten, since FileOutputStream truncates
            // it.
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
        }
        // The source is already open, so it is closed here; the finally block below is not reached
        // on this path.
        if (out == null) {
            in.close();
            return false;
        }

        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Runs even when copying fails, closing both streams and the connection, while the
            // exception still propagates to onHandleIntent.
            out.close();
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (file != null) {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
        }
        // On the newer path uri is the content Uri from the first insert. Changing a system
        // default sound needs the WRITE_SETTINGS permission; without it the call throws and the
        // error broadcast is sent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
