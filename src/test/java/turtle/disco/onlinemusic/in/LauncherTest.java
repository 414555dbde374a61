/*
 * Checks the first screen of a freshly launched app as AppHost.screen renders it, along with the
 * action bar's options and the colours the controls take from the toolbar. It also checks that the
 * toolbar menu shows the stored shuffle and repeat modes as checked, both at start and after new
 * choices.
 */
package turtle.disco.onlinemusic.in;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTracksAndNoTrackTitle() {
        Audio533174 activity = AppHost.launch(null).get();

        // Four playlist rows. With no track loaded, the controls show the placeholder title and
        // "0:00" for both the current and total time, with play showing.
        assertEquals("title: Online Music\n"
                + "row 0: Tone A | A short 440 Hz tone | \n"
                + "row 1: Tone B | A short 660 Hz tone | \n"
                + "row 2: Track 3 | An online file | \n"
                + "row 3: Example Radio | A live radio stream | \n"
                + "controls: No track selected | 0:00 | 0:00 | [play]\n", AppHost.screen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // one screen, so no parent to go up to
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // the controls take the toolbar's background and its theme's text colour
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(((ColorDrawable)toolbar.getBackground()).getColor(),
                ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // 0xffffffff is opaque white as an ARGB int.
        assertEquals(0xffffffff, ((TextView)activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void menuChecksTheStoredModes() {
        Audio533174 activity = AppHost.launch(null).get();
        Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();

        for (int id : new int[] { R.id.share, R.id.refresh, R.id.stop, R.id.goto_current_track }) {
            assertTrue(menu.findItem(id).isVisible());
        }

        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // Choosing these items stores the new modes, and the rebuilt menu must then check them.
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // The menu is invalidated and the looper idled so that it is rebuilt, and it is then
        // fetched again from the toolbar before it is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }
}
