/*
 * Per-URL cache state kept by AudioCacheMap; each empty() call returns a fresh item, so edits to
 * it reach no map.
 */
package turtle.disco.onlinemusic.in;

public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    /** Path of the cached file. */
    public String filename;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public int position;

    static CacheItem empty() {
        return new CacheItem();
    }
}
