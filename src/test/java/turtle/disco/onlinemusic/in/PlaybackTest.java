/*
 * Drives playback through the activity's rows, buttons, menu items and seek bar, and checks both
 * the service's state and the control texts. Every action is followed by AppHost.run so that
 * started services and background work finish first. Time moves only through AppHost.pass, and
 * each track lasts AppHost.TRACK_MILLIS, 5000 ms, on the shadow player.
 */
package turtle.disco.onlinemusic.in;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Audio533174 activity;

    private void start(Intent extras) {
        activity = AppHost.launch(extras).get();
    }

    private AudioService service() {
        // Returns the one instance AppHost created and handed every intent to.
        return (AudioService) AppHost.services.get(AudioService.class);
    }

    private void tapRow(int position) {
        // screen() measures and lays out the list; without that, no view holder exists for the
        // position and the lookup below would find nothing.
        AppHost.screen(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // the player's clock runs on a little while the host hands over intents
    private static void assertNear(int expected, int actual) {
        // The margin is 500 ms either way, so an expected 2000 accepts anything from 1501 to 2499.
        assertTrue(actual + " vs " + expected, Math.abs(actual - expected) < 500);
    }

    @Test
    public void tappingRowPlaysIt() {
        start(null);
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        // The total time shows the 5000 ms track length, formatted as "0:05".
        assertEquals("0:05", text(R.id.time_total));
        AppHost.pass(2500);
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertNear(2000, progress);
        // The current time label must show the seek bar's own progress, formatted the same way.
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        start(null);
        tapRow(1);
        AppHost.pass(1000);
        click(R.id.pause);
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        assertTrue(service().isPaused());
        Set<Integer> seen = new HashSet<>();
        // Over four 500 ms steps while paused, the current time label must show two different
        // visibilities, which means it blinks.
        for (int i = 0; i < 4; i++) {
            AppHost.pass(500);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Tone B", service().getNowPlayingText());
        // The position barely moves during the 2 s pause, so it is still near the 1000 ms played
        // before it.
        assertNear(1000, service().getPosition());
        assertTrue(shows(R.id.time_current) && shows(R.id.pause));
    }

    @Test
    public void menuStopResetsControls() {
        start(null);
        tapRow(0);
        AppHost.pass(2000);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void nextAndPreviousFollowPlayOrder() {
        start(null);
        tapRow(0);
        // Playing from Tone A at index 0, next goes to index 1. Prev twice then goes to index 0
        // and wraps to index 3, the radio stream.
        click(R.id.next);
        assertEquals("Tone B", service().getNowPlayingText());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Example Radio", text(R.id.track_title));
        assertTrue(service().isPlaying() && service().isStreaming());

        menu(R.id.shuffle_mode_on);
        Playlist p = service().getPlaylist();
        // In shuffle mode the order follows shuffleOrder: next goes from entry 0 to entry 1, and
        // prev twice goes back to entry 0 and then wraps to entry 3, the last of the four.
        int first = p.shuffleOrder.get(0);
        tapRow(first);
        click(R.id.next);
        assertEquals(p.getItem(p.shuffleOrder.get(1)), service().getCurrentItem());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(p.getItem(p.shuffleOrder.get(3)), service().getCurrentItem());
        assertTrue(service().isPlaying());
    }

    @Test
    public void draggingSeekBarSeeks() {
        start(null);
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The track between the paddings is 1000 px wide, so a touch at 600 px means 60% of 5000
        // ms, which is 3000 ms, shown as "0:03".
        bar.layout(0, 0, 1000 + bar.getPaddingLeft() + bar.getPaddingRight(), 40);
        long now = SystemClock.uptimeMillis();
        float x = bar.getPaddingLeft() + 600;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 20, 0));
        AppHost.run();
        assertNear(3000, service().getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void endOfTracksFollowsRepeatMode() {
        start(null);
        tapRow(2);
        // With repeat off, the end of Track 3 moves on to Example Radio, and the end of that last
        // item stops playback.
        AppHost.pass(5000);
        assertEquals("Example Radio", service().getNowPlayingText());
        AppHost.pass(5000);
        assertTrue(service().isStopped());
        assertTrue(shows(R.id.play));

        menu(R.id.repeat_mode_all);
        // With repeat all, the end of the last item, index 3, wraps to Tone A at index 0. With
        // repeat single, Tone A then starts again at index 0.
        tapRow(3);
        AppHost.pass(5000);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(service().isPlaying());

        menu(R.id.repeat_mode_single);
        AppHost.pass(5000);
        assertEquals("Tone A", service().getNowPlayingText());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    @Test
    public void autoPlayTrackExtraPlaysIt() {
        // Launching with this extra set to 1 starts index 1 playing, which is Tone B.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
    }

    @Test
    public void failingTrackShowsError() {
        start(null);
        // Setting the data source for Track 3's URL now throws, so tapping its row must stop
        // playback and show the error title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://www.example.com/music/track3.mp3"),
                new IOException("unreachable"));
        tapRow(2);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Track 3", text(R.id.track_title));
        assertTrue(shows(R.id.play));

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        // The radio stream opens normally and reports an error 1000 ms into play, so after 1500 ms
        // playback has stopped and the error title is shown.
        broken.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.com:8000/"), broken);
        tapRow(3);
        AppHost.pass(1500);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Example Radio", text(R.id.track_title));
    }

    @Test
    public void playWaitsForItsPlaylistToLoad() {
        ActivityController<Audio533174> controller = AppHost.launch(null);
        controller.pause().stop();
        AppHost.run();
        AudioService s = service();
        String id = s.getPlaylist().id;
        // With no playlist set, the play intent carries the playlist id and a pending intent to
        // load it. The service must load the playlist with that id and then play index 1.
        s.setPlaylist(null);
        Intent load = Audio533174_PlaylistManager.createLoadIntent(s, "Audio533174_playlist.json");
        Intent play = new Intent(s.getPlayAction(), null, s, AudioService.class)
                .putExtra("turtle.disco.onlinemusic.in.extra.TRACK_INDEX", 1)
                .putExtra("turtle.disco.onlinemusic.in.extra.PLAYLIST_ID", id)
                .putExtra("turtle.disco.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(s, 1, load, 0));
        s.startService(play);
        AppHost.run();
        assertEquals(id, s.getPlaylist().id);
        assertEquals("Tone B", s.getNowPlayingText());
        assertTrue(s.isPlaying());

        s.setPlaylist(null);
        // This time the play intent for index 0 has no load intent, and the playlist is loaded
        // later on its own. The check expects the now-playing text still to be Tone B, not the
        // index-0 track.
        play.removeExtra("turtle.disco.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT");
        s.startService(play.putExtra("turtle.disco.onlinemusic.in.extra.TRACK_INDEX", 0));
        AppHost.run();
        s.setPlaying(false);
        s.startService(load);
        AppHost.run();
        assertEquals("Tone B", s.getNowPlayingText());
    }

    @Test
    public void timeFormatterRule() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 43,384,000 ms is 43,384 s: 12 h take 43,200 s, and the remaining 184 s are 3 min 4 s,
        // which gives "12:03:04".
        assertEquals("12:03:04", TimeFormatter.format(43384000));
    }
}
