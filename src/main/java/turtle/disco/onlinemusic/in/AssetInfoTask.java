/*
 * Reads track metadata from a slice of an asset file through MediaMetadataRetriever, building the
 * result with fromRetriever from TrackInfoTask. The listener is handed to TrackInfoTask unchanged.
 */
package turtle.disco.onlinemusic.in;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Offset and length pick the asset's bytes out of the shared file descriptor. A
            // runtime failure here or in fromRetriever returns null. The finally block releases
            // the retriever and closes the descriptor in every case, so the caller must not use it
            // again.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException | RuntimeException e) {
                // nothing left to do
            }
        }
    }
}
