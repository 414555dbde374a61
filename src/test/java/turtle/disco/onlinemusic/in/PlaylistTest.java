/*
 * Robolectric tests of the playlist screen Audio533174 and its manager service. They check the
 * rows shown, the JSON file saved under the app's files dir, the status
 * Audio533174_PlaylistManager reports and the modes kept in SharedPreferences. Within one test the
 * saved file persists across launches. store() edits that file's first title and its timestamp,
 * which lets a test force a fresh, stale, missing or broken load. The lower-level tests build a
 * Playlist from the string-array resources and step it with next() and previous() under each order
 * and repeat mode. Asserts on queued work follow AppHost.run().
 */
package turtle.disco.onlinemusic.in;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Name of the saved playlist in the files dir, used by file() and passed as the FILENAME extra
     * of SAVE and LOAD intents.
     */
    private static final String FILE = "Audio533174_playlist.json";
    /**
     * Actions are formed by appending SAVE, LOAD, CANCEL or EXPAND to this prefix.
     */
    private static final String PREFIX = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.action.";
    private static final String EXTRA = "turtle.disco.onlinemusic.in.PlaylistManager.extra.";
    /**
     * Preferences file in which the screen stores REPEAT_MODE and PLAYLIST_MODE as enum-name
     * strings.
     */
    private static final String PREFS = "turtle.disco.onlinemusic.in.AudioActivity";
    /**
     * One day in milliseconds; a file aged 2 * DAY is treated as stale, while one aged 60000 ms
     * still loads.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    private File file() {
        return new File(app.getFilesDir(), FILE);
    }

    private PlaylistStatus status() {
        // Reads the status the manager last recorded, so each call sees the outcome of the most
        // recent SAVE, LOAD or EXPAND.
        return Audio533174_PlaylistManager.readStatus(app);
    }

    /** Rewrites the saved list's first title and its age. */
    private void store(String title, long age) throws Exception {
        // Needs a saved file whose "items" array has at least one object, since readAllBytes and
        // getJSONObject(0) throw otherwise.
        JSONObject o = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
        o.getJSONArray("items").getJSONObject(0).put("title", title);
        // The timestamp is set to now minus age, so load judges the file to be that old.
        o.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file().toPath(), o.toString().getBytes("UTF-8"));
    }

    private static String rows(Audio533174 a) {
        // (?s) lets "controls.*" run to the end of the dump, so only the "row N: ..." lines are
        // left to compare.
        return AppHost.screen(a).replaceAll("(?s)title: [^\n]*\n|controls.*", "");
    }

    /** Position of the row shown in bold, -1 when none. */
    private static int marked(Audio533174 a) {
        // The dump is discarded; the call comes before the list's children are read, as in rows().
        AppHost.screen(a);
        RecyclerView list = a.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            Typeface t = ((TextView)list.getChildAt(i).findViewById(R.id.title)).getTypeface();
            // A null typeface counts as not bold; the first bold child gives the result.
            if (t != null && (t.getStyle() & Typeface.BOLD) != 0) {
                return i;
            }
        }
        return -1;
    }

    private static void close(ActivityController<Audio533174> c) {
        // Lifecycle is taken down in order, then queued work is drained so it is done before the
        // test edits the file or launches again.
        c.pause().stop().destroy();
        AppHost.run();
    }

    private Playlist built() {
        Playlist.Builder b = new Playlist.Builder(app);
        // Asset folder of the bundled tones; with the four resource arrays it yields the same four
        // items the first launch shows.
        b.path = "Audio533174/playlist_974066_271569_533174";
        b.setTracks(array(R.array.Audio533174_track_files), array(R.array.Audio533174_track_titles),
                array(R.array.Audio533174_track_descriptions), array(R.array.Audio533174_track_types));
        return b.build();
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    @Test
    public void firstStartExpandsSavesAndShowsRows() {
        // No saved file exists yet, so the launch expands the resource arrays instead of loading.
        Audio533174 a = AppHost.launch(null).get();
        assertEquals("row 0: Tone A | A short 440 Hz tone | \nrow 1: Tone B | A short 660 Hz tone | \n"
                + "row 2: Track 3 | An online file | \nrow 3: Example Radio | A live radio stream | \n", rows(a));
        assertTrue(file().exists());
        assertEquals(PlaylistStatus.SAVED, status());
        MenuItem refresh = ReflectionHelpers.getField(a, "refreshItem");
        // A null action view means the refresh progress indicator is not showing once expansion is
        // done.
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void laterStartLoadsWithStoredModesAndStaleFileExpands() throws Exception {
        ActivityController<Audio533174> c = AppHost.launch(null);
        // Modes are written straight to preferences; the next launch applies them to the playlist
        // it loads.
        c.get().getSharedPreferences(PREFS, 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        close(c);
        // One minute old keeps the file fresh, so "Stored A" in row 0 proves the rows came from
        // the file and not from a new expansion.
        store("Stored A", 60000);
        c = AppHost.launch(null);
        assertTrue(rows(c.get()).startsWith("row 0: Stored A | "));
        Playlist p = Audio533174_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(Playlist.RepeatMode.ALL_TRACKS, Playlist.Order.SHUFFLE, 4),
                Arrays.asList(p.repeatMode, p.order, p.size()));
        close(c);
        // At two days the file is stale, so the launch expands again and row 0 is back to "Tone
        // A".
        store("Stored B", 2 * DAY);
        assertTrue(rows(AppHost.launch(null).get()).startsWith("row 0: Tone A | "));
    }

    @Test
    public void refreshMenuExpandsAgain() {
        Audio533174 a = AppHost.launch(null).get();
        // With the file gone, a restored file after the refresh proves that the refresh expanded
        // and saved anew.
        assertTrue(file().delete());
        shadowOf(a).clickMenuItem(R.id.refresh);
        MenuItem refresh = ReflectionHelpers.getField(a, "refreshItem");
        // The action view is set while expansion is still queued and is cleared by the time it has
        // run.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        AppHost.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertTrue(file().exists());
        assertTrue(rows(a).contains("row 3: Example Radio"));
    }

    @Test
    public void prevNextAndModeButtonsWithNothingPlaying() {
        Audio533174 a = AppHost.launch(null).get();
        SharedPreferences prefs = a.getSharedPreferences(PREFS, 0);
        // No row is current at launch; next then selects row 0, a second next selects row 1, and
        // prev goes back to row 0.
        assertEquals(-1, marked(a));
        a.findViewById(R.id.next).performClick();
        AppHost.run();
        assertEquals(0, marked(a));
        a.findViewById(R.id.next).performClick();
        AppHost.run();
        assertEquals(1, marked(a));
        a.findViewById(R.id.prev).performClick();
        AppHost.run();
        assertEquals(0, marked(a));

        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // Colour filter with shuffle off, kept to check that it changes when on and returns when
        // turned off.
        Object off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());

        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // A tap steps OFF to ONE_TRACK; from ALL_TRACKS, set by the menu, a tap goes to OFF.
        repeat.performClick();
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void saveLoadStaleRoundTrip() throws Exception {
        // The service is built directly so onHandleIntent runs synchronously on the test thread.
        Audio533174_PlaylistManager m = Robolectric.buildService(Audio533174_PlaylistManager.class).create().get();
        Playlist p = built();
        p.items.get(0).artist = "Artist";
        p.items.get(0).year = "2001";
        p.order = Playlist.Order.SHUFFLE;
        // Shuffling after setting the order gives a shuffleOrder that must survive the round trip.
        p.shuffle();
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        Audio533174_PlaylistManager.setCurrentPlaylist(p);
        m.onHandleIntent(new Intent(PREFIX + "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so that a passing check after LOAD shows the playlist came from the file.
        Audio533174_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent(PREFIX + "LOAD").putExtra(EXTRA + "FILENAME", FILE);
        m.onHandleIntent(load);
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist q = Audio533174_PlaylistManager.getCurrentPlaylist();
        assertTrue(q.isSame(p));
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Arrays.asList(p.folder, p.order, p.repeatMode, 2),
                Arrays.asList(q.folder, q.order, q.repeatMode, q.getCurrentIndex()));

        // Aging the file two days makes the same LOAD intent report STALE and leave the current
        // playlist untouched.
        store("Old", 2 * DAY);
        m.onHandleIntent(load);
        assertEquals(PlaylistStatus.STALE, status());
        assertSame(q, Audio533174_PlaylistManager.getCurrentPlaylist());
        // The intent from createLoadIntent does install the stale file's playlist, as the "Old"
        // title shows, unlike the hand-built LOAD above.
        m.onHandleIntent(Audio533174_PlaylistManager.createLoadIntent(m, FILE));
        assertEquals("Old", Audio533174_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        m.onHandleIntent(new Intent(load).putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // A lone "{" is not valid JSON, so the file exists but parsing fails.
        Files.write(file().toPath(), "{".getBytes("UTF-8"));
        m.onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expansionAndCancellation() {
        String[] files = array(R.array.Audio533174_track_files);
        String[] titles = array(R.array.Audio533174_track_titles);
        String[] types = array(R.array.Audio533174_track_types);
        // Id "list", source "source"; the expander waits until expand is called.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("list", "source");
        assertEquals(Playlist.PlaylistExpander.ExpanderState.WAITING, e.state);
        Playlist p = e.expand(files, titles, null, types).build();
        assertFalse(e.isCancelled());
        // The id is also used as the folder, and the source is carried through unchanged.
        assertEquals(Arrays.asList("list", "list", "source", 4), Arrays.asList(p.id, p.folder, p.source, p.size()));
        // Row 0 is a bundled asset without a link, row 2 an online file that can be downloaded,
        // and row 3 a live stream with a link that cannot.
        assertTrue(p.getItem(0).isAsset() && !p.getItem(0).hasLink());
        assertTrue(p.getItem(2).isDownloadable() && !p.getItem(2).type.isLiveStream());
        assertTrue(p.getItem(3).hasLink() && p.getItem(3).type.isLiveStream() && !p.getItem(3).isDownloadable());

        Playlist.PlaylistExpander c = new Playlist.PlaylistExpander("list", null);
        // Cancelling before expand makes build() give an empty playlist and leaves isCancelled
        // true.
        c.cancel();
        assertEquals(0, c.expand(files, titles, null, types).build().size());
        assertTrue(c.isCancelled());

        // the manager: an expand queued behind a cancel, in a new instance (the last one stopped itself)
        AppHost.launch(null);
        AppHost.services.remove(Audio533174_PlaylistManager.class);
        app.startService(new Intent(PREFIX + "CANCEL", null, app, Audio533174_PlaylistManager.class));
        app.startService(new Intent(PREFIX + "EXPAND", null, app, Audio533174_PlaylistManager.class));
        AppHost.run();
        // The CANCEL sent first still applies to the EXPAND queued after it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /** Walks the list from no current track with next(mode), giving the indexes visited. */
    private static String walk(Playlist p, Playlist.AdvanceMode mode, int steps) {
        // Starts with no current track, so the first next() selects the first track of the active
        // order.
        p.setCurrentIndex(-1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            // A "!" is written before the index whenever next() returns false, e.g. "0123!3" means
            // it stopped and stayed on 3.
            out.append(p.next(mode) ? "" : "!").append(p.getCurrentIndex());
        }
        return out.toString();
    }

    @Test
    public void nextAndPreviousUnderEachOrderAndRepeatMode() {
        Playlist p = built();
        // Under the default repeat mode a track ending at the last item stops there, while a
        // manual next wraps from 3 to 0.
        assertEquals("0123!3", walk(p, Playlist.AdvanceMode.TRACK_ENDED, 5));
        assertEquals("01230", walk(p, Playlist.AdvanceMode.MANUAL, 5));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same track when it ends but lets a manual next move on.
        assertEquals("000", walk(p, Playlist.AdvanceMode.TRACK_ENDED, 3));
        assertEquals("012", walk(p, Playlist.AdvanceMode.MANUAL, 3));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("012301", walk(p, Playlist.AdvanceMode.TRACK_ENDED, 6));
        // Under ALL_TRACKS, previous from index 0 wraps to the last index, 3.
        p.setCurrentIndex(0);
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());

        p.order = Playlist.Order.SHUFFLE;
        // A fixed order 2,0,3,1: steps follow these positions, and ALL_TRACKS wraps back to 2.
        p.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        assertEquals("20312", walk(p, Playlist.AdvanceMode.TRACK_ENDED, 5));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off the walk stops on 1, the last entry of the shuffle order.
        assertEquals("2031!1", walk(p, Playlist.AdvanceMode.TRACK_ENDED, 5));
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // From 2, first in the shuffle order, previous wraps to 1, the last entry.
        p.previous();
        assertEquals(1, p.getCurrentIndex());

        p.shuffleOrder = null;
        // A null shuffleOrder is rebuilt on next(); the sort check shows it is a permutation of 0
        // to 3.
        p.next(Playlist.AdvanceMode.MANUAL);
        Integer[] order = p.shuffleOrder.toArray(new Integer[0]);
        Arrays.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3), Arrays.asList(order));

        p.items.clear();
        // With no items neither next() nor previous() succeeds.
        assertFalse(p.next(Playlist.AdvanceMode.MANUAL) || p.previous());
    }
}
