/*
 * Base for background tasks that build a StreamMetadata and pass it, once done, to an optional
 * listener on the main thread. Subclasses must supply doInBackground, and they can fill the result
 * from a prepared MediaMetadataRetriever with fromRetriever.
 */
package turtle.disco.onlinemusic.in;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // A task made without a listener still runs, and its result is dropped.
        if (listener != null) {
            listener.onTrackInfo(result);
        }
    }

    /** Reads title and bitrate (bits/s, given as kbps) from a retriever whose data source is set. */
    static StreamMetadata fromRetriever(MediaMetadataRetriever retriever) {
        StreamMetadata info = new StreamMetadata();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

        if (bitrate != null) {
            try {
                // Integer division drops the remainder, so "128000" gives 128 and "999" gives 0.
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // A value that does not parse, or does not fit in an int, becomes 0 instead of
                // failing the task.
                info.bitrate = 0;
            }
        }

        return info;
    }
}
