/*
 * Downloads are queued through IntentService and handled one at a time on its worker thread. Each
 * request broadcasts its outcome locally, tagged with its URI and path. Cancels bypass the queue:
 * onStartCommand records them on the main thread in cancelTimes. The download loop checks
 * cancelTimes between chunks, so a running download stops after its current chunk.
 */
package turtle.disco.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. CANCEL arrives through onStartCommand on
 * the main thread and stops every download of FROM_URI started no later than the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "turtle.disco.onlinemusic.in.extra.";
    private static final String ACTION_CANCEL = "turtle.disco.onlinemusic.in.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "turtle.disco.onlinemusic.in.FileDownloader.broadcast.";

    /** Time of the last cancel, by URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (uri != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP records Long.MAX_VALUE, which stops every download of
            // that URI, past or future.
            cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel at 1200 stops a download stamped 1000 but not one stamped 1500. A download with
        // no TIMESTAMP counts as 0, so any recorded cancel stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** A result broadcast with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME; DOWNLOADED passes on the autoplay extras. */
    private Intent result(String result, Intent request) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        if ("DOWNLOADED".equals(result)) {
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // Cancel intents also reach this queue through super.onStartCommand and are skipped here.
        // A request missing its URI or path ends with no broadcast.
        if (ACTION_CANCEL.equals(request.getAction()) || uri == null || path == null) {
            return;
        }
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code of 400 or more ends the request. A 404 sends ERROR with a message such as
            // "HTTP 404 Not Found".
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String refusedType : refused) {
                    // Only the reported type is lower-cased, so refused entries must be lower case
                    // to match. "text/html; charset=utf-8" matches the entry "text/html".
                    if (type.toLowerCase().startsWith(refusedType)) {
                        send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable content type: " + type));
                        return;
                    }
                }
            }
            // DOWNLOADING is sent once, after the status and type checks pass.
            send(result("DOWNLOADING", request));
            // The value is -1 when the server sends no length, and it is passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // The cancel check runs before each write. The partial file is closed and
                    // deleted, and only CANCELLED is sent.
                    if (isCancelled(uri, timestamp)) {
                        out.close();
                        file.delete();
                        send(result("CANCELLED", request));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress broadcasts a second
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        send(result("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // DOWNLOADED is sent only after both streams have closed, so the file is complete when
            // receivers see it.
            send(result("DOWNLOADED", request));
        } catch (Exception e) {
            // Any exception deletes the partial file and reports the exception text as the error.
            file.delete();
            send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                // The connection is disconnected on every path out of the try, including the early
                // returns.
                connection.disconnect();
            }
        }
    }
}
