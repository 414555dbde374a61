package turtle.disco.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Loads the cache file FILENAME from the app's files and registers it with AudioCacheService.
 * The result broadcast carries back FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");
        String result = "CANCELLED";
        // A missing or empty FILENAME ends as CANCELLED, and an absent file as FILE_NOT_FOUND.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            result = "FILE_NOT_FOUND";
            if (file.exists()) {
                try {
                    AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                    result = "LOADED";
                } catch (Exception e) {
                    // Any failure to read or register, including a corrupt file, ends as ERROR.
                    result = "ERROR";
                }
            }
        }
        // The result is always broadcast, so receivers waiting on this request hear back even
        // after a failure.
        AudioCacheSaver.sendResult(this, "turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast." + result, intent);
    }
}
