/*
 * Reads a remote track's metadata in doInBackground with MediaMetadataRetriever and converts it
 * with fromRetriever. A runtime failure while reading gives null.
 */
package turtle.disco.onlinemusic.in;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The overload with a header map is the one that takes a network URI; params[0] is
            // that address.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release can throw IOException, and errors there are ignored because the result has
            // already been chosen.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to do
            }
        }
    }
}
