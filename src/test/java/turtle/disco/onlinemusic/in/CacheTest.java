/*
 * Runs the cache service through the item context menu of the app that AppHost launches, against a
 * real HTTP server on 127.0.0.1. It checks stored status, files on disk, broadcasts and the
 * download counter. Each test points playlist item 2 at a server path, and the path chooses the
 * answer: /missing.mp3 gets a 404, /page.mp3 is sent as text/html, /slow.mp3 trickles out in
 * chunks, and any other path returns BODY as audio/mpeg. The handler records every request's
 * Accept header, so tests can both read the header and count requests.
 */
package turtle.disco.onlinemusic.in;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * setUp fills it with 7, so a saved file can be compared byte for byte with what was served.
     */
    private static final byte[] BODY = new byte[20000];
    private HttpServer server;
    /**
     * Opened once the first /slow.mp3 chunk is flushed, so a test can wait until a transfer is
     * under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Gets one entry per request, 404s included, in arrival order, and the entry is null when the
     * header was absent.
     */
    private final List<String> seen = new ArrayList<>();
    private Application app;
    private Audio533174 activity;
    private String uri;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BODY, (byte) 7);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and point() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                seen.add(exchange.getRequestHeaders().getFirst("Accept"));
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
                // For /slow.mp3 the announced length of 1,000,000 is far more than the 250 × 1000
                // bytes the loop can write, so that download can never complete.
                exchange.sendResponseHeaders(200, path.equals("/slow.mp3") ? 1000000 : BODY.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    if (path.equals("/slow.mp3")) {
                        // trickles until the client hangs up, at most 5 s
                        for (int i = 0; i < 250; i++) {
                            out.write(BODY, 0, 1000);
                            out.flush();
                            slowStarted.countDown();
                            Thread.sleep(20);
                        }
                    } else {
                        out.write(BODY);
                    }
                } catch (Exception e) {
                    // client gone
                }
                // This also runs after a write failed because the client hung up.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Each call launches a fresh app, so a second call in the same test acts as a restart that
     * must reload the cache from audio_cache.dat.
     */
    private void start(String path) {
        activity = AppHost.launch(null).get();
        point(path);
    }

    /**
     * Only item 2 is repointed, which is why the tests use row 2 for server downloads; uri keeps
     * the full URL, which the cache uses as the item's key.
     */
    private void point(String path) {
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(2).uri = uri;
    }

    private AudioCacheService cache() {
        return ReflectionHelpers.getField(activity, "cacheService");
    }

    private AudioService audio() {
        return ReflectionHelpers.getField(activity, "audioService");
    }

    /** Chooses the entry of the row's context menu, if offered, and runs what follows. */
    private boolean choose(int group, int row, boolean run) {
        // Builds the menu as the activity would for that row and selects the first entry with the
        // given group id. It returns false when the row's menu has no such entry, which tests use
        // to check when an entry is hidden. With run false, the intents the choice started stay
        // queued for the test to inspect or hand over itself.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                if (run) {
                    AppHost.run();
                }
                return true;
            }
        }
        return false;
    }

    private List<Intent> listen(String action) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // The faked broadcasts carry the default category, and a filter matches an intent only if
        // it lists every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                // It notes on each received intent the progress maximum of the download
                // notification at that moment, or -1 when none is posted.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                intent.putExtra("shown", n != null ? n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) : -1);
            }
        }, filter);
        return got;
    }

    @Test
    public void downloadSavesAndLoadsBack() throws IOException {
        start("/track3.mp3");
        List<Intent> progress = listen("turtle.disco.onlinemusic.in.FileDownloader.broadcast.PROGRESS");
        assertTrue(choose(12, 2, true));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getItem(uri).status);
        File file = new File(cache().getItemPath(uri));
        assertEquals(new File(cache().currentCache.getDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", seen.get(0));
        assertEquals(BODY.length, progress.get(0).getIntExtra("shown", 0));
        assertTrue(activity.getFileStreamPath("audio_cache.dat").exists());

        // Second launch, to check that the saved map brings back the same file path.
        start("/track3.mp3");
        assertTrue(cache().isItemCached(uri));
        assertEquals(file.getPath(), cache().getItemPath(uri));
        // a cached file is not fetched again, and counts as no download; overwrite fetches it anew
        assertTrue(cache().queueDownload(uri));
        assertEquals(0, active(cache()));
        // Once the item is cached, group 12 is no longer offered for the row, while group 19 is.
        assertFalse(choose(12, 2, false));
        assertTrue(choose(19, 2, false));
        assertTrue(cache().downloadFile(uri, true, false, null));
        // The intent that downloadFile queued is read directly; it must carry the overwrite flag.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("turtle.disco.onlinemusic.in.extra.OVERWRITE", false));
    }

    @Test
    public void downloadAndPlay() {
        start("/track3.mp3");
        assertTrue(choose(11, 2, true));
        // Lets the player's clock move; the checks show playback from the cached file rather than
        // from a stream.
        AppHost.pass(100);
        assertTrue(cache().isItemCached(uri));
        assertEquals(uri, audio().getCurrentItem().uri);
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void cancelWhileRunning() throws InterruptedException {
        start("/slow.mp3");
        // Run is false so that the download intent stays queued. The test hands it over itself
        // rather than through AppHost.run, which waits for service work to finish and would sit
        // through the whole slow transfer.
        assertTrue(choose(12, 2, false));
        Intent download = shadowOf(app).getNextStartedService();
        AppHost.service(download.getComponent()).onStartCommand(download, 0, 1);
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // Polls for up to 200 × 10 ms, idling the main looper so that status updates posted there
        // get applied.
        for (int i = 0; i < 200 && cache().getItem(uri).status != CacheItem.CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String path = cache().getItemPath(uri);
        // A partial file already exists, so the cancel below has to delete it.
        assertTrue(new File(path).exists());
        assertTrue(choose(13, 2, true));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(uri).status);
        assertFalse(new File(path).exists());
        assertFalse(cache().isItemCached(uri));
        // After a cancel, the row no longer offers group 13.
        assertFalse(choose(13, 2, false));
    }

    @Test
    public void deleteFromCache() {
        start("/track3.mp3");
        // Group 19 is not offered before the item has been downloaded.
        assertFalse(choose(19, 2, false));
        choose(12, 2, true);
        String path = cache().getItemPath(uri);
        assertTrue(choose(19, 2, true));
        assertFalse(new File(path).exists());
        assertFalse(cache().isItemCached(uri));
        // Deleting the file keeps the item but sets its status back to READY.
        assertEquals(CacheItem.CacheStatus.READY, cache().getItem(uri).status);
    }

    @Test
    public void rewindToStart() {
        start("/track3.mp3");
        choose(12, 2, true);
        choose(14, 2, true);
        // The item is downloaded and then played for 1500 ms, so it has a stored position above 0
        // to reset.
        AppHost.pass(1500);
        assertTrue(audio().getPosition() > 0);
        assertTrue(choose(18, 2, true));
        assertEquals(0, audio().getPosition());

        String other = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getUri(0);
        // Row 0 gets no group 18 entry until its item has a stored position; after 4000 is set,
        // choosing it resets the position to 0.
        assertFalse(choose(18, 0, false));
        cache().setPosition(other, 4000);
        assertTrue(choose(18, 0, true));
        assertEquals(0, cache().getItem(other).position);
    }

    @Test
    public void refusedAnswersAndNoConnection() {
        start("/page.mp3");
        List<Intent> errors = listen("turtle.disco.onlinemusic.in.AudioCache.broadcast.ERROR");
        choose(12, 2, true);
        // A text/html answer is refused: the status becomes ERROR, the error message names the
        // type, and no file is left behind.
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(uri).status);
        assertTrue(errors.get(0).getStringExtra("turtle.disco.onlinemusic.in.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache().getItemPath(uri)).exists());

        point("/missing.mp3");
        choose(12, 2, true);
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(uri).status);
        assertTrue(errors.get(1).getStringExtra("turtle.disco.onlinemusic.in.extra.ERROR_MESSAGE").contains("404"));

        // With no active network, the choice still returns true, but the item is never added. seen
        // stays at the two earlier requests, the counter stays at 0, and the service leaves the
        // foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        point("/track3.mp3");
        assertTrue(choose(12, 2, true));
        assertFalse(cache().hasItem(uri));
        assertEquals(2, seen.size());
        assertEquals(0, active(cache()));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteOldCacheFile() throws IOException {
        AudioCacheMap old = new AudioCacheMap(null);
        // The old map keeps a retained entry under the older file name, which the launch must
        // merge into the current cache.
        old.setPath("http://old/a.mp3", "/old/a.mp3");
        old.setRetained("http://old/a.mp3", true);
        File oldFile = app.getFileStreamPath("Audio533174_cache.dat");
        // The app's files directory may not exist yet in a fresh test app, so it is created before
        // the write.
        oldFile.getParentFile().mkdirs();
        AudioCacheMap.write(old, oldFile);

        start("/track3.mp3");
        assertTrue(cache().isItemCached("http://old/a.mp3"));
        assertFalse(oldFile.exists());
        // After merging, the old file is deleted, and wasNotFound then reports that name as
        // absent.
        assertTrue(AudioCacheService.wasNotFound(app, "Audio533174_cache.dat"));
        // Destroying the service writes its map, so the merged path must turn up in
        // audio_cache.dat.
        cache().onDestroy();
        AppHost.run();
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"));
        assertEquals("/old/a.mp3", saved.getPath("http://old/a.mp3"));
    }

    private static int active(AudioCacheService service) {
        // Reads the service's private counter of pending downloads.
        return ReflectionHelpers.getField(service, "activeDownloads");
    }

    private void downloader(String result, String from, String cacheFile) {
        // Fakes the downloader's result broadcast, carrying the source URL, a fixed target path
        // and the cache file the result belongs to.
        Intent intent = new Intent("turtle.disco.onlinemusic.in.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", from);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.TO_PATH", "/x/b.mp3");
        intent.putExtra("turtle.disco.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", cacheFile);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so the looper is idled to deliver the
        // broadcast before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** activeDownloads and pendingUrls: counted once per URL, only for tracked downloads, never below 0. */
    @Test
    public void pendingDownloadCount() throws IOException {
        start("/track3.mp3");
        AudioCacheService service = cache();
        assertTrue(service.queueDownload(uri));
        // Queuing the same URL twice still counts it once.
        assertTrue(service.queueDownload(uri));
        assertEquals(1, active(service));

        // finished download of another cache file: written there by the updater, not counted here
        downloader("DOWNLOADED", "http://other/b.mp3", "other.dat");
        assertEquals(1, active(service));
        assertFalse(service.hasItem("http://other/b.mp3"));

        // This runs the queued download of uri to the end, after which the counter drops to 0 and
        // the service leaves the foreground.
        AppHost.run();
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("other.dat")).isCached("http://other/b.mp3"));
        assertEquals(0, active(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.isItemCached(uri));

        // A cancel for a URL that is no longer pending leaves the counter at 0 rather than going
        // to -1.
        downloader("CANCELLED", uri, "audio_cache.dat");
        assertEquals(0, active(service));
    }
}
