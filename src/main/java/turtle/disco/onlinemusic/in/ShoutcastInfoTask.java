/*
 * Fetches the status page over HTTP in doInBackground and turns its single line into
 * StreamMetadata with parse. A non-200 reply, an I/O or runtime failure, or a malformed line each
 * give null.
 */
package turtle.disco.onlinemusic.in;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, 7.html, whose body is one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String url = params[0];
        HttpURLConnection conn = null;

        try {
            // The page name is joined with exactly one slash, whether or not the base URL already
            // ends in one.
            conn = (HttpURLConnection)new URL(url.endsWith("/") ? url + "7.html" : url + "/7.html").openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading are each capped at 15 seconds, so an unresponsive server ends
            // in a timeout exception and a null result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;

            // A cancel stops reading between chunks; the partial text is still parsed and usually
            // yields null.
            while (! isCancelled() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            in.close();
            return parse(out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection on every path, including the
                // early returns.
                conn.disconnect();
            }
        }
    }

    /** Returns null when the line has fewer than seven fields or a number doesn't parse. */
    static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }

        // Tags are stripped first because the line arrives wrapped in HTML. The limit of 7 keeps
        // commas inside the song title in the last field. Example: "<body>5,1,9,100,4,128,Artist -
        // Song, Live</body>" gives 5 current, status 1, peak 9, max 100, 4 unique, bitrate 128 and
        // title "Artist - Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // A line with fewer than six commas splits into fewer than seven fields.
        if (fields.length < 7) {
            return null;
        }

        StreamMetadata info = new StreamMetadata();

        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }

        // Only trimmed, so an empty song field gives an empty title rather than null.
        info.title = fields[6].trim();
        return info;
    }
}
