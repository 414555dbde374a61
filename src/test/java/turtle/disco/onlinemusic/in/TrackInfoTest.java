/*
 * Robolectric tests of the "Track info" dialog for a bundled tone, an online file and a live
 * stream. chooseTrackInfo() long-presses a row and picks the menu's first entry, which opens a
 * progress dialog, and trackInfo() then drains the queued work and returns the info dialog that
 * replaces it. Tags come from ShadowMediaMetadataRetriever. For the stream, row 3's uri is pointed
 * at a local HttpServer whose handler records the User-Agent and can block on the release latch.
 * tearDown() opens the latch and stops the server, so no request stays blocked after a test.
 */
package turtle.disco.onlinemusic.in;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The context menu's "Track info" for each kind of track, run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog joins its lines with the platform separator, so expected texts use it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    private String userAgent;
    /**
     * While hold is true the handler waits up to 5 seconds on this latch, keeping a request in
     * flight until the test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private boolean hold;

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTags() {
        // Maps every file descriptor to the key "asset", so the bundled tone, opened by
        // descriptor, finds the metadata added below.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A tag");
        // A bitrate of 705600 is shown as "705 kbps".
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        Dialog dialog = trackInfo(AppHost.launch(null).get(), 0);
        // The item's own title, a blank line, then the tag title.
        assertEquals("Tone A" + NL + NL + "Tone A tag", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 705 kbps"));
        assertEquals("A short 440 Hz tone", text(dialog, R.id.description_text));
    }

    @Test
    public void onlineTrackShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata("http://www.example.com/music/track3.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song Three");
        Dialog dialog = trackInfo(AppHost.launch(null).get(), 2);
        assertEquals("Track 3" + NL + NL + "Song Three", text(dialog, R.id.title_text));
        assertEquals("An online file", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatus() throws IOException {
        Audio533174 activity = AppHost.launch(null).get();
        // Fields are parsed in order: 3 current, status 1 ("Stream is online"), 9 peak, 100 max, 2
        // unique, 128 kbps, then the title.
        streamAt(serve("<html><body>3,1,9,100,2,128,Artist - Song, Live</body></html>"));
        Dialog dialog = trackInfo(activity, 3);
        // The status request is sent with this User-Agent header.
        assertEquals("Mozilla/5.0", userAgent);
        assertEquals("Example Radio" + NL + NL + "Artist - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableStatusPageOpensDialogWithoutStreamLines() throws IOException {
        Audio533174 activity = AppHost.launch(null).get();
        // The extra path makes the status request miss /7.html, so the server answers 404.
        streamAt(serve("1,1,1,1,1,128,unused") + "/missing/");
        Dialog dialog = trackInfo(activity, 3);
        assertEquals("Example Radio", text(dialog, R.id.title_text));
        // Null means the stream-status view is hidden, not empty.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingProgressCancelsTask() throws IOException {
        Audio533174 activity = AppHost.launch(null).get();
        // Held so the status request is still pending when the progress dialog is cancelled.
        hold = true;
        streamAt(serve("3,1,9,100,2,128,Song"));
        Dialog progress = chooseTrackInfo(activity, 3);
        assertTrue(progress.isShowing());
        progress.cancel();
        // The cancel is processed on the main looper before the request is allowed to finish.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        AppHost.run();
        assertFalse(progress.isShowing());
        // No info dialog opened after the cancel: the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationKeepsDialogAndTexts() {
        ShadowMediaMetadataRetriever.addMetadata("http://www.example.com/music/track3.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song Three");
        ActivityController<Audio533174> controller = AppHost.launch(null);
        Dialog before = trackInfo(controller.get(), 2);
        // Recreating the activity brings up a new dialog instance with the same texts.
        controller.recreate();
        AppHost.run();
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after != before && after.isShowing());
        assertEquals(text(before, R.id.title_text), text(after, R.id.title_text));
        assertEquals("An online file", text(after, R.id.description_text));
    }

    @Test
    public void parsesStatusLine() {
        // Tags are stripped and the trailing newline ignored; six numbers come first, and the
        // title keeps its own commas, "A, B,C".
        StreamMetadata info = ShoutcastInfoTask.parse("<html><body>3,0,9,100,2,64,A, B,C</body></html>\n");
        assertEquals("A, B,C", info.getTitle());
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        // Fewer than seven fields, or a non-numeric field, gives null.
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,9</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>x,1,9,100,2,64,Song</body></html>"));
    }

    /** Long-presses the row, chooses "Track info" and returns the progress dialog. */
    private static Dialog chooseTrackInfo(Audio533174 activity, int row) {
        AppHost.screen(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses "Track info", lets the task finish and returns the info dialog. */
    private static Dialog trackInfo(Audio533174 activity, int row) {
        Dialog progress = chooseTrackInfo(activity, row);
        AppHost.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog replaced the progress dialog rather than being the same window.
        assertTrue(dialog != progress && dialog.isShowing() && ! progress.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Gives null for a hidden view, so tests can tell a hidden section from an empty one.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private static void streamAt(String uri) {
        // Row 3 of the playlist the screen is showing now reads its status from the local server's
        // base URL.
        Audio533174_PlaylistManager.getCurrentPlaylist().getItem(3).uri = uri;
    }

    /** Serves the body as /7.html on 127.0.0.1, 404 elsewhere; returns the base URL. */
    private String serve(final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Recorded before any hold, so the header is seen even if the request is later
                // cancelled.
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                try {
                    if (hold) {
                        release.await(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // On interrupt the handler returns without sending a response.
                    return;
                }
                byte[] bytes = body.getBytes("UTF-8");
                boolean found = "/7.html".equals(exchange.getRequestURI().getPath());
                // A length of -1 sends headers with no body for the 404.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) {
                    out.write(bytes);
                }
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
