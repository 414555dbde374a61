/*
 * Cache operations keyed by a track's original URL, plus a listener for status changes, which
 * AudioCacheMap calls once its lock is released.
 */
package turtle.disco.onlinemusic.in;

import android.app.PendingIntent;

public interface CacheManager {
    CacheItem getItem(String originalUrl);

    boolean hasItem(String originalUrl);

    boolean isItemCached(String originalUrl);

    String getItemPath(String originalUrl);

    boolean queueDownload(String originalUrl);

    boolean downloadFile(String originalUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String originalUrl);

    interface StatusListener {
        void onStatusChanged(String originalUrl, CacheItem.CacheStatus status);
    }
}
