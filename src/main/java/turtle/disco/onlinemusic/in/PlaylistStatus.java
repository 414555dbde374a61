package turtle.disco.onlinemusic.in;

/** Status of the playlist manager's load, save and expand operations. */
public enum PlaylistStatus {
    /**
     * Each load, save and expand step has its own in-progress, done and error value.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
