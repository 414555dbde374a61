package turtle.disco.onlinemusic.in;

/**
 * Track info shown by the track info dialog: a title plus a Shoutcast server's status numbers.
 */
public class StreamMetadata {

    /**
     * Shared by every caller of empty(), so changing its fields changes it for all of them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    String title = "";
    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return (title != null) ? title : "";
    }
}
