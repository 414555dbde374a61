/*
 * Handles SET_DOWNLOADED by marking KEY as retained and DOWNLOADED at PATH, then saving the whole
 * map. It edits the map registered under AUDIO_CACHE_FILENAME when there is one; otherwise it
 * edits the map read from that file, or a new one. Every request ends with a SAVED, ERROR or
 * CANCELLED broadcast that carries the request's extras.
 */
package turtle.disco.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves
 * that file. Started with startForegroundService, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.KEY");
        String result = "CANCELLED";
        // A different action, an empty or missing file name, or a missing key skips the update and
        // reports CANCELLED.
        if ("turtle.disco.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null) {
            try {
                File file = getFileStreamPath(filename);
                // The registered map comes first, so the file is written from the same state the
                // running service holds.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                // A missing PATH stores null, and write turns it into "".
                cache.setPath(key, intent.getStringExtra("turtle.disco.onlinemusic.in.extra.PATH"));
                cache.setRetained(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheMap.write(cache, file);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.sendResult(this, "turtle.disco.onlinemusic.in.AudioCacheUpdater.broadcast." + result, intent);
        // stopForeground(true) also removes the notification that startForeground put up.
        stopForeground(true);
    }
}
