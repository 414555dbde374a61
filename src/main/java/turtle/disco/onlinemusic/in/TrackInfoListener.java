package turtle.disco.onlinemusic.in;

/**
 * Receives the outcome of a TrackInfoTask once that task's run completes.
 */
public interface TrackInfoListener {
    /** Called on the main thread with the task's result, null when it failed. */
    void onTrackInfo(StreamMetadata result);
}
